/*
 * Drives EonkyoActivity end to end under Robolectric, with the loopback server and the fake
 * ranking service standing in for the network. It covers the header card, the music and shop
 * sections and their cards, and card clicks that open a link with the referrer query and log an
 * analytics event. It also covers adding and deleting rankings through the add dialog and a
 * relaunch, the failed-load dialog, and the offline dialog. setUp turns analytics on so that
 * event() can find logged events. tearDown closes whichever activity is last and starts the server
 * again, because some tests stop it.
 */
package com.garteto.obmelio.recommend.eonkyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteto.obmelio.recommend.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obmelio.ru.musicplayer.analytics.AbsAppAnalytics;
import com.obmelio.host.HostDevice;
import com.obmelio.host.LoopbackServer;
import com.obmelio.host.ViewDataWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** The recommendations screen, started as the widgets' header and the "more" links start it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EonkyoActivityTest {
    private Application mApp;
    /**
     * Holds one activity at a time; relaunch replaces it and tearDown closes the last one.
     */
    private ActivityController<EonkyoActivity> mController;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        LoopbackServer.start();
        ViewDataWebService.register();
        // A user who agreed to analytics, as the app reads it at its start.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("key_setting_etc_analytics_enabled", true).commit();
        // Makes the analytics wrapper read the preference just written, so events from the clicks
        // get logged.
        AbsAppAnalytics.analyticsInstance(mApp).changeLogEventCollectionEnabled();
        // Clears the logged events, so event() sees only events from the current test.
        FirebaseAnalytics.getInstance(mApp).resetAnalyticsData();
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null) mController.pause().stop().destroy();
        // Some tests stop the server, so it is started again here.
        LoopbackServer.start();
    }

    @Test
    public void showsTheHeaderAndTheSectionsAndOpensACardsLink() throws Exception {
        EonkyoActivity activity = launch(new Intent(mApp, EonkyoActivity.class));

        // The header card turns over a second after its timer ticks, then its images come.
        View header = activity.findViewById(R.id.header);
        // Each poll advances the main looper's clock by 500 ms. The header's timer and its
        // one-second delay then fire with no real waiting, until the background image has a
        // drawable or the limit of 5000 runs out.
        assertTrue(HostDevice.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            ImageView image = header.findViewById(R.id.background_image);
            return image != null && image.getDrawable() != null;
        }, 5000));
        ImageView background = header.findViewById(R.id.background_image);
        assertEquals("Harbor Lights", text(header, R.id.titleText));
        assertEquals("Mina Sato", text(header, R.id.nameText));
        Bitmap blurred = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // The centre of the blurred background must be the same colour that the first card's
        // thumbnail shows at its corner below.
        assertEquals(0xFFC82828, blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2));

        // Each child of recycle_view is one section row; card() finds a row's cards inside its
        // recycle_view_list.
        RecyclerView music = activity.findViewById(R.id.section_fragment).findViewById(R.id.recycle_view);
        assertEquals("New releases", text(music.getChildAt(0), R.id.itemTitle));
        assertEquals("Album ranking", text(music.getChildAt(1), R.id.itemTitle));
        View firstCard = card(music, 0, 0);
        assertEquals("Harbor Lights", text(firstCard, R.id.title));
        ImageView thumbnail = firstCard.findViewById(R.id.thumbnail);
        // Image loading runs off the main thread, so this polls until the thumbnail holds a bitmap
        // of the expected colour.
        assertTrue(HostDevice.runUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0) == 0xFFC82828, 5000));

        RecyclerView direct = activity.findViewById(R.id.section_obmelio_direct_fragment).findViewById(R.id.recycle_view);
        assertEquals("Outlet ranking", text(direct.getChildAt(0), R.id.itemTitle));
        // Outlet cards put their title in title2, not title.
        assertEquals("Portable amplifier A1", text(card(direct, 0, 0), R.id.title2));
        assertEquals("E3 Harbor Lights edition", text(card(direct, 1, 0), R.id.title));

        // A music card opens its page in the browser, with the referrer, after the analytics event.
        card(music, 0, 1).findViewById(R.id.card_item_listener).performClick();
        // getNextStartedActivity hands over the last recorded start and removes it, so each one
        // can be read only once.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The album link has no query, so the referrer parameters are added after a question mark.
        assertEquals("https://music.example/album/1002?utm_source=usefulapp&utm_medium=app", opened.getDataString());
        // The card at index 1 is logged with ranking 2, which is its position plus one.
        assertEquals(2, event("recommend_e_obmelio_music_select_content").getInt("recommend_ranking"));

        // A pickup whose link is an app goes to the market.
        card(direct, 2, 1).findViewById(R.id.card_item_listener).performClick();
        // The pickup's link column holds a package name, so the activity builds a market URL from
        // it instead of opening a web page.
        assertEquals("market://details?id=com.example.shopapp", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailingNewReleasesFeedLeavesTheHeaderEmpty() throws Exception {
        // The recommendation service answers an error for the new releases only.
        ViewDataWebService service = new ViewDataWebService();
        // This handler replaces the registered service for its host. Only requests whose body
        // names GetNewReleases get a 500; all other requests go to the normal handler.
        LoopbackServer.register(ViewDataWebService.HOST, request -> request.bodyText().contains("GetNewReleases")
                ? LoopbackServer.Response.text(500, "text/plain", "unavailable") : service.handle(request));
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records the first exception that escapes any thread; compareAndSet keeps that first one
        // and ignores the rest.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.compareAndSet(null, e));
        try {
            EonkyoActivity activity = launch(new Intent(mApp, EonkyoActivity.class));
            // No crash is the expected outcome, so this wait normally runs out its 1000 and its
            // result is not checked.
            HostDevice.runUntil(() -> crash.get() != null, 1000);

            assertNull("crashed on a background thread", crash.get());
            // With no new releases, the header is not filled and has no title view.
            assertNull(activity.findViewById(R.id.header).findViewById(R.id.titleText));
            RecyclerView music = activity.findViewById(R.id.section_fragment).findViewById(R.id.recycle_view);
            // The failed new releases section is left out, so Album ranking becomes the first
            // music section.
            assertEquals("Album ranking", text(music.getChildAt(0), R.id.itemTitle));
        } finally {
            // Puts back the earlier handler so later tests do not report through this one.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void aCardWhoseLinkHasAQueryOpensWithTheReferrerAppended() throws Exception {
        EonkyoActivity activity = launch(new Intent(mApp, EonkyoActivity.class));
        RecyclerView music = activity.findViewById(R.id.section_fragment).findViewById(R.id.recycle_view);
        View card = card(music, 1, 1); // Album ranking, 2nd: its link is .../album/2002?ref=a
        assertEquals("Harbor Lights", text(card, R.id.title));

        card.findViewById(R.id.card_item_listener).performClick();
        // The link already has a query, so the referrer parameters are joined with an ampersand.
        assertEquals("https://music.example/album/2002?ref=a&utm_source=usefulapp&utm_medium=app",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAddedRankingIsSavedShownAndRemoved() throws Exception {
        EonkyoActivity activity = launch(new Intent(mApp, EonkyoActivity.class));
        Intent relaunch = addRankings(activity, 1); // Single: Pop
        // Pressing OK in the dialog finishes the activity and starts it again with this action.
        assertEquals(".action.RELAUNCH", relaunch.getAction());

        EonkyoActivity again = relaunch(relaunch);
        RecyclerView added = again.findViewById(R.id.section_add_fragment).findViewById(R.id.recycle_view);
        // Added sections load in the background, so this waits for the single added row to appear.
        assertTrue(HostDevice.runUntil(() -> added.getChildCount() == 1, 5000));
        assertEquals("Pop (Single)", text(added.getChildAt(0), R.id.itemTitle));
        assertEquals("Sugar Rain", text(card(added, 0, 0), R.id.title));
        SharedPreferences settings = mApp.getSharedPreferences("recommend_settings", 0);
        assertTrue(settings.getBoolean("Single_Pop", false));
        // Once the choice is saved, the dialog's temporary check file is deleted.
        assertFalse(new File(mApp.getFilesDir().getParent(), "shared_prefs/recommend_temporary_check.xml").exists());

        View delete = added.getChildAt(0).findViewById(R.id.delete_icon_listener);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Deleting takes effect after the click. With no Single ranking left, the group key Single
        // is cleared along with Single_Pop.
        HostDevice.runUntil(() -> added.getAdapter().getItemCount() == 0, 1000);
        assertEquals(0, added.getAdapter().getItemCount());
        assertFalse(settings.getBoolean("Single_Pop", true));
        assertFalse(settings.getBoolean("Single", true));
    }

    @Test
    public void aSecondTapOnAnAddedRankingsDeleteIconDoesNothingMore() throws Exception {
        EonkyoActivity activity = relaunch(addRankings(launch(new Intent(mApp, EonkyoActivity.class)), 1)); // Single: Pop
        RecyclerView added = activity.findViewById(R.id.section_add_fragment).findViewById(R.id.recycle_view);
        assertTrue(HostDevice.runUntil(() -> added.getChildCount() == 1, 5000));

        View delete = added.getChildAt(0).findViewById(R.id.delete_icon_listener);
        delete.performClick();
        delete.performClick(); // before the row has gone
        HostDevice.runUntil(() -> added.getChildCount() == 0, 1000);
        assertEquals(0, added.getAdapter().getItemCount());
        // The second tap must not remove anything more or throw: the adapter stays empty and the
        // key stays cleared.
        assertFalse(mApp.getSharedPreferences("recommend_settings", 0).getBoolean("Single_Pop", true));
    }

    @Test
    public void aRankingTheServiceCannotGiveShowsTheFailedDialog() throws Exception {
        EonkyoActivity activity = launch(new Intent(mApp, EonkyoActivity.class));
        // In the dialog's flat list, position 3 is Jazz under Single, and the service has no Jazz
        // list.
        EonkyoActivity again = relaunch(addRankings(activity, 3)); // Single: Jazz, which has no list

        // This dialog lives in the platform fragment manager, unlike the add and offline dialogs,
        // which use the support one.
        assertTrue(HostDevice.runUntil(() -> again.getFragmentManager().findFragmentByTag("failed_dialog") != null, 5000));
        Dialog failed = ((android.app.DialogFragment) again.getFragmentManager().findFragmentByTag("failed_dialog")).getDialog();
        assertEquals("Some rankings could not be loaded. Try again later.", text(failed.getWindow().getDecorView(), R.id.text));
        RecyclerView added = again.findViewById(R.id.section_add_fragment).findViewById(R.id.recycle_view);
        // A ranking that failed to load is not shown as a section.
        assertEquals(0, added.getAdapter().getItemCount());
        failed.findViewById(R.id.text_ok).performClick();
        assertFalse(failed.isShowing());
    }

    @Test
    public void offlineShowsTheOffLineDialogWhoseOkRelaunches() throws Exception {
        // The server is stopped before launch, so no data arrives and the offline path runs.
        LoopbackServer.stop();
        EonkyoActivity activity = launch(new Intent(mApp, EonkyoActivity.class));

        assertNull(activity.findViewById(R.id.header));
        DialogFragment offline = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OFF_LINE_DIALOG");
        assertNotNull(offline);
        offline.getDialog().findViewById(R.id.text_ok).performClick();
        assertTrue(activity.isFinishing());
        // OK on the offline dialog finishes the activity and starts EonkyoActivity again.
        assertEquals(EonkyoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private EonkyoActivity launch(Intent intent) {
        // As the widgets' header starts it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        mController = Robolectric.buildActivity(EonkyoActivity.class, intent).setup();
        return mController.get();
    }

    private EonkyoActivity relaunch(Intent intent) {
        // The old activity is destroyed before the new one is built, so only one is alive and
        // mController always refers to the current one.
        mController.pause().stop().destroy();
        mController = Robolectric.buildActivity(EonkyoActivity.class, intent).setup();
        return mController.get();
    }

    /** Ticks the rankings at the dialog's flat positions, presses OK and returns the relaunch. */
    private Intent addRankings(EonkyoActivity activity, int... positions) throws Exception {
        activity.findViewById(R.id.addRanking).performClick();
        // The condition never holds, so this only lets 100 pass for the dialog to show.
        HostDevice.runUntil(() -> false, 100);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("add_section_dialog")).getDialog();
        ExpandableListView list = dialog.findViewById(R.id.dialog_list);
        // Flat position 0 is the Single group header, so the positions passed in count from there.
        assertEquals("Single", text(list.getChildAt(0), R.id.title));
        for (int position : positions) {
            // Each item click toggles that ranking's check in the dialog.
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        }
        dialog.findViewById(R.id.text_ok).performClick();
        // OK saves the checks and finishes the activity. The intent it then started is the
        // relaunch returned.
        assertTrue(HostDevice.runUntil(activity::isFinishing, 5000));
        return shadowOf(activity).getNextStartedActivity();
    }

    private Bundle event(String name) {
        // Returns the bundle of the first logged event with this name, or fails the test if none
        // was logged.
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(mApp).getLoggedEvents()) {
            if (event.first.equals(name)) return event.second;
        }
        throw new AssertionError("no event " + name);
    }

    private static View card(RecyclerView sections, int section, int card) {
        RecyclerView cards = sections.getChildAt(section).findViewById(R.id.recycle_view_list);
        return cards.getChildAt(card);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
