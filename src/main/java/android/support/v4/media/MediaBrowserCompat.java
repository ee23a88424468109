package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import browser.BrowserConnection;

public final class MediaBrowserCompat {

    /**
     * Level 3 is Log.DEBUG; it is read once at class load, so later property changes have no
     * effect.
     */
    public static final boolean DEBUG = Log.isLoggable("MediaBrowserCompat", 3);
    public final MediaBrowserCompatImpl impl;

    public MediaBrowserCompat(Context context, ComponentName serviceComponent, BrowserConnection callback) {
        impl = new MediaBrowserCompatImpl(context, serviceComponent, callback);
    }
}
