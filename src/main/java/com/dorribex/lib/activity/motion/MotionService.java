/*
 * Receives activity-recognition results as service start commands. Each result is logged, and when
 * its confidence reaches the threshold for its activity type, the stored motion type is switched
 * and the activity provider's job is rescheduled for that type. Results are acted on only while
 * location permission is granted and location is enabled. onCreate registers the connectivity
 * receiver, and onDestroy unregisters it. The stored motion type is the state shared between
 * calls: a job is replaced only when that type changes.
 */
package com.dorribex.lib.activity.motion;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.util.DeviceChecks;
import com.dorribex.lib.util.NotificationHelper;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

/**
 * Service to receive callback if user motion is detected.
 */
public class MotionService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void onCreate() {
        super.onCreate();
        SdkState.registerConnectivityReceiver(this);

        // Consistent starting of foreground service
        if (DeviceChecks.isForegroundServiceSupported() && SdkState.isDeviceManufacturerListed(this)) {
            Notification notification = NotificationHelper.createNotification(this);
            // Notification id 101 is used under the same condition that makes ActivityUpdater
            // build a foreground PendingIntent.
            startForeground(101, notification);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // extractResult returns null when the intent carries no recognition result, and such a
            // start does nothing.
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            if (result != null && result.getMostProbableActivity() != null
                    && result.getProbableActivities() != null) {

                // Check if location service is on.
                if (DeviceChecks.hasLocationPermission(this) && DeviceChecks.isLocationEnabled(this)) {
                    // Passes the top activity's confidence and type, plus the full list. The foot,
                    // tilting and unknown cases use the list to choose a more specific type.
                    handleActivity(
                            this,
                            result.getMostProbableActivity().getConfidence(),
                            result.getMostProbableActivity().getType(),
                            (ArrayList<DetectedActivity>) result.getProbableActivities()
                    );
                }
            }
        } catch (WrappedException ignored) {}
        // START_STICKY asks the system to recreate the service after it is killed. Failures
        // wrapped by handleActivity are dropped here, so one bad result does not end the service.
        return START_STICKY;
    }

    /**
     * @param activity       most probable active object
     * @param probability    object probability
     */
    private void handleActivity(
            Context context,
            int probability,
            int activity,
            ArrayList<DetectedActivity> activities
    ) throws WrappedException {
        try {
            // Every result is logged before any threshold check, including results that start no
            // trip. Confidences run from 0 to 100. A vehicle needs 70, still needs 95, and tilting
            // or unknown need 99. Bicycle and foot types compare against
            // MotionUtils.getConfidenceThreshold instead.
            LogDbHelper.getInstance(context).writeLog("ACTIVITY " + activity + " " + probability);

            // handle different activities according to specific probability
            switch (activity) {

                // in vehicle
                case DetectedActivity.IN_VEHICLE: {
                    // Example: a vehicle result at 72 starts DRIVE tracking, while one at 69 is
                    // only logged.
                    if (probability >= 70) {
                        startLocationTracking(context, DorriBex.Type.DRIVE);
                    }
                    break;
                }
                // on bike
                case DetectedActivity.ON_BICYCLE: {
                    // The threshold is read through MotionUtils on every result and is not cached
                    // here.
                    if (probability >= MotionUtils.getConfidenceThreshold(context)) {
                        startLocationTracking(context, DorriBex.Type.BICYCLE);
                    }
                    break;
                }
                // on foot
                case DetectedActivity.ON_FOOT: {
                    if (probability >= MotionUtils.getConfidenceThreshold(context)) {
                        // ON_FOOT is narrowed by MotionUtils.getWalkOrRunType, which reads the
                        // list of probable activities.
                        startLocationTracking(context, MotionUtils.getWalkOrRunType(activities));
                    }
                    break;
                }
                // walking
                case DetectedActivity.WALKING: {
                    if (probability >= MotionUtils.getConfidenceThreshold(context)) {
                        startLocationTracking(context, DorriBex.Type.WALK);
                    }
                    break;
                }
                // running
                case DetectedActivity.RUNNING: {
                    if (probability >= MotionUtils.getConfidenceThreshold(context)) {
                        startLocationTracking(context, DorriBex.Type.RUNNING);
                    }
                    break;
                }
                // still
                case DetectedActivity.STILL: {
                    // STOP is stored like any travel type, so moving from a travel type to STOP
                    // also cancels and reschedules the job.
                    if (probability >= 95) {
                        startLocationTracking(context, DorriBex.Type.STOP);
                    }
                    break;
                }
                // tilting
                case DetectedActivity.TILTING: {
                    if (probability >= 99) {
                        // Tilting and unknown imply no travel mode, so the type comes from the
                        // other probable activities. A null result leaves the current tracking
                        // unchanged.
                        DorriBex.Type dominantType = MotionUtils.getDominantType(activities);

                        if (dominantType != null) {
                            startLocationTracking(context, dominantType);
                        }
                    }
                    break;
                }
                // unknown
                case DetectedActivity.UNKNOWN: {
                    if (probability >= 99) {
                        DorriBex.Type dominantType = MotionUtils.getDominantType(activities);

                        if (dominantType != null) {
                            startLocationTracking(context, dominantType);
                        }
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Wrapping lets onStartCommand catch and drop the failure.
            throw new WrappedException(ex);
        }
    }

    /**
     * Method for starting new location tracing
     */
    private void startLocationTracking(Context context, DorriBex.Type type) {
        try {
            // Only a change of type touches the job. Example: WALK stored and another WALK result
            // arriving leaves the running job as it is; a RUNNING result stores RUNNING, cancels
            // the old job and schedules a new one.
            boolean isCurrentType = StorageHolder.getStorage().isMotionType(context, type);

            if (!isCurrentType) {
                // The new type is stored before the job is replaced, so a later result of the same
                // type counts as current.
                StorageHolder.getStorage().setMotionType(context, type);
                MotionUtils.getActivityProvider().cancelJob(context);
                MotionUtils.getActivityProvider().schedule(context, type);
            }
        } catch (Exception ignored) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        SdkState.unregisterConnectivityReceiver(this);
    }
}
