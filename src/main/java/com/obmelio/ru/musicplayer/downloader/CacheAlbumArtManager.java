/*
 * Looks up album art through a two-level cache and fills it from the network. A lookup tries the
 * memory LRU first, then the PNG file named by the key, and a file hit is decoded and put into
 * memory. downloadAlbumArt runs DownloadAlbumArtTask on the thread pool: it fetches the bytes,
 * decodes a scaled-down bitmap, stores it in both levels under a TYPE_LIST key and then reports on
 * the main thread. Both levels are static and shared by every caller, and the file level works
 * only while ObmelioLibrary has a context.
 */
package com.obmelio.ru.musicplayer.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;

import com.obmelio.ObmelioLibrary;
import com.obmelio.ru.musicplayer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import unnamed.nolog;

/**
 * Album art of the store's purchase list, downloaded over HTTP and kept in memory and in files
 * under the app's cache folder. Entries are keyed by kind and URL; downloads are kept as kind
 * 0 (list art).
 */
public class CacheAlbumArtManager {

    /**
     * Called on the main thread when a download ends; isCached is false when it failed.
     */
    public interface OnDownloadAlbumArtCompletedListener {
        void onDownloadCompleted(String url, boolean isCached);
    }

    /**
     * Downloads always store under this kind, so a lookup with another type finds art only if a
     * file with that key is already on disk.
     */
    private static final int TYPE_LIST = 0;
    private static final String CACHE_DIR_NAME = "download_album_art";
    /**
     * The budget is counted in bitmap bytes through sizeOf, not in entries; a 300x300 ARGB_8888
     * bitmap takes 360,000 bytes, so about 11 of them fit in 4,194,304.
     */
    private static final int MEMORY_CACHE_BYTES = 4 * 1024 * 1024;
    /**
     * Applied separately to connecting and to each read, so a slow but steady transfer can take
     * longer in total.
     */
    private static final int TIMEOUT_MS = 30000;

    private static final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * The cached art, or the default art when none is cached.
     */
    public static Drawable getAlbumArt(Context context, String url, int type) {
        // getBitmap goes through memory and then disk, so this call can decode a file on the
        // calling thread.
        Bitmap bitmap = getBitmap(getKey(type, url));
        if (bitmap == null) {
            return ContextCompat.getDrawable(context, R.drawable.default_art_work_small);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Checks the file's existence only, without decoding it, and does not load the file into
     * memory.
     */
    public static boolean isBitmapCached(int type, String url) {
        String key = getKey(type, url);
        if (mMemoryCache.get(key) != null) {
            return true;
        }
        File file = getCacheFile(key);
        // A null file means there is no library context, so only the memory level can answer true.
        return (file != null) && file.exists();
    }

    /**
     * Downloads the art in the background, scaled down to about width x height (no scaling when
     * either is 0), and caches it.
     */
    public static void downloadAlbumArt(int width, int height, String url, OnDownloadAlbumArtCompletedListener listener) {
        // THREAD_POOL_EXECUTOR lets several downloads run at once instead of one after another on
        // AsyncTask's default serial executor.
        new DownloadAlbumArtTask(width, height, url, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Forgets every cached art, in memory and in files.
     */
    public static void clearCache() {
        // Without a library context only the memory level is cleared; the folder itself is kept.
        mMemoryCache.evictAll();
        File dir = getCacheDir();
        File[] files = (dir != null) ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * A file hit is put into memory so the next lookup of the same key skips decoding; a file that
     * fails to decode leaves memory unchanged and yields null.
     */
    private static Bitmap getBitmap(String key) {
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap == null) {
            File file = getCacheFile(key);
            if (file != null && file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    mMemoryCache.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * The key is "type_" plus the MD5 of the URL in UTF-8 as 32 hex digits, for example "0_"
     * followed by 32 hex characters, so it is always a valid file name; a null URL is hashed as
     * "null".
     */
    private static String getKey(int type, String url) {
        String name = String.valueOf(url);
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"))) {
                // Masking with 0xff stops a negative byte from sign-extending, so byte -1 prints
                // as "ff".
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            name = builder.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Fallback when MD5 or UTF-8 is unavailable (an unsupported encoding is an
            // IOException): the string's hash code in hex, which can collide more easily.
            name = Integer.toHexString(name.hashCode());
        }
        return type + "_" + name;
    }

    /**
     * Returns null when ObmelioLibrary has no context yet; every caller then skips the file level.
     */
    private static File getCacheDir() {
        Context context = ObmelioLibrary.getContext();
        if (context == null) {
            return null;
        }
        return new File(context.getCacheDir(), CACHE_DIR_NAME);
    }

    private static File getCacheFile(String key) {
        File dir = getCacheDir();
        // The .png suffix matches the format the download task writes.
        return (dir != null) ? new File(dir, key + ".png") : null;
    }

    private static class DownloadAlbumArtTask extends AsyncTask<Void, Void, Boolean> {
        private final int mWidth;
        private final int mHeight;
        private final String mUrl;
        private final OnDownloadAlbumArtCompletedListener mListener;

        DownloadAlbumArtTask(int width, int height, String url, OnDownloadAlbumArtCompletedListener listener) {
            mWidth = width;
            mHeight = height;
            mUrl = url;
            mListener = listener;
        }

        /**
         * Decodes twice: first bounds only, which allocates no pixels, to pick a power-of-two
         * sample size, then the real scaled decode.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                byte[] data = download(mUrl);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Halves the size while it stays at least as large as asked.
                int sampleSize = 1;
                if (mWidth > 0 && mHeight > 0) {
                    // Example: a 1200x1200 image asked at 250x250 gives 600 (step to 2), then 300
                    // (step to 4), then 150, which is below 250, so it stops at 4 and decodes
                    // 300x300. Unreadable data leaves outWidth at -1, so the loop doesn't run and
                    // the decode below returns null.
                    while ((options.outWidth / (sampleSize * 2)) >= mWidth
                            && (options.outHeight / (sampleSize * 2)) >= mHeight) {
                        sampleSize *= 2;
                    }
                }
                // Fresh options are needed, because with inJustDecodeBounds still set the decode
                // would return no bitmap.
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap == null) {
                    return false;
                }

                String key = getKey(TYPE_LIST, mUrl);
                // The bitmap enters memory before the file is written, so a write that throws
                // reports false here while memory still holds the art.
                mMemoryCache.put(key, bitmap);
                File file = getCacheFile(key);
                // Creates the folder on the first download; if it can't be made, the file is
                // skipped but the task still reports true.
                if (file != null && (file.getParentFile().isDirectory() || file.getParentFile().mkdirs())) {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // PNG is lossless, so the quality argument 100 has no effect on it.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                }
                return true;
            } catch (IOException e) {
                nolog.log();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isCached) {
            // onPostExecute runs on the main thread; the listener is optional.
            if (mListener != null) {
                mListener.onDownloadCompleted(mUrl, isCached);
            }
        }

        /**
         * Any status other than 200 throws, and the whole body is read into memory in 8 KiB
         * chunks. The connection is always disconnected, including on failure.
         */
        private static byte[] download(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
