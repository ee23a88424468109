/*
 * Routes each message by handlerType. Type 2 binds a preference screen to its list, type 0 stamps
 * the caller's uid and pid into outgoing messages, and every other type drives a DabThread. For a
 * DabThread, handleMessage reads and writes the thread's shared flags (paused, active, scanning,
 * playing, ready), its service-following state (triedFrequencies, linkHome, switchTarget) and its
 * database. Init (what 2) initialises the radio with the USB device and attaches the tuner.
 * De-init (what 5) closes the database, drops uiHandler and quits the looper, so no message is
 * handled after it. Results return to the UI through uiHandler messages.
 */
package app.dab.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;

import com.privilia.garberel.dab.DabSubChannelInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.dab.DabDatabase;
import app.dab.DabThread;
import app.dab.Linkage;
import app.dab.LogoManager;
import app.dab.LogoMode;
import app.dab.PcmPlaybackThread;
import app.dab2.ChannelLabels;
import garberel.logo.LogoTask;
import util.AppLog;

import org.omri.radio.impl.RadioImpl;
import org.omri.radio.impl.TunerUsbImpl;
import org.omri.tuner.TunerType;

/**
 * The DAB thread's command handler (type 3): init, scan and logo download, de-init, play,
 * service following, presets and the audio state all arrive here as messages.
 */
public final class MessageHandler extends Handler {
    /**
     * Chosen once in the constructor; it picks the branch in both handleMessage and
     * sendMessageAtTime.
     */
    public final int handlerType;
    /**
     * Cast in handleMessage according to handlerType; the no-argument constructor leaves it null.
     */
    public Object target;

    /**
     * On this handler's own looper thread the task runs at once, so it finishes before the caller
     * continues. From any other thread it is queued with post and runs after the messages already
     * waiting.
     */
    public void runOnLooper(Runnable runnable) {
        if (Thread.currentThread() == getLooper().getThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * Dispatches on handlerType first and only then on message.what, so one class serves several
     * kinds of owner.
     */
    @Override
    public final void handleMessage(Message message) {
        switch (handlerType) {
            case 2:
                // Only what 1 is handled for a preference fragment; any other what is consumed
                // silently.
                if (message.what == 1) {
                    PreferenceFragmentCompat loader = (PreferenceFragmentCompat) target;
                    PreferenceGroup root = loader.getPreferenceScreen();
                    // A null screen means no preferences have been set yet, so nothing is bound.
                    if (root != null) {
                        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(root);
                        loader.getListView().setAdapter(adapter);
                        // onAttached is called only after the new adapter is set on the list view.
                        root.onAttached();
                    }
                }
                return;
            // Every type except 2 lands here, type 0 included.
            default: {
                DabThread dabThread = (DabThread) target;
                switch (message.what) {
                    case 2: {
                        // paused is set by de-init below; once it is true, init requests are
                        // ignored.
                        if (!dabThread.paused) {
                            RadioImpl radio = dabThread.radio;
                            if (dabThread.active) {
                                AppLog.debug("DabThread/dabInit: already initialized");
                                // An init that arrives while a scan is running neither sends nor
                                // changes anything.
                                if (!dabThread.scanning) {
                                    dabThread.sendState();
                                }
                            } else {
                                AppLog.debug("DabThread/dabInit: starting...");
                                UsbDevice device = dabThread.usbDevice.device;
                                radio.initializeWithUsb(dabThread.context, device);
                                // Takes the first DAB tuner the radio reports. An empty list
                                // throws IndexOutOfBoundsException here, before active is set, so
                                // a later init starts over.
                                TunerUsbImpl tuner = (TunerUsbImpl) radio.getAvailableTuners(TunerType.TUNER_TYPE_DAB).get(0);
                                dabThread.tuner = tuner;
                                // The scanner is subscribed to the tuner so that it receives the
                                // tuner's events.
                                tuner.subscribe(dabThread.scanner);
                                AppLog.debug("DabThread/dabInit: done. tuner attached to device: " + dabThread.tuner.getUsbDevice().getDeviceName());
                                // Set only after the tuner is attached, so an exception thrown
                                // earlier leaves the radio marked as not initialised.
                                dabThread.active = true;
                                // The player learns the state: the list, then message 19.
                                dabThread.sendState();
                            }
                        }
                        return;
                    }
                    case 3: {
                        // obj carries the LogoMode. LOGO starts a logo download; every other mode
                        // starts a service scan.
                        LogoMode logoMode = (LogoMode) message.obj;
                        if (logoMode == LogoMode.LOGO) {
                            LogoManager currentManager = dabThread.logoManager;
                            if (currentManager != null) {
                                // a logo download still running only gets its progress refreshed
                                Iterator keys = currentManager.statuses.keySet().iterator();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    AppLog.debug(key + " has status " + currentManager.statuses.get(key));
                                    if ("RUNNING".equals(currentManager.statuses.get(key))) {
                                        currentManager.notifyProgress(0);
                                        return;
                                    }
                                }
                            }
                            // Builds the home linkages as a map from SID to the set of link_type 0
                            // rows, joining each SID with its ensemble's frequency on eid and ecc.
                            DabDatabase dbHelper = dabThread.database;
                            HashMap<Integer, HashSet<Linkage>> homeLinkages = new HashMap<>();
                            // The query runs under the helper's lock. After de-init has closed the
                            // database the query is skipped and the map stays empty.
                            synchronized (dbHelper) {
                                if (dbHelper.database.isOpen()) {
                                    // The cursor is closed by try-with-resources. An exception is
                                    // only logged, and the rows already read stay in the map.
                                    try (Cursor cursor = dbHelper.database.rawQuery("SELECT s.sid, s.eid, e.freq FROM sid s INNER JOIN eid e ON s.eid = e.eid AND s.ecc = e.ecc WHERE s.link_type = 0", null)) {
                                        if (cursor != null && cursor.moveToFirst()) {
                                            int sidColumn = cursor.getColumnIndexOrThrow("sid");
                                            int eidColumn = cursor.getColumnIndexOrThrow("eid");
                                            int freqColumn = cursor.getColumnIndexOrThrow("freq");
                                            do {
                                                int sid = cursor.getInt(sidColumn);
                                                int eid = cursor.getInt(eidColumn);
                                                int freq = cursor.getInt(freqColumn);
                                                Linkage linkage = new Linkage((short) eid, freq, 0, sid);
                                                // Rows are grouped by SID. A service found on two
                                                // ensembles, for example, gives one set holding two
                                                // Linkage entries.
                                                if (!homeLinkages.containsKey(sid)) {
                                                    homeLinkages.put(sid, new HashSet<>());
                                                }
                                                homeLinkages.get(sid).add(linkage);
                                            } while (cursor.moveToNext());
                                        }
                                    } catch (Exception e) {
                                        AppLog.error("DatabaseHelper/getAllImplicitLinkages error: " + e.getMessage());
                                    }
                                }
                            }
                            // A fresh manager replaces any earlier one, including a finished one,
                            // before the network check.
                            LogoManager manager = new LogoManager(dabThread.context);
                            dabThread.logoManager = manager;
                            ArrayList<DabSubChannelInfo> serviceList = dabThread.stations;
                            Context ctx = manager.context;
                            // The network counts as ready only if the connectivity service exists,
                            // the active network reports capabilities, and those include INTERNET.
                            // Any exception counts as not ready.
                            boolean networkReady = true;
                            try {
                                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                                if (cm == null) {
                                    networkReady = false;
                                } else {
                                    Network activeNetwork = cm.getActiveNetwork();
                                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                                    if (capabilities == null) {
                                        networkReady = false;
                                    } else if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                        networkReady = false;
                                    }
                                }
                            } catch (Exception e) {
                                networkReady = false;
                            }
                            if (networkReady) {
                                // Logos and pending URLs are cleared before the task starts, so
                                // the new download does not mix with earlier results.
                                manager.logos.clear();
                                manager.pendingUrls.clear();
                                // The download runs on its own thread with the station list and
                                // the home linkages, so this looper is not blocked.
                                new Thread(new LogoTask(manager, serviceList, homeLinkages, 3)).start();
                            } else {
                                // With no network, progress 900 is reported and no task starts.
                                manager.notifyProgress(900);
                            }
                        } else {
                            // Set before the lock is taken. While scanning is true, init skips
                            // sendState and service following makes no switch.
                            dabThread.scanning = true;
                            synchronized (dabThread.lock) {
                                AppLog.debug("DabThread/scan: type=" + logoMode);
                                // Ordinal 0 keeps favourite services (fav not 0) and clears
                                // linkages with the argument 2. Ordinal 1 deletes every service
                                // and clears linkages with null. Any other ordinal leaves the
                                // database as it is.
                                int ordinal = logoMode.ordinal();
                                if (ordinal == 0) {
                                    DabDatabase dbHelper = dabThread.database;
                                    AppLog.debug("DatabaseHelper: delete non-favorites from SQL table service");
                                    dbHelper.database.execSQL("DELETE FROM service WHERE fav=0");
                                    dabThread.database.clearLinkages(2);
                                } else if (ordinal == 1) {
                                    dabThread.database.database.execSQL("DELETE FROM service");
                                    dabThread.database.clearLinkages(null);
                                }
                                // The station list is emptied under the lock before the scan
                                // starts, so the scan fills an empty list.
                                dabThread.stations.clear();
                                dabThread.radio.startRadioServiceScan();
                            }
                        }
                        return;
                    }
                    case 5: {
                        AppLog.debug("DabThread/handleMessage: received MSGTYPE_DAB_DEINIT");
                        // Set first, so init, play and toggle messages that are still queued or
                        // sent later are ignored.
                        dabThread.paused = true;
                        AppLog.debug("DabThread/deInit: starting...");
                        // Playback stops before the radio is de-initialised; the database is
                        // closed only after that.
                        dabThread.stopPlayback();
                        RadioImpl radio = dabThread.radio;
                        if (radio != null) {
                            radio.deInitialize();
                        }
                        dabThread.active = false;
                        dabThread.database.database.close();
                        AppLog.debug("DatabaseHelper: close db");
                        // uiHandler is null from here on, so any branch here that sends to the UI
                        // must not run after de-init.
                        dabThread.uiHandler = null;
                        // Looper.quit drops the messages still queued without handling them. The
                        // looper field is then cleared.
                        dabThread.looper.quit();
                        dabThread.looper = null;
                        AppLog.debug("DabThread/handleMessage: looper quit");
                        return;
                    }
                    case 6: {
                        if (!dabThread.paused) {
                            // arg1 is the index of the station to play.
                            dabThread.playStationByIndex(message.arg1);
                        }
                        return;
                    }
                    case 23: {
                        AppLog.debug("DabThread/handleMessage: received MSGTYPE_START_SERVICE_FOLLOWING");
                        synchronized (dabThread.lock) {
                            AppLog.debug("DabThread/execSf: Service Following requested");
                            // Following runs only if alternatives exist, following is not already
                            // active and a current station is known. Otherwise ready is cleared.
                            if (dabThread.hasAlternatives && !dabThread.serviceFollowing && dabThread.currentStation != null) {
                                // Because ready is set just above, the check below depends only on
                                // paused.
                                dabThread.ready = true;
                                DabSubChannelInfo current = dabThread.currentStation;
                                byte ecc = current.mECC;
                                int sid = current.mSID;
                                int freq = current.mFreq;
                                short eid = current.mEID;
                                if (dabThread.ready && !dabThread.paused) {
                                    // Each message makes at most one switch attempt. triedFrequencies
                                    // holds the frequencies already tried in the current circle,
                                    // and linkHome is the linkage where that circle began.
                                    ArrayList<Linkage> alternatives = dabThread.database.getSidAlternatives(ecc, sid, freq);
                                    if (!alternatives.isEmpty()) {
                                        AppLog.debug("SF_LOG: Starting Linkage Report for SID ".concat(String.format("%04X", Integer.valueOf(sid))));
                                        for (Linkage alt : alternatives) {
                                            String freqName = ChannelLabels.labelFor(alt.frequency);
                                            // EID and SID are masked with 0xFFFF so that they
                                            // print unsigned. Link type 1 is shown as H, 2 as S
                                            // and anything else as I.
                                            Object[] logArgs = {freqName, alt.frequency, alt.eid & 0xFFFF, alt.sid & 0xFFFF, alt.linkType == 1 ? "H" : alt.linkType == 2 ? "S" : "I", alt.linkType};
                                            String logLine = String.format("Target -> Freq: %s (%d) | EID: %04X | SID: %04X | Type: %s | LinkType: %d", logArgs);
                                            AppLog.debug("SF_LOG: " + logLine);
                                        }
                                        // is the home linkage of the current circle among the alternatives?
                                        boolean homeInAlternatives = false;
                                        // Only frequency and SID are compared; the EID is ignored.
                                        if (dabThread.linkHome != null) {
                                            for (Linkage alt : alternatives) {
                                                if (alt.frequency == dabThread.linkHome.frequency && alt.sid == dabThread.linkHome.sid) {
                                                    homeInAlternatives = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // A new circle starts when nothing has been tried yet or
                                        // the home linkage is not among the alternatives, for
                                        // example after tuning to another service. The current
                                        // station becomes home, and its frequency is the only one
                                        // tried.
                                        if (dabThread.triedFrequencies.isEmpty() || !homeInAlternatives) {
                                            dabThread.triedFrequencies.clear();
                                            dabThread.linkHome = new Linkage(eid, freq, 0, sid);
                                            dabThread.triedFrequencies.add(freq);
                                        } else {
                                            boolean untriedLeft = false;
                                            // As in the selection below, a type 2 linkage is never
                                            // tried, so it does not keep the circle going.
                                            for (Linkage alt : alternatives) {
                                                if (alt.linkType != 2 && !dabThread.triedFrequencies.contains(alt.frequency)) {
                                                    untriedLeft = true;
                                                    break;
                                                }
                                            }
                                            // Untried candidates remain, so the current frequency
                                            // is marked as tried and the circle goes on.
                                            if (untriedLeft) {
                                                dabThread.triedFrequencies.add(freq);
                                            } else {
                                                // Example: home is A, and B and C are tried in turn.
                                                // From C nothing is left untried, so the tried set
                                                // is cleared, A goes to the front and is picked
                                                // next, and the tried set becomes {A}.
                                                AppLog.debug("DabThread/execSf: All alternatives exhausted. Resetting circle via linkHome.");
                                                dabThread.triedFrequencies.clear();
                                                alternatives.add(0, dabThread.linkHome);
                                                AppLog.debug("DabThread/execSf: Restarting circle. " + ChannelLabels.labelFor(dabThread.linkHome.frequency) + " moved to TOP.");
                                            }
                                        }
                                        // The first untried candidate that is not type 2 wins. It
                                        // is recorded as tried even when no switch follows.
                                        for (Linkage alt : alternatives) {
                                            if (alt.linkType == 2) {
                                                continue;
                                            }
                                            int altFreq = alt.frequency;
                                            if (!dabThread.triedFrequencies.contains(altFreq)) {
                                                dabThread.triedFrequencies.add(altFreq);
                                                // While a scan runs or ready is false, no switch is
                                                // made; ready is cleared and the frequency stays
                                                // tried.
                                                if (dabThread.ready && !dabThread.scanning) {
                                                    // The target is a copy of the current station with
                                                    // the candidate's frequency, EID and SID, and
                                                    // bitrate reset to 0.
                                                    DabSubChannelInfo copy = new DabSubChannelInfo(dabThread.currentStation);
                                                    dabThread.switchTarget = copy;
                                                    copy.mFreq = altFreq;
                                                    copy.mEID = alt.eid;
                                                    copy.mSID = alt.sid;
                                                    copy.mBitrate = 0;
                                                    Object[] switchArgs = {ChannelLabels.labelFor(altFreq), Integer.valueOf(alt.sid), Short.valueOf(alt.eid)};
                                                    String switchMsg = String.format("DabThread/execSf: Attempting Switch -> %s (SID %04X, EID %04X)", switchArgs);
                                                    AppLog.debug(switchMsg);
                                                    // The UI is told with what 23 before playback of the
                                                    // target starts.
                                                    Message switchMessage = dabThread.uiHandler.obtainMessage();
                                                    switchMessage.what = 23;
                                                    dabThread.uiHandler.sendMessage(switchMessage);
                                                    dabThread.playStation(dabThread.switchTarget);
                                                    return;
                                                }
                                                dabThread.ready = false;
                                                return;
                                            }
                                        }
                                        // Every candidate has been tried or is type 2, so no
                                        // switch is made this time.
                                        dabThread.ready = false;
                                    } else {
                                        AppLog.warn(String.format("DabThread/execSf: No topology data for SID 0x%04X", Integer.valueOf(sid)));
                                        dabThread.ready = false;
                                    }
                                }
                            } else {
                                AppLog.debug("DabThread/execSf: SF not possible, handled by hardware, or station info missing. Aborting.");
                                dabThread.ready = false;
                            }
                        }
                        return;
                    }
                    case 30: {
                        // arg1 is the favourite slot stored in the fav column, and obj is the
                        // station that should hold that slot.
                        DabDatabase favDb = dabThread.database;
                        DabSubChannelInfo stationToUpdate = (DabSubChannelInfo) message.obj;
                        int position = message.arg1;
                        synchronized (favDb) {
                            if (favDb.database.isOpen()) {
                                // Inside one transaction, whichever row holds the slot gives it
                                // up, then the lowest _id row with this SID and ECC takes it. For
                                // slot 3 moving from X to Y, X's fav becomes 0 and Y's becomes 3.
                                favDb.database.beginTransaction();
                                try {
                                    ContentValues cleared = new ContentValues();
                                    cleared.put("fav", Integer.valueOf(0));
                                    favDb.database.update("service", cleared, "fav=?", new String[]{String.valueOf(position)});
                                    // The ECC is masked with 0xff so that it matches the unsigned
                                    // value stored in the table.
                                    String[] serviceKey = {String.valueOf(stationToUpdate.mSID), String.valueOf(stationToUpdate.mECC & 0xff)};
                                    int rowId;
                                    try (Cursor cursor = favDb.database.rawQuery("SELECT MIN(_id) FROM service WHERE sid=? AND ecc=?", serviceKey)) {
                                        if (cursor != null && cursor.moveToFirst()) {
                                            rowId = cursor.getInt(0);
                                        } else {
                                            // With no result row, rowId is -1, so the update is
                                            // aimed at _id -1; the log reports how many rows
                                            // changed.
                                            rowId = -1;
                                        }
                                    }
                                    ContentValues favValues = new ContentValues();
                                    favValues.put("fav", Integer.valueOf(position));
                                    int rowsUpdated = favDb.database.update("service", favValues, "_id=?", new String[]{String.valueOf(rowId)});
                                    AppLog.debug("DatabaseHelper: updateFav " + stationToUpdate.mLabel + " to pos " + position + " (rows updated: " + rowsUpdated + ")");
                                    // Reached only when no exception was thrown. Otherwise
                                    // endTransaction rolls back both updates.
                                    favDb.database.setTransactionSuccessful();
                                } finally {
                                    favDb.database.endTransaction();
                                }
                            }
                        }
                    }
                    // fall through: the refreshed favourites list goes to the UI
                    case 31: {
                        // The whole favourites list is sent as what 200. What 31 alone only
                        // resends it, and what 30 arrives here after its update, or even when the
                        // database was closed.
                        Message msg = dabThread.uiHandler.obtainMessage();
                        msg.what = 200;
                        msg.obj = dabThread.database.getFavouriteServices();
                        dabThread.uiHandler.sendMessage(msg);
                        return;
                    }
                    case 34: {
                        // arg1 is passed to the playback thread as the audio state. Without a
                        // playback thread it is dropped.
                        PcmPlaybackThread playbackThread = dabThread.pcmThread;
                        if (playbackThread != null) {
                            playbackThread.setAudioState(message.arg1);
                        }
                        return;
                    }
                    case 35: {
                        // Toggles: stops when playing, otherwise plays the station at
                        // stationIndex. Ignored while paused.
                        if (!dabThread.paused) {
                            if (dabThread.playing) {
                                dabThread.stopPlayback();
                                return;
                            }
                            dabThread.playStationByIndex(dabThread.stationIndex);
                        }
                        return;
                    }
                    case 36: {
                        // Starts playback only; it does nothing if something is already playing or
                        // the thread is paused.
                        if (!dabThread.paused && !dabThread.playing) {
                            dabThread.playStationByIndex(dabThread.stationIndex);
                        }
                        return;
                    }
                    case 37:
                        // Stops playback even while paused.
                        dabThread.stopPlayback();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        switch (this.handlerType) {
            case 0:
                // getData creates an empty Bundle when the message has none. The class loader is
                // set so that media browser types inside it can be unparcelled later.
                Bundle data = msg.getData();
                data.setClassLoader(MediaBrowserCompat.class.getClassLoader());
                // Binder reports the process of the IPC call being handled, or this process when
                // there is none. The uid is always stored.
                int uid = Binder.getCallingUid();
                data.putInt("data_calling_uid", uid);
                int pid = Binder.getCallingPid();
                // A positive pid is stored. Otherwise a pid already in the bundle is kept, and -1
                // is written only when none is present.
                if (pid > 0) {
                    data.putInt("data_calling_pid", pid);
                } else if (!data.containsKey("data_calling_pid")) {
                    data.putInt("data_calling_pid", -1);
                }
                // The usual send and post methods pass through here, so every message they queue
                // gets the stamp.
                return super.sendMessageAtTime(msg, uptimeMillis);
            default:
                return super.sendMessageAtTime(msg, uptimeMillis);
        }
    }

    /**
     * Uses the calling thread's looper, with type 0 and no target.
     */
    public MessageHandler() {
        super();
        handlerType = 0;
    }

    /**
     * target must match handlerType: a PreferenceFragmentCompat for 2, a DabThread otherwise. A mismatch fails with a ClassCastException in handleMessage.
     */
    public MessageHandler(Object owner, Looper looper, int type) {
        // The given looper decides which thread handleMessage runs on.
        super(looper);
        handlerType = type;
        target = owner;
    }

    /**
     * The DabThread's looper must be non-null; de-init sets it to null.
     */
    public MessageHandler(DabThread dabThread) {
        super(dabThread.looper);
        handlerType = 3;
        target = dabThread;
    }
}
