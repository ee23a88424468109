package app.dab.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privilia.garberel.R;
import com.privilia.garberel.RadioHarness;
import com.privilia.garberel.activity.DynamicDialogView;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.utils.ResizableViewPagerLayout;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import app.dab.DabDatabase;
import app.dab.LogoType;

/**
 * The player's overlays and bars as a person sees them: the DLS overlay and the neighbour-station
 * popup while the player is in the background, the bars' auto-hide and gestures, the pager resize.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobsTest {
    private final RadioHarness radio = new RadioHarness();
    private final SharedPreferences prefs = radio.app.getSharedPreferences("USERDATA", 0);

    @Before
    public void allowOverlays() {
        // The overlay windows (TYPE_APPLICATION_OVERLAY) need "display over other apps" granted.
        shadowOf(radio.app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        ShadowSettings.setCanDrawOverlays(true);
        // Animations off (a phone setting): Robolectric moves its clock through running
        // animations, which would shift the timers these tests measure.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
    }

    @After
    public void stopRadio() {
        radio.stop();
        // The overlays are process-wide singletons, and each test is a new start of the app.
        FloatingDialog.instance = null;
        FloatingDialogHolder.instance = null;
    }

    /** The player after its first scan, playing the first station (Picture FM). */
    private PlayerActivity scanned() {
        radio.attachTuner(true);
        PlayerActivity player = radio.start();
        RadioHarness.await("the scan-required dialog", () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RadioHarness.await("the first station", () -> player.stationCount == 3 && player.dabService.dabThread.playing);
        return player;
    }

    private static ActivityController<PlayerActivity> screen(PlayerActivity player) {
        return ReflectionHelpers.getField(shadowOf(player), "controller");
    }

    /** The player on the screen, once a recreation that the old one asked for has run. */
    private static PlayerActivity current(ActivityController<PlayerActivity> screen) {
        idle(0);
        return screen.get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A press of a media key (headset, car) that reaches the player. */
    private static void mediaKey(PlayerActivity player, int code) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(200);
    }

    /** Whether the window of the view is on screen (removals finish on the main looper). */
    private static boolean shown(View view) {
        idle(0);
        return view.isAttachedToWindow();
    }

    /** A finger going down at the first point, through the others, and up at the last. */
    private static void finger(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
        }
        idle(0);
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void dlsOverlayShowsNewTextInTheBackgroundWithSlideshowLogoOrPictureAndHides() {
        prefs.edit().putInt("dlsPopupDuration", 3000).commit();
        PlayerActivity player = scanned();
        Bitmap logo = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        DabDatabase.get(player).saveLogo(null, logo, 0xD201, (byte) 0xE0, LogoType.IMPORT);
        RadioHarness.await("Picture FM's slideshow", () -> player.slideshowDrawable != null);

        screen(player).pause();
        FloatingDialog overlay = FloatingDialog.instance;
        assertTrue(shown(overlay.dialogView));
        assertEquals("Picture FM slideshow", overlay.textView.getText().toString());
        assertSame(player.slideshowDrawable.getBitmap(), bitmap(overlay.logoView));

        // Sine Radio: no slideshow, a stored logo.
        mediaKey(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        RadioHarness.await("Sine Radio's DLS", () -> "Now playing: A440 sine".equals(overlay.textView.getText().toString()));
        assertTrue(shown(overlay.dialogView));
        assertEquals(7, bitmap(overlay.logoView).getWidth());
        assertEquals(5, bitmap(overlay.logoView).getHeight());

        // Sine Regional: neither, so the app's picture.
        mediaKey(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        RadioHarness.await("Sine Regional's DLS", () -> "Sine Regional".equals(overlay.textView.getText().toString()));
        BitmapDrawable picture = (BitmapDrawable) player.getDrawable(R.drawable.dabdream);
        assertTrue(picture.getBitmap().sameAs(bitmap(overlay.logoView)));
        idle(2700);
        assertTrue(shown(overlay.dialogView));
        idle(500);
        assertFalse(shown(overlay.dialogView));

        // A new text shows it again; the player coming back hides it.
        mediaKey(player, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        RadioHarness.await("Sine Radio's DLS again", () -> shown(overlay.dialogView));
        screen(player).resume();
        assertFalse(shown(overlay.dialogView));
    }

    @Test
    public void dlsOverlayStaysWithTheTopDurationAndNeverShowsWithZero() {
        prefs.edit().putInt("dlsPopupDuration", 24000).commit();
        PlayerActivity player = scanned();
        ActivityController<PlayerActivity> screen = screen(player);
        screen.pause();
        assertTrue(shown(FloatingDialog.instance.dialogView));
        idle(120000);
        assertTrue(shown(FloatingDialog.instance.dialogView));

        // Switched off in the settings: the player takes it up when it comes back.
        prefs.edit().putInt("dlsPopupDuration", 0).commit();
        screen.resume();
        PlayerActivity again = current(screen);
        assertNotEquals(player, again);
        RadioHarness.await("the service again", () -> again.dabService != null && again.stationCount == 3);
        screen.pause();
        assertFalse(shown(FloatingDialog.instance.dialogView));
        mediaKey(again, KeyEvent.KEYCODE_MEDIA_NEXT);
        RadioHarness.await("Sine Radio's DLS", () -> "Now playing: A440 sine".equals(again.dlsText));
        assertFalse(shown(FloatingDialog.instance.dialogView));
    }

    @Test
    public void draggedOverlaySnapsToAnAnchorKeptForNextTimeAndRotationAndTapsOpenOrHide() {
        PlayerActivity player = scanned();
        screen(player).pause();
        FloatingDialog overlay = FloatingDialog.instance;
        DynamicDialogView view = overlay.dialogView;
        WindowManager.LayoutParams at = overlay.layoutParams;
        assertTrue(shown(view));
        // First shown in the middle of the screen.
        assertEquals(view.getScreenWidth() / 2 - at.width / 2, at.x);
        assertEquals(view.getScreenHeight() / 2 - at.height / 2, at.y);

        // Dragged past the bottom-left corner: kept on screen, anchored left and bottom.
        int high = view.getScreenHeight();
        finger(view, 100, 100, 50, 150, -200, 100 + high, -200, 100 + high);
        assertEquals(0, at.x);
        assertEquals(high - at.height, at.y);
        assertEquals("left", prefs.getString("dls_position_info_x", null));
        assertEquals("bottom", prefs.getString("dls_position_info_y", null));
        assertEquals(0f, prefs.getFloat("dls_smallest_distance_x", -1), 0f);
        assertEquals(0f, prefs.getFloat("dls_smallest_distance_y", -1), 0f);
        // A small drag back up: 40 px above the bottom edge, stored as a fraction of the height.
        finger(view, 10, 300, 10, 280, 10, 260, 10, 260);
        assertEquals(high - at.height - 40, at.y);
        float above = prefs.getFloat("dls_smallest_distance_y", -1);
        assertEquals(40f / high, above, 1e-6f);

        // The next time it shows (the next station's DLS) it comes back there.
        mediaKey(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        RadioHarness.await("Sine Radio's DLS", () -> shown(view)
                && "Now playing: A440 sine".equals(overlay.textView.getText().toString()));
        at = overlay.layoutParams;
        assertEquals(0, at.x);
        assertEquals(high - at.height - (int) (high * above), at.y);

        // Turned to landscape: the same anchor and relative distance on the wider screen.
        RuntimeEnvironment.setQualifiers("+land");
        radio.app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle(0);
        int low = view.getScreenHeight();
        assertTrue(view.getScreenWidth() > low);
        assertEquals(0, at.x);
        assertEquals(low - at.height - (int) (low * above), at.y);

        // A still tap right of the logo hides it for 6 s; a tap on the logo opens the player.
        int[] logo = new int[2];
        overlay.logoView.getLocationOnScreen(logo);
        float right = logo[0] + overlay.logoView.getWidth() + 20;
        shadowOf(radio.app).clearNextStartedActivities();
        finger(view, right, 10, right, 10);
        assertFalse(shown(view));
        idle(5600);
        assertFalse(shown(view));
        idle(600);
        assertTrue(shown(view));
        assertNull(shadowOf(radio.app).getNextStartedActivity());
        finger(view, logo[0] + 2, 10, logo[0] + 2, 10);
        Intent open = shadowOf(radio.app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
    }

    @Test
    public void stationChangeInTheBackgroundShowsTheNeighboursForThreeSecondsAndATapOpensThePlayer() {
        PlayerActivity player = scanned();
        screen(player).pause();
        mediaKey(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        FloatingDialogHolder popup = FloatingDialogHolder.instance;
        assertTrue(shown(popup.view));
        // The popup takes no key focus, so the app below keeps the keys and the touches beside it.
        int flags = ((WindowManager.LayoutParams) popup.view.getLayoutParams()).flags;
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        RecyclerView list = popup.view.findViewById(R.id.stationRecycler);
        assertEquals(3, list.getChildCount());
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) {
            View item = list.getChildAt(i);
            labels[i] = ((TextView) item.findViewById(R.id.title)).getText().toString();
            assertEquals(list.getWidth() / 3, item.getWidth());
            ImageView icon = item.findViewById(R.id.logo);
            ColorMatrix colours = new ColorMatrix();
            ((ColorMatrixColorFilter) icon.getColorFilter()).getColorMatrix(colours);
            ColorMatrix expected = new ColorMatrix();
            expected.setSaturation(i == 1 ? 1f : 0f);
            assertTrue(Arrays.equals(expected.getArray(), colours.getArray()));
            assertEquals(i == 1 ? 1f : 0.5f, icon.getAlpha(), 0f);
        }
        assertEquals(Arrays.asList("Picture FM", "Sine Radio", "Sine Regional"), Arrays.asList(labels));
        idle(2600);
        assertTrue(shown(popup.view));
        idle(600);
        assertFalse(shown(popup.view));

        mediaKey(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(shown(popup.view));
        assertEquals("Sine Regional", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        RadioHarness.tap(list);
        assertFalse(shown(popup.view));
        Intent front = shadowOf(player).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), front.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
    }

    @Test
    public void barsHideAfterTheirDelayFollowTapsAndSwipesAndStayHiddenInLandscapeAcrossRecreation() {
        prefs.edit().putInt("hidePresets", 2).putBoolean("menuTop", true).putBoolean("dlsTop", true).commit();
        PlayerActivity player = scanned();
        PlayerOverlayController bars = player.playerControls;
        // The menu sits in the top bar; in portrait the DLS line stays at the bottom.
        assertEquals(View.VISIBLE, bars.root.findViewById(R.id.topbar).getVisibility());
        assertEquals(View.GONE, bars.root.findViewById(R.id.bottombar).getVisibility());
        assertSame(bars.dlsLayout, bars.dlsScrollView.getParent());
        player.detailPager.setCurrentItem(2, false);
        View page = slideshowPage(player);
        RadioHarness.tap(page);
        assertFalse(bars.barsHidden);
        assertEquals(View.VISIBLE, bars.bottomLayout.getVisibility());
        assertEquals(View.VISIBLE, bars.topLayout.getVisibility());
        idle(1300);
        assertFalse(bars.barsHidden);
        idle(600);
        assertTrue(bars.barsHidden);
        assertEquals(View.GONE, bars.bottomLayout.getVisibility());
        assertEquals(View.GONE, bars.topLayout.getVisibility());
        finger(page, 100, 300, 100, 200, 100, 100);
        assertFalse(bars.barsHidden);
        assertEquals(View.VISIBLE, bars.topLayout.getVisibility());
        finger(page, 100, 100, 100, 200, 100, 300);
        assertTrue(bars.barsHidden);
        assertEquals(View.GONE, bars.bottomLayout.getVisibility());
        finger(page, 100, 300, 100, 200, 100, 100);

        // Landscape: the DLS line moves to the top, and bars hidden there stay hidden when the
        // player is recreated; with "never" they then no longer hide by themselves.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<PlayerActivity> screen = screen(player);
        screen.configurationChange(radio.app.getResources().getConfiguration());
        PlayerActivity turned = current(screen);
        assertNotEquals(player, turned);
        PlayerOverlayController landBars = turned.playerControls;
        assertFalse(landBars.barsHidden);
        assertSame(landBars.dlsTopLayout, landBars.dlsScrollView.getParent());
        idle(2100);
        assertTrue(landBars.barsHidden);
        prefs.edit().putInt("hidePresets", 0).commit();
        screen.recreate();
        PlayerActivity recreated = current(screen);
        PlayerOverlayController kept = recreated.playerControls;
        assertTrue(kept.barsHidden);
        assertEquals(View.GONE, kept.bottomLayout.getVisibility());
        assertEquals(View.GONE, kept.topLayout.getVisibility());
        RadioHarness.await("the stations again", () -> recreated.stationCount == 3);
        finger(slideshowPage(recreated), 100, 200, 100, 100, 100, 10);
        assertFalse(kept.barsHidden);
        assertEquals(View.VISIBLE, kept.bottomLayout.getVisibility());
        idle(60000);
        assertFalse(kept.barsHidden);
    }

    private static View slideshowPage(PlayerActivity player) {
        idle(0);
        return ((RecyclerView) player.stationPager.getChildAt(0))
                .findViewHolderForAdapterPosition(player.stationPager.getCurrentItem()).itemView;
    }

    @Test
    public void draggingThePagerEdgeResizesItWithinItsLimitsAndTheHeightIsKeptPerOrientation() {
        prefs.edit().putInt("hidePresets", 0).commit();
        PlayerActivity player = scanned();
        ResizableViewPagerLayout edge = player.resizableLayout;
        player.detailPager.setCurrentItem(2, false);
        idle(0);
        int content = edge.getActivityContentHeight();
        int before = player.detailPager.getHeight();
        assertTrue(before > ResizableViewPagerLayout.minPagerHeight && before < ResizableViewPagerLayout.maxPagerHeight);

        // Pulled far up: it stops at its largest height; the rows and the buttons follow.
        finger(edge, 50, 60, 50, 40, 50, 20, 50, -400, 50, -400);
        int max = ResizableViewPagerLayout.maxPagerHeight;
        assertEquals(max, player.detailPager.getHeight(), 1);
        int row = edge.getPresetRowHeight(max);
        assertEquals(row, player.presetPagerAdapter.presetHeight);
        RecyclerView presets = ((RecyclerView) player.detailPager.getChildAt(0))
                .findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.recyclerPresets);
        assertEquals(row, presets.getChildAt(0).getHeight());
        int nav = Math.max((int) (row * 1.3), player.getResources().getDimensionPixelSize(R.dimen.player_next_prev_size));
        assertEquals(nav, player.prevButton.getLayoutParams().height);
        assertEquals(nav, player.nextButton.getLayoutParams().width);
        // The playing station stays marked in the station list, and no preset is marked.
        assertEquals(player.currentIndex, player.presetPagerAdapter.presetAdapter.selectedPosition);
        assertEquals(0, player.presetPagerAdapter.selectedFavorite);

        // Pushed down by 30 px: stored as a fraction of the content height.
        finger(edge, 50, 20, 50, 35, 50, 50, 50, 50);
        int portrait = max - 30;
        assertEquals(portrait, player.detailPager.getHeight(), 1);
        assertEquals(portrait / (float) content, prefs.getFloat("pagerHeightFactor", 0), 1e-6f);

        // Landscape has its own height, drag and stored factor.
        String upright = RuntimeEnvironment.getQualifiers();
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<PlayerActivity> screen = screen(player);
        screen.configurationChange(radio.app.getResources().getConfiguration());
        PlayerActivity turned = current(screen);
        RadioHarness.await("the stations again", () -> turned.stationCount == 3);
        turned.detailPager.setCurrentItem(2, false);
        idle(0);
        ResizableViewPagerLayout landEdge = turned.resizableLayout;
        int landContent = landEdge.getActivityContentHeight();
        int landMin = ResizableViewPagerLayout.minPagerHeight;
        assertEquals((landMin + (int) (landContent * 0.35)) / 2, turned.detailPager.getHeight());
        finger(landEdge, 50, 30, 50, 45, 50, 60, 50, 600, 50, 600);
        assertEquals(landMin, turned.detailPager.getHeight(), 1);
        assertEquals(landMin / (float) landContent, prefs.getFloat("pagerHeightFactor_land", 0), 1e-6f);
        assertEquals(portrait / (float) content, prefs.getFloat("pagerHeightFactor", 0), 1e-6f);

        // Back in portrait the next start takes the portrait fraction of its content height again.
        RuntimeEnvironment.setQualifiers(upright);
        screen.configurationChange(radio.app.getResources().getConfiguration());
        PlayerActivity back = current(screen);
        RadioHarness.await("the stations again", () -> back.stationCount == 3);
        idle(0);
        assertEquals(portrait / (float) content * back.resizableLayout.getActivityContentHeight(), back.detailPager.getHeight(), 1);
    }
}
