package com.jalrerel.student;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.dto.SecurityInfo;
import com.jalrerel.student.dto.UserSession;
import com.jalrerel.student.service.ApiClient;
import com.jalrerel.student.ui.LoadingActivity;
import com.jalrerel.student.ui.LoginActivity;

import standin.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh backend stand-in for each test on one port that the app's clients are pointed at
 * before they load, and the app's process-wide singletons cleared, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
    private static int port;
    protected static Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(port);
        if (port == 0) {
            port = Integer.parseInt(backend.url().replaceAll(".*:(\\d+)/", "$1"));
            for (String name : new String[]{"mta.api.url", "mta.persona.api.url", "mta.payment.api.url", "mta.s3.endpoint"})
                System.setProperty(name, backend.url());
        }
        for (String name : new String[]{"common.MTAContext._instance", "common.MTAFileDownloader._instance",
                "common.LegacyVideoManager._instance", "common.DataManager.SelectedSubject",
                "common.DataManager.SelectedChapter", "common.DataManager.SelectedTopic",
                "common.DataManager.RecentTestPaper", "common.DataManager.DefaultProfile",
                "common.DataManager.DefaultProduct", "MainActivity.Instance"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("com.jalrerel.student." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        com.jalrerel.student.service.ApiClient.JWT_TOKEN = null;
        com.jalrerel.student.service.PersonaApiClient.JWT_TOKEN = null;
        com.jalrerel.student.service.PaymentApiClient.JWT_TOKEN = null;
        com.jalrerel.student.common.ProfileData.instance = new com.jalrerel.student.common.ProfileData();
        com.jalrerel.student.common.ProfileData.productDataHashKey = null;
        com.jalrerel.student.common.ProfileData.stateDataHashKey = null;
        com.jalrerel.student.ui.BaseActivity.RecentActivities.clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs the main looper until the condition holds and the app's calls to the stand-in have settled (none
     * answered for 100 ms, so no late answer changes the screen after); the looper's clock moves on as the real
     * one does, so that layout passes and short delays run.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (backend.busy.get() == 0 && System.currentTimeMillis() - backend.lastAnswered > 100 && condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The activity that the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    /** Whether a shown TextView under the view holds the text. */
    protected static boolean shows(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Signs in through the stand-in and keeps the session as LoginActivity.completeSignIn does, then runs the
     * splash (LoadingActivity) until it hands over; returns the intent of the screen it started.
     */
    protected static Intent signInAndLoad(String mobile, String password) throws Exception {
        SecurityInfo info = new SecurityInfo();
        info.mobile = mobile;
        info.password = password;
        info.otp = "";
        info.deviceId = AppUtils.getDeviceId(context());
        UserSession session = ApiClient.instance.getServices().signIn(info).execute().body().result;
        MTAContext.getInstance(context()).setToken(session.token);
        MTAContext.getInstance(context()).set("__USER_ID", Long.valueOf(session.id));
        MTAContext.getInstance(context()).set("__USER_MOBILE", session.mobile);
        Intent intent = new Intent(context(), LoadingActivity.class).putExtra("DATA", LoginActivity.class.getName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        idleUntil(loading::isFinishing);
        return nextStarted(loading);
    }

    /** The main screen opened with the splash's intent, device time automatic; the permissions granted when asked. */
    protected static ActivityController<MainActivity> openMain(Intent loaded, boolean grant) {
        Settings.Global.putInt(context().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        if (grant)
            shadowOf((Application) context()).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(MainActivity.class, loaded).setup();
    }

    /** The customer signed in and loaded (signInAndLoad), then the main screen opened as above. */
    protected static ActivityController<MainActivity> openMain(String mobile, String password, boolean grant) throws Exception {
        return openMain(signInAndLoad(mobile, password), grant);
    }

    /** The screen the drawer's host shows. */
    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The latest dialog shown, as the alert dialog it is. */
    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of an alert dialog; its listener runs from the main looper. */
    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
