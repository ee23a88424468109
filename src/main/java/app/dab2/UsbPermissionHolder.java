/*
 * Holds the broadcast action name and callback for USB permission.
 */
package app.dab2;

public final class UsbPermissionHolder {
    public static final String ACTION_USB_PERMISSION = UsbPermissionHolder.class.getName() + ".USB_PERMISSION";

    public UsbPermissionCallback callback;
}
