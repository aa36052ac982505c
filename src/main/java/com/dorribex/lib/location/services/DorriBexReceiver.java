/*
 * Base broadcast receiver that an app subclasses to get location updates and errors. onReceive
 * accepts only intents with action "com.dorribex.android.RECEIVED" whose PACKAGE_NAME extra equals
 * this app's package. If the extras hold a GS408 message, it calls onError with a timeout error;
 * otherwise it calls onLocationUpdated with the location, the motion type string and the
 * DorriBexUser singleton.
 */
package com.dorribex.lib.location.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.Keep;

import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexUser;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.support.ErrorFactory;

@Keep
public abstract class DorriBexReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        try {
            // A null action or missing extras throws inside the try, and the empty catch drops
            // that intent silently, as it does any exception thrown by a subclass callback.
            if (intent != null && intent.getAction().equals("com.dorribex.android.RECEIVED") && context.getPackageName().equals(intent.getExtras().getString("PACKAGE_NAME"))) {
                String errorMsg = intent.getExtras().getString(ErrorFactory.ErrorCode.GS408.toString(), null);
                // The GS408 key alone decides the path: when present, the location and motion
                // extras are not read.
                if (errorMsg == null) {
                    Location location = intent.getExtras().getParcelable(String.valueOf(LocationUtils.LocationKey.LOCATION));
                    String mode = intent.getExtras().getString(MotionUtils.MotionParam.MOTION_TYPE.toString(), null);
                    DorriBexUser user = DorriBexUser.getInstance();
                    // The shared user singleton gets its user id refreshed from storage on every
                    // accepted broadcast, even when no callback follows.
                    user.setUserId(StorageHolder.getStorage().getUserId(context));
                    // If either the location or the motion type is missing, nothing is delivered,
                    // not even an error.
                    if (location != null && mode != null) {
                        onLocationUpdated(context, location, user, mode);
                    }
                } else {
                    onError(context, ErrorFactory.createTimeoutError(errorMsg));
                }
            }
        } catch (Exception ignored) {
        }
    }

    public abstract void onLocationUpdated(Context context, Location location, DorriBexUser user, String activity);

    public abstract void onError(Context context, DorriBexError error);
}
