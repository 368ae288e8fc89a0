// Stand-in for Unity's UnityPlayer (from Unity's classes.jar, served by no registry), used to build
// and test the plugin and left out of its jar. It only logs each message a script would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String argument) {
        Log.i("Unity", gameObject + "." + methodName + "(\"" + argument + "\")");
    }
}
