package app.dab;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.privilia.garberel.dab.DabSubChannelInfo;

import java.util.ArrayList;

import garberel.logo.LogoTask;
import util.AppLog;

import org.omri.radioservice.RadioServiceDab;
import org.omri.tuner.ReceptionQuality;
import org.omri.tuner.Tuner;
import org.omri.tuner.TunerListener;

/**
 * Listens to the tuner for the DAB thread: a scan's progress goes to the player's progress
 * dialog (message 0), each service found goes into the database, and the end of the scan sends the
 * new list (1), the presets (200) and the end (99). The reception of the playing service updates
 * the signal icon (11) and decides whether service following switches it (23).
 */
public final class ChannelScanner implements TunerListener {
    public final DabThread core;
    /** Services found by the running scan. */
    public int found;

    public ChannelScanner(DabThread core) {
        this.core = core;
    }

    @Override
    public void tunerScanProgress(Tuner tuner, int percent, int frequencyKhz) {
        Handler ui = core.uiHandler;
        if (ui == null) {
            return;
        }
        Message msg = ui.obtainMessage(0);
        Bundle data = new Bundle();
        data.putInt("percentScanned", percent);
        data.putInt("freq", frequencyKhz);
        data.putInt("found", found);
        msg.setData(data);
        ui.sendMessage(msg);
    }

    /**
     * Stores a found service on the DAB thread. A station already in the list (a kept preset) is
     * updated in place and keeps its slot; any other is inserted.
     */
    @Override
    public void tunerScanServiceFound(Tuner tuner, final RadioServiceDab service) {
        found++;
        core.eventHandler.post(() -> {
            DabSubChannelInfo info = new DabSubChannelInfo();
            info.mLabel = service.getServiceLabel();
            info.mSID = service.getServiceId();
            info.mECC = service.getEnsembleEcc();
            info.mEID = service.getEnsembleId();
            info.mFreq = service.getEnsembleFrequency();
            info.mEnsembleLabel = service.getEnsembleLabel();
            info.mBitrate = service.getBitrate();
            info.mType = (byte) service.getServiceType();
            info.mGenre = "";
            long existing = -1L;
            for (Object o : core.database.getAllServices()) {
                DabSubChannelInfo known = (DabSubChannelInfo) o;
                if (known.mSID == info.mSID && known.mECC == info.mECC) {
                    existing = known.mId;
                    break;
                }
            }
            AppLog.debug("ChannelScanner/serviceFound: " + info);
            if (existing != -1L) {
                core.database.updateIfNewFreq(existing, info);
            } else {
                core.database.insertService(info);
            }
        });
    }

    /**
     * Ends the scan on the DAB thread: the implicit linkages of the new list are stored, the
     * thread takes the list, and the player gets it with the presets and the end of the scan.
     */
    @Override
    public void tunerScanFinished(Tuner tuner) {
        core.eventHandler.post(() -> {
            AppLog.debug("ChannelScanner/scanFinished: found=" + found);
            found = 0;
            core.database.restoreImplicitLinkages();
            ArrayList stations = core.database.getAllServices();
            core.stations = stations;
            core.scanning = false;
            Handler ui = core.uiHandler;
            if (ui == null) {
                return;
            }
            Message list = ui.obtainMessage(1);
            list.arg1 = stations.size();
            list.obj = stations;
            ui.sendMessage(list);
            // The presets go even when none is left (a full scan drops them all), so the preset
            // pages do not keep stations the list no longer has.
            ui.sendMessage(ui.obtainMessage(200, core.database.getFavouriteServices()));
            ui.sendEmptyMessage(99);
        });
    }

    @Override
    public void tunerReceptionStatistics(Tuner tuner, boolean rfLock, ReceptionQuality quality) {
        new LogoTask(this, tuner, rfLock, quality).run();
    }

    /**
     * Keeps the reception quality on the DAB thread and shows it on the signal icon. It also decides
     * the timed service following (message 23, which playStation queues 6 s after a switch while the
     * tuner does no following of its own): while the playing station is received, a pending message
     * is dropped, so a station that plays stays; once it is not received (no signal, or its
     * frequency without it), timeoutStart marks when, and a message is queued for 6 s later unless
     * one is pending.
     */
    public static void handleQuality(ChannelScanner monitor, ReceptionQuality quality) {
        DabThread core = monitor.core;
        core.quality = quality;
        if (core.playing && !core.serviceFollowing) {
            if (quality != ReceptionQuality.NO_SIGNAL && quality != ReceptionQuality.STATION_NOT_FOUND) {
                core.timeoutStart = 0;
                core.eventHandler.removeMessages(23);
            } else if (core.timeoutStart == 0) {
                core.timeoutStart = SystemClock.uptimeMillis();
                if (!core.eventHandler.hasMessages(23)) {
                    core.eventHandler.sendEmptyMessageDelayed(23, 6000);
                }
            }
        }
        Handler ui = core.uiHandler;
        if (ui != null) {
            Message msg = ui.obtainMessage(11);
            msg.arg1 = 0;
            msg.obj = quality;
            ui.sendMessage(msg);
        }
    }
}
