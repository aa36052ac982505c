/*
 * Keeps activity updates in line with the stored SDK tracking state. start acts only when storage
 * reports tracking: if the ALWAYS_ON, FOREGROUND or BACKGROUND app state is allowed it starts
 * activity updates, and otherwise it falls back to stop. stop ends the updates, clears stored
 * state and cancels the scheduled jobs. refresh and restart both end by calling start, refresh
 * after dropping the stored motion type and restart after a full stop. Every failure is rethrown
 * as WrappedException.
 */
package com.dorribex.lib.activity;

import android.content.Context;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.activity.motion.ActivityUpdater;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.util.DeviceChecks;

public class MotionController {

    private static MotionController instance;

    private MotionController() {
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static MotionController getInstance() {
        if (instance == null) {
            instance = new MotionController();
        }

        return instance;
    }

    public void start(Context context) throws WrappedException {
        try {
            boolean isStarted = StorageHolder.getStorage().isSdkTracking(context);
            if (isStarted) {
                if (SdkState.isTrackingAllowed(context, DorriBex.Type.ALWAYS_ON) ||
                        SdkState.isTrackingAllowed(context, DorriBex.Type.FOREGROUND) ||
                        SdkState.isTrackingAllowed(context, DorriBex.Type.BACKGROUND)) {
                    // On devices where this check holds, running updates are stopped before they
                    // are started again instead of being requested on top of themselves.
                    if (DeviceChecks.shouldRestartActivityUpdates()) {
                        ActivityUpdater.getInstance().stopUpdates(context);
                    }
                    ActivityUpdater.getInstance().startUpdates(context);
                } else {
                    stop(context);
                }
            }
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    public void stop(Context context) throws WrappedException {
        try {
            ActivityUpdater.getInstance().stopUpdates(context);
            StorageHolder.getStorage().clearAll(context);

            // Cancels the periodic location job, the on-demand location job and the upload work,
            // so no scheduled work outlives the stop.
            MotionUtils.getActivityProvider().cancelAllJobs(context);
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    public void refresh(Context context) throws WrappedException {
        try {
            boolean isStarted = StorageHolder.getStorage().isSdkTracking(context);
            if (isStarted) {
                // The stored motion type is cleared before start runs, so start begins with no
                // remembered motion.
                StorageHolder.getStorage().clearMotionType(context);
                start(context);
            }
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    public void restart(Context context) throws WrappedException {
        try {
            LogDbHelper.getInstance(context).writeLog("Motion start up");

            stop(context);
            start(context);
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }


}
