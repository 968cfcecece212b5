/*
 * Reports an activation outcome: order id plus amount, status, message and expiry text.
 */
package com.jalrerel.student.dto;

public class ActivationResult {
    public long orderId;
    public String amount;
    public String status;
    public String message;
    public String expiry;
}
