/*
 * Drives the whole app under Robolectric through RadioHarness, which attaches a simulated tuner,
 * builds and binds DabService by hand, and lets MainActivity launch PlayerActivity. The tests
 * check how the service meets the platform: the notification with id 1447, media-session metadata
 * and controls, back and exit, phone-state broadcasts, USB detach and boot. Most tests begin with
 * playing(), which confirms the scan dialog and waits for the first station; the After hook stops
 * the harness. Robolectric neither delivers service starts to the running service nor runs the
 * media-session service, so deliverStartedServices and systemRoutesControllersOf do that part.
 * Results that arrive on other threads are polled with RadioHarness.await rather than asserted at
 * once.
 */
package com.privilia.garberel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.AppSettings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.privilia.garberel.RadioHarness;
import com.privilia.garberel.activity.MainActivity;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.dab.DabThread;
import app.dab.PcmPlaybackThread;
import app.dab.PlaybackMessage;
import app.dab.ui.FloatingDialog;

/** The service's jobs with the rest of the phone: notification, media session, exit, calls, USB, boot. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private final RadioHarness radio = new RadioHarness();
    /**
     * Kept from start() so a test can drive the player's lifecycle, as the USB test does with
     * pause().
     */
    private ActivityController<PlayerActivity> playerController;

    @After
    public void stopRadio() {
        radio.stop();
    }

    @Test
    public void notificationShowsWhatPlaysAndItsButtonsReachTheSession() throws Exception {
        PlayerActivity player = playing(null);
        systemRoutesControllersOf(player.dabService.mediaSession);
        // The notification is rebuilt as playback changes, so the test waits until it carries the
        // expected title before reading it.
        RadioHarness.await("the notification", () -> notification() != null
                && "Picture FM slideshow".equals(notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
        Notification shown = notification();
        assertEquals("Picture FM", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap logo = PlaybackMessage.getInstance().getLogo(radio.app, AppSettings.store.getBoolean("showSlideshow")).getBitmap();
        Bitmap icon = ReflectionHelpers.callInstanceMethod(shown.getLargeIcon(), "getBitmap");
        // Only the sizes are compared: a 100x100 logo needs a 100x100 large icon, whatever the
        // pixels.
        assertEquals(logo.getWidth() + "x" + logo.getHeight(), icon.getWidth() + "x" + icon.getHeight());
        // The indices are fixed: 0 is previous, 1 is pause or play, and 2 is next. The later sends
        // depend on this order.
        assertEquals("Previous Pause Next", shown.actions[0].title + " " + shown.actions[1].title + " " + shown.actions[2].title);

        // Sending the action only queues a service start, which deliverStartedServices then hands
        // to the service.
        shown.actions[2].actionIntent.send();
        deliverStartedServices();
        RadioHarness.await("the next station", () -> player.currentIndex == 1
                && label(player, 1).equals(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        notification().actions[1].actionIntent.send();
        deliverStartedServices();
        // Once playback stops, the middle action's title changes from Pause to Play.
        RadioHarness.await("the paused notification", () -> !player.dabService.dabThread.playing
                && "Play".contentEquals(notification().actions[1].title));
    }

    @Test
    public void sessionCarriesTheStationAndItsControlsAndHeadsetKeysReachThePlayer() throws Exception {
        PlayerActivity player = playing(null);
        MediaSessionCompat session = player.dabService.mediaSession;
        // Without this, the transport controls and media buttons below would never reach the
        // session's callback.
        systemRoutesControllersOf(session);
        RadioHarness.await("the metadata", () -> metadata(session) != null
                && "Picture FM".equals(metadata(session).getString(MediaMetadataCompat.METADATA_KEY_ALBUM)));
        MediaMetadataCompat meta = metadata(session);
        assertEquals("DLS - Test Mux 12B", meta.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals("Picture FM", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // The station at index 0 is reported as track 1 of 3.
        assertEquals(1, meta.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
        assertEquals(3, meta.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS));
        assertNotNull(meta.getString(MediaMetadataCompat.METADATA_KEY_GENRE));
        assertNotNull(meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        assertEquals(3, session.getController().getPlaybackState().getState());
        assertEquals(560L, session.getController().getPlaybackState().getActions());

        // This call goes through the proxy binder installed above and lands in the session
        // callback's onNext.
        session.getController().getTransportControls().skipToNext();
        RadioHarness.await("the next station", () -> player.currentIndex == 1
                && label(player, 1).equals(metadata(session).getString(MediaMetadataCompat.METADATA_KEY_ALBUM)));
        // Each headset key is a broadcast to MediaButtonReceiver, which starts the service;
        // headsetKey delivers that start.
        headsetKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        RadioHarness.await("the previous station", () -> player.currentIndex == 0
                && player.dabService.dabThread.currentStation.mLabel.equals(label(player, 0)));
        headsetKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        RadioHarness.await("the pause", () -> session.getController().getPlaybackState().getState() == 2);
        headsetKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        RadioHarness.await("the play", () -> session.getController().getPlaybackState().getState() == 3
                && player.dabService.dabThread.playing);
        // A media key from a keyboard or remote reaches the player in front first.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        RadioHarness.await("the next station by key", () -> player.currentIndex == 1);
    }

    @Test
    public void backKeepsTheRadioPlayingAndTheExitButtonStopsIt() {
        PlayerActivity player = playing(null);
        // Back only moves the task behind other apps; the player is not finished, so playback
        // continues.
        player.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(player).isTaskMovedToBack());
        assertFalse(player.isFinishing());
        int before = radio.pcmBytes();
        // Growth of more than 20000 PCM bytes after back shows that audio keeps flowing in the
        // background.
        RadioHarness.await("the radio playing on", () -> radio.pcmBytes() > before + 20000);

        // The thread is captured first because stopping the service sets its dabThread to null, as
        // assertServiceStopped checks.
        DabThread thread = player.dabService.dabThread;
        RadioHarness.tap(player.playerControls.exitButton);
        assertTrue(player.isFinishing());
        deliverStartedServices();
        assertServiceStopped(radio.service.get(), thread);
    }

    @Test
    public void backWithFinishBackStopsTheService() {
        // commit() writes synchronously, so the setting is stored before the activities read it.
        radio.app.getSharedPreferences("USERDATA", 0).edit().putBoolean("finishBack", true).commit();
        radio.attachTuner(true);
        PlayerActivity player = start(null);
        // This test waits only for an active DAB thread, not for a station to play.
        RadioHarness.await("the tuner", () -> player.dabService.dabThread != null && player.dabService.dabThread.active);
        DabThread thread = player.dabService.dabThread;
        player.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(player.isFinishing());
        assertFalse(shadowOf(player).isTaskMovedToBack());
        deliverStartedServices();
        assertServiceStopped(radio.service.get(), thread);
    }

    @Test
    public void stopServiceGoesToTheForegroundBeforeItStops() {
        DabService service = Robolectric.buildService(DabService.class,
                new Intent(radio.app, DabService.class).setAction("STOP_SERVICE")).create().startCommand(0, 1).get();
        // The service goes to the foreground with id 1447 before it stops itself.
        assertEquals(1447, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aCallPausesTheRadioAndIdleResumesIt() {
        PlayerActivity player = playing(null);
        // The player asks for the permission under which the phone tells the app of calls.
        assertTrue(Arrays.asList(shadowOf(player).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        shadowOf(radio.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Sine Radio is received and has a linked alternative: the pause lasts the whole call.
        RadioHarness.tap(radio.gridTile(1));
        DabThread dab = player.dabService.dabThread;
        // The pause acts on pcmThread, so the test waits until that thread exists for the chosen
        // station.
        RadioHarness.await("Sine Radio", () -> dab.currentStation.mSID == 0xD201 && dab.hasAlternatives && dab.pcmThread != null);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        RadioHarness.await("the pause", () -> player.dabService.dabThread.pcmThread.playState == 201);
        PcmPlaybackThread paused = dab.pcmThread;
        long end = SystemClock.uptimeMillis() + 8000;
        RadioHarness.await("8 s of the call", () -> SystemClock.uptimeMillis() > end);
        // The same PCM thread is still paused after 8 s of ringing, so the pause was neither
        // replaced nor ended during the call.
        assertSame(paused, dab.pcmThread);
        assertEquals(201, paused.playState);
        // Going idle resumes playback, and going off-hook pauses it again.
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        RadioHarness.await("the resume", () -> player.dabService.dabThread.pcmThread.playState == 200);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        RadioHarness.await("the pause", () -> player.dabService.dabThread.pcmThread.playState == 201);
    }

    @Test
    public void detachingTheTunerEndsTheAppAndOtherDevicesDoNot() {
        PlayerActivity player = playing(null);
        // Pausing the player attaches the floating dialog's view to a parent; finishing the player
        // detaches it again.
        RadioHarness.await("the DLS text", () -> player.dlsText.length() > 0);
        playerController.pause();
        assertNotNull(FloatingDialog.instance.dialogView.getParent());
        DabThread thread = player.dabService.dabThread;

        UsbDevice other = Shadow.newInstanceOf(UsbDevice.class);
        // Any name other than the tuner's path makes this a different device.
        ReflectionHelpers.setField(other, "mName", "/dev/bus/usb/001/009");
        // A real device has its configurations; the receiver logs the device with them.
        ReflectionHelpers.setField(other, "mConfigurations", new UsbConfiguration[0]);
        // The tuner device gets the same empty configurations so the receiver can log it too.
        ReflectionHelpers.setField(player.usbDevice, "mConfigurations", new UsbConfiguration[0]);
        detach(other);
        assertFalse(player.isFinishing());
        detach(player.usbDevice);
        assertTrue(player.isFinishing());
        // A null parent means the floating dialog's view was detached when the app finished.
        assertNull(FloatingDialog.instance.dialogView.getParent());
        deliverStartedServices();
        assertServiceStopped(radio.service.get(), thread);
    }

    @Test
    public void bootStartsTheRadioWithThePlayerInTheBackground() {
        radio.attachTuner(true);
        radio.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the boot receiver, which launches MainActivity with the boot action.
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(radio.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_BOOT_COMPLETED, launch.getAction());
        // The boot intent is passed to MainActivity, so the player it starts carries
        // StartInBackground.
        PlayerActivity player = playing(launch);
        assertTrue(player.getIntent().getBooleanExtra("StartInBackground", false));
        assertTrue(shadowOf(player).isTaskMovedToBack());
        assertFalse(player.resumed);
    }

    /** As RadioHarness.start, with the launcher opened by the given intent; keeps the player's controller. */
    private PlayerActivity start(Intent launch) {
        radio.service = Robolectric.buildService(DabService.class).create();
        // Registers the service's binder so that bindService calls from the activities receive
        // this instance.
        shadowOf(radio.app).setComponentNameAndServiceForBindService(new ComponentName(radio.app, DabService.class),
                radio.service.get().onBind(null));
        radio.main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The player is built from the intent MainActivity started, as the system would launch it.
        playerController = Robolectric.buildActivity(PlayerActivity.class, shadowOf(radio.main).getNextStartedActivity()).setup();
        radio.service.startCommand(0, 1);
        return radio.player = playerController.get();
    }

    /** Starts with the tuner attached, runs the first scan and waits for the first station to play. */
    private PlayerActivity playing(Intent launch) {
        radio.attachTuner(true);
        PlayerActivity player = start(launch);
        // With no stored stations a scan-required dialog appears; its positive button starts the
        // scan.
        RadioHarness.await("the scan-required dialog", () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RadioHarness.await("the first station", () -> player.dabService.dabThread.playing && player.currentIndex == 0);
        return player;
    }

    private static String label(PlayerActivity player, int index) {
        // Entries in stations are cast to DabSubChannelInfo to read their labels.
        return ((DabSubChannelInfo) player.stations.get(index)).mLabel;
    }

    private Notification notification() {
        // Returns null until a notification with id 1447 has been posted.
        return shadowOf(radio.app.getSystemService(NotificationManager.class)).getNotification(1447);
    }

    private static MediaMetadataCompat metadata(MediaSessionCompat session) {
        // Reads the metadata the session last stored, through its private mImpl and mMetadata
        // fields, without a controller.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
    }

    /** A headset key as the phone sends it: a media-button broadcast to the app's MediaButtonReceiver. */
    private void headsetKey(int keyCode) {
        // The explicit component makes the broadcast reach the receiver; only a key-down event is
        // sent.
        radio.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(radio.app, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        deliverStartedServices();
    }

    private void phone(String state) {
        radio.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // Idling runs the phone-state receiver before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void detach(UsbDevice device) {
        radio.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every service start the app asked for (startForegroundService) to the running service. */
    private void deliverStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every queued start. Intents without an action are skipped, and each of the others
        // goes to the same running service with start id 2.
        for (Intent started; (started = shadowOf(radio.app).getNextStartedService()) != null; ) {
            if (started.getAction() != null) {
                radio.service.withIntent(started).startCommand(0, 2);
            }
        }
        // The second idle runs the work those commands posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertServiceStopped(DabService service, DabThread thread) {
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.dabThread);
        // The DAB thread ends on its own after the service stops, so the test waits for it.
        RadioHarness.await("the DAB thread's end", () -> !thread.isAlive());
    }

    /**
     * Plays the phone's media-session service, which Robolectric does not run: what a controller of
     * the session sends (a media button, a transport control) reaches the session's callback, as the
     * system hands it over.
     */
    private static void systemRoutesControllersOf(MediaSessionCompat session) throws Exception {
        // mCbStub is the session-side object that receives what controllers send.
        Object callback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        Class<?> controllerBinder = Class.forName("android.media.session.ISessionController");
        // The proxy implements ISessionController, so the controller's calls land here instead of
        // in a system service.
        Object system = Proxy.newProxyInstance(controllerBinder.getClassLoader(), new Class<?>[] {controllerBinder}, (proxy, method, args) -> {
            // The first argument is taken as the caller's package name, or an empty string when
            // there are no arguments; pid and uid are 0.
            ClassParameter<?> caller = ClassParameter.from(String.class, args == null ? "" : String.valueOf(args[0]));
            ClassParameter<?> pid = ClassParameter.from(int.class, 0);
            ClassParameter<?> uid = ClassParameter.from(int.class, 0);
            String name = method.getName();
            if (name.equals("sendMediaButton")) {
                // The key event in the second argument is wrapped in a media-button intent, as the
                // callback expects.
                Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
                ReflectionHelpers.callInstanceMethod(callback, "onMediaButtonFromController", caller, pid, uid,
                        ClassParameter.from(Intent.class, button));
                return true;
            } else if (name.equals("play") || name.equals("pause") || name.equals("next") || name.equals("previous")) {
                // The method name is mapped to its callback, for example "next" becomes onNext.
                ReflectionHelpers.callInstanceMethod(callback, "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                        caller, pid, uid);
            }
            Class<?> type = method.getReturnType();
            // Every other call, and the transport calls once dispatched, returns its type's
            // default: false, 0L, 0, or null for objects.
            return type == boolean.class ? (Object) false : type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
        });
        // Swaps the controller's binder for the proxy, so calls through session.getController()
        // reach the callback.
        ReflectionHelpers.setField(session.getController().getMediaController(), "mSessionBinder", system);
    }
}
