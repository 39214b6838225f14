package com.rennonex.sc15.gametwist;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the plug-ins that a Unity script creates; each answers the Unity object it names.
 */
public abstract class Plugin
{
  public abstract String GetUnityObjectName();

  public void UnitySendMessage(String message)
    {
      // Unity calls the method "Callback" on the object that GetUnityObjectName names, passing the
      // message as its argument.
      UnityPlayer.UnitySendMessage(GetUnityObjectName(), "Callback", message);
    }

  public static void logInfo(String tag, String message)
    {
      Log.i(tag, message);
    }

  public static void logError(String tag, String message)
    {
      Log.e(tag, message);
    }
}
