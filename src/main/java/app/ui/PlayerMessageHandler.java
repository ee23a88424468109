/*
 * Dispatches messages either for dialog buttons or for the player screen, chosen by mode. The
 * no-argument constructor gives mode 0 on the current thread's looper and leaves activityRef for
 * the caller to assign. The PlayerActivity constructor binds to the main looper and holds the
 * activity weakly, so messages that arrive after the activity is collected are dropped. Mode 1
 * cases read and write the activity's shared fields (stations, stationCount, currentIndex,
 * presetList, playingPreset, dlsText) and then refresh its navigation, slideshow and preset
 * adapters. Play, toggle and stop requests go on to the activity's dabHandler as codes 36, 35 and
 * 37.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.dab.AudioStateSnapshot;
import app.dab.PlaybackMessage;
import app.dab.StationSnapshot;
import app.dab.ui.FilterPredicate;
import app.dab.ui.MessageDialog;
import app.dab2.ChannelLabels;
import util.AppLog;

import org.omri.tuner.ReceptionQuality;

public final class PlayerMessageHandler extends Handler {
    /**
     * In mode 0 this holds the dialog given to button listeners, and in mode 1 the PlayerActivity.
     * Being weak, it does not keep either alive.
     */
    public WeakReference activityRef;
    public final int mode;

    @Override //Handler
    public final void handleMessage(Message msg) {
        // Any mode other than 0 is treated as the activity mode.
        switch(mode){
            // Mode 0: dialog button messages, the reference holds the dialog
            case 0:
                // The button constants are -1, -3 and -2, so they never clash with code 1. The
                // listener receives whatever activityRef holds, which is null if it was never set
                // or was collected.
                switch (msg.what) {
                    // A dialog button: msg.obj must be the listener, and msg.what is passed on as
                    // "which".
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_POSITIVE:
                        ((DialogInterface.OnClickListener) msg.obj).onClick((DialogInterface) activityRef.get(), msg.what);
                        return;
                    // Code 1 dismisses the dialog carried in msg.obj, not the one in activityRef.
                    // Any other code is ignored.
                    case 1:
                        ((DialogInterface) msg.obj).dismiss();
                        return;
                    default:
                }
                return;

            // Mode 1: messages for the player activity
            default:
                final PlayerActivity activity = (PlayerActivity) activityRef.get();
                // A collected activity drops the message, whatever its code.
                if (activity == null) {
                    return;
                }
                // Handler's own handleMessage does nothing, so this call has no effect on the
                // dispatch below.
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // Scan progress: the title shows percentScanned, and the message shows the
                        // frequency currently being scanned or the number of the station found.
                        String scanTitle = String.format(activity.getString(R.string.ScanningPercent), msg.getData().getInt("percentScanned"));
                        activity.connectingDialog.setTitle(scanTitle);
                        int freq = msg.getData().getInt("freq");
                        int index = msg.getData().getInt("found");
                        String frequencyText = "";
                        // Bundle.getInt returns 0 for a missing key. So with no "freq" the
                        // "#index" form is used, a missing "found" gives "#0", and freq 0 with
                        // found -1 leaves the message empty.
                        if (freq != 0) {
                            String channelName = (String) ChannelLabels.labels.get(freq, "");
                            if (channelName.length() == 0) {
                                AppLog.debug("no channel name for " + freq + "kHz");
                            }
                            // freq is split into MHz and a zero-padded kHz part, e.g. 180064
                            // becomes " - 180,064 MHz" after the channel label. With no label, the
                            // text starts with " - ".
                            frequencyText = channelName.concat(String.format(" - %d,%03d MHz",
                                    Integer.valueOf(freq / 1000), Integer.valueOf(freq % 1000)));
                        } else if (index != -1) {
                            frequencyText = "#" + index;
                        }
                        activity.connectingDialog.setMessage(frequencyText);
                        activity.connectingDialog.show();
                        return;
                    case 1:
                        // A new station list is copied while holding the activity's lock. A null
                        // or empty list is ignored, so the previous stations stay.
                        List<DabSubChannelInfo> newStations = (List) msg.obj;
                        synchronized (activity) {
                            if (newStations != null && !newStations.isEmpty()) {
                                activity.stations = new ArrayList<>(newStations);
                                int size = activity.stations.size();
                                activity.stationCount = size;
                                if (size > 0) {
                                    activity.stationNav.setStations(activity.stations);
                                    if (activity.stations != null) {
                                        activity.slideshowAdapter.items = activity.stations;
                                        activity.slideshowAdapter.notifyDataSetChanged();
                                    }
                                    // currentIndex is not reset here, so the page for the old
                                    // index is reselected in the new list.
                                    activity.selectStationPage(activity.currentIndex);
                                    activity.presetPagerAdapter.presetAdapter.presets = activity.stations;
                                    activity.presetPagerAdapter.presetAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return;
                    case 2:
                        // Logo download progress, or the internet hint when the download stopped.
                        AudioStateSnapshot progress = (AudioStateSnapshot) msg.obj;
                        // A stopped download only shows the internet hint and skips logo progress.
                        if (progress.stopped) {
                            MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.InternetConnection));
                            dialog.setMessage(activity.getString(R.string.InternetHint));
                            dialog.setPositiveButton(dialog.activity.getString(R.string.ok));
                            dialog.show();
                            return;
                        }
                        String progressTitle;
                        // Percent is done*100/total, e.g. 3 of 12 gives 25. A total of 0 is
                        // shown as 0% instead of dividing by zero.
                        if (progress.total != 0) {
                            progressTitle = String.format(activity.getString(R.string.logo_downloading), Integer.valueOf((progress.done * 100) / progress.total));

                        } else {
                            progressTitle = String.format(activity.getString(R.string.logo_downloading), 0);
                        }
                        activity.connectingDialog.setTitle(progressTitle);
                        activity.connectingDialog.setMessage(String.format(activity.getString(R.string.logo_downloading_msg), Integer.valueOf(progress.done), Integer.valueOf(progress.total), Integer.valueOf(progress.found)));
                        activity.connectingDialog.show();
                        // When done reaches total, the dialog closes and the station views are
                        // rebuilt, including the preset pager itself. With 0 of 0, the dialog
                        // shows 0% and is then dismissed at once.
                        if (progress.total == progress.done) {
                            activity.connectingDialog.dismissAndClearMessage();
                            activity.stationNav.setStations(activity.stations);
                            if (activity.stations != null) {
                                activity.slideshowAdapter.items = activity.stations;
                                activity.slideshowAdapter.notifyDataSetChanged();
                            }
                            activity.selectStationPage(activity.currentIndex);
                            activity.presetPagerAdapter.presetAdapter.presets = activity.stations;
                            activity.presetPagerAdapter.presetAdapter.notifyDataSetChanged();
                            activity.presetPagerAdapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    case 3:
                        // Result codes come in pairs: 101 and 201 are import successes, 102, 202
                        // and 302 append msg.obj to an error text, and 301 appends msg.obj to the
                        // export success text. An unknown code shows a dialog with empty title and
                        // text.
                        int resultCode = msg.arg1;
                        String title = "";
                        String text = "";
                        boolean refresh = false;
                        if (resultCode == 101) {
                            title = activity.getString(R.string.ImportLogoPack);
                            // For a logo pack import, arg2 is the count put into the success text.
                            text = String.format(activity.getString(R.string.ImportxLogoSuccess), Integer.valueOf(msg.arg2));
                            refresh = true;
                        } else if (resultCode == 102) {
                            title = activity.getString(R.string.ImportLogoPack);
                            text = activity.getString(R.string.ErrorOccured) + "\n\n" + msg.obj;
                        } else if (resultCode == 201) {
                            title = activity.getString(R.string.ImportLogo);
                            text = activity.getString(R.string.ImportLogoSuccess);
                            refresh = true;
                        } else if (resultCode == 202) {
                            title = activity.getString(R.string.ImportLogo);
                            text = activity.getString(R.string.ErrorOccured) + "\n\n" + msg.obj;
                        } else if (resultCode == 301) {
                            title = activity.getString(R.string.ExportLogoPack);
                            text = String.format(activity.getString(R.string.ExportLogoPackSuccess), "DABdream") + "\n\n" + msg.obj;
                        } else if (resultCode == 302) {
                            title = activity.getString(R.string.ExportLogoPack);
                            text = activity.getString(R.string.ErrorOccured) + "\n\n" + msg.obj;
                        }
                        MessageDialog resultDialog = new MessageDialog(true, activity, title, null);
                        resultDialog.setPositiveButton(resultDialog.activity.getString(R.string.ok));
                        resultDialog.setMessage(text);
                        resultDialog.show();
                        // Only the two import successes refresh the views: the preset pager, the
                        // slideshow item at the pager's current position, and the preset adapter.
                        if (refresh) {
                            activity.presetPagerAdapter.notifyDataSetChanged();
                            int currentPos = activity.stationPager.getCurrentItem();
                            activity.slideshowAdapter.notifyItemChanged(currentPos);
                            activity.presetPagerAdapter.presetAdapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    case 9:
                        // A null text shows no toast.
                        String toastText = (String) msg.obj;
                        if (toastText != null) {
                            Toast.makeText(activity.appContext, toastText, Toast.LENGTH_LONG).show();
                        }
                        return;
                    case 10:
                        activity.showMotImage((String) msg.obj);
                        return;
                    case 11:
                        activity.playerControls.updateSignalIcon(msg.arg1, (ReceptionQuality) msg.obj);
                        return;
                    case 19:
                        // Starts or stops the sunrise and sunset handling before playback; arg1 ==
                        // 1 is passed as the flag to playAfterInit.
                        activity.startStopSunriseSunset();
                        activity.playAfterInit(msg.arg1 == 1);
                        return;
                    case 23:
                        // Codes 23 and 24 call the same method with the id from msg.obj, turning
                        // it on with true and off with false.
                        activity.toggleServiceFollowing((String) msg.obj, true);
                        return;
                    case 24:
                        activity.toggleServiceFollowing((String) msg.obj, false);
                        return;
                    case 99:
                        // Closes the connecting dialog if it is showing. If any stations exist, it
                        // then restarts from the first one without the flag.
                        if (activity.connectingDialog.isShowing()) {
                            activity.connectingDialog.dismissAndClearMessage();
                        }
                        if (activity.stationCount > 0) {
                            activity.currentIndex = 0;
                            activity.playAfterInit(false);
                            return;
                        }
                        return;
                    case 100:
                        PlaybackMessage result = (PlaybackMessage) msg.obj;
                        // Station info is passed on for every result; only the DLS label depends
                        // on the check below.
                        activity.notifyStationInfo(result);
                        // The scrolling label changes only for new, non-empty text, so an empty
                        // DLS keeps the previous text on screen.
                        if (!activity.dlsText.equals(result.dls()) && !"".equals(result.dls())) {
                            activity.dlsText = result.dls();
                            activity.scrollDlsLabel(result.dls());
                            return;
                        }
                        return;
                    case 101:
                        String errorMessage = (String) msg.obj;
                        if (errorMessage != null) {
                            Toast.makeText(activity.appContext, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        // The app finishes even when there is no message to toast.
                        activity.finishTheApp();
                        return;
                    case 102:
                        // Codes 102 and 1020 both retune after a delay, with -101 after 2 s and
                        // -100 after 6 s.
                        activity.tuneAfterDelay(-101, 2000L);
                        return;
                    case 103:
                        activity.scheduleNext();
                        return;
                    case 104:
                        activity.schedulePrevious();
                        return;
                    case 105:
                        // Codes 105 and 107 forward 35 and 37 to dabHandler and are dropped
                        // silently when it is null.
                        if (activity.dabHandler != null) {
                            Message toggleMsg = activity.dabHandler.obtainMessage();
                            toggleMsg.what = 35;
                            activity.dabHandler.sendMessage(toggleMsg);
                            return;
                        }
                        return;
                    case 106:
                        // Only the play request tries to recover a missing dabHandler from
                        // dabService. It logs an error if the handler is still unavailable.
                        if (activity.dabHandler == null) {
                            AppLog.warn("PlayerActivity/play: dabHandler is null. Try to get it...");
                            if (activity.dabService != null) {
                                activity.dabHandler = activity.dabService.getDabHandler();
                            }
                        }
                        if (activity.dabHandler != null) {
                            Message playMsg = activity.dabHandler.obtainMessage();
                            playMsg.what = 36;
                            activity.dabHandler.sendMessage(playMsg);
                            return;
                        }
                        AppLog.error("PlayerActivity/play: Failed. dabHandler is completely unavailable.");
                        return;
                    case 107:
                        if (activity.dabHandler != null) {
                            Message stopMsg = activity.dabHandler.obtainMessage();
                            stopMsg.what = 37;
                            activity.dabHandler.sendMessage(stopMsg);
                            return;
                        }
                        return;
                    case 200:
                        // Filters the incoming preset list through FilterPredicate and stores the
                        // same result as both the activity's presetList and the pager's presets.
                        List presets = activity.presetList = (List) ((List) msg.obj).stream()
                                .filter(new FilterPredicate(0, activity)).collect(Collectors.toList());
                        activity.presetPagerAdapter.presets = presets;
                        activity.presetPagerAdapter.notifyDataSetChanged();
                        // A playing preset beyond the last slot is reset, e.g. with 3 pages of 6,
                        // preset 18 is kept and 19 becomes 0.
                        if (activity.playingPreset > activity.presetPages * activity.presetsPerPage) {
                            activity.playingPreset = 0;
                            return;
                        }
                        return;
                    case 300:
                        activity.playPreset(msg.arg1);
                        return;
                    case 301:
                        Object obj = msg.obj;
                        // Objects of any other type are ignored.
                        if (obj instanceof StationSnapshot) {
                            StationSnapshot updateInfo = (StationSnapshot) obj;
                            List stationList = updateInfo.stations;
                            if (stationList != null) {
                                // Unlike code 1, the list is assigned as given and an empty list
                                // is accepted. A null list keeps the old stations.
                                activity.stations = stationList;
                                activity.stationCount = stationList.size();
                                activity.stationNav.setStations(activity.stations);
                                if (activity.stations != null) {
                                    activity.slideshowAdapter.items = activity.stations;
                                    activity.slideshowAdapter.notifyDataSetChanged();
                                }
                                activity.presetPagerAdapter.presetAdapter.presets = activity.stations;
                                activity.presetPagerAdapter.presetAdapter.notifyDataSetChanged();
                            }
                            List alternatives = updateInfo.alternatives;
                            // A null alternatives list keeps the current presets.
                            if (alternatives != null) {
                                activity.presetList = alternatives;
                                activity.presetPagerAdapter.presets = alternatives;
                                activity.presetPagerAdapter.notifyDataSetChanged();
                            }
                            AppLog.debug("PlayerActivity/updateUI: new_position=" + updateInfo.position + " list_size=" + activity.stationCount + " isPlayingPreset=" + activity.playingPreset);
                            int position = updateInfo.position;
                            // Position -1 or an empty list only logs an error and leaves
                            // currentIndex alone. A position past the end wraps to 0, e.g.
                            // position 7 with 5 stations plays station 0.
                            if (position == -1 || activity.stationCount <= 0) {
                                AppLog.error("PlayerActivity/updateUI: new_position=" + updateInfo.position + " list_size=" + activity.stationCount);
                            } else {
                                if (position >= activity.stationCount) {
                                    position = 0;
                                }
                                activity.currentIndex = position;
                                // The chosen index is saved under "current_playing".
                                android.support.v4.media.AppSettings.store.putInt("current_playing", position);
                                DabSubChannelInfo station = (DabSubChannelInfo) activity.stations.get(activity.currentIndex);
                                activity.selectStationPage(activity.currentIndex);
                                // Preset highlighting is kept only when a preset list exists, a
                                // preset was playing and the station is a favorite numbered from 1
                                // up to pages times per page. For example, mFavorite 4 with 3
                                // pages of 6 sets playingPreset to 4. Otherwise playingPreset
                                // becomes 0 and the station index is highlighted.
                                if (activity.presetList == null || activity.playingPreset == 0 || station == null || station.mFavorite <= 0 || station.mFavorite > activity.presetPages * activity.presetsPerPage) {
                                    activity.playingPreset = 0;
                                    activity.presetPagerAdapter.setHighlightedIndex(activity.currentIndex);
                                } else {
                                    activity.playingPreset = station.mFavorite;
                                    activity.presetPagerAdapter.selectFavorite(station.mFavorite);
                                }
                            }
                            // This check runs after the error branch too, so an empty list always
                            // ends with the scan prompt.
                            if (activity.stationCount == 0) {
                                activity.showScanRequired();
                            }
                            return;
                        }
                        return;
                    case 401:
                        AppLog.debug("PlayerHandler: Received FINISH_ACTIVITY command");
                        // Finishes only the activity, unlike code 101, which calls finishTheApp.
                        activity.finish();
                        return;
                    case 1020:
                        activity.tuneAfterDelay(-100, 6000L);
                        return;
                    default:
                        // An unknown code shows a short toast naming it.
                        Toast.makeText(activity.appContext, "msg.what" + msg.what, Toast.LENGTH_SHORT).show();
                        return;
                }
        }
    }

    public PlayerMessageHandler(PlayerActivity playerActivity) {
        // Bound to the main looper, so UI updates run on the main thread whatever thread sends the
        // message.
        super(Looper.getMainLooper());
        this.mode = 1;
        this.activityRef = new WeakReference(playerActivity);
    }

    /**
     * Handler() uses the looper of the creating thread, and activityRef stays null until a caller
     * assigns it.
     */
    public PlayerMessageHandler() {
        super();
        this.mode = 0;
    }
}
