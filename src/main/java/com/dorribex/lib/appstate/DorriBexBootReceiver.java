/*
 * Restarts motion tracking through MotionController after the device boots, but only when storage
 * says the SDK is tracking. Broadcasts whose action is not ACTION_BOOT_COMPLETED do nothing.
 * WrappedException failures are dropped.
 */
package com.dorribex.lib.appstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorribex.lib.activity.MotionController;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.model.StorageHolder;

/**
 * Boot receiver for DorriBex SDK
 *
 */
public class DorriBexBootReceiver  extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     * */
    public void onReceive(Context context, final Intent intent) {
        try {
            if (StorageHolder
                    .getStorage()
                    .isSdkTracking(context)
                    && intent.getAction() != null
                    && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

                // restart reads state with the given context, which the receiver holds only during
                // onReceive.
                MotionController.getInstance().restart(context);
            }
        } catch (WrappedException ignored) {}
    }
}
