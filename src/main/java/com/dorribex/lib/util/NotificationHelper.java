package com.dorribex.lib.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dorribex.lib.R;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;

public class NotificationHelper {

  private static NotificationManager getNotificationManager(Context context) {
    return (NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE);
  }

  /**
   * Create the system notification, with its channel, on Android 8.0 and above.
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  public static Notification createNotification(Context context) {

    // The channel is created first so that the builder's "com.dorribex.ANDROID" channel id refers
    // to an existing channel.
    createNotificationChannel(context);
    Notification.Builder builder = buildNotificationBuilder(context);

    PendingIntent contentIntent = createLaunchIntent(context);
    if (contentIntent != null) {
      builder.setContentIntent(contentIntent);
    }

    return builder.build();
  }

  /**
   * Build the notification builder.
   @return {@link Notification.Builder}.
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  private static Notification.Builder buildNotificationBuilder(Context context) {
    int iconId = R.drawable.ic_dorribex;

    String appTitle = "App is running";

    // A stored title or icon replaces the default. A null title or a zero icon keeps the default.
    // An exception ends the overrides at that point, so values not yet read keep their defaults.
    try {
      String storedTitle = StorageHolder.getStorage().getNotificationTitle(context);
      if (storedTitle != null) {
        appTitle = storedTitle;
      }
      int storedIcon = (int) StorageHolder.getStorage().getNotificationIcon(context);
      if (storedIcon != 0) {
        iconId = storedIcon;
      }
    } catch (Exception e) {
       e.printStackTrace();
     }

     // This channel id must match the one used in createNotificationChannel.
     return new Notification.Builder(context, "com.dorribex.ANDROID")
         .setContentTitle(appTitle)
         .setSmallIcon(iconId)
         .setAutoCancel(true);
  }

  // This method is used to create notification channel.
  @RequiresApi(api = Build.VERSION_CODES.O)
  private static void createNotificationChannel(Context context) {
     try {
       NotificationManager nManager = getNotificationManager(context);
       // Low importance with lights and vibration off keeps the notification quiet. Private
       // visibility hides its content on a secure lock screen.
       NotificationChannel nChannel = new NotificationChannel("com.dorribex.ANDROID",
           "ANDROID CHANNEL", NotificationManager.IMPORTANCE_LOW);

      nChannel.enableLights(false);
      nChannel.enableVibration(false);
      nChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      if (nManager != null) {
        getNotificationManager(context).createNotificationChannel(nChannel);
      }
    } catch (Exception e) {
    }
  }

  private static PendingIntent createLaunchIntent(Context context) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(
        context.getPackageName());

    if (intent == null) {
      return null;
    }

    // If the launch activity is already on top, it is reused rather than a second instance being
    // started.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // Request code 111000 with FLAG_UPDATE_CURRENT updates the extras of an existing matching
    // PendingIntent instead of creating another. Android 12 and above require a mutability flag.
    return PendingIntent.getActivity(context, 111000,
        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  /**
   * Cancels notification 101 only on Oreo and above when the manufacturer is listed.
   * cancelIfUnlistedDevice covers the unlisted case.
   */
  public static void cancelIfListedDevice(Context context) {
      try {
        if (DeviceChecks.isOreoOrAbove() && SdkState.isDeviceManufacturerListed(context)) {
          NotificationManager manager = getNotificationManager(context);
          if(manager != null) {
            manager.cancel(101);
          }
        }
      } catch (Exception ex){
      }
    }

   public static void cancelIfUnlistedDevice(Context context) {
     try {
        if(DeviceChecks.isOreoOrAbove() && !SdkState.isDeviceManufacturerListed(context)) {
          NotificationManager manager = getNotificationManager(context);
          if(manager != null) {
            manager.cancel(101);
          }
        }
        } catch (Exception ex){
      }
    }

}
