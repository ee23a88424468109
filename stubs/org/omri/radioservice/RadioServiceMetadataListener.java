// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radioservice;

/**
 * Receives the programme-associated data of a started service: its DLS text and its slideshow
 * images. The current text and image come when the listener subscribes, later ones as they change.
 */
public interface RadioServiceMetadataListener extends RadioServiceListener {

    /** A new DLS (dynamic label) text of the service. */
    void dlsReceived(RadioServiceDab service, String text);

    /**
     * A slideshow image of the service.
     *
     * @param contentName the image's MOT content name, a file name with its extension
     * @param image the encoded image (PNG or JPEG) as broadcast
     */
    void slideshowReceived(RadioServiceDab service, String contentName, byte[] image);
}
