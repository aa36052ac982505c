/*
 * Schedules and cancels the SDK's background location and upload work, using JobScheduler or
 * WorkManager depending on the device. Three identifiers are used: 10102 for the periodic location
 * job, 10109 for the on-demand location job and 10105 for the upload. On the JobScheduler path
 * they are job ids and on the WorkManager path they are tags. The location schedulers and
 * cancelJobById run the same backend test, so a cancel goes to the backend the job was put on.
 * Intervals come from MotionUtils in seconds and are chosen by motion type, by speed band or by a
 * fixed parameter.
 */
package com.dorribex.lib.activity.scheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.location.services.GSLocationService;
import com.dorribex.lib.location.services.GSUCLocationService;
import com.dorribex.lib.location.worker.GSLocationWorker;
import com.dorribex.lib.location.worker.GSUCLocationWorker;
import com.dorribex.lib.location.worker.GSUWorker;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.util.DeviceChecks;
import com.dorribex.lib.util.LocationTimes;

import java.util.concurrent.TimeUnit;

class JobSchedulerHelper {
    /**
     * Maps a type and a speed to an interval through inclusive integer bands. WALK, BICYCLE and
     * RUNNING use 0–5, 6–10 and 11–15. DRIVE uses 0–20, then steps of ten up to 61–70, then 71 and
     * above. Negative speeds, walking speeds above 15 and every other type give the NULL interval.
     * For example, DRIVE at 25 falls in D_21TO30, and WALK at 16 falls through to NULL.
     */
    private static int getIntervalForSpeed(DorriBex.Type type, long speed) {
        if (type.equals(DorriBex.Type.WALK) || type.equals(DorriBex.Type.BICYCLE) || type.equals(DorriBex.Type.RUNNING)) {
            if (speed >= 0 && speed <= 5) {
                return MotionUtils.getIntervalFor(MotionUtils.MotionParam.W_0TO5);
            } else if (speed >= 6 && speed <= 10) {
                return MotionUtils.getIntervalFor(MotionUtils.MotionParam.W_6TO10);
            } else if (speed >= 11 && speed <= 15) {
                return MotionUtils.getIntervalFor(MotionUtils.MotionParam.W_11TO15);
            }
            return MotionUtils.getIntervalFor(MotionUtils.MotionParam.NULL);
        } else if (type.equals(DorriBex.Type.DRIVE)) {
            if (speed >= 0 && speed <= 20) {
                return MotionUtils.getIntervalFor(MotionUtils.MotionParam.D_0TO20);
            } else if (speed >= 21 && speed <= 30) {
                return MotionUtils.getIntervalFor(MotionUtils.MotionParam.D_21TO30);
            } else if (speed >= 31 && speed <= 40) {
                return MotionUtils.getIntervalFor(MotionUtils.MotionParam.D_31TO40);
            } else if (speed >= 41 && speed <= 50) {
                return MotionUtils.getIntervalFor(MotionUtils.MotionParam.D_41TO50);
            } else if (speed >= 51 && speed <= 60) {
                return MotionUtils.getIntervalFor(MotionUtils.MotionParam.D_51TO60);
            } else if (speed >= 61 && speed <= 70) {
                return MotionUtils.getIntervalFor(MotionUtils.MotionParam.D_61TO70);
            } else if (speed >= 71) {
                return MotionUtils.getIntervalFor(MotionUtils.MotionParam.D_71);
            }
            return MotionUtils.getIntervalFor(MotionUtils.MotionParam.NULL);
        }

        return MotionUtils.getIntervalFor(MotionUtils.MotionParam.NULL);
    }

    // 10102 identifies the periodic location job
    private static void scheduleJob(Context context, DorriBex.Type type, int interval) throws WrappedException {
        // interval is in seconds, and the JobScheduler path multiplies it by 1000 for
        // milliseconds, so 30 becomes 30000. The minimum latency and the override deadline are the
        // same value, so the job is due at that moment rather than within a window. In
        // JobScheduler, scheduling an id that is already pending replaces the pending job.
        try {
            if (DeviceChecks.supportsJobScheduler() && !SdkState.isDeviceManufacturerListed(context)) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                ComponentName componentName = new ComponentName(context, GSLocationService.class);
                final JobInfo.Builder builder = new JobInfo.Builder(10102, componentName).setMinimumLatency(interval * 1000).setOverrideDeadline(interval * 1000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE).setExtras(MotionUtils.createMotionTypeBundle(type));
                if (jobScheduler != null) {
                    jobScheduler.schedule(builder.build());
                }
            } else {
                // In the WorkManager fallback the delay stays in seconds and the motion type goes
                // into the input data. The tag "10102" lets cancelJobById find the request. The
                // content trigger max delay is set only where DeviceChecks allows it.
                final Constraints constraints;
                if (DeviceChecks.supportsContentTriggerDelay()) {
                    constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).setTriggerContentMaxDelay(interval, TimeUnit.SECONDS).build();
                } else {
                    constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();
                }

                final OneTimeWorkRequest builder = new OneTimeWorkRequest.Builder(GSLocationWorker.class).setConstraints(constraints).setInitialDelay(interval, TimeUnit.SECONDS).setInputData(MotionUtils.createMotionTypeData(type).build()).addTag(String.valueOf(10102)).build();
                // enqueue adds a request and does not replace an earlier one with the same tag;
                // restartForSpeed and resetForType cancel by tag before they call this.
                WorkManager.getInstance(context).enqueue(builder);
            }
        } catch (Exception exp) {
            throw new WrappedException(exp);
        }
    }

    // 10109 identifies the on-demand location job
    private static void scheduleUcLocation(Context context, int accuracy) throws WrappedException {
        try {
            // The same test as scheduleJob's, so that cancelJobById reaches this job too.
            if (DeviceChecks.supportsJobScheduler() && !SdkState.isDeviceManufacturerListed(context)) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                ComponentName componentName = new ComponentName(context, GSUCLocationService.class);
                // Runs after the IMMEDIATE interval, with the accuracy passed along in the
                // extras.
                final JobInfo.Builder builder = new JobInfo.Builder(10109, componentName).setMinimumLatency(MotionUtils.getIntervalFor(MotionUtils.MotionParam.IMMEDIATE) * 1000).setOverrideDeadline(MotionUtils.getIntervalFor(MotionUtils.MotionParam.IMMEDIATE) * 1000).setExtras(MotionUtils.createAccuracyBundle(accuracy)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                if (jobScheduler != null) {
                    jobScheduler.schedule(builder.build());
                }
            } else {
                Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();
                final OneTimeWorkRequest builder = new OneTimeWorkRequest.Builder(GSUCLocationWorker.class).setConstraints(constraints).setInitialDelay(MotionUtils.getIntervalFor(MotionUtils.MotionParam.IMMEDIATE), TimeUnit.SECONDS).setInputData(MotionUtils.createAccuracyData(accuracy).build()).addTag(String.valueOf(10109)).build();
                WorkManager.getInstance(context).enqueue(builder);
            }
        } catch (Exception exp) {
            throw new WrappedException(exp);
        }
    }

    // 10105 identifies the upload work
    private static void scheduleUpload(Context context) throws WrappedException {
        try {
            // Upload work always goes through WorkManager, whatever the device, and runs only on a
            // connected network.
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            final OneTimeWorkRequest builder = new OneTimeWorkRequest.Builder(GSUWorker.class).setConstraints(constraints).addTag(String.valueOf(10105)).build();
            // Cancelling by tag before enqueueing leaves at most one pending upload, so repeated
            // requests collapse into the newest one.
            WorkManager.getInstance(context).cancelAllWorkByTag(String.valueOf(10105));
            WorkManager.getInstance(context).enqueue(builder);
        } catch (Exception exp) {
            throw new WrappedException(exp);
        }
    }

    private static void cancelJobById(Context context, int jobId) throws WrappedException {
        try {
            // On the JobScheduler path jobId is used as the job id. Otherwise it is turned into
            // the WorkManager tag, which matches how the schedule methods tag their requests.
            if (DeviceChecks.supportsJobScheduler() && !SdkState.isDeviceManufacturerListed(context)) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    jobScheduler.cancel(jobId);
                }
            } else {
                WorkManager.getInstance(context).cancelAllWorkByTag(String.valueOf(jobId));
            }
        } catch (Exception exp) {
            throw new WrappedException(exp);
        }
    }


    static void startForType(Context context, DorriBex.Type type) throws WrappedException {
        // The stop start time is recorded on every call, whatever the type.
        StorageHolder.getStorage().setStopStartedAt(context, LocationTimes.getCurrentTime());
        // STOP uses the STOP interval only once the immediate flag is stored. Any call while the
        // flag is unset, STOP included, takes the else branch, sets the flag and schedules after
        // the IMMEDIATE interval, and non-STOP types always do. For example, STOP called twice
        // runs first after IMMEDIATE and then after STOP.
        if (type.equals(DorriBex.Type.STOP) && StorageHolder.getStorage().isImmSdkTracking(context)) {
            LogDbHelper.getInstance(context).writeLog("Scheduler job " + type.toString() + " STARTED");
            scheduleJob(context, type, MotionUtils.getIntervalFor(MotionUtils.MotionParam.STOP));
        } else {
            LogDbHelper.getInstance(context).writeLog("Scheduler job immediate " + type.toString() + " STARTED");
            StorageHolder.getStorage().setImmSdkTracking(context);
            scheduleJob(context, type, MotionUtils.getIntervalFor(MotionUtils.MotionParam.IMMEDIATE));
        }
    }


    static void restartForSpeed(Context context, DorriBex.Type type, long speed) throws WrappedException {
        // Cancelling first keeps an older pending location job from running alongside the one with
        // the new speed-based interval, on either backend.
        cancelLocationJob(context);
        scheduleJob(context, type, getIntervalForSpeed(type, speed));
    }

    static void resetForType(Context context, DorriBex.Type type) throws WrappedException {
        cancelLocationJob(context);
        scheduleJob(context, type, MotionUtils.getIntervalFor(MotionUtils.MotionParam.RESET));
    }

    static void updateLocationJob(Context context, int accuracy) throws WrappedException {
        // Drops any pending on-demand request, so only the newest accuracy is waiting.
        cancelJobById(context, 10109);
        scheduleUcLocation(context, accuracy);
    }

    static void requestUpload(Context context) throws WrappedException {
        scheduleUpload(context);
    }

    static void cancelLocationJob(Context context) throws WrappedException {
        cancelJobById(context, 10102);
    }

    /**
     * Cancels all three job ids on whichever backend is in use. The upload is always WorkManager
     * work, so it is cancelled by its tag.
     */
    static void cancelAllJobs(Context context) throws WrappedException {
        cancelJobById(context, 10102);
        cancelJobById(context, 10109);
        WorkManager.getInstance(context).cancelAllWorkByTag(String.valueOf(10105));
    }
}
