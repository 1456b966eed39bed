/*
 * Checks SharerBridge's share calls under Robolectric, with no real device or apps. Before each
 * test, setUp starts a fresh game activity, which is where UnityPlayer.currentActivity points. It
 * also installs two apps whose activities accept ACTION_SEND: one for text and images, one for
 * text only. Each test calls a SharerBridge method and then takes the single chooser intent that
 * the game activity started. It unpacks the chooser into the apps it offers and checks the send
 * intents. The cases are text with a link, a screenshot, filtering apps by name, a file with no
 * type, and failures that must not throw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import teldelix.com.unitypush.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class SharerBridgeTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // startGame clears the lifecycle tracker left by any earlier test and points
        // UnityPlayer.currentActivity at the new activity, so the bridge starts the chooser from
        // this activity.
        game = AndroidHost.startGame().get();
        // The mail app accepts images but the chat app accepts only text/plain, so a screenshot
        // share should drop the chat app.
        AndroidHost.installShareApp("com.example.mail", "com.example.mail.Compose", "text/plain", "image/*");
        AndroidHost.installShareApp("org.chat", "org.chat.Share", "text/plain");
    }

    /** The chooser's target and initial intents, in order; asserts the chooser itself. */
    private List<Intent> chooserIntents() {
        // getNextStartedActivity removes the intent from the shadow's queue, so the null check
        // below proves that the share started exactly one activity.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Select app to share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        List<Intent> intents = new ArrayList<Intent>();
        // The chooser's target intent goes first and the initial intents follow it, so get(0) in
        // the tests is always the target.
        intents.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            intents.add((Intent) p);
        }
        assertNull(shadowOf(game).getNextStartedActivity());
        return intents;
    }

    /** The apps offered, sorted; asserts that each intent is a send. */
    private static List<String> packages(List<Intent> intents) {
        List<String> packages = new ArrayList<String>();
        for (Intent intent : intents) {
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            packages.add(intent.getPackage());
        }
        // Only the sorted copy is returned, so assertions hold whichever app the bridge made the
        // target; the intents list keeps its order.
        Collections.sort(packages);
        return packages;
    }

    @Test
    public void sharesTextOrLinkWithEachAppInOneChooser() {
        SharerBridge.attemptToShare("Hi", "", "http://x.io");
        List<Intent> intents = chooserIntents();
        assertEquals(Arrays.asList("com.example.mail", "org.chat"), packages(intents));
        for (Intent intent : intents) {
            assertEquals("text/plain", intent.getType());
            assertEquals("Hi http://x.io", intent.getStringExtra(Intent.EXTRA_TEXT));
        }

        // With no link, the text is the message alone, with no trailing space.
        SharerBridge.attemptToShareMessage("Hi");
        assertEquals("Hi", chooserIntents().get(0).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesScreenshotWithImageAppsOnly() throws Exception {
        File shot = File.createTempFile("shot", ".png");
        SharerBridge.attemptToShare("Hi", shot.getPath(), "http://x.io");
        List<Intent> intents = chooserIntents();
        assertEquals(Collections.singletonList("com.example.mail"), packages(intents));
        assertEquals("image/png", intents.get(0).getType());
        assertEquals(Uri.fromFile(shot), intents.get(0).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Hi http://x.io", intents.get(0).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offersOnlyAppsWhosePackageOrActivityNamesMatch() throws Exception {
        // "MAIL" matches com.example.mail by its package and org.post by its activity MAILER, but
        // not org.chat, so the match ignores case and looks at both names.
        AndroidHost.installShareApp("org.post", "org.post.MAILER", "text/plain");
        SharerBridge.performBasicShare("text/plain", new String[]{"MAIL"}, null, "Subject", "Body");
        List<Intent> intents = chooserIntents();
        assertEquals(Arrays.asList("com.example.mail", "org.post"), packages(intents));
        // The subject is checked only on the chooser's target intent.
        assertEquals("Subject", intents.get(0).getStringExtra(Intent.EXTRA_SUBJECT));

        // No type with a file: the content resolver has none for a file, so apps that take any
        // send are offered and the intent goes out as text/plain with the file.
        AndroidHost.installShareApp("org.files", "org.files.Send");
        File file = File.createTempFile("doc", ".bin");
        // An empty names array applies no name filter, and a null type makes the bridge ask the
        // content resolver for the file's type.
        SharerBridge.performBasicShare(null, new String[0], file.getPath(), "", "Body");
        Intent send = chooserIntents().get(0);
        assertEquals("org.files", send.getPackage());
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void noMatchingAppOrNoActivityStartsNothingAndThrowsNothing() {
        // With no app matching the name, nothing is started, and the empty path and subject do not
        // throw.
        SharerBridge.performBasicShare("text/plain", new String[]{"nothing-here"}, "", "", "Hi");
        assertNull(shadowOf(game).getNextStartedActivity());

        // With no activity the share fails inside the bridge. It is caught and logged under the
        // tag SHARE, so the test reads the newest log entry instead of expecting an exception.
        UnityPlayer.currentActivity = null;
        SharerBridge.attemptToShareMessage("Hi");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SHARE");
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("Exception while sending file"));
    }
}
