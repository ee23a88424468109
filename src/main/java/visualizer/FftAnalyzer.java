/*
 * Turns a buffer of 16-bit PCM bytes into bar levels, either from a frequency spectrum or from the
 * raw waveform. The caller must fill waveformBytes and set ready, because both methods return at
 * once otherwise. updateSpectrum transforms 512 windowed samples in place in real and imag,
 * converts the bins to decibels and then clears ready. Calling it before updateWaveform on the
 * same data therefore makes the waveform call do nothing. Each method keeps its own previous
 * output for smoothing.
 */
package visualizer;

public final class FftAnalyzer {
    public double[] interleaved;
    public float[] magnitudesDb;
    public boolean ready;
    public float[] smoothedSpectrum;
    public float[] smoothedWaveform;
    public byte[] waveformBytes;
    public double[] window;
    public double[] real;
    public double[] imag;

    /**
     * Fills levels[0..count) with levels in 0..1 and clears ready. Needs waveformBytes of at least 1024
     * bytes, real, imag and window of at least 512 entries, and interleaved of at least 1024.
     */
    public final void updateSpectrum(int count, float[] levels) {
        int i;
        int n;
        int m;
        float level;
        float value;
        if (!this.ready) {
            return;
        }
        i = 0;
        n = 0;
        // 16-bit little-endian samples, scaled and windowed
        while (i < 1023) {
            // The low byte is masked and the high byte sign-extended, giving -32768..32767; the
            // scaling maps full range to about ±20 before windowing.
            m = this.waveformBytes[i] & 255 | (this.waveformBytes[i + 1] << 8);
            this.real[n] = m / 32768.0d * 20.0d * this.window[n];
            this.imag[n] = 0.0d;
            i += 2;
            n++;
        }
        double[] re = this.real;
        double[] im = this.imag;
        // The transform size is real.length, and the stage count assumes a power of two: 512 gives
        // 9 stages.
        int length = re.length;
        if (length != 0) {
            // bit-reversal permutation
            int j = 0;
            i = 0;
            while (i < length - 1) {
                if (i < j) {
                    double swapRe = re[j];
                    re[j] = re[i];
                    re[i] = swapRe;
                    double swapIm = im[j];
                    im[j] = im[i];
                    im[i] = swapIm;
                }
                int half = length / 2;
                // Moves j to the bit-reversed successor of its value by clearing set high bits and
                // then setting the first clear one.
                while (half <= j) {
                    j -= half;
                    half /= 2;
                }
                j += half;
                i++;
            }
            // radix-2 butterfly stages
            int stages = (int) (Math.log(length) / Math.log(2.0d));
            i = 1;
            while (i <= stages) {
                n = 1 << i;
                m = n / 2;
                // The twiddle is rotated by this angle through a recurrence, so cos and sin are
                // computed once per stage rather than once per k. nextWr keeps the new real part
                // apart because the update of wi still needs the old wr.
                double angle = (-6.283185307179586d) / n;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                int k = 0;
                double wi = 0.0d;
                double nextWr = 1.0d;
                while (k < m) {
                    double wr = nextWr;
                    for (int first = k; first < length; first += n) {
                        j = first + m;
                        double xr = re[j];
                        double xi = im[j];
                        double tr = (wr * xr) - (wi * xi);
                        double ti = (wr * xi) + (wi * xr);
                        re[j] = re[first] - tr;
                        im[j] = im[first] - ti;
                        re[first] = re[first] + tr;
                        im[first] = im[first] + ti;
                    }
                    nextWr = (wr * cos) - (wi * sin);
                    wi = (wi * cos) + (wr * sin);
                    k++;
                }
                i++;
            }
        }
        i = 0;
        while (i < 512) {
            this.interleaved[i * 2] = this.real[i];
            this.interleaved[(i * 2) + 1] = this.imag[i];
            i++;
        }
        if (this.magnitudesDb == null || this.magnitudesDb.length != 512) {
            this.magnitudesDb = new float[512];
        }
        i = 0;
        while (i < 512) {
            float power = (float) ((this.interleaved[(i * 2) + 1] * this.interleaved[(i * 2) + 1]) + (this.interleaved[i * 2] * this.interleaved[i * 2]));
            // A power at or below 1e-7 becomes 0 instead of a large negative log; otherwise
            // 10·log10 applies, so a power of 100 gives 20 dB.
            this.magnitudesDb[i] = power <= 1e-07f ? 0.0f : (float) (Math.log10(power) * 10.0d);
            i++;
        }
        n = (int) (256 * 0.25f);
        for (int bar = 0; bar < count; bar++) {
            double position = (double) bar / (count - 1);
            // Bars spread evenly over the lowest 64 bins: with count 5, bar 2 has position 0.5 and
            // reads bin (int)(63·0.5) = 31.
            m = (int) ((n - 1) * position);
            if (m >= n) {
                m = n - 1;
            }
            if (m < 0) {
                m = 0;
            }
            level = this.magnitudesDb[m] / 70.0f;
            // Scales so that 70 dB is 1, then boosts up to 2.2 times toward the last bar and
            // clamps to 0..1. For example, 35 dB at position 0.5 gives 0.5·1.6 = 0.8.
            value = Math.max(0.0f, Math.min(1.0f, ((float) position * 1.2f + 1.0f) * level));
            float[] previous = this.smoothedSpectrum;
            // Blends 70% of the new level with 30% of the previous call's level for the same bar.
            if (previous != null && bar < previous.length) {
                value = (value * 0.7f) + (this.smoothedSpectrum[bar] * 0.3f);
            }
            levels[bar] = value;
        }
        if (this.smoothedSpectrum == null || this.smoothedSpectrum.length != count) {
            this.smoothedSpectrum = new float[count];
        }
        System.arraycopy(levels, 0, this.smoothedSpectrum, 0, count);
        // Clearing ready makes later calls return early, leaving levels unchanged, until new data
        // is marked ready.
        this.ready = false;
    }

    /**
     * Maps 512 samples onto count levels in 0..1 centred on 0.5. Leaves ready set.
     */
    public final void updateWaveform(int count, float[] levels) {
        float level;
        double sample;
        if (!this.ready) {
            return;
        }
        float[] samples = new float[512];
        for (int i = 0; i < 512; i++) {
            sample = Math.max(-1.0d, Math.min(1.0d * (((double) (this.waveformBytes[i * 2] & 255 | (this.waveformBytes[(i * 2) + 1] << 8))) / 32768.0d), 1.0d));
            samples[i] = (float) sample;
        }
        // start at the first rising zero crossing within the first 128 samples, else at 0
        int start = 0;
        while (start < 128) {
            // Aligning the start this way keeps successive frames at a similar phase; the check of
            // start+1 reads at most index 128.
            if (samples[start] <= 0.0f && samples[start + 1] > 0.0f) {
                break;
            } else {
                start++;
            }
        }
        if (start >= 128) {
            start = 0;
        }
        int span = 512 - start;
        // Spreads the bars over the samples after start. With start 10 and count 50, step is 10.04
        // and bar 49 reads index 501; Math.min keeps the index at most 511.
        float step = ((float) span) / count;
        for (int bar = 0; bar < count; bar++) {
            // Maps -1..1 to 0..1 with silence at 0.5, then blends equally with the previous call's
            // value for the same bar.
            level = (samples[Math.min((int) (bar * step) + start, 512 - 1)] * 0.5f) + 0.5f;
            if (this.smoothedWaveform != null && bar < this.smoothedWaveform.length) {
                level = (level * 0.5f) + (this.smoothedWaveform[bar] * 0.5f);
            }
            levels[bar] = level;
        }
        if (this.smoothedWaveform == null || this.smoothedWaveform.length != count) {
            this.smoothedWaveform = new float[count];
        }
        System.arraycopy(levels, 0, this.smoothedWaveform, 0, count);
    }
}
