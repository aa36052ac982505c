/*
 * Static helpers that connect activity recognition to the location workers. Detected-activity
 * confidences are reduced to a motion Type, and a Type or accuracy is packed into Data or bundles
 * under the keys the workers read back. Intervals and codes are looked up per param or type.
 * isMotionChangeAllowed and getStoredMotionType read StorageHolder, and the scheduler from
 * getActivityProvider is created once and shared with those workers.
 */
package com.dorribex.lib.model;

import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.RequiresApi;
import androidx.work.Data;

import com.dorribex.lib.DorriBex.Type;
import com.dorribex.lib.activity.scheduler.SchedulerApi;
import com.dorribex.lib.activity.scheduler.SchedulerApiImpl;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class MotionUtils {

    /**
     * Created on the first getActivityProvider call and reused after that.
     */
    private static SchedulerApi activityProvider;

    public static SchedulerApi getActivityProvider() {
        if (activityProvider == null) activityProvider = new SchedulerApiImpl();
        return activityProvider;
    }

    public static int getConfidenceThreshold(Context context) {
        // Listed manufacturers get the lower bar of 85; every other device needs 96.
        return SdkState.isDeviceManufacturerListed(context) ? 85 : 96;
    }

    /**
     * The default of 15 covers params absent from the switch, such as MOTION_TYPE,
     * LAST_MOTION_TYPE and STOP_STARTED_AT_TIME. For example, D_71 gives 51 and IMMEDIATE gives 1.
     * A null argument throws NullPointerException at the switch.
     */
    public static int getIntervalFor(MotionParam motionParam) {
        int result = 15;
        switch (motionParam) {
            case IMMEDIATE: result = 1; break;
            case W_0TO5: result = 45; break;
            case W_6TO10: result = 27; break;
            case W_11TO15: result = 15; break;
            case D_0TO20: result = 25; break;
            case D_21TO30: result = 27; break;
            case D_31TO40: result = 20; break;
            case D_41TO50: result = 20; break;
            case D_51TO60: result = 25; break;
            case D_61TO70: result = 30; break;
            case D_71: result = 51; break;
            case STOP: result = 30; break;
            case RESET: result = 10; break;
            case NULL: result = 15; break;
        }
        return result;
    }

    /**
     * Only the five motion types map to a one-letter code; null, or any other Type such as ALL or
     * FOREGROUND, returns null.
     */
    public static String motionTypeToCode(Type motionType) {
        if (motionType != null)
            switch (motionType) {
                case STOP: return "S";
                case WALK: return "W";
                case DRIVE: return "D";
                case BICYCLE: return "B";
                case RUNNING: return "R";
            }
        return null;
    }

    /**
     * If an activity appears more than once, its last confidence wins. Ties, including a list with
     * neither activity (0 vs 0), give RUNNING, so WALK needs a strictly higher walk confidence.
     */
    public static Type getWalkOrRunType(ArrayList<DetectedActivity> probableActivities) {
        Type type;
        int walkConfidence = 0;
        int runConfidence = 0;
        for (DetectedActivity activity : probableActivities) {
            if (activity.getType() == DetectedActivity.WALKING) {
                walkConfidence = activity.getConfidence();
            }
            if (activity.getType() == DetectedActivity.RUNNING) {
                runConfidence = activity.getConfidence();
            }
        }
        if (walkConfidence > runConfidence) type = Type.WALK;
        else type = Type.RUNNING;
        return type;
    }

    /**
     * Each result needs a strictly highest confidence. For example, still 50, vehicle 50 and foot
     * 0 returns null, as does an empty list.
     */
    public static Type getDominantType(ArrayList<DetectedActivity> probableActivities) {
        Type type = null;
        int stillConfidence = 0;
        int walkConfidence = 0;
        int vehicleConfidence = 0;
        for (DetectedActivity activity : probableActivities) {
            if (activity.getType() == DetectedActivity.STILL) {
                stillConfidence = activity.getConfidence();
            }
            if (activity.getType() == DetectedActivity.ON_FOOT) {
                walkConfidence = activity.getConfidence();
            }
            if (activity.getType() == DetectedActivity.IN_VEHICLE) {
                vehicleConfidence = activity.getConfidence();
            }
        }
        if (stillConfidence > walkConfidence && stillConfidence > vehicleConfidence) {
            type = Type.STOP;
        } else if (walkConfidence > stillConfidence && walkConfidence > vehicleConfidence) {
            type = Type.WALK;
        } else if (vehicleConfidence > stillConfidence && vehicleConfidence > walkConfidence) {
            type = Type.DRIVE;
        }
        return type;
    }

    /**
     * Uses the same MOTION_TYPE key as createMotionTypeData and stores the enum name, which
     * Enum.valueOf can turn back into the Type.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static PersistableBundle createMotionTypeBundle(Type type) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(MotionParam.MOTION_TYPE.toString(), type.toString());
        return extras;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static PersistableBundle createAccuracyBundle(int accuracy) {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt(LocationUtils.LocationKey.ACCURACY.toString(), accuracy);
        return extras;
    }

    /**
     * Returns the builder rather than built Data, so callers can add entries before build.
     * GSLocationWorker reads this key back with Enum.valueOf.
     */
    public static Data.Builder createMotionTypeData(Type type) {
        Data.Builder builder = new Data.Builder();
        builder.putString(MotionParam.MOTION_TYPE.toString(), type.toString());
        return builder;
    }

    /**
     * GSUCLocationWorker reads this ACCURACY key and falls back to 15 when it is absent.
     */
    public static Data.Builder createAccuracyData(int accuracy) {
        Data.Builder builder = new Data.Builder();
        builder.putInt(LocationUtils.LocationKey.ACCURACY.toString(), accuracy);
        return builder;
    }

    /**
     * Returns false only when STOP is not in the motion settings and both the last stored type and
     * the current type are STOP. GSLocationWorker then cancels the job instead of requesting a
     * location.
     */
    public static boolean isMotionChangeAllowed(Context context, Type motionType) {
        Type lastMotionType = StorageHolder.getStorage().getLastMotionType(context);
        // always allowed when STOP is set in the motion settings
        if (StorageHolder.getStorage().hasMotionSetting(context, Type.STOP)) {
            return true;
        } else if (lastMotionType != null && lastMotionType.equals(Type.STOP) && motionType.equals(Type.STOP)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Defaults to STOP when storage holds no motion type.
     */
    public static Type getStoredMotionType(Context context) {
        Type type = Type.STOP;
        if (StorageHolder.getStorage().getMotionType(context) != null) {
            type = StorageHolder.getStorage().getMotionType(context);
        }
        return type;
    }

    /**
     * Holds both data keys (MOTION_TYPE, LAST_MOTION_TYPE, STOP_STARTED_AT_TIME) and the interval
     * params that getIntervalFor maps to numbers.
     */
    public enum MotionParam {
        MOTION_TYPE,
        LAST_MOTION_TYPE,

        IMMEDIATE,

        D_0TO20,
        D_21TO30,
        D_31TO40,
        D_41TO50,
        D_51TO60,
        D_61TO70,
        D_71,

        W_0TO5,
        W_6TO10,
        W_11TO15,

        STOP,
        RESET,
        NULL,

        STOP_STARTED_AT_TIME
    }
}
