// Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), which the Unity
// engine supplies in the real game. It only gives the game's activity an Activity to extend.
package com.unity3d.player;

import android.app.Activity;

/**
 * The real activity creates the Unity player view and forwards lifecycle events to it. This empty
 * body does neither.
 */
public class UnityPlayerActivity extends Activity {
}
