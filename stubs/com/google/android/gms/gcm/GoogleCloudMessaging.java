// Stand-in for Google Play services' GCM client: only the token scope the plug-in asks for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
