/*
 * Manages the app's push registration token through Google Play services and keeps it in static
 * state shared by all callers. init must run first: it takes Unity's current activity as the
 * context, records the project ID and the dialog choice, and reloads a saved token only if it was
 * saved under the same project ID. register checks Play services once, skips the work when a token
 * is already cached, and otherwise fetches a token and saves it with the project ID. unregister
 * deletes the token and those saved entries, while isRegistered and getRegistrationID only read
 * the cached token.
 */
package teldelix.com.unitypush;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class UnityGCMRegistrar {

    /**
     * The preference file and keys are public so other classes can clear the same entries. This
     * class always writes the token and the project ID together and removes them together.
     */
    public static final String PrefsTable_GCM = "gcm";
    public static final String PrefsKey_GCMToken = "pkey_gcm_token";
    public static final String PrefsKey_GCMProjID = "pkey_gcm_projID";
    //=============================================================================================
    // CONSTANTS
    //=============================================================================================
    private static final String TAG = "UnityGCMRegistrar";
    //=============================================================================================
    // MEMBERS
    //=============================================================================================

    private static Context pushContext;
    /**
     * The cached token; both null and empty mean not registered, and the registration checks test
     * for both.
     */
    private static String pushRegoID;
    private static String projectID;
    private static boolean canShowErrDialogs;

    //=============================================================================================
    // PUBLIC STATIC FUNCTIONS
    //=============================================================================================
    public static void doLog(String message) {
        doLog(TAG, message);
    }

    public static void doLog(String message, boolean ignoreBuild) {
        doLog(TAG, message, ignoreBuild);
    }

    public static void doLog(String TAG, String message) {
        doLog(TAG, message, true);
    }

    /**
     * With ignoreBuild true the message is always logged; otherwise the boolean resource
     * d_logging_allowed decides, read through pushContext. Before init, or when init found no
     * activity, pushContext is null, so the lookup throws and the message is dropped after a
     * warning. Only calls that pass false reach the resource, because the overloads without the
     * flag pass true.
     */
    public static void doLog(String TAG, String message, boolean ignoreBuild) {
        boolean allowLog = ignoreBuild;

        if (!allowLog) {
            try {
                allowLog = pushContext.getResources().getBoolean(R.bool.d_logging_allowed);
            } catch (Exception e) {
                Log.w(TAG, "Failed to determine whether debug logging is allowed.");
                allowLog = false;
            }
        }

        if (allowLog) {
            Log.d(TAG, message);
        }

    }



    public static void init(String project_id) {
        init(project_id, true);
    }
    public static void init(String project_id, boolean showErrDialogs) {
        doLog("init", true);
        doLog("init: project_id: '" + project_id + "'");

        // This can be null when no Unity activity exists. Then no cached token is loaded, and
        // later calls find services unavailable and skip registration.
        pushContext = UnityPlayer.currentActivity;

        projectID = project_id;

        canShowErrDialogs = showErrDialogs;

        // Reset on every init, so a token from an earlier call with a different project ID is not
        // kept.
        pushRegoID = null; // assume no registration ID

        if (pushContext != null) {
            // see if we can fetch registration ID from shared prefs
            SharedPreferences sp = pushContext.getSharedPreferences(PrefsTable_GCM, Context.MODE_PRIVATE);
            String prevProjID = sp.getString(PrefsKey_GCMProjID, "");
            String prevRegoID = sp.getString(PrefsKey_GCMToken, "");

            doLog("init: prevProjID: '" + prevProjID + "'");
            doLog("init: prevRegoID: '" + prevRegoID + "'");

            // Example: a token saved under "123" is reused by init("123") but not by init("456").
            // An empty stored ID never matches, so nothing is reused when no token was ever saved.
            if (prevProjID.equals(projectID) && !prevProjID.equals("")) {
                doLog("init: found previous registration ID: '" + prevRegoID + "'");
                pushRegoID = prevRegoID;
            }

        }

        // here we initalise the unity activity status
        Application app = null;
         // Only the first call that finds an activity registers lifecycle tracking; with no
         // current activity, the next init tries again.
         if ( UnityApplicationStatus.getInstance() == null) {
            Activity curAct = UnityPlayer.currentActivity;
            if (curAct != null) {
                app = curAct.getApplication();
            }

            if (app != null) {
                doLog( "init: will initialise UnityApplicationStatus");
                UnityApplicationStatus.init(app);
            }
        }


        doLog("init: finished.");
    }


    /**
     * Returns true only for ConnectionResult.SUCCESS; any other result returns false, sometimes
     * after queuing an error dialog.
     */
    private static boolean pushServicesAvailable() {
        doLog("pushServicesAvailable", true);

        boolean result = false;

        if (pushContext == null) {
            doLog("pushServicesAvailable: No context found");
        } else {

            // fetch google play service result
            final int connectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(pushContext);
            if (connectionResult != ConnectionResult.SUCCESS) {
                doLog("pushServicesAvailable: Invalid ConnectionResult: "+connectionResult+"\n'"+GoogleApiAvailability.getInstance().getErrorString(connectionResult)+"'");

                boolean showErrorDialog = false;

                // Check whether we should bother showing an error or not...

                switch(connectionResult) {
                    // Only these three results lead to a dialog, and only when init allowed
                    // dialogs; every other failure is just logged.
                    case ConnectionResult.SERVICE_MISSING:
                    case ConnectionResult.SERVICE_DISABLED:
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        showErrorDialog = true;
                        break;
                }

                doLog("pushServicesAvailable: will show error dialog: "+showErrorDialog);

                if (showErrorDialog && canShowErrDialogs) {

                    final Activity curAct = UnityPlayer.currentActivity;
                    if (curAct != null) {
                        // The dialog is built and shown on the UI thread. The runnable is only
                        // posted, so this method returns false before the dialog appears.
                        curAct.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(curAct, connectionResult, 999);
                                if (dialog != null) {
                                    doLog("pushServicesAvailable: about to show error dialog");
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            doLog("pushServicesAvailable: error dialog dismissed");
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        });

                    }
                }
            } else {
                // services are available
                // ::allGood::

                doLog("pushServicesAvailable: finished.");
                result = true;
            }
        }

        return result;
    }


    /**
     * True only when Play services are available (as the caller's single check found) and an ID is
     * cached.
     */
    private static boolean canHandlePush(boolean servicesAvailable) {
        doLog("canHandlePush", true);
        boolean result = false;

        // The do/while(false) lets each failed check break to the shared exit with result still
        // false.
        do // flow control
        {
            if (!servicesAvailable) {
                doLog("canHandlePush: !pushServicesAvailable()");
                break;
            }


            if (pushRegoID == null || pushRegoID.length() == 0) {
                doLog("canHandlePush: invalid registration ID");
                break;
            }

            result = true; // if we got here, everything is good!
        } while (false);

        if (result == true) {
            doLog("canHandlePush: finished.");
        }

        return result;
    }

    /**
     * When services are unavailable, a cached token is left alone and no request is made.
     * InstanceID.getToken is a blocking network call, so register is meant to run off the main
     * thread.
     */
    public static void register() {
        doLog("register", true);

        do // flow control
        {
            // One services check, so at most one error dialog is shown.
            final boolean servicesAvailable = pushServicesAvailable();
            if (canHandlePush(servicesAvailable)) {
                // already registered!
                doLog("register: already can handle push");
                break;
            }


            if (servicesAvailable) {
                // services available, so try and register

                try {
                    // InstanceId.getToken requires String senderID = project ID

                    InstanceID instanceID = InstanceID.getInstance(pushContext);

                    // Blocks until a token arrives or throws IOException, in which case nothing is
                    // saved.
                    String newRegoID = instanceID.getToken(projectID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

                    pushRegoID = newRegoID;

                    // store the token in SharedPreferences
                    if (pushContext != null) {
                        doLog("register: will write to shared preferences");
                        SharedPreferences sp = pushContext.getSharedPreferences(PrefsTable_GCM, Context.MODE_PRIVATE);

                        // apply writes asynchronously. Saving the project ID with the token is
                        // what lets a later init with the same ID reload it.
                        sp.edit().putString(PrefsKey_GCMToken, pushRegoID).putString(PrefsKey_GCMProjID, projectID).apply();
                    }

                } catch (IOException e) {
                    doLog("register: failed to get registration ID");

                    e.printStackTrace();
                    // After a failure, isRegistered reports false until a later register succeeds.
                    pushRegoID = null; // failed to register device.

                }
            }


            doLog("register: finished.");

        } while (false);


    }

    /**
     * Use this to unregister from gcm.
     */
    public static void unregister() {
        // Does nothing without a cached token or a context; deleteToken blocks the same way
        // getToken does.
        doLog("unregister", true);

        do {
            // if we're not even registered, then nothing to do
            if (pushRegoID == null || pushRegoID.length() <= 0) {
                // not registered, so nothing to do
                break;
            }

            if (pushContext == null) {
                // no context to work with. We're boned!
                break;
            }

            // On IOException the cached token and saved entries are kept, so isRegistered still
            // reports true.
            try {
                InstanceID instanceID = InstanceID.getInstance(pushContext);

                instanceID.deleteToken(projectID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                pushRegoID = null;

                // kill SharedPrefs if it's around
                SharedPreferences sp = pushContext.getSharedPreferences(PrefsTable_GCM, Context.MODE_PRIVATE);
                // Removing both keys together means the next init finds no matching project ID and
                // starts unregistered.
                sp.edit().remove(PrefsKey_GCMToken).remove(PrefsKey_GCMProjID).apply();
            } catch (IOException e) {
                doLog("register: failed to unregister");
                e.printStackTrace();
            }


        } while (false);

        doLog("unregister: finished.");
    }

    /**
     * True whenever a non-empty token is cached; Play services availability is not checked again.
     */
    public static boolean isRegistered() {
        doLog("isRegistered", true);
        boolean result = true;

        do // flow control
        {
            if (pushRegoID == null || pushRegoID.length() == 0) {
                result = false;
                break;
            }
        } while (false);

        if (result) {
            doLog("isRegistered: finished.");
        }

        return result;
    }

    public static String getRegistrationID() {
        String result = pushRegoID;

        doLog("getRegistrationID", true);

        // Null becomes an empty string so callers always get a string back; an empty cached token
        // is returned unchanged.
        if (result == null) {
            result = "";
        } else {
            doLog("getRegistrationID: finished.");
        }

        return result;
    }

} // end class
