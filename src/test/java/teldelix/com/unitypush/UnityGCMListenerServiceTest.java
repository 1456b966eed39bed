/*
 * Checks how the GCM listener service turns a received message into a notification. setUp starts a
 * fresh game and declares the launch activity that a tap should open. It then calls init with the
 * sender "123", which also installs the lifecycle tracker. deliver builds the message bundle with
 * that sender and starts the service for the RECEIVE action. The tests move the game through
 * pause, stop and resume and read back what the notification manager holds. A notification is
 * posted only when the game is not in the foreground and some key holds a message.
 */
package teldelix.com.unitypush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UnityGCMListenerServiceTest {
    private ActivityController<Activity> game;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Clearing the tracker here lets init in this setUp install a new one bound to this game,
        // not one left by an earlier test.
        game = AndroidHost.startGame();
        AndroidHost.addLaunchActivity();
        // init runs after the activity is resumed, so the tracker reports foreground at once.
        UnityGCMRegistrar.init("123");
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Arguments go in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at i +
     * 1. For example, ("message", "Hello") gives the bundle {from=123, message=Hello}.
     */
    private static void deliver(String... keysAndValues) throws Exception {
        Bundle data = new Bundle();
        data.putString("from", "123");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        AndroidHost.startService("com.google.android.c2dm.intent.RECEIVE", data);
    }

    @Test
    public void messageInBackgroundPostsNotificationThatOpensTheGame() throws Exception {
        game.pause().stop();
        deliver("message", "Hello");

        assertEquals(1, notifications.size());
        Notification n = notifications.getNotification(0);
        // With no title key in the message, the title falls back to "Unity Push".
        assertEquals("Unity Push", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_ic_notification, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        // A PendingIntent may hold several intents; the last one is the activity that is opened,
        // and it must be the declared launch activity.
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(AndroidHost.LAUNCH_ACTIVITY, tap[tap.length - 1].getComponent());
    }

    @Test
    public void titleAndMessageAreFoundUnderKeysThatStartOrEndWithThem() throws Exception {
        // Pause alone counts as background; stop is not needed.
        game.pause();
        // "gcm.notification.title" ends with "title" and "message_body" starts with "message", so
        // both are found without exact keys.
        deliver("gcm.notification.title", "News", "message_body", "Read me");
        Notification n = notifications.getNotification(0);
        assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read me", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void nothingIsPostedInForegroundOrWithoutMessage() throws Exception {
        // Delivered while the game is resumed, so nothing is posted. The second message is in the
        // background but has only a title, so again nothing is posted, leaving a count of 0.
        deliver("message", "Hello");
        game.pause().stop();
        deliver("title", "Only a title");
        assertEquals(0, notifications.size());
    }

    @Test
    public void trackerFollowsTheLifecycleAndIsInstalledOnce() {
        // The tracker that init installed in setUp.
        UnityApplicationStatus status = UnityApplicationStatus.getInstance();
        assertTrue(status.getIsForeground());
        game.pause();
        assertFalse(status.getIsForeground());
        game.resume();
        assertTrue(status.getIsForeground());
        game.pause().stop();
        assertFalse(status.getIsForeground());

        // A second init keeps the tracker already installed and does not replace it.
        UnityGCMRegistrar.init("123");
        assertSame(status, UnityApplicationStatus.getInstance());
    }
}
