package com.obmelio.ru.musicplayer.downloader.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The build and the host: aapt's resources reach the app's own dialog under Robolectric. */
@RunWith(RobolectricTestRunner.class)

public class NotifyErrorDialogFragmentTest {
    @Test
    public void showsTheMessageFromTheAppResources() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        NotifyErrorDialogFragment.get(R.string.app_name, R.string.app_name)
                .show(activity.getSupportFragmentManager(), NotifyErrorDialogFragment.DIALOG_TAG);
        ShadowLooper.idleMainLooper();

        assertTrue(NotifyErrorDialogFragment.isShowing());
        AlertDialog dialog = (AlertDialog) NotifyErrorDialogFragment.class.cast(
                activity.getSupportFragmentManager().findFragmentByTag(NotifyErrorDialogFragment.DIALOG_TAG)).getDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.app_name), message.getText().toString());
    }
}
