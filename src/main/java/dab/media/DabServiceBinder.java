/*
 * A binder that carries the service instance, so a client holding this binder can reach the
 * service directly.
 */
package dab.media;

import android.os.Binder;

import com.privilia.garberel.service.DabService;

public final class DabServiceBinder extends Binder {
    public final DabService service;

    public DabServiceBinder(DabService service) {
        super();
        this.service = service;
    }
}
