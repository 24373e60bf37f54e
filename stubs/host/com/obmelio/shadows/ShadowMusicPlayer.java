package com.obmelio.shadows;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obmelio.AudioTrackInfo;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.shadows.ShadowMediaItem.Item;
import com.obmelio.shadows.ShadowMediaItemList.Items;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stands in for the native player of {@link MusicPlayer} (decoder and audio output): it keeps a
 * copy of the queue, the state and a position that runs on SystemClock while playing (so
 * Robolectric's clock drives it), moves on at the end of a track as the repeat and shuffle modes
 * say, and calls the Java side back through onEvent, onTrackChanged and onInputFormatChanged with
 * MusicPlayer's event codes. It keeps the equalizer curve it is given. No sound is made.
 */
@Implements(MusicPlayer.class)
public class ShadowMusicPlayer {
    /** Back within this time from the start goes to the previous track, later restarts the track. */
    static final long RESTART_TIME_MS = 3000;
    static final String QUEUE_FILE = "last_queue.m3u8";
    /** A held skip button seeks this many times faster than playback. */
    static final int SEEK_RATE = 4;

    @RealObject
    private MusicPlayer mReal;
    private Handler mHandler;
    private Items mQueue;
    private int mState = MusicPlayer.StateStopped;
    private int mRepeat = MusicPlayer.RepeatNot;
    private boolean mShuffle;
    private long mPositionMs;
    private long mAnchor;
    private long mDurationMs;
    /** 1 while seeking forward, -1 backward, 0 otherwise. */
    private int mSeekDirection;
    private int[] mFormat = new int[3];
    private boolean mLoaded;
    private final Random mRandom = new Random();
    private final int[] mSettings = new int[4];
    private ShadowCurveData.Curve mEqualizerCurve;
    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            onEndOfTrack();
        }
    };

    @Implementation
    protected long jniNewContext() {
        mHandler = new Handler(Looper.getMainLooper());
        return Handles.put(this);
    }

    @Implementation
    protected synchronized void jniDispose(long objct) {
        mHandler.removeCallbacks(mEnd);
        Handles.drop(objct);
    }

    // ---- queue

    @Implementation
    protected void jniSetPlaylist(long objct, long list, int startIndex, int flags) {
        jniSetPlaylistEx(objct, list, startIndex, 0, flags);
    }

    /** Flag OptionFilterOutDirectory leaves folders out; the start index then follows its item. */
    @Implementation
    protected synchronized void jniSetPlaylistEx(long objct, long list, int startIndex, int offset, int flags) {
        Items source = Handles.get(list);
        if (source == null) return;
        List<Item> items = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < source.length(); i++) {
            Item item = source.get(i);
            String mime = item.getString(MediaItemProperty.MimeType);
            if ((flags & MusicPlayer.OptionFilterOutDirectory) != 0
                    && ("text/directory".equals(mime) || "audio/x-mpegurl".equals(mime))) {
                continue;
            }
            if (i <= startIndex) start = items.size();
            items.add(item);
        }
        setQueue(new Items(items), startIndex < 0 && mShuffle ? mRandom.nextInt(Math.max(1, items.size())) : start, 0);
    }

    @Implementation
    protected synchronized void jniSetMediaItem(long ptr, long item) {
        Item it = Handles.get(item);
        if (it == null) return;
        List<Item> items = new ArrayList<>();
        items.add(it);
        setQueue(new Items(items), 0, 0);
    }

    @Implementation
    protected synchronized MediaItemList jniGetCurrentQueue(long objct) {
        return mQueue == null ? null : ShadowMediaItemList.wrap(mQueue);
    }

    private void setQueue(Items queue, int index, long positionMs) {
        mQueue = queue;
        if (queue.length() == 0) {
            stopAt(MusicPlayer.StateStopped);
            send(MusicPlayer.QueueChangedNotification);
            return;
        }
        queue.setCurrent(index);
        queue.shuffle(mShuffle, mRandom);
        send(MusicPlayer.QueueChangedNotification);
        startTrack(queue.current(), positionMs);
    }

    /** Makes the track at index current, from the position, keeping the playing state. */
    private void startTrack(int index, long positionMs) {
        mHandler.removeCallbacks(mEnd);
        mQueue.setCurrent(index);
        Item item = mQueue.get(index);
        String path = item.getString(MediaItemProperty.FilePath);
        File file = new File(path == null ? "" : path);
        AudioFiles.Format format = AudioFiles.format(file);
        mDurationMs = item.getLong(MediaItemProperty.Duration) > 0 ? item.getLong(MediaItemProperty.Duration) * 1000 : format.mDurationMs;
        mPositionMs = positionMs;
        mAnchor = SystemClock.uptimeMillis();
        ShadowAudioTrackInfo.Info info = new ShadowAudioTrackInfo.Info(format, mDurationMs);
        long infoHandle = Handles.put(info);
        ReflectionHelpers.callInstanceMethod(mReal, "onTrackChanged",
                ClassParameter.from(long.class, infoHandle), ClassParameter.from(long.class, Handles.put(item)),
                ClassParameter.from(int.class, ShadowAudioTrackInfo.displayedFormat(file)));
        Handles.drop(infoHandle);
        int[] f = {format.mRate, format.mBits, format.mChannels};
        if (!java.util.Arrays.equals(f, mFormat)) {
            mFormat = f;
            ReflectionHelpers.callInstanceMethod(mReal, "onInputFormatChanged");
        }
        scheduleEnd();
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEnd);
        if (mState == MusicPlayer.StatePlaying && mSeekDirection == 0 && mDurationMs > 0) {
            mHandler.postDelayed(mEnd, Math.max(0, mDurationMs - position()));
        }
    }

    private long position() {
        long p = mPositionMs;
        long elapsed = SystemClock.uptimeMillis() - mAnchor;
        if (mSeekDirection != 0) {
            p = Math.max(0, p + mSeekDirection * SEEK_RATE * elapsed);
        } else if (mState == MusicPlayer.StatePlaying) {
            p += elapsed;
        }
        return mDurationMs > 0 ? Math.min(p, mDurationMs) : p;
    }

    private void setState(int state) {
        if (state == mState) return;
        mPositionMs = position();
        mAnchor = SystemClock.uptimeMillis();
        mState = state;
        scheduleEnd();
        send(MusicPlayer.StateDidChangeNotification);
    }

    private void stopAt(int state) {
        mHandler.removeCallbacks(mEnd);
        setState(state);
        mPositionMs = 0;
    }

    private void send(int event) {
        ReflectionHelpers.callInstanceMethod(mReal, "onEvent", ClassParameter.from(int.class, event));
    }

    private synchronized void onEndOfTrack() {
        if (mQueue == null || mState != MusicPlayer.StatePlaying) return;
        int next = mRepeat == MusicPlayer.RepeatOne ? mQueue.current()
                : mQueue.step(1, mRepeat == MusicPlayer.RepeatAll);
        if (next < 0) {
            // The end of the queue: back to its first track, stopped.
            stopAt(MusicPlayer.StateStopped);
            startTrack(firstInOrder(), 0);
            send(MusicPlayer.PlaylistWasEndNotification);
            return;
        }
        startTrack(next, 0);
    }

    private int firstInOrder() {
        mQueue.setCurrent(-1);
        return mQueue.step(1, true);
    }

    // ---- transport

    @Implementation
    protected synchronized void jniPlay(long objct) {
        if (mQueue == null || mQueue.length() == 0) return;
        if (mQueue.current() < 0) startTrack(0, 0);
        setState(MusicPlayer.StatePlaying);
    }

    @Implementation
    protected synchronized void jniPause(long objct) {
        if (mState == MusicPlayer.StatePlaying) setState(MusicPlayer.StatePaused);
    }

    @Implementation
    protected void jniPauseEx(long objct, int msec) {
        jniPause(objct);
    }

    @Implementation
    protected synchronized void jniStop(long objct) {
        stopAt(MusicPlayer.StateStopped);
    }

    @Implementation
    protected synchronized int jniGetPlaybackState(long objct) {
        return mState;
    }

    @Implementation
    protected synchronized int jniGetCurrentPlaybackTime(long objct) {
        return (int) position();
    }

    /** Position in milliseconds. */
    @Implementation
    protected synchronized void jniSeek(long objct, float position) {
        if (mQueue == null) return;
        mPositionMs = Math.max(0, mDurationMs > 0 ? Math.min((long) position, mDurationMs) : (long) position);
        mAnchor = SystemClock.uptimeMillis();
        scheduleEnd();
        send(MusicPlayer.DidSeekNotification);
    }

    /** Seeking runs the position at SEEK_RATE in one direction until it ends. */
    @Implementation
    protected synchronized void jniBeginSeekingForward(long objct) {
        seeking(1, MusicPlayer.SeekingForwardNotification);
    }

    @Implementation
    protected synchronized void jniBeginSeekingBackward(long objct) {
        seeking(-1, MusicPlayer.SeekingBackwardNotification);
    }

    @Implementation
    protected synchronized void jniEndSeeking(long objct) {
        if (mSeekDirection != 0) {
            seeking(0, mSeekDirection > 0 ? MusicPlayer.SeekingForwardNotification
                    : MusicPlayer.SeekingBackwardNotification);
        }
    }

    private void seeking(int direction, int event) {
        if (mQueue == null) return;
        mPositionMs = position();
        mAnchor = SystemClock.uptimeMillis();
        mSeekDirection = direction;
        scheduleEnd();
        send(event);
    }

    @Implementation
    protected synchronized void jniSkip(long objct) {
        if (mQueue == null || mQueue.length() == 0) return;
        int next = mQueue.step(1, mRepeat == MusicPlayer.RepeatAll);
        if (next < 0) {
            stopAt(MusicPlayer.StateStopped);
            startTrack(firstInOrder(), 0);
            send(MusicPlayer.PlaylistWasEndNotification);
            return;
        }
        startTrack(next, 0);
    }

    /**
     * The callers name the flag "forced" / "moveToPrevious": set, it always goes to the previous
     * track; clear, a track played past RESTART_TIME_MS starts over instead.
     */
    @Implementation
    protected synchronized void jniSkipBack(long objct, boolean forced) {
        if (mQueue == null || mQueue.length() == 0) return;
        int prev = mQueue.step(-1, mRepeat == MusicPlayer.RepeatAll);
        if ((!forced && position() > RESTART_TIME_MS) || prev < 0) {
            startTrack(mQueue.current(), 0);
        } else {
            startTrack(prev, 0);
        }
    }

    @Implementation
    protected synchronized void jniSkipTo(long objct, int index) {
        if (mQueue != null && index >= 0 && index < mQueue.length()) startTrack(index, 0);
    }

    @Implementation
    protected synchronized void jniSetRepeatMode(long objct, int mode) {
        mRepeat = mode;
        send(MusicPlayer.RepeatModeDidChangeNotification);
    }

    @Implementation
    protected synchronized int jniGetRepeatMode(long objct) {
        return mRepeat;
    }

    @Implementation
    protected synchronized void jniSetShuffleMode(long objct, boolean shuffle) {
        mShuffle = shuffle;
        if (mQueue != null) mQueue.shuffle(shuffle, mRandom);
        send(MusicPlayer.ShuffleModeDidChangeNotification);
    }

    @Implementation
    protected synchronized boolean jniGetShuffleMode(long objct) {
        return mShuffle;
    }

    // ---- last queue: the paths, after a first line with the current index and position

    @Implementation
    protected synchronized void jniSaveCurrentQueue(long objct) {
        if (mQueue == null || ShadowObmelioLibrary.sFilesDir == null) return;
        StringBuilder sb = new StringBuilder("#" + mQueue.current() + " " + position() + "\n");
        for (Item item : mQueue.items()) sb.append(item.getString(MediaItemProperty.FilePath)).append('\n');
        try {
            Files.write(new File(ShadowObmelioLibrary.sFilesDir, QUEUE_FILE).toPath(),
                    sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the queue is not kept
        }
    }

    @Implementation
    protected synchronized void jniLoadLastQueue(long objct) {
        File file = new File(String.valueOf(ShadowObmelioLibrary.sFilesDir), QUEUE_FILE);
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            String[] head = lines.remove(0).substring(1).split(" ");
            List<Item> items = new ArrayList<>();
            for (String path : lines) {
                if (new File(path).isFile()) items.add(AudioFiles.read(new File(path)));
            }
            int index = Math.min(Integer.parseInt(head[0]), items.size() - 1);
            setQueue(new Items(items), Math.max(index, 0), Long.parseLong(head[1]));
            mLoaded = true;
        } catch (IOException | RuntimeException ignored) {
            // no queue was saved
        }
    }

    @Implementation
    protected synchronized boolean jniWaitForLoadingQueue(long objct) {
        return mLoaded;
    }

    // ---- settings read back by the app

    @Implementation
    protected synchronized void jniSetEqualizerMode(long objct, boolean open) {
        mSettings[0] = open ? 1 : 0;
    }

    @Implementation
    protected synchronized boolean jniGetEqualizerMode(long objct) {
        return mSettings[0] != 0;
    }

    /** The curve is copied, as the caller frees its own. */
    @Implementation
    protected synchronized void jniSetEqualizerData(long objct, long ncontext, int bandFrom, int bandTo, float db) {
        mEqualizerCurve = ShadowCurveData.curve(ncontext).copy();
    }

    /** The equalizer curve last given to the player, null before any. */
    public synchronized ShadowCurveData.Curve getEqualizerCurve() {
        return mEqualizerCurve;
    }

    /** The file whose signal is playing now, null when nothing plays (the spectrum's source). */
    synchronized File playingFile() {
        if (mState != MusicPlayer.StatePlaying || mQueue == null || mQueue.current() < 0) return null;
        String path = mQueue.get(mQueue.current()).getString(MediaItemProperty.FilePath);
        return path == null ? null : new File(path);
    }

    synchronized long playingPositionMs() {
        return position();
    }

    @Implementation
    protected synchronized void jniSetEqualizerQuality(long objct, int quality) {
        mSettings[1] = quality;
    }

    @Implementation
    protected synchronized int jniGetEqualizerQuality(long objct) {
        return mSettings[1];
    }

    @Implementation
    protected synchronized void jniSetUpsamplingMode(long objct, int mode) {
        mSettings[2] = mode;
    }

    @Implementation
    protected synchronized int jniGetUpsamplingMode(long objct) {
        return mSettings[2];
    }

    @Implementation
    protected synchronized void jniSetDSDOutputMode(long objct, int mode) {
        mSettings[3] = mode;
    }

    @Implementation
    protected synchronized int jniGetDSDOutputMode(long objct) {
        return mSettings[3];
    }

    @Implementation
    protected String jniGetUsbProductName(long objct) {
        UsbDevice device = mReal.getUsbHostAudioManager().getConnectedDevice();
        return device == null ? null : device.getProductName();
    }

    // ---- the headphone type that the engine corrects for

    private int mHeadphoneType;

    @Implementation
    protected void jniSetHeadphoneType(long objct, int headphoneType) {
        mHeadphoneType = headphoneType;
    }

    /** The headphone type the engine was told last. */
    public int getHeadphoneType() {
        return mHeadphoneType;
    }
}
