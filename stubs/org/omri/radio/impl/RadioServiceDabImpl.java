// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radio.impl;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omri.radioservice.RadioServiceDab;
import org.omri.radioservice.RadioServiceListener;
import org.omri.tuner.ReceptionQuality;

/**
 * A DAB service. The app builds one from a stored station (ECC, EId, SId, frequency) to start it;
 * the radio builds one per service of the ensemble file, which also holds what the service
 * broadcasts (DLS lines, slideshow image, PCM audio, reception quality).
 */
public final class RadioServiceDabImpl implements RadioServiceDab {
    final byte ecc;
    final short eid;
    final int sid;
    final int frequency;
    String label = "";
    String ensembleLabel = "";
    int bitrate;
    int serviceType = 63;

    // What the service broadcasts; set only for services read from the ensemble file.
    String[] dls = new String[0];
    File slideshow;
    File audio;
    ReceptionQuality quality;

    final CopyOnWriteArrayList<RadioServiceListener> listeners = new CopyOnWriteArrayList<>();

    /** The service sid of ensemble (ecc, eid) on frequencyKhz. */
    public RadioServiceDabImpl(byte ecc, short eid, int sid, int frequencyKhz) {
        this.ecc = ecc;
        this.eid = eid;
        this.sid = sid;
        this.frequency = frequencyKhz;
    }

    @Override
    public void subscribe(RadioServiceListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void unsubscribe(RadioServiceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String getServiceLabel() {
        return label;
    }

    @Override
    public int getServiceId() {
        return sid;
    }

    @Override
    public byte getEnsembleEcc() {
        return ecc;
    }

    @Override
    public short getEnsembleId() {
        return eid;
    }

    @Override
    public int getEnsembleFrequency() {
        return frequency;
    }

    @Override
    public String getEnsembleLabel() {
        return ensembleLabel;
    }

    @Override
    public int getBitrate() {
        return bitrate;
    }

    @Override
    public int getServiceType() {
        return serviceType;
    }
}
