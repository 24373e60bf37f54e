/*
 * Static helpers link screens to the shared MusicPlayer: they edit its current queue, find the
 * current item and its duration, and turn track data into display strings for duration, bit depth,
 * sampling rate, output format and file format. Each queue helper gets the shared player and its
 * queue, returns early when the player is null, reads the queue length under the queue's read
 * lock, and then either starts a new playlist with playback or changes the existing queue. The
 * current item passes through a process-wide cache of items rebuilt from their file path. One
 * static flag is set and read through a setter and getter pair.
 */
package com.obmelio.ru.musicplayer.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.LruCache;

import com.obmelio.AudioTrackInfo;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.MediaItemUtils;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.app.AlbumArtCacheManager;
import com.obmelio.ru.musicplayer.app.MimeTypeManager;

import java.util.Locale;

import unnamed.nolog;

public class PlayerCommon {

    /**
     * All callers share this one instance through getTagParsedMediaItem, and its lock is the inner
     * LruCache object.
     */
    private static TagParsedMediaItemCache sTagParsedMediaItemCache = new TagParsedMediaItemCache();

    /**
     * Keeps items rebuilt from their file path, keyed by that path, so repeated lookups of the
     * same few tracks return the stored item instead of building a new one.
     */
    private static class TagParsedMediaItemCache {
        /**
         * android.util.LruCache counts each entry as one unless sizeOf is overridden, so at most
         * three items are kept and the least recently used one is dropped.
         */
        final LruCache<String, MediaItem> mTagParsedItemCache = new LruCache<>(3);

        /**
         * Returns the cached item for the source's file path, or builds and caches one on a miss.
         * It falls back to the source item when the source has no path or the rebuilt item has an
         * empty path. A null input gives a null result.
         */
        public MediaItem getTagParsedItem(MediaItem srcItem) {
            if (srcItem == null)
                return null;

            String srcUri = srcItem.getString(MediaItemProperty.FilePath);
            if (srcUri != null) {
                // The whole lookup and build run under the cache lock, so two threads asking for
                // the same path build it only once, while other callers wait for the build to
                // finish.
                synchronized (mTagParsedItemCache) {
                    MediaItem cachedItem = mTagParsedItemCache.get(srcUri);
                    if (cachedItem != null) {
                        return cachedItem;
                    } else {
                        MediaItem met_item = MediaItem.createMediaItemFromPath(srcUri);
                        // An empty path on the rebuilt item counts as a failed build: nothing is
                        // cached, and control falls through to return the source item.
                        if (!TextUtils.isEmpty(met_item.getString(MediaItemProperty.FilePath))) {
                            // Album art path and duration are copied from the source item seen
                            // when the entry is first built; later cache hits return those values
                            // unchanged even if a newer source item differs.
                            met_item.setString(MediaItemProperty.AlbumArtFilePath, getAlbumArtFilePath(srcItem));

                            long musicDurationInSeconds = srcItem.getLong(MediaItemProperty.Duration);
                            met_item.setLong(MediaItemProperty.Duration, musicDurationInSeconds);

                            mTagParsedItemCache.put(srcUri, met_item);
                            return met_item;
                        }
                    }
                }
            }
            return srcItem;
        }

        /**
         * Turns a missing album art path into an empty string, so the rebuilt item never gets null
         * for that property.
         */
        private String getAlbumArtFilePath(MediaItem item) {
            String filePath = item.getString(MediaItemProperty.AlbumArtFilePath);
            if ((filePath != null) && (!filePath.isEmpty())) {
                return filePath;
            }

            return "";
        }
    }

    /**
     * Lets callers order and word minutes and seconds for their locale; see durationFormatter.
     */
    public interface IDurationFormatter {
        String format(int minutes, int seconds);
    }

    /**
     * Thresholds in Hz that choose the MHz or kHz branch and serve as the divisor in
     * getSamplingRateString.
     */
    private static final int kSamplingRate1MHz = 1000000;
    private static final int kSamplingRate1kHz = 1000;

    /**
     * Append an item to the end of the queue list, or play it at once if the queue list is empty.
     *
     * @param selectedItem item to add
     */
    public static void addLastQueue(MediaItem selectedItem) {
        if (selectedItem == null) {
            return;
        }
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player == null) {
            return;
        }
        MediaItemList currentQueue = player.getCurrentQueue();
        if (currentQueue == null) {
            return;
        }
        // The read lock covers only the length read. It is released before the queue is changed,
        // and addItem is called without it.
        int nLength;
        try {
            currentQueue.rdLock();
            nLength = currentQueue.getLength();
        } finally {
            currentQueue.unlock();
        }
        // An empty queue is replaced by the single item and playback starts; otherwise the item is
        // added to the end of the queue.
        if (nLength == 0) {
            player.setMediaItem(selectedItem);
            player.play();
        } else {
            currentQueue.addItem(selectedItem);
        }
    }

    /**
     * Appends a whole list. With no queue, the list becomes the playlist from index 0 but playback
     * does not start. With an empty queue, it becomes the playlist and plays. Otherwise it is
     * added to the end. A null list is passed on unchecked.
     */
    public static void addLastQueue(MediaItemList playlist) {
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player == null) {
            return;
        }
        MediaItemList currentQueue = player.getCurrentQueue();
        if (currentQueue == null) {
            player.setPlaylist(playlist, 0);
            return;
        }
        int nLength;
        try {
            currentQueue.rdLock();
            nLength = currentQueue.getLength();
        } finally {
            currentQueue.unlock();
        }
        if (nLength == 0) {
            player.setPlaylist(playlist, 0);
            player.play();
        } else {
            currentQueue.addItemList(playlist);
        }
    }

    /**
     * Takes whole seconds and pads the seconds to two digits but not the minutes: 185 gives "3:05"
     * and 3725 gives "62:05"; digits follow the default locale.
     */
    public static String changeDurationToTime(long duration) {
        long min = duration / 60;
        long sec = duration % 60;
        return min + ":" + String.format(Locale.getDefault(), "%02d", sec);
    }

    /**
     * Format duration data to string.
     * You can replace IDurationFormatter implementation to in any order(min, sec) like your locale.
     *
     * @param duration data in ms
     * @return formatted string.
     */
    public static String durationFormatter(final int duration, final IDurationFormatter formatter) {
        // Integer division drops the leftover milliseconds: 185999 ms gives format(3, 5).
        return formatter.format(duration / 1000 / 60, duration / 1000 % 60);
    }

    private static String getBitDepth(int bitDepth) {
        // 24 gives "24bit"; digits follow the default locale.
        return String.format(Locale.getDefault(), "%dbit", bitDepth);
    }

    public static String getBitDepth(@NonNull AudioTrackInfo audioTrackInfo) {
        return getBitDepth(audioTrackInfo.getBitDepth());
    }

    /**
     * The current item may be null, and it is passed to the album art cache unchanged.
     */
    public static Drawable getCurrentAlbumArt(Context ctx, int sizeLimit) {
        MediaItem item = getCurrentItem();
        return AlbumArtCacheManager.getAlbumArtDrawable(ctx, item, sizeLimit, null);
    }

    /**
     * Prefers the item in the player's latest track info, then the queue entry at its current
     * track index (read under the read lock), and then maps the result through the tag cache.
     * Returns null when there is no player, when the fallback finds no queue, or when no item is
     * found.
     */
    @Nullable
    public static MediaItem getCurrentItem() {
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player == null) {
            return null;
        }
        MediaItem met_item = null;
        AudioTrackInfo audioTrackInfo = player.getLatestAudioTrackInfo();
        if (audioTrackInfo != null) {
            met_item = audioTrackInfo.getItem();
        }
        if (met_item == null) {
            MediaItemList currentQueue = player.getCurrentQueue();
            if (currentQueue == null) {
                return null;
            }
            try {
                currentQueue.rdLock();
                met_item = currentQueue.get(currentQueue.getCurrentTrack());
            } finally {
                currentQueue.unlock();
            }
        }

        // Passing null through the cache returns null, so a missing item stays null here.
        MediaItem tag_item = getTagParsedMediaItem(met_item);
        return tag_item;
    }

    /**
     * item/AudioTrackInfoからデュレーションを取得する
     */
    public static long getCurrentItemDuration(MediaItem mediaItem) {
        // A null item and a stored duration of zero are handled the same way: both fall back to
        // the latest track info, and the result stays 0 if that is missing too.
        long duration = (mediaItem != null) ? mediaItem.getLong(MediaItemProperty.Duration) : 0;
        if (duration == 0) {
            // DurationがMediaItemから取得できなければAudioTrackInfoから取得
            MusicPlayer player = MusicPlayer.getSharedPlayer();
            if (player != null) {
                AudioTrackInfo trackInfo = player.getLatestAudioTrackInfo();
                if (trackInfo != null) {
                    duration = trackInfo.getDuration();
                }
            }
        }
        return duration;
    }

    /**
     * Reads the MIME type of the current item and falls back to the label for format code 0 when
     * there is no current item.
     */
    private static String getDisplayedFormatString() {
        MediaItem item = getCurrentItem();
        if (item != null) {
            return MimeTypeManager.getFormat(item.getString(MediaItemProperty.MimeType));
        }
        return getDisplayedFormatString(0);
    }

    /**
     * Maps a displayed format code to its label; any code not listed gives "Unknown".
     */
    public static String getDisplayedFormatString(int displayedFormat) {
        String ret;

        switch (displayedFormat) {
            case AudioTrackInfo.DisplayedFormatTypeFlac:
                ret = "FLAC";
                break;
            case AudioTrackInfo.DisplayedFormatTypeWav:
                ret = "WAV";
                break;
            case AudioTrackInfo.DisplayedFormatTypeDff:
                ret = "DFF";
                break;
            case AudioTrackInfo.DisplayedFormatTypeDsf:
                ret = "DSF";
                break;
            case AudioTrackInfo.DisplayedFormatTypeMp3:
                ret = "MP3";
                break;
            case AudioTrackInfo.DisplayedFormatTypeAac:
                ret = "AAC";
                break;
            case AudioTrackInfo.DisplayedFormatTypeAlac:
                ret = "ALAC";
                break;
            case AudioTrackInfo.DisplayedFormatTypeMqa:
                ret = "MQA";
                break;
            case AudioTrackInfo.DisplayedFormatTypeAiff:
                ret = "AIFF";
                break;
            case AudioTrackInfo.DisplayedFormatTypeOgg:
                ret = "Ogg-Vorbis";
                break;
            case AudioTrackInfo.DisplayedFormatTypeMqaStudio:
                ret = "MQA.";
                break;
            case AudioTrackInfo.DisplayedFormatTypeDsd:
                nolog.isLoggingEnabled();
                ret = "DSD";
                break;
            default:
                ret = "Unknown";
                break;
        }
        return ret;
    }

    /**
     * The format code is used only when the track info holds an item that is not a vendor file
     * scheme. A null or vendor item takes the MIME type route, which looks up the player's current
     * item rather than this track info's item.
     */
    public static String getDisplayedFormatString(@NonNull AudioTrackInfo audioTrackInfo) {
        MediaItem currentMediaItem = audioTrackInfo.getItem();
        if (currentMediaItem != null && !MediaItemUtils.isVendorFileScheme(currentMediaItem)) {
            return getDisplayedFormatString(audioTrackInfo.getDisplayedFormat());
        }
        // Otherwise derive the format from the current item's MIME type
        return getDisplayedFormatString();
    }

    /**
     * Differs from getDisplayedFormatString only for MQA Studio, which gets its full name instead
     * of the short label.
     */
    private static String getDisplayedFormatStringEx(int displayedFormat) {
        if (displayedFormat == AudioTrackInfo.DisplayedFormatTypeMqaStudio)
            return "MQA Studio";
        return getDisplayedFormatString(displayedFormat);
    }

    public static String getDisplayedFormatStringEx(@NonNull AudioTrackInfo audioTrackInfo) {
        return getDisplayedFormatStringEx(audioTrackInfo.getDisplayedFormat());
    }

    public static boolean getIsMainActivityNowPlaying() {
        return m_is_main_activity_now_playing;
    }

    private static boolean m_is_main_activity_now_playing = false;

    /**
     * Returns an empty string, never null, for a null item or missing lyrics.
     */
    public static String getMediaItemLyrics(MediaItem item) {
        if (item == null) {
            return "";
        }
        String lyrics = item.getString(MediaItemProperty.Lyrics);
        if ((lyrics == null) || (lyrics.isEmpty())) {
            return "";
        }

        // Convert CR+LF and CR to the platform line separator
        lyrics = lyrics.replaceAll("\r\n|\r",
                System.getProperty("line.separator"));
        return lyrics;
    }

    /**
     * Get original sampling rate string along with its unit.
     */
    public static String getOriginalSamplingRateString(@NonNull AudioTrackInfo audioTrackInfo) {
        return getSamplingRateString(audioTrackInfo.getOriginalSamplingRate());
    }

    /**
     * Codes 0, 1 and 2 give PCM, DoP and DSD, and any other code also gives PCM, so the result is
     * never empty.
     */
    public static String getOutputFormatString(int outputFormat) {
        String ret = "";

        switch (outputFormat) {
            case 0:
                ret = "PCM";
                break;
            case 1:
                ret = "DoP";
                break;
            case 2:
                ret = "DSD";
                break;
            default:
                ret = "PCM";
                break;
        }

        return ret;
    }

    public static String getOutputFormatString(@NonNull AudioTrackInfo audioTrackInfo) {
        return getOutputFormatString(audioTrackInfo.getOutputFormat());
    }

    /**
     * Returns -1 when there is no player or no queue; otherwise returns the queue's current index,
     * read under its read lock, which finally releases after the return value is taken.
     */
    public static int getQueueListCurrentTrack() {
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player == null) {
            return -1;
        }
        MediaItemList currentQueue = player.getCurrentQueue();
        if (currentQueue == null) {
            return -1;
        }
        try {
            currentQueue.rdLock();
            return currentQueue.getCurrentTrack();
        } finally {
            currentQueue.unlock();
        }
    }

    /**
     * Reports 0 both for an empty queue and when there is no player or queue, so isQueueEmpty
     * treats all three cases alike.
     */
    private static int getQueueListLength() {
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player == null) {
            return 0;
        }
        MediaItemList currentQueue = player.getCurrentQueue();
        if (currentQueue == null) {
            return 0;
        }
        try {
            currentQueue.rdLock();
            return currentQueue.getLength();
        } finally {
            currentQueue.unlock();
        }
    }

    /**
     * Without a pattern, value and unit are joined directly, as in "44.1kHz".
     */
    public static String getSamplingRateString(int samplingRate) {
        return getSamplingRateString(samplingRate, null);
    }

    /**
     * Get sampling rate string according to patten.
     * <p>
     * pattern must have two placeholder. first is the value placeholder "%s", and second is the unit placeholder "%s".
     *
     * @param samplingRate data in Hz.
     * @param pattern      sampling rate value and unit format.
     * @return formatted sampling rate string.
     */
    public static String getSamplingRateString(int samplingRate, String pattern) {
        // All numbers are formatted with the default locale, so the decimal separator may be a
        // comma, as in "44,1kHz".
        float samplingRateValue;
        String samplingRateUnit;
        String samplingRateString;

        // The test is strictly greater, so exactly 1000000 Hz takes the kHz branch and prints
        // "1000kHz".
        if (samplingRate > kSamplingRate1MHz) {
            samplingRateUnit = "MHz";
            // Truncates to 0.1 MHz: 2822400 becomes 2800000, whose remainder 800000 is non-zero,
            // so it prints "2.8"; 3000000 has no remainder and prints "3".
            samplingRate = samplingRate - samplingRate % 100000;
            int mHz = samplingRate % kSamplingRate1MHz;
            samplingRateValue = (float) samplingRate / (float) kSamplingRate1MHz;
            if (mHz > 0) {
                // x.xMHz
                samplingRateString = String.format(Locale.getDefault(), "%.1f", samplingRateValue);
            } else {
                // xMHz
                samplingRateString = String.format(Locale.getDefault(), "%d", (int) samplingRateValue);
            }
        } else {
            samplingRateUnit = "kHz";
            // Truncates to 10 Hz, then picks the number of decimals: 48000 prints "48", 44100 has
            // no remainder below 100 and prints "44.1", and 11025 becomes 11020 and prints
            // "11.02".
            samplingRate = samplingRate - samplingRate % 10;
            int kHz = samplingRate % kSamplingRate1kHz;
            samplingRateValue = (float) samplingRate / (float) kSamplingRate1kHz;
            if (kHz > 0) {
                int kHz_10 = samplingRate % 100;
                if (kHz_10 > 0) {
                    // xx.xxkHz
                    samplingRateString = String.format(Locale.getDefault(), "%.2f", samplingRateValue);
                } else {
                    // xx.xkHz
                    samplingRateString = String.format(Locale.getDefault(), "%.1f", samplingRateValue);
                }
            } else {
                // xxkHz
                samplingRateString = String.format(Locale.getDefault(), "%d", (int) samplingRateValue);
            }
        }
        if (pattern != null) {
            // formatted by pattern
            return String.format(Locale.getDefault(), pattern, samplingRateString, samplingRateUnit);
        } else {
            return samplingRateString + samplingRateUnit;
        }
    }

    public static String getSamplingRateString(@NonNull AudioTrackInfo audioTrackInfo) {
        return getSamplingRateString(audioTrackInfo.getSamplingRate());
    }

    @Nullable
    public static MediaItem getTagParsedMediaItem(MediaItem srcItem) {
        return sTagParsedMediaItemCache.getTagParsedItem(srcItem);
    }

    /**
     * With no queue or an empty queue, the item replaces the queue and plays; otherwise it is
     * handed to insertItemToNext. A null item does nothing.
     */
    public static void insertPlayNext(MediaItem selectedItem) {
        if (selectedItem == null) {
            return;
        }
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player == null) {
            return;
        }
        MediaItemList currentQueue = player.getCurrentQueue();
        if (currentQueue == null) {
            setMediaItem(selectedItem, true);
            return;
        }
        int nLength;
        try {
            currentQueue.rdLock();
            nLength = currentQueue.getLength();
        } finally {
            currentQueue.unlock();
        }
        if (nLength == 0) {
            setMediaItem(selectedItem, true);
        } else {
            currentQueue.insertItemToNext(selectedItem);
        }
    }

    /**
     * Unlike addLastQueue for a list, a missing queue makes this do nothing; an empty queue takes
     * the list as the playlist from index 0 and plays.
     */
    public static void insertPlayNext(MediaItemList items) {
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player == null) {
            return;
        }
        MediaItemList currentQueue = player.getCurrentQueue();
        if (currentQueue == null) {
            return;
        }
        int nLength;
        try {
            currentQueue.rdLock();
            nLength = currentQueue.getLength();
        } finally {
            currentQueue.unlock();
        }
        if (nLength == 0) {
            player.setPlaylist(items, 0);
            player.play();
        } else {
            currentQueue.insertItemListToNext(items);
        }
    }

    /**
     * True for length 0 and also when there is no player or no queue; a negative length would
     * count as empty too.
     */
    public static boolean isQueueEmpty() {
        int length = getQueueListLength();
        if (length <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Replaces whatever is queued and starts playback at once, whatever the queue length.
     */
    public static void replaceQueue(MediaItem item) {
        if (item == null) {
            return;
        }
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player == null) {
            return;
        }
        player.setMediaItem(item);
        player.play();
    }

    /**
     * Always starts the list from index 0 and plays; a null list is passed on unchecked.
     */
    public static void replaceQueue(MediaItemList playlist) {
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player == null) {
            return;
        }
        player.setPlaylist(playlist, 0);
        player.play();
    }

    public static void setIsMainActivityNowPlaying(boolean flag) {
        m_is_main_activity_now_playing = flag;
    }

    /**
     * Gets the shared player again without a null check, so callers must already have found it
     * non-null, as insertPlayNext does.
     */
    private static void setMediaItem(@Nullable MediaItem item, boolean isAutoPlay) {
        if (item == null) {
            return;
        }
        MusicPlayer.getSharedPlayer().setMediaItem(item);
        if (isAutoPlay) {
            MusicPlayer.getSharedPlayer().play();
        }
    }
}
