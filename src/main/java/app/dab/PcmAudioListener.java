/*
 * Rebuilds the PcmPlaybackThread's AudioTrack when the radio service announces an audio format. If
 * the thread is already initialized and the ring buffer, sample rate or channel count differ, it
 * installs a stop latch, clears initialized and blocks until that latch is counted down. It then
 * resets AGC state, builds and starts a 16-bit PCM track, applies the stored volume and reports
 * the track's sample rate. Raw PCM callbacks are ignored.
 */
package app.dab;

import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.concurrent.CountDownLatch;

import android.support.v4.media.AppSettings;

import util.AppLog;

import org.omri.radio.impl.RingBuffer;
import org.omri.radioservice.RadioServiceAudiodataListener;

public final class PcmAudioListener implements RadioServiceAudiodataListener {
  public final PcmPlaybackThread pcmThread;

  public PcmAudioListener(PcmPlaybackThread pcmThread) {
    this.pcmThread = pcmThread;
  }

  @Override
  public final void audioFormatChanged(RingBuffer ringBuffer, int codec, int channels, int sampleRate, boolean dabPlus, boolean stereo) {
    if (pcmThread.initialized) {
      if (pcmThread.ringBuffer != ringBuffer || pcmThread.sampleRate != sampleRate || pcmThread.channels != channels) {
        // audio format changed after playback started
        AppLog.log(String.format("PCMThread/audioFormatChanged: audio format changed after init sampleRate=%d channels=%d", sampleRate, channels));
        // The latch is created before initialized is cleared, so whoever observes the cleared flag
        // finds a latch to count down.
        pcmThread.stopLatch = new CountDownLatch(1);
        pcmThread.initialized = false;
        try {
          pcmThread.stopLatch.await();
        } catch (InterruptedException ignored) {
          // If interrupted while waiting, it returns without reinitializing, leaving initialized
          // false.
          return;
        }
      }
    }
    if (!pcmThread.initialized) {
      AppLog.log("PCMThread/audioFormatChanged: initialize");
      pcmThread.ringBuffer = ringBuffer;
      pcmThread.sampleRate = sampleRate;
      pcmThread.channels = channels;
      int outRate = pcmThread.sampleRate;
      int outChannels = pcmThread.channels;
      // A non-positive sample rate skips building the track entirely.
      if (outRate > 0) {
        AgcState agcState = pcmThread.agcState;
        if (agcState != null) {
          agcState.gain = 1.0f;
          agcState.rms = 4000.0d;
          agcState.buffersProcessed = 0;
          agcState.counter = 0;
        }

        int channelConfig = outChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

        // The track is given twice the minimum buffer size, which getMinBufferSize reports in
        // bytes.
        pcmThread.minBufferSize = AudioTrack.getMinBufferSize(outRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        AppLog.log(String.format("PcmThread/prepareAudioTrack: minBufferSize=%d sampleRateInHz=%d channels=%d", pcmThread.minBufferSize, outRate, outChannels));
        pcmThread.audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(outRate).setChannelMask(channelConfig).build())
                .setBufferSizeInBytes(pcmThread.minBufferSize * 2).build();
        // The stored volume is a percentage, so the default of 100 gives a gain of 1.0 and 50
        // gives 0.5.
        float volume = ((SharedPreferences) AppSettings.store.prefs).getInt("volume", 100) / 100.0f;
        pcmThread.agcEnabled = AppSettings.store.getBoolean("agc");
        pcmThread.applyVolume(volume);
        pcmThread.audioTrack.play();
      }
      PcmPlaybackThread.sendState(pcmThread.audioTrack.getSampleRate(), true);
      // At 48000 Hz this gives 48000 * 16 / 80 = 9600.
      pcmThread.bufferSize = (pcmThread.sampleRate * 16) / 80;
      // Set last, so a later format change compares against the values stored above.
      pcmThread.initialized = true;
    }
  }

  @Override
  public final void pcmAudioData(byte[] data, int offset, int length) {
  }
}
