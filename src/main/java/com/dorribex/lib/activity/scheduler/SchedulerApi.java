/*
 * Entry points for scheduling location work by motion type, on-demand location, speed-based
 * restart, reset, upload work and cancelling one or all jobs.
 */
package com.dorribex.lib.activity.scheduler;

import android.content.Context;

import com.dorribex.lib.DorriBex;

public interface SchedulerApi {
    void schedule(Context context, DorriBex.Type type);

    void updateLocation(Context context, int accuracy);

    void restartWithSpeed(Context context, DorriBex.Type type, long speed);

    void resetWithType(Context ctx, DorriBex.Type type);

    void startJobs(Context context);

    void cancelJob(Context context);

    void cancelAllJobs(Context context);
}
