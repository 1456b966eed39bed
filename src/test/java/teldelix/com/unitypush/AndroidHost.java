package teldelix.com.unitypush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

/** The parts that Unity and the device play, under Robolectric, for the tests and the example. */
public final class AndroidHost {
    public static final ComponentName LAUNCH_ACTIVITY =
            new ComponentName("teldelix.com.unitypush", "com.unity3d.player.UnityPlayerActivity");

    /** The game's activity, resumed and held where Unity holds it; the tracker of an earlier game is dropped. */
    public static ActivityController<Activity> startGame() throws Exception {
        Field tracker = UnityApplicationStatus.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = game.get();
        return game;
    }

    /** An app whose activity takes ACTION_SEND of the given types (none: any send without a type). */
    public static void installShareApp(String packageName, String activityName, String... mimeTypes) throws Exception {
        ComponentName component = new ComponentName(packageName, activityName);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String mimeType : mimeTypes) {
            filter.addDataType(mimeType);
        }
        packageManager().addActivityIfNotPresent(component);
        packageManager().addIntentFilterForActivity(component, filter);
    }

    public static void installPlayServices(boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = enabled;
        packageManager().installPackage(info);
    }

    /** The launch activity that the game's own manifest declares. */
    public static void addLaunchActivity() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager().addActivityIfNotPresent(LAUNCH_ACTIVITY);
        packageManager().addIntentFilterForActivity(LAUNCH_ACTIVITY, filter);
    }

    /** Starts the service that the manifest declares for the action, as Android does. */
    public static Service startService(String action, Bundle extras) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        String name = context.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Class<? extends Service> service = Class.forName(name).asSubclass(Service.class);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    private static ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }
}
