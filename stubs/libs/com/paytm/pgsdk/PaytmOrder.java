// Stand-in for the Paytm payment SDK (com.paytm.pgsdk), which is not served by any reachable registry.
// The order a transaction pays: order id, merchant id, transaction token, amount and callback url.
package com.paytm.pgsdk;

public class PaytmOrder {
    public final String orderId, mid, txnToken, amount, callbackUrl;

    public PaytmOrder(String orderId, String mid, String txnToken, String amount, String callbackUrl) {
        this.orderId = orderId;
        this.mid = mid;
        this.txnToken = txnToken;
        this.amount = amount;
        this.callbackUrl = callbackUrl;
    }
}
