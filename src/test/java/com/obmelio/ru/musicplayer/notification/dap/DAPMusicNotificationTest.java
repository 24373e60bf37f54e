/*
 * Checks the player service's now-playing notification. setUp starts the service with two queued
 * songs and sends play. shown() fetches the notification by its id, checks its channel, and
 * inflates its expanded RemoteViews into a real View. The test can then read texts and click
 * buttons, which act through the service. shown() is called again after each action, because the
 * service posts a new notification.
 */
package com.obmelio.ru.musicplayer.notification.dap;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static com.obmelio.ru.musicplayer.service.PlayerTestHost.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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

/** The now-playing notification of the player service, and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class DAPMusicNotificationTest {
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav"};
    private IPlaylistPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
        // Play is sent so that the notification exists and shows the first song.
        send(Actions.ACTION_PLAY);
    }

    private View shown() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(R.id.notification_id_now_playing_info);
        assertEquals("AbsMusicPlayerNotification_Id", n.getChannelId());
        // Applying the RemoteViews builds views whose clicks send the notification's pending
        // intents.
        return n.bigContentView.apply(app, null);
    }

    private String text(View v, int id) {
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    @Test
    public void showsThePlayingTrackAndItsButtonsActThroughTheService() {
        View n = shown();
        assertEquals("Alpha", text(n, R.id.text_view_notification_title));
        assertEquals("Band", text(n, R.id.text_view_notification_artist_name));
        assertEquals("First", text(n, R.id.text_view_notification_album_title));
        // The format text is expected with a trailing space.
        assertEquals("WAV ", text(n, R.id.text_view_notification_inputFormat));

        n.findViewById(R.id.image_button_notification_skip).performClick();
        // runFor(0) lets the service handle the skip before the player and notification are
        // checked.
        runFor(0);
        assertEquals("Beta", mPlayer.getCurrentItem().getString(MediaItemProperty.ContentTitle));
        assertEquals("Beta", text(shown(), R.id.text_view_notification_title));

        // The player is playing at this point, so the play button pauses it.
        shown().findViewById(R.id.image_button_custom_notification_play).performClick();
        runFor(0);
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
    }
}
