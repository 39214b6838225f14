package com.rennonex.sc15.gametwist;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.rennonex.sc15.gametwist.pushmessage.PushMessagePlugin;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: Android (Robolectric) starts the game's activity, and the game's
 * script drives PushMessagePlugin. Every line that the plug-in logs, and every message that Unity
 * gets (tag "Unity"), goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
  @Test
  public void play() throws Exception
    {
      ShadowLog.stream = System.out;
      ActivityController<AndroidPlugin> game = Robolectric.buildActivity(AndroidPlugin.class).setup();

      PushMessagePlugin plugin = new PushMessagePlugin();
      plugin.register("424242");
      // Waits at most 100 × 50 ms = 5 s until Unity has got its first message, so the registration
      // result prints before the rest.
      for (int i = 0; i < 100 && ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty(); i++) {
        Thread.sleep(50);
      }

      // A message a minute ahead, fired while the game is in front: Unity gets "receive;...".
      plugin.schedule("1", "Daily bonus", "Your bonus", "Collect 100 coins", "60");
      ShadowAlarmManager alarms = shadowOf((AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE));
      ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
      // Rounds to whole seconds; the "60" below gives about 60 s.
      System.out.println("alarm in " + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");
      alarms.fireAlarm(alarm);
      // The alarm's broadcast is delivered on the main looper, so it must be run before Unity sees
      // "receive;...".
      shadowOf(Looper.getMainLooper()).idle();

      // The game goes to the background; a push arrives and is posted as a notification.
      game.pause();
      Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
      // Fields are ticker;title;text, URL-encoded as the receiver expects.
      push.putExtra("m", URLEncoder.encode("Jackpot!;Big win;You won 500 coins", "UTF-8"));
      game.get().sendBroadcast(push);
      shadowOf(Looper.getMainLooper()).idle();
      // The notification is looked up by id 0.
      Notification n = shadowOf((NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
      System.out.println("notification: ticker=" + n.tickerText + " title=" + n.extras.get(Notification.EXTRA_TITLE)
          + " text=" + n.extras.get(Notification.EXTRA_TEXT));

      plugin.schedule("2", "Tournament", "Starts soon", "Join now", "3600");
      plugin.schedule("3", "Free spins", "Ready", "Spin now", "7200");
      // Cancelling goes by id, so alarm "2" goes and "3" stays.
      plugin.cancelSchedule("2", "Tournament", "Starts soon", "Join now");
      System.out.println("alarms left: " + alarms.getScheduledAlarms().size());
    }
}
