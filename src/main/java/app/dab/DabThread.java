/*
 * Runs a looper thread that drives DAB playback and reports its state. run() prepares the looper
 * and creates the MessageHandler kept in eventHandler, which playStation uses to schedule message
 * 23, so run() must have executed before playback starts. playStation stops any running
 * PcmPlaybackThread, starts the chosen radio service, spawns a new PCM thread and subscribes the
 * data and event listeners, while stopPlayback tears the same pieces down. Station and playback
 * state is posted to uiHandler as numbered messages and copied into the shared PlaybackMessage
 * singleton. broadcastMetadata then sends that singleton to the UI and as a system broadcast
 * Intent.
 */
package app.dab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privilia.garberel.R;
import com.privilia.garberel.dab.DabSubChannelInfo;

import java.util.ArrayList;
import java.util.HashSet;

import app.dab.service.MessageHandler;
import ui.SettingsListener;
import app.dab2.ChannelLabels;
import pager.DabEventListener;

import android.support.v4.media.AppSettings;

import util.AppLog;

import org.omri.radio.impl.RadioImpl;
import org.omri.radio.impl.TunerUsbImpl;
import org.omri.radioservice.RadioServiceDab;
import org.omri.tuner.ReceptionQuality;

public final class DabThread extends Thread {
    public Context context;
    /**
     * Cleared in playStation whenever a new station is started.
     */
    public volatile boolean ready;

    public LogoManager logoManager;
    public DabDatabase database;

    public Handler uiHandler;

    public RadioImpl radio;
    public TunerUsbImpl tuner;

    public MessageHandler eventHandler;
    public PcmPlaybackThread pcmThread;
    public ChannelScanner scanner;
    public DabEventListener usbDevice;

    public ArrayList stations;
    public DabSubChannelInfo currentStation;
    public RadioServiceDab radioService;

    public DataListener dataListener;
    public EventListener eventListener;

    public boolean playing;
    public boolean paused;
    public boolean scanning;
    public boolean serviceFollowing;
    public boolean active;
    public boolean switching;

    /**
     * Set to the SID of the station being started in playStation.
     */
    public volatile int serviceId;
    /**
     * Position of currentStation in stations, or -1 when indexOf does not find it there.
     */
    public int stationIndex;

    public ReceptionQuality quality;

    public DabSubChannelInfo switchTarget;
    public int lastIndex;

    // service following status
    public boolean hasAlternatives;
    public Linkage linkHome;

    public HashSet triedFrequencies;

    public Object lock;

    public Looper looper;

    public int counter;
    public long startTime;
    public long timeoutStart;

    /**
     * Does nothing unless active. It reloads stations from the database, which replaces the list
     * that playStationByIndex indexes into. It then posts message 1 with the count and list and
     * message 19 with playing as 1 or 0. Message 200 with the favourites is posted only when there
     * is at least one, and metadata is refreshed last.
     */
    public final void sendState() {
        final DabDatabase db = this.database;
        if (!this.active) {
            return;
        }
        this.quality = null;
        this.stations = db.getAllServices();
        Handler handler = this.uiHandler;
        Message listMessage = handler.obtainMessage();
        listMessage.what = 1;
        listMessage.arg1 = this.stations.size();
        listMessage.obj = this.stations;
        handler.sendMessage(listMessage);
        Message playingMessage = handler.obtainMessage();
        playingMessage.what = 19;
        playingMessage.arg1 = this.playing ? 1 : 0;
        handler.sendMessage(playingMessage);
        ArrayList favourites = db.getFavouriteServices();
        if (favourites.size() > 0) {
            Message favouritesMessage = handler.obtainMessage();
            favouritesMessage.what = 200;
            favouritesMessage.obj = favourites;
            handler.sendMessage(favouritesMessage);
        }
        this.updateMetadata();
    }

    /**
     * Returns silently when there is no UI handler or no current station. Otherwise it copies the
     * station's fields into the PlaybackMessage singleton and broadcasts it.
     */
    public final void updateMetadata() {
        if (this.uiHandler == null) {
            return;
        }
        final DabSubChannelInfo currentStation = this.currentStation;
        if (currentStation == null) {
            return;
        }
        final PlaybackMessage instance = PlaybackMessage.getInstance();
        final int stationIndex = this.stationIndex;
        // The logo is reset only when the station index actually changed, so replaying the same
        // entry keeps its logo.
        if (instance.stationIndex != stationIndex) {
            instance.stationIndex = stationIndex;
            instance.resetLogo();
        }
        // dirty is set only when a non-empty DLS text is actually cleared.
        if (!instance.dlsText.equals("")) {
            instance.dlsText = "";
            instance.dirty = true;
        }
        // Needs stations to be non-null, so sendState or another loader must have filled it first.
        instance.numStations = this.stations.size();
        instance.setArtist(currentStation.mLabel);
        instance.setTrack("");
        instance.station = currentStation.mLabel;
        instance.serviceId = currentStation.mSID;
        instance.frequency = currentStation.mFreq;
        instance.pty = currentStation.mGenre;
        instance.bitrate = currentStation.mBitrate;
        instance.ensembleName = currentStation.mEnsembleLabel;
        instance.ensembleId = currentStation.mEID;
        instance.ecc = currentStation.mECC;

        if (!instance.playing) {
            instance.playing = true;
            instance.dirty = true;
        }

        // Type 0 maps to MP2 and 63 to AAC; any other type leaves the previous audioFormat in
        // place.
        switch (currentStation.mType) {
            case 0:
                instance.audioFormat = "MP2";
                break;
            case 63:
                instance.audioFormat = "AAC";
                break;
        }
        broadcastMetadata(instance);
    }

    public final void playStationByIndex(int listPosition) {
        if (!this.active)
            return;
        if (paused)
            return;
        if (scanning) {
            // when scanning, disable/ignore play requests
            return;
        }
        if (listPosition == -1)
            return;
        final int count = this.stations.size();
        AppLog.log("DabThread/playStation: play station from list: " + (listPosition + 1) + "/" + count);

        // Positions past the end are logged and then ignored. With 5 stations, position 5 logs
        // "6/5" and plays nothing.
        if (listPosition <= count - 1) {
            final DabSubChannelInfo station = (DabSubChannelInfo) this.stations.get(listPosition);
            this.playStation(station);
        }
    }

    /**
     * Ignored while inactive, paused or scanning. Otherwise it switches playback to the given
     * station, with switching held true until the end.
     */
    public final void playStation(DabSubChannelInfo station) {
        if (!active)
            return;
        if (paused)
            return;
        if (scanning) {
            return;
        }

        serviceId = station.mSID;
        switching = true;

        // Cancels any pending message 23 before it may be rescheduled below, so only one is ever
        // queued from here.
        eventHandler.removeMessages(23);
        timeoutStart = 0;

        ready = false;
        startTime = 0;

        // Shuts down a live PCM thread by flagging it stopped, unregistering its preference
        // listener and waiting up to 2000 ms; an interrupt just ends the wait early.
        if (pcmThread == null || !pcmThread.isAlive()) {
        } else {
            pcmThread.stopped = true;
            SettingsListener prefsListener = pcmThread.prefsListener;
            if (prefsListener != null) {
                ((SharedPreferences) AppSettings.store.prefs).unregisterOnSharedPreferenceChangeListener(prefsListener);
            }
            AppLog.log("PcmThread/exit: about to exit");
            int timeout = 2000;

            try {
                pcmThread.join(timeout);
            } catch (InterruptedException e) {
            }
        }

        pcmThread = null;
        currentStation = station;
        // If the station is not in the current list this gives -1, which broadcastMetadata reports
        // as id -1.
        stationIndex = stations.indexOf(station);

        playing = true;
        radioService = station.getRadioServiceDab();
        // When this returns false, message 23 is scheduled 6000 ms later and
        // updateServiceFollowing builds the alternatives list instead of the enabled label.
        serviceFollowing = this.radio.setHardwareServiceFollowing(AppSettings.store.getBoolean("serviceFollowing"));
        if (!serviceFollowing) {
            eventHandler.sendEmptyMessageDelayed(23, 6000);
        }
        // The service is started before the new PCM thread is created from it.
        radio.startRadioService(radioService);

        AppLog.log("DabThread/playStation: station=" + station.toString());
        pcmThread = new PcmPlaybackThread(radioService);
        pcmThread.start();

        updateMetadata();

        radioService.subscribe(dataListener);
        radioService.subscribe(eventListener);

        updateServiceFollowing();

        switching = false;
    }

    /**
     * When hardware following is on, the status shows the enabled label followed by the setting as
     * 1 or 0. Otherwise alternatives for the current ECC, SID and frequency are read from the
     * database. Each linkage on another frequency becomes one line of the status text.
     */
    public final void updateServiceFollowing() {
        if (serviceFollowing) {
            hasAlternatives = false;

            String sfLabel = context.getString(R.string.hw_sf_enabled);
            String value = sfLabel + " " + (AppSettings.store.getBoolean("serviceFollowing") ? "1" : "0");

            PlaybackMessage message = PlaybackMessage.getInstance();
            message.statusText = value;
            broadcastMetadata(message);
        } else {
            hasAlternatives = false;

            StringBuilder builder = new StringBuilder();
            // Requires currentStation to be set, which playStation does before calling here.
            int currentSid = this.currentStation.mSID;
            int currentFreq = this.currentStation.mFreq;

            ArrayList freqList = new ArrayList();
            ArrayList eidList = new ArrayList();
            ArrayList altSidList = new ArrayList();

            ArrayList links = this.database.getSidAlternatives(this.currentStation.mECC, currentSid, currentFreq);

            if (!links.isEmpty()) {
                int size = links.size();
                int i = 0;
                boolean first = true;
                while (i < size) {
                    Object l = links.get(i);
                    i++;
                    Linkage linkage = (Linkage) l;
                    int altFreq = linkage.frequency;
                    int type = linkage.linkType;
                    short eid = linkage.eid;
                    int altSid = linkage.sid;

                    // Linkages on the frequency already being received are skipped.
                    if (altFreq != currentFreq) {
                        // A linkage SID of 0 means the current SID.
                        int resolvedSid = altSid != 0 ? altSid : currentSid;

                        freqList.add(Integer.valueOf(altFreq));
                        eidList.add(Short.valueOf(eid));
                        altSidList.add(Integer.valueOf(resolvedSid));

                        if (!first) {
                            builder.append("\n");
                        }

                        String typeLabel;
                        // Link type 1 is shown as H and 2 as S; every other value is shown as I.
                        switch (type) {
                            case 1:
                                typeLabel = "H";
                                break;
                            case 2:
                                typeLabel = "S";
                                break;
                            default:
                                typeLabel = "I";
                        }

                        builder.append(typeLabel);
                        builder.append("[");
                        builder.append(ChannelLabels.labelFor(altFreq));
                        builder.append("/");
                        // The mask undoes sign extension of the short, so an eid of -1 prints
                        // FFFF. A line looks like H[label/1A2B->C3D4], and the arrow part appears
                        // only when the linked SID is non-zero and differs from the current one.
                        builder.append(String.format("%04X", Integer.valueOf(eid & 0xFFFF)));
                        if (altSid != 0 && altSid != currentSid) {
                            builder.append(String.format("->%04X", Integer.valueOf(altSid)));
                        }
                        builder.append("]");

                        // Only linkage types other than 2 mark the station as having alternatives.
                        if (type != 2) {
                            hasAlternatives = true;
                        }

                        first = false;
                    }
                }
            }

            AppLog.log("DabThread/prepareSfData: alternatives=" + builder.toString());

            String statusText = builder.toString();
            PlaybackMessage message = PlaybackMessage.getInstance();
            message.statusText = statusText;
            broadcastMetadata(message);
        }
    }

    /**
     * When there is no UI handler, neither the message nor the Intent is sent.
     */
    public final void broadcastMetadata(PlaybackMessage metadata) {
        Handler targetHandler;
        if (uiHandler == null) {
            return;
        } else {
            targetHandler = uiHandler;
        }
        // Dropping any queued message 100 means the UI handles only the latest snapshot. Each
        // message carries the same singleton object.
        targetHandler.removeMessages(100);
        Message msg = targetHandler.obtainMessage();
        msg.what = 100;
        msg.obj = metadata;
        targetHandler.sendMessage(msg);

        Intent intent = new Intent("com.android.music.metachanged");
        intent.putExtra("sender", "com.privilia.garberel");

        // A stationIndex of 0 is sent as id 1, and -1 stays -1.
        int trackNum = metadata.stationIndex != -1 ? metadata.stationIndex + 1 : -1;
        intent.putExtra("id", trackNum);
        intent.putExtra("num_stations", metadata.numStations);

        String artist = metadata.artist;
        intent.putExtra("artist", artist != null ? artist : "");

        String track = metadata.track;
        // The track falls back to the DLS text when track is null or empty.
        String trackValue = ("".equals(track != null ? track : "")) ? metadata.dls() : (metadata.track != null ? metadata.track : "");
        intent.putExtra("track", trackValue);

        String album = metadata.station;
        intent.putExtra("album", album != null ? album : "");

        String stationValue = metadata.station;
        intent.putExtra("station", stationValue != null ? stationValue : "");

        intent.putExtra("dls", metadata.dls());
        intent.putExtra("playing", metadata.playing);
        intent.putExtra("serviceid", metadata.serviceId);

        int freq = metadata.frequency;
        // Values above 99999999 are divided by 1000, so 227360000 is sent as 227360; smaller
        // values pass unchanged.
        if (freq > 99999999) {
            freq /= 1000;
        }
        intent.putExtra("frequency_khz", freq);
        String pty = metadata.pty;
        intent.putExtra("pty", pty != null ? pty : "");
        intent.putExtra("bitrate", metadata.bitrate);
        String ensemble = metadata.ensembleName;
        intent.putExtra("ensemble_name", ensemble != null ? ensemble : "");
        intent.putExtra("ensemble_id", (int) metadata.ensembleId);
        String sls = metadata.sls;
        intent.putExtra("sls", sls != null ? sls : "");
        String audioFormat = metadata.audioFormat;
        intent.putExtra("audio_format", audioFormat != null ? audioFormat : "");
        intent.putExtra("samplerate", metadata.sampleRate);

        context.sendBroadcast(intent);
    }

    /**
     * Sets audio state 203 on the PCM thread before the radio service is stopped. The thread is
     * then shut down the same way as in playStation. Playing is cleared, the singleton is marked
     * not playing and broadcast, and message 11 with arg1 -2 is posted.
     */
    public final void stopPlayback() {
        AppLog.log("DabThread/stopPlayback: stopping...");

        if (pcmThread != null) {
            pcmThread.setAudioState(203);
        }
        this.radio.stopRadioService(this.radioService);
        if (pcmThread == null || !pcmThread.isAlive()) {
        } else {
            pcmThread.stopped = true;
            SettingsListener prefsListener = pcmThread.prefsListener;
            if (prefsListener != null) {
                ((SharedPreferences) AppSettings.store.prefs).unregisterOnSharedPreferenceChangeListener(prefsListener);
            }
            AppLog.log("PcmThread/exit: about to exit");
            int timeout = 2000;
            try {
                pcmThread.join(timeout);
            } catch (InterruptedException e) {
            }
        }
        pcmThread = null;
        this.playing = false;
        PlaybackMessage message = PlaybackMessage.getInstance();
        if (message.playing) {
            message.playing = false;
            message.dirty = true;
        }
        broadcastMetadata(message);

        Handler handler = this.uiHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 11;
            msg.arg1 = -2;
            handler.sendMessage(msg);
        }
        this.quality = null;
    }

    /**
     * Looper.prepare must run before MessageHandler is created on this thread. Looper.loop then
     * blocks, so run returns only when the looper quits.
     */
    @Override
    public final void run() {
        AppLog.log("DabThread/run: dab thread run...");

        Looper.prepare();
        this.looper = Looper.myLooper();

        this.eventHandler = new MessageHandler(this);

        Looper.loop();
    }
}
