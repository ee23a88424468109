package app.dab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static app.dab.EngineJobsTest.assertSilentTrack;
import static app.dab.EngineJobsTest.setting;
import static app.dab.EngineJobsTest.signalIcon;
import static app.dab.EngineJobsTest.trackVolume;

import android.media.AudioTrack;

import com.privilia.garberel.R;
import com.privilia.garberel.RadioHarness;
import com.privilia.garberel.activity.PlayerActivity;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Reception and the live audio settings, with the ensemble audio.json: A Sine (0, a sine, GOOD),
 * B Clip (1, a full-scale square wave, BEST) and C Moved (2, OKAY; its ensemble signals it, by an
 * implicit linkage, on 12D, which does not carry it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReceptionAudioTest.StutteringTrack.class)
public class ReceptionAudioTest {
    private final RadioHarness radio = new RadioHarness(new File("src/test/resources/ensemble/audio.json").getAbsolutePath());
    private PlayerActivity player;
    private DabThread dab;

    /**
     * The audio output of the device: it reports an underrun every 500 ms while it stutters, and
     * the dead track's writes fail as a lost output's do.
     */
    @Implements(AudioTrack.class)
    public static class StutteringTrack extends ShadowAudioTrack {
        static volatile long stutterFrom;
        static volatile long stutterTo = Long.MAX_VALUE;
        static volatile AudioTrack dead;
        @RealObject
        AudioTrack track;

        @Implementation
        protected int native_get_underrun_count() {
            long from = stutterFrom;
            return from == 0 ? 0 : (int) ((Math.min(System.currentTimeMillis(), stutterTo) - from) / 500);
        }

        @Override
        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            return track == dead ? AudioTrack.ERROR_DEAD_OBJECT : super.native_write_byte(data, offset, size, format, blocking);
        }
    }

    @After
    public void stopRadio() {
        StutteringTrack.stutterFrom = 0;
        StutteringTrack.stutterTo = Long.MAX_VALUE;
        StutteringTrack.dead = null;
        radio.stop();
    }

    /** The scan workers' threads ("pool-…") alive now that were not among those given. */
    private static long newPoolThreads(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("pool-") && !before.contains(t)).count();
    }

    private void startPlaying() {
        dab = EngineJobsTest.startPlaying(radio, "A Sine");
        player = radio.player;
    }

    private void awaitSound(String label) {
        EngineJobsTest.awaitSound(radio, dab, label);
    }

    /** The loudest sample of the next half second of PCM that reaches the track. */
    private int nextPeak() {
        int from = radio.pcmBytes();
        RadioHarness.await("half a second of PCM", () -> radio.pcmBytes() >= from + 48000);
        return radio.peakSince(from);
    }

    @Test
    public void receptionQualityReachesTheSignalIcon() {
        startPlaying();
        RadioHarness.await("GOOD", () -> signalIcon(player) == R.drawable.signal_4);
        RadioHarness.tap(radio.gridTile(1));
        RadioHarness.await("BEST", () -> signalIcon(player) == R.drawable.signal_5);
        RadioHarness.tap(radio.gridTile(2));
        RadioHarness.await("OKAY", () -> signalIcon(player) == R.drawable.signal_3);
        // Following C Moved to 12D: the tuner finds the ensemble there but not the station.
        RadioHarness.await("the linkage", () -> dab.hasAlternatives);
        RadioHarness.tap(player.playerControls.signalLevelView);
        RadioHarness.await("station not found", () -> dab.currentStation.mFreq == 229072
                && signalIcon(player) == R.drawable.signal_scan);
        // Its playback never got an audio format; the next tune ends it.
        PcmPlaybackThread notFound = dab.pcmThread;
        RadioHarness.tap(radio.gridTile(0));
        awaitSound("A Sine");
        assertFalse(notFound.isAlive());
    }

    @Test
    public void liveSettingsReachThePlayingPcmThread() {
        startPlaying();
        PcmPlaybackThread pcm = dab.pcmThread;
        assertTrue(nextPeak() > 11000);
        setting("volume", 50);
        assertEquals(0.5f, pcm.volume, 0f);
        assertEquals(0.5f, trackVolume(pcm.audioTrack), 0f);

        // The AGC brings the sine (RMS about 8500) down towards an RMS of 4000.
        setting("agc", true);
        assertTrue(pcm.agcEnabled);
        nextPeak();
        int peak = nextPeak();
        assertTrue("peak " + peak, peak > 4500 && peak < 7000);

        // The noise check lets a clean sine through; the watchdog setting is taken up too.
        setting("suppressNoise", true);
        setting("stuttering", true);
        assertTrue(pcm.suppressNoise);
        assertEquals(1, pcm.stutterMode);
        assertTrue(nextPeak() > 4500);
        assertSame(pcm, dab.pcmThread);
    }

    @Test
    public void clippingIsDroppedAndAsksForARetune() {
        startPlaying();
        RadioHarness.tap(radio.gridTile(1));
        awaitSound("B Clip");
        assertEquals(32767, nextPeak());

        // With the noise check on, clipped buffers are dropped and each asks for a retune in 2 s.
        PcmPlaybackThread clipping = dab.pcmThread;
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        setting("suppressNoise", true);
        RadioHarness.await("the clip icon", () -> signalIcon(player) == R.drawable.signal_clip);
        assertSilentTrack(radio);
        // Once no more clipping is reported, the player retunes 2 s after the last request.
        setting("suppressNoise", false);
        RadioHarness.await("the retune", () -> dab.pcmThread != clipping && dab.pcmThread != null);
        awaitSound("B Clip");
        // The clipping session's scan workers ended with it.
        RadioHarness.await("the scan workers to end", () -> newPoolThreads(before) == 0);
    }

    @Test
    public void aDeadOutputsPcmIsDroppedWithoutSpinningAndTheNextTunePlays() {
        startPlaying();
        PcmPlaybackThread lost = dab.pcmThread;
        StutteringTrack.dead = lost.audioTrack;
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long cpu = threads.getThreadCpuTime(lost.getId());
        assertSilentTrack(radio);
        // The PCM thread waits for the stream as before, and does not retry the failed writes.
        long spent = (threads.getThreadCpuTime(lost.getId()) - cpu) / 1000000;
        assertTrue("CPU ms in 400 ms: " + spent, spent < 100);
        RadioHarness.tap(radio.gridTile(1));
        awaitSound("B Clip");
        assertFalse(lost.isAlive());
    }

    @Test
    public void stutteringMutesAndAsksForARetune() {
        setting("stuttering", true);
        startPlaying();
        PcmPlaybackThread stuttering = dab.pcmThread;
        StutteringTrack.stutterFrom = System.currentTimeMillis();
        RadioHarness.await("the mute", () -> stuttering.paused && signalIcon(player) == R.drawable.signal_mute);
        assertEquals(0f, trackVolume(stuttering.audioTrack), 0f);
        // Once the stutter ends the player retunes, 6 s after the last request.
        StutteringTrack.stutterTo = System.currentTimeMillis();
        RadioHarness.await("the retune", () -> dab.pcmThread != stuttering && dab.pcmThread != null);
    }
}
