/*
 * Plays decoded PCM audio on its own thread: it subscribes a listener to the DAB radio service,
 * waits until a session is marked initialized, then reads the ring buffer in bufferSize chunks and
 * writes them to an AudioTrack. Each chunk may go through a per-channel clip scan on a thread
 * pool, automatic gain control, a copy for the visualizer and a software boost above volume 1.0
 * before it is written. setAudioState and applyVolume set playState and volume, which the loop
 * reads to pause, resume, duck or drop audio, and sendState reports changes to the player. The
 * loop reads ringBuffer, audioTrack and channels once initialized is true, so they must be set
 * before that. A session ending without stop releases the track and counts down stopLatch, while
 * stopped ends the thread, which then unsubscribes.
 */
package app.dab;

import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.AppSettings;

import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.musicviz.TextureViewViz;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.dab2.SyncScanTask;
import renderer.VisualizerHolder;
import app.dab.service.DispatchRunnable;
import ui.SettingsListener;
import util.AppLog;
import visualizer.FftAnalyzer;

import org.omri.radio.impl.RingBuffer;
import org.omri.radioservice.RadioServiceDab;

public final class PcmPlaybackThread extends Thread {

    public final DispatchRunnable stutterWatcher;
    public final RadioServiceDab radioService;
    /**
     * Counted down after each session that ends without stopped set; null means nothing waits for
     * it.
     */
    public CountDownLatch stopLatch;
    /**
     * Ends both the polling loop and the read loop; checked before every chunk.
     */
    public volatile boolean stopped;
    /**
     * The read loop runs only while this is true, and clearing it ends the current session.
     */
    public volatile boolean initialized;
    public volatile int sampleRate;
    /**
     * While true, the read loop sleeps 100 ms per pass without reading, and writeSamples skips the
     * visualizer copy.
     */
    public boolean paused;
    public RingBuffer ringBuffer;
    public final PcmAudioListener playbackListener;
    public int minBufferSize;
    public volatile int channels;
    /**
     * 200 is playing, 201 paused, 202 ducked and 203 muted; in the read loop, 203 or any other
     * value reads a chunk and drops it.
     */
    public int playState;
    /**
     * Bytes asked of the ring buffer per read, and the size of the read buffer made for each
     * session.
     */
    public int bufferSize;
    public AudioTrack audioTrack;
    /**
     * Kept unclamped: the track gets at most 1.0, and writeSamples boosts the samples for anything
     * above.
     */
    public float volume;
    public final AgcState agcState;
    public boolean agcEnabled;
    public boolean suppressNoise;
    public int stutterMode;
    public Thread stutterThread;
    /**
     * Reused for every chunk, so the analyzer's waveform is overwritten in place by the next
     * chunk.
     */
    public final byte[] vizBuffer;
    public final SettingsListener prefsListener;

    public PcmPlaybackThread(RadioServiceDab svc) {
        bufferSize = 10240;
        suppressNoise = false;
        stutterMode = 0;
        paused = false;
        stopped = false;
        // Gain starts at 1.0 and the running RMS at the 4000 target, so the first buffers do not
        // jump the gain.
        AgcState agc = new AgcState();
        agc.gain = 1.0f;
        agc.rms = 4000.0;
        agc.buffersProcessed = 0L;
        agc.counter = 0;
        agcState = agc;
        agcEnabled = false;
        vizBuffer = new byte[1024];
        playState = 200;
        playbackListener = new PcmAudioListener(this);
        initialized = false;
        stutterWatcher = new DispatchRunnable(16, PcmPlaybackThread.this);
        radioService = svc;
        // Both settings are read once here; the loop reads the fields, not the settings.
        suppressNoise = AppSettings.store.getBoolean("suppressNoise");
        stutterMode = AppSettings.store.getBoolean("stuttering") ? 1 : 0;
        // Kept in a field because SharedPreferences holds change listeners only weakly, and an
        // unreferenced listener could be collected.
        prefsListener = new SettingsListener(1, PcmPlaybackThread.this);
        ((SharedPreferences) AppSettings.store.prefs).registerOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Posts message 100 to the player's handler, and does nothing if the handler reference is null
     * or cleared. dirty is set only when playing really differs.
     */
    public static void sendState(int sampleRate, boolean playing) {
        Reference playerHandlerRef = PlayerActivity.playerHandlerRef;
        Handler handler;
        if (playerHandlerRef != null && (handler = (Handler) playerHandlerRef.get()) != null) {
            PlaybackMessage msg = PlaybackMessage.getInstance();
            msg.sampleRate = sampleRate;
            boolean changed = msg.playing != playing;
            if (changed) {
                msg.playing = playing;
                msg.dirty = true;
            }
            Message message = handler.obtainMessage();
            message.what = 100;
            message.obj = msg;
            handler.sendMessage(message);
        }
    }

    /**
     * Volume changes only when ducking or muting from playing or paused, or when leaving ducked or
     * muted, but playState is recorded even with no track. Ducking uses 20% of the saved volume: a
     * setting of 80 gives 0.8 * 0.2 = 0.16.
     */
    public final void setAudioState(int targetState) {
        if (audioTrack != null) {
            if (playState == 200 || playState == 201) {
                if (targetState == 202) {
                    SharedPreferences prefs = (SharedPreferences) AppSettings.store.prefs;
                    // With no stored volume the default 100 means full scale, so ducking gives
                    // 0.2.
                    float duckedVolume = (prefs.getInt("volume", 100) / 100.0f) * 0.2f;
                    applyVolume(duckedVolume);
                    AppLog.log("PcmThread/setAudioState: playing -> duck volume=" + duckedVolume);
                } else if (targetState == 203) {
                    applyVolume(0.0f);
                    AppLog.log("PcmThread/setAudioState: playing -> mute");
                }
            } else if ((playState == 202 || playState == 203) && targetState != 202) {
                SharedPreferences prefs = (SharedPreferences) AppSettings.store.prefs;
                float restoredVolume = prefs.getInt("volume", 100) / 100.0f;
                applyVolume(restoredVolume);
                if (playState == 202) {
                    AppLog.log("PcmThread/setAudioState: duck -> playing");
                } else {
                    AppLog.log("PcmThread/setAudioState: mute -> playing");
                }
            }
        }
        playState = targetState;
    }

    /**
     * A volume of 1.5 sets the track to 1.0 and makes writeSamples boost by 1 + 2 * 0.5 = 2.0.
     */
    public final void applyVolume(float newVolume) {
        volume = newVolume;
        float scaledVolume = Math.min(newVolume, 1.0f);
        if (audioTrack != null) {
            audioTrack.setVolume(scaledVolume);
        }
    }

    /**
     * Processes count bytes of 16-bit little-endian samples in place, then writes them to
     * audioTrack, which must not be null.
     */
    public final void writeSamples(byte[] samples, int count) {
        int offset = 0;
        if (agcEnabled) {
            // Number of 16-bit samples; the RMS loop reads only every eighth one, hence the
            // divisor of pairCount / 8.0.
            int pairCount = count / 2;
            long sumOfSquares = 0L;
            // sample = samples[j+1]<<8 | samples[j]
            int j;
            // A 16-byte step reads one sample in eight: 10240 bytes give 5120 samples, of which
            // 640 are summed, and the sum is divided by 640.0.
            for (j = 0; j < count; j += 16) {
                long sample = (short) ((samples[j + 1] << 8) | (samples[j] & 0xFF));
                sumOfSquares += (sample * sample);
            }
            double rms = Math.sqrt(sumOfSquares / (pairCount / 8.0));
            // Near-silence below 150 counts as the 4000 target, so quiet passages do not push the
            // gain up.
            double rmsForGain = rms < 150.0 ? 4000.0 : rms;
            // Running mean with weight 1/n: the second buffer averages old and new equally, and
            // capping n at 9000 turns it into a slow exponential average.
            agcState.buffersProcessed = Math.min(agcState.buffersProcessed + 1, 9000L);
            double recip = 1.0 / agcState.buffersProcessed;
            double inv = 1.0 - recip;
            agcState.rms = (agcState.rms * inv) + (rmsForGain * recip);
            // Target gain is 4000 / rms kept within 0.1 to 5: rms 8000 gives 0.5, rms 400 gives 10
            // and is held to 5.
            double desiredGain = 4000.0 / agcState.rms;
            double clampedGain = desiredGain > 5.0 ? 5.0 : desiredGain;
            float finalGain = (float) Math.max(0.1, clampedGain);
            // Logs every 50th buffer; the counter goes up on each call.
            if (agcState.counter++ % 50 == 0) {
                AppLog.log("AudioAgc/process: gain=" + String.format("%.4f", agcState.gain) + " rms=" + String.format("%.0f", agcState.rms) + " buffers_processed=" + agcState.buffersProcessed);
            }

            for (int k = 0; k < count; k += 2) {
                int sample16 = samples[k + 1] << 8 | samples[k] & 0xFF;
                // The gain moves toward the target on every sample, about 33 times faster when
                // falling than rising, so loud peaks are cut quickly and gain recovers slowly.
                float gainSpeed = finalGain < agcState.gain ? 0.0005f : 0.000015f;

                float nextGain = agcState.gain + (finalGain - agcState.gain) * gainSpeed;
                agcState.gain = nextGain;
                int scaled = (int) (sample16 * nextGain);
                // Scaled samples are held to the signed 16-bit range before the two bytes are
                // stored back.
                int clipped = scaled > 32767 ? 32767 : scaled < -32768 ? -32768 : scaled;
                samples[k] = (byte) (clipped & 0xFF);
                samples[k + 1] = (byte) ((clipped >> 8) & 0xFF);
            }
        }
        // The visualizer copy is the last 1024 bytes after gain control but before the volume
        // boost.
        if (!paused && count >= 1024) {
            System.arraycopy(samples, count - 1024, vizBuffer, 0, 1024);
            VisualizerHolder holder = TextureViewViz.visualizerHolder;
            if (holder != null) {
                if (holder.enabled) {
                    FftAnalyzer analyzer = holder.analyzer;
                    analyzer.waveformBytes = vizBuffer;
                    analyzer.ready = true;
                }
            }
        }
        if (volume > 1.0f) {
            // Above 1.0 each extra step doubles: volume 1.25 gives factor 1.5, clipped to 16 bits.
            float boostFactor = 1.0f + (2.0f * (volume - 1.0f));
            for (int k = 0; k < count; k += 2) {
                short sample = (short) (samples[k] & 0xFF | samples[k + 1] << 8);
                float boosted = sample * boostFactor;
                float clampedSample = boosted > 32767.0f ? 32767.0f : boosted < -32768.0f ? -32768.0f : boosted;
                int outVal = (int) clampedSample;
                samples[k] = (byte) (outVal & 0xFF);
                samples[k + 1] = (byte) ((outVal >> 8) & 0xFF);
            }
        }

        for (int remaining = count; remaining > 0; ) {
            // Writes are non-blocking, so they may be partial, and a zero write backs off for 1
            // ms. An interrupt keeps the flag set and drops the unwritten remainder.
            int written = audioTrack.write(samples, offset, remaining, AudioTrack.WRITE_NON_BLOCKING);
            // A negative value is an error code, such as a dead output: the rest is dropped.
            if (written < 0) {
                break;
            }
            offset += written;
            remaining -= written;
            if (written == 0) {
                try {
                    Thread.sleep(1L);
                    continue;
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Runs sessions until stopped: waits for initialized, starts workers and the optional stutter
     * watcher, reads and plays chunks, then tears the session down.
     */
    @Override
    public final void run() {
        AppLog.log("PcmThread/run");
        try {
            // A failure to raise priority or rename is only printed; playback continues.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            setName("pcm");
        } catch (IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
        }
        // Subscribed once for the whole thread life, before the first wait for a session.
        radioService.subscribe(playbackListener);
        while (!stopped) {
            AppLog.log("PcmThread/run: isInitialized=" + initialized);
            // Polls every 10 ms until a session is initialized. An interrupt here stops the thread,
            // which still unsubscribes and sends the final state.
            while (!initialized) {
                // A stop before the service has sent an audio format (a station not found) ends
                // the thread instead of leaving it to poll for ever.
                if (stopped) {
                    break;
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    stopped = true;
                    break;
                }
            }
            // Reached only when stopped interrupted the wait, so the thread goes straight to
            // unsubscribing.
            if (!initialized) {
                break;
            }
            AppLog.log("PcmThread/run: isInitialized=" + initialized);
            byte[] buffer = new byte[bufferSize];
            // Only mono or stereo is accepted, with one scan worker per channel.
            int workers = channels;
            if (workers < 1 || workers > 2) {
                throw new IllegalArgumentException("channels=" + workers + " not allowed");
            }

            ExecutorService executor = Executors.newFixedThreadPool(workers);
            List<SyncScanTask> tasks = new ArrayList<>(workers);
            List<Future<Integer>> futures = new ArrayList<>(workers);
            // Awaited before the scan results are read, and replaced after each round because a
            // CountDownLatch cannot be reset.
            CountDownLatch latch = new CountDownLatch(workers);

            for (int i = 0; i < workers; i++) {
                SyncScanTask task = new SyncScanTask();
                task.data = null;
                task.length = 0;
                task.firstFrame = 0;
                task.lastFrame = 0;
                task.channel = 0;
                task.channels = workers;
                tasks.add(task);
            }

            // The stutter watcher starts only on Android 9 and newer with the stuttering setting
            // on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (stutterMode != 0) {
                    stutterThread = new Thread(stutterWatcher);
                    stutterThread.start();
                }
            }

            // True only for the first read of a session, passed to the ring buffer read.
            boolean firstRead = true;
            while (true) {
                // A stop or a cleared initialized ends the session at the next chunk.
                if (!stopped && initialized) {
                    if (paused) {
                        try {
                            Thread.sleep(100L);
                            continue;
                        } catch (InterruptedException e) {
                            // An interrupt while paused ends the session.
                            break;
                        }
                    } else {
                        int read = ringBuffer.readBuffer(buffer, bufferSize, firstRead);
                        // No data yet: the loop retries at once.
                        if (read == 0) {
                            continue;
                        } else {
                            switch (playState) {
                                case 200: // PLAYING
                                case 202: // DUCKED
                                    // Resumes a paused track and tells the player the current
                                    // sample rate.
                                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                                        AppLog.log("PcmThread/run: paused -> playing");
                                        audioTrack.play();
                                        sendState(sampleRate, true);
                                    }
                                    if (suppressNoise) {
                                        int i = 0;
                                        while (true) {
                                            if (i < workers) {
                                                SyncScanTask task = tasks.get(i);
                                                // With 10240 bytes and two workers, chunkSize is
                                                // 5120 and end is cut to 10240 / 2 / 2 = 2560, the
                                                // number of stereo frames; mono gives 5120.
                                                int chunkSize = read / workers;
                                                int end = (i * chunkSize) + chunkSize;
                                                int maxLen = ((read / task.channels) / 2);
                                                if (end > maxLen) {
                                                    end = maxLen;
                                                }
                                                task.data = buffer;
                                                task.length = read;
                                                // SyncScanTask counts frames from 1 and each task
                                                // scans its own channel, so every task
                                                // starts at frame 1.
                                                task.firstFrame = 1;
                                                task.lastFrame = end;
                                                task.channel = i + 1;
                                                task.latch = latch;
                                                futures.add(executor.submit(task));
                                                i++;
                                            } else {
                                                // All tasks are submitted; now the round's results
                                                // are gathered.
                                                int clippedCount = 0;
                                                try {
                                                    // Wait for all to complete
                                                    latch.await();
                                                    for (Future<Integer> future : futures) {
                                                        // A result of -1 is skipped; others are added to the
                                                        // clipped count.
                                                        if (future.get() != -1) {
                                                            clippedCount += future.get();
                                                        }
                                                    }
                                                } catch (InterruptedException | ExecutionException e) {
                                                    e.printStackTrace();
                                                }
                                                futures.clear();
                                                latch = new CountDownLatch(workers);
                                                // A chunk with clipped samples is never written:
                                                // message 102 replaces any pending one, and the
                                                // chunk is dropped even when no handler is found.
                                                if (clippedCount > 0) {
                                                    AppLog.log("PcmThread/notifyClippedSamplesDetected");
                                                    Handler handler;
                                                    Reference<Handler> handlerRef = PlayerActivity.playerHandlerRef;
                                                    if (handlerRef == null || (handler = handlerRef.get()) == null) {
                                                        break;
                                                    }
                                                    handler.removeMessages(102);
                                                    handler.sendMessage(handler.obtainMessage(102));
                                                    break;
                                                } else {
                                                    writeSamples(buffer, read);
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        writeSamples(buffer, read);
                                    }
                                    firstRead = false;
                                    break;
                                case 201: // PAUSED
                                    // Pausing also flushes, so queued audio is discarded and the
                                    // player gets rate 0.
                                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                        AppLog.log("PcmThread/run: playing -> paused");
                                        audioTrack.pause();
                                        audioTrack.flush();
                                        sendState(0, false);
                                    }
                                    // While paused, a chunk is still read and dropped about every
                                    // 100 ms.
                                    try {
                                        Thread.sleep(100L);
                                    } catch (InterruptedException e) {
                                        // Leaves only the switch; the interrupt is consumed and
                                        // the loop goes on.
                                        break;
                                    }
                                    break;
                            }
                            firstRead = false;
                        }
                    }
                } else {
                    break;
                }
            }
            // The session's scan workers end with it.
            executor.shutdown();

            // The stutter watcher is stopped before the track is released.
            if (stutterThread != null && stutterThread.isAlive()) {
                stutterThread.interrupt();
                try {
                    stutterThread.join();
                } catch (InterruptedException e) {
                } finally {
                    stutterThread = null;
                }
            }

            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.flush();
                audioTrack.release();
                audioTrack = null;
            }
            // Signals that this session is over and the thread will poll for the next one.
            if (!stopped && stopLatch != null) {
                AppLog.log("PCMThread/run: ready for rerun...");
                stopLatch.countDown();
            }
        }
        // Runs once on exit, after any stop, and leaves the player showing not playing.
        radioService.unsubscribe(playbackListener);
        sendState(0, false);
        AppLog.log("PcmThread/run: exit");
    }
}
