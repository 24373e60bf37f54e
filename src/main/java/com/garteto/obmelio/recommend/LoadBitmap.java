/*
 * Loads an image into an ImageView from the shared memory cache or, on a miss, through a
 * DownloadImageAsyncTask. While a download runs, the view shows a LoadingDrawable that wraps the
 * placeholder and weakly refers to the task, so the view itself records which download it is
 * waiting for. cancelBitmapWorkerTask reads that link to skip a duplicate request or cancel a
 * stale one, and the task reads it again before applying its result.
 */
package com.garteto.obmelio.recommend;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class LoadBitmap {

    /**
     * Returns false when the view's current task already fetches the same URL, so no second
     * download starts; a task for a different URL is cancelled and true is returned. With no task,
     * or a task whose imageUrl is null, nothing is cancelled and true is returned.
     */
    public static boolean cancelBitmapWorkerTask(String imageUrl, ImageView imageView) {
        DownloadImageAsyncTask downloadImageAsyncTask =
                getDownloadImageAsyncTask(imageView);
        if (downloadImageAsyncTask != null) {
            String url = downloadImageAsyncTask.imageUrl;
            if (url != null) {
                if (url.equals(imageUrl)) {
                    return false;
                }
                downloadImageAsyncTask.cancel(true);
            }
        }
        return true;
    }

    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {

        // An existing entry for the key is kept, not replaced.
        if (getBitmapFromMemoryCache(key) == null) {
            MemoryCacheManager.memoryCache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemoryCache(String key) {

        return MemoryCacheManager.memoryCache.get(key);
    }

    public static void removeBitmapFromMemoryCache(String key) {
        if (getBitmapFromMemoryCache(key) != null) {
            MemoryCacheManager.memoryCache.remove(key);
        }
    }

    public static void loadBitmap(Context context, String imageUrl, ImageView imageView,
                                  CardItem cardItem, Bitmap placeBitmap, int imageWidth, int imageHeight, float compressRatio, boolean useCache) {

        Bitmap bitmap = getBitmapFromMemoryCache(imageUrl);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelBitmapWorkerTask(imageUrl, imageView)) {
            final DownloadImageAsyncTask downloadImageAsyncTask = new DownloadImageAsyncTask(imageView, cardItem, imageWidth, imageHeight, compressRatio, useCache);
            // imageUrl must be set before the drawable is installed and the task is started,
            // because cancelBitmapWorkerTask compares it on the next bind of this view.
            downloadImageAsyncTask.imageUrl = imageUrl;
            final LoadingDrawable loadingDrawable = new LoadingDrawable(context.getResources(), placeBitmap, downloadImageAsyncTask);
            imageView.setImageDrawable(loadingDrawable);
            downloadImageAsyncTask.execute(imageUrl);
        }
    }

    public static Bitmap compressBitmapImage(Bitmap bitmap, int imageWidth, int imageHeight, float compressRatio) {

        Matrix matrix = new Matrix();
        float fillImageRatio;

        int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();

        // A ratio other than 1 is used as given, with values above 1 clamped to 1. A ratio of
        // exactly 1 means fit the image within imageWidth by imageHeight, keeping its proportions.
        // For example, an 800 by 600 image fitted into 400 by 400 gives min(0.5, 0.667) = 0.5 and
        // becomes 400 by 300, while an image already within bounds keeps scale 1.
        if (compressRatio != 1.0f) {
            fillImageRatio = compressRatio;

            if (compressRatio > 1.0f) {
                LOG.e("Check that the argument value is abnormal");
                fillImageRatio = 1.0f;
            }
        } else {
            if ((bitmapHeight > imageHeight) || (bitmapWidth > imageWidth)) {
                fillImageRatio = Math.min(imageWidth / (float) bitmapWidth, imageHeight / (float) bitmapHeight);
            } else {
                fillImageRatio = 1.0f;
            }
        }

        matrix.postScale(fillImageRatio, fillImageRatio);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

        return bitmap;
    }

    public static DownloadImageAsyncTask getDownloadImageAsyncTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // Only a LoadingDrawable carries a task; once the final bitmap is set, the view no
            // longer reports one.
            if (drawable instanceof LoadingDrawable) {
                final LoadingDrawable downloadedDrawable = (LoadingDrawable) drawable;
                return downloadedDrawable.getDownloadImageAsyncTask();
            }
        }
        return null;
    }

    static class LoadingDrawable extends BitmapDrawable {
        private final WeakReference<DownloadImageAsyncTask> weakReference;

        public LoadingDrawable(Resources resources, Bitmap bitmap, DownloadImageAsyncTask downloadImageAsyncTask) {
            super(resources, bitmap);
            weakReference = new WeakReference<>(downloadImageAsyncTask);
        }

        public DownloadImageAsyncTask getDownloadImageAsyncTask() {
            return weakReference.get();
        }
    }
}
