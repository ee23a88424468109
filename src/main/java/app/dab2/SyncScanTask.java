/*
 * Looks for a sync run in one channel of an interleaved sample buffer, between two frame numbers.
 * It returns 1 when a run is found, 0 when none is, and -1 for invalid input. The caller sets
 * every field before call runs. The latch is counted down before scanning, so a waiting thread is
 * not held up by the scan. A position counts as high when the value from AppLog.readSample has a
 * magnitude of at least the threshold. A run is accepted when that position and its contiguous
 * agreeing neighbours reach minLength.
 */
package app.dab2;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import util.AppLog;

public final class SyncScanTask implements Callable<Integer> {

    public int lastFrame;
    public int length;
    public byte[] data;
    public int channels;
    public CountDownLatch latch;
    public int channel;
    public int firstFrame;

    @Override
    public Integer call()
    {
        // Needs 1 or 2 channels, length >= 2*channels, firstFrame >= 1 and lastFrame >= firstFrame.
        // The latch is released once on either path, before any scanning.
        if (length < 2 * channels || channels < 1 || channels > 2
                || data == null || firstFrame < 1 || lastFrame < 1 || lastFrame < firstFrame)
        {
            latch.countDown();
            return -1;
        }
        latch.countDown();

        int threshold = 31129;
        int expectedState = 1;
        int runsFound = 0;
        int minLength = 5;
        // A step of 10*channels bytes equals five of the 2*channels-byte neighbour offsets used in
        // the bounds checks below.
        int posScanStep = channels * 10;
        int offset1 = 0;
        // E.g. channel=1, firstFrame=1, lastFrame=3, channels=2 scans bytes 0 to 8; with a step of
        // 20 only position 0 is read.
        int firstPos = ( channel - 1 + ( (firstFrame-1) * channels) ) * 2;
        int lastPos = ( channel - 1 + ( (lastFrame-1) * channels) ) * 2;

        // Scan for syncword
        for (int posScan=firstPos;posScan+1<length;posScan+=posScanStep)
        {
            if (posScan > lastPos)
            {
                break;
            }
            int actualAmplitude = AppLog.readSample(data, posScan, offset1, channels);
            boolean actualState = false;
            if (actualAmplitude >= threshold || actualAmplitude<0 && actualAmplitude<=-threshold)
            {
                actualState = true;
            }

            if (expectedState == (actualState?1:0))
            {
                // Found initial state, check if it stays coherent for sync_min_len
                int bits = 1;
                // Counts agreeing neighbours going backwards and stops at the first disagreement,
                // so only contiguous agreement counts.
                for (int i=-1;i>=-4;i-=1)
                {
                    int pos = i*2*channels + posScan;
                    // Out-of-range neighbours are skipped. They neither count nor end the run. At
                    // posScan 0 every backward offset is negative, so bits can reach 5 only if all
                    // four forward neighbours agree.
                    if (pos >= 0 && pos < length)
                    {
                        int amplitude = AppLog.readSample(data, posScan, i, channels);
                        boolean state = false;
                        if (amplitude >= threshold || amplitude<0 && amplitude<=-threshold)
                        {
                            state = true;
                        }
                        if (expectedState == (state?1:0))
                        {
                            bits++;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                for (int i=1;i<=4;i+=1)
                {
                    int pos = i*2*channels + posScan;
                    if (pos >= 0 && pos < length)
                    {
                        int amplitude = AppLog.readSample(data, posScan, i, channels);
                        boolean state = false;
                        if (amplitude >= threshold || amplitude<0 && amplitude<=-threshold)
                        {
                            state = true;
                        }
                        if (expectedState == (state?1:0))
                        {
                            bits++;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                // Needs the centre plus at least four agreeing neighbours, counted across both
                // sides together.
                if (bits >= minLength)
                {
                    if (expectedState == 1)
                    {
                        runsFound++;
                    }
                    expectedState = 1 - expectedState;
                }
            }
            // The scan ends at the first accepted high run. runsFound only ever grows by one, so
            // the result here is 0 or 1.
            if (runsFound > 0)
            {
                break;
            }
        }
        return runsFound;
    }
}
