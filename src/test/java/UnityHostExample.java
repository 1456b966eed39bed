/*
 * Runs the plug-in from start to end as a Unity game would, and prints each result instead of
 * asserting it. The order matters. The game starts first, so the plug-in has an activity, and Play
 * services and the launch activity are installed before registering. Each share is followed by
 * exactly one printChooser, which consumes the chooser it started. The game is paused and stopped
 * before the push message arrives, because a game in the foreground gets no notification.
 * Unregister comes last, so its printout shows the empty ID.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import teldelix.com.unitypush.AndroidHost;
import teldelix.com.unitypush.UnityGCMRegistrar;

/** Plays Unity's part: the game's activity in UnityPlayer.currentActivity, the C# calls, and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // startGame resets the lifecycle tracker and sets UnityPlayer.currentActivity, which the
        // shares and the error dialog need.
        ActivityController<Activity> game = AndroidHost.startGame();
        AndroidHost.installShareApp("com.example.mail", "com.example.mail.Compose", "text/plain", "image/*");
        AndroidHost.installShareApp("com.example.chat", "com.example.chat.Share", "text/plain");
        // With Play services installed and enabled, register can get a token; the launch activity
        // is what a tap on the notification opens.
        AndroidHost.installPlayServices(true);
        AndroidHost.addLaunchActivity();

        SharerBridge.attemptToShare("My score: 42", null, "https://example.com/game");
        printChooser(game.get());
        File screenshot = File.createTempFile("screenshot", ".png");
        // An existing .png file narrows the chooser to the mail app, the only one that takes
        // images.
        SharerBridge.attemptToShare("My score: 42", screenshot.getPath(), "https://example.com/game");
        printChooser(game.get());

        // This project number is also the "from" of the message below.
        UnityGCMRegistrar.init("123456789");
        UnityGCMRegistrar.register();
        System.out.println("registered: " + UnityGCMRegistrar.isRegistered() + ", ID: " + UnityGCMRegistrar.getRegistrationID());

        // After pause the tracker already reports background; stop completes the lifecycle as a
        // game leaving the screen would.
        game.pause().stop();
        Bundle message = new Bundle();
        message.putString("from", "123456789");
        message.putString("message", "Your energy is full");
        // Resolves the manifest's service for the RECEIVE action and runs onStartCommand, which
        // removes "from" and passes the rest to onMessageReceived.
        AndroidHost.startService("com.google.android.c2dm.intent.RECEIVE", message);
        NotificationManager manager = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted with id 0 and no tag, the same id the listener test
        // reads.
        Notification posted = shadowOf(manager).getNotification(0);
        System.out.println("notification: '" + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "': '" + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + "'");

        // After unregister, the ID prints as an empty string and not null.
        UnityGCMRegistrar.unregister();
        System.out.println("after unregister: registered: " + UnityGCMRegistrar.isRegistered()
                + ", ID: '" + UnityGCMRegistrar.getRegistrationID() + "'");
    }

    /**
     * Prints the title, the target's type, the offered packages (target first), the text, and the
     * stream URI if there is one. It throws a NullPointerException if no chooser was started.
     */
    private static void printChooser(Activity game) {
        Intent chooser = shadowOf(game).getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        StringBuilder apps = new StringBuilder(target.getPackage());
        for (Parcelable other : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            apps.append(", ").append(((Intent) other).getPackage());
        }
        System.out.println("chooser '" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "' (" + target.getType()
                + ") to " + apps + ": '" + target.getStringExtra(Intent.EXTRA_TEXT) + "'"
                + (target.hasExtra(Intent.EXTRA_STREAM) ? " with " + target.getParcelableExtra(Intent.EXTRA_STREAM) : ""));
    }
}
