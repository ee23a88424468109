package com.privilia.garberel;

import android.app.Application;
import android.content.Context;
import android.support.v4.media.AppSettings;

import util.AppLog;

public class DabsterApp extends Application {
    public boolean initialized = false;
    public static DabsterApp instance;

    /**
     * Idempotent. It publishes an AppSettings holding the "USERDATA" preferences as AppSettings.store. On
     * RuntimeException it returns false and leaves the flag false, so a later call retries.
     */
    public final boolean initialize() {
        if (!initialized) {
            try {
                Context context = getApplicationContext();
                AppSettings settings = new AppSettings(21, false);
                settings.context = context;
                settings.prefs = context.getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
                AppSettings.store = settings;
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
