/*
 * One cart line: product id, name, amount, subject names and two flags.
 */
package com.jalrerel.student.dto;

public class CartItem {
    public long productId;
    public String name;
    public float amount;
    public String subjectNames;
    public boolean isFutureSubscription;
    public boolean offerApplied;
}
