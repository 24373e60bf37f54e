/*
 * Supplies the hooks WidgetServiceBase uses to build the new-release grid items. These are the
 * content list, item layout, image size, cache access and the extras put on each item's fill-in
 * intent. getContentsList reads getNewReleases for "Top" without refreshing first, so it shows
 * whatever the provider's last writeNewReleases stored. Its 10 items and 190 by 190 images line up
 * with the constants in EonkyoMusicWidgetProvider, and images go into the same static
 * MemoryCacheManager.memoryCache.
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
 * EonkyoMusicWidgetService.
 *
 */
public class EonkyoMusicWidgetService extends WidgetServiceBase {

    /**
     * Matches getNumberOfGrids in EonkyoMusicWidgetProvider, which also returns 10.
     */
    private static final int GRID_ITEM_COUNT = 10;
    /**
     * 190 by 190, the same as the provider's cached-image width and height.
     */
    private static final int WIDGET_IMAGE_WIDTH = 190;
    private static final int WIDGET_IMAGE_HEIGHT = 190;

    /**
     * getCategoryName.
     *
     * @param context
     * @return
     */
    @Override
    protected String getCategoryName(Context context) {
        return context.getString(R.string.category_new_release);
    }

    /**
     * getContentsList.
     *
     * @param context Context
     * @return String[][]
     */
    @Override
    protected String[][] getContentsList(Context context) {
        ObmelioAPI api = new ObmelioAPI();
        return api.viewDataWebService().getNewReleases(context, "Top");
    }

    /**
     * getGridItemCount.
     *
     * @return int
     */
    @Override
    protected int getGridItemCount() {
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
        return R.integer.view_type_card;
    }

    /**
     * getWidgetImageHeight.
     *
     * @param context
     * @return int
     */
    @Override
    protected int getWidgetImageHeight(Context context) {
        return WIDGET_IMAGE_HEIGHT;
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
     * @param context
     * @return int
     */
    @Override
    protected int getWidgetImageWidth(Context context) {
        return WIDGET_IMAGE_WIDTH;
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
        // EVENT_FROM is 1 here and 2 in ObmelioDirectWidgetService, which tells the two widgets
        // apart, and DISPLAY_NUMBER is the raw listNo with no offset added.
        return fillIntent
                .putExtra(".intent.extra.BROWSE_URL", item.getLinkUrl())
                .putExtra(".intent.extra.EVENT_FROM", 1)
                .putExtra(".intent.extra.CATEGORY", item.getAnalyticsCategory())
                .putExtra(".intent.extra.TITLE", item.getTitle())
                .putExtra(".intent.extra.SUB_TITLE", item.getSubTitle())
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
        return new RemoteViews(getPackageName(), R.layout.widget_item_card);
    }

    /**
     * putWidgetImageMemoryCache.
     *
     * @param key    String
     * @param bitmap Bitmap
     */
    @Override
    protected void putWidgetImageMemoryCache(String key, Bitmap bitmap) {
        // Writes into the same cache the provider reads from and evicts in onDisabled.
        MemoryCacheManager.memoryCache.put(key, bitmap);
    }
}
