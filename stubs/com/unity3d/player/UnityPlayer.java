// Stand-in for the Unity engine's player class, which the game's build brings: only the activity
// that Unity sets to the game's activity and the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
