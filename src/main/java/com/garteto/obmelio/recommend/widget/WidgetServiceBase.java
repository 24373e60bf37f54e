/*
 * Supplies the rows of an app widget's list through a RemoteViewsService whose factory builds one
 * RemoteViews per position from contents data the subclass provides. For each row it rebuilds the
 * card list, takes the card at the requested position, and fills its image from the subclass
 * memory cache, downloading and caching the image first when it is missing. The static obmelioAPI
 * is set in the factory's onCreate and read by the download callable only when it runs, so
 * onCreate must come before any getViewAt. Row clicks are passed on as fill-in intents built by
 * the subclass.
 */
package com.garteto.obmelio.recommend.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garteto.obmelio.api.ObmelioAPI;
import com.garteto.obmelio.recommend.CardItem;
import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.LoadBitmap;
import com.garteto.obmelio.recommend.R;
import com.garteto.obmelio.recommend.RecommendUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class WidgetServiceBase extends RemoteViewsService {

    /**
     * Static, so every subclass and factory in the process shares one ObmelioAPI, and each factory
     * onCreate replaces it.
     */
    private static ObmelioAPI obmelioAPI;
    abstract RemoteViews getWidgetItem(String packageName);
    abstract String[][] getContentsList(Context context);
    abstract Intent getWidgetIntentExtra(Intent intent, CardItem albumCardItem);
    abstract int getViewType();
    abstract int getGridItemCount();
    abstract String getCategoryName(Context context);
    abstract int getWidgetImageWidth(Context context);
    abstract int getWidgetImageHeight(Context context);
    abstract void putWidgetImageMemoryCache(String imageUrl, Bitmap getWidgetCardImage);
    abstract Bitmap getWidgetImageMemoryCache(String imageUrl);

    /**
     * Serves both as the download timeout given to getBitmapImage and as the executor termination
     * wait, in milliseconds.
     */
    private static final int AWAIT_TIME = 3000;

    private class WidgetImageCallable implements Callable<Bitmap> {

        Context context;
        String url;

        WidgetImageCallable(Context context, String targetUrl) {
            this.context = context;
            this.url = targetUrl;
        }

        public Bitmap call() {
            return obmelioAPI.downloadImageFile().getBitmapImage(this.url, AWAIT_TIME);
        }
    }

    /**
     * Blocks the caller on future.get() until the download ends, then shuts the executor down and
     * forces it down if it has not stopped within AWAIT_TIME. A null bitmap or an exception leaves
     * the cache unchanged.
     */
    protected void getWidgetImage( Context context,  String imageUrl) {
        Callable<Bitmap> callable = new WidgetImageCallable(context, imageUrl);
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<Bitmap> future = service.submit(callable);
        try {
            Bitmap widgetBitmapImage = future.get();
            service.shutdown();
            if (!service.awaitTermination(AWAIT_TIME, TimeUnit.MILLISECONDS)) {
                service.shutdownNow();
                future.cancel(true);
            }
            // Resized to the subclass widget size before caching, so later cache reads get the
            // display-sized bitmap.
            if (widgetBitmapImage != null) {
                Bitmap dispBitmap = LoadBitmap.compressBitmapImage(widgetBitmapImage, getWidgetImageWidth(context), getWidgetImageHeight(context), 1.0f);
                putWidgetImageMemoryCache(imageUrl, dispBitmap);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            LOG.e("InterruptedException" + e);
            service.shutdownNow();
        } catch (ExecutionException e) {
            e.printStackTrace();
            LOG.e("ExecutionException" + e);
            service.shutdownNow();
        }
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call returns a new factory, and the intent, including its widget id extra, is not
        // passed on.
        return new WidgetFactory();
    }

    private class WidgetFactory implements RemoteViewsFactory {

        @Override
        public void onCreate() {
            obmelioAPI = new ObmelioAPI();
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            return getGridItemCount();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            String packageName = getPackageName();
            Context context = getApplicationContext();
            ArrayList<CardItem> cardItems = new ArrayList<>();
            RemoteViews remoteView = getWidgetItem(packageName);
            String[][] contentsList = getContentsList(context);

            if(contentsList != null) {
                String categoryName = getCategoryName(context);
                int viewType = getViewType();
                // The whole list is rebuilt for every position: with 10 rows and position 3, all
                // 10 cards are built and only the fourth is used.
                for(int i=0; i<contentsList.length;i++) {
                    CardItem cardItem = RecommendUtil.setContentsCardItem(contentsList, i, viewType, categoryName );
                    cardItems.add(cardItem);
                }
            }

            // A null contents list or one with no entry at this position falls back to
            // getLoadingView, which returns null.
            if (cardItems.size() <= position) {
                return getLoadingView();
            }

            final CardItem cardItem = cardItems.get(position);

            String albumImageUrl = cardItem.getImageUrl();
            Bitmap imageBitmap = getWidgetImageMemoryCache(albumImageUrl);
            // On a cache miss the download runs synchronously and the cache is read again; if the
            // download failed, the lookup is still null and the image view is given null.
            if (imageBitmap == null) {
                getWidgetImage(context, albumImageUrl);
                imageBitmap = getWidgetImageMemoryCache(albumImageUrl);
            }
            remoteView.setImageViewBitmap(R.id.album_art, imageBitmap);

            // The subtitle is set only when non-null, so otherwise the text from the item layout
            // stays.
            if(cardItem.getSubTitle() != null) {
                remoteView.setTextViewText(R.id.artist_name, cardItem.getSubTitle());
            }

            final Intent intent = new Intent();
            // The subclass fills in the click extras, which Android merges into the list's pending
            // intent template when the row is tapped.
            Intent fillInIntent = getWidgetIntentExtra(intent, cardItem);
            remoteView.setOnClickFillInIntent(R.id.card_item_listener, fillInIntent);

            return remoteView;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, matching hasStableIds returning true.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Left empty because getViewAt reloads the contents list on every call.
         */
        @Override
        public void onDataSetChanged() {
        }
    }
}
