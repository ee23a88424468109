// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radioservice;

/**
 * What a radio service accepts as a subscriber. A started service delivers to each subscriber what
 * its sub-interfaces ask for: audio (RadioServiceAudiodataListener), DLS text and slideshow images
 * (RadioServiceMetadataListener), service-following linkages (RadioServiceSfDataListener).
 */
public interface RadioServiceListener {
}
