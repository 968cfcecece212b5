/*
 * Links an order to its transaction, merchant and gateway ids, amount, status and payment URLs.
 */
package com.jalrerel.student.dto;

public class PaymentData {
    public long orderId;
    public String transactionId;
    public String amount;
    public String status;
    public String message;
    public String merchantId;
    public String paymentUrl;
    public String callbackUrl;
    public String gatewayOrderId;
}
