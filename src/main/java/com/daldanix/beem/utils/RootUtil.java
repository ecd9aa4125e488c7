package com.daldanix.beem.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;

import java.io.File;

/**
 * Checks that gate the app: a rooted device, a debuggable build and an attached debugger.
 */
public class RootUtil {

	/**
	 * Where su binaries and the Superuser app land on rooted Android devices.
	 */
	private static final String[] SU_PATHS = {
			"/system/app/Superuser.apk",
			"/sbin/su",
			"/system/bin/su",
			"/system/xbin/su",
			"/data/local/xbin/su",
			"/data/local/bin/su",
			"/system/sd/xbin/su",
			"/system/bin/failsafe/su",
			"/data/local/su",
			"/su/bin/su"
	};

	/**
	 * True when the system is signed with test keys or an su binary or the Superuser app is
	 * present.
	 */
	public static boolean isDeviceRooted() {
		String buildTags = Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the installed app was built debuggable (android:debuggable in its manifest).
	 */
	public static boolean isAppDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * True while a debugger is attached or the process waits for one.
	 */
	public static boolean hasDebugger() {
		return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
	}
}
