// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radioservice;

/**
 * One DAB radio service: its identity (service ID on an ensemble of a country code, on a
 * frequency), what a scan reports about it, and the subscribers to what it delivers once started.
 */
public interface RadioServiceDab {

    /** Adds a subscriber; it gets what its listener interfaces ask for while the service runs. */
    void subscribe(RadioServiceListener listener);

    /** Removes a subscriber; nothing more is delivered to it. */
    void unsubscribe(RadioServiceListener listener);

    /** The service label ("" when unknown). */
    String getServiceLabel();

    /** The service ID (SId), e.g. 0xD210. */
    int getServiceId();

    /** The extended country code of the ensemble. */
    byte getEnsembleEcc();

    /** The ensemble ID (EId), e.g. (short) 0x10BC. */
    short getEnsembleId();

    /** The ensemble's frequency in kHz, e.g. 225648. */
    int getEnsembleFrequency();

    /** The ensemble label ("" when unknown). */
    String getEnsembleLabel();

    /** The audio bitrate in kbit/s (0 when unknown). */
    int getBitrate();

    /** The audio type: 0 for DAB (MP2), 63 for DAB+ (AAC). */
    int getServiceType();
}
