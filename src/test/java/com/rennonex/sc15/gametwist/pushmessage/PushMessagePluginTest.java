/*
 * Checks registration and local scheduling. register stores an id, the app version and an expiry
 * in AndroidPlugin.Prefs and sends the id to Unity. schedule and cancelSchedule set and remove
 * RTC_WAKEUP alarms, and a fired alarm sends its payload to Unity. Each test first resumes a fresh
 * activity, because onCreate sets the CurrentActivity and Prefs that the test reads.
 */
package com.rennonex.sc15.gametwist.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.rennonex.sc15.gametwist.AndroidPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushMessagePluginTest
{
  private final PushMessagePlugin plugin = new PushMessagePlugin();
  private ShadowAlarmManager alarms;

  @Before
  public void startGame()
    {
      Robolectric.buildActivity(AndroidPlugin.class).setup();
      alarms = shadowOf((AlarmManager) AndroidPlugin.CurrentActivity.getSystemService(Context.ALARM_SERVICE));
    }

  /**
   * The Unity stub logs each message under its tag as object, method and text joined by spaces.
   */
  static List<String> unityGot()
    {
      return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

  /** Registers, then waits (bounded) until the background registration, if any, has finished. */
  private String register(String senderId) throws InterruptedException
    {
      plugin.register(senderId);
      CountDownLatch done = new CountDownLatch(1);
      // This task runs only after the tasks queued earlier on the serial executor. If registration
      // was queued there, it has finished when the latch opens; the wait gives up after ten
      // seconds.
      AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
      assertTrue(done.await(10, TimeUnit.SECONDS));
      // An empty string means no id was stored.
      return AndroidPlugin.Prefs.getString(PushMessagePlugin.PROPERTY_REG_ID, "");
    }

  @Test
  public void registerStoresNewIdAndTellsUnity() throws Exception
    {
      // Taken before registering, so the stored expiry minus this is at least the expiry window
      // and less than a minute above it.
      long now = System.currentTimeMillis();
      String id = register("424242");

      assertTrue(id.startsWith("424242:"));
      assertEquals(List.of("PushMessageAndroidManager Callback register;" + id), unityGot());
      assertEquals(1, AndroidPlugin.Prefs.getInt("appVersion", 0));
      long expiry = AndroidPlugin.Prefs.getLong("onServerExpirationTimeMs", 0) - now;
      assertTrue(expiry >= PushMessagePlugin.REGISTRATION_EXPIRY_TIME_MS && expiry < PushMessagePlugin.REGISTRATION_EXPIRY_TIME_MS + 60000);
    }

  @Test
  public void storedIdIsReusedUntilVersionChangesOrItExpires() throws Exception
    {
      String first = register("424242");
      // An id that is still valid is returned again and sent to Unity again, giving two messages.
      assertEquals(first, register("424242"));
      assertEquals(2, unityGot().size());
      assertTrue(unityGot().get(1).endsWith("register;" + first));

      // A stored version other than the current one forces a fresh id, and the stub makes each id
      // with a new UUID.
      AndroidPlugin.Prefs.edit().putInt("appVersion", 2).commit();
      String second = register("424242");
      assertNotEquals(first, second);

      // An expiry already in the past also forces a new registration.
      AndroidPlugin.Prefs.edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
      assertNotEquals(second, register("424242"));
    }

  @Test
  public void failedRegistrationStoresNothingAndTellsNothing() throws Exception
    {
      // The stub refuses a sender id that is not all digits by throwing an IOException.
      assertEquals("", register(""));
      assertTrue(unityGot().isEmpty());
    }

  @Test
  public void scheduledAlarmFiresPayloadAtItsTime() throws Exception
    {
      long now = System.currentTimeMillis();
      plugin.schedule("7", "Bonus", "Daily", "Collect 100 coins", "60");

      ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
      assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
      // Sixty seconds from now, give or take one second.
      assertEquals(60000, alarm.triggerAtTime - now, 1000);
      alarms.fireAlarm(alarm);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(List.of("PushMessageAndroidManager Callback receive;Bonus;Daily;Bonus;Daily;Collect 100 coins"), unityGot());
    }

  @Test
  public void cancelScheduleRemovesTheAlarm()
    {
      plugin.schedule("7", "Bonus", "Daily", "Collect", "60");
      plugin.cancelSchedule("7", "Bonus", "Daily", "Collect");
      assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

  @Test
  public void rescheduleReplacesAndUnknownCancelDoesNothing()
    {
      plugin.schedule("7", "Bonus", "Daily", "Collect", "60");
      // Scheduling the same id again replaces its alarm instead of adding one.
      plugin.schedule("7", "Bonus", "Daily", "Collect", "120");
      assertEquals(1, alarms.getScheduledAlarms().size());

      // Cancelling an id that has no alarm leaves the other alarms alone.
      plugin.cancelSchedule("8", "Bonus", "Daily", "Collect");
      assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
