package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity (the host program, not rebuilt here): a plain Activity.
 * On the headset Unity's scripts call the subclass; here the host class does that part.
 */
public class UnityPlayerActivity extends Activity {
}
