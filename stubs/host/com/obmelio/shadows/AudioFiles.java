package com.obmelio.shadows;

import android.os.Environment;

import com.obmelio.MediaItemProperty;
import com.obmelio.shadows.ShadowMediaItem.Item;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stands in for the engine's tag parser and decoder probe: what an audio file is (kind from its
 * extension), its tags (read by jaudiotagger where it can, else taken from the path
 * &lt;artist&gt;/&lt;album&gt;/&lt;nn title&gt;.&lt;ext&gt;) and its format (javax.sound for WAV/AIFF).
 */
public final class AudioFiles {
    private static final String[][] KINDS = {
            {"wav", "audio/wav"}, {"aif", "audio/aiff"}, {"aiff", "audio/aiff"}, {"flac", "audio/flac"},
            {"dsf", "audio/dsf"}, {"dff", "audio/diff"}, {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"},
            {"mp4", "audio/mp4"}, {"aac", "audio/aac"}, {"ogg", "audio/ogg"}, {"wma", "audio/x-ms-wma"}};
    private static final Pattern LEADING_NUMBER = Pattern.compile("^(\\d+)[\\s._-]*(.*)$");

    static {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    /** Sampling rate (Hz), bit depth, channels and duration (ms) of a file; 0 where unknown. */
    public static final class Format {
        public int mRate;
        public int mBits;
        public int mChannels;
        public long mDurationMs;
    }

    private AudioFiles() {
    }

    public static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The MIME type of an audio file by extension, null for anything else. */
    public static String mimeType(File file) {
        String ext = extension(file);
        for (String[] kind : KINDS) {
            if (kind[0].equals(ext)) return kind[1];
        }
        return null;
    }

    public static boolean isPlaylist(File file) {
        String ext = extension(file);
        return ext.equals("m3u") || ext.equals("m3u8");
    }

    public static Item read(File file) {
        return read(file, Environment.getExternalStorageDirectory());
    }

    /** An item for the file, its artist and album taken from the folders below base. */
    public static Item read(File file, File base) {
        Item item = new Item();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String title = dot > 0 ? name.substring(0, dot) : name;
        long track = 0;
        Matcher m = LEADING_NUMBER.matcher(title);
        if (m.matches() && !m.group(2).isEmpty()) {
            track = Long.parseLong(m.group(1));
            title = m.group(2);
        }
        File album = file.getParentFile();
        File artist = album == null ? null : album.getParentFile();
        String albumName = within(album, base) ? album.getName() : "";
        String artistName = within(artist, base) ? artist.getName() : "";
        String albumArtist = "", genre = "", composer = "";
        long year = 0;
        long compilation = 0;
        byte[] artwork = new byte[0];
        Format format = format(file);

        try {
            AudioFile af = AudioFileIO.read(file);
            AudioHeader header = af.getAudioHeader();
            if (format.mDurationMs == 0 && header != null) {
                format.mDurationMs = header.getTrackLength() * 1000L;
            }
            Tag tag = af.getTag();
            if (tag != null) {
                title = or(tag.getFirst(FieldKey.TITLE), title);
                artistName = or(tag.getFirst(FieldKey.ARTIST), artistName);
                albumName = or(tag.getFirst(FieldKey.ALBUM), albumName);
                albumArtist = or(tag.getFirst(FieldKey.ALBUM_ARTIST), "");
                genre = or(tag.getFirst(FieldKey.GENRE), "");
                composer = or(tag.getFirst(FieldKey.COMPOSER), "");
                track = number(tag.getFirst(FieldKey.TRACK), track);
                year = number(tag.getFirst(FieldKey.YEAR), 0);
                String c = tag.getFirst(FieldKey.IS_COMPILATION);
                compilation = "1".equals(c) || "true".equalsIgnoreCase(c) ? 1 : 0;
                if (tag.getFirstArtwork() != null) artwork = tag.getFirstArtwork().getBinaryData();
            }
        } catch (Exception | LinkageError ignored) {
            // no tags this package can read: the path's names stay
        }
        return item.set(MediaItemProperty.ContentTitle, title).set(MediaItemProperty.Artist, artistName).set(MediaItemProperty.Album, albumName).set(MediaItemProperty.AlbumArtist, albumArtist)
                .set(MediaItemProperty.Genre, genre).set(MediaItemProperty.Composer, composer).set(MediaItemProperty.MimeType, mimeType(file))
                .set(MediaItemProperty.Duration, format.mDurationMs / 1000).set(MediaItemProperty.Track, track).set(MediaItemProperty.Year, year)
                .set(MediaItemProperty.FilePath, file.getPath()).set(MediaItemProperty.FileSize, file.length()).set(MediaItemProperty.CompilationFlag, compilation)
                .set(MediaItemProperty.AlbumArtImageData, artwork).set(MediaItemProperty.AlbumArtFilePath, folderArt(album));
    }

    /** The album's picture beside its files (cover or folder .jpg/.png), "" when there is none. */
    private static String folderArt(File album) {
        for (String name : new String[]{"cover.jpg", "cover.png", "folder.jpg", "folder.png"}) {
            File art = new File(album, name);
            if (art.isFile()) return art.getPath();
        }
        return "";
    }

    /** The file's format as a decoder would report it; WAV and AIFF through javax.sound. */
    public static Format format(File file) {
        Format f = new Format();
        try {
            AudioFileFormat aff = AudioSystem.getAudioFileFormat(file);
            f.mRate = (int) aff.getFormat().getSampleRate();
            f.mBits = aff.getFormat().getSampleSizeInBits();
            f.mChannels = aff.getFormat().getChannels();
            if (aff.getFrameLength() > 0 && aff.getFormat().getFrameRate() > 0) {
                f.mDurationMs = (long) (aff.getFrameLength() * 1000L / aff.getFormat().getFrameRate());
            }
        } catch (Exception ignored) {
            try {
                AudioHeader h = AudioFileIO.read(file).getAudioHeader();
                f.mRate = h.getSampleRateAsNumber();
                f.mBits = h.getBitsPerSample();
                f.mChannels = (int) number(h.getChannels(), 2);
                f.mDurationMs = h.getTrackLength() * 1000L;
            } catch (Exception | LinkageError ignoredToo) {
                // an unknown format
            }
        }
        return f;
    }

    private static boolean within(File dir, File base) {
        return dir != null && base != null && dir.getPath().startsWith(base.getPath() + File.separator);
    }

    private static String or(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static long number(String value, long fallback) {
        Matcher m = Pattern.compile("\\d+").matcher(value == null ? "" : value);
        return m.find() ? Long.parseLong(m.group()) : fallback;
    }
}
