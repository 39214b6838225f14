/*
 * Turns incoming broadcasts that carry an "m" extra into notifications; these are GCM pushes and
 * also the alarms that PushMessagePlugin schedules with the same extra. onReceive logs GCM send
 * errors and deleted-message notices and does nothing else with them. Any other intent has its
 * payload URL-decoded and handed to generateNotification. That method splits the payload into
 * ticker, title and text. It forwards them to Unity while AndroidPlugin reports the app in the
 * foreground, and otherwise posts a system notification that reopens the AndroidPlugin activity.
 */
package com.rennonex.sc15.gametwist.pushmessage;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rennonex.sc15.gametwist.AndroidPlugin;
import com.rennonex.sc15.gametwist.Plugin;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MessageReceiver extends BroadcastReceiver
{
  private static String TAG = "MessageReceiver";

  /**
   * Unity receives the string through the "Callback" method of the object whose name
   * PushMessagePlugin supplies statically, since this receiver has no plugin instance.
   */
  private static void UnitySendMessage(String message)
    {
      String unityObject = PushMessagePlugin.GetStaticUnityObjectName();

      Plugin.logInfo(TAG, "sending unity message: " + message + " " + unityObject);

      UnityPlayer.UnitySendMessage(unityObject, "Callback", message);
    }

   @Override
   public void onReceive(Context context, Intent intent) 
   {
       Plugin.logInfo(TAG, "receiving a push message");

       GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

       // Any type that is neither a send error nor a deleted notice, including plain messages,
       // falls through to the last branch.
       String messageType = gcm.getMessageType( intent );

       if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
           Plugin.logError(TAG, "send error: " + intent.getExtras().toString());
       } 
       else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
           Plugin.logError(TAG, "deleted messages on server: " + intent.getExtras().toString());
       }
       else {
    	   try {
              String message = intent.getExtras().getString("m");

              if(message != null) {
            	 // URLDecoder turns '+' into a space and percent escapes into characters, so
            	 // "Hi+there%21" becomes "Hi there!"; a bad escape such as "%zz" throws
            	 // IllegalArgumentException, which is caught below.
            	 message = URLDecoder.decode(message, "UTF-8");

	    		 Plugin.logInfo(TAG, message);
	    		 
	             generateNotification(context, message);
              }
        } catch (UnsupportedEncodingException uee) {
        	Plugin.logInfo(TAG, "unsupported encoding: " + uee.toString());
        } catch (IllegalArgumentException iae) {
        	Plugin.logInfo(TAG, "malformed payload: " + iae.toString());
        }
       }
       
       // The result code is set on every path, including after a caught decoding failure.
       setResultCode(Activity.RESULT_OK);
   }

   private static void generateNotification(Context context, String message) {
	  Plugin.logInfo(TAG, "creating a notification");

      // split drops trailing empty strings, so "a;b;" yields two parts and "a;b;c;d" yields four;
      // both are silently ignored.
      String[] parts = message.split(";");
    
      if(parts.length == 3) {
	      String ticker = parts[0];
	      String title = parts[1];
	      String text = parts[2];

	      Plugin.logInfo(TAG, "ticker: " + ticker + " title: " + title + " text: " + text);
	     	      
          if(AndroidPlugin.getState() == AndroidPlugin.State.FOREGROUND) {
        	  // The Unity message carries the whole decoded payload after the ticker and title,
        	  // e.g. "receive;T;Hi;T;Hi;body".
        	  UnitySendMessage("receive;" + ticker + ";" + title + ";" + message);
          }
          else {
              NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
             
              Intent notificationIntent = new Intent(context, AndroidPlugin.class);

              // CLEAR_TOP together with SINGLE_TOP brings an existing activity instance forward
              // instead of stacking a new one.
              notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 

              PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
              
              // If the application icon lookup fails, the icon stays 0.
              int icon = 0;
              
              try {
            	  icon = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
              } catch(Exception e) {
            	  Plugin.logInfo(TAG, "notification icon not found, using default");
              }
              
              NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
              
              mBuilder.setDefaults(Notification.DEFAULT_ALL);
              mBuilder.setContentTitle(title);
              mBuilder.setTicker(ticker);
              mBuilder.setSmallIcon(icon);
              mBuilder.setContentText(text);          
             
              mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

              mBuilder.setContentIntent(contentIntent);
              
              // Because the id is always 0, each new notification replaces the previous one.
              mNotificationManager.notify(0, mBuilder.build());
          }
      }      
   }
}
