/*
 * Reply to starting an online payment: order id, payment URL, amount and message.
 */
package com.jalrerel.student.dto;

public class OnlinePaymentInitResponse {
    public long orderId;
    public String paymentUrl;
    public String amount;
    public String message;
}
