/*
 * Robolectric tests of DabDatabase on a freshly opened station database: storing scanned services
 * and merging a rescan, favourites in slot order, linkages reported by the tuner, the refusals of
 * the rescan merge, and storing and choosing logos. Each test gets a new DabDatabase that is
 * handed the application context and opened before the test, and closed afterwards. The station
 * helper fills every field the assertions read, and the labels and find helpers read results back
 * through getAllServices. The logo tests go through DabDatabase.get(app) rather than the per-test
 * instance.
 */
package app.dab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.privilia.garberel.dab.DabSubChannelInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.omri.radioservice.SfDataDab;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DabDatabaseTest {
    /**
     * The one ECC of every station and linkage here; the MOT logo path checked below is built from
     * it and the SID in hex.
     */
    private static final byte ECC = (byte) 0xE1;

    private Application app;
    private DabDatabase db;

    @Before
    public void openStationDatabase() {
        app = RuntimeEnvironment.getApplication();
        db = new DabDatabase();
        db.context = app;
        db.openDatabase();
    }

    @After
    public void closeStationDatabase() {
        // The check is needed because rescanMergeRefusesMissingRowsAndAClosedDatabase closes the
        // database itself.
        if (db.database.isOpen()) {
            db.database.close();
        }
    }

    /**
     * Label and ensemble may carry spaces, which storage trims: " Alpha " and " Ensemble " come
     * back as "Alpha" and "Ensemble". Type 63 lets the rescan test see that a merge keeps the
     * stored type.
     */
    private static DabSubChannelInfo station(String label, int sid, int freq, int eid, int favourite) {
        DabSubChannelInfo info = new DabSubChannelInfo();
        info.mLabel = label;
        info.mEnsembleLabel = " Ensemble ";
        info.mSID = sid;
        info.mECC = ECC;
        info.mFreq = freq;
        info.mEID = (short) eid;
        info.mBitrate = 96;
        info.mType = 63;
        info.mFavorite = favourite;
        return info;
    }

    private static List<String> labels(List<?> stations) {
        List<String> labels = new ArrayList<>();
        for (Object station : stations) {
            labels.add(((DabSubChannelInfo) station).mLabel);
        }
        return labels;
    }

    /**
     * Matches the label exactly; null when no stored service has it.
     */
    private DabSubChannelInfo find(String label) {
        for (Object station : db.getAllServices()) {
            if (((DabSubChannelInfo) station).mLabel.equals(label)) {
                return (DabSubChannelInfo) station;
            }
        }
        return null;
    }

    @Test
    public void scanStoresServicesAndARescanKeepsThePresetSlot() {
        db.insertService(station("radio b", 0xD221, 227360, 0x1001, 0));
        db.insertService(station(" Alpha ", 0xD220, 227360, 0x1001, 2));
        db.insertService(station("charlie", 0xD222, 227360, 0x1001, 0));
        // The list comes back in label order, whatever the insert order.
        assertEquals(Arrays.asList("Alpha", "charlie", "radio b"), labels(db.getAllServices()));
        assertEquals("Ensemble", find("Alpha").mEnsembleLabel);

        // The rescan finds Alpha again on another ensemble; the scanner stored it once more.
        db.insertService(station("Alpha", 0xD220, 222064, 0x1002, 0));
        // Whichever Alpha row find returns, the merge below leaves Alpha only once in the list.
        long kept = find("Alpha").mId;
        DabSubChannelInfo rescanned = station("Alpha", 0xD220, 222064, 0x1002, 0);
        // Type 0 on the rescan shows that the merge takes frequency and EID from it but keeps the
        // stored type 63 and preset slot 2.
        rescanned.mType = 0;
        // 1 is the count of rows the merge updated.
        assertEquals(1, db.updateIfNewFreq(kept, rescanned));

        List<?> all = db.getAllServices();
        assertEquals(Arrays.asList("Alpha", "charlie", "radio b"), labels(all));
        DabSubChannelInfo alpha = (DabSubChannelInfo) all.get(0);
        assertEquals(2, alpha.mFavorite);
        assertEquals(222064, alpha.mFreq);
        assertEquals(0x1002, alpha.mEID);
        assertEquals(ECC, alpha.mECC);
        assertEquals(63, alpha.mType);
    }

    @Test
    public void favouritesComeBackInSlotOrderAndMatchTheStationList() {
        db.insertService(station("Alpha", 0xD220, 227360, 0x1001, 3));
        db.insertService(station("Beta", 0xD221, 227360, 0x1001, 0));
        db.insertService(station("Gamma", 0xD222, 227360, 0x1001, 1));

        List<?> favourites = db.getFavouriteServices();
        // Slot order: Gamma (slot 1) comes before Alpha (slot 3), and Beta (slot 0) is not a
        // favourite.
        assertEquals(Arrays.asList("Gamma", "Alpha"), labels(favourites));
        List<?> all = db.getAllServices();
        // indexOf uses equals across the two separately loaded lists. With all in label order
        // (Alpha, Beta, Gamma), this gives 1, -1 and 0.
        assertEquals(1, favourites.indexOf(all.get(0)));
        assertEquals(-1, favourites.indexOf(all.get(1)));
        assertEquals(0, favourites.indexOf(all.get(2)));
    }

    @Test
    public void serviceFollowingFindsTheLinkedAlternatives() {
        db.insertService(station("Alpha", 0xD220, 227360, 0x1001, 0));
        db.insertService(station("Beta", 0xD221, 225648, 0x1003, 0));
        db.restoreImplicitLinkages();
        // Reported by the tuner on Alpha's ensemble: two hard links, a soft one and a hard link
        // without a partner, which is left out.
        SfDataDab[] batch = {
                new SfDataDab(0xD221, 0xD220, 1, ECC, (short) 0x1003, 225648),
                new SfDataDab(0xC225, 0xD220, 1, ECC, (short) 0x1005, 202928),
                new SfDataDab(0xC222, 0xD220, 2, ECC, (short) 0x1004, 229072),
                new SfDataDab(0xC223, 0, 1, ECC, (short) 0x1006, 216928),
        };
        // Four reported, three stored: the entry with partner SID 0 is left out.
        assertEquals(3, db.syncSfDataBatch(ECC, (short) 0x1001, batch, batch.length));

        // Only the two hard links of 0xD220 come back, 202928 before 225648; the soft link to
        // 0xC222 is not an alternative.
        List<?> alternatives = db.getSidAlternatives(ECC, 0xD220, 227360);
        assertEquals(Arrays.asList(new Linkage((short) 0x1005, 202928, 1, 0xC225),
                new Linkage((short) 0x1003, 225648, 1, 0xD221)), alternatives);
        // An SID without any linkage gives an empty list, not null.
        assertTrue(db.getSidAlternatives(ECC, 0xD229, 227360).isEmpty());

        // A scan that keeps the favourites drops what the tuner reported, not what it scanned.
        db.clearLinkages(2);
        assertTrue(db.getSidAlternatives(ECC, 0xD220, 227360).isEmpty());
        // A batch that fails midway is rolled back whole and reports nothing stored.
        assertEquals(0, db.syncSfDataBatch(ECC, (short) 0x1001, new SfDataDab[] {batch[0], null}, 2));
        assertTrue(db.getSidAlternatives(ECC, 0xD220, 227360).isEmpty());
        // Two rows of source 1 are still in the sid table after clearLinkages(2) and the failed
        // batch.
        try (Cursor rows = db.database.rawQuery("SELECT count(*) FROM sid WHERE source=1", null)) {
            rows.moveToFirst();
            assertEquals(2, rows.getInt(0));
        }
    }

    @Test
    public void rescanMergeRefusesMissingRowsAndAClosedDatabase() {
        DabSubChannelInfo info = station("Alpha", 0xD220, 227360, 0x1001, 0);
        // An id of -1 and an absent id 42 both give 0 rows; once the database is closed the merge
        // gives -1.
        assertEquals(0, db.updateIfNewFreq(-1L, info));
        assertEquals(0, db.updateIfNewFreq(42L, info));
        db.database.close();
        assertEquals(-1, db.updateIfNewFreq(1L, info));
    }

    @Test
    public void logosArePickedMotThenImportThenRadioDns() {
        // Logos are saved in the order RADIODNS, IMPORT, MOT, with widths 30, 20 and 10, so each
        // chosen logo can be told apart by its width.
        DabDatabase logos = DabDatabase.get(app);
        int sid = 0xD220;
        assertTrue(logos.saveLogo(null, Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888), sid, ECC, LogoType.RADIODNS));
        assertTrue(logos.saveLogo(null, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), sid, ECC, LogoType.IMPORT));
        BitmapDrawable mot = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertTrue(logos.saveLogo(mot, null, sid, ECC, LogoType.MOT));
        String motPath = logos.getLogoRecord(sid, ECC, LogoType.MOT).filePath();
        assertTrue(motPath.endsWith("/logos/mot/E1_D220.png") && new File(motPath).isFile());

        // With no type given, MOT wins; after deleteLogo the import is chosen, and asking for
        // RADIODNS by type still gives that one.
        assertEquals(10, logos.getLogo(sid, ECC, null).getBitmap().getWidth());
        logos.deleteLogo(sid, ECC);
        assertEquals(20, logos.getLogo(sid, ECC, null).getBitmap().getWidth());
        assertEquals(30, logos.getLogo(sid, ECC, LogoType.RADIODNS).getBitmap().getWidth());
    }

    @Test
    public void aLogoWithoutItsFileOrWithoutAnImageIsNotThere() {
        DabDatabase logos = DabDatabase.get(app);
        // With neither a drawable nor a bitmap, the save fails and nothing is stored.
        assertFalse(logos.saveLogo(null, null, 0xD230, ECC, LogoType.IMPORT));
        assertNull(logos.getLogo(0xD230, ECC, null));

        assertTrue(logos.saveLogo(null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0xD231, ECC, LogoType.WEB));
        LogoRecord record = logos.getLogoRecord(0xD231, ECC, LogoType.WEB);
        // The record stays in the database, but once its file is gone getLogo gives null.
        assertTrue(new File(record.filePath()).delete());
        assertNull(logos.getLogo(0xD231, ECC, LogoType.WEB));
    }
}
