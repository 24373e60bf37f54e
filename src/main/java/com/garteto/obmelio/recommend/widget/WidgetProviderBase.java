package com.garteto.obmelio.recommend.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.garteto.obmelio.api.ObmelioAPI;
import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.LoadBitmap;
import com.garteto.obmelio.recommend.R;
import com.garteto.obmelio.recommend.RecommendUtil;
import com.garteto.obmelio.recommend.analytics.WidgetAnalytics;
import com.garteto.obmelio.recommend.eonkyo.EonkyoActivity;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Base for the recommendation widget providers. The subclass supplies the layouts, the content
 * list, the image sizes and the image cache, and this class builds and pushes the RemoteViews.
 */
public abstract class WidgetProviderBase extends AppWidgetProvider {

    private static final String TAG = WidgetProviderBase.class.getSimpleName();
    /** Action for Widget Manual Update */
    static final String ACTION_WIDGET_UPDATE = "com.garteto.obmelio.recommend.action.WIDGET_UPDATE";

    /**
     * These fields are static, so every provider subclass shares one preferences handle and one
     * ObmelioAPI. onUpdate replaces both each time it runs, and onReceive only fills them in when
     * they are null.
     */
    private static SharedPreferences sharedPreferences;
    private static ObmelioAPI obmelioAPI;

    /**
     * ScreenName
     * @return screen name
     */
    abstract String getScreenName();

    /**
     * ComponentName
     * @param context context
     * @return ComponentName
     */
    abstract ComponentName getComponentName(Context context);

    /**
     * WidgetGridView
     * @param packageName packageName
     * @return GridView RemoteViews
     */
    abstract RemoteViews getWidgetGridView(String packageName, RemoteViews remoteView);

    /**
     * GridItemCount
     * @return GridItem count
     */
    abstract int getNumberOfGrids();

    /**
     * ViewType
     * @return Screen type
     */
    abstract int getViewType();

    /**
     * WidgetHeader
     * @param packageName packageName
     * @return Top of widget setting
     */
    abstract RemoteViews getWidgetHeader(String packageName);

    /**
     * WidgetLogo
     * @param context context
     * @return Widget Logo
     */
    abstract Bitmap getWidgetLogo(Context context);

    /**
     * WidgetClickAction
     * @return WidgetClickAction
     */
    abstract String getWidgetClickAction();

    /**
     * WidgetServiceClass
     * @return Service ServiceClass
     */
    abstract Class<?> getWidgetServiceClass();
    abstract String getCategoryName(Context context);
    abstract String[][] getContentsList(Context context);
    abstract int getWidgetImageWidth(Context context);
    abstract int getWidgetImageHeight(Context context);
    abstract int getWidgetImageWidthCache(Context context);
    abstract int getWidgetImageHeightCache(Context context);
    abstract String getSectionTitle(Context context);
    abstract Bitmap getWidgetImageMemoryCache(String imageUrl);
    abstract void putWidgetImageMemoryCache(String imageUrl, Bitmap bitmapImage);
    abstract void updateContentsList(Context context, String fileName , int viewType);

    /**
     * Copy an image from the memory cache into the widget image cache
     * @param imageUrl imageURL
     */
    private void copyWidgetCacheAlbumArt(Context context, String imageUrl) {
        // The widget cache is filled only from the shared LoadBitmap cache, so saveCacheAlbumArt
        // must run first. It is reduced to the "Cache" width and height, and a URL already present
        // is never replaced.
        if (getWidgetImageMemoryCache(imageUrl) == null) {
            Bitmap cacheBitmap = LoadBitmap.getBitmapFromMemoryCache(imageUrl);
            if (cacheBitmap != null) {
                Bitmap dispBitmap = LoadBitmap.compressBitmapImage(cacheBitmap, getWidgetImageWidthCache(context), getWidgetImageHeightCache(context), 1.0f);
                putWidgetImageMemoryCache(imageUrl,dispBitmap);
            }
        }
    }

    /**
     * Download an image and save it to the memory cache
     * @param imageUrl imageURL
     */
    private void saveCacheAlbumArt(Context context,String imageUrl) {
        if (LoadBitmap.getBitmapFromMemoryCache(imageUrl) == null) {
            Callable<Bitmap> callable = new AlbumArtCallable(context, imageUrl);
            ExecutorService service = Executors.newSingleThreadExecutor();
            Future<Bitmap> future = service.submit(callable);
            try {
                // This blocks the calling thread until the download finishes. With several grid
                // items missing from the cache, updateAppWidget waits for each download in turn.
                // AWAIT_TIME is 3000 ms, which is passed to getBitmapImage.
                Bitmap getWidgetCardImage = future.get();
                service.shutdown();
                if (!service.awaitTermination(AWAIT_TIME, TimeUnit.MILLISECONDS)) {
                    service.shutdownNow();
                    future.cancel(true);
                }
                // A null download leaves both caches empty for this URL. The next update tries
                // again.
                if (getWidgetCardImage != null) {
                    // The shared cache holds the image at getWidgetImageWidth/Height, not the
                    // smaller widget-cache size.
                    Bitmap dispBitmap = LoadBitmap.compressBitmapImage(getWidgetCardImage, getWidgetImageWidth(context), getWidgetImageHeight(context), 1.0f);
                    LoadBitmap.addBitmapToMemoryCache(imageUrl, dispBitmap);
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
    }

    private static final int AWAIT_TIME = 3000;

    private class AlbumArtCallable implements Callable<Bitmap> {

        Context context;
        String url;

        AlbumArtCallable(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        /**
         * This reads the static obmelioAPI when the download runs, not when the callable is built.
         * onReceive or onUpdate must have set it first.
         */
        public Bitmap call() {
            return obmelioAPI.downloadImageFile().getBitmapImage(this.url, AWAIT_TIME);
        }
    }

    /**
     * Region determination and area-dependent update
     * @param context context
     * @param packageName packageName
     * @param rv RemoteViews
     * @param appWidgetId Ordinal associated with the widget that is assigned by the system
     */
    private RemoteViews setRemoteViewsByArea(Context context, String packageName, RemoteViews rv, final int appWidgetId) {
        // Region determination, with the update limits to a specific country
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            rv = getWidgetGridView(packageName, rv);
        }else{
            String message_not_supported = context.getString(R.string.widget_not_supported_message);
            RemoteViews remoteViews_2 = new RemoteViews(packageName, R.layout.widget_not_supported_view);
            remoteViews_2.setTextViewText(R.id.message, message_not_supported);
            // This adds to the content frame and does not replace it. Callers clear
            // widget_contents_frame first, or repeated updates would stack the message.
            rv.addView(R.id.widget_contents_frame, remoteViews_2);
            // Pass the touch event that is done on the widget to the Widget Manager
            Intent intent = new Intent(context, EonkyoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // appWidgetId as the request code gives each widget its own PendingIntent. With flags
            // 0, an existing one with the same code and intent is reused.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);
            rv.setOnClickPendingIntent(R.id.not_supported_listener, pendingIntent);
        }
        return rv;
    }

    /**
     * Set the Top Area of Widget
     * @param context context
     * @param appWidgetId ordinal associated with widget 
     * @return RemoteViews
     */
    private RemoteViews setRemoteViewsHeader(Context context, final int appWidgetId) {
        // This is built fresh on each call and added to the header frame. updateAppWidget clears
        // that frame beforehand.
        RemoteViews remoteViews_1 = getWidgetHeader(context.getPackageName());
        // Pass the touch event that is done on the widget to the Widget Manager
        Intent intent = new Intent(context, EonkyoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);
        remoteViews_1.setOnClickPendingIntent(R.id.logo_image_listener, pendingIntent);

        // Country-specific processing when you get the top page is loaded
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            Bitmap widgetAlbumImage = getWidgetLogo(context);
            remoteViews_1.setImageViewBitmap(R.id.widget_logo,widgetAlbumImage);
            String topPageName = getSectionTitle(context);
            remoteViews_1.setTextViewText(R.id.category, topPageName);
        } else{
            Bitmap widgetAlbumImage = getWidgetLogo(context);
            remoteViews_1.setImageViewBitmap(R.id.widget_logo,widgetAlbumImage);
        }
        return remoteViews_1;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        super.onReceive(c, intent);
        if(sharedPreferences == null){
            sharedPreferences = c.getSharedPreferences(c.getString(R.string.filename), Context.MODE_PRIVATE);
        }

        String packageName = c.getPackageName();
        RemoteViews rv0 = new RemoteViews(packageName, R.layout.widget_base_layout);
        ComponentName componentName = getComponentName(c);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
        int[] appWidgetIds0 = appWidgetManager.getAppWidgetIds(componentName);

        // super.onReceive may already have run onUpdate, which sets obmelioAPI. This null check
        // covers the other actions, whose image downloads read obmelioAPI through AlbumArtCallable.
        if (obmelioAPI == null ) {
            obmelioAPI = new ObmelioAPI();
        }
        
        String intentAction = intent.getAction();
        LOG.i("IntentAction: "+ intentAction);
        if(intentAction != null) {
            switch (intentAction) {
                // Each pass replaces the previous adapter on rv0. updateAppWidget sets the adapter
                // again for each widget, so that per-widget call is the one that takes effect.
                case Intent.ACTION_USER_PRESENT:
                    LOG.i("ACTION_USER_PRESENT");
                    // When no widgets are placed, nothing is updated, and the network is not
                    // checked.
                    if (appWidgetIds0.length > 0) {
                        for (int appWidgetId : appWidgetIds0) {
                            final Class<?> serviceClass = getWidgetServiceClass();
                            Intent intentService = new Intent(c, serviceClass);
                            intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            rv0.setRemoteAdapter(R.id.widget_list, intentService);
                        }
                        updateWidgetIndication(c, appWidgetManager, appWidgetIds0, rv0);
                    }
                    break;

                case Intent.ACTION_BOOT_COMPLETED:
                    LOG.i("ACTION_BOOT_COMPLETED");
                    updateWidgetIndication(c, appWidgetManager, appWidgetIds0, rv0);
                    break;

                case ACTION_WIDGET_UPDATE:
                    LOG.i("ACTION_WIDGET_UPDATE");
                    updateWidgetIndication(c, appWidgetManager, appWidgetIds0, rv0);
                    break;

                case "com.garteto.obmelio.recommend.widget.action.CARD_CLICKED_PICKUP":
                case "com.garteto.obmelio.recommend.widget.action.CARD_CLICKED_MUSIC":
                    // A card click is forwarded only when the browse URL extra is present. Every
                    // extra of the incoming intent is copied to WidgetAnalytics along with the
                    // screen name.
                    String browseUrl = intent.getStringExtra(".intent.extra.BROWSE_URL");
                    LOG.i("ACTION_CARD_CLICKED URL: " + browseUrl);
                    if (browseUrl != null) {
                        Intent analyticsIntent = new Intent(c, WidgetAnalytics.class);
                        // NEW_TASK is required to start an activity from a receiver context.
                        analyticsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        analyticsIntent.putExtra(c.getString(R.string.key_screen_name), getScreenName());
                        analyticsIntent.putExtras(intent);
                        c.startActivity(analyticsIntent);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(c, appWidgetManager, appWidgetIds);
        // This always replaces the shared preferences and ObmelioAPI, even when onReceive already
        // created them.
        sharedPreferences = c.getSharedPreferences(c.getString(R.string.filename), Context.MODE_PRIVATE);
        obmelioAPI = new ObmelioAPI();

        String packageName = c.getPackageName();
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_base_layout);

        // Update each of the widgets with the remote adapter
        for (int appWidgetId : appWidgetIds) {
            if (rv != null) {
                // One RemoteViews is reused for every id, so the content frame is cleared on each
                // pass to keep earlier widgets' views from piling up.
                rv.removeAllViews(R.id.widget_contents_frame);
                rv = setRemoteViewsByArea(c, packageName, rv, appWidgetId);
                updateAppWidget(c, appWidgetManager, appWidgetId, rv);
            }
        }
    }

    /**
     * Widget update
     * @param context context
     * @param appWidgetManager AppWidgetManager
     * @param appWidgetId ordinal associated with widget 
     * @param remoteViews RemoteViews
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews) {
        String categoryName = getCategoryName(context);
        if (remoteViews != null){
            // Clear the header area
            remoteViews.removeAllViews(R.id.widget_header_frame);

            // Add a header area
            RemoteViews rv_1 = setRemoteViewsHeader(context, appWidgetId);
            if(rv_1 != null) {
                remoteViews.addView(R.id.widget_header_frame, rv_1);
            }

            // Cache the images of the grid items for the widget
            String[][] contentsList = getContentsList(context);
            if (contentsList != null) {
                int viewType = getViewType();
                int numberOfGrids = getNumberOfGrids();
                // The loop runs getNumberOfGrids times, not contentsList.length. Each image is
                // downloaded, if missing, before it is copied into the widget cache.
                for (int i = 0; i < numberOfGrids; i++) {
                    String albumImageUrl = RecommendUtil.setContentsCardItem(contentsList, i, viewType, categoryName).getImageUrl();
                    saveCacheAlbumArt(context, albumImageUrl);
                    copyWidgetCacheAlbumArt(context, albumImageUrl);
                }
            }

            final Class<?> serviceClass = getWidgetServiceClass();
            Intent intent = new Intent(context, serviceClass);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            remoteViews.setRemoteAdapter(R.id.widget_list, intent);
            // setPackage keeps the click broadcast inside this app. The service's per-item fill-in
            // intents are merged into this template.
            Intent listener = new Intent(getWidgetClickAction());
            listener.setPackage(context.getPackageName());
            // The request code is the widget id, so each widget gets its own template
            // PendingIntent.
            PendingIntent clickPi = PendingIntent.getBroadcast(context, appWidgetId, listener, 0);

            remoteViews.setPendingIntentTemplate(R.id.widget_list, clickPi);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    protected void updateWidgetIndication(Context c, AppWidgetManager appWidgetManager, int[] appWidgetIds, RemoteViews remoteViews) {
        // When offline, this returns before touching any widget, so the existing content stays on
        // screen.
        if (!RecommendUtil.checkConnectNetwork(c)) {
            LOG.w("Network is Off Line");
            return;
        }
        String packageName = c.getPackageName();
        if(appWidgetIds.length > 0){
            // Update each of the widgets with the remote adapter
            for (int appWidgetId : appWidgetIds) {
                if (remoteViews != null) {
                    remoteViews.removeAllViews(R.id.widget_contents_frame);
                }

                if (remoteViews == null) {
                    remoteViews = new RemoteViews(packageName, R.layout.widget_base_layout);
                }

                remoteViews = setRemoteViewsByArea(c, packageName, remoteViews, appWidgetId);
                updateAppWidget(c, appWidgetManager, appWidgetId, remoteViews);
                // This makes the host call the service factory again, so the list is rebuilt after
                // the adapter is reset.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
            }
        }
    }

    @Override
    public void onDisabled(Context c) {
        // Called when the last of its kind is erased from the host (home window)
    }

    @Override
    public void onEnabled(Context c) {
        // Called when it is first called on the host (home window)
    }

}
