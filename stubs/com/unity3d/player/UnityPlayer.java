// Stand-in for Unity's UnityPlayer (the host engine, not rebuilt here): only what the plug-in calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    private static final String TAG = "UnityPlayer";

    /** The game's activity; Unity's player activity sets it when created. */
    public static Activity currentActivity;

    /** Hands the message on to the log under TAG, as "gameObject.method(message)". */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
