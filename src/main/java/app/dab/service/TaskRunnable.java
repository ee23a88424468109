package app.dab.service;

import android.content.Context;

import com.privilia.garberel.dab.DabSubChannelInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.dab.DabDatabase;
import app.dab.LogoRecord;
import app.dab.LogoType;
import app.dab2.FileUtils;
import app.dab2.ZipItem;
import state.PresetState;

/**
 * A job of the logo tools page run on its own thread. Kind 12 exports the logos of all stations
 * as a logo pack: a zip whose entries are named "ECC_SID_label.png", the key the pack import
 * looks for. The player is told where the pack was written (code 301) or why it failed (302).
 */
public final class TaskRunnable implements Runnable {
    /** The logo types a station's logo is taken from, in the order the player shows them. */
    static final LogoType[] SHOWN = {LogoType.MOT, LogoType.IMPORT, LogoType.RADIODNS};

    public final PresetState state;
    public final List stations;
    public final int kind;

    public TaskRunnable(PresetState state, List stations, int kind) {
        this.state = state;
        this.stations = stations;
        this.kind = kind;
    }

    @Override
    public void run() {
        Context context = state.context;
        DabDatabase db = DabDatabase.get(context);
        ArrayList<ZipItem> items = new ArrayList<>();
        HashSet<String> names = new HashSet<>();
        for (Object o : stations) {
            DabSubChannelInfo station = (DabSubChannelInfo) o;
            for (LogoType type : SHOWN) {
                LogoRecord record = db.getLogoRecord(station.mSID, station.mECC, type);
                File file = record == null ? null : new File(record.filePath());
                if (file != null && file.exists()) {
                    String name = String.format("%02X_%04X_", station.mECC, station.mSID)
                            + FileUtils.sanitizeName(station.mLabel) + ".png";
                    if (names.add(name)) {
                        items.add(new ZipItem(name, file));
                        state.count++;
                    }
                    break;
                }
            }
        }
        File pack = new File(context.getExternalFilesDir(null), "logopack.zip");
        try {
            FileUtils.zipEntries(items, pack);
        } catch (IOException e) {
            PresetState.fail(state, 302, "write " + pack, e.toString());
            return;
        }
        state.content = pack.getAbsolutePath();
        PresetState.finish(state, 301);
    }
}
