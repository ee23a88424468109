package app.dab2;

/**
 * The party waiting for the answer to a USB permission request (the broadcast
 * UsbPermissionHolder.ACTION_USB_PERMISSION), as UsbPermissionHolder keeps it. Nothing in the
 * code calls a method on it.
 */
public interface UsbPermissionCallback {
}
