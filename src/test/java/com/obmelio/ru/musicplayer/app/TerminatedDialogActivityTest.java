/*
 * Starts TerminatedDialogActivity from a plain activity, builds it from the recorded intent,
 * checks that its alert shows the terminated message, and checks that OK finishes the screen.
 */
package com.obmelio.ru.musicplayer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The terminated notice shows its message and its OK ends the screen. */
@RunWith(RobolectricTestRunner.class)
public class TerminatedDialogActivityTest {
    @Test
    public void showsTheNoticeAndFinishesOnOk() {
        // no screen of the app calls it; any screen may
        android.app.Activity caller = Robolectric.setupActivity(android.app.Activity.class);
        TerminatedDialogActivity.startActivity(caller);
        // Robolectric records the start instead of running it, so the intent is taken and built.
        Intent started = shadowOf(caller).getNextStartedActivity();
        TerminatedDialogActivity activity = Robolectric.buildActivity(TerminatedDialogActivity.class, started)
                .setup().get();
        // Idles so the alert the activity raises is showing before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ONKStringTerminatedDialogMessage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK is handled on the looper, so it is idled before checking that the screen finishes.
        assertTrue(activity.isFinishing());
    }
}
