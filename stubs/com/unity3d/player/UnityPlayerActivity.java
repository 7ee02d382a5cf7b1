// Stand-in for the Unity engine's UnityPlayerActivity, which is not rebuilt here: a plain
// Activity that the push notification's tap opens.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
