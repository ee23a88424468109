// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radio.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.omri.radioservice.RadioServiceDab;
import org.omri.radioservice.SfDataDab;
import org.omri.tuner.ReceptionQuality;
import org.omri.tuner.Tuner;
import org.omri.tuner.TunerType;

/**
 * The radio of the USB DAB tuner stand-in. Instead of the air it "receives" what a JSON file
 * describes; the file is named by the system property {@code dab.ensemble} (a path) and read by
 * initializeWithUsb. Without the property, or with a file that cannot be read, the tuner receives
 * nothing. The file:
 * <pre>
 * { "quality": "GOOD",            reception of every service unless it names its own (ReceptionQuality)
 *   "dlsSeconds": 8,              how long each DLS line stays before the next one
 *   "services": [ { "label": "...", "ensemble": "...", "sid": "0xD201", "ecc": "0xE0", "eid": "0x1001",
 *                   "freq": 225648, "bitrate": 96, "type": "DAB+" | "DAB",
 *                   "dls": ["line", ...], "slideshow": "slide.png", "audio": "sine.wav", "quality": "BEST" } ],
 *   "linkages": [ { "sid": "0xD201", "sidAlt": "0xD301", "ecc": "0xE0", "eid": "0x1002", "freq": 227360,
 *                   "linkType": 1 } ] }
 * </pre>
 * Numbers may be given as decimal or as "0x" hex strings; freq is in kHz. sid, ecc, eid and freq
 * are required; label, ensemble, dls, slideshow, audio (a 16-bit PCM WAV, looped; silence at
 * 48 kHz stereo without one) and quality are optional; file names are relative to the JSON file.
 * A linkage says that service sid is also carried, as sidAlt (0 or absent: the same SId), by
 * ensemble (ecc, eid) on freq; linkType 0 implicit, 1 hard, 2 soft. The ensemble of a started
 * service signals the linkages of all services on its frequency.
 */
public final class RadioImpl {
    private static final String TAG = "OmriTuner";

    private TunerUsbImpl tuner;
    private final List<RadioServiceDabImpl> air = new ArrayList<>();
    private final List<SfDataDab> linkages = new ArrayList<>();
    private long dlsMillis;
    private ServiceFeed feed;
    private Thread feedThread;
    private Thread scanThread;

    /**
     * Opens the tuner on device (the USB stick the app found and was allowed to use) and reads the
     * ensemble file. A null device leaves the radio without a tuner.
     */
    public synchronized void initializeWithUsb(Context context, UsbDevice device) {
        deInitialize();
        if (device == null) {
            Log.w(TAG, "initializeWithUsb: no USB device");
            return;
        }
        tuner = new TunerUsbImpl(device);
        String path = System.getProperty("dab.ensemble");
        if (path == null) {
            Log.w(TAG, "initializeWithUsb: system property dab.ensemble not set, nothing is received");
            return;
        }
        try {
            readEnsemble(new File(path));
        } catch (Exception e) {
            air.clear();
            linkages.clear();
            Log.e(TAG, "initializeWithUsb: cannot read ensemble file " + path + ": " + e);
        }
    }

    /** The tuners of the given type: the stick's one DAB tuner once initialized, else none. */
    public synchronized List<Tuner> getAvailableTuners(TunerType type) {
        List<Tuner> tuners = new ArrayList<>();
        if (tuner != null && type == TunerType.TUNER_TYPE_DAB) {
            tuners.add(tuner);
        }
        return tuners;
    }

    /**
     * Scans every frequency of the ensemble file on a worker thread, reporting progress after each
     * frequency, then its services, then the end, to the tuner's listeners. The tuner cannot play
     * while it scans, so a started service stops. A second request during a scan is ignored.
     */
    public synchronized void startRadioServiceScan() {
        if (tuner == null || (scanThread != null && scanThread.isAlive())) {
            return;
        }
        stopFeed();
        final TunerUsbImpl scanTuner = tuner;
        final List<RadioServiceDabImpl> services = new ArrayList<>(air);
        scanThread = new Thread(() -> {
            TreeSet<Integer> frequencies = new TreeSet<>();
            for (RadioServiceDabImpl s : services) {
                frequencies.add(s.frequency);
            }
            int done = 0;
            for (int frequency : frequencies) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                done++;
                scanTuner.scanProgress(done * 100 / frequencies.size(), frequency);
                for (RadioServiceDabImpl s : services) {
                    if (s.frequency == frequency) {
                        scanTuner.serviceFound(s);
                    }
                }
            }
            scanTuner.scanFinished();
        }, "omri-scan");
        scanThread.start();
    }

    /**
     * Asks for following by the tuner itself and returns the state in force: the stand-in tuner
     * follows nothing on its own, so it is always off and the app's own following applies.
     */
    public boolean setHardwareServiceFollowing(boolean enable) {
        return false;
    }

    /**
     * Tunes to the service's frequency and starts it on a worker thread (see ServiceFeed); a
     * service started before stops. Services are matched to the file by frequency and SId.
     */
    public synchronized void startRadioService(RadioServiceDab service) {
        stopFeed();
        if (tuner == null || service == null) {
            return;
        }
        RadioServiceDabImpl handle = (RadioServiceDabImpl) service;
        RadioServiceDabImpl onAir = null;
        boolean ensembleReceived = false;
        ArrayList<Integer> ensembleSids = new ArrayList<>();
        for (RadioServiceDabImpl s : air) {
            if (s.frequency == handle.frequency) {
                ensembleReceived = true;
                ensembleSids.add(s.sid);
                if (s.sid == handle.sid) {
                    onAir = s;
                }
            }
        }
        ArrayList<SfDataDab> signalled = new ArrayList<>();
        for (SfDataDab l : linkages) {
            if (ensembleSids.contains(l.getServiceId())) {
                signalled.add(l);
            }
        }
        feed = new ServiceFeed(tuner, handle, onAir, ensembleReceived, signalled.toArray(new SfDataDab[0]), dlsMillis);
        feedThread = new Thread(feed, "omri-service");
        feedThread.start();
    }

    /** Stops service if it is the one playing; null (nothing was ever started) does nothing. */
    public synchronized void stopRadioService(RadioServiceDab service) {
        if (service != null && feed != null) {
            RadioServiceDabImpl handle = (RadioServiceDabImpl) service;
            RadioServiceDabImpl playing = feed.handle;
            if (playing.frequency == handle.frequency && playing.sid == handle.sid) {
                stopFeed();
            }
        }
    }

    /** Stops the service and any scan and closes the tuner. */
    public synchronized void deInitialize() {
        stopFeed();
        if (scanThread != null) {
            scanThread.interrupt();
            scanThread = null;
        }
        tuner = null;
        air.clear();
        linkages.clear();
    }

    /** Stops the running service's worker and waits for it up to a second. */
    private void stopFeed() {
        if (feed == null) {
            return;
        }
        feed.stopped = true;
        feedThread.interrupt();
        try {
            feedThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        feed = null;
        feedThread = null;
    }

    /** Reads the ensemble file (format in the class comment) into air and linkages. */
    private void readEnsemble(File file) throws Exception {
        File dir = file.getAbsoluteFile().getParentFile();
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        ReceptionQuality quality = ReceptionQuality.valueOf(root.optString("quality", "GOOD"));
        dlsMillis = root.optLong("dlsSeconds", 8) * 1000;
        JSONArray services = root.optJSONArray("services");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject o = services.getJSONObject(i);
            RadioServiceDabImpl s = new RadioServiceDabImpl((byte) number(o, "ecc"), (short) number(o, "eid"),
                    (int) number(o, "sid"), (int) number(o, "freq"));
            s.label = o.optString("label", "");
            s.ensembleLabel = o.optString("ensemble", "");
            s.bitrate = o.optInt("bitrate", 0);
            String type = o.optString("type", "DAB+");
            if (!type.equals("DAB+") && !type.equals("DAB")) {
                throw new JSONException("type must be DAB+ or DAB: " + type);
            }
            s.serviceType = type.equals("DAB+") ? 63 : 0;
            JSONArray dls = o.optJSONArray("dls");
            s.dls = new String[dls == null ? 0 : dls.length()];
            for (int j = 0; j < s.dls.length; j++) {
                s.dls[j] = dls.getString(j);
            }
            s.slideshow = o.has("slideshow") ? new File(dir, o.getString("slideshow")) : null;
            s.audio = o.has("audio") ? new File(dir, o.getString("audio")) : null;
            s.quality = o.has("quality") ? ReceptionQuality.valueOf(o.getString("quality")) : quality;
            air.add(s);
        }
        JSONArray links = root.optJSONArray("linkages");
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject o = links.getJSONObject(i);
            linkages.add(new SfDataDab((int) number(o, "sid"), o.has("sidAlt") ? (int) number(o, "sidAlt") : 0,
                    o.optInt("linkType", 0), (byte) number(o, "ecc"), (short) number(o, "eid"), (int) number(o, "freq")));
        }
        Log.i(TAG, "ensemble file " + file + ": " + air.size() + " services, " + linkages.size() + " linkages");
    }

    /** A required number, written as a JSON number or as a decimal or "0x" hex string. */
    private static long number(JSONObject o, String key) throws JSONException {
        return Long.decode(String.valueOf(o.get(key)));
    }
}
