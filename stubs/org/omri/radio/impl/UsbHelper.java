// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radio.impl;

import android.content.Context;

/**
 * Gives the app the endpoint of the web API that turns a RadioDNS SI.xml into JSON. The stand-in
 * points it at a loopback server: the URL comes from the system property dab.siapi (default
 * http://127.0.0.1:8089/), the value of the X-Api-Key header from dab.siapi.key (default empty).
 */
public final class UsbHelper {
    private UsbHelper() {
    }

    /**
     * Returns {URL to POST to, unused, name of the key header, its value}. context and packageName
     * are not needed by the loopback endpoint.
     */
    public static String[] getDebugL(Context context, String packageName) {
        return new String[] {
                System.getProperty("dab.siapi", "http://127.0.0.1:8089/"),
                "",
                "X-Api-Key",
                System.getProperty("dab.siapi.key", "")
        };
    }
}
