package com.dorribex.example;

import android.app.Application;
import android.content.IntentFilter;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.exception.WrappedException;

/**
 * The example app: initialises the SDK and registers its receiver for location updates.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            DorriBex.initialize(this, "example-publish-key");
        } catch (WrappedException e) {
            System.out.println("initialize failed: " + e.getCause());
        }
        registerReceiver(new ExampleReceiver(), new IntentFilter("com.dorribex.android.RECEIVED"),
                RECEIVER_NOT_EXPORTED);
    }
}
