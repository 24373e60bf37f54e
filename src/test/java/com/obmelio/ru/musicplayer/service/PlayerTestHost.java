package com.obmelio.ru.musicplayer.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The playback tests' start: the app's process starts with songs in the Music folder, and the
 * player service that the app starts is bound as the screens bind it.
 */
public final class PlayerTestHost {
    private PlayerTestHost() {
    }

    /** Starts the app with 10-second WAV files at the given paths and binds the player service. */
    public static IPlaylistPlayer start(String... songs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String song : songs) HostDevice.putWav(song, 10);
        HostDevice.grantStorage(app);
        return bind(app);
    }

    private static IPlaylistPlayer bind(Application app) throws InterruptedException {
        final IPlaylistPlayer[] player = new IPlaylistPlayer[1];
        BindServiceUtil.bindToService(app, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                player[0] = ((IPlayerService) service).getPlaylistPlayer();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        HostDevice.runUntil(() -> player[0] != null, 10000);
        return player[0];
    }

    /**
     * Queues the songs in order, from the first, with repeat and shuffle off, as a list screen
     * does: the library is synced with the Music folder and its items are queued.
     */
    public static void queue(IPlaylistPlayer player, String... songs) throws InterruptedException {
        HDLibrary lib = HDLibrary.getSharedLibrary();
        AsyncOperation sync = lib.synchronizeContentsAsync(new String[]{HostDevice.musicDir().getPath()}, true, null);
        Map<String, MediaItem> byPath = new HashMap<>();
        HostDevice.runUntil(() -> {
            if (sync.getState() != AsyncOperation.Finished) return false;
            lib.getSearchAlbumContentsAsync(null, null, (status, all) -> {
                for (int i = 0; i < all.getLength(); i++) byPath.put(all.get(i).getString(MediaItemProperty.FilePath), all.get(i));
            }).waitForCompletion();
            for (String song : songs) {
                if (!byPath.containsKey(HostDevice.musicDir() + "/" + song)) return false;
            }
            return true;
        }, 30000);
        MediaItemList list = new MediaItemList();
        for (String song : songs) {
            list.add(byPath.get(HostDevice.musicDir() + "/" + song));
        }
        if (list.getLength() != songs.length) throw new IllegalStateException("songs not in the library");
        player.setShuffleMode(false);
        player.setRepeatMode(0);
        player.setPlaylist(list, 0);
    }

    /** Opens the now-playing screen as a list screen does after queueing (playing on open). */
    public static PlayerArtWorkHfPlayerActivity openPlayer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerArtWorkHfPlayerActivity.class)
                .putExtra("isListSelect", true);
        PlayerArtWorkHfPlayerActivity activity = Robolectric.buildActivity(PlayerArtWorkHfPlayerActivity.class, intent)
                .setup().get();
        runFor(0);
        return activity;
    }

    /** The titles in the queue, in its order. */
    public static List<String> titles(IPlaylistPlayer player) {
        MediaItemList queue = player.getCurrentQueue();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < queue.getLength(); i++) titles.add(queue.get(i).getString(MediaItemProperty.ContentTitle));
        return titles;
    }

    /** The text of the TextView with the id below the view. */
    public static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** Sends an intent to the player service as the app's senders do. */
    public static void send(String action) {
        MusicPlayerServiceFactory.startService(RuntimeEnvironment.getApplication(), new Intent(action));
        runFor(0);
    }

    /** Lets the main looper run for the time, on Robolectric's clock. */
    public static void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
