// Stand-in for the support library's NotificationCompat: it hands on to the platform's builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * The support library's NotificationCompat also has other styles, actions and setters; this stub
 * has only these few.
 */
public class NotificationCompat
{
  public static class Builder
  {
    private final Notification.Builder mBuilder;

    public Builder(Context context) { mBuilder = new Notification.Builder(context); }

    public Builder setDefaults(int defaults) { mBuilder.setDefaults(defaults); return this; }

    public Builder setContentTitle(CharSequence title) { mBuilder.setContentTitle(title); return this; }

    public Builder setTicker(CharSequence ticker) { mBuilder.setTicker(ticker); return this; }

    public Builder setSmallIcon(int icon) { mBuilder.setSmallIcon(icon); return this; }

    public Builder setContentText(CharSequence text) { mBuilder.setContentText(text); return this; }

    public Builder setStyle(BigTextStyle style) { mBuilder.setStyle(style.mStyle); return this; }

    public Builder setContentIntent(PendingIntent intent) { mBuilder.setContentIntent(intent); return this; }

    public Notification build() { return mBuilder.build(); }
  }

  public static class BigTextStyle
  {
    private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

    public BigTextStyle bigText(CharSequence text) { mStyle.bigText(text); return this; }
  }
}
