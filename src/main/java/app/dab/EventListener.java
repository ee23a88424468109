package app.dab;

import org.omri.radioservice.RadioServiceDab;
import org.omri.radioservice.RadioServiceSfDataListener;
import org.omri.radioservice.SfDataDab;

/**
 * Takes the service-following linkages that the playing service's ensemble signals: the DAB
 * thread stores them and updates the service-following status.
 */
public final class EventListener implements RadioServiceSfDataListener {
    public final DabThread core;

    public EventListener(DabThread core) {
        this.core = core;
    }

    @Override
    public void sfDataReceived(final RadioServiceDab service, final SfDataDab[] entries, final int count) {
        core.eventHandler.post(() -> {
            core.database.syncSfDataBatch(service.getEnsembleEcc(), service.getEnsembleId(), entries, count);
            if (core.currentStation != null) {
                core.updateServiceFollowing();
            }
        });
    }
}
