/*
 * Checks UnityGCMRegistrar's registration state against the "gcm" shared preferences, which hold
 * the token under pkey_gcm_token and the project ID under pkey_gcm_projID. Each test starts a
 * game, then calls init with a project ID and then register. Play services is installed through
 * AndroidHost only in the tests that expect it to be available. The token comes from the instance
 * ID client, which keeps one random token per sender until it is deleted, so a new token after
 * unregister shows the deletion. Failure cases check that no token is stored and whether the error
 * dialog is shown.
 */
package teldelix.com.unitypush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityGCMRegistrarTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AndroidHost.startGame();
        // The registrar writes to the same preference file, so the tests read it back to see what
        // was stored.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    @Test
    public void registerGetsKeepsAndStoresOneToken() {
        AndroidHost.installPlayServices(true);
        UnityGCMRegistrar.init("123");
        assertFalse(UnityGCMRegistrar.isRegistered());
        // Unregistered means an empty ID, never null.
        assertEquals("", UnityGCMRegistrar.getRegistrationID());

        UnityGCMRegistrar.register();
        String token = UnityGCMRegistrar.getRegistrationID();
        assertTrue(UnityGCMRegistrar.isRegistered());
        assertFalse(token.isEmpty());
        assertEquals(token, prefs.getString("pkey_gcm_token", null));
        assertEquals("123", prefs.getString("pkey_gcm_projID", null));

        // A second register leaves the ID unchanged.
        UnityGCMRegistrar.register();
        assertEquals(token, UnityGCMRegistrar.getRegistrationID());
    }

    @Test
    public void initRestoresOnlyTheTokenStoredForTheSameProject() {
        // apply updates the in-memory preferences at once, so the following init sees both keys.
        prefs.edit().putString("pkey_gcm_token", "stored").putString("pkey_gcm_projID", "123").apply();
        UnityGCMRegistrar.init("123");
        assertEquals("stored", UnityGCMRegistrar.getRegistrationID());
        // The token was stored for project 123, so init with 456 ignores it.
        UnityGCMRegistrar.init("456");
        assertFalse(UnityGCMRegistrar.isRegistered());
    }

    @Test
    public void emptyProjectIdGetsNoToken() {
        AndroidHost.installPlayServices(true);
        // An empty sender makes the instance ID client throw IOException; register absorbs it, so
        // nothing is stored and nothing propagates.
        UnityGCMRegistrar.init("");
        UnityGCMRegistrar.register();
        assertFalse(UnityGCMRegistrar.isRegistered());
        assertNull(prefs.getString("pkey_gcm_token", null));
    }

    @Test
    public void missingPlayServicesGetNoTokenAndShowTheErrorDialog() {
        // Play services is not installed, so the check gives SERVICE_MISSING. The one-argument
        // init leaves dialogs on, so the error dialog is shown.
        UnityGCMRegistrar.init("123");
        UnityGCMRegistrar.register();
        assertFalse(UnityGCMRegistrar.isRegistered());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
    }

    @Test
    public void disabledPlayServicesGetNoTokenAndNoDialogWhenDialogsAreOff() {
        AndroidHost.installPlayServices(false);
        // The second argument turns dialogs off; installed but disabled Play services gives
        // SERVICE_DISABLED and still no token.
        UnityGCMRegistrar.init("123", false);
        UnityGCMRegistrar.register();
        assertFalse(UnityGCMRegistrar.isRegistered());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unregisterDeletesTheTokenAndBothKeys() {
        AndroidHost.installPlayServices(true);
        UnityGCMRegistrar.init("123");
        UnityGCMRegistrar.register();
        String token = UnityGCMRegistrar.getRegistrationID();

        UnityGCMRegistrar.unregister();
        assertFalse(UnityGCMRegistrar.isRegistered());
        assertEquals("", UnityGCMRegistrar.getRegistrationID());
        assertFalse(prefs.contains("pkey_gcm_token") || prefs.contains("pkey_gcm_projID"));

        // The old token was deleted from the client, so register gets a new random one and the ID
        // differs.
        UnityGCMRegistrar.register();
        assertNotEquals(token, UnityGCMRegistrar.getRegistrationID());
    }

    @Test
    public void tokenRefreshClearsTheStoredKeysSoTheNextInitIsUnregistered() throws Exception {
        AndroidHost.installPlayServices(true);
        UnityGCMRegistrar.init("123");
        UnityGCMRegistrar.register();

        // Starts the service for the token-refresh action; its onTokenRefresh removes both keys,
        // so the next init finds nothing to restore.
        AndroidHost.startService("com.google.android.gms.iid.InstanceID", null);
        assertFalse(prefs.contains("pkey_gcm_token") || prefs.contains("pkey_gcm_projID"));
        UnityGCMRegistrar.init("123");
        assertFalse(UnityGCMRegistrar.isRegistered());
    }
}
