/*
 * Checks the launcher shortcut path. A playlist named "Mix" is made through the shared library.
 * The picker answers ACTION_CREATE_SHORTCUT and returns the name and a VIEW intent of the
 * library's playlist type. That intent resolves to an exported alias of the same activity, which,
 * when started, opens the artwork player with the playlist queued.
 */
package com.obmelio.ru.musicplayer.library.picker;

import static com.obmelio.ru.musicplayer.library.LibraryScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.obmelio.HDLibrary;
import com.obmelio.ru.musicplayer.library.AbsLibraryListFragment;
import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** The launcher's playlist shortcut, made by the picker and then started. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsPickerActivityTest {

    @Test
    public void theShortcutOfAPlaylistPlaysIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        putSongs("Alpha/First Album/01 Opening", "Beta/Other Album/01 Third");
        // The library screen is launched and then sent to the background before the playlist is
        // made directly in the library.
        launch(2).pause().stop();
        HDLibrary library = HDLibrary.getSharedLibrary();
        AtomicLong id = new AtomicLong();
        // createPlaylist hands the new id to its callback; waiting for completion makes the id
        // ready before songs are added.
        library.createPlaylist("Mix", (ok, playlistId) -> id.set(playlistId)).waitForCompletion();
        // The queue check at the end expects both songs, Opening then Third, so this call fills
        // "Mix" with them.
        library.addContentsToPlaylist(id.get(), null, null, null, null, null, null,
                AbsLibraryListFragment.ADD_PLAYLIST_SONG_ORDER, null).waitForCompletion();

        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        ResolveInfo target = app.getPackageManager().resolveActivity(create, 0);
        assertEquals(PlaylistsPickerActivity.class.getName(), target.activityInfo.name);
        PlaylistsPickerActivity picker = start(PlaylistsPickerActivity.class,
                create.setClassName(app, target.activityInfo.name));
        // Tapping the playlist finishes the picker at once with RESULT_OK.
        tap(picker.findViewById(android.R.id.list), "Mix");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Mix", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
        // The shortcut carries a type only the app's playlist alias claims.
        assertEquals("com.obmelio.hdlibrary/playlist", shortcut.getType());

        // The launcher, another app, starts what the shortcut names.
        ActivityInfo alias = app.getPackageManager().resolveActivity(shortcut, 0).activityInfo;
        assertEquals(PlaylistsPickerActivity.class.getName(), alias.targetActivity);
        assertTrue(alias.exported);
        PlaylistsPickerActivity player = start(PlaylistsPickerActivity.class, shortcut);
        // Started from the shortcut, the picker finishes after handing off to the player screen.
        waitFor(player::isFinishing);
        assertEquals(PlayerArtWorkHfPlayerActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of("Opening", "Third"), queue());
    }
}
