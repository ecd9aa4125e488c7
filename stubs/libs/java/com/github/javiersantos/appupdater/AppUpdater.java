// Stand-in for javiersantos' AppUpdater (com.github.javiersantos:AppUpdater, JitPack), which no registry serves here.
// The real one looks the app up in an app store and shows an update dialog when a newer version is out; this one
// has no store to ask, so its check finds no newer version and shows nothing.
package com.github.javiersantos.appupdater;

import android.content.Context;

public class AppUpdater {
    public AppUpdater(Context context) {
    }

    /** Text of the update dialog's "don't show again" button; null removes the button. */
    public AppUpdater setButtonDoNotShowAgain(String text) {
        return this;
    }

    /** Text of the update dialog's dismiss button; null removes the button. */
    public AppUpdater setButtonDismiss(String text) {
        return this;
    }

    /** Whether the update dialog can be cancelled. */
    public AppUpdater setCancelable(boolean cancelable) {
        return this;
    }

    /** Runs the check: the installed version is the latest one known, so no update dialog is shown. */
    public void start() {
    }
}
