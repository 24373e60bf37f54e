/*
 * Tests sharing the playing song. setUp binds the player with two songs, the second with a long
 * title, and puts an 8×8 PNG cover in their album folder. installApp registers stand-alone resolve
 * entries for ACTION_SEND of text/plain. One test opens the share dialog over the now-playing
 * screen, picks the only listed app and checks the sent text and the content URI of the cover. The
 * other test asks the message creator for messages at two length limits.
 */
package com.obmelio.ru.musicplayer.share.creater;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.GridView;

import com.obmelio.MusicPlayer;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

/** Sharing the playing song with an app that takes ACTION_SEND, with the album art. */
@RunWith(RobolectricTestRunner.class)
public class SNSApplicationDialogFragmentTest {
    /**
     * Long enough that, with everything else in the message, it reaches the limits used below.
     */
    private static final String LONG = "A Song Whose Title Goes On Far Longer Than Any Post Allows";
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 " + LONG + ".wav"};
    private final Application mApp = RuntimeEnvironment.getApplication();
    private IPlaylistPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        // The file provider keeps its roots in a static, which a new process starts without.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The PNG sits in the same folder as the songs, and this file is what gets sent as
        // EXTRA_STREAM.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png",
                new File(HostDevice.musicDir(), "Band/First/cover.png"));
        PlayerTestHost.queue(mPlayer, SONGS);
    }

    /**
     * Makes a resolve entry whose activity name is the package plus ".ShareActivity", matched
     * against ACTION_SEND with type text/plain.
     */
    private void installApp(String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.name = packageName + ".ShareActivity";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.packageName = app.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
    }

    @Test
    public void listsTheSendAppsAndSendsTheMessageWithTheAlbumArt() {
        installApp("com.example.social");
        installApp("com.android.bluetooth");
        Activity player = PlayerTestHost.openPlayer();
        SNSApplicationDialogFragment.newInstance().show(player.getFragmentManager(), "share");
        runFor(0);
        GridView apps = ((SNSApplicationDialogFragment) player.getFragmentManager().findFragmentByTag("share"))
                .getDialog().findViewById(R.id.gridView);
        // Two apps are registered, but only one appears in the grid, and clicking it starts
        // ACTION_SEND to that package.
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);

        Intent sent = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.social", sent.getComponent().getPackageName());
        // The message is title, sample rate and bit depth, "by" artist, then two tags.
        assertEquals("Now playing: Alpha (8kHz/16bit) by Band #obmelio #hfplayer", sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri art = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.obmelio.ru.musicplayer.fileprovider/external/Music/Band/First/cover.png",
                art.toString().replaceFirst("/external/.*/Music/", "/external/Music/"));
    }

    @Test
    public void aMessageOverTheLimitDropsTheArtistThenShortensTheTitle() {
        // Moves to the song with the long title.
        mPlayer.skipToNext();
        runFor(0);
        AbsMessageCreater creater = AbsMessageCreater.getMessageCreater(mApp, MusicPlayer.getSharedPlayer());
        // The full message is exactly 111 characters, so it fits a limit of 111. At 110 the artist
        // part is dropped and the title is cut to its first 46 characters followed by "...".
        assertEquals("Now playing: " + LONG + " (8kHz/16bit) by Band #obmelio #hfplayer", creater.getTweetsMessage(111));
        assertEquals("Now playing: " + LONG.substring(0, 46) + "... (8kHz/16bit) #obmelio #hfplayer",
                creater.getTweetsMessage(110));
    }
}
