/*
 * Maps handles to Info records of a format and a millisecond duration; getters fall back to an
 * empty format and zero duration for an unknown handle, and both sampling-rate getters return the
 * same rate.
 */
package com.obmelio.shadows;

import com.obmelio.AudioTrackInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stands in for the native track info that the player hands over on a track change: the format
 * of the file being played (sampling rate, bit depth, channels, duration), output as PCM.
 */
@Implements(AudioTrackInfo.class)
public class ShadowAudioTrackInfo {
    private static final Object[][] FORMATS = {
            {"wav", AudioTrackInfo.DisplayedFormatTypeWav}, {"flac", AudioTrackInfo.DisplayedFormatTypeFlac},
            {"mp3", AudioTrackInfo.DisplayedFormatTypeMp3}, {"m4a", AudioTrackInfo.DisplayedFormatTypeAac},
            {"mp4", AudioTrackInfo.DisplayedFormatTypeAac}, {"aac", AudioTrackInfo.DisplayedFormatTypeAac},
            {"aif", AudioTrackInfo.DisplayedFormatTypeAiff}, {"aiff", AudioTrackInfo.DisplayedFormatTypeAiff},
            {"dsf", AudioTrackInfo.DisplayedFormatTypeDsf}, {"dff", AudioTrackInfo.DisplayedFormatTypeDff},
            {"ogg", AudioTrackInfo.DisplayedFormatTypeOgg}};

    /** The info itself. */
    static final class Info {
        final AudioFiles.Format mFormat;
        final long mDurationMs;

        Info(AudioFiles.Format format, long durationMs) {
            mFormat = format;
            mDurationMs = durationMs;
        }
    }

    static int displayedFormat(File file) {
        String ext = AudioFiles.extension(file);
        for (Object[] f : FORMATS) {
            if (f[0].equals(ext)) return (Integer) f[1];
        }
        return AudioTrackInfo.DisplayedFormatTypeUnknown;
    }

    private static Info info(long context) {
        Info info = Handles.get(context);
        return info != null ? info : new Info(new AudioFiles.Format(), 0);
    }

    @Implementation
    protected long jniAddRef(long context) {
        return Handles.put(Handles.get(context));
    }

    @Implementation
    protected void jniDispose(long context) {
        Handles.drop(context);
    }

    @Implementation
    protected int jniGetBitDepth(long context) {
        return info(context).mFormat.mBits;
    }

    /** Seconds. */
    @Implementation
    protected int jniGetDuration(long context) {
        return (int) (info(context).mDurationMs / 1000);
    }

    @Implementation
    protected int jniGetOriginalSamplingRate(long context) {
        return info(context).mFormat.mRate;
    }

    @Implementation
    protected int jniGetSamplingRate(long context) {
        return info(context).mFormat.mRate;
    }
}
