/*
 * Uploads stored locations in the background. When storage says no server update is running, it
 * reads the stored oauth value and user id and passes them to the location provider's
 * sendStoredLocations; otherwise it only writes a log line.
 */
package com.dorribex.lib.location.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.StorageHolder;

public class GSUWorker extends Worker {

    private Context context;

    public GSUWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public Result doWork() {
        if (!StorageHolder.getStorage().isServerUpdating(context)) {
            LogDbHelper.getInstance(context).writeLog("Scheduler upload job");
            String oauth = StorageHolder.getStorage().getOauth(context);
            String uniqueId = StorageHolder.getStorage().getUserId(context);
            LocationUtils.getLocationProvider().sendStoredLocations(context, oauth, uniqueId);
        } else {
            LogDbHelper.getInstance(context).writeLog("Scheduler already started upload job");
        }

        // Success is returned on both branches, so WorkManager does not schedule a retry for this
        // run.
        return Result.success();
    }
}
