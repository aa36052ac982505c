/*
 * Stores the app state on lifecycle events, StateKey.F on resume and StateKey.B on pause, and
 * calls MotionController.start after each change. Both calls use the context given to the
 * constructor. WrappedException failures are dropped.
 */
package com.dorribex.lib.appstate;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.dorribex.lib.activity.MotionController;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;

/**
 * Class that observes foreground/background transitions of the application.
 *
 */
public class DorriBexSDKLifecycle implements LifecycleObserver {

    /**
     * Kept for the observer's whole life and used for every event.
     */
    private Context appContext;

    public DorriBexSDKLifecycle(Context context) {
        appContext = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        try {
            // The state is stored first, so start runs with the new value already saved.
            StorageHolder.getStorage().setAppState(appContext, SdkState.StateKey.F);
            MotionController.getInstance().start(appContext);
        } catch (WrappedException ignored) {}
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        try {
            StorageHolder.getStorage().setAppState(appContext, SdkState.StateKey.B);
            // Pause calls start just as resume does; only the stored state differs.
            MotionController.getInstance().start(appContext);
        } catch (WrappedException ignored) {}
    }
}
