package app.dab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.AppSettings;
import android.support.v4.media.session.PlaybackStateCompat;

import com.privilia.garberel.R;
import com.privilia.garberel.RadioHarness;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.omri.tuner.TunerType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dab.media.DabAudioFocusListener;

/**
 * The DAB thread's jobs for the player, through the app as it joins itself (player, service, DAB
 * thread, tuner stand-in with the sample ensemble). After the first scan the list is Picture FM
 * (0, slideshow, silence), Sine Radio (1, a sine, hard-linked to Sine Regional) and Sine Regional (2).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
    private RadioHarness radio = new RadioHarness();
    private PlayerActivity player;
    private DabThread dab;

    @After
    public void stopRadio() {
        radio.stop();
    }

    private void startPlaying() {
        dab = startPlaying(radio, "Picture FM");
        player = radio.player;
    }

    /**
     * Attaches the tuner, starts the app, answers the first scan and waits for the first station
     * (label) to play; returns the DAB thread.
     */
    static DabThread startPlaying(RadioHarness radio, String label) {
        radio.attachTuner(true);
        PlayerActivity player = radio.start();
        RadioHarness.await("the scan-required dialog", () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DabThread dab = player.dabService.dabThread;
        awaitSound(radio, dab, label);
        return dab;
    }

    /** Waits until the station with the label plays and its PCM reaches the AudioTrack. */
    static void awaitSound(RadioHarness radio, DabThread dab, String label) {
        RadioHarness.await(label, () -> dab.playing && dab.currentStation != null
                && label.equals(dab.currentStation.mLabel) && dab.pcmThread != null && dab.pcmThread.audioTrack != null);
        int from = radio.pcmBytes();
        RadioHarness.await(label + "'s PCM", () -> radio.pcmBytes() > from);
    }

    private void awaitSound(String label) {
        awaitSound(radio, dab, label);
    }

    /** Lets real time pass (the PCM thread runs on its own) and asserts that no PCM reached a track. */
    static void assertSilentTrack(RadioHarness radio) {
        int from = radio.pcmBytes();
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertEquals(from, radio.pcmBytes());
    }

    /** The drawable resource the player's signal icon shows. */
    static int signalIcon(PlayerActivity player) {
        return shadowOf(player.playerControls.signalLevelView.getDrawable()).getCreatedFromResId();
    }

    /** The volume the PCM thread set on its AudioTrack. */
    static float trackVolume(AudioTrack track) {
        return (Float) ReflectionHelpers.getField(track, "mLeftVolume");
    }

    /** Changes a setting as the settings screen does. */
    static void setting(String key, Object value) {
        SharedPreferences.Editor edit = ((SharedPreferences) AppSettings.store.prefs).edit();
        if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else {
            edit.putInt(key, (Integer) value);
        }
        edit.commit();
    }

    /** Waits until the DAB thread has handled everything sent to it so far. */
    private void drainDabThread() {
        CountDownLatch done = new CountDownLatch(1);
        dab.eventHandler.post(done::countDown);
        RadioHarness.await("the DAB thread", () -> done.getCount() == 0);
    }

    private DabSubChannelInfo station(int position) {
        return (DabSubChannelInfo) player.stations.get(position);
    }

    private int sessionState() {
        return player.dabService.mediaSession.getController().getPlaybackState().getState();
    }

    /** Taps the scan bar, picks the scan mode, and waits for the new list and the resumed play. */
    private void scan(int mode) {
        PcmPlaybackThread before = dab.pcmThread;
        player.playerControls.scanButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(player.getString(R.string.text_favo_scan), shadowOf(dialog).getItems()[0].toString());
        assertEquals(player.getString(R.string.text_full_scan), shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(mode);
        // The progress dialog shows each step's own title from the first (of two frequencies) on.
        assertEquals(String.format(player.getString(R.string.ScanningPercent), 50), firstProgressTitle());
        RadioHarness.await("the new list", () -> player.stationCount == 3 && !dab.scanning);
        RadioHarness.await("the resumed play", () -> dab.pcmThread != null && dab.pcmThread != before);
        awaitSound("Picture FM");
        assertEquals(0, player.currentIndex);
    }

    /** Runs the player's due messages one at a time until the progress dialog shows; its title then. */
    private String firstProgressTitle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!player.connectingDialog.isShowing()) {
            assertTrue("the progress dialog", System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.yield();
            } else {
                main.runOneTask();
            }
        }
        return shadowOf(player.connectingDialog.dialog).getTitle().toString();
    }

    private static long maxId(List stations) {
        long max = 0;
        for (Object o : stations) {
            max = Math.max(max, ((DabSubChannelInfo) o).mId);
        }
        return max;
    }

    @Test
    public void favouriteScanKeepsThePresetAndFullScanEmptiesTheList() {
        startPlaying();
        // A long press on preset slot 1 stores Sine Radio there (DAB message 30).
        DabSubChannelInfo sine = station(1);
        Message store = player.dabHandler.obtainMessage(30, sine);
        store.arg1 = 1;
        player.dabHandler.sendMessage(store);
        RadioHarness.await("the preset", () -> player.presetList != null && player.presetList.size() == 1);
        long before = maxId(player.stations);

        scan(0);
        assertEquals(sine.mId, station(1).mId);
        assertEquals(1, station(1).mFavorite);
        assertTrue(station(0).mId > before && station(2).mId > before);
        assertEquals(1, player.presetList.size());
        assertEquals(3, player.presetPagerAdapter.presetAdapter.presets.size());

        long kept = maxId(player.stations);
        scan(1);
        for (int i = 0; i < 3; i++) {
            assertTrue(station(i).mId > kept);
            assertEquals(0, station(i).mFavorite);
        }
        assertEquals(0, player.presetList.size());
        assertEquals(0, dab.database.getFavouriteServices().size());
    }

    @Test
    public void sessionPauseStopsAndPlayOrToggleResumes() {
        startPlaying();
        PcmPlaybackThread playing = dab.pcmThread;
        // What the media session and its notification send to the player: 106 play, 107 pause
        // (stop), 105 play/pause; the player passes them on as DAB messages 36, 37 and 35.
        Handler session = player.dabService.playerActivityHandler;
        session.sendEmptyMessage(106);
        shadowOf(Looper.getMainLooper()).idle();
        drainDabThread();
        assertSame(playing, dab.pcmThread);

        session.sendEmptyMessage(107);
        RadioHarness.await("the stop", () -> !dab.playing && sessionState() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(R.drawable.signal_play, signalIcon(player));
        assertNull(dab.pcmThread);
        assertSilentTrack(radio);

        session.sendEmptyMessage(106);
        awaitSound("Picture FM");
        RadioHarness.await("the playing state", () -> sessionState() == PlaybackStateCompat.STATE_PLAYING);

        session.sendEmptyMessage(105);
        RadioHarness.await("the toggled stop", () -> !dab.playing && sessionState() == PlaybackStateCompat.STATE_PAUSED);
        session.sendEmptyMessage(105);
        awaitSound("Picture FM");
    }

    private DabAudioFocusListener focus() {
        AudioManager audio = player.getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        assertSame(player.dabService.focusListener, listener);
        return (DabAudioFocusListener) listener;
    }

    @Test
    public void focusPauseGainDuckAndMuteReachThePcmThread() {
        startPlaying();
        DabAudioFocusListener focus = focus();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        RadioHarness.await("the pause", () -> dab.pcmThread.playState == 201
                && dab.pcmThread.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED
                && sessionState() == PlaybackStateCompat.STATE_PAUSED);
        assertSilentTrack(radio);

        // A full gain comes back after 2 s.
        long gained = SystemClock.uptimeMillis();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        RadioHarness.await("the gain", () -> dab.pcmThread.playState == 200 && sessionState() == PlaybackStateCompat.STATE_PLAYING);
        assertTrue(SystemClock.uptimeMillis() - gained >= 2000);
        awaitSound("Picture FM");

        // "muteAudioFocusLoss" is on by default: the player set the listener's flag when it tuned.
        assertTrue(focus.muteDuringNotifications);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        RadioHarness.await("the mute", () -> dab.pcmThread.playState == 203);
        assertEquals(0f, trackVolume(dab.pcmThread.audioTrack), 0f);
        assertSilentTrack(radio);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        RadioHarness.await("the unmute", () -> dab.pcmThread.playState == 200);
        assertEquals(1f, trackVolume(dab.pcmThread.audioTrack), 0f);
        awaitSound("Picture FM");

        // With the setting off a duck plays on at 20 % of "volume".
        setting("muteAudioFocusLoss", false);
        setting("volume", 80);
        PcmPlaybackThread before = dab.pcmThread;
        RadioHarness.tap(radio.gridTile(0));
        RadioHarness.await("the retune", () -> dab.pcmThread != before);
        awaitSound("Picture FM");
        assertFalse(focus.muteDuringNotifications);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        RadioHarness.await("the duck", () -> dab.pcmThread.playState == 202);
        assertEquals(0.16f, trackVolume(dab.pcmThread.audioTrack), 1e-6f);
        awaitSound("Picture FM");
    }

    @Test
    public void focusLossStopsAndWithFinishFocusClosesThePlayer() {
        startPlaying();
        DabAudioFocusListener focus = focus();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        RadioHarness.await("the stop", () -> !dab.playing);
        assertFalse(player.isFinishing());

        setting("finishFocus", true);
        RadioHarness.tap(player.playerControls.signalLevelView);
        awaitSound("Picture FM");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        RadioHarness.await("the shutdown", () -> !dab.playing && player.isFinishing());
        assertTrue(shadowOf(player.dabService).isStoppedBySelf());
        assertNull(player.dabService.playerActivityHandler);
    }

    @Test
    public void tapOnTheSignalIconFollowsAServiceToItsLinkedFrequency() {
        startPlaying();
        // Picture FM has no linkage: the tap changes nothing.
        RadioHarness.tap(player.playerControls.signalLevelView);
        drainDabThread();
        assertFalse(dab.hasAlternatives);
        assertEquals(0xD202, dab.currentStation.mSID);
        assertNull(ShadowToast.getLatestToast());

        RadioHarness.tap(radio.gridTile(1));
        awaitSound("Sine Radio");
        RadioHarness.await("the linkage", () -> dab.hasAlternatives);
        assertEquals("H[12C/1002->D301]", PlaybackMessage.getInstance().statusText);
        RadioHarness.tap(player.playerControls.signalLevelView);
        RadioHarness.await("the switch", () -> dab.currentStation.mFreq == 227360);
        assertEquals(0xD301, dab.currentStation.mSID);
        // The tuner plays Sine Regional there: its reception (POOR) reaches the icon.
        RadioHarness.await("Sine Regional's reception", () -> signalIcon(player) == R.drawable.signal_2);
        assertEquals(player.getString(R.string.ServiceFollowingExec), ShadowToast.getTextOfLatestToast());
    }

    /**
     * following.json, in the list's order: Alpha Tone (BAD, plays) and Lost Tone (2, NO_SIGNAL) on
     * 178352 kHz, both hard-linked to Beta Tone (GOOD) on 195936 kHz.
     */
    @Test
    public void withoutHardwareFollowingOnlyAStationThatIsNotReceivedIsFollowedSixSecondsAfterATune() {
        radio = new RadioHarness(new File("src/test/resources/ensemble/following.json").getAbsolutePath());
        // The bars with the grid stay shown, so that its tiles can be tapped after a wait.
        radio.app.getSharedPreferences("USERDATA", 0).edit().putInt("hidePresets", 0).commit();
        dab = startPlaying(radio, "Alpha Tone");
        player = radio.player;
        assertFalse(dab.serviceFollowing);
        assertStaysOn(178352, 20);

        long tap = SystemClock.uptimeMillis();
        RadioHarness.tap(radio.gridTile(2));
        RadioHarness.await("Lost Tone", () -> dab.currentStation.mSID == 0xC103);
        long tuned = SystemClock.uptimeMillis();
        RadioHarness.await("the attempt", () -> dab.currentStation.mFreq == 195936);
        long switched = SystemClock.uptimeMillis();
        assertTrue("switched " + (switched - tap) + " ms after the tap", switched - tap >= 6000 && switched - tuned < 8000);
        assertEquals(0xC202, dab.currentStation.mSID);
        assertStaysOn(195936, 20);
    }

    /** Lets seconds of the phone's time pass, asserting all along that the station is on the frequency. */
    private void assertStaysOn(int frequency, int seconds) {
        long end = SystemClock.uptimeMillis() + seconds * 1000L;
        while (SystemClock.uptimeMillis() < end) {
            assertEquals(frequency, dab.currentStation.mFreq);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void dlsAndSlideshowReachThePlayerAndTheBroadcast() {
        startPlaying();
        RadioHarness.await("the DLS", () -> "Picture FM slideshow".equals(player.dlsText));
        assertEquals("Picture FM slideshow", player.playerControls.dlsScrollView.getText().toString());
        Intent meta = null;
        for (Intent i : shadowOf(radio.app).getBroadcastIntents()) {
            if ("com.android.music.metachanged".equals(i.getAction()) && "Picture FM slideshow".equals(i.getStringExtra("dls"))) {
                meta = i;
            }
        }
        assertEquals("Picture FM", meta.getStringExtra("station"));
        assertEquals("Picture FM slideshow", meta.getStringExtra("track"));
        assertEquals(1, meta.getIntExtra("id", 0));
        assertEquals(3, meta.getIntExtra("num_stations", 0));
        assertEquals(0xD202, meta.getIntExtra("serviceid", 0));
        assertEquals(225648, meta.getIntExtra("frequency_khz", 0));
        assertEquals("Test Mux 12B", meta.getStringExtra("ensemble_name"));
        assertEquals("AAC", meta.getStringExtra("audio_format"));
        assertTrue(meta.getBooleanExtra("playing", false));

        // The slideshow image is stored and shown (message 10).
        RadioHarness.await("the slideshow", () -> player.slideshowDrawable != null);
        assertEquals("slideshow/slide.png", player.slideshowPath);
        assertTrue(new File(radio.app.getFilesDir(), "slideshow/slide.png").isFile());
        assertEquals("slideshow/slide.png", PlaybackMessage.getInstance().sls);

        // After a switch, no broadcast of the new station carries the old station's DLS.
        RadioHarness.tap(radio.gridTile(1));
        RadioHarness.await("Sine Radio's DLS", () -> "Now playing: A440 sine".equals(player.dlsText));
        for (Intent i : shadowOf(radio.app).getBroadcastIntents()) {
            if ("Sine Radio".equals(i.getStringExtra("station"))) {
                assertNotEquals("Picture FM slideshow", i.getStringExtra("dls"));
            }
        }
    }

    @Test
    public void stoppingTheServiceDeinitialisesTheTunerAndClosesTheDatabase() {
        startPlaying();
        player.playerControls.exitButton.performClick();
        Intent stop;
        do {
            stop = shadowOf(radio.app).getNextStartedService();
        } while (stop.getAction() == null);
        assertEquals("STOP_SERVICE", stop.getAction());
        radio.service.withIntent(stop).startCommand(0, 2);
        RadioHarness.await("the de-init", () -> dab.looper == null);
        assertFalse(dab.active);
        assertFalse(dab.playing);
        assertNull(dab.uiHandler);
        assertFalse(dab.database.database.isOpen());
        assertTrue(dab.radio.getAvailableTuners(TunerType.TUNER_TYPE_DAB).isEmpty());

        // Nothing is sent afterwards: the thread takes no message, no broadcast and no PCM follow.
        assertFalse(dab.eventHandler.sendEmptyMessage(6));
        int broadcasts = shadowOf(radio.app).getBroadcastIntents().size();
        assertSilentTrack(radio);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(broadcasts, shadowOf(radio.app).getBroadcastIntents().size());
    }
}
