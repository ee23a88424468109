package app.dab.service;

import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.HashMap;

public final class ClientRecord implements IBinder.DeathRecipient
{
    public final MediaBrowserImpl service;

    public MetadataBuilder metadata;
    public final HashMap children;
    public final String packageName;
    public final int pid;
    public final int uid;
    public final ClientConnection callback;

    public ClientRecord(MediaBrowserImpl mediaBrowser, String package_name, int uid, int pid, ClientConnection callback)
    {
        super();
        this.service = mediaBrowser;
        this.children = new HashMap();
        this.packageName = package_name;
        this.uid = uid;
        this.pid = pid;

        // A null name throws NullPointerException and an empty name throws
        // IllegalArgumentException. In both cases callback is never assigned.
        if(package_name == null)
            throw new NullPointerException("package shouldn't be null");

        if(!TextUtils.isEmpty(package_name))
        {
            // The caller is recorded only on API 28 and later.
            if (Build.VERSION.SDK_INT >= 28)
                CallerApi.setCaller(package_name, uid, pid);
            this.callback = callback;
            return;
        }

        throw new IllegalArgumentException("packageName should be nonempty");
    }

    @Override
    public final void binderDied()
    {
        // Removal is posted to the service handler so the clients map is changed on that thread,
        // not on the binder thread that reports the death.
        this.service.handler.post(new DispatchRunnable(0, this));
    }
}
