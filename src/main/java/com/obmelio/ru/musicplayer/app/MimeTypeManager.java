/*
 * Turns MIME type strings into short format labels for display, by a linear scan of a fixed table.
 * Matching is exact and case-sensitive. Several types share one label, and an unknown type yields
 * an empty string. isMqa tests for one MQA type alone.
 */
package com.obmelio.ru.musicplayer.app;

import java.util.Arrays;
import java.util.List;

public class MimeTypeManager {
    /**
     * A fixed-size list whose types are all distinct, so the first match is the only match.
     * Several types share the label AAC, WAV or OGG.
     */
    private static List<TypeInfo> m_mime_info = Arrays.asList(
            new TypeInfo("audio/wav",    "WAV"),
            new TypeInfo("audio/aiff",   "AIFF"),
            new TypeInfo("audio/flac",   "FLAC"),
            new TypeInfo("audio/alac",   "ALAC"),
            new TypeInfo("audio/dsf",    "DSF"),
            new TypeInfo("audio/diff",   "DFF"),
            new TypeInfo("audio/dsd",    "DSD"),
            new TypeInfo("audio/mpeg", "MP3"),

            new TypeInfo("audio/m4a", "AAC"),
            new TypeInfo("application/ogg", "OGG"),
            new TypeInfo("audio/mp4", "AAC"),
            new TypeInfo("audio/x-wav", "WAV"),
            new TypeInfo("audio/amr", "AMR"),
            new TypeInfo("audio/amr-wb", "AWB"),
            new TypeInfo("audio/x-ms-wma", "WMA"),
            new TypeInfo("audio/ogg", "OGG"),
            new TypeInfo("audio/aac", "AAC"),
            new TypeInfo("audio/aac-adts", "AAC"),
            new TypeInfo("audio/x-matroska", "MKA"),
            new TypeInfo("audio/midi",   "MID"),
            new TypeInfo("audio/sp-midi",   "SMF"),
            new TypeInfo("audio/imelody", "IMY"),
            new TypeInfo("audio/mqa", "MQA")
    );

    /**
     * For example, "audio/mp4" gives "AAC" and "AUDIO/MP4" gives "". For null input, equals
     * returns false on every row, so "" is returned.
     */
    public static String getFormat(String mime_type) {
        int size = m_mime_info.size();

        for (int i = 0; i < size; i++) {
            TypeInfo type_info = m_mime_info.get(i);
            if (type_info.m_type.equals(mime_type))
                return type_info.m_format;
        }

        return "";
    }

    public static boolean isHiResolution(String mime_type) {
        boolean ret = false;

        ret = true;

        return ret;
    }

    public static boolean isMqa(String mime_type) {
        // Calling equals on the constant keeps this safe for null, which gives false.
        boolean ret = "audio/mqa".equals(mime_type);
        return ret;
    }

    /**
     * Pairs one MIME type with the label that getFormat returns for it.
     */
    private static class TypeInfo {
        public String m_type;
        public String m_format;

        public TypeInfo(String type, String formatname) {

            m_type = type;
            m_format = formatname;
        }

    }
}
