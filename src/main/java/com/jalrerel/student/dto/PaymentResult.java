/*
 * Result of a payment: the order id and the active product id.
 */
package com.jalrerel.student.dto;

public class PaymentResult {
    public long orderId;
    public int activeProductId;
}
