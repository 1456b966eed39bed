/*
 * Tracks whether the app's activities are visible by listening to activity lifecycle callbacks.
 * init creates and registers a single instance, which is then read through getInstance and
 * getIsForeground. Before init, getInstance returns null.
 */
package teldelix.com.unitypush;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class UnityApplicationStatus implements Application.ActivityLifecycleCallbacks {
    private static UnityApplicationStatus instance;

    /**
     * One flag is shared by all activities, and each callback overwrites it, so it reflects only
     * the latest lifecycle event from any activity.
     */
    private boolean isForeground;

    public static void init(Application application) {
        if (instance == null) {
            instance = new UnityApplicationStatus();
            application.registerActivityLifecycleCallbacks(instance);
            // Set to true at registration, because the callbacks for the activity that is already
            // running have passed and nothing else would raise the flag.
            instance.SetForegroundState(true);
        }
    }

    public static UnityApplicationStatus getInstance() {
        return instance;
    }

    private void SetForegroundState(boolean toState) {
        isForeground = toState;
    }

    public boolean getIsForeground() {
        return isForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        SetForegroundState(true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        SetForegroundState(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SetForegroundState(true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        SetForegroundState(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        SetForegroundState(false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        SetForegroundState(false);

    }


}
