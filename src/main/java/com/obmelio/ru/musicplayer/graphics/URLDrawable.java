package com.obmelio.ru.musicplayer.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.obmelio.DownloaderService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLException;

import unnamed.nolog;

/**
 * Fetches a bitmap from a URL into an ImageView on a background AsyncTask and keeps decoded
 * bitmaps in a process-wide LRU cache keyed by the URL string. loadBitmap first checks whether the
 * view already has a task for the same URL, cancelling a task for a different one. It then either
 * shows a cached bitmap at once, or shows the caller's placeholder wrapped in a URLDrawable that
 * weakly points at the new task. When the download finishes, the image is applied only if that
 * placeholder still belongs to the same task.
 */
public class URLDrawable extends BitmapDrawable {
    private final WeakReference<WorkerTask> mWorkerTaskReference;
    private static LruCache<String, Bitmap> sBitmapCache;

    private static final String TAG = URLDrawable.class.getSimpleName();

    static {
        // The cache budget is one sixteenth of the heap limit, in KB; a 256 MB limit gives 262144
        // KB / 16 = 16384 KB.
        long maximumMemoryKBytes = Runtime.getRuntime().maxMemory() / 1024;
        int cacheSizeKB = (int) maximumMemoryKBytes / 16; //one sixteenths memory size
        sBitmapCache = new LruCache<String, Bitmap>(cacheSizeKB) {
            // Sizes entries in KB to match the budget's units; a 1000x1000 ARGB_8888 bitmap counts
            // as 4000000 / 1024 = 3906 KB.
            @Override protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    private URLDrawable(Resources res, Bitmap bitmap, WorkerTask workerTask) {
        super(res, bitmap);
        mWorkerTaskReference = new WeakReference<WorkerTask>(workerTask);
    }

    /**
     * Returns false only when the view's current task carries the same URL hash, meaning that load
     * is already under way; a different hash cancels that task. A null URL returns true at once
     * without looking at the view.
     */
    private static boolean cancelPotentialWork(@Nullable URL url, ImageView imageView) {
        if (url == null) {
            return true;
        }

        final WorkerTask workerTask = getWorkerTask(imageView);

        if (workerTask != null) {
            final int data = workerTask.data;
            // The same URL is already being loaded
            if (data == url.hashCode()) {
                return false;
            } else {
                // Cancel previous task
                workerTask.cancel(true);
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    private static WorkerTask getWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof URLDrawable) {
                final URLDrawable downloadedDrawable = (URLDrawable)drawable;
                return downloadedDrawable.getWorkerTask();
            }
        }
        return null;
    }

    public static void loadBitmap(URL url, Bitmap bitmap, ImageView imageView) {
        if (cancelPotentialWork(url, imageView)) {
            final WorkerTask task = new WorkerTask(imageView);
            // A cache hit is shown as a plain BitmapDrawable with no task link, so a later
            // loadBitmap on this view finds no task to compare or cancel.
            Bitmap cachedBitmap = url == null ? null : sBitmapCache.get(url.toString());
            if (cachedBitmap != null) {
              imageView.setImageDrawable(new BitmapDrawable(Resources.getSystem(), cachedBitmap));
                return;
            }
            // The caller's bitmap is the placeholder shown while downloading; its task link is
            // what cancelPotentialWork and onPostExecute check.
            final URLDrawable downloadedDrawable =
                    new URLDrawable(imageView.getResources(), bitmap, task);
            imageView.setImageDrawable(downloadedDrawable);

            // A null URL still runs the task, which returns null at once, so the placeholder stays
            // in view.
            task.execute(url);
        }
    }

    private WorkerTask getWorkerTask() {
        return mWorkerTaskReference.get();
    }

    private static class WorkerTask extends AsyncTask<URL, Void, Drawable> {
        private final WeakReference<ImageView> mContainerReference;
        /**
         * Hash of the URL being loaded. Hash equality is the only test for a repeated request, so
         * two URLs with equal hashCode values are treated as the same request.
         */
        private int data = 0;

        public WorkerTask(@NonNull ImageView container) {
            mContainerReference = new WeakReference<>(container);
        }

        private Drawable getDrawable(@NonNull URL url) {
            InputStream is = null;

            try {
                // Any exception or OutOfMemoryError is printed and yields null, and the stream is
                // closed in finally either way. decodeStream returns null for data it cannot
                // decode, and that case also skips the cache.
                URLConnection connection = DownloaderService.getURLConnection(url);
                is = new BufferedInputStream(connection.getInputStream());
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                if (bitmap != null) {
                    // Cached under the full URL string, the same key loadBitmap uses for lookups.
                    sBitmapCache.put(url.toString(), bitmap);
                    return new BitmapDrawable(Resources.getSystem(), bitmap);
                } else {
                    return null;
                }
            } catch (SSLException e) {
                e.printStackTrace();
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
                e3.printStackTrace();
            } catch (OutOfMemoryError e4) {
                e4.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override protected Drawable doInBackground(URL... mediaItems) {
            final URL url = mediaItems[0];
            if (url == null) {
                return null;
            }

            data = url.hashCode();
            return getDrawable(url);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (isCancelled()) {
                nolog.log();
                drawable = null;
            }

            if (mContainerReference != null && drawable != null) {
                final ImageView songImageContainer = mContainerReference.get();
                final WorkerTask bitmapWorkerTask = getWorkerTask(songImageContainer);
                // A view that was reused for a newer URL holds a placeholder tied to a different
                // task, so it keeps that placeholder instead of this result.
                if (this == bitmapWorkerTask && songImageContainer != null) {
                    songImageContainer.setImageDrawable(drawable);
                }
            }
        }
    }
}
