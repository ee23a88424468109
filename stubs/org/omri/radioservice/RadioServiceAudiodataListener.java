// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radioservice;

import org.omri.radio.impl.RingBuffer;

/**
 * Receives the decoded audio of a started service. The PCM (16-bit little-endian, interleaved)
 * goes into a RingBuffer that the listener reads at its own pace; each chunk is also offered to
 * pcmAudioData as it is written.
 */
public interface RadioServiceAudiodataListener extends RadioServiceListener {

    /**
     * Tells the format of the PCM that the service now writes into ringBuffer. Called once when
     * the listener subscribes to a started service (and again if it subscribes anew).
     *
     * @param codec the service's audio type: 0 for DAB (MP2), 63 for DAB+ (AAC)
     * @param dabPlus true for a DAB+ service
     * @param stereo true for two channels
     */
    void audioFormatChanged(RingBuffer ringBuffer, int codec, int channels, int sampleRate, boolean dabPlus, boolean stereo);

    /** One chunk of PCM just written into the ring buffer: length bytes of data from offset. */
    void pcmAudioData(byte[] data, int offset, int length);
}
