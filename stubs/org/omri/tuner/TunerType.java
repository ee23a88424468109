// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.tuner;

/** The kind of tuner the app asks the radio for; the stand-in stick has one DAB tuner. */
public enum TunerType {
    TUNER_TYPE_DAB
}
