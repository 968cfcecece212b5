// Stand-in for AppUpdater (com.github.javiersantos.appupdater), which is not served by any reachable registry.
// The store lookup is a host that cannot be had: the store's latest version is the System property
// "appupdater.latestVersion" (none by default, so no dialog). start() shows the update dialog when that version is
// newer than the installed versionName, compared numerically by dot parts. Buttons set to null are left out; the
// do-not-show-again choice is not remembered.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.github.javiersantos.appupdater.enums.Display;

public class AppUpdater {
    private final Context context;
    private String title, content, buttonUpdate, buttonDismiss, buttonDoNotShowAgain;
    private DialogInterface.OnClickListener updateClickListener;
    private int icon;
    private Display display = Display.DIALOG;
    private boolean cancelable = true;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public AppUpdater setTitleOnUpdateAvailable(String title) { this.title = title; return this; }

    public AppUpdater setContentOnUpdateAvailable(String content) { this.content = content; return this; }

    public AppUpdater setButtonUpdate(String text) { this.buttonUpdate = text; return this; }

    public AppUpdater setButtonUpdateClickListener(DialogInterface.OnClickListener listener) { this.updateClickListener = listener; return this; }

    public AppUpdater setButtonDismiss(String text) { this.buttonDismiss = text; return this; }

    public AppUpdater setButtonDoNotShowAgain(String text) { this.buttonDoNotShowAgain = text; return this; }

    public AppUpdater setIcon(int icon) { this.icon = icon; return this; }

    public AppUpdater setDisplay(Display display) { this.display = display; return this; }

    public AppUpdater setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

    public void start() {
        String latest = System.getProperty("appupdater.latestVersion");
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return;
        }
        if (latest == null || compare(latest, installed) <= 0) return;

        DialogInterface.OnClickListener onUpdate = updateClickListener != null ? updateClickListener : (dialog, which) ->
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setIcon(icon)
                .setCancelable(cancelable)
                .setPositiveButton(buttonUpdate, onUpdate)
                .setNegativeButton(buttonDismiss, null)
                .setNeutralButton(buttonDoNotShowAgain, null)
                .show();
    }

    /** Compares two versions numerically by dot parts; missing parts count as 0. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }
}
