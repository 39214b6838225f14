// Stand-in for the push service's client, which can't reach its service from here: it reads the
// message type from the intent and makes registration ids on this machine.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
  public static final String MESSAGE_TYPE_MESSAGE = "gcm";
  public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
  public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

  public static GoogleCloudMessaging getInstance(Context context)
    {
      return new GoogleCloudMessaging();
    }

  public String getMessageType(Intent intent)
    {
      String type = intent.getStringExtra("message_type");
      return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

  /** Refuses a sender id that is not a number, as the service does. */
  public String register(String senderId) throws IOException
    {
      if (senderId == null || !senderId.matches("[0-9]+")) {
        throw new IOException("INVALID_SENDER");
      }
      // The id is made here; the real client gets it from the service.
      return senderId + ":" + UUID.randomUUID();
    }
}
