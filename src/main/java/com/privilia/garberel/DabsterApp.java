package com.privilia.garberel;

import android.app.Application;
import android.content.Context;
import android.support.v4.media.d_2;

import util.AppLog;

public class DabsterApp extends Application {
    public boolean initialized = false;
    public static DabsterApp instance;

    /**
     * Idempotent. It publishes a d_2 holding the "USERDATA" preferences as d_2.d. On
     * RuntimeException it returns false and leaves the flag false, so a later call retries.
     */
    public final boolean initialize() {
        if (!initialized) {
            try {
                Context context = getApplicationContext();
                d_2 settings = new d_2(21, false);
                settings.b = context;
                settings.c = context.getSharedPreferences("USERDATA", 0);
                d_2.d = settings;
            } catch (RuntimeException e) {
                initialized = false;
                return initialized;
            }
            initialized = true;
        }
        return initialized;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set before initialize runs, so the static instance exists during setup.
        DabsterApp.instance = this;
        this.initialize();
    }

    @Override
    public final void onTerminate() {
        super.onTerminate();
        AppLog.log("DabsterApp/onTerminate");
    }
}
