/*
 * Exercises the login and register screens against the backend by typing into fields, clicking
 * buttons and reading the toast or started intent that follows. Success is checked by
 * assertSignedIn: the screen must finish into LoadingActivity naming itself as caller. The token
 * kept in MTAContext must also map to a backend session of the right customer. Refusals are
 * checked by tap, which clears earlier toasts so only the message of that click is read. idleUntil
 * follows any click that reaches the backend, since its answers arrive asynchronously.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.StandInTest;
import com.jalrerel.student.common.MTAContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J02-J04: logging in by password or OTP and registering, with the checks and refusals on the way. */
public class AccountsTest extends StandInTest {

    @Test
    public void logInWithPassword() {
        // login types the mobile only after the country codes have loaded.
        LoginActivity login = login("9876543210");
        login.findViewById(R.id.btn_password_login).performClick();
        // The password field exists only after the password-login button is handled, so it is
        // awaited before typing.
        idleUntil(() -> login.findViewById(R.id.txt_password) != null);
        login.<EditText>findViewById(R.id.txt_password).setText("secret1");
        login.findViewById(R.id.vw_submit).performClick();
        assertSignedIn(login, LoginActivity.class, "9876543210");
    }

    @Test
    public void logInWithOtpAndResendAfterThirtySeconds() {
        LoginActivity login = login("9876543210");
        login.findViewById(R.id.btn_otp_login).performClick();
        // Waiting for both lets the code be read from the store and typed into a field that
        // exists.
        idleUntil(() -> backend.store.lastOtp.containsKey("9876543210") && login.findViewById(R.id.txt_otp) != null);
        TextView resend = login.findViewById(R.id.lnk_resend_otp);
        // Resend stays disabled until 30 seconds of looper time pass; idleFor moves the looper's
        // clock without real waiting.
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(resend.isEnabled());
        // Clearing the stored codes proves that resend sends a new one, and sending disables the
        // link again.
        backend.store.lastOtp.clear();
        resend.performClick();
        idleUntil(() -> backend.store.lastOtp.containsKey("9876543210"));
        assertFalse(resend.isEnabled());

        // The code typed is the resent one, the last the backend recorded.
        login.<EditText>findViewById(R.id.txt_otp).setText(backend.store.lastOtp.get("9876543210"));
        login.findViewById(R.id.vw_validate).performClick();
        assertSignedIn(login, LoginActivity.class, "9876543210");
    }

    @Test
    public void registerWithOtp() {
        RegisterActivity register = register();
        Spinner codes = register.findViewById(R.id.spn_country_codes), syllabus = register.findViewById(R.id.spn_syllabus);
        // Choosing the second country code reloads the syllabus list with that country's two
        // entries, and returning to the first brings back its three.
        codes.setSelection(1);
        idleUntil(() -> syllabus.getCount() == 2 && "Singapore MOE".equals(syllabus.getItemAtPosition(1)));
        codes.setSelection(0);
        idleUntil(() -> syllabus.getCount() == 3);
        // pickClass picks syllabus 2 and class 1, waiting for the class list to hold the named
        // class and for the product tag to leave 0.
        pickClass(register, 2, 1, "Class 8 (Kerala State)");

        View tnc = register.findViewById(R.id.lnk_tnc);
        // The tap waits for the link's tag to be set; the browser intent it starts must carry the
        // backend's terms URL.
        idleUntil(() -> tnc.getTag() != null);
        tnc.performClick();
        Intent browser = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(backend.store.contact.tncUrl, browser.getDataString());

        // fill always checks the female button, which is why the stored gender is F.
        fill(register, "Neha Nair", "9000000001", "pass5");
        register.findViewById(R.id.btn_continue).performClick();
        // Continue sends an OTP to the new mobile and shows the OTP field; the customer only
        // exists once that code is validated.
        idleUntil(() -> backend.store.lastOtp.containsKey("9000000001") && register.findViewById(R.id.txt_otp) != null);
        register.<EditText>findViewById(R.id.txt_otp).setText(backend.store.lastOtp.get("9000000001"));
        register.findViewById(R.id.vw_validate).performClick();
        assertSignedIn(register, RegisterActivity.class, "9000000001");
        // The new customer must hold the typed password, and its default student the name, the
        // gender and the product id of the class picked above.
        Store.Customer customer = backend.store.customerByMobile("9000000001");
        assertEquals("pass5", customer.password);
        Store.Student student = backend.store.student(customer.defaultStudentId);
        assertEquals("Neha Nair", student.name);
        assertEquals("F", student.gender);
        assertEquals(21, student.productId);
    }

    @Test
    public void loginRefusesUnknownOrShortMobileAndWrongPasswordOrOtp() {
        LoginActivity login = login("9000000009");
        // An unregistered mobile is refused before any password field appears.
        assertEquals("This mobile number is not registered with us", tap(login.findViewById(R.id.btn_password_login)));

        // Adding a customer with this five-digit mobile makes sure the refusal is for the number's
        // form, not for being unregistered.
        Store.Customer shortMobile = new Store.Customer();
        shortMobile.id = 99;
        shortMobile.mobile = "12345";
        backend.store.customers.add(shortMobile);
        login.<EditText>findViewById(R.id.txt_mobile).setText(" 12345 ");
        assertEquals("Please enter valid mobile number", tap(login.findViewById(R.id.btn_password_login)));

        login.<EditText>findViewById(R.id.txt_mobile).setText("9876543210");
        login.findViewById(R.id.btn_password_login).performClick();
        idleUntil(() -> login.findViewById(R.id.txt_password) != null);
        // A blank password is refused on the device; secret2 is not this customer's password and
        // is refused as an invalid login.
        login.<EditText>findViewById(R.id.txt_password).setText("  ");
        assertEquals("Please enter valid password.", tap(login.findViewById(R.id.vw_submit)));
        login.<EditText>findViewById(R.id.txt_password).setText("secret2");
        assertEquals("Invalid login details.", tap(login.findViewById(R.id.vw_submit)));
        // Cancel leaves the password step before OTP login is tried.
        login.findViewById(R.id.vw_cancel).performClick();

        login.findViewById(R.id.btn_otp_login).performClick();
        idleUntil(() -> backend.store.lastOtp.containsKey("9876543210") && login.findViewById(R.id.txt_otp) != null);
        // Whichever of 0000 and 1111 differs from the sent code is typed, so the OTP is surely
        // wrong.
        login.<EditText>findViewById(R.id.txt_otp).setText("0000".equals(backend.store.lastOtp.get("9876543210")) ? "1111" : "0000");
        assertEquals("Invalid login details.", tap(login.findViewById(R.id.vw_validate)));
        // After every refusal the screen stays open, starts nothing and no session exists on the
        // backend.
        assertFalse(login.isFinishing());
        assertNull(nextStarted(login));
        assertTrue(backend.store.sessions.isEmpty());
    }

    @Test
    public void registerChecksTheFormAKnownMobileAndTheOtp() {
        RegisterActivity register = register();
        View next = register.findViewById(R.id.btn_continue);
        // Each tap fills one more field, so the messages show the order of the checks: name,
        // gender, mobile, syllabus, class, password, its length, terms, then the
        // already-registered mobile.
        assertEquals("Please enter your name.", tap(next));
        register.<EditText>findViewById(R.id.txt_name).setText("Neha Nair");
        assertEquals("Please select your gender.", tap(next));
        register.<RadioButton>findViewById(R.id.rb_female).setChecked(true);
        register.<EditText>findViewById(R.id.txt_mobile).setText(" 12345 ");
        assertEquals("Please enter valid mobile number.", tap(next));
        register.<EditText>findViewById(R.id.txt_mobile).setText("9876543210");
        assertEquals("Please select any syllabus.", tap(next));
        Spinner syllabus = register.findViewById(R.id.spn_syllabus), product = register.findViewById(R.id.spn_product);
        syllabus.setSelection(1);
        // Picking a syllabus loads its classes, three entries for this one.
        idleUntil(() -> product.getCount() == 3);
        assertEquals("Please select your class.", tap(next));
        product.setSelection(1);
        // A class counts as chosen once the product spinner's tag is no longer 0.
        idleUntil(() -> !"0".equals(product.getTag().toString()));
        assertEquals("Please enter your new password.", tap(next));
        register.<EditText>findViewById(R.id.txt_password).setText("pass");
        // pass has four characters, one below the minimum; pass5 has five.
        assertEquals("Password should be minimum 5 characters.", tap(next));
        register.<EditText>findViewById(R.id.txt_password).setText("pass5");
        assertEquals("Please agree our terms and conditions.", tap(next));
        register.<CheckBox>findViewById(R.id.chk_tnc).setChecked(true);
        // A registered mobile is refused before any OTP is sent, so no OTP field appears.
        assertEquals("This mobile number is already registered with us.", tap(next));
        assertNull(register.findViewById(R.id.txt_otp));

        // With a new mobile the OTP step opens; a wrong code gives a generic failure and creates
        // no customer.
        register.<EditText>findViewById(R.id.txt_mobile).setText("9000000001");
        next.performClick();
        idleUntil(() -> register.findViewById(R.id.txt_otp) != null);
        register.<EditText>findViewById(R.id.txt_otp).setText("0000".equals(backend.store.lastOtp.get("9000000001")) ? "1111" : "0000");
        assertEquals("Operation failed, please try again.", tap(register.findViewById(R.id.vw_validate)));
        assertFalse(register.isFinishing());
        assertNull(backend.store.customerByMobile("9000000001"));
    }

    private static LoginActivity login(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> login.<Spinner>findViewById(R.id.spn_country_codes).getAdapter() != null);
        login.<EditText>findViewById(R.id.txt_mobile).setText(mobile);
        return login;
    }

    /** The register screen once the country codes and the syllabi of the first (91) have come. */
    private static RegisterActivity register() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Spinner syllabus = register.findViewById(R.id.spn_syllabus);
        // The form is ready once the syllabus spinner holds the first country's three entries.
        idleUntil(() -> syllabus.getCount() == 3 && "CBSE".equals(syllabus.getItemAtPosition(1)));
        return register;
    }

    private static void pickClass(Activity register, int syllabusAt, int classAt, String name) {
        Spinner syllabus = register.findViewById(R.id.spn_syllabus), product = register.findViewById(R.id.spn_product);
        syllabus.setSelection(syllabusAt);
        // The class is awaited by name at its position, so a list left from an earlier syllabus is
        // not picked from.
        idleUntil(() -> name.equals(product.getItemAtPosition(classAt)));
        product.setSelection(classAt);
        idleUntil(() -> !"0".equals(product.getTag().toString()));
    }

    private static void fill(Activity register, String name, String mobile, String password) {
        register.<EditText>findViewById(R.id.txt_name).setText(name);
        register.<RadioButton>findViewById(R.id.rb_female).setChecked(true);
        register.<EditText>findViewById(R.id.txt_mobile).setText(mobile);
        register.<EditText>findViewById(R.id.txt_password).setText(password);
        register.<CheckBox>findViewById(R.id.chk_tnc).setChecked(true);
    }

    /** Taps the view and returns the toast it leads to. */
    private static String tap(View view) {
        // Resetting first stops a toast from an earlier tap from ending the wait.
        ShadowToast.reset();
        view.performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen finished into the splash, named as its caller, with a session of the mobile's customer kept. */
    private static void assertSignedIn(Activity activity, Class<?> caller, String mobile) {
        idleUntil(activity::isFinishing);
        Intent next = nextStarted(activity);
        // The splash learns which screen called it from the DATA extra, and the session is looked
        // up by the token MTAContext kept.
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(caller.getName(), next.getStringExtra("DATA"));
        Store.Session session = backend.store.sessions.get(MTAContext.getInstance(context()).getToken());
        assertEquals(backend.store.customerByMobile(mobile).id, session.customerId);
    }
}
