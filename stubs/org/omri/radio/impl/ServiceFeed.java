// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radio.impl;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashSet;

import org.omri.radioservice.RadioServiceAudiodataListener;
import org.omri.radioservice.RadioServiceListener;
import org.omri.radioservice.RadioServiceMetadataListener;
import org.omri.radioservice.RadioServiceSfDataListener;
import org.omri.radioservice.SfDataDab;
import org.omri.tuner.ReceptionQuality;

/**
 * The worker of a started service: in real time it writes the service's PCM (its WAV file, looped,
 * or silence without one) into a RingBuffer, tells each new subscriber what it asked for (audio
 * format, current DLS and slideshow, linkages), rotates the DLS lines and reports reception to the
 * tuner once a second. A service not in the ensemble file only gets reception reports.
 */
final class ServiceFeed implements Runnable {
    private static final String TAG = "OmriTuner";
    /** Audio goes out in chunks of 20 ms. */
    private static final int CHUNKS_PER_SECOND = 50;
    /** Rate and channels of the silence a service without a WAV file plays. */
    private static final int SILENCE_RATE = 48000;
    private static final int SILENCE_CHANNELS = 2;

    private final TunerUsbImpl tuner;
    final RadioServiceDabImpl handle;
    private final RadioServiceDabImpl onAir;
    private final boolean ensembleReceived;
    private final SfDataDab[] linkages;
    private final long dlsMillis;
    volatile boolean stopped;

    /**
     * @param handle the service the app started; its subscribers get the deliveries
     * @param onAir the ensemble file's service with the same frequency and SId, or null
     * @param ensembleReceived whether the file has any service on the handle's frequency
     * @param linkages the linkages the service's ensemble signals
     */
    ServiceFeed(TunerUsbImpl tuner, RadioServiceDabImpl handle, RadioServiceDabImpl onAir, boolean ensembleReceived,
            SfDataDab[] linkages, long dlsMillis) {
        this.tuner = tuner;
        this.handle = handle;
        this.onAir = onAir;
        this.ensembleReceived = ensembleReceived;
        this.linkages = linkages;
        this.dlsMillis = dlsMillis;
    }

    @Override
    public void run() {
        if (onAir == null) {
            // The frequency may carry other services (locked, station not found) or nothing at all.
            ReceptionQuality quality = ensembleReceived ? ReceptionQuality.STATION_NOT_FOUND : ReceptionQuality.NO_SIGNAL;
            while (!stopped) {
                tuner.reception(ensembleReceived, quality);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            return;
        }

        int rate = SILENCE_RATE;
        int channels = SILENCE_CHANNELS;
        byte[] pcm = null;
        if (onAir.audio != null) {
            try {
                ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(onAir.audio.toPath())).order(ByteOrder.LITTLE_ENDIAN);
                int[] format = new int[2];
                pcm = readWav(wav, format);
                channels = format[0];
                rate = format[1];
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "cannot read " + onAir.audio + ", playing silence: " + e);
                pcm = null;
            }
        }
        int frameSize = 2 * channels;
        int chunkBytes = rate / CHUNKS_PER_SECOND * frameSize;
        if (pcm == null || pcm.length < frameSize) {
            pcm = new byte[chunkBytes];
        }
        byte[] slide = null;
        if (onAir.slideshow != null) {
            try {
                slide = Files.readAllBytes(onAir.slideshow.toPath());
            } catch (IOException e) {
                Log.e(TAG, "cannot read " + onAir.slideshow + ": " + e);
            }
        }

        RingBuffer ring = new RingBuffer(rate * frameSize, frameSize);
        HashSet<RadioServiceListener> told = new HashSet<>();
        byte[] chunk = new byte[chunkBytes];
        int pcmPos = 0;
        int dlsIndex = 0;
        long start = System.currentTimeMillis();
        long nextDls = start + dlsMillis;
        long nextReception = start;
        long framesWritten = 0;
        while (!stopped) {
            told.retainAll(handle.listeners);
            for (RadioServiceListener l : handle.listeners) {
                if (stopped || !told.add(l)) {
                    continue;
                }
                if (l instanceof RadioServiceAudiodataListener) {
                    ((RadioServiceAudiodataListener) l).audioFormatChanged(ring, onAir.serviceType, channels, rate,
                            onAir.serviceType == 63, channels == 2);
                }
                if (l instanceof RadioServiceMetadataListener) {
                    RadioServiceMetadataListener m = (RadioServiceMetadataListener) l;
                    if (onAir.dls.length > 0) {
                        m.dlsReceived(handle, onAir.dls[dlsIndex]);
                    }
                    if (slide != null) {
                        m.slideshowReceived(handle, onAir.slideshow.getName(), slide);
                    }
                }
                if (l instanceof RadioServiceSfDataListener && linkages.length > 0) {
                    ((RadioServiceSfDataListener) l).sfDataReceived(handle, linkages, linkages.length);
                }
            }

            long now = System.currentTimeMillis();
            if (onAir.dls.length > 1 && now >= nextDls) {
                nextDls = now + dlsMillis;
                dlsIndex = (dlsIndex + 1) % onAir.dls.length;
                for (RadioServiceListener l : told) {
                    if (!stopped && l instanceof RadioServiceMetadataListener) {
                        ((RadioServiceMetadataListener) l).dlsReceived(handle, onAir.dls[dlsIndex]);
                    }
                }
            }
            if (now >= nextReception && !stopped) {
                nextReception = now + 1000;
                tuner.reception(true, onAir.quality);
            }

            for (int i = 0; i < chunkBytes; ) {
                int n = Math.min(chunkBytes - i, pcm.length - pcmPos);
                System.arraycopy(pcm, pcmPos, chunk, i, n);
                i += n;
                pcmPos = (pcmPos + n) % pcm.length;
            }
            ring.write(chunk, 0, chunkBytes);
            for (RadioServiceListener l : told) {
                if (l instanceof RadioServiceAudiodataListener) {
                    ((RadioServiceAudiodataListener) l).pcmAudioData(chunk, 0, chunkBytes);
                }
            }
            framesWritten += chunkBytes / frameSize;

            long wait = start + framesWritten * 1000 / rate - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Returns the samples of a 16-bit PCM WAV file and puts its channel count and sample rate into
     * format[0] and format[1]; throws IllegalArgumentException for any other kind of file.
     */
    private static byte[] readWav(ByteBuffer wav, int[] format) {
        if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
            throw new IllegalArgumentException("not a WAV file");
        }
        int pos = 12;
        boolean formatSeen = false;
        while (pos + 8 <= wav.limit()) {
            int id = wav.getInt(pos);
            int size = wav.getInt(pos + 4);
            int body = pos + 8;
            if (id == 0x20746d66) { // "fmt "
                int encoding = wav.getShort(body) & 0xFFFF;
                int bits = wav.getShort(body + 14) & 0xFFFF;
                if (encoding != 1 || bits != 16) {
                    throw new IllegalArgumentException("not 16-bit PCM");
                }
                format[0] = wav.getShort(body + 2) & 0xFFFF;
                format[1] = wav.getInt(body + 4);
                formatSeen = true;
            } else if (id == 0x61746164 && formatSeen) { // "data"
                byte[] pcm = new byte[Math.min(size, wav.limit() - body)];
                wav.position(body);
                wav.get(pcm);
                return pcm;
            }
            pos = body + size + (size & 1);
        }
        throw new IllegalArgumentException("no fmt and data chunks");
    }
}
