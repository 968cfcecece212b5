/*
 * Robolectric tests that drive MainActivity's profile, sibling, password, support and retry flows
 * against the test server held in backend. Each test opens the main screen, navigates by menu ids
 * through open, types into views and clicks them, then uses idleUntil to wait until the server's
 * stored data or the screen reaches the expected state. Screens started for a result are built
 * from the caller's recorded intent by forResult and answered back by returnResult, so nested
 * pickers return as they would on a device. The checks read toast texts and the server's recorded
 * students, customers, OTPs and errors.
 */
package com.jalrerel.student;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.ProfileBase;
import com.jalrerel.student.persona.dto.DeviceErrorInfo;
import com.jalrerel.student.ui.HomeFragment;
import com.jalrerel.student.ui.PostalCodeListingActivity;
import com.jalrerel.student.ui.StateListingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12 edit profile, J13 add a sibling, J14 change password, J15 error reports and re-sent calls. */
public class ProfileTest extends ShellBase {

    /**
     * Works for any TextView-derived view, EditText included; a view of another type throws
     * ClassCastException.
     */
    private static View text(Fragment screen, int id, String text) {
        View view = screen.getView().findViewById(id);
        ((TextView) view).setText(text);
        return view;
    }

    private static void click(Fragment screen, int id) {
        // performClick runs the view's click listener at once on the test thread.
        screen.getView().findViewById(id).performClick();
    }

    private static View row(Activity activity, int position) {
        // The row for the position is built straight from the adapter, so it does not depend on
        // the list having laid out children; only its vw_handler child is returned, since that is
        // what the tests click.
        ListView list = activity.findViewById(R.id.lvw_items);
        return list.getAdapter().getView(position, null, list).findViewById(R.id.vw_handler);
    }

    /** Builds the screen an activity started for a result, as started for a result. */
    private static <T extends Activity> ActivityController<T> forResult(Activity caller, Class<T> type) {
        // Takes the caller's next recorded start-for-result and fails the test if it targeted a
        // different screen.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, started.intent);
        // The calling activity is set before setup so the screen sees, from its first lifecycle
        // call, that it was opened for a result.
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        // setup runs the screen through create, start and resume so its views are ready.
        return controller.setup();
    }

    /** Hands the result of a finished screen back to its caller. */
    private static void returnResult(Activity caller, Activity finished) {
        // Fails unless the screen has called finish, the point at which its result is final.
        assertTrue(finished.isFinishing());
        // The finished screen's own intent lets Robolectric match the original request code before
        // the result code and data reach the caller's onActivityResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void editProfileWithPostalCodePickedFromStateListing() throws Exception {
        MainActivity main = openMain();
        Fragment profile = open(main, R.id.nav_my_profile);
        // The profile screen first shows the stored student's name and postal code.
        assertTrue(shows(profile.getView(), "Anu Thomas"));
        assertTrue(shows(profile.getView(), "682011"));
        text(profile, R.id.txt_name, "Anu Mary Thomas");
        // Opens the state picker for a result; the postal code picker is opened from that picker.
        click(profile, R.id.vw_postal_code);

        ActivityController<StateListingActivity> states = forResult(main, StateListingActivity.class);
        // Waits for both states to load before clicking the first row.
        idleUntil(() -> ((ListView) states.get().findViewById(R.id.lvw_items)).getAdapter().getCount() == 2);
        row(states.get(), 0).performClick();
        // Runs work the click posted to the main looper before the started screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ActivityController<PostalCodeListingActivity> codes = forResult(states.get(), PostalCodeListingActivity.class);
        idleUntil(() -> !waiting());
        ((EditText) codes.get().findViewById(R.id.txt_postal_code)).setText("68202");
        // The typed text narrows the post office list to a single row.
        idleUntil(() -> ((ListView) codes.get().findViewById(R.id.lvw_items)).getAdapter().getCount() == 1);
        row(codes.get(), 0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Results go back innermost first: the postal code to the state screen, then the state
        // screen's result to the main activity.
        returnResult(states.get(), codes.get());
        returnResult(main, states.get());
        // The picked postal code is shown before anything is saved.
        assertTrue(shows(profile.getView(), "682020"));

        click(profile, R.id.btn_save);
        // The server's copy of student 1 is polled until the save has reached it.
        idleUntil(() -> "Anu Mary Thomas".equals(backend.store.student(1).name));
        // The server's post office id, 102, comes from the picked row.
        assertEquals(102, backend.store.student(1).postOfficeId);
        idleUntil(() -> !waiting());
        // After saving, the locally stored profile holds the new name and postal code, and the app
        // returns to HomeFragment.
        assertEquals("Anu Mary Thomas", DataManager.getProfile(main).name);
        assertEquals("682020", DataManager.getProfile(main).postalCode.text);
        assertEquals(HomeFragment.class, shown(main).getClass());
    }

    /** The add-sibling screen filled in for Asha Thomas, CBSE class 9, ready to send. */
    private static Fragment siblingForm(MainActivity main) {
        Fragment add = open(main, R.id.nav_add_user);
        Spinner syllabus = add.getView().findViewById(R.id.spn_syllabus);
        Spinner product = add.getView().findViewById(R.id.spn_product);
        // The product spinner fills only after a syllabus is picked, so each spinner is awaited
        // before selecting; position 0 counts as no choice, as the Please select toasts in
        // formChecksStopBeforeSending show.
        idleUntil(() -> syllabus.getAdapter() != null && syllabus.getAdapter().getCount() == 3);
        syllabus.setSelection(1);
        idleUntil(() -> product.getAdapter() != null && product.getAdapter().getCount() == 3);
        // Position 2 of the product list; the server records this as productId 12.
        product.setSelection(2);
        // Lets work posted by the two selections run before the name is typed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        text(add, R.id.txt_name, "Asha Thomas");
        ((RadioButton) add.getView().findViewById(R.id.rb_female)).setChecked(true);
        return add;
    }

    @Test
    public void addSiblingSendsItAndKeepsItInTheProfile() throws Exception {
        MainActivity main = openMain();
        Fragment add = siblingForm(main);
        click(add, R.id.btn_continue);
        // The server starts with three students, so a fourth one is the new sibling.
        idleUntil(() -> backend.store.students.size() == 4);
        assertEquals("Asha Thomas", backend.store.students.get(3).name);
        assertEquals(12, backend.store.students.get(3).productId);
        idleUntil(() -> !waiting());
        // The sibling is added to the local profile's siblings at index 2, carrying the id the
        // server gave it.
        ProfileBase sibling = DataManager.getProfile(main).siblings.get(2);
        assertEquals("Asha Thomas", sibling.name);
        assertEquals(backend.store.students.get(3).id, sibling.id);
        assertEquals(HomeFragment.class, shown(main).getClass());
    }

    /** Back before the answer: the sibling is still added on the server and the late answer breaks nothing. */
    @Test
    public void addSiblingAnsweredAfterLeavingTheScreen() throws Exception {
        MainActivity main = openMain();
        Fragment add = siblingForm(main);
        // The stand-in answers only once the screen has gone.
        synchronized (backend.store) {
            // Inside the lock, the click and the Back press are both handled before the server can
            // store the sibling.
            click(add, R.id.btn_continue);
            main.onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The form is already removed when its request is answered.
        assertFalse(add.isAdded());
        // The late answer still adds the fourth student, and the app leaves its waiting state
        // without failing.
        idleUntil(() -> backend.store.students.size() == 4 && !waiting());
        assertEquals(HomeFragment.class, shown(main).getClass());
    }

    /** The postal code screen, picked for a result with no post offices to load, closes with a cancelled pick. */
    @Test
    public void postalCodePickWithNothingToLoadIsCancelled() {
        // Built with a default intent that names nothing to load; the calling activity is set
        // before setup so the screen knows it was picked for a result.
        ActivityController<PostalCodeListingActivity> codes = Robolectric.buildActivity(PostalCodeListingActivity.class);
        shadowOf(codes.get()).setCallingActivity(new android.content.ComponentName(context(), StateListingActivity.class));
        codes.setup();
        // The screen finishes itself during setup and reports RESULT_CANCELED to its caller.
        assertTrue(codes.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(codes.get()).getResultCode());
    }

    @Test
    public void changePasswordWithOtpAfterAWrongOne() throws Exception {
        MainActivity main = openMain();
        Fragment screen = open(main, R.id.nav_change_password);
        text(screen, R.id.txt_password, "newpass1");
        text(screen, R.id.txt_confirm_password, "newpass1");
        click(screen, R.id.btn_continue);
        // Waits until the server has issued an OTP for the account's phone and the OTP field has
        // appeared.
        idleUntil(() -> backend.store.lastOtp.containsKey("9876543210") && screen.getView().findViewById(R.id.txt_otp) != null);
        // wrongOtp supplies a code the server rejects, as the unchanged password below confirms.
        text(screen, R.id.txt_otp, wrongOtp("9876543210"));
        click(screen, R.id.vw_validate);
        // A rejected OTP removes the OTP field, shows the generic failure toast and leaves the
        // password as it was.
        idleUntil(() -> screen.getView().findViewById(R.id.txt_otp) == null);
        assertEquals("Operation failed, please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("secret1", backend.store.customer(1).password);

        // Clearing the OTP record lets the next wait see only the newly issued code.
        backend.store.lastOtp.clear();
        click(screen, R.id.btn_continue);
        idleUntil(() -> backend.store.lastOtp.containsKey("9876543210") && screen.getView().findViewById(R.id.txt_otp) != null);
        // Enters the code the server actually issued.
        text(screen, R.id.txt_otp, backend.store.lastOtp.get("9876543210"));
        click(screen, R.id.vw_validate);
        // The server's password becomes the new one, then the app returns home.
        idleUntil(() -> "newpass1".equals(backend.store.customer(1).password));
        idleUntil(() -> !waiting());
        assertEquals(HomeFragment.class, shown(main).getClass());
    }

    /** Clicks the view of the screen; returns the latest toast. */
    private static String toastAfter(Fragment screen, int id) {
        click(screen, id);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void formChecksStopBeforeSending() throws Exception {
        MainActivity main = openMain();
        Fragment profile = open(main, R.id.nav_my_profile);
        // A name of only a space fails the name check like an empty one.
        text(profile, R.id.txt_name, " ");
        assertEquals("Please enter your name.", toastAfter(profile, R.id.btn_save));
        text(profile, R.id.txt_name, "Anu");
        ((RadioButton) profile.getView().findViewById(R.id.rb_female)).setChecked(false);
        assertEquals("Please select gender.", toastAfter(profile, R.id.btn_save));

        Fragment password = open(main, R.id.nav_change_password);
        // Each row holds password, confirmation and expected toast: blank, four characters, then a
        // mismatch, one rule per case.
        String[][] cases = {{" ", " ", "Please enter valid password."}, {"abcd", "abcd", "Password should be minimum 5 characters."},
                {"abcde", "abcdf", "Password and Confirm Password is not same."}};
        for (String[] c : cases) {
            text(password, R.id.txt_password, c[0]);
            text(password, R.id.txt_confirm_password, c[1]);
            assertEquals(c[2], toastAfter(password, R.id.btn_continue));
        }

        Fragment add = open(main, R.id.nav_add_user);
        Spinner syllabus = add.getView().findViewById(R.id.spn_syllabus);
        Spinner product = add.getView().findViewById(R.id.spn_product);
        // Waits for the syllabi so the later checks can reach the syllabus rule.
        idleUntil(() -> syllabus.getAdapter() != null && syllabus.getAdapter().getCount() == 3);
        assertEquals("Please enter name.", toastAfter(add, R.id.btn_continue));
        text(add, R.id.txt_name, "Asha");
        assertEquals("Please select gender.", toastAfter(add, R.id.btn_continue));
        ((RadioButton) add.getView().findViewById(R.id.rb_female)).setChecked(true);
        assertEquals("Please select syllabus.", toastAfter(add, R.id.btn_continue));
        syllabus.setSelection(1);
        idleUntil(() -> product.getAdapter() != null && product.getAdapter().getCount() == 3);
        // With a syllabus chosen but the product left at position 0, the class check fires.
        assertEquals("Please select class/standard.", toastAfter(add, R.id.btn_continue));

        // None of the failed checks reached the server: the name, the student count and the OTP
        // record are unchanged.
        idleUntil(() -> !waiting());
        assertEquals("Anu Thomas", backend.store.student(1).name);
        assertEquals(3, backend.store.students.size());
        assertTrue(backend.store.lastOtp.isEmpty());
    }

    /** A document picked for a support ticket that cannot be read: the error goes to the server. */
    @Test
    public void exceptionIsReportedToTheServer() throws Exception {
        MainActivity main = openMain();
        Fragment support = open(main, R.id.nav_support);
        android.net.Uri picked = android.net.Uri.parse("content://com.example.documents/unreadable");
        // Reading the picked document throws an IOException with a known message.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new java.io.InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("document unreadable");
            }
        });
        click(support, R.id.btn_attach_doc);
        // Answers the picker that the support screen started, handing it the unreadable document.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new android.content.Intent().setData(picked));
        // Waits until the server has stored an error carrying that message, then checks the first
        // such report.
        idleUntil(() -> backend.store.errors.stream().anyMatch(e -> e.error.contains("document unreadable")));
        DeviceErrorInfo error = backend.store.errors.stream().filter(e -> e.error.contains("document unreadable")).findFirst().get();
        // Under Robolectric the report carries UNKNOWN_DEVICE_ID as its device id and an OS
        // version beginning with Android.
        assertEquals("UNKNOWN_DEVICE_ID", error.deviceId);
        assertTrue(error.osVersion.startsWith("Android"));
    }

    @Test
    public void failedCallsAreSentAgainOnlyWhereMarkedAndUpToTheirMax() throws Exception {
        MainActivity main = openMain();
        // garble makes the server fail that many calls to the endpoint, counting down to 0; three
        // failures stay within the syllabus call's retries, so the list still loads.
        backend.garble.put("get-all-syllabus", 3);
        Spinner syllabus = open(main, R.id.nav_add_user).getView().findViewById(R.id.spn_syllabus);
        idleUntil(() -> syllabus.getAdapter() != null);
        assertEquals(3, syllabus.getAdapter().getCount());
        assertEquals(0, (int) backend.garble.get("get-all-syllabus"));

        // Four failures use up the first send and every retry: the count again reaches 0 and the
        // failure toast is shown.
        backend.garble.put("get-all-syllabus", 4);
        // Going home and back reopens the add-user screen, so the syllabus list is requested
        // again.
        open(main, R.id.nav_home);
        open(main, R.id.nav_add_user);
        idleUntil(() -> "Operation failed, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, (int) backend.garble.get("get-all-syllabus"));

        // Reset so the earlier failure toast cannot satisfy the next wait.
        ShadowToast.reset();
        // A single failure of save-profile already shows the failure toast and leaves the name
        // unchanged, so that call is not sent again.
        backend.garble.put("save-profile", 1);
        Fragment profile = open(main, R.id.nav_my_profile);
        text(profile, R.id.txt_name, "Anu Mary Thomas");
        click(profile, R.id.btn_save);
        idleUntil(() -> "Operation failed, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Anu Thomas", backend.store.student(1).name);
    }
}
