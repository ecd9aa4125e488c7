/*
 * Turns each incoming data message into a system notification and a cached Message.
 * onMessageReceived reads the payload keys msg, mi, ni and the optional ai. It then builds an
 * intent that opens the article or the launcher and posts the notification on a single
 * low-importance channel. Finally it appends the message to the logged-in user's cached list and
 * broadcasts "MESSAGE_RECIEVED" so open screens can reload. A message missing msg, mi or ni is
 * dropped before anything is shown.
 */
package com.daldanix.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.daldanix.beem.ArticleActivity;
import com.daldanix.beem.R;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.model.darkside.Message;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.login.abstracts.LauncherActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getName();

    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * match.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "SingleChannel";
    private static final String NOTIFICATION_CHANNEL_NAME = "Notifications";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLogger.log_d(TAG, "From: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        // Only the data payload is read; a message with no data entries is ignored.
        if (data == null || data.size() <= 0) {
            return;
        }

        String msg = data.get("msg");
        if (msg == null) {
            return;
        }

        // A missing article id becomes 0, which later means no article: the launcher intent and a
        // cached Message with no article link.
        String ai = data.get("ai");
        if (ai == null) {
            ai = "0";
        }

        String mi = data.get("mi");
        if (mi == null) {
            return;
        }

        String ni = data.get("ni");
        if (ni == null) {
            return;
        }


        // Each value must be a decimal number that fits in a long. Otherwise Long.parseLong throws
        // NumberFormatException, and neither the notification nor the cache update happens.
        Long articleId = Long.parseLong(ai);
        Long messageId = Long.parseLong(mi);
        Long notificationId = Long.parseLong(ni);

        Intent intent;

        if (articleId == 0) {  // No article
            intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(this, ArticleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Both ids are put as String extras, not as longs.
            intent.putExtra("ArticleId", "" + articleId);
            intent.putExtra("NotificationId" , ""+notificationId);
        }

        // The request code is the notification id, so each notification keeps its own intent.
        // FLAG_ONE_SHOT lets this intent be sent only once; FLAG_UPDATE_CURRENT gives a reused
        // request code this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId.intValue(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // If the manager is unavailable, no notification is posted, but the cache update below
        // still runs.
        if (notificationManager != null) {
            // Channels exist only from Android O. This runs on every message, and creating a
            // channel whose id already exists doesn't add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_pushnotify)
                    .setColor(AppSettings.getSentimentPositiveColor())
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            // The notification id is truncated to int, so a later message with the same id
            // replaces this notification rather than adding another.
            notificationManager.notify(notificationId.intValue()/*ID of notification*/, notificationBuilder.build());
        }

        // Update local cache
        LoginData loginData = AppCache.getInstance().getLoginData();
        // Without cached login data the message isn't stored and no broadcast is sent.
        if (loginData != null) {
            Message message = new Message();

            message.setMessage(msg);
            message.setArticle_id(articleId);
            message.setMessage_id(messageId);

            // The stored timestamp is the local receive time in seconds, which matches the
            // adapter's seconds-to-milliseconds conversion.
            long unixTime = (new Date().getTime()/1000);
            message.setTimestamp(unixTime);

            // Avoid duplicates
            ArrayList<Message> newList = new ArrayList<Message>();

            if (loginData.getMessages() == null) {
                loginData.setMessages(new Message[] {});
            }

            // A message id already in the cache ends the method without adding the message, but
            // the broadcast still fires. Example: with cached ids 7 and 9, an incoming 9 leaves
            // the list unchanged.
            for (Message m : loginData.getMessages()) {
                if (m.getMessage_id().longValue() == message.getMessage_id().longValue())  {  // Duplicate
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MESSAGE_RECIEVED"));
                    return;
                }
            }

            // Arrays can't grow, so the cached array is copied into a list, the new message is
            // appended at the end, and the array is replaced.
            Collections.addAll(newList, loginData.getMessages());
            newList.add(message);
            loginData.setMessages(newList.toArray(new Message[newList.size()]));

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MESSAGE_RECIEVED"));
        }
    }
}
