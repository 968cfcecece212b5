/*
 * Exercises the purchase screens end to end, working against the orders and subscriptions held in
 * backend.store. The flows covered are my courses in MainActivity, syllabus to product listing to
 * CartSummaryActivity, the dealer-key dialog, online payment, and the two WebView payment screens.
 * Each test seeds or changes backend.store, signs in, opens a screen and acts on its views. It
 * then waits with idleUntil and asserts on toasts, dialogs, started intents and the orders and
 * subscriptions the store records. The helpers find list rows by text, take the last started
 * intent for one screen class, build a cart the way ProductListingActivity does, and call
 * WebViewClient callbacks by hand, because Robolectric's WebView only records loaded URLs. The
 * year-end offer depends on the real month, so several expected totals branch on yearEnd().
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.StandInTest;
import com.jalrerel.student.components.SubscribeView;
import com.jalrerel.student.dto.CartItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Store;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32-J37: my courses, subscribing, the cart, the dealer key, online payment and the Sezzle page. */
public class PurchaseTest extends StandInTest {

    /** The row of a list that shows the text, after the list has laid out its rows. */
    private static View row(Activity activity, String text) {
        ListView list = activity.findViewById(R.id.lvw_items);
        // populateItems would create no rows while the adapter is missing or empty, so the helper
        // waits for at least one row first.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Without a layout pass the ListView has no children, and this makes Robolectric inflate
        // them so getChildAt can be searched.
        shadowOf(list).populateItems();
        // Returns the first row whose view tree shows the text, and throws AssertionError if no
        // row does.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /** The last started intent for that screen (others, such as the home's quiz, are passed over). */
    private static Intent started(Activity from, Class<?> type) {
        Intent found = null;
        // Running the main looper first ensures that activity starts posted from background
        // callbacks have been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedActivity call removes one intent, so this loop empties the queue.
        // Intents for other screens are discarded, and a later call on the same activity sees only
        // newer starts.
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
                found = intent;
        // Fails with the wanted class name as the message when no started intent matched.
        assertNotNull(type.getName(), found);
        return found;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** The cart as ProductListingActivity opens it: the first course for this year, the rest for a future one. */
    private static CartSummaryActivity cart(String currency, long... ids) {
        List<Long> idList = new ArrayList<>();
        List<CartItem> items = new ArrayList<>();
        for (long id : ids) {
            CartItem item = new CartItem();
            item.productId = id;
            item.name = backend.store.product(id).name;
            item.amount = backend.store.product(id).amount;
            item.subjectNames = backend.store.product(id).tag;
            // Only the first id gets false, and every later id gets true.
            item.isFutureSubscription = !items.isEmpty();
            items.add(item);
            idList.add(id);
        }
        // Both lists travel as JSON strings, ids in "ID" and items in "DATA", in the same order as
        // the arguments. CURRENCY_CODE selects the currency the cart charges in.
        Intent intent = new Intent(context(), CartSummaryActivity.class).putExtra("ID", new Gson().toJson(idList))
                .putExtra("DATA", new Gson().toJson(items)).putExtra("CURRENCY_CODE", currency);
        return Robolectric.buildActivity(CartSummaryActivity.class, intent).setup().get();
    }

    /** Whether today is in the year-end offer's months (the JVM's clock cannot be set; expectations follow it). */
    private static boolean yearEnd() {
        // Calendar months are zero-based, with MARCH = 2 and DECEMBER = 11. So months 0 through 2
        // and 11 count as year-end, and April (3) does not.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        return month == Calendar.DECEMBER || month <= Calendar.MARCH;
    }

    /** Runs the action and waits for the toast it leads to. */
    private static String toastAfter(Runnable action) {
        // Counting toasts, rather than comparing text, still detects a new toast whose text
        // matches the previous one.
        int count = ShadowToast.shownToastCount();
        action.run();
        idleUntil(() -> ShadowToast.shownToastCount() > count);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the action and waits for the AlertDialog it opens. */
    private static AlertDialog alertAfter(Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // Comparing against the dialog that was latest before the action keeps an old dialog from
        // matching. Requiring an AlertDialog skips any other kind of dialog shown in between.
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return dialog();
    }

    private static Store.Order lastOrder() {
        // Orders are appended, so the last element is the one the most recent action created. The
        // call throws if there are no orders at all.
        return backend.store.orders.get(backend.store.orders.size() - 1);
    }

    /** The page the stand-in shows ends at the URL its refresh names, as a browser would follow it. */
    private static String pageEnd(String url) {
        // Fetches the page over HTTP and captures the text after "url=" up to the next double
        // quote. For example, url=abc" yields abc.
        try (InputStream in = new URL(url).openStream()) {
            Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(new String(in.readAllBytes(), UTF_8));
            // Fails if the page carries no such refresh target.
            assertTrue(m.find());
            return m.group(1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One resource of the page (not the page itself) fails to load in the screen's WebView. */
    private static void resourceFails(Activity activity) {
        WebView web = activity.findViewById(R.id.vw_browser);
        // The dynamic proxy answers isForMainFrame with false and every other method with null.
        // The screen therefore sees a failed subresource rather than a failed page.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        // The error object is null. The tests that use this expect the screen to stay open after
        // the call.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, null);
    }

    /** Lets the screen's WebView reach the end of the stand-in's page it loaded. */
    private static void follow(Activity activity) {
        WebView web = activity.findViewById(R.id.vw_browser);
        // The last URL the WebView loaded is the payment page, and its refresh names the URL where
        // the flow ends.
        String end = pageEnd(shadowOf(web).getLastLoadedUrl());
        // Reporting the end URL as finished is what lets the screen decide its result, as a real
        // page load would.
        shadowOf(web).getWebViewClient().onPageFinished(web, end);
    }

    /** Whether the cart lets a dealer key be entered (the key dialog opens) rather than refusing it. */
    private static boolean dealerKeyAllowed(CartSummaryActivity cart) {
        int count = ShadowToast.shownToastCount();
        cart.findViewById(R.id.btn_dealer_key_pay).performClick();
        // The key field exists in the activity's views only while the dialog is open, so its
        // presence shows that the key was allowed.
        boolean allowed = cart.findViewById(R.id.txt_activation_key) != null;
        // When allowed, no toast is shown. When refused, exactly one new toast appears, carrying
        // the refusal text checked next.
        assertEquals(allowed ? count : count + 1, ShadowToast.shownToastCount());
        if (!allowed)
            assertEquals("Sorry, You cannot use Dealer Activation Key for this purchase.", ShadowToast.getTextOfLatestToast());
        return allowed;
    }

    /** J32. */
    @Test
    public void myCoursesListsPayNowRefusesTheKeyAndBackClosesIt() throws Exception {
        // A balance of 2000 on order 1 is what the course card must show as "Balance : 2000.00".
        backend.store.order(1).balance = 2000;
        MainActivity main = openMain("9876543210", "secret1", false).get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_course, 0);
        idleUntil(() -> shows(main.findViewById(R.id.vw_items), "Class 8 (CBSE)"));
        View items = main.findViewById(R.id.vw_items);
        assertTrue(shows(items, "ACTIVE") && shows(items, "Balance : 2000.00"));

        // Pay now opens the activation-key field inside MainActivity, and the key typed into it is
        // rejected.
        main.findViewById(R.id.btn_pay_now).performClick();
        ((EditText) main.findViewById(R.id.txt_activation_key)).setText("DEALER-123");
        main.findViewById(R.id.vw_submit).performClick();
        idleUntil(() -> "Invalid activation key".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(main.findViewById(R.id.txt_activation_key));
        // Back closes the key panel but stays on CourseFragment. The backend still has exactly one
        // subscription for student 1.
        main.onBackPressed();
        assertNull(main.findViewById(R.id.txt_activation_key));
        assertTrue(shown(main) instanceof CourseFragment);
        assertEquals(1, backend.store.subscriptions(1).size());

        main.findViewById(R.id.lnk_cancellation_policy).performClick();
        // The policy link starts an ACTION_VIEW intent for the backend's cancellation-policy URL
        // instead of an in-app screen.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(backend.store.contact.cancellationPolicyUrl, browser.getDataString());
        main.findViewById(R.id.btn_subscribe).performClick();
        // Subscribing starts SyllabusListingActivity with "TAG" naming CourseFragment, the screen
        // it came from.
        assertEquals(CourseFragment.class.getName(), started(main, SyllabusListingActivity.class).getStringExtra("TAG"));
        main.findViewById(R.id.btn_skip).performClick();
        idleUntil(() -> shown(main) instanceof HomeFragment);
    }

    /** J33. */
    @Test
    public void subscribeBannerLeadsThroughSyllabusAndCoursesToTheCart() throws Exception {
        // Makes student 2 the customer's default, so the home screen loads for that student.
        backend.store.customer(1).defaultStudentId = 2;
        MainActivity main = openMain("9876543210", "secret1", false).get();
        main.findViewById(1000001).performClick();
        SyllabusListingActivity syllabi = next(main, SyllabusListingActivity.class);
        row(syllabi, "CBSE").findViewById(R.id.vw_handler).performClick();
        ProductListingActivity products = next(syllabi, ProductListingActivity.class);
        ((CheckBox) row(products, "Class 9 (CBSE)").findViewById(R.id.chk_standard)).setChecked(true);
        ((CheckBox) row(products, "Class 8 (CBSE)").findViewById(R.id.chk_standard)).setChecked(true);
        // The count label follows the checked boxes, giving two courses here.
        assertEquals("2 Courses Selected", text(products, R.id.lbl_count));
        AlertDialog confirm = alertAfter(() -> products.findViewById(R.id.btn_continue).performClick());
        String message = ((TextView) confirm.findViewById(android.R.id.message)).getText().toString();
        // (?s) lets .* cross line breaks. The message must list Class 8 for this year before Class
        // 9 for a future year, although Class 9 was checked first.
        assertTrue(message, message.matches("(?s).*Class 8 \\(CBSE\\).*For This Academic Year.*Class 9 \\(CBSE\\).*For Future Academic Year.*"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming finishes the product list, which then starts the cart.
        idleUntil(products::isFinishing);
        CartSummaryActivity cart = next(products, CartSummaryActivity.class);
        View panel = cart.findViewById(R.id.vw_panel);
        assertTrue(shows(panel, "Class 8 (CBSE)") && shows(panel, "Class 9 (CBSE)"));
        assertEquals("Total (INR) : ", text(cart, R.id.lbl_total_title));
    }

    /** J34. */
    @Test
    public void cartShowsTheOfferTotalCouponAndAgentCode() throws Exception {
        backend.store.customer(1).defaultStudentId = 2;
        signInAndLoad("9876543210", "secret1");
        CartSummaryActivity cart = cart("INR", 12);
        // The offer halves the 5999.00 course: 5999.00 × 0.5 = 2999.50.
        String total = yearEnd() ? "2999.50" : "5999.00";
        assertEquals(total, text(cart, R.id.lbl_total));
        assertEquals(yearEnd(), shows(cart.findViewById(R.id.vw_panel), "Year End Offer 50% applied"));
        assertEquals("Total (INR) : ", text(cart, R.id.lbl_total_title));

        // The coupon panel stays hidden until the coupon link is tapped.
        assertFalse(cart.findViewById(R.id.vw_coupon_code_panel).isShown());
        cart.findViewById(R.id.lbl_coupon_code).performClick();
        assertTrue(cart.findViewById(R.id.vw_coupon_code_panel).isShown());
        ((EditText) cart.findViewById(R.id.txt_coupon_code)).setText("NOPE");
        // An unknown coupon shows a toast with empty text, and the order count stays at the one
        // seeded order, so no order is created.
        assertEquals("", toastAfter(() -> cart.findViewById(R.id.btn_online_pay).performClick()));
        assertEquals(1, backend.store.orders.size());

        ((EditText) cart.findViewById(R.id.txt_coupon_code)).setText("welcome10");
        ((EditText) cart.findViewById(R.id.txt_agent_code)).setText("AG7");
        // The coupon is typed in lower case and shown in upper case. 10% off gives 5999.00 × 0.9 =
        // 5399.10, or 2999.50 × 0.9 = 2699.55 in year-end months.
        AlertDialog confirm = alertAfter(() -> cart.findViewById(R.id.btn_online_pay).performClick());
        assertTrue(shows(confirm.getWindow().getDecorView(), "Total Amount : " + (yearEnd() ? "2699.55" : "5399.10")));
        assertTrue(shows(confirm.getWindow().getDecorView(), "Coupon WELCOME10: 10% off."));
        // The order is created before payment, carrying the agent code and student 2, and it is
        // still unpaid.
        assertEquals("AG7", lastOrder().agentCode);
        assertEquals(2, lastOrder().studentId);
        assertFalse(lastOrder().paid);
    }

    /** J35. */
    @Test
    public void dealerKeyIsRefused() throws Exception {
        signInAndLoad("9876543210", "secret1");
        CartSummaryActivity cart = cart("INR", 12);
        cart.findViewById(R.id.btn_dealer_key_pay).performClick();
        ((EditText) cart.findViewById(R.id.txt_activation_key)).setText("DEALER-123");
        // A rejected key shows a toast and closes the key dialog, while the cart stays open and no
        // order is added.
        assertEquals("Invalid activation key", toastAfter(() -> cart.findViewById(R.id.vw_submit).performClick()));
        assertNull(cart.findViewById(R.id.txt_activation_key));
        assertFalse(cart.isFinishing());
        assertEquals(1, backend.store.orders.size());
    }

    /** J36. */
    @Test
    public void paytmPaymentEndsUnpaid() throws Exception {
        signInAndLoad("9876543210", "secret1");
        CartSummaryActivity cart = cart("INR", 12);
        // An INR cart opens the confirm dialog. Confirming fails in the test with the generic
        // toast, leaving the order unpaid and the subscriptions unchanged.
        AlertDialog confirm = alertAfter(() -> cart.findViewById(R.id.btn_online_pay).performClick());
        assertEquals("Operation failed, please try again.", toastAfter(() -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        assertFalse(lastOrder().paid);
        assertEquals(1, backend.store.subscriptions(1).size());
        assertFalse(cart.isFinishing());
    }

    /** J36, the gateway a currency picks. */
    @Test
    public void otherCurrenciesPayOnTheStripePageWhichEndsUnpaid() throws Exception {
        // The second account's cart is in SGD, for product 31.
        signInAndLoad("81234567", "secret2");
        CartSummaryActivity cart = cart("SGD", 31);
        alertAfter(() -> cart.findViewById(R.id.btn_online_pay).performClick()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = started(cart, StripePaymentActivity.class);
        // A non-INR order opens the WebView payment screen with the backend URL, "pay/" and the
        // order id in "DATA".
        assertEquals(backend.url() + "pay/" + lastOrder().id, intent.getStringExtra("DATA"));
        StripePaymentActivity stripe = Robolectric.buildActivity(StripePaymentActivity.class, intent).setup().get();
        assertEquals(intent.getStringExtra("DATA"), shadowOf((WebView) stripe.findViewById(R.id.vw_browser)).getLastLoadedUrl());
        // A failed subresource leaves the payment screen open, so only a main-page failure or the
        // page end can close it.
        resourceFails(stripe);
        assertFalse(stripe.isFinishing());
        // Reaching the page's end finishes the screen with STATUS "ERROR" in its result.
        follow(stripe);
        assertTrue(stripe.isFinishing());
        assertEquals("ERROR", shadowOf(stripe).getResultIntent().getStringExtra("STATUS"));
        // The two activities were built separately, so the test hands the payment result to the
        // cart itself. The cart answers with the failure toast.
        assertEquals("Operation failed, please try again.", toastAfter(() ->
                shadowOf(cart).receiveResult(intent, shadowOf(stripe).getResultCode(), shadowOf(stripe).getResultIntent())));
        assertEquals("SGD", lastOrder().currencyCode);
        assertFalse(lastOrder().paid);
    }

    /** J36, paid path (the test marks the order paid). */
    @Test
    public void aPaidOrderReloadsTheAppWithTheNewSubscription() throws Exception {
        backend.store.customer(1).defaultStudentId = 2;
        signInAndLoad("9876543210", "secret1");
        assertFalse(SubscribeView.isSubscribed(context()));
        CartSummaryActivity cart = cart("INR", 12);
        AlertDialog confirm = alertAfter(() -> cart.findViewById(R.id.btn_online_pay).performClick());
        // The order is marked paid after the dialog created it but before confirming, so the
        // cart's check finds it already paid.
        lastOrder().paid = true;
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(cart::isFinishing);
        // A paid order finishes the cart and starts LoadingActivity, which resyncs and then starts
        // MainActivity. The new subscription is only visible after that.
        LoadingActivity loading = next(cart, LoadingActivity.class);
        idleUntil(loading::isFinishing);
        assertEquals(MainActivity.class.getName(), started(loading, MainActivity.class).getComponent().getClassName());
        assertTrue(SubscribeView.isSubscribed(context()));
    }

    /** J37. */
    @Test
    public void sezzlePageEndsUnpaid() throws Exception {
        openMain("9876543210", "secret1", false).get();
        // Opens the second payment screen directly on a fixed backend path, with no cart.
        Intent intent = new Intent(context(), SezzlePaymentActivity.class).putExtra("DATA", backend.url() + "pay/sezzle/1");
        SezzlePaymentActivity sezzle = Robolectric.buildActivity(SezzlePaymentActivity.class, intent).setup().get();
        assertEquals(intent.getStringExtra("DATA"), shadowOf((WebView) sezzle.findViewById(R.id.vw_browser)).getLastLoadedUrl());
        resourceFails(sezzle);
        assertFalse(sezzle.isFinishing());
        // Reaching the page's end shows the failure toast and finishes the screen.
        assertEquals("Operation failed, please try again.", toastAfter(() -> follow(sezzle)));
        assertTrue(sezzle.isFinishing());
    }

    /** J34/J35 rules. */
    @Test
    public void yearEndOfferAndDealerKeyFollowMonthItemCountAndSubscription() throws Exception {
        signInAndLoad("9876543210", "secret1");
        CartSummaryActivity subscribed = cart("INR", 11, 12);
        // Student 1 gets the plain sum, 4999.00 + 5999.00 = 10998.00, whatever the month, and the
        // dealer key is refused for this cart.
        assertEquals("10998.00", text(subscribed, R.id.lbl_total));
        assertFalse(dealerKeyAllowed(subscribed));
        // The same student may use the key for a cart holding only product 12.
        assertTrue(dealerKeyAllowed(cart("INR", 12)));

        // Switches the current student to 2 through LoadingActivity before building the next
        // carts.
        Intent sibling = new Intent(context(), LoadingActivity.class).putExtra("ID", 2L).putExtra("DATA", LoginActivity.class.getName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, sibling).setup().get();
        idleUntil(loading::isFinishing);
        CartSummaryActivity combo = cart("INR", 11, 12);
        // In year-end months the two-course total drops by 4999.00, from 10998.00 to 5999.00. In
        // other months it stays the plain sum.
        assertEquals(yearEnd() ? "5999.00" : "10998.00", text(combo, R.id.lbl_total));
        assertEquals(yearEnd(), shows(combo.findViewById(R.id.vw_panel), "Year End Combo Offer 100% applied"));
        // For this two-course cart, the key is allowed exactly when the combo offer applies.
        assertEquals(yearEnd(), dealerKeyAllowed(combo));
        CartSummaryActivity three = cart("INR", 11, 12, 21);
        // Three courses sum to 14997.00 and drop by 4999.00 in year-end months, to 9998.00. The
        // key is refused in every month.
        assertEquals(yearEnd() ? "9998.00" : "14997.00", text(three, R.id.lbl_total));
        assertFalse(dealerKeyAllowed(three));
    }

    /** J33 rules, the confirm-year choice. */
    @Test
    public void aSubscribedStudentsCoursesAreForAFutureYearAndOneMustBePicked() throws Exception {
        signInAndLoad("9876543210", "secret1");
        // Opens the product list directly for syllabus 1, named "CBSE".
        Intent intent = new Intent(context(), ProductListingActivity.class).putExtra("ID", 1L).putExtra("TEXT", "CBSE");
        ProductListingActivity products = Robolectric.buildActivity(ProductListingActivity.class, intent).setup().get();
        // Waits for the rows to load before pressing Continue, so the empty-selection toast below
        // is the screen's own check.
        row(products, "Class 9 (CBSE)");
        assertEquals("Please select any course to continue.", toastAfter(() -> products.findViewById(R.id.btn_continue).performClick()));
        ((CheckBox) row(products, "Class 9 (CBSE)").findViewById(R.id.chk_standard)).setChecked(true);
        AlertDialog confirm = alertAfter(() -> products.findViewById(R.id.btn_continue).performClick());
        String message = ((TextView) confirm.findViewById(android.R.id.message)).getText().toString();
        // Student 1 already subscribes, so the only picked course goes to a future year and the
        // message has no "This" wording.
        assertTrue(message, message.contains("For Future Academic Year") && !message.contains("This"));

        // Subscriptions that cannot be fetched count as none: the course is for this year.
        confirm.dismiss();
        // The garble entry is set between the two Continue presses, and the message changes after
        // it. This shows that subscriptions are fetched again on each Continue.
        backend.garble.put("get-subscriptions", 1);
        confirm = alertAfter(() -> products.findViewById(R.id.btn_continue).performClick());
        message = ((TextView) confirm.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("For This Academic Year"));
    }
}
