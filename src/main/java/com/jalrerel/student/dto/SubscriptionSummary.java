/*
 * One subscription of a student to a product: dates as strings, amount, balance, active and EMI
 * flags, and tag.
 */
package com.jalrerel.student.dto;

public class SubscriptionSummary extends IdInfo {
    public long studentId;
    public int productId;
    public String productName;
    public String subscribedDate;
    public String expiryDate;
    public float amount;
    public float balance;
    public boolean isActive;
    public boolean isEmiPayAllowed;
    public String tag;
}
