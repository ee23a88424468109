// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.tuner;

/**
 * Reception quality of the tuned frequency, worst to best, as the signal icon shows it.
 * STATION_NOT_FOUND means the frequency is received but the wanted service is not on it.
 * The ensemble file names one of these per service (or for the whole file).
 */
public enum ReceptionQuality {
    NO_SIGNAL,
    BAD,
    POOR,
    OKAY,
    GOOD,
    BEST,
    STATION_NOT_FOUND
}
