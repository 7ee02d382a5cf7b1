// Stand-in for the Unity game's activity, which is not rebuilt here: a plain Activity that the
// launcher starts as the game.
package com.prime31;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
