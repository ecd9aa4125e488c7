/*
 * Keeps the Firebase Cloud Messaging token in the private "Shared" preferences under "FCM_Token".
 * onTokenRefresh stores each new non-null token. GetToken returns the stored value, and asks
 * Firebase and stores its answer only when nothing is stored yet.
 */
package com.daldanix.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.daldanix.beem.commons.AppLogger;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = MyFirebaseInstanceIdService.class.getName();

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where the token is retrieved and stored.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Logs only whether a token exists, never the token itself.
        AppLogger.log_d(TAG, "Refreshed token received: " + (refreshedToken != null));

        if (refreshedToken != null) {
            SharedPreferences sp = this.getSharedPreferences("Shared", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEdit = sp.edit();
            spEdit.putString("FCM_Token", refreshedToken);
            // commit writes synchronously, so a later GetToken call sees the new value.
            spEdit.commit();
        }
    }

    public static String GetToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Shared", Context.MODE_PRIVATE);
        String fcmToken = sp.getString("FCM_Token", null);

        // A stored token wins over Firebase's current one and is replaced only through
        // onTokenRefresh. The method returns null if Firebase has no token yet either.
        if (fcmToken==null) {
            fcmToken = FirebaseInstanceId.getInstance().getToken();
            if (fcmToken != null) {
                SharedPreferences.Editor spEdit = sp.edit();
                spEdit.putString("FCM_Token", fcmToken);
                spEdit.commit();
            }
        }

        AppLogger.log_d(TAG, "FCM Token available : " + (fcmToken != null));
        return fcmToken;
    }

}
