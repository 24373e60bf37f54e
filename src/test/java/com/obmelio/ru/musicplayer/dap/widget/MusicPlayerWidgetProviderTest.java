/*
 * Tests the home-screen player widgets together with a running player service. place() binds a
 * widget the way a launcher would and asks its provider to draw it. The tests then read the views
 * that the shadow AppWidgetManager last received. Player actions sent to the service must update
 * every placed widget, and clicks on widget buttons must act on the player. Layout and button
 * visibility depend on the size options a widget was bound with.
 */
package com.obmelio.ru.musicplayer.dap.widget;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static com.obmelio.ru.musicplayer.service.PlayerTestHost.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.configuration.Actions;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player widgets on the home screen, updated by the service and acting through it. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerWidgetProviderTest {
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav"};
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager keeps the providers, bindings and drawn views for the current
     * test.
     */
    private final AppWidgetManager mWidgets = AppWidgetManager.getInstance(mApp);
    private IPlaylistPlayer mPlayer;
    /**
     * Widget ids start at 1 and increase with each place call, so widgets placed in one test never
     * share an id.
     */
    private int mNextId = 1;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
    }

    /** Places a widget as a launcher does: binds it with its size, then asks the provider to update it. */
    private int place(Class<?> provider, int initialLayout, int widthDp, int heightDp) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(mApp, provider);
        info.initialLayout = initialLayout;
        // 40 dp is converted to pixels with the display density.
        info.minResizeHeight = (int) (40 * mApp.getResources().getDisplayMetrics().density);
        // The provider must be installed in the shadow manager before an id can be bound to it.
        shadowOf(mWidgets).addInstalledProvider(info);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        // Min and max height are set to the same value, so the widget has a single known height.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        int id = mNextId++;
        mWidgets.bindAppWidgetIdIfAllowed(id, info.provider, size);
        // The update broadcast targets only this provider and only the new id.
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        runFor(0);
        return id;
    }

    private View widget(int id) {
        // Returns the view built from the remote views that the provider last set for this id.
        return shadowOf(mWidgets).getViewFor(id);
    }

    /**
     * Carries only height options; the width is left out.
     */
    private static Bundle height(int heightDp) {
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        return size;
    }

    private String title(int id) {
        return String.valueOf(((TextView) widget(id).findViewById(R.id.textView_contentTitle)).getText());
    }

    @Test
    public void widgetsShowThePlayingSongAndTheirButtonsAct() {
        int small = place(MusicPlayerWidgetProvider4x1.class, R.layout.appwidget_card_1, 250, 40);
        int large = place(MusicPlayerWidgetProvider.class, R.layout.appwidget_artwork_2, 250, 250);
        // One play action updates both widgets, so the service pushes its state to every placed
        // widget.
        send(Actions.ACTION_PLAY);
        assertEquals("Alpha", title(small));
        assertEquals("Alpha", title(large));

        // A click on the small widget's skip button goes through the service; the large widget
        // then shows the new title too.
        widget(small).findViewById(R.id.imageButton_skip).performClick();
        runFor(0);
        assertEquals("Beta", mPlayer.getCurrentItem().getString(MediaItemProperty.ContentTitle));
        assertEquals("Beta", title(large));
        widget(large).findViewById(R.id.imageButton_play).performClick();
        runFor(0);
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
    }

    @Test
    public void eachSizeHasItsLayoutAndNarrowWidgetsHideButtons() {
        place(MusicPlayerWidgetProvider4x2.class, R.layout.appwidget_card_2, 250, 110);
        place(MusicPlayerWidgetProvider.class, R.layout.appwidget_artwork_2, 250, 250);
        // The 4x1 provider picks card_1 even at 110 dp. The 4x2 provider picks card_2 at 110 dp
        // and card_1 at 40 dp, and the full-size provider falls back to card_1 at 40 dp.
        assertEquals(R.layout.appwidget_card_1, new MusicPlayerWidgetProvider4x1().getLayoutIDBy(mApp, height(110)));
        assertEquals(R.layout.appwidget_card_2, new MusicPlayerWidgetProvider4x2().getLayoutIDBy(mApp, height(110)));
        assertEquals(R.layout.appwidget_card_1, new MusicPlayerWidgetProvider4x2().getLayoutIDBy(mApp, height(40)));
        assertEquals(R.layout.appwidget_artwork_2, new MusicPlayerWidgetProvider().getLayoutIDBy(mApp, height(250)));
        assertEquals(R.layout.appwidget_card_1, new MusicPlayerWidgetProvider().getLayoutIDBy(mApp, height(40)));

        int lowLarge = place(MusicPlayerWidgetProvider.class, R.layout.appwidget_artwork_2, 250, 40);
        // At 40 dp high the full-size provider uses a layout that has no shuffle button, so the
        // lookup returns null.
        assertEquals(null, widget(lowLarge).findViewById(R.id.imageButton_shuffle));
        int narrow = place(MusicPlayerWidgetProvider4x1.class, R.layout.appwidget_card_1, 150, 40);
        int wide = place(MusicPlayerWidgetProvider4x1.class, R.layout.appwidget_card_1, 250, 40);
        // At a width of 150 dp the skip-back button is hidden; at 250 dp it is shown.
        assertEquals(View.GONE, widget(narrow).findViewById(R.id.imageButton_skipBack).getVisibility());
        assertEquals(View.VISIBLE, widget(wide).findViewById(R.id.imageButton_skipBack).getVisibility());
    }
}
