/*
 * Classifies a media item by its MIME type or file path string; the checks that take an item
 * return false for a null item instead of reading from it.
 */
package com.obmelio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class MediaItemUtils {

    public static boolean isDirectory(@Nullable final MediaItem mediaItem) {
        if (mediaItem == null) {
            return false;
        } else {
            // An exact match is required, so a MIME type with parameters or in different case does
            // not count.
            return "text/directory".equals(mediaItem.getString(MediaItemProperty.MimeType));
        }
    }

    public static boolean isPlaylist(@Nullable final MediaItem mediaItem) {
        if (mediaItem == null) {
            return false;
        } else {
            return "audio/x-mpegurl".equals(mediaItem.getString(MediaItemProperty.MimeType));
        }
    }

    public static boolean isVendorFileScheme(@Nullable final MediaItem mediaItem) {
        if (mediaItem == null) {
            return false;
        } else {
            return mediaItem.getString(MediaItemProperty.FilePath).startsWith("ved-obmelio-file");
        }
    }

    /**
     * Same prefix test as the item overload, applied to a path the caller already has.
     */
    public static boolean isVendorFileScheme(@NonNull final String filePath) {
        return filePath.startsWith("ved-obmelio-file");
    }

}
