/*
 * A Gson TypeToken for List<Long>, used by initiateOnlinePayment to parse the product id JSON.
 */
package com.jalrerel.student.ui;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class CartSummaryActivity$3 extends TypeToken<List<Long>> {
    final CartSummaryActivity owner;

    CartSummaryActivity$3(final CartSummaryActivity owner) {
        this.owner = owner;
    }
}
