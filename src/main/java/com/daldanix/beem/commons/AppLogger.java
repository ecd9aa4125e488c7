/*
 * Routes debug and error messages to the Firebase Crashlytics log when BeemApplication.Live is
 * set, and to Android logcat otherwise. In Live mode the tag and any exception are dropped and
 * only the message text is recorded. Both log_d overloads ignore null input, while log_e passes
 * its arguments on unchecked.
 */
package com.daldanix.beem.commons;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.daldanix.beem.BeemApplication;

public class AppLogger {

	public static void log_d(final Object msg) {
		if (msg == null) {
			return;
		}

		if (BeemApplication.Live) {
			FirebaseCrashlytics.getInstance().log(msg.toString());
		} else {
			Log.d("App", msg.toString());
		}
	}

	public static void log_d(final String tag, final String msg) {
		if (tag == null || msg == null) {
			return;
		}

		if (BeemApplication.Live) {
			FirebaseCrashlytics.getInstance().log(msg);
		} else {
			Log.d(tag, msg);
		}
	}

	public static void log_e(final String tag, final String msg) {
		if (BeemApplication.Live) {
			FirebaseCrashlytics.getInstance().log(msg);
		} else {
			Log.e(tag, msg);
		}
	}

	public static void log_e(final String tag, final String msg, final Exception e) {
		if (BeemApplication.Live) {
			FirebaseCrashlytics.getInstance().log(msg);
		} else {
			Log.e(tag, msg, e);
		}
	}

}
