/*
 * Implements SchedulerApi by writing to the log database and passing each call on to
 * JobSchedulerHelper. Every method catches WrappedException, so callers get neither a result nor
 * an error back.
 */
package com.dorribex.lib.activity.scheduler;

import android.content.Context;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.model.StorageHolder;

public class SchedulerApiImpl implements SchedulerApi {


    @Override
    public void schedule(Context ctx, DorriBex.Type type) {
        try {
            // A type is scheduled only when the motion settings include ALL or that exact type;
            // otherwise the call does nothing and writes no log line.
            if (StorageHolder.getStorage().hasMotionSetting(ctx, DorriBex.Type.ALL) || StorageHolder.getStorage().hasMotionSetting(ctx, type)) {
                JobSchedulerHelper.startForType(ctx, type);
            }
        } catch (WrappedException e) {

        }
    }

    @Override
    public void updateLocation(Context context, int accuracy) {
        try {
            LogDbHelper.getInstance(context).writeLog("Scheduler job update location");
            JobSchedulerHelper.updateLocationJob(context, accuracy);
        } catch (WrappedException ignored) {

        }
    }

    @Override
    public void restartWithSpeed(Context ctx, DorriBex.Type type, long speed) {
        try {
            // The log line is written before the helper runs, so it is recorded even when the
            // helper then fails.
            LogDbHelper.getInstance(ctx).writeLog("Scheduler job restart TYPE: " + type.toString() + " Speed " + speed);
            JobSchedulerHelper.restartForSpeed(ctx, type, speed);
        } catch (WrappedException ignored) {

        }

    }

    @Override
    public void resetWithType(Context ctx, DorriBex.Type type) {
        try {
            LogDbHelper.getInstance(ctx).writeLog("Scheduler job reset TYPE: " + type.toString());
            JobSchedulerHelper.resetForType(ctx, type);
        } catch (WrappedException ignored) {

        }
    }

    @Override
    public void startJobs(Context ctx) {
        try {
            // Only the upload work is requested here; location jobs come from schedule,
            // restartWithSpeed, resetWithType and updateLocation.
            JobSchedulerHelper.requestUpload(ctx);
        } catch (WrappedException ignored) {
        }
    }

    @Override
    public void cancelJob(Context context) {
        try {
            LogDbHelper.getInstance(context).writeLog("Scheduler cancel job");
            // Cancels only the periodic location job; cancelAllJobs also cancels the on-demand
            // location job and the upload work.
            JobSchedulerHelper.cancelLocationJob(context);
        } catch (WrappedException ignored) {

        }
    }

    @Override
    public void cancelAllJobs(Context context) {
        try {
            LogDbHelper.getInstance(context).writeLog("Scheduler cancel all job");
            JobSchedulerHelper.cancelAllJobs(context);
        } catch (WrappedException ignored) {

        }
    }
}
