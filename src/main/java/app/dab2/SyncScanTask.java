package app.dab2;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import util.AppLog;

/**
 * Returns -1 for invalid input. Otherwise it returns 1 once a run of high samples is found and 0
 * if none is found.
 */
public final class SyncScanTask implements Callable<Integer> {

    public int cols;
    public int length;
    public byte[] data;
    public int mode;
    public CountDownLatch latch;
    public int offset;
    public int rows;

    @Override
    public Integer call()
    {
        // Needs mode 1 or 2, length >= 2*mode, rows >= 1 and cols >= rows. The latch is released
        // once on either path, before any scanning.
        if (length < 2 * mode || mode < 1 || mode > 2
                || data == null || rows < 1 || cols < 1 || cols < rows)
        {
            latch.countDown();
            return -1;
        }
        latch.countDown();

        int threshold = 31129;
        int bitsCount = 1;
        int sameCount = 0;
        int minLength = 5;
        int posScanStep = mode * 10;
        int offset1 = 0;
        // E.g. offset=1, rows=1, cols=3, mode=2 scans bytes 0 to 8; with a step of 20 only
        // position 0 is read.
        int offset2 = ( offset - 1 + ( (rows-1) * mode) ) * 2;
        int offset2b = ( offset - 1 + ( (cols-1) * mode) ) * 2;

        // Scan for syncword
        for (int posScan=offset2;posScan+1<length;posScan+=posScanStep)
        {
            if (posScan > offset2b)
            {
                break;
            }
            int actualAmplitude = AppLog.readSample(data, posScan, offset1, mode);
            boolean actualState = false;
            // A sample counts as high when its magnitude reaches threshold, on either sign.
            if (actualAmplitude >= threshold || actualAmplitude<0 && actualAmplitude<=-threshold)
            {
                actualState = true;
            }

            if (bitsCount == (actualState?1:0))
            {
                // Found initial state, check if it stays coherent for sync_min_len
                int bits = 1;
                // Up to four neighbours back and four ahead must match. Each direction stops at
                // its first mismatch, and out-of-range neighbours are skipped without stopping.
                for (int i=-1;i>=-4;i-=1)
                {
                    int pos = i*2*mode + posScan;
                    if (pos >= 0 && pos < length)
                    {
                        int amplitude = AppLog.readSample(data, posScan, i, mode);
                        boolean state = false;
                        if (amplitude >= threshold || amplitude<0 && amplitude<=-threshold)
                        {
                            state = true;
                        }
                        if (bitsCount == (state?1:0))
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
                    int pos = i*2*mode + posScan;
                    if (pos >= 0 && pos < length)
                    {
                        int amplitude = AppLog.readSample(data, posScan, i, mode);
                        boolean state = false;
                        if (amplitude >= threshold || amplitude<0 && amplitude<=-threshold)
                        {
                            state = true;
                        }
                        if (bitsCount == (state?1:0))
                        {
                            bits++;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                // At least five matching samples, the centre included, make a run.
                if (bits >= minLength)
                {
                    if (bitsCount == 1)
                    {
                        sameCount++;
                    }
                    bitsCount = 1 - bitsCount;
                }
            }
            if (sameCount > 0)
            {
                break;
            }
        }
        return sameCount;
    }
}
