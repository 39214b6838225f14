// Stand-in for the Unity engine: it logs each message that Unity would hand to a game object.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
  public static final String TAG = "Unity";

  public static void UnitySendMessage(String gameObject, String method, String message)
    {
      // Only logs; real Unity delivers the message.
      Log.i(TAG, gameObject + " " + method + " " + message);
    }
}
