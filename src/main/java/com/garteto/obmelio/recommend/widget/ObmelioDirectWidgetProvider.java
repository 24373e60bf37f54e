/*
 * Supplies the hooks WidgetProviderBase calls for the pickup widget: header and grid layouts,
 * logo, section title, click action, service class, image sizes and image cache access.
 * getContentsList runs writePickupWidget on a separate thread, blocks until it finishes, then
 * reads the result with getPickupWidget. Every image-size hook builds a new ObmelioAPI and checks
 * Build.MODEL with checkModelTypeReborn to choose between the reborn and gemini dimensions.
 * Display and cache sizes come from the same dimensions, so cached images are the displayed size.
 * Images go into the static MemoryCacheManager.memoryCache, which is shared with the music widget,
 * and onDisabled evicts all of it.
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
 * ObmelioDirectWidget.
 *
 */
public class ObmelioDirectWidgetProvider extends WidgetProviderBase {

    /**
     * Returned by getScreenName.
     */
    private static final String SCREEN_NAME = "ObmelioDirectWidget";
    /**
     * Returned by getWidgetClickAction; package-private so classes in this package can match
     * against it.
     */
    static final String ACTION_CARD_CLICKED_PICKUP = "com.garteto.obmelio.recommend.widget.action.CARD_CLICKED_PICKUP";
    /**
     * Passed as awaitTime to updateContentsList, but the worker there calls writePickupWidget with
     * only the context.
     */
    private static final int AWAIT_TIME = 3000;

    /**
     * Static and shared by every instance; each updateContentsList call replaces it.
     */
    private static CountDownLatch countDownLatch;

    /**
     * getCategoryName.
     *
     * @return String
     */
    @Override
    protected String getCategoryName(Context context) {
        return context.getString(R.string.category_pickup);
    }

    /**
     * getComponentName.
     *
     * @param context
     * @return
     */
    @Override
    protected ComponentName getComponentName(Context context) {
        return new ComponentName(context, ObmelioDirectWidgetProvider.class);
    }

    /**
     * getContentsList.
     *
     * @param context Context
     */
    @Override
    protected String[][] getContentsList(Context context) {
        ObmelioAPI api = new ObmelioAPI();
        // The empty genre and the await time are not used by the worker, which calls
        // writePickupWidget(context).
        updateContentsList(context, "", AWAIT_TIME);
        // Runs only after the blocking write above has returned.
        return api.parseContentsList().getPickupWidget(context);
    }

    /**
     * getNumberOfGrids.
     *
     * @return int
     */
    @Override
    protected int getNumberOfGrids() {
        // Must stay equal to GRID_ITEM_COUNT in ObmelioDirectWidgetService.
        return 4;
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
        // A single string resource, unlike the music widget, which indexes into the section_title
        // array.
        return context.getResources().getString(R.string.direct_pickup);
    }

    /**
     * getViewType.
     *
     * @return int
     */
    @Override
    protected int getViewType() {
        // Returns the resource ID of the integer, not its stored value.
        return R.integer.view_type_list_pickup;
    }

    /**
     * getWidgetClickAction.
     *
     * @return String
     */
    @Override
    protected String getWidgetClickAction() {
        return ACTION_CARD_CLICKED_PICKUP;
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
        RemoteViews gridView = new RemoteViews(packageName, R.layout.widget_grid_view_pickup);
        // Adds the pickup grid into widget_contents_frame and returns the same views object that
        // was passed in.
        views.addView(R.id.widget_contents_frame, gridView);

        return views;
    }

    /**
     * getWidgetHeader.
     *
     * @param packageName
     * @return RemoteViews
     */
    @Override
    protected RemoteViews getWidgetHeader(String packageName) {
        // Uses the direct header layout in place of the music one.
        RemoteViews widgetView = new RemoteViews(packageName, R.layout.widget_header_direct);
        LOG.i("setWidgetHeader Direct");
        return widgetView;
    }

    /**
     * getWidgetImageHeight.
     *
     * @param context Context
     * @return int
     */
    @Override
    protected int getWidgetImageHeight(Context context) {
        ObmelioAPI api = new ObmelioAPI();
        // Checked on every call, so each size hook makes its own ObmelioAPI and model lookup.
        boolean isNewModel = api.buildInformation().checkModelTypeReborn(android.os.Build.MODEL);

        // A model reported as reborn takes widget_pickup_height_reborn; any other model takes the
        // gemini height.
        if (isNewModel) {
            return (int) context.getResources().getDimension(R.dimen.widget_pickup_height_reborn);
        } else {
            return (int) context.getResources().getDimension(R.dimen.widget_pickup_height_gemini);
        }
    }

    /**
     * getWidgetImageHeightCache.
     *
     * @param context Context
     * @return int
     */
    @Override
    protected int getWidgetImageHeightCache(Context context) {
        // Uses the same dimensions as the display height, unlike the music widget, which caches at
        // a fixed 190.
        ObmelioAPI api = new ObmelioAPI();
        boolean isNewModel = api.buildInformation().checkModelTypeReborn(android.os.Build.MODEL);

        if (isNewModel) {
            return (int) context.getResources().getDimension(R.dimen.widget_pickup_height_reborn);
        } else {
            return (int) context.getResources().getDimension(R.dimen.widget_pickup_height_gemini);
        }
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
     *
     * @param context Context
     * @return int
     */
    @Override
    protected int getWidgetImageWidth(Context context) {
        ObmelioAPI api = new ObmelioAPI();
        // Same model check as the height hooks, so width and height always come from the same
        // family of dimensions.
        boolean isNewModel = api.buildInformation().checkModelTypeReborn(android.os.Build.MODEL);

        if (isNewModel) {
            return (int) context.getResources().getDimension(R.dimen.widget_pickup_width_reborn);
        } else {
            return (int) context.getResources().getDimension(R.dimen.widget_pickup_width_gemini);
        }
    }

    /**
     * getWidgetImageWidthCache.
     *
     * @param context Context
     * @return int
     */
    @Override
    protected int getWidgetImageWidthCache(Context context) {
        // The cached width equals the displayed width for the same model.
        ObmelioAPI api = new ObmelioAPI();
        boolean isNewModel = api.buildInformation().checkModelTypeReborn(android.os.Build.MODEL);

        if (isNewModel) {
            return (int) context.getResources().getDimension(R.dimen.widget_pickup_width_reborn);
        } else {
            return (int) context.getResources().getDimension(R.dimen.widget_pickup_width_gemini);
        }
    }

    /**
     * getWidgetLogo.
     *
     * @param context Context
     * @return Bitmap
     */
    @Override
    protected Bitmap getWidgetLogo(Context context) {
        // Decoded from resources on every call, with no caching.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.obmelio_direct_logo_widget);
    }

    /**
     * getWidgetServiceClass.
     *
     * @return Class
     */
    @Override
    protected Class<?> getWidgetServiceClass() {
        LOG.i("getWidgetServiceClass Direct");
        // The service whose GRID_ITEM_COUNT must equal getNumberOfGrids.
        return ObmelioDirectWidgetService.class;
    }

    /**
     * onDisabled.
     *
     * @param context Context
     */
    @Override
    public void onDisabled(Context context) {
        // Evicts the whole shared cache, including the music widget's images.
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
        // The key is the caller's choice; the same key space is shared with the music widget.
        MemoryCacheManager.memoryCache.put(key, bitmap);
    }

    /**
     * updateContentsList.
     */
    @Override
    protected void updateContentsList(final Context context, final String genre, final int awaitTime) {
        // A fresh latch with count 1, awaited with no timeout. countDown runs in a finally
        // block, so await returns even if writePickupWidget throws.
        countDownLatch = new CountDownLatch(1);
        // The write runs on a plain thread while the caller blocks in await below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ObmelioAPI api = new ObmelioAPI();
                    // Receives only the context; the genre and awaitTime arguments are not used.
                    api.parseContentsList().writePickupWidget(context);
                } finally {
                    countDownLatch.countDown();
                }
            }
        }).start();
        try {
            // Waits with no timeout until the worker counts down.
            countDownLatch.await();
        } catch (InterruptedException e) {
            // If interrupted, the error is logged and the method returns early, so getContentsList
            // reads whatever data is already stored.
            e.printStackTrace();
            LOG.e("InterruptedException");
        }
    }
}
