/*
 * Holds one shared Launcher and moves the app to whichever activity it picks next, with a stage
 * field shared with subclasses and reset to 0 by reset. The base getNextActivity returns null, so
 * the Launcher override supplies the choice. A null answer is reported to Crashlytics on live
 * builds, then the tokens are cleared and the stage reset before the next activity is asked for
 * again.
 */
package com.daldanix.login.abstracts;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.daldanix.beem.BeemApplication;
import com.daldanix.login.CognitoSessionManager;
import com.daldanix.login.Launcher;

public class AbstractLauncher {
    protected int stage = 0;
    private static AbstractLauncher sSoleInstance;

    public static AbstractLauncher getInstance(){
        if(sSoleInstance == null) {
            sSoleInstance = new Launcher();
        }

        return sSoleInstance;
    }

    public void gotoNextActivity(Context context) {
        Class activityClass = Launcher.getInstance().getNextActivity();
        if(activityClass == null) {

            if(BeemApplication.Live) {
                FirebaseCrashlytics.getInstance().log("getNextActivity() returned a null value.");
                FirebaseCrashlytics.getInstance().recordException(new NullPointerException());
            }

            Launcher.getInstance().reset(context);
            activityClass = Launcher.getInstance().getNextActivity();
        }

        Intent intent = new Intent(context, activityClass);
        // NEW_TASK with CLEAR_TASK starts the target as the root of a fresh task and removes the
        // activities behind it, so Back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void reset(Context context) {
        stage = 0;
        CognitoSessionManager.getInstance().clearAwsSsoTokens();
        gotoNextActivity(context);
    }

    public Class<?> getNextActivity() {
        return null;
    }
}
