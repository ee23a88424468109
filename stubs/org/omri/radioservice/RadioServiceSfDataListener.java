// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radioservice;

/**
 * Receives the service-following linkage data that the ensemble of a started service signals: for
 * its services, the alternative services and the ensembles and frequencies that carry them.
 */
public interface RadioServiceSfDataListener extends RadioServiceListener {

    /**
     * One batch of linkages, sent by the ensemble of service (getEnsembleEcc, getEnsembleId).
     * Only the first count entries are valid.
     */
    void sfDataReceived(RadioServiceDab service, SfDataDab[] entries, int count);
}
