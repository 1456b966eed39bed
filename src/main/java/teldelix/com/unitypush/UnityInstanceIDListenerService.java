package teldelix.com.unitypush;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceIDListenerService;

public class UnityInstanceIDListenerService extends InstanceIDListenerService {
    /**
     * TAG used for logging
     */
    private static final String TAG = "UnityInstanceIDListenerService";

    /**
     * Clears the stored project ID and token so that a new registration is required.
     */
    @Override
    public void onTokenRefresh() {
        // app credential has been revoked or refreshed
        UnityGCMRegistrar.doLog(TAG, "onTokenRefresh: ");

        super.onTokenRefresh();

        // With both keys gone, the next init finds no matching project and starts unregistered, so
        // register fetches a fresh token. The ID already in memory for the running session is left
        // as it is.
        SharedPreferences sp = getSharedPreferences(UnityGCMRegistrar.PrefsTable_GCM, Context.MODE_PRIVATE);
        sp.edit().remove(UnityGCMRegistrar.PrefsKey_GCMProjID).remove(UnityGCMRegistrar.PrefsKey_GCMToken).apply();
    }
}
