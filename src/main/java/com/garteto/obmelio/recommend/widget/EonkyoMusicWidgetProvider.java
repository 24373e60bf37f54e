/*
 * Supplies the hooks WidgetProviderBase calls for the new-release widget: header and grid layouts,
 * logo, section title, click action, service class, image sizes and image cache access.
 * getContentsList first refreshes the data by running writeNewReleases for "Top" on a separate
 * thread and blocking until it finishes, then reads the result with getNewReleases. Displayed
 * images use the thumbnail_size dimension, while cached images use a fixed 190 by 190. Images go
 * into the static MemoryCacheManager.memoryCache, which the other widget classes here also use,
 * and onDisabled evicts the whole cache.
 */
package com.garteto.obmelio.recommend.widget;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.garteto.obmelio.api.ObmelioAPI;
import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.MemoryCacheManager;
import com.garteto.obmelio.recommend.R;

import java.util.concurrent.CountDownLatch;

/**
 * EonkyoMusicWidget .
 *
 */
public class EonkyoMusicWidgetProvider extends WidgetProviderBase {

    /**
     * Returned by getScreenName.
     */
    private static final String SCREEN_NAME = "EonkyoWidget";
    /**
     * Returned by getWidgetClickAction; package-private so other classes in this package can match
     * against it.
     */
    static final String ACTION_CARD_CLICKED_MUSIC = "com.garteto.obmelio.recommend.widget.action.CARD_CLICKED_MUSIC";
    /**
     * Passed to writeNewReleases as awaitTime; the latch in updateContentsList waits without any
     * timeout.
     */
    private static final int AWAIT_TIME = 3000;
    /**
     * The cached-image size is fixed, separate from the thumbnail_size dimension used for display.
     */
    private static final int CACHE_WIDGET_IMAGE_WIDTH = 190;
    private static final int CACHE_WIDGET_IMAGE_HEIGHT = 190;


    /**
     * Static, so every instance shares it; each updateContentsList call replaces it with a new
     * latch.
     */
    private static CountDownLatch countDownLatch;

    /**
     * getCategoryName.
     *
     * @return String
     */
    @Override
    protected String getCategoryName(Context context) {
        return context.getString(R.string.category_new_release);
    }

    /**
     * getComponentName.
     *
     * @param context
     * @return
     */
    @Override
    protected ComponentName getComponentName(Context context) {
        return new ComponentName(context, EonkyoMusicWidgetProvider.class);
    }

    /**
     * getContentsList.
     *
     * @param context Context
     */
    @Override
    protected String[][] getContentsList(Context context) {
        ObmelioAPI api = new ObmelioAPI();
        // Blocks the caller until the write finishes, so the read on the next line sees the
        // refreshed data.
        updateContentsList(context, "Top", AWAIT_TIME);
        return api.viewDataWebService().getNewReleases(context, "Top");
    }

    /**
     * getNumberOfGrids.
     *
     * @return int
     */
    @Override
    protected int getNumberOfGrids() {
        // Ten cells, equal to GRID_ITEM_COUNT in EonkyoMusicWidgetService.
        return 10;
    }

    /**
     * getScreenName.
     *
     * @return String
     */
    @Override
    protected String getScreenName() {
        return SCREEN_NAME;
    }

    /**
     * getSectionTitle.
     *
     * @param context
     * @return String
     */
    @Override
    protected String getSectionTitle(Context context) {
        // Takes index 0 of the section_title array.
        return context.getResources()
                .getStringArray(R.array.section_title)[0];
    }

    /**
     * getViewType.
     *
     * @return int
     */
    @Override
    protected int getViewType() {
        // Returns the resource ID of the integer, not the value stored in that resource.
        return R.integer.view_type_card;
    }

    /**
     * getWidgetClickAction.
     *
     * @return String
     */
    @Override
    protected String getWidgetClickAction() {
        return ACTION_CARD_CLICKED_MUSIC;
    }

    /**
     * getWidgetGridView.
     *
     * @param packageName String
     * @param views       RemoteViews
     * @return RemoteViews
     */
    @Override
    protected RemoteViews getWidgetGridView(String packageName, RemoteViews views) {
        RemoteViews gridView = new RemoteViews(packageName, R.layout.widget_grid_view_music);
        // The grid is added into the widget_contents_frame of the views passed in, and that same
        // object is returned.
        views.addView(R.id.widget_contents_frame, gridView);

        return views;
    }

    /**
     * getWidgetHeader.
     *
     * @param packageName String
     * @return RemoteViews
     */
    @Override
    protected RemoteViews getWidgetHeader(String packageName) {
        RemoteViews widgetView = new RemoteViews(packageName, R.layout.widget_header_music);
        LOG.i("setWidgetHeaderMusic");
        return widgetView;
    }

    /**
     * getWidgetImageHeight.
     */
    @Override
    protected int getWidgetImageHeight(Context context) {
        // getDimension returns pixels as a float, and the cast truncates it, for example 95.7
        // becomes 95.
        return (int) context.getResources().getDimension(R.dimen.thumbnail_size);
    }

    /**
     * getWidgetImageHeightCache. (Fixed value : 190)
     */
    @Override
    protected int getWidgetImageHeightCache(Context context) {
        // Always 190, whatever the screen density.
        return CACHE_WIDGET_IMAGE_HEIGHT;
    }

    /**
     * getWidgetImageMemoryCache.
     *
     * @param key String
     * @return Bitmap
     */
    @Override
    protected Bitmap getWidgetImageMemoryCache(String key) {
        return MemoryCacheManager.memoryCache.get(key);
    }

    /**
     * getWidgetImageWidth.
     */
    @Override
    protected int getWidgetImageWidth(Context context) {
        return (int) context.getResources().getDimension(R.dimen.thumbnail_size);
    }

    /**
     * getWidgetImageWidthCache. (Fixed value : 190)
     */
    @Override
    protected int getWidgetImageWidthCache(Context context) {
        return CACHE_WIDGET_IMAGE_WIDTH;
    }

    /**
     * getWidgetLogo.
     *
     * @param context Context
     * @return Bitmap
     */
    @Override
    protected Bitmap getWidgetLogo(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.eonkyo_logo_widget);
    }

    /**
     * getWidgetServiceClass.
     *
     * @return Class
     */
    @Override
    protected Class<?> getWidgetServiceClass() {
        LOG.i("getWidgetServiceClass Music");
        return EonkyoMusicWidgetService.class;
    }

    /**
     * onDisabled.
     *
     * @param context Context
     */
    @Override
    public void onDisabled(Context context) {
        // Evicts every entry in the shared cache, including images stored by the other widget
        // classes.
        MemoryCacheManager.memoryCache.evictAll();
    }

    /**
     * putWidgetImageMemoryCache.
     *
     * @param key    String
     * @param bitmap Bitmap
     */
    @Override
    protected void putWidgetImageMemoryCache(String key, Bitmap bitmap) {
        MemoryCacheManager.memoryCache.put(key, bitmap);
    }

    /**
     * updateContentsList.
     */
    @Override
    protected void updateContentsList(final Context context, final String genre, final int awaitTime) {
        // A fresh latch with count 1. The calling thread waits with no timeout until the worker
        // counts down. The worker counts down even if writeNewReleases throws.
        countDownLatch = new CountDownLatch(1);
        // The write runs on a plain thread while the calling thread blocks in await below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ObmelioAPI api = new ObmelioAPI();
                    api.viewDataWebService()
                            .writeNewReleases(context, genre, awaitTime);
                } finally {
                    // Without this countDown in finally, an exception in the write would leave the
                    // caller waiting forever.
                    countDownLatch.countDown();
                }
            }
        }).start();
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            LOG.e("InterruptedException");
        }
    }
}
