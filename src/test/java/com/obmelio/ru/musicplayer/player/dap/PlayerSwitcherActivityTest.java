/*
 * Checks how the player face is chosen. A switcher started with ACTION_SELECT_FACE opens the
 * chooser activity. Choosing the artwork face there and pressing OK stores its id in the player
 * preferences, finishes the chooser and starts a VIEW intent. A switcher started with that intent
 * opens the artwork player. The second test checks that the chooser's service bindings are
 * released once it is destroyed. setUp starts the player with one queued song first.
 */
package com.obmelio.ru.musicplayer.player.dap;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.obmelio.host.HostContextImpl;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Choosing the player face from the slide menu's item, and opening the saved face. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSwitcherActivityTest {
    private static final String[] SONGS = {"Band/First/01 Alpha.wav"};
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        IPlaylistPlayer player = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(player, SONGS);
    }

    private Intent next(Activity activity) {
        // Each call takes the next activity start recorded by the activity's shadow.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theChosenFaceIsSavedAndOpened() throws Exception {
        Intent selectFace = new Intent(mApp, PlayerSwitcherActivity.class).setAction(PlayerSwitcherActivity.ACTION_SELECT_FACE);
        PlayerSwitcherActivity switcher = Robolectric.buildActivity(PlayerSwitcherActivity.class, selectFace).setup().get();
        Intent select = next(switcher);
        assertEquals(SelectPlayerActivity.class.getName(), select.getComponent().getClassName());

        SelectPlayerActivity chooser = Robolectric.buildActivity(SelectPlayerActivity.class, select).setup().get();
        // runFor(0) lets pending work in the chooser run before the test clicks in it.
        runFor(0);
        chooser.findViewById(R.id.image_view_new_player).performClick();
        runFor(0);
        // The message confirms that the artwork face is the one selected.
        assertEquals(mApp.getString(R.string.ONKMessageArtWorkPlayerFace),
                ((TextView) chooser.findViewById(R.id.text_view_select_player_message)).getText().toString());
        chooser.findViewById(R.id.btn_ok).performClick();
        // -1 is returned if the key was never written, so the check fails unless OK saved the
        // face.
        assertEquals(PlayerSwitcherActivity.ART_WORK_FACE, mApp.getSharedPreferences(
                PlayerSwitcherActivity.PLAYER_DAP_PREFRENCE_NAME, Context.MODE_PRIVATE)
                .getInt(PlayerSwitcherActivity.FACE_TYPE_PREF_KEY, -1));
        assertTrue(chooser.isFinishing());

        Intent view = next(chooser);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A new switcher is built from the chooser's VIEW intent, and it starts the artwork
        // player.
        PlayerSwitcherActivity opener = Robolectric.buildActivity(PlayerSwitcherActivity.class, view).setup().get();
        assertEquals(PlayerArtWorkHfPlayerActivity.class.getName(), next(opener).getComponent().getClassName());
    }

    @Test
    public void theChooserUnbindsWhenItCloses() throws Exception {
        // Pending work from setUp runs first, so the starting count includes the player's own
        // bindings.
        runFor(0);
        int bound = HostContextImpl.boundConnections();
        Intent selectFace = new Intent(mApp, PlayerSwitcherActivity.class).setAction(PlayerSwitcherActivity.ACTION_SELECT_FACE);
        Intent select = next(Robolectric.buildActivity(PlayerSwitcherActivity.class, selectFace).setup().get());
        ActivityController<SelectPlayerActivity> chooser = Robolectric.buildActivity(SelectPlayerActivity.class, select).setup();
        runFor(0);
        chooser.get().findViewById(R.id.image_view_new_player).performClick();
        runFor(0);
        chooser.get().findViewById(R.id.btn_ok).performClick();
        // The chooser goes through pause, stop and destroy; after runFor the count must be back
        // where it started.
        chooser.pause().stop().destroy();
        runFor(0);
        assertEquals(bound, HostContextImpl.boundConnections());
    }
}
