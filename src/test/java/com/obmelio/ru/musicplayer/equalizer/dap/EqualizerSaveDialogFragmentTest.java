/*
 * Shows the save dialog fragment in a plain fragment activity and checks its name rules through
 * the callback it is given. setUp waits for the app's EQ start, then saves a user preset named
 * Mine so that a later name can clash with it. show and submit open a fresh dialog each time and
 * idle the main looper so the dialogs and clicks take effect before the assertions.
 */
package com.obmelio.ru.musicplayer.equalizer.dap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.equalizer.EQSetting;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The save dialog's name checks: empty, too long, an existing name, a new one. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerSaveDialogFragmentTest {
    /**
     * Names passed to the save callback, in order; staying empty means no name was accepted.
     */
    private final List<String> mSaved = new ArrayList<>();
    private FragmentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        MusicPlayerApplication app = (MusicPlayerApplication) RuntimeEnvironment.getApplication();
        assertTrue(HostDevice.runUntil(app::isCompletedFeaturedEQInitialize, 10000));
        EQSettingManager manager = EQSettingManager.getSharedManager();
        // A copy of Flat, renamed and saved, becomes the existing user preset Mine.
        EQSetting mine = manager.objectAtIndex(0).deepCopy();
        mine.setPresetName("Mine");
        assertTrue(manager.saveToFile(mine, manager.getNewPresetFileName()));
        mActivity = Robolectric.setupActivity(FragmentActivity.class);
    }

    private AlertDialog show() {
        EqualizerSaveDialogFragment.newInstance(mSaved::add).show(mActivity.getSupportFragmentManager(), "save");
        ShadowLooper.idleMainLooper();
        // Found by tag only after idling the looper, since show commits the fragment transaction
        // asynchronously.
        return (AlertDialog) ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("save")).getDialog();
    }

    private void submit(String name) {
        AlertDialog dialog = show();
        ((TextView) dialog.findViewById(R.id.Dialog_EditText_Name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theNameIsCheckedBeforeItIsHandedOn() {
        AlertDialog dialog = show();
        // The field starts with Mine, the name of the preset setUp saved and made current.
        assertEquals("Mine", ((TextView) dialog.findViewById(R.id.Dialog_EditText_Name)).getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((TextView) dialog.findViewById(R.id.Dialog_EditText_Name)).setText("");
        // Clearing the name disables the save button as the text changes.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // 34 three-byte characters are 102 bytes: over the limit of 100.
        submit(new String(new char[34]).replace('\0', '\u3042'));
        // The long name is refused with a message dialog, and the callback is not called.
        assertEquals(mActivity.getString(R.string.ONKMessageLengthOver1), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(mSaved.isEmpty());

        // An existing name asks before overwriting.
        submit("Mine");
        // The overwrite question is its own dialog, and the name reaches the callback only after
        // its positive button.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.ONKMessageOverwrite1), shadowOf(confirm).getTitle());
        assertTrue(mSaved.isEmpty());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Mine"), mSaved);

        // A new name is handed on at once, with no confirmation.
        submit("Other");
        assertEquals(List.of("Mine", "Other"), mSaved);
    }
}
