// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radio.impl;

import android.hardware.usb.UsbDevice;

import java.util.concurrent.CopyOnWriteArrayList;

import org.omri.radioservice.RadioServiceDab;
import org.omri.tuner.ReceptionQuality;
import org.omri.tuner.Tuner;
import org.omri.tuner.TunerListener;

/** The DAB tuner of the USB stick: it reports scans and reception to its subscribers. */
public final class TunerUsbImpl implements Tuner {
    private final UsbDevice device;
    private final CopyOnWriteArrayList<TunerListener> listeners = new CopyOnWriteArrayList<>();

    TunerUsbImpl(UsbDevice device) {
        this.device = device;
    }

    /** Adds a listener for scan progress, found services, scan end and reception reports. */
    public void subscribe(TunerListener listener) {
        listeners.addIfAbsent(listener);
    }

    /** The USB device the tuner sits on, as the app handed it to RadioImpl.initializeWithUsb. */
    public UsbDevice getUsbDevice() {
        return device;
    }

    void scanProgress(int percent, int frequencyKhz) {
        for (TunerListener l : listeners) {
            l.tunerScanProgress(this, percent, frequencyKhz);
        }
    }

    void serviceFound(RadioServiceDab service) {
        for (TunerListener l : listeners) {
            l.tunerScanServiceFound(this, service);
        }
    }

    void scanFinished() {
        for (TunerListener l : listeners) {
            l.tunerScanFinished(this);
        }
    }

    void reception(boolean rfLock, ReceptionQuality quality) {
        for (TunerListener l : listeners) {
            l.tunerReceptionStatistics(this, rfLock, quality);
        }
    }
}
