/*
 * Drives the logo features end to end on a scanned sample ensemble of three stations: a RadioDNS
 * download answered by a loopback DNS server and a loopback HTTP server, importing an image over a
 * MOT logo, exporting a logo pack and importing it again, and keeping or removing the slideshow as
 * a logo by long press. Each test first calls scanned(), which attaches a tuner, starts the player
 * and confirms the scan dialog. Helpers then tap logo tool buttons, answer the file chooser, read
 * dialog messages and decode stored logos from the database. The logos table is emptied before
 * each test, and the servers and the system properties pointing at them are released after it.
 */
package com.privilia.garberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;
import com.privilia.garberel.utils.MemoryPresetView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;

import app.dab.DabDatabase;
import app.dab.LogoManager;
import app.dab.LogoType;
import app.dab.ui.PresetViewHolder;
import siapi.SiJsonServer;

/** The logo jobs as a person does them: RadioDNS download, image import, packs, slideshow as logo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoJobsTest {
    /**
     * The ECC byte every sample station is saved and looked up with; in exported pack entry names
     * it shows as "E0".
     */
    private static final byte ECC = (byte) 0xE0;
    private final RadioHarness radio = new RadioHarness();
    /**
     * The database the app itself uses, so records saved here are the ones the player reads, and
     * the app's writes can be checked through getLogoRecord.
     */
    private final DabDatabase logos = DabDatabase.get(radio.app);
    private DatagramSocket dns;
    private HttpServer web;
    private SiJsonServer siApi;

    @Before
    public void noStoredLogos() {
        // Emptied before each test so logos saved by one test cannot change another's lookups or
        // download counts.
        logos.openLogoDatabase().execSQL("DELETE FROM logos");
    }

    @After
    public void stopAll() {
        radio.stop();
        if (dns != null) {
            dns.close();
        }
        if (web != null) {
            web.stop(0);
        }
        if (siApi != null) {
            siApi.stop();
        }
        // Cleared so a later test does not send DNS or SI queries to the port of a server that is
        // already closed.
        System.clearProperty("dns.server");
        System.clearProperty("dab.siapi");
    }

    @Test
    public void radioDnsDownloadStoresEachStationsWidestLogo() throws Exception {
        // Port 0 lets the system choose a free port, so base is built from the port actually
        // bound.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        Map<String, byte[]> files = new HashMap<>();
        files.put("/", "SPI".getBytes(StandardCharsets.UTF_8));
        // The first bearer lists four logos, one of them behind the /r/ redirect path; the second
        // lists one. logo() takes each width and height attribute from its URL.
        files.put("/radiodns/spi/3.1/SI.xml", ("<serviceInformation xmlns=\"http://www.worlddab.org/schemas/spi/31\"><services>"
                + "<service><bearer id=\"dab:de0.1001.d201.0\"/>" + logo(base + "/logo/128x128.png") + logo(base + "/logo/500x500.png")
                + logo(base + "/r/400x225.png") + logo(base + "/logo/320x240.png") + "</service>"
                + "<service><bearer id=\"dab:de0.1001.d202.0\"/>" + logo(base + "/logo/320x240.png") + "</service>"
                + "</services></serviceInformation>").getBytes(StandardCharsets.UTF_8));
        // Each advertised size is served as a real PNG of that size, so the stored bitmap's
        // dimensions show which entry was chosen.
        for (String size : new String[] {"128x128", "500x500", "400x225", "320x240"}) {
            String[] wh = size.split("x");
            files.put("/logo/" + size + ".png", png(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
        }
        web.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /r/ paths answer 302 to the same file under /logo/; for example /r/400x225.png
            // redirects to /logo/400x225.png, so that logo can only be stored if the redirect is
            // followed.
            if (path.startsWith("/r/")) {
                exchange.getResponseHeaders().set("Location", "/logo/" + path.substring(3));
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] body = files.get(path);
                // A length of -1 sends no body, which is used for the 404 on unknown paths as well
                // as the redirect.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
            }
            exchange.close();
        });
        web.start();
        // The SI JSON server also takes a free port, and its endpoint is passed to the app through
        // the dab.siapi property.
        siApi = SiJsonServer.start(0);
        System.setProperty("dab.siapi", siApi.endpoint());
        // Sine Radio and Picture FM take part in RadioDNS, Sine Regional (0.d301.1002.de0) does not.
        Name spi = Name.fromString("spi.radio.test.");
        dnsServer(new CNAMERecord(Name.fromString("0.d201.1001.de0.dab.radiodns.org."), DClass.IN, 60, spi),
                new CNAMERecord(Name.fromString("0.d202.1001.de0.dab.radiodns.org."), DClass.IN, 60, spi),
                new SRVRecord(Name.fromString("_radiospi._tcp.spi.radio.test."), DClass.IN, 60, 0, 0,
                        web.getAddress().getPort(), Name.fromString("127.0.0.1.")));

        PlayerActivity player = scanned();
        // A station without a home-linkage row is fetched on its own EID alone.
        player.dabService.dabThread.database.database.delete("sid", "sid=?", new String[] {String.valueOf(0xD301)});
        ConnectivityManager cm = radio.app.getSystemService(ConnectivityManager.class);
        // With no active network, the first tap only shows the internet hint dialog and starts no
        // download.
        shadowOf(cm).setDefaultNetworkActive(false);
        RadioHarness.tap(tool(player, R.id.mpvImportRadioDns));
        assertEquals(player.getString(R.string.InternetHint), dialogText(player, R.string.InternetConnection));

        // An active network that reports the internet capability lets the second tap start the
        // download.
        shadowOf(cm).setDefaultNetworkActive(true);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        RadioHarness.tap(tool(player, R.id.mpvImportRadioDns));
        // The progress dialog counts to 100 % (3 of 3 stations, 2 logos found) and closes.
        String done = String.format(player.getString(R.string.logo_downloading), 100);
        // Waiting for the closed dialog and its 100 % title together ties the close to a finished
        // count.
        RadioHarness.await("the download's end", () -> !player.connectingDialog.isShowing()
                && done.equals(String.valueOf(shadowOf(player.connectingDialog.dialog).getTitle())));
        LogoManager download = player.dabService.dabThread.logoManager;
        // Three of three stations done, two with a logo; 0xD301 is done but found nothing.
        assertEquals(Arrays.asList(3, 3, 2), Arrays.asList(download.stats.done, download.stats.total, download.stats.found));
        // No station's job keeps a worker thread once it is done.
        RadioHarness.await("the jobs' workers to end", () -> download.jobs.values().stream().allMatch(job -> job.executor.isTerminated()));
        // Of 128x128, 500x500, 400x225 and 320x240 the test expects the 400-wide image, so the
        // widest shape, about 1.78 against 1.33 and 1, wins over the most pixels.
        assertEquals(400, stored(0xD201, LogoType.RADIODNS).getWidth());
        assertEquals(240, stored(0xD202, LogoType.RADIODNS).getHeight());
        // 0xD301 had no RadioDNS answer, so no record of that type exists for it.
        assertNull(logos.getLogoRecord(0xD301, ECC, LogoType.RADIODNS));
        View tile = radio.gridTile(index(player, "Sine Radio"));
        // The grid tile's preset view shows the downloaded logo as its icon.
        MemoryPresetView preset = ((PresetViewHolder) ((RecyclerView) tile.getParent()).getChildViewHolder(tile)).presetView;
        assertEquals(400, ((BitmapDrawable) preset.icon).getBitmap().getWidth());
    }

    @Test
    public void importedImageReplacesThePlayingStationsMotLogo() throws Exception {
        PlayerActivity player = scanned();
        int sine = index(player, "Sine Radio");
        RadioHarness.tap(radio.gridTile(sine));
        RadioHarness.await("Sine Radio without a slideshow", () -> player.currentIndex == sine && player.slideshowDrawable == null);
        DabSubChannelInfo playing = (DabSubChannelInfo) player.stations.get(player.currentIndex);
        // A MOT logo is saved first, so the test can show that the import removes it.
        logos.saveLogo(null, Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), playing.mSID, playing.mECC, LogoType.MOT);
        pick(player, R.id.mpvImportLogo, file("picked.png", png(640, 480)));
        assertEquals(player.getString(R.string.ImportLogoSuccess), dialogText(player, R.string.ImportLogo));
        Bitmap imported = stored(playing.mSID, LogoType.IMPORT);
        // The 640x480 pick is stored as 320x240, half in each direction with the 4:3 shape kept.
        assertEquals(Arrays.asList(320, 240), Arrays.asList(imported.getWidth(), imported.getHeight()));
        assertNull(logos.getLogoRecord(playing.mSID, playing.mECC, LogoType.MOT));
        // The station's slideshow page shows it.
        ImageView page = slidePage(player).findViewById(R.id.logo);
        assertEquals(320, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());

        // Dismissed so dialogText waits for the next ImportLogo dialog instead of matching this
        // one, which has the same title.
        ShadowAlertDialog.getLatestDialog().dismiss();
        // Bytes that are not an image end in an error message and not the success text.
        pick(player, R.id.mpvImportLogo, file("notes.png", "not a picture".getBytes(StandardCharsets.UTF_8)));
        assertTrue(dialogText(player, R.string.ImportLogo).startsWith(player.getString(R.string.ErrorOccured)));
    }

    @Test
    public void exportedPackRestoresTheLogosIntoAFreshDatabase() throws Exception {
        PlayerActivity player = scanned();
        // Two logos of different types, IMPORT and RADIODNS, both go into the pack.
        logos.saveLogo(null, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 0xD201, ECC, LogoType.IMPORT);
        logos.saveLogo(null, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 0xD202, ECC, LogoType.RADIODNS);
        RadioHarness.tap(tool(player, R.id.mpvExportPack));
        String text = dialogText(player, R.string.ExportLogoPack);
        // The pack's file path is the last line of the export message.
        File pack = new File(text.substring(text.lastIndexOf('\n') + 1));
        try (ZipFile zip = new ZipFile(pack)) {
            // Sorted, so the check does not depend on the order of the zip entries.
            List<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName()).sorted().collect(java.util.stream.Collectors.toList());
            // Each entry is named by ECC, SID in hex and station label.
            assertEquals(Arrays.asList("E0_D201_Sine Radio.png", "E0_D202_Picture FM.png"), names);
        }

        ShadowAlertDialog.getLatestDialog().dismiss();
        // Emptying the table makes the import the only source of the logos checked next.
        logos.openLogoDatabase().execSQL("DELETE FROM logos");
        pick(player, R.id.mpvImportPack, pack);
        // Both logos come back as the IMPORT type whatever type they were exported from, with
        // their widths kept.
        assertEquals(String.format(player.getString(R.string.ImportxLogoSuccess), 2), dialogText(player, R.string.ImportLogoPack));
        assertEquals(100, stored(0xD201, LogoType.IMPORT).getWidth());
        assertEquals(200, stored(0xD202, LogoType.IMPORT).getWidth());
    }

    @Test
    public void longPressOnTheSlideshowKeepsItAsLogoAndTwoPressesRemoveOne() {
        PlayerActivity player = scanned();
        // The scan ends playing the first station, Picture FM, the one with a slideshow.
        RadioHarness.await("Picture FM's slideshow", () -> player.currentIndex == index(player, "Picture FM")
                && player.slideshowDrawable != null);
        // The long press keeps the current slide as the station's MOT logo, which must match the
        // slide's size.
        longPress(slidePage(player));
        Bitmap slide = player.slideshowDrawable.getBitmap();
        Bitmap logo = stored(0xD202, LogoType.MOT);
        assertEquals(Arrays.asList(slide.getWidth(), slide.getHeight()), Arrays.asList(logo.getWidth(), logo.getHeight()));

        int sine = index(player, "Sine Radio");
        RadioHarness.tap(radio.gridTile(sine));
        RadioHarness.await("Sine Radio without a slideshow", () -> player.currentIndex == sine && player.slideshowDrawable == null);
        // Sine Radio has no slideshow; with a MOT logo stored, the first long press only shows a
        // toast and keeps the logo, and the second removes it.
        logos.saveLogo(null, Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), 0xD201, ECC, LogoType.MOT);
        longPress(slidePage(player));
        assertEquals(player.getString(R.string.AgainToResetLogo), ShadowToast.getTextOfLatestToast());
        assertNotNull(logos.getLogoRecord(0xD201, ECC, LogoType.MOT));
        longPress(slidePage(player));
        assertNull(logos.getLogoRecord(0xD201, ECC, LogoType.MOT));
    }

    /** Scans the sample ensemble, as the first start asks, and waits until the player is ready. */
    private PlayerActivity scanned() {
        radio.attachTuner(true);
        PlayerActivity player = radio.start();
        // On the first start the player asks for a scan; its positive button starts one.
        RadioHarness.await("the scan-required dialog", () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ready means three stations found, the player ready and the DAB thread playing.
        RadioHarness.await("the stations", () -> player.stationCount == 3 && player.ready && player.dabService.dabThread.playing);
        return player;
    }

    /** A button of the logo tools page, with that page shown. */
    private static View tool(PlayerActivity player, int id) {
        // The logo tools page is the pager item keyed "l"; idling lets its views be laid out
        // before the button is looked up.
        player.detailPager.setCurrentItem(player.presetPagerAdapter.items.indexOf("l"), false);
        shadowOf(Looper.getMainLooper()).idle();
        return RadioHarness.find(player.detailPager, id);
    }

    /** Taps the tool button and picks the file in the chooser it opens. */
    private static void pick(PlayerActivity player, int button, File file) {
        RadioHarness.tap(tool(player, button));
        // The tool opens a chooser for a result, answered here with RESULT_OK and the file's URI.
        Intent chooser = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(player).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The message of the dialog with that title, once it shows. */
    private static String dialogText(Activity activity, int title) {
        // Matching on the title skips other dialogs that may be showing first.
        RadioHarness.await(activity.getString(title), () -> {
            Dialog dialog = ShadowAlertDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && activity.getString(title).equals(String.valueOf(shadowOf(dialog).getTitle()));
        });
        return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    /** The stored logo of the sample station with that SID. */
    private Bitmap stored(int sid, LogoType type) {
        // Decodes the file behind the stored record, so the checks see the bitmap as written to
        // disk.
        return BitmapFactory.decodeFile(logos.getLogoRecord(sid, ECC, type).filePath());
    }

    /**
     * Finds a station's position in the player's list by label; -1 when no station has that label.
     */
    private static int index(PlayerActivity player, String label) {
        for (int i = 0; i < player.stations.size(); i++) {
            if (label.equals(((DabSubChannelInfo) player.stations.get(i)).mLabel)) {
                return i;
            }
        }
        return -1;
    }

    /** The slideshow page of the playing station. */
    private static View slidePage(PlayerActivity player) {
        // The station pager's first child is its RecyclerView, whose holder at the current item is
        // the page on screen.
        RecyclerView pages = (RecyclerView) player.stationPager.getChildAt(0);
        return pages.findViewHolderForAdapterPosition(player.stationPager.getCurrentItem()).itemView;
    }

    /** A finger held on the view until the long press fires. */
    private static void longPress(View view) {
        // The finger goes down at (5, 5); 800 ms of simulated main-looper time passes the
        // long-press timeout before the up, which reuses the same down time.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String logo(String url) {
        // The regex keeps the WxH of the last path segment; "…/r/400x225.png" gives {"400",
        // "225"}.
        String[] size = url.replaceAll(".*/(\\d+x\\d+)\\.png", "$1").split("x");
        return "<mediaDescription><multimedia url=\"" + url + "\" width=\"" + size[0] + "\" height=\"" + size[1]
                + "\" mimeValue=\"image/png\" type=\"logo_unrestricted\"/></mediaDescription>";
    }

    /**
     * One-colour PNG bytes of the given size, served as a logo or picked as a file.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private File file(String name, byte[] data) throws Exception {
        // Written to the app's cache directory, which Uri.fromFile then points at.
        File file = new File(radio.app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /**
     * A DNS server on the loopback interface that answers from these records (NXDOMAIN for other
     * names); dnsjava's dns.server points the app at it.
     */
    private void dnsServer(Record... records) throws Exception {
        // A UDP socket on a free loopback port; 512 bytes is the classic size of a DNS message
        // over UDP.
        dns = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            byte[] buffer = new byte[512];
            // Closing the socket in stopAll makes receive throw; the exception is swallowed and
            // the loop ends.
            while (!dns.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    dns.receive(packet);
                    // Only the received bytes are parsed, not the rest of the buffer.
                    Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                    Message answer = new Message(query.getHeader().getID());
                    answer.getHeader().setFlag(Flags.QR);
                    answer.getHeader().setFlag(Flags.AA);
                    answer.addRecord(query.getQuestion(), Section.QUESTION);
                    // NXDOMAIN unless a record's name matches; a name match with no record of the
                    // asked type gives NOERROR with an empty answer.
                    answer.getHeader().setRcode(Rcode.NXDOMAIN);
                    for (Record record : records) {
                        if (record.getName().equals(query.getQuestion().getName())) {
                            answer.getHeader().setRcode(Rcode.NOERROR);
                            if (record.getType() == query.getQuestion().getType()) {
                                answer.addRecord(record, Section.ANSWER);
                            }
                        }
                    }
                    byte[] wire = answer.toWire();
                    dns.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                } catch (Exception closed) {
                    // the test is over
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
        // dnsjava reads dns.server for its resolver; refresh makes it take the new address at
        // once.
        System.setProperty("dns.server", "127.0.0.1:" + dns.getLocalPort());
        ResolverConfig.refresh();
    }
}
