/*
 * Drives the signed-in main screen against the backend. Each test opens it through openMain, which
 * signs in, runs the splash and then builds MainActivity, with the permissions granted unless told
 * otherwise. The test then works the drawer, dialogs or lifecycle, and checks both the screen
 * (shown fragment, started intents, alert dialogs, toasts) and the backend's store, such as a
 * customer's devices or default student. idleUntil is used wherever the app waits on backend calls
 * or background work. press and open only idle the main looper, which is enough for reactions that
 * stay on the device.
 */
package com.jalrerel.student;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.common.MTAFileDownloader;
import com.jalrerel.student.dto.Topic;
import com.jalrerel.student.ui.AddUserFragment;
import com.jalrerel.student.ui.BrowserActivity;
import com.jalrerel.student.ui.ChangePasswordFragment;
import com.jalrerel.student.ui.ContactActivity;
import com.jalrerel.student.ui.CourseFragment;
import com.jalrerel.student.ui.DoubtFragment;
import com.jalrerel.student.ui.FavouriteFragment;
import com.jalrerel.student.ui.HomeFragment;
import com.jalrerel.student.ui.LoadingActivity;
import com.jalrerel.student.ui.LoginActivity;
import com.jalrerel.student.ui.ParentFragment;
import com.jalrerel.student.ui.ProfileFragment;
import com.jalrerel.student.ui.ReferFragment;
import com.jalrerel.student.ui.SupportFragment;
import com.jalrerel.student.ui.SyllabusListingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J07 main shell, J08 permissions and the legacy video move, J09 device verification, J10 switch user, J11 sign out. */
public class ShellTest extends ShellBase {

    @Test
    public void drawerOpensEachScreenHeaderNamesStudentToolbarOpensContact() throws Exception {
        MainActivity main = openMain();
        // The drawer header must show the signed-in student's name, found anywhere in the header's
        // visible text views.
        assertTrue(shows(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0), "Anu Thomas"));
        // No view with this id exists for the first student; the sibling test below finds and taps
        // a visible one under the same id.
        assertNull(main.findViewById(1000001));
        // Items and expected fragment classes are paired by index, so both arrays must keep the
        // same length and order; home comes last, so the loop ends on the home screen.
        int[] items = {R.id.nav_my_profile, R.id.nav_my_course, R.id.nav_my_favourite, R.id.nav_parent_corner, R.id.nav_add_user,
                R.id.nav_refer, R.id.nav_doubt_ticket, R.id.nav_support, R.id.nav_change_password, R.id.nav_home};
        Class<?>[] screens = {ProfileFragment.class, CourseFragment.class, FavouriteFragment.class, ParentFragment.class,
                AddUserFragment.class, ReferFragment.class, DoubtFragment.class, SupportFragment.class,
                ChangePasswordFragment.class, HomeFragment.class};
        // open taps the item, idles the main looper and reads the nav host's primary navigation
        // fragment, so each tap is checked against the fragment actually shown.
        for (int i = 0; i < items.length; i++)
            assertEquals(screens[i], open(main, items[i]).getClass());
        // Live exam starts an activity instead of swapping the fragment; started consumes intents
        // up to the match, so the later ContactActivity search only sees starts after it.
        open(main, R.id.nav_live_exam);
        assertNotNull(started(BrowserActivity.class));
        // clickMenuItem hands the toolbar's info item to the activity directly.
        shadowOf(main).clickMenuItem(R.id.action_info);
        assertNotNull(started(ContactActivity.class));
    }

    @Test
    public void manualTimeShowsDialogWhoseOkClosesTheScreen() throws Exception {
        // The controller is kept, not just the activity, so the screen can be paused and resumed
        // after the setting changes.
        ActivityController<MainActivity> controller = openMain("9876543210", "secret1", true);
        // openMain sets automatic time to 1, so no time-settings alert is up at first.
        assertNull(alert("ERROR, Time Settings"));
        // The alert only appears after automatic time is turned off and the screen goes through
        // pause and resume, so the check runs again on resume.
        Settings.Global.putInt(context().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        controller.pause().resume();
        // Its positive button finishes the screen instead of only closing the dialog.
        press(alert("ERROR, Time Settings"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void grantedPermissionsMoveLegacyVideosBehindWaitDialog() throws Exception {
        // The first topic of product 11 gets an old file name, and a file of three known bytes is
        // written under the files folder where the move looks for it.
        Topic topic = backend.store.product(11).subjects.get(0).chapters.get(0).topics.get(0);
        topic.oldVideoFileName = "intro.mp4";
        File old = new File(context().getFilesDir(), "7_intro.mp4");
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        MainActivity main = openMain();
        // The move runs in the background behind a wait dialog, so the wait holds until the old
        // file is gone and no non-alert dialog is showing.
        idleUntil(() -> !old.exists() && !waiting());
        // The moved file is found through the downloader by the topic's video URL and must keep
        // the same bytes.
        File moved = MTAFileDownloader.getInstance(main).findDownloadedEncryptedFileIfExists(topic.videoUrl);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(moved.toPath()));
        // One for the permissions, one for the home screen's scholarship check.
        assertEquals(2, waitsShown(main));
        // A successful move leaves the main screen open.
        assertFalse(main.isFinishing());
    }

    @Test
    public void legacyVideoThatCannotBeMovedIsKept() throws Exception {
        backend.store.product(11).subjects.get(0).chapters.get(0).topics.get(0).oldVideoFileName = "intro.mp4";
        File old = new File(context().getFilesDir(), "7_intro.mp4");
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        // A file where the videos folder belongs: the folder cannot be made, so the move fails.
        Files.write(new File(context().getFilesDir(), "videos").toPath(), new byte[0]);
        openMain();
        // The old file never disappears here, so only the wait dialog is awaited; the failed move
        // must leave the old bytes in place.
        idleUntil(() -> !waiting());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(old.toPath()));
    }

    @Test
    public void deniedPermissionClosesTheMainScreen() throws Exception {
        // Opened without granting, so the screen asks for the permissions and the test answers the
        // request itself.
        MainActivity main = openMain("9876543210", "secret1", false).get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request must list exactly PERMISSIONS, in the same order.
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // New int arrays hold 0, which is PERMISSION_GRANTED, so only the last permission (CAMERA)
        // is denied; that single denial is enough to finish the screen.
        int[] results = new int[PERMISSIONS.length];
        results[PERMISSIONS.length - 1] = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(main.isFinishing());
    }

    @Test
    public void unknownDeviceIsVerifiedByOtp() throws Exception {
        // With no devices on record, the app's device ID is unknown to the backend, so opening the
        // screen leads to the invalid-device alert.
        backend.store.customer(1).devices.clear();
        MainActivity main = openMain();
        idleUntil(() -> alert("Invalid device, please verify your device") != null);
        // The verification dialog's positive button has an OTP sent to the customer's mobile; the
        // test waits for both that code and the OTP field.
        press(alert("Device Verification"), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> backend.store.lastOtp.containsKey("9876543210") && main.findViewById(R.id.txt_otp) != null);
        android.widget.EditText otp = main.findViewById(R.id.txt_otp);
        // wrongOtp types 1111, or 2222 if 1111 was sent, so the code is certainly refused.
        otp.setText(wrongOtp("9876543210"));
        main.findViewById(R.id.vw_validate).performClick();
        idleUntil(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code registers no device and leaves the OTP field up for another try.
        assertTrue(backend.store.customer(1).devices.isEmpty());
        assertNotNull(main.findViewById(R.id.txt_otp));

        // The code actually sent then registers the device ID the app reported, and the
        // verification view goes away.
        otp.setText(backend.store.lastOtp.get("9876543210"));
        main.findViewById(R.id.vw_validate).performClick();
        idleUntil(() -> main.findViewById(R.id.txt_otp) == null);
        assertEquals(Arrays.asList("UNKNOWN_DEVICE_ID"), backend.store.customer(1).devices);
        assertFalse(main.isFinishing());
    }

    @Test
    public void switchToSiblingLoadsItsProfileWithSubscribeBanner() throws Exception {
        // Switch user opens an alert listing the customer's students, with the sibling at position
        // 1.
        MainActivity main = openMain();
        open(main, R.id.nav_switch_user);
        ListView list = alert("Arun Thomas").getListView();
        // performItemClick needs a row view, so the adapter builds one for position 1; the
        // position and id passed are both 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Choosing a student restarts through LoadingActivity with ID 2 and closes the current
        // screen.
        Intent intent = started(LoadingActivity.class);
        assertEquals(2, intent.getLongExtra("ID", 0));
        assertTrue(main.isFinishing());

        // The splash is built by hand from that intent, and the main screen is built afterwards
        // from the intent the splash starts.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        idleUntil(loading::isFinishing);
        // The switch must also be saved on the backend as the customer's default student before
        // the new main screen is checked.
        idleUntil(() -> backend.store.customer(1).defaultStudentId == 2);
        MainActivity sibling = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        assertTrue(shows(((NavigationView) sibling.findViewById(R.id.nav_view)).getHeaderView(0), "Arun Thomas"));
        // For this student the view under that id exists and is visible, and tapping it starts the
        // syllabus listing.
        View banner = sibling.findViewById(1000001);
        assertTrue(banner.isShown());
        banner.performClick();
        assertNotNull(started(SyllabusListingActivity.class));
    }

    @Test
    public void signOutClearsTheSessionAndOpensLogin() throws Exception {
        MainActivity main = openMain();
        // Sign out first asks for confirmation, and only the confirm button acts.
        open(main, R.id.nav_sign_out);
        press(alert("Do you want to sign out?"), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(started(LoginActivity.class));
        assertTrue(main.isFinishing());
        // Afterwards no profile is stored, and the token key holds an empty string rather than
        // null.
        assertNull(DataManager.getProfile(main));
        assertEquals("", MTAContext.getInstance(main).get("__JWT_TOKEN"));
    }
}
