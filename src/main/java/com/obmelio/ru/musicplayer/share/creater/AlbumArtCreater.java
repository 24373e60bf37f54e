/*
 * Writes artwork bytes to a JPEG file named by timestamp in a subfolder of the external cache and
 * returns its path. Files from earlier calls in that folder are deleted first, so only the latest
 * image is kept.
 */
package com.obmelio.ru.musicplayer.share.creater;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.nolog;

/**
 * Artwork temporary file creator.
 *
 */
public class AlbumArtCreater {
    private static final String TAG = "AlbumArtCreater";
    private final static String album_art = ".post_album_art";

    /**
	 * Creates an image file for posting.
	 *
	 * @param context
	 *            Application context.
	 * @param artworkData
	 *            Artwork.
	 * @return File path of artwork.
	 */
	public static String createTempFile(final Context context,
            final byte[] artworkData) {
        File tempFile = null;
        File dir = new File(context.getExternalCacheDir(), album_art);
        // A millisecond timestamp gives each call a new file name.
        String filename = System.currentTimeMillis() + ".jpg";
        tempFile = new File(dir, filename);

        BufferedOutputStream output = null;
        try {
            if (!dir.exists()) {
                dir.mkdir();
            }
            // Files from earlier calls are removed before this one is written.
            deleteTempFile(dir);
            output = new BufferedOutputStream(new FileOutputStream(tempFile));
            output.write(artworkData);
            output.close();
            return tempFile.getPath();
        } catch (IOException e) {
            // On a write failure the method falls through and returns an empty string, which
            // callers must check.
            nolog.log();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

		
		return "";
	}

    /**
     * delete temporary file
     */
    public static final void deleteTempFile(final File dir) {
        // Only plain files directly in the folder are deleted; subfolders are kept, and a path
        // that is not a directory is ignored.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
            for (File input : files) {
                input.delete();
            }
        }
    }
}
