package pager;

import android.hardware.usb.UsbDevice;

/**
 * Hands the DAB thread the USB device of the tuner that the player found; the thread
 * initialises the radio on it.
 */
public final class DabEventListener {
    public UsbDevice device;
}
