/*
 * Paytm transaction listener attached by startPaymentScreen. Any transaction response goes to
 * completeOnlinePayment, which asks the server for the payment outcome; the returned Bundle is not
 * read. Every error, network, authentication, page-loading and cancellation callback, including
 * the back-press cancel, shows the generic failure toast through handleTransactionError.
 */
package com.jalrerel.student.ui;

import android.os.Bundle;

import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

class CartSummaryActivity$5 implements PaytmPaymentTransactionCallback {
    final CartSummaryActivity owner;

    CartSummaryActivity$5(final CartSummaryActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onTransactionResponse(Bundle bundle) {
        owner.completeOnlinePayment();
    }

    @Override
    public void networkNotAvailable() {
        owner.handleTransactionError();
    }

    @Override
    public void onErrorProceed(String s) {
        owner.handleTransactionError();
    }

    @Override
    public void clientAuthenticationFailed(String s) {
        owner.handleTransactionError();
    }

    @Override
    public void someUIErrorOccurred(String s) {
        owner.handleTransactionError();
    }

    @Override
    public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
        owner.handleTransactionError();
    }

    @Override
    public void onBackPressedCancelTransaction() {
        owner.handleTransactionError();
    }

    @Override
    public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
        owner.handleTransactionError();
    }
}
