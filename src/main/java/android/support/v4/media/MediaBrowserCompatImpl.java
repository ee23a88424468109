package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.media.session.MediaSessionCompat$Token;

import browser.BrowserConnection;

import collection.CompactMap;

public final class MediaBrowserCompatImpl {
    public final Context context;
    public final CallbackHandler callback = new CallbackHandler(this);
    public final Bundle extras;
    public final MediaBrowser browser;
    public MediaSessionCompat$Token sessionToken;
    public Messenger messenger;
    public ServiceBinderWrapper serviceBinderWrapper;
    public final CompactMap subscriptions = new CompactMap(0);

    public MediaBrowserCompatImpl(Context context, ComponentName serviceComponent, BrowserConnection callback) {
        this.context = context;
        extras = new Bundle();
        // These extras go to the browser service with the connect request, tagging client version
        // 1 and this process id.
        extras.putInt("extra_client_version", 1);
        extras.putInt("extra_calling_pid", android.os.Process.myPid());
        // Here callback is the constructor parameter, not the CallbackHandler field; it is linked
        // to this impl before the framework browser exists.
        callback.browserImpl = this;
        browser = new MediaBrowser(context, serviceComponent, (ConnectionCallbackApi21) callback.frameworkCallback, extras);
    }
}
