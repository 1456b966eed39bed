package teldelix.com.unitypush;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.unity3d.player.UnityPlayer;

import java.util.Set;

/**
 * NOTE: This is the service to decide what the behaviour is vis a vis gcm message received.
 * So modify this!
 */
public class UnityGCMListenerService extends GcmListenerService {
    //=============================================================================================
    // CONSTANTS
    //=============================================================================================

    private static final String TAG = "UnityGCMListenerService";

    //=============================================================================================
    // PRIVATE FUNCTIONS
    //=============================================================================================

    private boolean UnityActivityIsRunning() {
        // Without the tracker, any non-null current activity counts as running, even if it is
        // paused.
        UnityGCMRegistrar.doLog(TAG, "UnityActivityIsRunning: ");
        boolean result = false;
        try {

            UnityApplicationStatus appStatus = UnityApplicationStatus.getInstance();
            if (appStatus != null) {
                UnityGCMRegistrar.doLog(TAG, "UnityActivityIsRunning: appStatus: " + appStatus.getIsForeground());
                result = appStatus.getIsForeground();
            } else {
                // fall back to old method

                Activity activity = UnityPlayer.currentActivity;
                if (activity == null) {
                    UnityGCMRegistrar.doLog(TAG, "UnityActivityIsRunning: no activity found");
                } else {
                    result = true;
                }

            }

        } catch (Exception e) {
            // A failed check reports not running, so the notification is still shown.
            Log.w(TAG, "UnityActivityIsRunning: failed to check if activity is running.");
            e.printStackTrace();
        }

        return result;
    }

    //=============================================================================================
    // PUBLIC FUNCTIONS
    //=============================================================================================

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     *
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        UnityGCMRegistrar.doLog(TAG, "onMessageReceived", true);
        UnityGCMRegistrar.doLog(TAG, "From: " + from);

        // Missing keys give empty strings rather than null.
        String message = data.getString("message", "");
        String title = data.getString("title", "");

        Set<String> keys = data.keySet();
        UnityGCMRegistrar.doLog(TAG, "Found : " + keys.size() + " keys.");
        for (String k : keys) {
            UnityGCMRegistrar.doLog(TAG, "K: " + k + " '" + data.getString(k) + "'");
        }

        // check if there is a message or title that MAY be hiding elsewhere..
        for (String k : keys) {
            // Only fills a value that is still empty. Key order is not defined, so if several keys
            // match, which one wins is unspecified.
            if (message.length() == 0 && (k.startsWith("message") || k.endsWith("message"))) {
                message = data.getString(k);
            }

            if (title.length() == 0 && (k.startsWith("title") || k.endsWith("title"))) {
                title = data.getString(k);
            }
        }


        //================================================

        UnityGCMRegistrar.doLog(TAG, "====");
        UnityGCMRegistrar.doLog(TAG, "APP NAME: " + this.getResources().getString(R.string.app_name));
        UnityGCMRegistrar.doLog(TAG, "====");

        // An empty title falls back to the app name, so a message alone is enough to notify.
        if (title.length() == 0) {
            title = this.getResources().getString(R.string.app_name);
        }

        UnityGCMRegistrar.doLog(TAG, "Message: '" + message + "'");
        UnityGCMRegistrar.doLog(TAG, "Title: '" + title + "'");

        // Topic messages take the same path as direct ones.
        if (from.startsWith("/topics/")) {
            // message received from some topic
        }


        /**
         * Production applications would usually process the message here.
         * Eg: - Syncing with server.
         *     - Store message in local database.
         *     - Update UI.
         */

        /**
         * Show a notification only while the app is not in the foreground.
         */
        if (title == null || title.length() <= 0 || message == null || message.length() <= 0 || UnityActivityIsRunning())
            return;

        // Reached only with a non-empty title and message while the app is not in the foreground.
        sendNotification(title, message);
    }

    /**
     * Create and show a notification containing the received title and message.
     */
    private void sendNotification(String title, String message) {
        UnityGCMRegistrar.doLog(TAG, "sendNotification: '" + title + "': '" + message + "'", true);

        // code to get main activity
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        // Brings the launch activity forward and clears anything above it instead of stacking a
        // new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        ComponentName mainActivityName = intent.getComponent();

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Builds the back stack from the parent activities declared for the launch activity.
        stackBuilder.addParentStack(mainActivityName);
        stackBuilder.addNextIntent(intent);

        // One-shot means the tap intent can be sent only once.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(FindDefaultSmallIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = notificationBuilder.build();
        // The fixed id 0 makes each notification replace the previous one, so only the latest is
        // shown.
        notificationManager.notify(0, n);
    }

    private int FindDefaultSmallIcon() {
        // first, look for a resource called 'ic_stat_ic_notification'
        // if not found, then look for a resource called 'ic_launcher'
        // if not found, then look for a resource called 'app_icon'
        // if not found, then use 0 (which originally was defaulting behaviour)
        String rType = "drawable";
        String pkgName = this.getPackageName();
        // The first drawable found wins. An id of 0 means no such resource.
        int iconID = this.getResources().getIdentifier("ic_stat_ic_notification", rType, pkgName);
        if (iconID == 0) {
            iconID = this.getResources().getIdentifier("ic_launcher", rType, pkgName);
            if (iconID == 0) {
                iconID = this.getResources().getIdentifier("app_icon", rType, pkgName);
                if (iconID == 0) {
                    iconID = 0; // default value. Anything else is just a guess
                }
            }
        }

        return iconID;
    }



} // end class
