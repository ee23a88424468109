// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.tuner;

import org.omri.radioservice.RadioServiceDab;

/**
 * Receives what a tuner reports: the progress and results of a service scan and, while a service
 * is started, its reception. Calls come on the tuner's own worker threads, never on the caller's.
 */
public interface TunerListener {

    /**
     * A scan has finished tuning one frequency.
     *
     * @param percent share of the frequencies scanned so far, 0 to 100
     * @param frequencyKhz the frequency just scanned, in kHz (e.g. 227360)
     */
    void tunerScanProgress(Tuner tuner, int percent, int frequencyKhz);

    /** A scan found a service; it is reported after the progress of its frequency. */
    void tunerScanServiceFound(Tuner tuner, RadioServiceDab service);

    /** The scan has ended; no more services follow. */
    void tunerScanFinished(Tuner tuner);

    /**
     * Reception of the started service, about once a second.
     *
     * @param rfLock true while the tuner is locked to the service's ensemble
     */
    void tunerReceptionStatistics(Tuner tuner, boolean rfLock, ReceptionQuality quality);
}
