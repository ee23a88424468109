package visualizer;

/**
 * Turns a buffer of 16-bit samples into bar levels for a spectrum or waveform view. Both updates
 * do nothing unless ready is true.
 */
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
     * Fills fArr[0..i2) with levels in 0..1 and clears ready. Needs waveformBytes of at least 1024
     * bytes, real, imag and window of at least 512 entries, and interleaved of at least 1024.
     */
    public final void updateSpectrum(int i2, float[] fArr) {
        int i3;
        int i4;
        int i5;
        float level;
        float max;
        if (!this.ready) {
            return;
        }
        i3 = 0;
        i4 = 0;
        // 16-bit little-endian samples, scaled and windowed
        while (i3 < 1023) {
            // The low byte is masked to unsigned and the high byte stays signed, giving
            // -32768..32767.
            i5 = this.waveformBytes[i3] & 255 | (this.waveformBytes[i3 + 1] << 8);
            // Scaled to about -20..20 before the window is applied.
            this.real[i4] = ((((double) i5) / 32768.0d) * 20.0d) * this.window[i4];
            this.imag[i4] = 0.0d;
            i3 += 2;
            i4++;
        }
        double[] dArr = this.real;
        double[] dArr2 = this.imag;
        // The transform covers the whole real array, so its length must be a power of two for the
        // bit reversal and the truncated stage count.
        int length = dArr.length;
        if (length != 0) {
            // bit-reversal permutation
            int i6 = 0;
            i3 = 0;
            while (i3 < length - 1) {
                if (i3 < i6) {
                    double d = dArr[i6];
                    dArr[i6] = dArr[i3];
                    dArr[i3] = d;
                    double d2 = dArr2[i6];
                    dArr2[i6] = dArr2[i3];
                    dArr2[i3] = d2;
                }
                int half = length / 2;
                while (half <= i6) {
                    i6 -= half;
                    half /= 2;
                }
                i6 += half;
                i3++;
            }
            // radix-2 butterfly stages
            int stages = (int) (Math.log(length) / Math.log(2.0d));
            i3 = 1;
            while (i3 <= stages) {
                i4 = 1 << i3;
                i5 = i4 / 2;
                // The angle step for this stage is -2π/size. The twiddle factor is advanced by
                // rotation rather than recomputed for each index.
                double d3 = (-6.283185307179586d) / i4;
                double cos = Math.cos(d3);
                double sin = Math.sin(d3);
                int i7 = 0;
                double d4 = 0.0d;
                double d5 = 1.0d;
                while (i7 < i5) {
                    double d6 = d5;
                    for (int i9 = i7; i9 < length; i9 += i4) {
                        i6 = i9 + i5;
                        double d7 = dArr[i6];
                        double d8 = dArr2[i6];
                        double d9 = (d6 * d7) - (d4 * d8);
                        double d10 = (d6 * d8) + (d4 * d7);
                        dArr[i6] = dArr[i9] - d9;
                        dArr2[i6] = dArr2[i9] - d10;
                        dArr[i9] = dArr[i9] + d9;
                        dArr2[i9] = dArr2[i9] + d10;
                    }
                    d5 = (d6 * cos) - (d4 * sin);
                    d4 = (d4 * cos) + (d6 * sin);
                    i7++;
                }
                i3++;
            }
        }
        i3 = 0;
        while (i3 < 512) {
            this.interleaved[i3 * 2] = this.real[i3];
            this.interleaved[(i3 * 2) + 1] = this.imag[i3];
            i3++;
        }
        if (this.magnitudesDb == null || this.magnitudesDb.length != 512) {
            this.magnitudesDb = new float[512];
        }
        i3 = 0;
        while (i3 < 512) {
            float power = (float) ((this.interleaved[(i3 * 2) + 1] * this.interleaved[(i3 * 2) + 1]) + (this.interleaved[i3 * 2] * this.interleaved[i3 * 2]));
            // Power at or below 1e-7 reads as 0 dB rather than a large negative value. Example:
            // power 100 gives 20 dB.
            this.magnitudesDb[i3] = power <= 1e-07f ? 0.0f : (float) (Math.log10(power) * 10.0d);
            i3++;
        }
        // Only the lowest 64 bins (256 × 0.25) feed the bars.
        i4 = (int) (256 * 0.25f);
        for (int i8 = 0; i8 < i2; i8++) {
            // Position runs from 0 to 1 across the bars, and the last bar reads bin 63.
            double position = (double) i8 / (i2 - 1);
            i5 = (int) ((i4 - 1) * position);
            if (i5 >= i4) {
                i5 = i4 - 1;
            }
            if (i5 < 0) {
                i5 = 0;
            }
            // 70 dB counts as full scale. Gain rises from 1 at the first bar to 2.2 at the last,
            // before clamping to 0..1.
            level = this.magnitudesDb[i5] / 70.0f;
            max = Math.max(0.0f, Math.min(1.0f, ((float) position * 1.2f + 1.0f) * level));
            float[] fArr2 = this.smoothedSpectrum;
            if (fArr2 != null && i8 < fArr2.length) {
                // Mixes 70% of the new level with 30% of the previous frame. There is no mix where
                // the previous array is shorter.
                max = (max * 0.7f) + (this.smoothedSpectrum[i8] * 0.3f);
            }
            fArr[i8] = max;
        }
        // Keeps this frame for the next blend, reallocating only on a size change.
        if (this.smoothedSpectrum == null || this.smoothedSpectrum.length != i2) {
            this.smoothedSpectrum = new float[i2];
        }
        System.arraycopy(fArr, 0, this.smoothedSpectrum, 0, i2);
        this.ready = false;
    }

    /**
     * Maps 512 samples onto i2 levels in 0..1 centred on 0.5. Leaves ready set.
     */
    public final void updateWaveform(int i2, float[] fArr) {
        float level;
        double max2;
        if (!this.ready) {
            return;
        }
        float[] fArr2 = new float[512];
        for (int i3 = 0; i3 < 512; i3++) {
            // Clamped to -1..1. A sample of -32768 gives exactly -1.
            max2 = Math.max(-1.0d, Math.min(1.0d * (((double) (this.waveformBytes[i3 * 2] & 255 | (this.waveformBytes[(i3 * 2) + 1] << 8))) / 32768.0d), 1.0d));
            fArr2[i3] = (float) max2;
        }
        // start at the first rising zero crossing within the first 128 samples, else at 0
        int i4 = 0;
        while (i4 < 128) {
            if (fArr2[i4] <= 0.0f && fArr2[i4 + 1] > 0.0f) {
                break;
            } else {
                i4++;
            }
        }
        if (i4 >= 128) {
            i4 = 0;
        }
        // Samples from the crossing to the end are stretched over the bars. Example: a crossing at
        // 12 with 100 bars steps 5 samples per bar.
        int i5 = 512 - i4;
        float f3 = ((float) i5) / i2;
        for (int i6 = 0; i6 < i2; i6++) {
            // The index is capped at 511, and -1..1 maps to 0..1.
            level = (fArr2[Math.min((int) (i6 * f3) + i4, 512 - 1)] * 0.5f) + 0.5f;
            if (this.smoothedWaveform != null && i6 < this.smoothedWaveform.length) {
                // Blends evenly with the previous frame.
                level = (level * 0.5f) + (this.smoothedWaveform[i6] * 0.5f);
            }
            fArr[i6] = level;
        }
        if (this.smoothedWaveform == null || this.smoothedWaveform.length != i2) {
            this.smoothedWaveform = new float[i2];
        }
        System.arraycopy(fArr, 0, this.smoothedWaveform, 0, i2);
    }
}
