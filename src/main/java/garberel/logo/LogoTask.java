/*
 * Packs one of several background jobs into a single Runnable: kind picks the branch in run(), and
 * the untyped slots first, second and third hold that branch's inputs, cast back to their real
 * types there. Kind 0 runs a Callable and posts its result to a Handler. Kind 1 shows a view and
 * starts an animator, and kind 2 hands a reception quality to a ChannelScanner under its lock.
 * Kind 3 registers one EnsembleLogoJob per station key and starts them in status batches, kind 4
 * stores a picked image as a station logo, and any other kind imports logos from a zip. Kind 4 and
 * the import report through PresetState.fail or PresetState.finish.
 */
package garberel.logo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.media.AppSettings;
import android.view.View;

import app.dab.DabDatabase;
import app.dab.EnsembleLogoJob;
import app.dab.Linkage;
import app.dab.LogoManager;
import app.dab.LogoType;
import app.dab.ChannelScanner;
import app.dab2.FileUtils;
import state.PresetState;
import androidx.core.util.Consumer;
import java.util.concurrent.Callable;
import util.AppLog;
import util.LogoStoreProvider;

import com.privilia.garberel.dab.DabSubChannelInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.omri.tuner.ReceptionQuality;
import org.omri.tuner.Tuner;

public final class LogoTask implements Runnable {

    /**
     * Selects the branch in run(); values 0 to 4 have their own case, and every other value runs
     * the zip import.
     */
    public final int kind;
    /**
     * The slots have no fixed meaning: each constructor and branch decides which object goes
     * where, and run() casts them without checks, so a mismatch fails with a ClassCastException.
     */
    public Object first;
    public Object second;
    public Object third;

    /**
     * Leaves kind 0 with all three slots null; they must be filled before run(), since kind 0
     * casts first to a Callable, second to a Consumer and third to a Handler.
     */
    public LogoTask() {
        kind = 0;
    }

    /**
     * Stores owner in third, stations in first and input in second, the layout that kinds 0, 3, 4
     * and the import share: for kind 3 that is the LogoManager, the station list and the home
     * linkage map; for kind 4 and the import it is the PresetState, the station or stations, and a
     * Uri.
     */
    public LogoTask(
            final Object owner, final Object stations, final Object input, final int kind) {
        this.kind = kind;
        third = owner;
        first = stations;
        second = input;
    }

    /**
     * Kind 2 uses only third and second in run(). rfLock is not stored.
     */
    public LogoTask(final ChannelScanner monitor, final Tuner tuner, final boolean rfLock,
            final ReceptionQuality quality) {
        kind = 2;
        third = monitor;
        first = tuner;
        second = quality;
    }

    public LogoTask(final View view, final Object animationState, final AppSettings settings,
            final ValueAnimator animator) {
        // Kind 1 keeps the view in first and the animator in third; animationState is not kept.
        kind = 1;
        first = view;
        second = settings;
        third = animator;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Object value = null;
                try {
                    // Any exception from call() becomes a null result, so the callback still runs
                    // and must accept null.
                    value = ((Callable) first).call();
                } catch (Exception exception) {
                    value = null;
                }
                final Consumer callback = (Consumer) second;
                final Handler worker = (Handler) third;
                final Object result = value;
                // The callback runs on the Handler's thread, not on the thread running this task;
                // the result is copied to a final local so the lambda can capture it.
                worker.post(() -> callback.accept(result));
                return;
            }
            case 1: {
                final View view = (View) first;
                // The view is made visible before the animator starts, so the animation plays on a
                // view that is shown.
                view.setVisibility(View.VISIBLE);
                ((ValueAnimator) third).start();
                break;
            }
            case 2: {
                final ChannelScanner monitor = (ChannelScanner) third;
                // Holding the scanner's shared lock keeps this quality update from interleaving
                // with other code that takes the same lock.
                synchronized (monitor.core.lock) {
                    ChannelScanner.handleQuality(monitor, (ReceptionQuality) second);
                }
                break;
            }
            case 4: {
                final DabSubChannelInfo station = (DabSubChannelInfo) first;
                final PresetState state = (PresetState) third;
                final Context ctx = state.context;
                final Uri uri = (Uri) second;
                // A null Uri means nothing was picked: no logo is saved, and the branch goes
                // straight to finish with code 201.
                final boolean picked = uri != null;
                Bitmap image = null;
                if (picked) {
                    // Android P and later decode through ImageDecoder, and older releases use the
                    // MediaStore call; an IOException from either reports code 202 and ends the
                    // task without finish.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        try {
                            image = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.getContentResolver(), uri));
                        } catch (IOException e) {
                            PresetState.fail(state, 202, "decode bitmap with ImageDecoder",
                                    e.toString());
                            return;
                        }
                    } else {
                        try {
                            image = MediaStore.Images.Media.getBitmap(
                                    ctx.getContentResolver(),
                                    uri
                            );
                        } catch (IOException e) {
                            PresetState.fail(state, 202, "getting bitmap from MediaStore",
                                    e.toString());
                            return;
                        }
                    }
                    if (image == null) {
                        PresetState.fail(state, 202, "image validation",
                                "invalid image");
                        return;
                    }
                    // The decoded image is normalized before storage, the same step the zip import
                    // applies to each entry.
                    image = LogoStoreProvider.normalize(image);
                    final DabDatabase db = DabDatabase.get(ctx);
                    db.saveLogo(
                            null,
                            image,
                            station.mSID,
                            station.mECC,
                            LogoType.IMPORT
                    );
                    // The import is saved first; then, when a MOT logo exists for the same SID and
                    // ECC, deleteLogo is called for that pair.
                    if (db.getLogo(
                            station.mSID,
                            station.mECC,
                            LogoType.MOT
                    ) != null) {
                        db.deleteLogo(
                                station.mSID,
                                station.mECC);
                    }
                }
                PresetState.finish(state, 201);
                return;
            }
            case 3: {
                final List<?> stations = (List<?>) first;
                final Object homeLinkages = second;
                final LogoManager scheduler = (LogoManager) third;
                // Registration holds the statuses lock so statuses and jobs stay in step; a key
                // already present keeps its status and job, so a station seen again is not reset.
                synchronized (scheduler.statuses) {
                    AppLog.info("RadioDnsLogo/Scheduler: processing " + stations.size() + " stations");
                    for (final DabSubChannelInfo s : (List<DabSubChannelInfo>) stations) {
                        // The key is lowercase hex of ECC and SID: ECC 0xE0 with SID 0xD3A1 gives
                        // "e0_d3a1". Stations sharing one pair share one job, built from the first
                        // of them in the list.
                        final String key = String.format("%02x_%04x", s.mECC, s.mSID).toLowerCase();
                        final ArrayList<Short> eids = new ArrayList<Short>();
                        eids.add(s.mEID);
                        // A station without home linkages is fetched on its own EID only.
                        for (final Linkage link : ((HashMap<Integer, HashSet<Linkage>>) homeLinkages).getOrDefault(s.mSID, new HashSet<>())) {
                            // The EID list stays free of duplicates: with its own EID 0x1001 and
                            // linkages to 0x1001 and 0x2002, eids becomes [0x1001, 0x2002].
                            if (!eids.contains(link.eid)) {
                                eids.add(link.eid);
                            }
                        }
                        if (!scheduler.statuses.containsKey(key)) {
                            scheduler.statuses.put(key, "NEW");
                            scheduler.jobs.put(
                                    key,
                                    new EnsembleLogoJob(this, s.mECC, s.mSID, s.mSCID, eids)
                            );
                        }
                    }
                }
                // Progress is reported once, after registration and before any job starts.
                scheduler.notifyProgress(0);
                // NEW keys run as one batch before RETRY keys; the RETRY pass starts only after
                // the await on the NEW batch's latch returns.
                final String[] statusesToRun = {"NEW", "RETRY"};
                for (final String status : statusesToRun) {
                    final List<String> batch = new ArrayList<>();
                    synchronized (scheduler.statuses) {
                        // The matching keys are copied under the lock, and the lock is then let
                        // go, so jobs can update statuses while this loop starts them.
                        for (final String k : scheduler.statuses.keySet()) {
                            if (status.equals(scheduler.statuses.get(k))) {
                                batch.add(k);
                            }
                        }
                    }
                    // The latch counts one per job in the batch and is handed to each job; an
                    // empty batch gives a zero latch, so await returns at once.
                    final CountDownLatch latch = new CountDownLatch(batch.size());
                    for (final String key : batch) {
                        try {
                            // Each start takes a permit and blocks while none is left. An
                            // interrupt here ends the whole task: jobs already started keep
                            // running, and both the wait and the RETRY pass are skipped.
                            scheduler.permits.acquire();
                        } catch (InterruptedException e) {
                            AppLog.warn("RadioDnsLogo/Scheduler: Interrupted -> cancel");
                            return;
                        }
                        synchronized (scheduler.statuses) {
                            // The key is marked RUNNING before its thread starts, so a later scan
                            // for NEW or RETRY does not pick it again.
                            scheduler.statuses.put(key, "RUNNING");
                        }
                        final EnsembleLogoJob job = scheduler.jobs.get(key);
                        // Only the RETRY pass sets the retry flag; the NEW pass leaves it as it
                        // is.
                        if ("RETRY".equals(status)) {
                            job.retry = true;
                        }
                        job.latch = latch;
                        new Thread(job).start();
                    }
                    try {
                        // An interrupt while waiting is logged, and the loop moves on to the next
                        // status without waiting for the rest of this batch.
                        latch.await();
                    } catch (InterruptedException e) {
                        AppLog.warn("RadioDnsLogo/Scheduler: Interrupted while waiting for batch");
                    }
                    AppLog.info("RadioDnsLogo/Scheduler: all threads finished for status=" + status);
                }
                AppLog.info("RadioDnsLogo/Scheduler: all threads finished");
                break;
            }
            default: {
                final PresetState state = (PresetState) third;
                final Context ctx = state.context;
                // The counter is reset first, so it counts only logos stored by this run.
                state.count = 0;
                // With a null or empty station list, nothing is read and neither fail nor finish
                // is called.
                if (first != null) {
                    if (((List<DabSubChannelInfo>) first).size() > 0) {
                        final DabDatabase db = DabDatabase.get(ctx);
                        ZipFile zFile = null;
                        try {
                            File zipFile;
                            try {
                                final InputStream input = ctx.getContentResolver().openInputStream((Uri) second);
                                try {
                                    // The picked Uri's content is copied into a temporary zip
                                    // file; a null result reports code 102, and the task returns
                                    // once the stream is closed.
                                    zipFile = FileUtils.writeLogoZip(input);
                                    if (zipFile == null) {
                                        PresetState.fail(state, 102, "create temp zip file from stream", "temp file from stream is null");
                                    }
                                } catch (Throwable error) {
                                    // On an error, the stream is closed by hand and any close
                                    // error is attached as suppressed; the error then goes to the
                                    // catch below, which reports code 102 for exceptions.
                                    if (input != null) {
                                        try {
                                            input.close();
                                        } catch (Throwable closeError) {
                                            error.addSuppressed(closeError);
                                        }
                                    }
                                    throw error;
                                }
                                if (input != null) {
                                    input.close();
                                }
                            } catch (Exception e) {
                                PresetState.fail(state, 102, "create temp zip file from stream", e.toString());
                                return;
                            }
                            if (zipFile == null) {
                                return;
                            }
                            try {
                                zFile = new ZipFile(zipFile);
                            } catch (IOException e) {
                                PresetState.fail(state, 102, "initialize new ZipFile", e.toString());
                                return;
                            }
                            // Keys are uppercase, ECC in two hex digits and SID in four: ECC
                            // 0xE1, SID 0x1234 gives "E1_1234". Stations with the same pair
                            // collapse to one key.
                            final HashMap<String, int[]> importList = new HashMap<>();
                            for (final DabSubChannelInfo item : (List<DabSubChannelInfo>) first) {
                                importList.put(
                                        String.format("%02X_%04X", item.mECC, item.mSID),
                                        new int[]{item.mECC, item.mSID}
                                );
                            }
                            final java.util.Enumeration<? extends ZipEntry> entries = zFile.entries();
                            AppLog.info("ImportExportLogo: start to read zip file");
                            while (entries.hasMoreElements()) {
                                final ZipEntry entry = entries.nextElement();
                                if (!entry.isDirectory()) {
                                    AppLog.info("ImportExportLogo: start to read zip entry " + entry.getName());
                                    int sid = -1;
                                    byte ecc = -1;
                                    // An entry matches when its name contains a key, ignoring
                                    // case: "icons/c0_5a10.PNG" matches key "C0_5A10". When a name
                                    // holds several keys, the first one met in the map's iteration
                                    // order wins.
                                    for (final String key : importList.keySet()) {
                                        if (entry.getName().toLowerCase().contains(key.toLowerCase())) {
                                            ecc = (byte) importList.get(key)[0];
                                            sid = importList.get(key)[1];
                                            AppLog.info("ImportExportLogo: found logo for key " + key);
                                            break;
                                        }
                                    }
                                    // sid stays -1 when no key matched, which marks an entry that
                                    // belongs to no listed station.
                                    if (sid == -1) {
                                        AppLog.info("ImportExportLogo: skip entry " + entry.getName());
                                    } else {
                                        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                        // The entry's stream is closed once it is read, on a
                                        // read error too.
                                        try (InputStream bufferedInput = new BufferedInputStream(zFile.getInputStream(entry))) {
                                            // The entry is copied in 1024-byte chunks; a read
                                            // error skips only this entry, and continue still
                                            // closes its stream.
                                            final byte[] chunk = new byte[1024];
                                            try {
                                                int len;
                                                while ((len = bufferedInput.read(chunk)) != -1) {
                                                    buffer.write(chunk, 0, len);
                                                }
                                            } catch (IOException e) {
                                                AppLog.info("ImportExportLogo: error occured where=zip entry to ByteArrayOutputStream err=" + e.toString());
                                                continue;
                                            }
                                        } catch (IOException e) {
                                            AppLog.info("ImportExportLogo: error occured where=zip entry to ByteArrayOutputStream err=" + e.toString());
                                            continue;
                                        }
                                        // An empty entry is logged and skipped without a decode
                                        // attempt.
                                        if (buffer.size() == 0) {
                                            AppLog.info("ImportExportLogo: ByteArrayOutputStream size is 0 " + entry.getName());
                                        } else {
                                            Bitmap bitmap;
                                            // Android S and later decode with ImageDecoder and log
                                            // any failure; older releases use BitmapFactory, which
                                            // returns null for data it can't decode. Either way, a
                                            // null bitmap is skipped.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                bitmap = null;
                                                try {
                                                    final ImageDecoder.Source source = ImageDecoder.createSource(buffer.toByteArray());
                                                    bitmap = ImageDecoder.decodeBitmap(source);
                                                } catch (IOException e) {
                                                    AppLog.warn("ImportExportLogo: error occured where=decode to bitmap err=" + e.toString());
                                                }
                                            } else {
                                                bitmap = BitmapFactory.decodeByteArray(buffer.toByteArray(), 0, buffer.toByteArray().length);
                                            }
                                            if (bitmap == null) {
                                                AppLog.warn("ImportExportLogo: bitmap from" + entry.getName() + " is null");
                                            } else {
                                                final Bitmap image = LogoStoreProvider.normalize(bitmap);
                                                AppLog.info("ImportExportLogo: ready to store" + entry.getName());
                                                // Storage follows the picked-image branch:
                                                // normalize, save as IMPORT, then run the MOT check
                                                // for the pair.
                                                db.saveLogo(null, image, sid, ecc, LogoType.IMPORT);
                                                if (db.getLogo(sid, ecc, LogoType.MOT) != null) {
                                                    db.deleteLogo(sid, ecc);
                                                }
                                                // Only stored logos are counted; skipped, empty and
                                                // undecodable entries are not.
                                                state.count++;
                                            }
                                        }
                                    }
                                }
                            }
                        } finally {
                            // The zip is closed and the temporary file deleted on every exit
                            // after this point, including the early fail returns.
                            if (zFile != null) {
                                try {
                                    zFile.close();
                                } catch (IOException ignored) {
                                    // the logos are stored already
                                }
                            }
                            FileUtils.deleteLogoZip();
                        }
                        // Finish with code 101 is reached only when the zip was read through; the
                        // early returns above pass through the finally block but skip it.
                        PresetState.finish(state, 101);
                    }
                }
                break;
            }
        }

    }
}
