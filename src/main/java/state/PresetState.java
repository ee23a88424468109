package state;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

import tasks.HideRunnable;
import util.AppLog;

/**
 * A small state object that the player uses in three roles:
 * <ul>
 * <li>hide timer of the DLS overlay or the station popup: {@link #target} is the Handler,
 * {@link #content} the pending {@link HideRunnable}, {@link #value} the delay in ms;</li>
 * <li>station navigation (PlayerActivity.stationNav): {@link #target} is the ActivityRef,
 * {@link #value} the presets per page, {@link #content} the ascending station indices that a
 * long press on prev/next jumps between;</li>
 * <li>reporter of a logo import or export: {@link #context} and {@link #count}, with
 * {@link #fail} and {@link #finish} telling the player the outcome.</li>
 * </ul>
 */
public final class PresetState {
    /** The Handler of a timer, or the ActivityRef of the station navigation. */
    public Object target;
    /** The pending HideRunnable of a timer, or the navigation's list of station indices. */
    public Object content;
    /** The delay of a timer in ms, or the presets per page of the navigation. */
    public int value;
    /** The context a logo import or export works in. */
    public Context context;
    /** How many logos an import stored. */
    public int count;

    public PresetState() {
    }

    /** A reporter for a logo import or export running in the given context. */
    public PresetState(Context context) {
        this.context = context;
    }

    /**
     * Restarts the DLS overlay's hide timer: the pending hide is dropped and a new one is posted
     * after {@link #value} ms, so the overlay stays up for the whole delay after the last update.
     */
    public void start() {
        Handler handler = (Handler) target;
        if (content != null) {
            handler.removeCallbacks((Runnable) content);
        }
        HideRunnable hide = new HideRunnable(2);
        content = hide;
        handler.postDelayed(hide, value);
    }

    /**
     * Takes the station list (sorted by label) and keeps the index of the first station of each
     * initial letter, so that a long press on prev/next jumps from letter to letter.
     */
    public void setStations(List stations) {
        ArrayList<Integer> indices = new ArrayList<>();
        char previous = 0;
        for (int i = 0; i < stations.size(); i++) {
            String label = ((DabSubChannelInfo) stations.get(i)).mLabel;
            char initial = (label == null || label.isEmpty()) ? ' ' : Character.toUpperCase(label.charAt(0));
            if (i == 0 || initial != previous) {
                indices.add(i);
            }
            previous = initial;
        }
        content = indices;
    }

    /**
     * Reports a failed logo import or export to the player (result code, e.g. 102 or 202) with
     * the step that failed and why, and logs it.
     */
    public static void fail(PresetState state, int code, String what, String detail) {
        AppLog.error("Logos: " + what + " failed: " + detail);
        report(code, state.count, what + ": " + detail);
    }

    /**
     * Reports a finished logo import or export to the player (result code, e.g. 101 or 201) with
     * the number of logos stored and, where the job left one in {@link #content}, its result text.
     */
    public static void finish(PresetState state, int code) {
        AppLog.log("Logos: done, code=" + code + " count=" + state.count);
        report(code, state.count, state.content);
    }

    /** Sends message 3 (arg1 code, arg2 count, obj text) to the player, if one is running. */
    private static void report(int code, int count, Object text) {
        Reference reference = PlayerActivity.playerHandlerRef;
        Handler handler = reference == null ? null : (Handler) reference.get();
        if (handler == null) {
            AppLog.warn("Logos: no player to report code " + code + " to");
            return;
        }
        handler.sendMessage(handler.obtainMessage(3, code, count, text));
    }
}
