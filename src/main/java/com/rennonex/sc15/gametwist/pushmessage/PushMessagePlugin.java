/*
 * Registers the device with GCM for a sender id and caches the registration id in
 * AndroidPlugin.Prefs, together with the app version code and an expiry time seven days ahead.
 * Each registration id is reported to Unity as "register;<id>". register reuses a cached id only
 * while the version matches and the expiry has not passed; otherwise it registers in a background
 * task. The class also schedules and cancels local notifications as AlarmManager broadcasts to
 * MessageReceiver, keyed by a numeric id used as the PendingIntent request code. Every method
 * relies on AndroidPlugin.CurrentActivity being set.
 */
package com.rennonex.sc15.gametwist.pushmessage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rennonex.sc15.gametwist.AndroidPlugin;
import com.rennonex.sc15.gametwist.Plugin;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;

public class PushMessagePlugin extends Plugin
{
	/**
	 * Computed in int arithmetic: 1000*3600*24*7 = 604,800,000, which still fits below
	 * Integer.MAX_VALUE before widening to long.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	public static final String PROPERTY_REG_ID = "registrationId";
	
	private String mSenderId;

	private GoogleCloudMessaging mGcm;
	private String mRegId;
	
	private static String TAG = "PushMessagePlugin";
	 
	@Override
	public String GetUnityObjectName()
    {
      return "PushMessageAndroidManager";
    }
    
    /**
     * Must return the same name as GetUnityObjectName; MessageReceiver uses this static form.
     */
    public static String GetStaticUnityObjectName()
    {
      return "PushMessageAndroidManager";
    }
 
    public void register(String senderId) 
    {
    	mSenderId = senderId;    	
    	logInfo(TAG, "registering with sender id: " + senderId);

    	// An empty string means there is no usable cached id, either because none is stored or
    	// because it is stale.
    	mRegId = getRegistrationId(AndroidPlugin.CurrentActivity);

    	if (mRegId.length() == 0) {
    		logInfo(TAG, "regId not found, registering in background");
    	    // The background task reports the new id to Unity later; the cached path below reports
    	    // it immediately.
    	    registerBackground();
    	}
    	else {
    		logInfo(TAG, "regId found");
    		UnitySendMessage("register;" + mRegId);
    	}

        // This is assigned after the background task may already be running, so the task creates
        // its own instance when mGcm is still null.
        mGcm = GoogleCloudMessaging.getInstance(AndroidPlugin.CurrentActivity);
    }    

    private String getRegistrationId(Context context) {
        String registrationId = AndroidPlugin.Prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.length() == 0) {
            logInfo(TAG, "regId not found in prefs");
            
            return "";
        }
        
        int registeredVersion = AndroidPlugin.Prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        
        // A change of versionCode forces a fresh registration, even while the stored id has not
        // expired.
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            logInfo(TAG, "App version changed or registration expired.");
            
            return "";
        } 
        
        return registrationId;
    }
    
    private void registerBackground() 
    {
    	// The AsyncTask is created and executed on the UI thread, as older Android versions
    	// require.
    	AndroidPlugin.CurrentActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	        RegisterAsyncTask task = new RegisterAsyncTask();
    	        task.execute(null, null, null);
    		}
    	});
    }
    
    private void setRegistrationId(Context context, String regId) {
    	int appVersion = getAppVersion(context);
    	logInfo(TAG, "Saving regId on app version " + appVersion);
    	    
        SharedPreferences.Editor editor = AndroidPlugin.Prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
    	// For example, a save made now expires 604,800,000 ms (seven days) later.
    	long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        logInfo(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));
       
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        
        // commit writes synchronously, so the id is persisted before Unity is told about it.
        editor.commit();
    }
	
    private boolean isRegistrationExpired() {
        // A missing key yields -1, so any stored id without an expiry counts as expired.
        final long expirationTime = AndroidPlugin.Prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME,-1);
        
        return System.currentTimeMillis() > expirationTime;
    }   

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    public void schedule(String id, String ticker, String title, String msg, String time) {
    	logInfo(TAG, "Scheduling a message: " + id);
    	
    	Intent intent = buildIntent(ticker, title, msg);
		// id must parse as an int, otherwise NumberFormatException propagates; the same id later
		// selects the alarm in cancelSchedule.
		int requestCode = Integer.parseInt(id);
		
		// Any earlier alarm under this request code is cancelled before the new one is set.
		cancelIntent(requestCode, intent);
    	    	
		// FLAG_UPDATE_CURRENT makes a matching PendingIntent carry the new "m" extra.
		PendingIntent pending = PendingIntent.getBroadcast(AndroidPlugin.CurrentActivity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);     

     	logInfo(TAG, "scheduling pending intent with request code: " + requestCode);
    	
     	Calendar cal = Calendar.getInstance();
     	
     	logInfo(TAG, "time before schedule: " + cal.getTime());
     	
     	// time is a delay in seconds from now; for example, "90" fires 90 seconds after this call.
     	int sec = Integer.parseInt(time);

     	cal.add(Calendar.SECOND, sec);

     	logInfo(TAG, "time after schedule: " + cal.getTime());
     	
    	AlarmManager am = (AlarmManager)AndroidPlugin.CurrentActivity.getSystemService(Context.ALARM_SERVICE);
     	   
    	// RTC_WAKEUP wakes the device at the wall-clock time computed above.
    	am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
    }

	private Intent buildIntent(String ticker, String title, String msg) {
		Intent intent = new Intent(AndroidPlugin.CurrentActivity, MessageReceiver.class);

		StringBuilder m = new StringBuilder();
		
		m.append(ticker).append(";");
		m.append(title).append(";");
		m.append(msg);
		
		// MessageReceiver reads this key, URL-decodes it and needs exactly three fields, so a ';'
		// inside ticker or title yields no notification.
		intent.putExtra("m", m.toString());
		
		return intent;
	}
    
    /**
     * PendingIntent matching ignores extras, so the request code and receiver class decide which
     * alarm is cancelled.
     */
    public void cancelSchedule(String timerId, String ticker, String title, String msg) {
		int requestCode  = Integer.parseInt(timerId);
		Intent intent = buildIntent(ticker, title, msg);

		cancelIntent(requestCode, intent);
    }
    
	private void cancelIntent(int requestCode, Intent intent) {
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
		// cancelled then.
		PendingIntent pending = PendingIntent.getBroadcast(AndroidPlugin.CurrentActivity, requestCode, intent, PendingIntent.FLAG_NO_CREATE );

    	if(pending != null) {
    		logInfo(TAG, "canceling pending intent: " + requestCode);
    	
    	   	AlarmManager am = (AlarmManager)AndroidPlugin.CurrentActivity.getSystemService(Context.ALARM_SERVICE);    	
    	   	
    	   	am.cancel(pending);
    		// Cancelling the PendingIntent token too means a later FLAG_NO_CREATE lookup for this
    		// code returns null.
    		pending.cancel();
    	}
	}
    
    /**
     * Runs the registration off the main thread because GoogleCloudMessaging.register blocks on
     * the network.
     */
    private class RegisterAsyncTask extends AsyncTask<Void, Void, String> {
       @Override
       protected String doInBackground(Void... params) {
           try {
        	   if(mGcm == null) {
                   mGcm = GoogleCloudMessaging.getInstance(AndroidPlugin.CurrentActivity);        		   
        	   }
        	   
        	   mRegId = mGcm.register(mSenderId);
               setRegistrationId(AndroidPlugin.CurrentActivity, mRegId);
               
               // This Unity message is sent from the background thread.
               UnitySendMessage("register;" + mRegId);
           } catch (IOException ex) {
        	   logInfo(TAG, "error registering: " + ex.getMessage());
           }
           
           // The returned value is unused; there is no onPostExecute.
           return "";
       }
    }    
}
