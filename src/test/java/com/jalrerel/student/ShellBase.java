package com.jalrerel.student;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the main-screen tests: the signed-in main screen as the splash opens it, its drawer and its dialogs. */
public abstract class ShellBase extends StandInTest {
    /** Customer 1 (student 1) signed in and loaded, the main screen opened with the permissions granted. */
    protected static MainActivity openMain() throws Exception {
        return openMain("9876543210", "secret1", true).get();
    }

    /** The latest start of the screen among all started so far (the home screen may start the quiz meanwhile), or null. */
    protected static android.content.Intent started(Class<?> screen) {
        android.content.Intent next;
        while ((next = shadowOf((Application) context()).getNextStartedActivity()) != null)
            if (next.getComponent().getClassName().equals(screen.getName()))
                return next;
        return null;
    }

    /** Taps a drawer item; returns the screen then shown. */
    protected static Fragment open(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shown(main);
    }

    /** The shown alert dialog holding the text, or null. */
    protected static AlertDialog alert(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text))
                return (AlertDialog) dialog;
        return null;
    }

    /** How many "Please wait..." dialogs were shown over the screen (a dialog's context wraps its activity). */
    protected static int waitsShown(android.app.Activity screen) {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (!(dialog instanceof AlertDialog) && ((android.content.ContextWrapper) dialog.getContext()).getBaseContext() == screen
                    && shows(dialog.getWindow().getDecorView(), "Please wait..."))
                shown++;
        return shown;
    }

    /** Whether a "Please wait..." dialog is still up. */
    protected static boolean waiting() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && !(dialog instanceof AlertDialog))
                return true;
        return false;
    }

    /** An OTP other than the one the stand-in sent to the mobile. */
    protected static String wrongOtp(String mobile) {
        return "1111".equals(backend.store.lastOtp.get(mobile)) ? "2222" : "1111";
    }
}
