package com.obmelio.shadows;

import com.obmelio.SpectrumReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stands in for the native spectrum analyser behind {@link SpectrumReader}: it takes a window of
 * the stand-in player's signal at the playing position (a WAV or AIFF file that javax.sound
 * decodes; silence when nothing plays or the file can't be decoded), and fills one bar per value,
 * the bars splitting the equalizer's ten octaves below 32 kHz, each the loudest bin of its band in
 * dB above the minimum signal strength scaled to 0..1 (or linear 0..1). The answer is whether the
 * window clips.
 */
@Implements(SpectrumReader.class)
public class ShadowSpectrumReader {
    static final int WINDOW = 2048;

    private static final class Reader {
        float mFloorDb = -100f;
    }

    @Implementation
    protected long jniNew(int mode) {
        return Handles.put(new Reader());
    }

    @Implementation
    protected void jniDispose(long handle) {
        Handles.drop(handle);
    }

    @Implementation
    protected void jniSetMinimumSignalStrength(long handle, float minimumSignalStrength) {
        Reader r = Handles.get(handle);
        if (r != null) r.mFloorDb = minimumSignalStrength;
    }

    @Implementation
    protected int jniGetNumData(long handle) {
        return WINDOW / 2;
    }

    @Implementation
    protected boolean jniGetSpectrum(long profileHandle, long playerHandle, int type, float[] datas) {
        Reader r = Handles.get(profileHandle);
        ShadowMusicPlayer player = Handles.get(playerHandle);
        float[] rate = {44100f};
        float[] signal = player == null ? null : window(player.playingFile(), player.playingPositionMs(), rate);
        boolean clipped = false;
        double[] levels = new double[WINDOW / 2];
        if (signal != null) {
            for (float s : signal) clipped |= Math.abs(s) >= 32767f / 32768f;
            levels = levels(signal);
        }
        for (int i = 0; i < datas.length; i++) {
            // The bar's band of bins, from its lower to its upper frequency; its loudest bin counts.
            double level = 0;
            int k0 = (int) Math.round(hz(i, datas.length) * WINDOW / rate[0]);
            int k1 = Math.max(k0, (int) Math.round(hz(i + 1, datas.length) * WINDOW / rate[0]) - 1);
            for (int k = k0; k <= k1 && k < levels.length; k++) level = Math.max(level, levels[k]);
            if (type == SpectrumReader.kOutputTypeDecibel) {
                float floor = r == null ? -100f : r.mFloorDb;
                double db = level > 0 ? 20 * Math.log10(level) : floor;
                datas[i] = (float) Math.max(0, Math.min(1, (db - floor) / -floor));
            } else {
                datas[i] = (float) Math.min(1, level);
            }
        }
        return clipped;
    }

    /** The lower frequency of bar i of n: the bars split the ten octaves below 32 kHz evenly. */
    private static double hz(int i, int n) {
        return 32000.0 * Math.pow(2, ((double) i / n - 1) * 10);
    }

    /** The amplitude (full scale 1) of each bin of the Hann-windowed signal, by a radix-2 FFT. */
    private static double[] levels(float[] s) {
        int n = s.length;
        double[] re = new double[n];
        double[] im = new double[n];
        double sum = 0;
        for (int j = 0; j < n; j++) {
            double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * j / (n - 1));
            re[Integer.reverse(j) >>> (32 - Integer.numberOfTrailingZeros(n))] = w * s[j];
            sum += w;
        }
        for (int len = 2; len <= n; len <<= 1) {
            double a = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int j = 0; j < len / 2; j++) {
                    double c = Math.cos(a * j);
                    double d = Math.sin(a * j);
                    int p = i + j;
                    int q = p + len / 2;
                    double tr = re[q] * c - im[q] * d;
                    double ti = re[q] * d + im[q] * c;
                    re[q] = re[p] - tr;
                    im[q] = im[p] - ti;
                    re[p] += tr;
                    im[p] += ti;
                }
            }
        }
        double[] out = new double[n / 2];
        for (int k = 0; k < n / 2; k++) out[k] = 2 * Math.hypot(re[k], im[k]) / sum;
        return out;
    }

    /** The mono samples of the window at the position, or null when there is no signal. */
    private static float[] window(File file, long positionMs, float[] rate) {
        if (file == null) return null;
        try (AudioInputStream in = pcm16(AudioSystem.getAudioInputStream(file))) {
            AudioFormat f = in.getFormat();
            int frame = f.getFrameSize();
            rate[0] = f.getSampleRate();
            in.skip((long) (positionMs * f.getSampleRate() / 1000) * frame);
            byte[] b = in.readNBytes(WINDOW * frame);
            float[] s = new float[WINDOW];
            for (int i = 0; i < b.length / frame; i++) {
                for (int c = 0; c < f.getChannels(); c++) {
                    int o = i * frame + c * 2;
                    s[i] += (short) ((b[o] & 0xff) | (b[o + 1] << 8)) / 32768f / f.getChannels();
                }
            }
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    private static AudioInputStream pcm16(AudioInputStream in) {
        AudioFormat f = in.getFormat();
        AudioFormat target = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
        return f.matches(target) ? in : AudioSystem.getAudioInputStream(target, in);
    }
}
