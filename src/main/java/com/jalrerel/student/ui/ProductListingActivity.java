/*
 * Shows the courses offered for the country id in the "ID" extra, lets the user select several,
 * and opens CartSummaryActivity with the chosen ones. init wires up the list adapter, whose
 * selection callback updates the count label, and the Continue button, then starts
 * loadAllProducts. Continue runs confirmExSelection, which reads the user's subscriptions through
 * getSubscriptions and marks each selected course for this or a future academic year. It then asks
 * for confirmation in a dialog before handing back cart items. _allProducts keeps the last loaded
 * list, and loadProducts and confirmSelection use it to filter courses and assign years by sort
 * order against owned subscriptions.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.jalrerel.student.R;
import com.jalrerel.student.adapters.ProductsAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.components.SubscribeView;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.CartItem;
import com.jalrerel.student.dto.ProductBase;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.SubscriptionSummary;
import com.jalrerel.student.interfaces.IResultCallback;
import com.jalrerel.student.service.ApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductListingActivity extends BaseActivity {
    ProductsAdapter _adapter;
    /**
     * Last full product list in server order; confirmSelection walks it to count sort orders.
     */
    List<ProductBase> _allProducts;
    private ViewHolder _viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_listing);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // hideIfExist is called with true when the screen becomes visible and with false in
        // onStop, so the two calls bracket the visible period.
        SubscribeView.hideIfExist(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SubscribeView.hideIfExist(this, false);
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            _viewHolder = new ViewHolder(this);
            // The adapter calls back on each selection change, and the label shows the new count,
            // for example "3 Courses Selected".
            _viewHolder.lvw_items.setAdapter(_adapter = new ProductsAdapter(this, () -> {
                _viewHolder.lbl_count.setText(_adapter.getSelectedIds().size() + " Courses Selected");
            }));
            setTitle("Courses");

            _viewHolder.btn_continue.setOnClickListener((view) -> {
                List<Long> ids = _adapter.getSelectedIds();
                if (ids.size() == 0) {
                    Toast.makeText(ProductListingActivity.this, "Please select any course to continue.", Toast.LENGTH_SHORT).show();
                } else {
                    // Currency comes from the first selected course alone, so one currency is sent
                    // for the whole selection.
                    ProductBase productBase = _adapter.getSelectedItems().get(0);
                    confirmExSelection((cartItems) -> {
                        Intent i = new Intent(ProductListingActivity.this, CartSummaryActivity.class);
                        // Selected ids and cart items travel as JSON strings; currency code and
                        // symbol go in separate extras.
                        i.putExtra("ID", new Gson().toJson(ids));
                        i.putExtra("DATA", new Gson().toJson(cartItems));
                        i.putExtra("CURRENCY_CODE", productBase.currencyCode);
                        i.putExtra("CURRENCY_SYMBOL", productBase.currencySymbol);
                        startActivity(i);
                        // This screen finishes once the cart opens, so Back from the cart does not
                        // return to the selection.
                        finish();
                    });
                }
            });

            loadAllProducts();
        });
    }

    private void loadAllProducts() {
        // Country id from the "ID" extra, read before the logging wrapper; it is 0 when absent and
        // is sent as it is.
        long countryId = getIntent().getLongExtra("ID", 0);
        AppUtils.loggingContext(getApplicationContext(), () -> {
            AppUtils.runWithWaitDialog(this, (showDialog) -> {
                showDialog.show();
                ApiClient.instance.getServices().getAllProducts(countryId).enqueue(new Callback<ApiResponse<List<ProductBase>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<ProductBase>>> call, Response<ApiResponse<List<ProductBase>>> response) {
                        try {
                            ApiResponse<List<ProductBase>> body = response.body();
                            List<ProductBase> data = new ArrayList<>();
                            // A null body or a null result becomes an empty list, so neither
                            // _allProducts nor the adapter is set to null here.
                            if (body != null && body.result != null) {
                                data = body.result;
                            }

                            _allProducts = data;
                            _adapter.fill(data);
                        } finally {
                            showDialog.hide();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<List<ProductBase>>> call, Throwable t) {
                        showDialog.hide();
                        // On a network failure only a toast appears, and the list keeps whatever
                        // it showed before.
                        Toast.makeText(ProductListingActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });
    }

    private void getSubscriptions(IResultCallback<List<SubscriptionSummary>> callback) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Defaults to future subscriptions. Only a "TAG" extra equal, ignoring case, to
            // CourseFragment's class name turns the flag off.
            boolean isFuture = true;
            try {
                String from = "";
                try {
                    Intent i = getIntent();
                    // A missing extra gives null, which leaves isFuture true.
                    from = i.getStringExtra("TAG");
                } catch (Exception e2) {

                }
                if (from != null) {
                    isFuture = from.compareToIgnoreCase(CourseFragment.class.getName()) != 0;
                }
            } catch (Exception e1) {

            }
            Profile profile = DataManager.getProfile(ProductListingActivity.this);
            if (profile != null) {
                DataManager.getSubscriptions(ProductListingActivity.this, profile.id, isFuture, callback);
            } else if (callback != null) {
                callback.result(null);
            }
        });
    }

    /**
     * Returns the highest sortOrder among products the user is subscribed to, or 0 when nothing
     * matches or both lists are null. For example, subscriptions to products with sortOrder 2 and
     * 4 give 4.
     */
    private int getMaxSubscribedProductOrder(List<ProductBase> allProducts, List<SubscriptionSummary> subscriptions) {
        int index = 0;
        try {
            final List<Integer> subscribedProducts = new ArrayList<>();

            if (subscriptions != null) {
                for (SubscriptionSummary sub : subscriptions) {
                    subscribedProducts.add(sub.productId);
                }
            }

            if (allProducts != null) {
                for (ProductBase product : allProducts) {
                    // The long id is cast to int so that the boxed Integer compares equal to the
                    // int productId values collected above.
                    if (subscribedProducts.contains((int) product.id)) {
                        index = Math.max(index, product.sortOrder);
                    }
                }
            }
        } catch (Exception e) {
            // On an error the maximum found so far is returned.
            AppUtils.logError(getApplicationContext(), e);
        }
        return index;
    }

    /**
     * Fetches subscriptions first, then products through DataManager, and lists only the courses
     * beyond the furthest subscribed one.
     */
    private void loadProducts() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            AppUtils.runWithWaitDialog(this, (showDialog) -> {
                showDialog.show();
                getSubscriptions((hs) -> {
                    DataManager.getProducts(ProductListingActivity.this, (data) -> {
                        try {
                            _allProducts = data;
                            int index = getMaxSubscribedProductOrder(data, hs);
                            List<ProductBase> products = new ArrayList<>();
                            for (ProductBase product : data) {
                                // The comparison is strict. With index 3, sort orders 4 and 5 are
                                // listed but 3 is not; with no subscription, index 0 keeps every
                                // positive order.
                                if (product.sortOrder > index) {
                                    products.add(product);
                                }
                            }
                            _adapter.fill(products);
                        } finally {
                            showDialog.hide();
                        }
                    });
                });
            });
        });
    }

    /**
     * Builds a confirmation dialog for the selected courses. The callback gets cart items only
     * when Confirm is pressed, and Cancel calls nothing. An empty selection or an error before the
     * dialog is built gives the callback an empty list instead; an error building or showing it
     * calls nothing.
     */
    private void confirmExSelection(IResultCallback<List<CartItem>> callback) {
        try {
            final List<ProductBase> selectedItems = _adapter.getSelectedItems();
            if (selectedItems != null && selectedItems.size() > 0) {
                getSubscriptions((hs) -> {
                    // Set as soon as any subscription is active; it also serves as the flag that
                    // only the first course gets this year.
                    AtomicBoolean isActiveUser = new AtomicBoolean(false);
                    // Subscriptions that could not be had (null) count as none.
                    for (SubscriptionSummary sub : hs == null ? new ArrayList<SubscriptionSummary>() : hs) {
                        if (sub.isActive) {
                            isActiveUser.set(true);
                            break;
                        }
                    }
                    final List<ProductConfirmationItem> data = new ArrayList<>();
                    for (ProductBase product : selectedItems) {
                        ProductConfirmationItem item = new ProductConfirmationItem();
                        item.product = product;
                        item.isFutureSubscription = true;
                        // without an active subscription, only the first course is for this year
                        if (!isActiveUser.get()) {
                            item.isFutureSubscription = false;
                            // Setting the flag after the first item sends every later item to a
                            // future year. For example, with no active subscription, courses A and
                            // B give A this year and B a future year; with an active subscription,
                            // all courses are future.
                            isActiveUser.set(true);
                        }

                        data.add(item);
                    }

                    try {
                        if (data.size() > 0) {
                            // HTML message: each course name on its own line, followed by a small
                            // label for its year.
                            String message = "";
                            for (ProductConfirmationItem item : data) {
                                message += "<br>";
                                message += item.product.name;
                                if (item.isFutureSubscription) {
                                    message += "<br><small>For <b>Future</b> Academic Year</small><br>";
                                } else {
                                    message += "<br><small>For <b>This</b> Academic Year</small><br>";
                                }
                            }

                            // Html.fromHtml renders the br, small and b tags in the dialog text.
                            new AlertDialog.Builder(this)
                                    .setTitle("Confirm Subscriptions")
                                    .setMessage(Html.fromHtml(message))
                                    .setPositiveButton("Confirm", (dialog, which) -> {
                                        if (callback != null) {
                                            // Cart items are built only when Confirm is pressed,
                                            // copying the year flag, amount, name, id and tag (as
                                            // subjectNames).
                                            List<CartItem> cartItems = new ArrayList<>();
                                            for (ProductConfirmationItem item : data) {
                                                CartItem cartItem = new CartItem();
                                                cartItem.isFutureSubscription = item.isFutureSubscription;
                                                cartItem.amount = item.product.amount;
                                                cartItem.name = item.product.name;
                                                cartItem.productId = item.product.id;
                                                cartItem.subjectNames = item.product.tag;
                                                cartItems.add(cartItem);
                                            }
                                            callback.result(cartItems);
                                        }
                                    })
                                    .setNeutralButton("Cancel", (dialog, which) -> {
                                    })
                                    .create()
                                    .show();
                            // Returning here skips the empty-list fallback below, so the callback
                            // now depends on the button pressed.
                            return;

                        }
                    } catch (Exception e2) {
                        // The screen stays; no empty cart is opened.
                        AppUtils.logError(getApplicationContext(), e2);
                        return;
                    }

                    // Reached only when no confirmation items were built.
                    if (callback != null) {
                        callback.result(new ArrayList<>());
                    }
                });
                // This return keeps the empty-list fallback at the end from running while
                // subscriptions are still being fetched.
                return;
            }
        } catch (Exception e) {
            AppUtils.logError(getApplicationContext(), e);
        }

        if (callback != null) {
            callback.result(new ArrayList<>());
        }
    }

    /**
     * Assigns each selected course an academic year from its position in _allProducts. The
     * callback gets cart items only on Confirm, and an empty list when nothing is selected; when
     * the dialog cannot be built or shown it calls nothing.
     */
    private void confirmSelection(IResultCallback<List<CartItem>> callback) {
        final List<Long> productIds = new ArrayList<>();
        try {
            final List<ProductBase> selectedItems = _adapter.getSelectedItems();
            if (selectedItems != null && selectedItems.size() > 0) {
                for (ProductBase product : selectedItems) {
                    productIds.add(product.id);
                }
                // Passes false as the future flag, unlike getSubscriptions, which defaults to
                // true.
                DataManager.getSubscriptions(ProductListingActivity.this, DataManager.getProfile(ProductListingActivity.this).id, false, (list) -> {
                    final List<ProductConfirmationItem> data = new ArrayList<>();
                    try {
                        List<Long> activeProductIds = new ArrayList<>();
                        // A null list throws here; the catch logs it and leaves data empty, so the
                        // callback gets an empty list.
                        for (SubscriptionSummary subscription : list) {
                            activeProductIds.add((long) subscription.productId);
                        }

                        // Owned and selected ids share one list, so counting starts at whichever
                        // of them comes first in _allProducts.
                        activeProductIds.addAll(productIds);

                        Calendar academicYear = Calendar.getInstance();
                        academicYear.set(Calendar.DAY_OF_MONTH, 1);
                        academicYear.set(Calendar.MONTH, 1);
                        // Starts on February 1 (Calendar months are zero-based, so 1 is February)
                        // of the year before AppUtils.getAcademicYear(). The first counted sort
                        // order adds one year, which brings it to that academic year.
                        academicYear.set(Calendar.YEAR, AppUtils.getAcademicYear() - 1);

                        // 0 means no sort order has been counted yet, so a first counted product
                        // with sortOrder 0 adds no year.
                        int currentSortOrder = 0;

                        boolean isContentSubscription = false;

                        // each new sort order after the first owned or selected product moves one academic year ahead
                        for (ProductBase product : _allProducts) {
                            if (!isContentSubscription && activeProductIds.contains(product.id)) {
                                isContentSubscription = true;
                            }

                            if (isContentSubscription) {
                                if (currentSortOrder != product.sortOrder) {
                                    currentSortOrder = product.sortOrder;
                                    // Example: getAcademicYear() returns Y, sort orders come as 1,
                                    // 2, 3, the owned course is at 1 and the selected one at 3.
                                    // The years go Y, Y+1, Y+2, so the selected course gets Y+2.
                                    // Products that share a sort order share a year.
                                    academicYear.add(Calendar.YEAR, 1);
                                }

                                if (productIds.contains(product.id)) {
                                    ProductConfirmationItem item = new ProductConfirmationItem();
                                    // Copies the calendar's current instant, so later add calls do
                                    // not shift this item's year.
                                    item.academicYear = new Date(academicYear.getTime().getTime());
                                    item.product = product;
                                    data.add(item);
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logError(getApplicationContext(), e);
                    }

                    try {
                        if (data.size() > 0) {
                            String message = "";
                            Calendar tmp = Calendar.getInstance();
                            for (ProductConfirmationItem item : data) {
                                tmp.setTime(item.academicYear);
                                message += "<br>";
                                message += item.product.name;
                                message += "<br><small>For Academic Year : </small>";
                                // Only the YEAR field of the stored date is shown, in bold.
                                message += "<b>" + tmp.get(Calendar.YEAR) + "</b><br>";
                            }

                            new AlertDialog.Builder(this)
                                    .setTitle("Confirm Subscriptions")
                                    .setMessage(Html.fromHtml(message))
                                    .setPositiveButton("Confirm", (dialog, which) -> {
                                        if (callback != null) {
                                            // Built on Confirm in the same way as in
                                            // confirmExSelection, without the future-year flag.
                                            List<CartItem> cartItems = new ArrayList<>();
                                            for (ProductConfirmationItem item : data) {
                                                CartItem cartItem = new CartItem();
                                                tmp.setTime(item.academicYear);
                                                cartItem.amount = item.product.amount;
                                                cartItem.name = item.product.name;
                                                cartItem.productId = item.product.id;
                                                cartItem.subjectNames = item.product.tag;
                                                cartItems.add(cartItem);
                                            }
                                            callback.result(cartItems);
                                        }
                                    })
                                    .setNeutralButton("Cancel", (dialog, which) -> {
                                    })
                                    .create()
                                    .show();
                            return;

                        }
                    } catch (Exception e2) {
                        // The screen stays; no empty cart is opened.
                        AppUtils.logError(getApplicationContext(), e2);
                        return;
                    }

                    if (callback != null) {
                        callback.result(new ArrayList<>());
                    }
                });
                return;
            }
        } catch (Exception e) {
            AppUtils.logError(getApplicationContext(), e);
        }

        if (callback != null) {
            callback.result(new ArrayList<>());
        }
    }

    /**
     * Pairs a product with its year choice: confirmExSelection sets isFutureSubscription, and
     * confirmSelection sets academicYear.
     */
    private class ProductConfirmationItem {
        public ProductBase product;
        public boolean isFutureSubscription;
        public Date academicYear;

    }

    private class ViewHolder {
        private View btn_continue;
        private TextView lbl_count;
        private ListView lvw_items;

        /**
         * Finds the list, the button and the count label; this must run after setContentView, or
         * they stay null.
         */
        public ViewHolder(Activity activity) {
            AppUtils.loggingContext(getApplicationContext(), () -> {
                lvw_items = activity.findViewById(R.id.lvw_items);
                btn_continue = activity.findViewById(R.id.btn_continue);
                lbl_count = activity.findViewById(R.id.lbl_count);
            });
        }
    }
}
