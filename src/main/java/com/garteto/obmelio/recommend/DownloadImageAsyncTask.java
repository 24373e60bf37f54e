/*
 * Downloads one image off the main thread, shrinks it with LoadBitmap.compressBitmapImage and, on
 * success, shows it in an ImageView with a short fade. LoadBitmap creates the task, sets imageUrl
 * and installs a LoadingDrawable that points back to the task. onPostExecute applies the result
 * only if the view's drawable still names this task, so a recycled view never receives an image
 * meant for an earlier item.
 */
package com.garteto.obmelio.recommend;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.garteto.obmelio.api.ObmelioAPI;

import java.lang.ref.WeakReference;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

    public String imageUrl;
    /**
     * Weak, so a pending download does not keep a detached view alive.
     */
    private final WeakReference<ImageView> weakReference;
    private CardItem cardItem;
    private int imageWidth;
    private int imageHeight;
    private float compressRatio;
    private boolean useCache;

    public DownloadImageAsyncTask(ImageView imageView, CardItem cardItem, int imageWidth, int imageHeight, float compressRatio, boolean useCache) {
        weakReference = new WeakReference<>(imageView);
        this.cardItem = cardItem;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.compressRatio = compressRatio;
        this.useCache = useCache;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Bitmap doInBackground(String... imageUrls) {
        String url = imageUrls[0];

        ObmelioAPI obmelioAPI = new ObmelioAPI();


        // A null result leaves the placeholder in place. Only successful downloads are scaled, and
        // they are cached under their URL when useCache is set.
        Bitmap bitmap = obmelioAPI.downloadImageFile().getBitmapImage(url, 3000);

        if (bitmap != null) {
            bitmap = LoadBitmap.compressBitmapImage(bitmap, imageWidth, imageHeight, compressRatio);

            if (useCache) {
                LoadBitmap.addBitmapToMemoryCache(url, bitmap);
            }
        }


        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task's bitmap is dropped, even though it may already be in the cache.
        if (isCancelled()) {
            bitmap = null;
        }

        if (weakReference != null && bitmap != null) {
            final ImageView imageView = weakReference.get();

            final DownloadImageAsyncTask downloadImageAsyncTask =
                    LoadBitmap.getDownloadImageAsyncTask(imageView);

            if (this == downloadImageAsyncTask && imageView != null) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(100);
                imageView.startAnimation(alphaAnimation);

                cardItem.setImage(bitmap);
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
