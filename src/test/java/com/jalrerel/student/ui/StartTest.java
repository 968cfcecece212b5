/*
 * Robolectric tests check three things: that the app's launch intent opens LoginActivity, and that
 * the login screen shows its country-code spinner set to "91", its mobile field and both login
 * buttons. They also check that signing in and loading data ends by starting MainActivity. The
 * first test compares text widths drawn by two views with widths measured using the bundled DejaVu
 * asset fonts. Equal widths show that those views draw in the default faces. Both tests use
 * helpers inherited from StandInTest, such as context(), idleUntil and signInAndLoad.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.StandInTest;
import com.jalrerel.student.common.TypefaceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J01: the launcher opens the login screen with its controls and country codes; the app's font is the default, and the
 * theme's text appearances ("sans-serif", "sans-serif-medium") draw in it too.
 */
public class StartTest extends StandInTest {

    /**
     * Native graphics mode makes Paint measure text with real font metrics, so the width
     * comparison below can tell typefaces apart.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherOpensLoginWithCountryCodes() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are laid out before they are looked up.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        Spinner codes = activity.findViewById(R.id.spn_country_codes);
        // The spinner's adapter is set after setup returns, so the selection is read only once it
        // is there.
        idleUntil(() -> codes.getAdapter() != null);
        assertEquals("91", codes.getSelectedItem());
        assertNotNull(activity.findViewById(R.id.txt_mobile));
        assertTrue(activity.findViewById(R.id.btn_password_login).isShown());
        assertTrue(activity.findViewById(R.id.btn_otp_login).isShown());

        // assertSame requires TypefaceUtil to return the platform's own bold instance, not just an
        // equal Typeface.
        assertSame(TypefaceUtil.getTypefaceBold(activity), Typeface.defaultFromStyle(Typeface.BOLD));
        // shipped[i] pairs with views[i]: the register link is checked against the regular face
        // and the OTP button against the bold one.
        String[] shipped = {"fonts/DejaVuSans.ttf", "fonts/DejaVuSans-Bold.ttf"};
        int[] views = {R.id.lnk_register, R.id.btn_otp_login};
        for (int i = 0; i < views.length; i++) {
            Paint drawn = ((TextView) activity.findViewById(views[i])).getPaint();
            // Copying the drawn Paint keeps its size and other settings so only the typeface
            // differs; the same string measured both ways must agree within 0.01.
            Paint font = new Paint(drawn);
            font.setTypeface(Typeface.createFromAsset(activity.getAssets(), shipped[i]));
            assertEquals(font.measureText("New user? Register"), drawn.measureText("New user? Register"), 0.01f);
        }
    }

    @Test
    public void signedInStudentIsLoadedIntoTheMainScreen() throws Exception {
        Intent next = signInAndLoad("9876543210", "secret1");
        assertEquals(com.jalrerel.student.MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
