/*
 * Places the two recommendation widgets through Robolectric's AppWidgetManager shadow and the
 * broadcasts that update them. It then checks what the home screen shows and what a card tap
 * opens. place binds an id and sends a broadcast. click imitates the launcher's click on a
 * collection item using the widget service's factory, then runs the WidgetAnalytics activity the
 * click starts, which opens the link. The ja-rJP qualifier gives content; the test without it sees
 * the not-supported message.
 */
package com.garteto.obmelio.recommend.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.garteto.obmelio.recommend.R;
import com.garteto.obmelio.recommend.analytics.WidgetAnalytics;
import com.garteto.obmelio.recommend.eonkyo.EonkyoActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obmelio.host.HostDevice;
import com.obmelio.host.LoopbackServer;
import com.obmelio.host.ViewDataWebService;
import com.obmelio.ru.musicplayer.analytics.AbsAppAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The two recommendation widgets on the home screen, updated as the system asks them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecommendWidgetTest {
    private Application mApp;
    private ShadowAppWidgetManager mWidgets;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        LoopbackServer.start();
        ViewDataWebService.register();
        // A user who agreed to analytics, as the app reads it at its start.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("key_setting_etc_analytics_enabled", true).commit();
        AbsAppAnalytics.analyticsInstance(mApp).changeLogEventCollectionEnabled();
        FirebaseAnalytics.getInstance(mApp).resetAnalyticsData();
        // The shadow binds widget ids and hands back the view each update puts on the home screen.
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void musicWidgetShowsNewReleasesAndACardClickOpensItsPage() throws Exception {
        // An update broadcast addressed to the provider with this one id, as the system sends it.
        View widget = place(EonkyoMusicWidgetProvider.class, 7, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertEquals("New releases", ((TextView) widget.findViewById(R.id.category)).getText().toString());
        GridView grid = widget.findViewById(R.id.widget_list);
        // The grid holds all ten new releases.
        assertEquals(10, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("The Cedar Trio", ((TextView) cell.findViewById(R.id.artist_name)).getText().toString());
        // The album art of the second cell must be the colour of that album's jacket image.
        assertEquals(0xFF28A03C, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.album_art)).getDrawable())
                .getBitmap().getPixel(0, 0));

        Intent opened = click(grid, 1, EonkyoMusicWidgetService.class);
        // Tapping the second cell opens its album page with the referrer appended.
        assertEquals("https://music.example/album/1002?utm_source=usefulapp&utm_medium=app", opened.getDataString());
        Bundle event = event("recommend_e_obmelio_music_select_content");
        assertEquals("Paper Moon Sessions", event.getString("recommend_title"));
        assertEquals("EonkyoWidget", event.getString("recommend_screen_name"));
        // Position 1 is logged as ranking 2, which is the position plus one.
        assertEquals(2, event.getInt("recommend_ranking"));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void directWidgetUpdatesAtBootWithThePickups() throws Exception {
        // The boot broadcast names no widget ids, yet the direct widget still updates every id
        // that is bound to it.
        View widget = place(ObmelioDirectWidgetProvider.class, 8, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("Pickup", ((TextView) widget.findViewById(R.id.category)).getText().toString());
        GridView grid = widget.findViewById(R.id.widget_list);
        // The pickup widget feed gives four items, one per cell.
        assertEquals(4, grid.getAdapter().getCount());

        Intent opened = click(grid, 2, ObmelioDirectWidgetService.class);
        assertEquals("https://shop.example/pickup/23?utm_source=usefulapp&utm_medium=app", opened.getDataString());
        Bundle event = event("recommend_obmelio_direct_select_content");
        assertEquals("pickup", event.getString("recommend_category"));
        // Position 2 is logged as ranking 3.
        assertEquals(3, event.getInt("recommend_ranking"));
    }

    @Test
    public void outsideJapanTheWidgetSaysItIsNotSupportedAndOpensTheScreen() throws Exception {
        // A custom update action with no ids. Without the Japanese locale, the widget shows its
        // message instead of content.
        View widget = place(EonkyoMusicWidgetProvider.class, 9,
                new Intent("com.garteto.obmelio.recommend.action.WIDGET_UPDATE"));
        assertEquals("This widget shows content only in Japan.",
                ((TextView) widget.findViewById(R.id.message)).getText().toString());
        // The category title is left empty in this state.
        assertEquals("", ((TextView) widget.findViewById(R.id.category)).getText().toString());
        // The not-supported area opens the recommendations screen.
        widget.findViewById(R.id.not_supported_listener).performClick();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(EonkyoActivity.class.getName(), started.getComponent().getClassName());
    }

    private Bundle event(String name) {
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(mApp).getLoggedEvents()) {
            if (event.first.equals(name)) return event.second;
        }
        throw new AssertionError("no event " + name);
    }

    /** Binds the widget id to the provider, sends the system's broadcast and returns the widget. */
    private View place(Class<?> provider, int id, Intent broadcast) throws Exception {
        ComponentName component = new ComponentName(mApp, provider);
        mWidgets.bindAppWidgetId(id, component);
        // Only the standard update action gets a target component and ids here. The other
        // broadcasts go out as given and rely on the providers picking them up.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(broadcast.getAction())) {
            broadcast.setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        }
        mApp.sendBroadcast(broadcast);
        // Updates may arrive after background work, so this polls until the shadow holds a view
        // for the id.
        HostDevice.runUntil(() -> mWidgets.getViewFor(id) != null, 5000);
        View widget = mWidgets.getViewFor(id);
        assertNotNull(widget);
        return widget;
    }

    /**
     * Clicks a card as the home screen does: the cell the service made for the position, marked as
     * a collection item, fills the grid's click template. Returns what WidgetAnalytics opens.
     */
    private Intent click(GridView grid, int position, Class<? extends RemoteViewsService> service) throws Exception {
        // Measuring and laying out the grid creates its child cells; without this getChildAt gives
        // null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 800, 800);
        Intent bind = new Intent(mApp, service);
        // Builds and creates the widget's own service and asks it for the factory that makes each
        // cell's RemoteViews.
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(service, bind).create().get().onGetViewFactory(bind);
        factory.onCreate();
        RemoteViews item = factory.getViewAt(position);
        // addFlags is not public, so it is called by reflection. With the collection-child flag,
        // the cell's click fills in the grid's click template instead of firing on its own.
        ReflectionHelpers.callInstanceMethod(item, "addFlags",
                ReflectionHelpers.ClassParameter.from(int.class, 2 /* FLAG_WIDGET_IS_COLLECTION_CHILD */));
        View cell = grid.getChildAt(position);
        // Applies the service's cell views, including its fill-in intent, onto the grid's real
        // cell.
        item.reapply(mApp, cell);
        grid.performItemClick(cell, position, position);
        // Gives the click's pending intent 100 to start the activity.
        HostDevice.runUntil(() -> false, 100);

        Intent analytics = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WidgetAnalytics.class.getName(), analytics.getComponent().getClassName());
        // WidgetAnalytics logs the event, starts the link and finishes during setup, so it is
        // already finishing here.
        Activity activity = Robolectric.buildActivity(WidgetAnalytics.class, analytics).setup().get();
        assertTrue(activity.isFinishing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened;
    }
}
