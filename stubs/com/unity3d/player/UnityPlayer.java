// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. UnitySendMessage only
// writes the target object, method and message to the log, so that the message can be seen.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + " " + method + " " + message);
    }
}
