/*
 * Checks how a push intent carrying a URL-encoded "m" extra of three ';'-separated fields is
 * handled. While the activity is resumed, the text goes to Unity; after onPause it becomes a
 * notification; malformed or error-typed pushes show nothing. Each test builds and resumes a fresh
 * activity and idles the main looper after each broadcast, so the receiver has run before the
 * checks.
 */
package com.rennonex.sc15.gametwist.pushmessage;

import static com.rennonex.sc15.gametwist.pushmessage.PushMessagePluginTest.unityGot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.rennonex.sc15.gametwist.AndroidPlugin;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest
{
  private ActivityController<AndroidPlugin> game;
  private ShadowNotificationManager notifications;
  private int resultCode;

  @Before
  public void startGame()
    {
      game = Robolectric.buildActivity(AndroidPlugin.class).setup();
      notifications = shadowOf((NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

  /**
   * URL-encoding turns spaces into '+', '+' into %2B and '%' into %25, so text such as "500 coins
   * + 10%" tests that the receiver decodes it back to the exact string.
   */
  private static Intent push(String m) throws Exception
    {
      return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("m", URLEncoder.encode(m, "UTF-8"));
    }

  /** Delivers as an ordered broadcast, as pushes come, and keeps the receiver's result code. */
  private void deliverOrdered(Intent intent)
    {
      // Starts from CANCELED, the broadcast's own initial code, so RESULT_OK can only come from a
      // receiver of this delivery.
      resultCode = Activity.RESULT_CANCELED;
      // The final receiver of an ordered broadcast runs after all the others and sees the result
      // code they left.
      game.get().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent result) { resultCode = getResultCode(); }
      }, null, Activity.RESULT_CANCELED, null, null);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Activity.RESULT_OK, resultCode);
    }

  @Test
  public void gameInFrontTellsUnityInsteadOfNotifying() throws Exception
    {
      // setup() resumed the activity, so AndroidPlugin's state is FOREGROUND here.
      game.get().sendBroadcast(push("Big win;Jackpot;500 coins + 10%"));
      shadowOf(Looper.getMainLooper()).idle();

      // Unity gets "receive;", then the first two fields twice, then the third.
      assertEquals(List.of("PushMessageAndroidManager Callback receive;Big win;Jackpot;Big win;Jackpot;500 coins + 10%"), unityGot());
      assertEquals(0, notifications.size());
    }

  @Test
  public void gameInBackgroundPostsNotificationThatOpensTheGame() throws Exception
    {
      // onPause sets the state to BACKGROUND, which turns the push into a notification.
      game.pause();
      game.get().sendBroadcast(push("Big win;Jackpot;500 coins"));
      shadowOf(Looper.getMainLooper()).idle();

      Notification n = notifications.getNotification(0);
      assertEquals("Big win", n.tickerText.toString());
      assertEquals("Jackpot", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      assertEquals("500 coins", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      assertEquals("500 coins", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
      // The icon must be non-zero, or the next check would pass on an unset icon.
      int icon = game.get().getApplicationInfo().icon;
      assertNotEquals(0, icon);
      assertEquals(icon, n.getSmallIcon().getResId());
      Intent open = shadowOf(n.contentIntent).getSavedIntent();
      assertEquals(AndroidPlugin.class.getName(), open.getComponent().getClassName());
      // Exactly these two flags, so tapping returns to the existing activity instead of starting a
      // second copy on top.
      assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
      assertTrue(unityGot().isEmpty());
    }

  @Test
  public void otherFieldCountsNoPayloadAndErrorTypesShowNothing() throws Exception
    {
      game.pause();
      // Two fields, four fields, no "m" extra, and an unencoded lone '%' that is no valid escape:
      // none may notify, yet each delivery must still end with RESULT_OK.
      deliverOrdered(push("Big win;Jackpot"));
      deliverOrdered(push("Big win;Jackpot;500;coins"));
      deliverOrdered(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "424242"));
      deliverOrdered(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("m", "Big win;Jackpot;100%"));
      assertEquals(0, notifications.size());

      for (String type : new String[] { "send_error", "deleted_messages" }) {
        // Clearing first makes index 1 the second line this delivery logged under
        // "MessageReceiver", which must be an error for both types.
        ShadowLog.clear();
        deliverOrdered(push("Big win;Jackpot;500 coins").putExtra("message_type", type));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("MessageReceiver").get(1).type);
      }
      assertEquals(0, notifications.size());
      assertTrue(unityGot().isEmpty());
    }
}
