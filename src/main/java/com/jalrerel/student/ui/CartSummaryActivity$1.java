/*
 * A Gson TypeToken subclass whose getType() describes List<CartItem>, so init can parse the cart
 * JSON from the intent.
 */
package com.jalrerel.student.ui;

import com.google.gson.reflect.TypeToken;
import com.jalrerel.student.dto.CartItem;

import java.util.List;

class CartSummaryActivity$1 extends TypeToken<List<CartItem>> {
    final CartSummaryActivity owner;

    CartSummaryActivity$1(final CartSummaryActivity owner) {
        this.owner = owner;
    }
}
