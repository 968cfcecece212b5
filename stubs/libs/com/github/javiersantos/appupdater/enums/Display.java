// Stand-in for AppUpdater (com.github.javiersantos.appupdater), which is not served by any reachable registry.
// How an available update is shown; the app uses the dialog.
package com.github.javiersantos.appupdater.enums;

public enum Display {
    DIALOG
}
