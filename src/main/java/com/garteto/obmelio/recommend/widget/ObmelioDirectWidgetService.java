/*
 * Supplies the hooks WidgetServiceBase uses to build pickup items. These are the content list,
 * item layout, model-dependent image size, cache access and fill-in intent extras. getContentsList
 * reads getPickupWidget directly and relies on the provider's blocking writePickupWidget to have
 * refreshed the data. Width and height come from the reborn or gemini dimensions, depending on
 * checkModelTypeReborn for Build.MODEL, the same choice the provider makes. Images go into the
 * static MemoryCacheManager.memoryCache shared with the music widget.
 */
package com.garteto.obmelio.recommend.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.garteto.obmelio.api.ObmelioAPI;
import com.garteto.obmelio.recommend.CardItem;
import com.garteto.obmelio.recommend.MemoryCacheManager;
import com.garteto.obmelio.recommend.R;

/**
 * ObmelioDirectWidgetService.
 *
 */
public class ObmelioDirectWidgetService extends WidgetServiceBase {

    /**
     * Must stay equal to getNumberOfGrids in ObmelioDirectWidgetProvider.
     */
    private static final int GRID_ITEM_COUNT = 4;

    /**
     * getCategoryName.
     *
     * @param context
     * @return
     */
    @Override
    protected String getCategoryName(Context context) {
        // The same category string as ObmelioDirectWidgetProvider.getCategoryName.
        return context.getString(R.string.category_pickup);
    }

    /**
     * getContentsList.
     *
     * @param context Context
     * @return String[][]
     */
    @Override
    protected String[][] getContentsList(Context context) {
        // Reads only and never writes, so items reflect the provider's last writePickupWidget.
        return new ObmelioAPI().parseContentsList().getPickupWidget(context);
    }

    /**
     * getGridItemCount.
     *
     * @return int
     */
    @Override
    protected int getGridItemCount() {
        // Four cells, equal to the provider's getNumberOfGrids.
        return GRID_ITEM_COUNT;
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
     * getWidgetImageHeight.
     *
     * @param context
     * @return int
     */
    @Override
    protected int getWidgetImageHeight(Context context) {
        ObmelioAPI api = new ObmelioAPI();
        // A new ObmelioAPI and model check on each call, matching the provider's height choice.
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
        // The same shared cache the provider and the music widget classes use.
        return MemoryCacheManager.memoryCache.get(key);
    }

    /**
     * getWidgetImageWidth.
     *
     * @param context
     * @return int
     */
    @Override
    protected int getWidgetImageWidth(Context context) {
        ObmelioAPI api = new ObmelioAPI();
        // A model reported as reborn takes widget_pickup_width_reborn, any other takes the gemini
        // width.
        boolean isNewModel = api.buildInformation().checkModelTypeReborn(android.os.Build.MODEL);

        if (isNewModel) {
            return (int) context.getResources().getDimension(R.dimen.widget_pickup_width_reborn);
        } else {
            return (int) context.getResources().getDimension(R.dimen.widget_pickup_width_gemini);
        }
    }

    /**
     * getWidgetIntentExtra.
     *
     * @param fillIntent Intent
     * @param item       CardItem
     * @return Intent
     */
    @Override
    protected Intent getWidgetIntentExtra(Intent fillIntent, CardItem item) {
        // TITLE and SUB_TITLE are a single space instead of the item's values, and EVENT_FROM 2
        // marks the pickup widget where the music service sends 1.
        return fillIntent
                .putExtra(".intent.extra.BROWSE_URL", item.getLinkUrl())
                .putExtra(".intent.extra.EVENT_FROM", 2)
                .putExtra(".intent.extra.CATEGORY", item.getAnalyticsCategory())
                .putExtra(".intent.extra.TITLE", " ")
                .putExtra(".intent.extra.SUB_TITLE", " ")
                .putExtra(".intent.extra.DISPLAY_NUMBER", item.getListNo());
    }

    /**
     * getWidgetItem.
     *
     * @param packageName String
     * @return RemoteViews
     */
    @Override
    protected RemoteViews getWidgetItem(String packageName) {
        // The packageName argument is not used; the service's own package name is passed instead.
        return new RemoteViews(getPackageName(), R.layout.widget_item_pickup);
    }

    /**
     * putWidgetImageMemoryCache.
     *
     * @param key    String
     * @param bitmap Bitmap
     */
    @Override
    protected void putWidgetImageMemoryCache(String key, Bitmap bitmap) {
        // Stored items can be evicted by either provider's onDisabled, because the cache is
        // shared.
        MemoryCacheManager.memoryCache.put(key, bitmap);
    }
}
