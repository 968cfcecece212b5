/*
 * Tests move a subscription through its life by backdating the backend order's creation time. Near
 * expiry, the home screen shows the expiry notice and chapters stay open. Once lapsed, the cached
 * product locks later chapters. After renewal, the next return starts LoadingActivity. A second
 * test changes the product's caching hash and a subject name on the backend, then checks that the
 * stored hash, the cached product and the subject grid catch up. Each stage uses comeBack to
 * trigger a refresh and idleUntil to wait for its background result before the next return.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.view.View;

import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.StandInTest;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.ProfileData;
import com.jalrerel.student.dto.Product;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static com.jalrerel.student.ui.HomeTest.comeBack;
import static com.jalrerel.student.ui.HomeTest.openHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J17: the expiry notice, chapters locked once the subscription has lapsed, and the product re-fetched on a new hash. */
public class SubscriptionTest extends StandInTest {
    /**
     * Milliseconds in a day; the 24L makes every product long, so 400 * DAY (34,560,000,000) does
     * not overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Reads the product the app has stored through DataManager, not the backend, so it shows the
     * lock flags the app itself wrote; an unknown chapter id fails the test instead of reading as
     * unlocked.
     */
    private static boolean locked(long chapterId) {
        for (com.jalrerel.student.dto.Subject subject : DataManager.getProduct(context(), 11).subjects)
            for (com.jalrerel.student.dto.Chapter chapter : subject.chapters)
                if (chapter.id == chapterId)
                    return chapter.isLocked;
        throw new AssertionError("no chapter " + chapterId);
    }

    @Test
    public void expiryNoticeThenLockedChaptersThenRenewal() throws Exception {
        // Backdating the only order to 360 days ago is what makes the notice report expiry within
        // 5 days while chapter 1112 is still open.
        backend.store.orders.get(0).created = System.currentTimeMillis() - 360 * DAY;
        ActivityController<MainActivity> controller = openHome("9876543210", "secret1");
        MainActivity main = controller.get();
        View notice = main.findViewById(R.id.pnl_expiry_msg);
        assertTrue(shows(notice, "Your subscription will expire within 5 days."));
        assertFalse(locked(1112));

        // Lapsed: current-product reports no expiry; the next visit locks all but each subject's first chapter
        backend.store.orders.get(0).created = System.currentTimeMillis() - 400 * DAY;
        comeBack(controller);
        // The first return only starts the refresh; the wait is for the stored expiry to fall
        // below now minus 365 days, and the second return redraws the screen with it.
        idleUntil(() -> DataManager.getProductExpiry(context(), 1, 11) < System.currentTimeMillis() - 365 * DAY);
        comeBack(controller);
        assertFalse(notice.isShown());
        // Checked through the stored product, so this proves the app rewrote the lock flags rather
        // than just hiding the notice.
        assertTrue(locked(1112) && locked(1122));
        assertFalse(locked(1111) || locked(1121));

        // Renewed: once the new expiry is known, locked chapters send the student through the splash again
        backend.store.orders.get(0).created = System.currentTimeMillis() - 30 * DAY;
        comeBack(controller);
        // Waiting for a future expiry makes the next return see the renewal while chapters are
        // still stored as locked.
        idleUntil(() -> DataManager.getProductExpiry(context(), 1, 11) > System.currentTimeMillis());
        comeBack(controller);
        Intent splash = nextStarted(main);
        assertEquals(LoadingActivity.class.getName(), splash.getComponent().getClassName());
        // The splash receives LoginActivity's class name under DATA.
        assertEquals(LoginActivity.class.getName(), splash.getStringExtra("DATA"));
    }

    @Test
    public void newProductHashRefetchesTheProduct() throws Exception {
        ActivityController<MainActivity> controller = openHome("9876543210", "secret1");
        MainActivity main = controller.get();
        // The hash recorded after sign-in is the product's first version, held in a static field
        // of ProfileData.
        assertEquals("p11-v1", ProfileData.productDataHashKey);
        backend.store.product(11).cachingHash = "p11-v2";
        backend.store.product(11).subjects.get(1).name = "General Science";

        // Three returns are needed here: the first learns the new hash, the second stores the
        // re-fetched product under it, and the third redraws the subject grid with the renamed
        // subject.
        comeBack(controller);
        idleUntil(() -> "p11-v2".equals(ProfileData.productDataHashKey));
        comeBack(controller);
        idleUntil(() -> "p11-v2".equals(DataManager.getProduct(context(), 11).cachingHash));
        comeBack(controller);
        idleUntil(() -> shows(main.findViewById(R.id.lvw_subject_grid), "General Science"));
    }
}
