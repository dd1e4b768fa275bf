/*
 * Creates one RxBleClient in onCreate and hands it to any caller holding a Context through
 * getRxBleClient.
 */
package com.spark.meizuglow;

import android.app.Application;
import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;

/**
 * Holds the app's one RxBleClient, made when the application starts.
 */
public class SampleApplication extends Application {
    private RxBleClient rxBleClient;

    public static RxBleClient getRxBleClient(Context context) {
        // Throws ClassCastException unless the application context is a SampleApplication, and
        // returns null if called before onCreate has set the field.
        SampleApplication application = (SampleApplication) context.getApplicationContext();
        return application.rxBleClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rxBleClient = RxBleClient.create(this);
    }
}
