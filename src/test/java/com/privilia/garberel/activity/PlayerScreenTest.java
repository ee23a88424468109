/*
 * Drives the player screen with taps, long presses, swipes and media keys while a real service
 * thread plays. Each test starts a RadioHarness on an ensemble file and waits for the
 * scan-required dialog. It then answers with a scan and waits until the expected number of
 * stations exist and one plays. Settings are written straight into AppSettings.store, either
 * before the start or while the player is stopped, to show that they apply on return. Lifecycle
 * tests reach the player's ActivityController through its shadow to pause, recreate and change
 * configuration, and then read the new player back from it. tearDown stops the radio and clears
 * both overlay singletons.
 */
package com.privilia.garberel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.AppSettings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.emoji2.text.StationListHeightUpdater;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.privilia.garberel.R;
import com.privilia.garberel.RadioHarness;
import com.privilia.garberel.utils.MemoryPresetView;
import com.privilia.musicviz.TextureViewViz;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.dab.ui.FloatingDialog;
import app.dab.ui.FloatingDialogHolder;
import renderer.VisualizerRenderer;
import visualizer.scene.ShaderSceneD;

/** What a person does on the player screen, with the app started as on a phone. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /** 24 stations on one frequency, more than the station grid shows at once. */
    private static final String GRID = new File("src/test/resources/ensemble/grid.json").getAbsolutePath();

    /**
     * Both are set by startToScanDialog, so each test calls it first. player is reassigned
     * whenever the activity is recreated.
     */
    private RadioHarness radio;
    private PlayerActivity player;

    @After
    public void stopRadio() {
        radio.stop();
        // The overlays are app-wide singletons: none is left for the next test's app.
        FloatingDialog.instance = null;
        FloatingDialogHolder.instance = null;
    }

    @Test
    public void nextAndPreviousStepWrapDebounceAndLongPressJump() {
        startToScanDialog(RadioHarness.ENSEMBLE);
        // Before any scan, next shows the scan-first toast instead of stepping.
        RadioHarness.tap(player.nextButton);
        assertEquals(player.getString(R.string.scanfirst), ShadowToast.getTextOfLatestToast());
        scan(3);

        // Playback starts at index 0, so previous wraps to index 2, the last of three, and next
        // wraps back to 0.
        RadioHarness.tap(player.prevButton);
        assertEquals(2, player.currentIndex);
        RadioHarness.tap(player.nextButton);
        assertEquals(0, player.currentIndex);
        // Two quick keys inside the 150 ms debounce make one step.
        key(KeyEvent.KEYCODE_MEDIA_NEXT, 50);
        key(KeyEvent.KEYCODE_MEDIA_NEXT, 400);
        assertEquals(1, player.currentIndex);
        // After 400 ms of idle the debounce has passed, so this key steps back from 1 to 0.
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 400);
        assertEquals(0, player.currentIndex);

        // The navigation list holds the first station of each initial: Picture FM (0), Sine Radio (1).
        longPress(player.nextButton);
        assertEquals(1, player.currentIndex);
        // From the last entry, a long press on next wraps to Picture FM. A long press on previous
        // from there wraps back to Sine Radio.
        longPress(player.nextButton);
        assertEquals(0, player.currentIndex);
        longPress(player.prevButton);
        assertEquals(1, player.currentIndex);
        // The service thread follows the player's index asynchronously, so the playing label is
        // awaited.
        RadioHarness.await("Sine Radio", () -> "Sine Radio".equals(player.dabService.dabThread.currentStation.mLabel));
    }

    @Test
    public void presetsAreStoredPlayedPagedAndStepped() {
        // presetsPerPage is written as a string and presetPages as an int.
        AppSettings.store.putString("presetsPerPage", "8");
        AppSettings.store.putInt("presetPages", 3);
        startToScanDialog(RadioHarness.ENSEMBLE);
        scan(3);
        // fake_i, s, three preset pages, l, i, fake_s; the tab strip has a tab per page, the end ones hidden.
        assertEquals(8, player.presetPagerAdapter.getItemCount());
        TabLayout tabs = player.tabLayout;
        assertEquals(8, tabs.getTabCount());
        // Each preset page's adapter holds presetsPerPage slots, here 8.
        assertEquals(8, ((RecyclerView) slot(2, 0).getParent()).getAdapter().getItemCount());

        // A short tap on an empty slot only shows the hint that presets are stored with a long
        // press.
        RadioHarness.tap(slot(2, 0));
        assertEquals(player.getString(R.string.PresetLongPressHint), ShadowToast.getTextOfLatestToast());

        // Picture FM (playing) as preset 1, Sine Radio as 8, Sine Regional as 9 (first slot of page 3).
        longPress(slot(2, 0));
        // Tapping a grid tile changes the playing station, so the next long press stores that
        // station.
        RadioHarness.tap(radio.gridTile(1));
        longPress(slot(2, 7));
        RadioHarness.tap(radio.gridTile(2));
        longPress(slot(3, 0));
        // Storing goes through the service, so the test waits until the list holds all three
        // presets.
        RadioHarness.await("three presets", () -> player.presetList != null && player.presetList.size() == 3);
        MemoryPresetView tile = slot(2, 7).findViewById(R.id.memoryPresetView);
        assertEquals("Sine Radio", tile.text);
        assertNotNull(tile.icon);
        // The first and last tabs belong to the wraparound pages and stay hidden.
        assertHiddenEnds(tabs);

        RadioHarness.tap(slot(2, 7));
        // Preset numbers run on across pages. Page 2 holds presets 1 to 8, so slot 7 is preset 8
        // and slot 0 of page 3 is preset 9.
        assertEquals(8, player.playingPreset);
        assertEquals(1, player.currentIndex);
        assertEquals(2, player.detailPager.getCurrentItem());
        assertEquals(2, tabs.getSelectedTabPosition());
        assertTrue(((MemoryPresetView) slot(2, 7).findViewById(R.id.memoryPresetView)).selected);

        // While a preset plays, next and previous step through the presets, wrapping round.
        RadioHarness.tap(player.nextButton);
        // Next skips the empty presets 2 to 7 and goes from 8 to 9; after 9 it wraps to preset 1,
        // the lowest one stored.
        assertEquals(9, player.playingPreset);
        RadioHarness.tap(player.nextButton);
        assertEquals(1, player.playingPreset);
        RadioHarness.tap(player.prevButton);
        assertEquals(9, player.playingPreset);
        // Preset 9 is Sine Regional, station index 2, on the second preset page, which is tab 3.
        assertEquals(2, player.currentIndex);
        assertEquals(3, tabs.getSelectedTabPosition());
        // A long press jumps to the first preset of the next or previous page of 8.
        longPress(player.prevButton);
        // From preset 9 on page 3, a long press on previous lands on preset 1 at the start of page
        // 2. A long press on next from there lands on preset 9 at the start of page 3.
        assertEquals(1, player.playingPreset);
        longPress(player.nextButton);
        assertEquals(9, player.playingPreset);

        // A tile that showed a station, bound again to an empty slot, shows nothing of it.
        View shown = slot(2, 7);
        RecyclerView page = (RecyclerView) shown.getParent();
        ((RecyclerView.Adapter) page.getAdapter()).bindViewHolder(page.getChildViewHolder(shown), 1);
        MemoryPresetView emptied = shown.findViewById(R.id.memoryPresetView);
        assertNull(emptied.text);
        assertNull(emptied.icon);
    }

    @Test
    public void presetPagerLoopsAndTheStationGridPageIsTaller() {
        AppSettings.store.putInt("hidePresets", 0);
        startToScanDialog(RadioHarness.ENSEMBLE);
        scan(3);
        StationListHeightUpdater heights = player.resizableLayout.stationListHeightUpdater;
        assertNotNull(heights);
        // The pager starts on page 1, the station grid. Its height is expected to be the taller
        // station list height, not the preset height.
        assertEquals(1, player.detailPager.getCurrentItem());
        assertTrue(heights.stationListHeight + " > " + heights.presetHeight, heights.stationListHeight > heights.presetHeight);
        assertEquals(heights.stationListHeight, player.detailPager.getLayoutParams().height);
        // The page count, so that the wraparound positions can be computed from it.
        int pages = player.presetPagerAdapter.getItemCount();

        // Past the station grid (page 1) to the left lies fake_i, which turns into the info page.
        swipe(slideshowPage(), 300, 0);
        // A right swipe from page 1 reaches the fake_i page, which is replaced by the real info
        // page at pages - 2. The pager then shrinks to the preset height.
        assertEquals(pages - 2, player.detailPager.getCurrentItem());
        assertEquals("i", player.presetPagerAdapter.items.get(player.detailPager.getCurrentItem()));
        assertEquals(heights.presetHeight, player.detailPager.getLayoutParams().height);
        assertEquals(pages - 2, player.tabLayout.getSelectedTabPosition());
        // Past the info page lies fake_s, which turns into the station grid.
        swipe(slideshowPage(), -300, 0);
        // Back on the station grid, the pager takes the taller height again.
        assertEquals(1, player.detailPager.getCurrentItem());
        assertEquals(heights.stationListHeight, player.detailPager.getLayoutParams().height);
    }

    @Test
    public void stationGridPlaysHighlightsAndFollowsThePlayingStation() {
        startToScanDialog(GRID);
        scan(24);
        RecyclerView grid = shown(player.detailPager, R.id.recyclerAllStation);
        LinearLayoutManager layout = (LinearLayoutManager) grid.getLayoutManager();
        // Not all 24 tiles fit, so the last station starts off screen.
        assertTrue(layout.findLastVisibleItemPosition() < 23);

        // Previous from the first station wraps to the last, and the grid scrolls to it.
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 400);
        assertEquals(23, player.currentIndex);
        // The grid has scrolled so that the last tile is now visible.
        assertTrue(layout.findLastVisibleItemPosition() >= 23);

        RadioHarness.tap(radio.gridTile(5));
        assertEquals(5, player.currentIndex);
        assertTrue(((MemoryPresetView) radio.gridTile(5).findViewById(R.id.memoryPresetView)).selected);
        // Playing a station from the grid is not a preset, so playingPreset drops to 0.
        assertEquals(0, player.playingPreset);
        // Grid labels count from one, so index 5 is Station 06.
        RadioHarness.await("Station 06", () -> "Station 06".equals(player.dabService.dabThread.currentStation.mLabel));
    }

    @Test
    public void infoPageShowsThePlayingStation() {
        startToScanDialog(RadioHarness.ENSEMBLE);
        scan(3);
        // Previous from Picture FM at index 0 wraps to Sine Regional, the station on 227360 kHz.
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 400);
        // The adapter's label and sample rate are filled in asynchronously, so both are awaited
        // before the info page is shown.
        RadioHarness.await("Sine Regional's info", () -> "Sine Regional".equals(player.presetPagerAdapter.stationLabel)
                && !player.presetPagerAdapter.sampleRateText.isEmpty());
        player.detailPager.setCurrentItem(player.presetPagerAdapter.items.indexOf("i"), false);
        idle(100);
        View info = player.detailPager;
        assertEquals("Sine Regional", text(info, R.id.details_station_name));
        assertEquals("D301", text(info, R.id.details_service_id));
        // 227360 kHz is shown as channel 12C with the frequency in MHz to three decimals.
        assertEquals("12C - 227.360 MHz", text(info, R.id.details_frequency));
        assertEquals("Test Mux 12C (1002)", text(info, R.id.details_ensemble));
        assertEquals("128 kbits/s", text(info, R.id.details_bitrate));
        // Only the shape of the sample rate is checked: digits, an optional single decimal, then
        // kHz.
        assertTrue(text(info, R.id.details_audiobitrate).matches("\\d+(\\.\\d)? kHz"));
        assertEquals("E0 (Germany)", text(info, R.id.details_ecc));
    }

    @Test
    public void slideshowPageShowsTheImageAndItsSwipesMoveThePagerAndTheBars() {
        AppSettings.store.putInt("hidePresets", 0);
        startToScanDialog(RadioHarness.ENSEMBLE);
        scan(3);
        // Picture FM plays first after the scan and carries a slideshow image.
        RadioHarness.await("Picture FM's slideshow", () -> player.slideshowDrawable != null);
        idle(100);
        View page = slideshowPage();
        // The index counts from one, so station 0 shows 1. 12B is the channel of its frequency.
        assertEquals("1", text(page, R.id.index));
        assertEquals("12B", text(page, R.id.frequency));
        assertEquals("Picture FM", text(page, R.id.title));
        assertSame(player.slideshowDrawable, ((ImageView) page.findViewById(R.id.logo)).getDrawable());

        int item = player.detailPager.getCurrentItem();
        // A left swipe on the slideshow moves the detail pager forward. The downward swipe after
        // it hides the bars.
        swipe(page, -300, 0);
        assertEquals(item + 1, player.detailPager.getCurrentItem());
        swipe(page, 0, 300);
        assertTrue(player.playerControls.barsHidden);
        assertEquals(View.GONE, player.playerControls.bottomLayout.getVisibility());
        // With the bars hidden a sideways swipe only brings them back.
        swipe(page, 300, 0);
        assertEquals(item + 1, player.detailPager.getCurrentItem());
        assertEquals(View.VISIBLE, player.playerControls.bottomLayout.getVisibility());
        // With the bars back, the next sideways swipe moves the pager again, back to the item it
        // started on.
        swipe(page, 300, 0);
        assertEquals(item, player.detailPager.getCurrentItem());
    }

    @Test
    public void visualizerShowsTheChosenSceneIsFedAndStopsAndResumes() {
        AppSettings.store.putInt("dlsPopupDuration", 0);
        AppSettings.store.putString("visualization", "Square");
        AppSettings.store.putInt("slideshowTransparency", 50);
        startToScanDialog(RadioHarness.ENSEMBLE);
        scan(3);
        // The renderer is a static field on TextureViewViz, so it is read after the player has
        // built it.
        VisualizerRenderer renderer = TextureViewViz.renderer;
        assertEquals(View.VISIBLE, PlayerActivity.visualView.getVisibility());
        // The test waits until PCM has reached the analyzer before drawing a frame and checking
        // the scene.
        RadioHarness.await("PCM at the analyzer", () -> renderer.holder.analyzer.ready);
        renderer.drawFrame();
        assertTrue(renderer.scene instanceof ShaderSceneD);
        // The slideshow lies over the visualizer at the chosen transparency.
        assertEquals(0.5f, ((ImageView) slideshowPage().findViewById(R.id.logo)).getAlpha(), 0.001f);

        // Signals a surface texture by hand so that the renderer has a surface when it is stopped
        // and resumed.
        PlayerActivity.visualView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 720);
        ActivityController<PlayerActivity> controller = controller();
        controller.pause().stop();
        assertTrue(renderer.paused);
        // Clears ready and then sleeps in real time for 300 ms. The feeding threads run outside
        // the looper, so only a real sleep shows that no PCM arrives while the player is stopped.
        renderer.holder.analyzer.ready = false;
        realSleep(300);
        assertFalse(renderer.holder.analyzer.ready);
        Thread stopped = renderer.thread;
        controller.start().resume();
        assertFalse(renderer.paused);
        // Resuming is expected to start a new render thread rather than reuse the stopped one.
        assertNotSame(stopped, renderer.thread);
    }

    @Test
    public void settingsChangedOnTheSettingsScreenTakeEffectOnReturn() {
        AppSettings.store.putInt("dlsPopupDuration", 0);
        startToScanDialog(RadioHarness.ENSEMBLE);
        scan(3);
        RadioHarness.await("Picture FM's slideshow", () -> player.slideshowDrawable != null);
        player.playerControls.settingsButton.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        ActivityController<PlayerActivity> controller = controller();
        // Stops the player as the settings screen would cover it; the writes below happen while it
        // is stopped.
        controller.pause().stop();
        // What the settings screen writes to the settings store.
        AppSettings.store.putInt("presetPages", 3);
        AppSettings.store.putString("presetsPerPage", "8");
        ((SharedPreferences) AppSettings.store.prefs).edit().putBoolean("menuTop", true).putBoolean("showSlideshow", false).commit();
        controller.start().resume();
        idle(100);
        PlayerActivity updated = controller.get();
        // On return the changed settings are expected to recreate the player, so the field is
        // moved to the new instance.
        assertNotSame(player, updated);
        player = updated;
        assertEquals(8, player.presetPagerAdapter.getItemCount());
        assertEquals(8, player.presetPagerAdapter.presetsPerPage);
        assertEquals(View.VISIBLE, player.findViewById(R.id.topbar).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.bottombar).getVisibility());
        RadioHarness.await("the station list", () -> player.stationCount == 3);
        // With showSlideshow off, no slide is selected and no drawable is kept.
        assertEquals(-1, player.slideshowAdapter.selectedIndex);
        assertNull(player.slideshowDrawable);
    }

    @Test
    public void rotationAndRecreationKeepStationDlsSlideshowBarsAndPreset() {
        AppSettings.store.putInt("hidePresets", 0);
        AppSettings.store.putInt("dlsPopupDuration", 0);
        startToScanDialog(RadioHarness.ENSEMBLE);
        scan(3);
        // A preset page shown while no preset plays comes back with its top part.
        player.detailPager.setCurrentItem(2, false);
        ActivityController<PlayerActivity> controller = controller();
        controller.recreate();
        idle(100);
        player = controller.get();
        assertEquals(2, player.detailPager.getCurrentItem());
        // The top part is still visible on the recreated player.
        assertEquals(View.VISIBLE, player.topLayout.getVisibility());

        longPress(slot(2, 0));
        RadioHarness.await("preset 1", () -> player.presetList != null && player.presetList.size() == 1);
        RadioHarness.tap(slot(2, 0));
        RadioHarness.await("Picture FM's DLS and slideshow", () -> player.slideshowDrawable != null && !player.dlsText.isEmpty());
        String dls = player.dlsText;
        String slide = player.slideshowPath;

        // Switching to landscape and running configurationChange replaces the activity. The
        // station, the preset, the page, the DLS text and the slideshow must all carry over.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(100);
        assertNotSame(player, controller.get());
        player = controller.get();
        RadioHarness.await("the station list", () -> player.stationCount == 3);
        // Station 0 is Picture FM, the station stored as preset 1.
        assertEquals(0, player.currentIndex);
        assertEquals(1, player.playingPreset);
        assertEquals(2, player.detailPager.getCurrentItem());
        assertEquals(dls, player.dlsText);
        assertEquals(dls, player.playerControls.dlsScrollView.getText().toString());
        assertEquals(slide, player.slideshowPath);
        assertEquals(0, player.slideshowAdapter.selectedIndex);
        assertNotNull(player.slideshowAdapter.slideshow);

        swipe(slideshowPage(), 0, 300);
        assertTrue(player.playerControls.barsHidden);
        controller.recreate();
        idle(100);
        player = controller.get();
        // The hidden bars survive a recreate as well; the upward swipe after the list loads brings
        // them back.
        assertTrue(player.playerControls.barsHidden);
        assertEquals(View.GONE, player.playerControls.bottomLayout.getVisibility());
        assertEquals(1, player.playingPreset);
        RadioHarness.await("the station list", () -> player.stationCount == 3);
        swipe(slideshowPage(), 0, -300);
        assertEquals(View.VISIBLE, player.playerControls.bottomLayout.getVisibility());
    }

    /** Opens the player on the tuner with the ensemble until the scan-required dialog shows. */
    private void startToScanDialog(String ensemble) {
        radio = new RadioHarness(ensemble);
        radio.attachTuner(true);
        player = radio.start();
        // The dialog appears only after the service has bound and the empty list has been seen, so
        // it is awaited.
        RadioHarness.await("the scan-required dialog", () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing());
    }

    /** Answers the dialog with a scan and waits until the first of the stations plays. */
    private void scan(int stations) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the station count and playback to start; the extra idle afterwards lets
        // the pager and grid lay out.
        RadioHarness.await("the scan", () -> player.stationCount == stations && player.dabService.dabThread.playing);
        idle(400);
    }

    /** The controller Robolectric runs the player with. */
    private ActivityController<PlayerActivity> controller() {
        // Robolectric's activity shadow keeps its controller in a field named controller. It is
        // read reflectively so that lifecycle calls act on the same running player.
        return ReflectionHelpers.getField(Shadow.extract(player), "controller");
    }

    private void key(int code, long idleMs) {
        // Only ACTION_UP is dispatched. The idle afterwards lets the debounce and the station
        // switch run on the looper.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(idleMs);
    }

    /** The tile of the preset slot at position on the preset pager's page, with that page shown. */
    private View slot(int page, int position) {
        // Pages are pager positions: 0 and the last are the wraparound pages, 1 is the station
        // grid, and the preset pages follow it.
        player.detailPager.setCurrentItem(page, false);
        idle(50);
        RecyclerView presets = shown(player.detailPager, R.id.recyclerPresets);
        return presets.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The slideshow pager's page of the station shown. */
    private View slideshowPage() {
        RecyclerView pages = (RecyclerView) player.stationPager.getChildAt(0);
        return pages.findViewHolderForAdapterPosition(player.stationPager.getCurrentItem()).itemView;
    }

    private static void assertHiddenEnds(TabLayout tabs) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Only the two end tabs are expected to be GONE; every tab between them must be
            // VISIBLE.
            boolean end = i == 0 || i == tabs.getTabCount() - 1;
            assertEquals("tab " + i, end ? View.GONE : View.VISIBLE, tabs.getTabAt(i).view.getVisibility());
        }
    }

    private static void realSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger held on the view until the long press. */
    private static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holds the finger for 1000 ms of looper time, past the long-press timeout, then lifts it
        // with the current time as the event time.
        idle(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(400);
    }

    /** A quick finger stroke across the view by dx, dy. */
    private static void swipe(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        float x = 400, y = 400;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 10 ms apart, each covering a fifth of the distance, make a short and quick
        // stroke. The 1500 ms idle afterwards lets any paging or bar animation finish.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(1500);
    }

    private static String text(View root, int id) {
        return ((TextView) shown(root, id)).getText().toString();
    }

    /** The shown view with that id below root. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(Object root, int id) {
        // Searches depth first and returns the first match that is shown, so copies with the same
        // id on hidden pages are skipped. It returns null when none is shown.
        View view = (View) root;
        if (view.getId() == id && view.isShown()) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
