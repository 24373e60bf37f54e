/*
 * Loads an image by URL for a header card, from the in-memory bitmap cache or else over the
 * network, then builds a blurred strip of it sized to the screen for the card background.
 * doInBackground fetches the image, keeps it in a field and calls createBackgroundBitmap on the
 * worker thread. onPostExecute then puts the blurred strip on the background view and the original
 * on the album view, both held through weak references. As a side effect, the caller's Point is
 * overwritten with the current display size.
 */
package com.garteto.obmelio.recommend.module;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.Display;
import android.widget.ImageView;

import com.garteto.obmelio.api.ObmelioAPI;
import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.LoadBitmap;
import com.garteto.obmelio.recommend.R;
import com.garteto.obmelio.recommend.RecommendUtil;

import java.lang.ref.WeakReference;

/**
 * ヘッダーカードの背景画像を非同期で作成・表示するスレッド
 */
public class CreateHeaderImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

    //弱参照の定義(ガベージコレクションを妨げないため)
    private final WeakReference<ImageView> backgroundWeakReference;
    /**
     * Weak like the background reference, so a recycled or destroyed row view can be collected
     * while the task runs; onPostExecute checks both before use.
     */
    private final WeakReference<ImageView> albumImageWeakReference;

    /**
     * Read from the TestMode boolean resource in the constructor and only gates log output.
     */
    private boolean DEBUG = false;
    /**
     * The same object the caller passed; createBackgroundBitmap writes the display size into it.
     */
    private Point point;

    private Activity activity = null;
    private Context context = null;

    //コンストラクタ
    public CreateHeaderImageAsyncTask(Activity activity, Context context, HeaderRecyclerAdapter.ViewHolder holder, Point point) {
        backgroundWeakReference = new WeakReference<ImageView>(holder.backgroundImage);
        albumImageWeakReference = new WeakReference<ImageView>(holder.albumImage);
        this.activity = activity;
        this.context = context;
        this.point = point;
        DEBUG = context.getResources().getBoolean(R.bool.TestMode);
    }

    /**
     * Written in doInBackground and read in onPostExecute; stays null on a cache miss with no
     * network or a failed download, and then nothing is displayed.
     */
    private Bitmap imageBitmap = null; //アルバムアート表示用に保持する

    //バックグラウンドで走るスレッド
    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first argument is used, as the image URL.
        String imageURL = params[0];
        //BitmpImageCacheチェック用のKey
        String headerCacheKey = (imageURL + "_header");

        //既にMemory CacheにImageSDataが保存されていれば呼び出し
        imageBitmap = LoadBitmap.getBitmapFromMemoryCache(headerCacheKey);

        //保存されていなかった場合はネットワーク経由でImageDataの読み込み処理を行う
        //3秒間のタイムアウト時間を設定
        if(imageBitmap == null) {
            if(RecommendUtil.checkConnectNetwork(context)) {
                // The second argument is the timeout in milliseconds, three seconds as the comment
                // above says.
                imageBitmap = new ObmelioAPI().downloadImageFile().getBitmapImage(imageURL, 3000);
                if(DEBUG && imageBitmap != null) {
                    LOG.i("Get the header image from network server");
                }
            }
        } else {
            if(DEBUG && imageBitmap != null) {
                LOG.i("Get the header image in the memory cache");
            }
        }

        //バックグラウンドで背景画像のBlur処理
        Bitmap backgroundBitmap = createBackgroundBitmap(activity, context, imageBitmap, point);
        //Memory Cacheの削除
        LoadBitmap.removeBitmapFromMemoryCache(headerCacheKey);

        return backgroundBitmap;
    }

    //スレッドが開始される前に走るメソッド(今回は使用していないので override のみ)
    @Override
    protected void onPreExecute() {

    }

    //バックグラウンドの処理が終了してから走るメソッド
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (backgroundWeakReference != null && albumImageWeakReference != null) {
            ImageView backgroundImage = backgroundWeakReference.get();
            ImageView albumImage = albumImageWeakReference.get();
            if (backgroundImage != null && albumImage != null) {
                // Both bitmaps are required so the two views change together; if either is missing
                // the views keep their previous images.
                if (bitmap != null && imageBitmap != null) {
                    backgroundImage.setImageBitmap(bitmap);
                    albumImage.setImageBitmap(imageBitmap);
                }
            }
        }
    }

    //Blur処理した背景用のBitmapを作成するメソッド
    private Bitmap createBackgroundBitmap(Activity activity, Context context, Bitmap backgroundBitmap, Point point) {

        Resources resources = context.getResources();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // windowSize aliases point, so getSize and getRealSize below write into the caller's
        // object.
        Point windowSize = point;

        final boolean IS_TABLET = resources.getBoolean(R.bool.is_tablet);
        final Configuration CONFIG = resources.getConfiguration();

        //タブレットの場合は(マルチウインドウ時を除き)[getSize()]を使用する
        if(IS_TABLET) {
            //マルチウインドウの検出
            if(CONFIG.orientation == Configuration.ORIENTATION_PORTRAIT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
                // isInMultiWindowMode exists from API 24; it is only reached when SDK_INT is at
                // least N.
                display.getRealSize(windowSize);
            } else {
                display.getSize(windowSize);
            }
        } else {
            // Phones, and tablets in portrait multi-window mode, use the full physical display
            // from getRealSize; other tablet cases use getSize, the app's usable area.
            display.getRealSize(windowSize);
        }

        //background用のBitmapImageの作成
        Bitmap backgroundBitmapOnCreate = null;
        if(backgroundBitmap != null) {
            final int SRC_WIDTH = backgroundBitmap.getWidth();
            final int SRC_HEIGHT = backgroundBitmap.getHeight();
            //画面のサイズに合うように[Matrix処理]でImageBitmapを拡大・縮小処理行う
            Matrix matrix = new Matrix();
            // Both factors divide the window width, so the crop is scaled to the screen width; a
            // 640 by 640 image in a 1080-wide window gets 1080 / 640 = 1.6875 on each axis.
            matrix.postScale((windowSize.x / (float) SRC_WIDTH), (windowSize.x / (float) SRC_HEIGHT));

            //アルバムアートのサイズを取得する
            int albumArtSize = (int) resources.getDimension(R.dimen.header_album_art_size);
            //現在のスクリーンサイズを取得する
            int screenSize = 0;
            if(IS_TABLET) {
                //NavigationbarのHeightを取得し,画面サイズに加算(Navigationbar分を考慮した全画面のサイズを格納)
                int navHeight = RecommendUtil.getNavigationBarHeight(context);
                if(CONFIG.orientation == Configuration.ORIENTATION_PORTRAIT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
                    // In portrait multi-window mode the width is halved; otherwise the navigation
                    // bar height is added to the getSize width.
                    screenSize = (int) (windowSize.x / 2);
                } else {
                    screenSize = (int) (windowSize.x + navHeight);
                }
            } else {
                screenSize = windowSize.x;
            }

            // destPoke is the on-screen height the strip should cover: album art size plus either
            // the status bar height or the header margin.
            int destPoke = albumArtSize;

            int statusBarHeight = RecommendUtil.getStatusBarHeight(activity);
            // When the source is no wider than the status bar height, destPoke ends up equal to
            // header_height, since the album art size is added and subtracted.
            if(SRC_WIDTH <= statusBarHeight) {
                //Headerカードの高さを取得する
                int headerHeight = (int) resources.getDimension(R.dimen.header_height);
                //アルバムアートのサイズ + ヘッダーカードの余白サイズ を格納
                destPoke += headerHeight - albumArtSize;
            } else {
                //アルバムアートのサイズ + ステータスバーの高さ を格納
                destPoke += statusBarHeight;
            }

            //blurImageBitmapのWidthのサイズ設定（元画像の幅）
            int srcWidth = SRC_WIDTH;
            //blurImageBitmapのHeightのサイズ設定（画面サイズに対する destPoke の比率を元画像の高さに掛ける）
            int srcHeight = (int) (SRC_HEIGHT * ((double) destPoke / screenSize));

            // Takes the top-left srcWidth by srcHeight region and applies the matrix; with the
            // numbers above the result is 1080 by about 299 pixels.
            backgroundBitmapOnCreate = Bitmap.createBitmap(backgroundBitmap, 0, 0, srcWidth, srcHeight, matrix, true);

            //Blur処理を行う
            RenderScript renderScript = RenderScript.create(context);

            final Allocation INPUT = Allocation.createFromBitmap(renderScript, backgroundBitmapOnCreate);
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, INPUT.getElement());

            // 25 is the largest radius ScriptIntrinsicBlur accepts.
            script.setRadius(25.0f);
            script.setInput(INPUT);
            // Input and output are the same allocation, so the blur runs in place and copyTo
            // writes the result back into backgroundBitmapOnCreate.
            script.forEach(INPUT);
            INPUT.copyTo(backgroundBitmapOnCreate);
            // Script, allocation and RenderScript context are all destroyed at the end of each
            // call, so every task creates and frees its own.
            script.destroy();
            INPUT.destroy();
            renderScript.destroy();
        }

        return backgroundBitmapOnCreate;
    }
}
