// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.tuner;

/**
 * A tuner of the radio. The app only passes it along with a reception report, so it names the
 * tuner that a report came from and carries no members of its own.
 */
public interface Tuner {
}
