/*
 * Runs once per process when the application starts. It stores the application context for
 * AppSettings, reads this package's version info and sets the Live/Dev flags from the version
 * name. It then initializes Firebase and the Fresco image pipeline and clears Fresco's caches. The
 * static pInfo loaded here also feeds GetDeviceData, and CheckForUpdate shows an update prompt for
 * a given context.
 */
package com.daldanix.beem;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.github.javiersantos.appupdater.AppUpdater;
import com.google.firebase.FirebaseApp;
import com.daldanix.beem.settings.AppSettings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BeemApplication extends Application {

    /**
     * Holds the package info loaded in onCreate; stays null if the lookup fails.
     */
    static PackageInfo pInfo;

    public static final String CRASHLYTICS_ADDRESSBOOK_QUERY = "last_addressbook_query";

    @Override
    public void onCreate() {
        super.onCreate();

        // Save the base Context to use with mutable contexts
        AppSettings.ApplicationContext = getApplicationContext();

        //Load PackageInfo
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A version name containing "dev", such as "3.3.3-dev", marks a development build; any
        // other name counts as live.
        if (pInfo.versionName.contains("dev")){
            Live = false;
            Dev = true;
        } else {
            Live = true;
            Dev = false;
        }

        FirebaseApp.initializeApp(this);

        // Initialize image cache
        Fresco.initialize(this);
        // Clearing right after initialization means each process starts with empty Fresco memory
        // and disk caches.
        Fresco.getImagePipeline().clearCaches();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed while the base context is attached, before onCreate runs, so
        // classes in secondary dex files can load from the start.
        MultiDex.install(this);
    }

    public static Map<String, String> GetDeviceData() {
        // Placeholders used when package info is missing: version "?.?.?" and number 0.
        String currentVersionName = "?.?.?";
        if( pInfo != null )
            currentVersionName = pInfo.versionName;

        int currentVersionNumber = 0;
        if( pInfo != null )
            currentVersionNumber = pInfo.versionCode;

        Map<String, String> deviceData = new HashMap<>();
        // Locale.US keeps the digits ASCII whatever the device locale, giving for example "Android
        // 11 (SDK 30)".
        deviceData.put("Firmware", String.format(Locale.US, "Android %s (SDK %d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));

        deviceData.put("Machine", String.format(Locale.US, "%s %s", Build.MANUFACTURER, Build.MODEL));
        deviceData.put("App Version Str", currentVersionName);
        deviceData.put("App Version Num", String.format(Locale.US, "%d", currentVersionNumber));

        return deviceData;
    }

    public static void CheckForUpdate(Context context) {
        AppUpdater appUpdater = new AppUpdater(context);
        appUpdater.setButtonDoNotShowAgain(null);
        appUpdater.setButtonDismiss(null);
        // With cancelable set to false, the update dialog cannot be dismissed by tapping outside
        // it or pressing back.
        appUpdater.setCancelable(false);
        appUpdater.start();
    }

    /**
     * Defaults until onCreate sets them from the version name; after that, exactly one of the two
     * is true.
     */
    public static boolean Live = false;
    public static boolean Dev = true;
}
