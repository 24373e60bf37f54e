/*
 * Runs the equalizer screen end to end against the player shadow. It picks a bundled preset from
 * the list, adds and drags a curve point by touch, and saves it through the save dialog. It then
 * toggles the equalizer off and on and deletes the preset from its row menu. A second test
 * recreates the screen with the save dialog open and checks that the dialog still saves.
 * FeaturedEQActivityTest reuses the static helpers open and playerGain. Steps that call runUntil
 * with a condition that is never true simply wait out the timeout before reading views.
 */
package com.obmelio.ru.musicplayer.equalizer.dap.obmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obmelio.MusicPlayer;
import com.obmelio.host.HostDevice;
import com.obmelio.host.StartRunner;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.equalizer.EQTouchControl;
import com.obmelio.ru.musicplayer.equalizer.SpectrumEQControl;
import com.obmelio.shadows.ShadowCurveData;
import com.obmelio.shadows.ShadowMusicPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

/** The equalizer job: pick a preset, edit the curve by touch, save, turn off and on, delete. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    /** Opens the equalizer with the intent the now-playing screen sends, once the EQ start is done. */
    static ActivityController<EqualizerActivity> open() throws InterruptedException {
        MusicPlayerApplication app = (MusicPlayerApplication) RuntimeEnvironment.getApplication();
        HostDevice.grantStorage(app);
        ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class,
                new Intent().setClass(app, EqualizerActivity.class)).setup();
        // Waits up to 10000 ms after setup for the featured EQ start, and fails the test if it has
        // not finished.
        assertTrue(HostDevice.runUntil(app::isCompletedFeaturedEQInitialize, 10000));
        return controller;
    }

    /** The gain the player's equalizer applies at the frequency, once it is near the expected one. */
    static float playerGain(float hz, float expected) throws InterruptedException {
        ShadowMusicPlayer player = Shadow.extract(MusicPlayer.getSharedPlayer());
        // Polls for up to 3000 ms until a curve exists and reads within 0.5 dB of the expected
        // gain. The poll result is ignored, so a miss shows up as the actual gain in the caller's
        // assertEquals.
        HostDevice.runUntil(() -> player.getEqualizerCurve() != null
                && Math.abs(player.getEqualizerCurve().gainDbAt(hz) - expected) < 0.5f, 3000);
        ShadowCurveData.Curve curve = player.getEqualizerCurve();
        // NaN when no curve ever arrived, so the caller's comparison fails instead of throwing.
        return curve == null ? Float.NaN : curve.gainDbAt(hz);
    }

    private static String text(EqualizerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int i) {
        // Reads the name view inside the visible child at i, so the row must already be laid out.
        return ((TextView) list.getChildAt(i).findViewById(R.id.text_view_eq_name)).getText().toString();
    }

    @Test
    public void selectEditSaveAndDeleteAPreset() throws Exception {
        ActivityController<EqualizerActivity> controller = open();
        EqualizerActivity a = controller.get();
        EQSettingManager manager = EQSettingManager.getSharedManager();

        // The preset list: flat and the bundled presets; picking one turns the EQ on in the player.
        a.findViewById(R.id.text_view_preset_eq).performClick();
        // The condition is never true, so this just waits 100 ms before the list is read.
        HostDevice.runUntil(() -> false, 100);
        ListView list = a.findViewById(R.id.list_view_preset_eq);
        // Four rows: Flat and the three bundled presets, with no featured entry.
        assertEquals(4, list.getCount());
        assertEquals("Flat", row(list, 0));
        assertEquals("Bass Boost", row(list, 1));
        shadowOf(list).performItemClick(1);
        assertTrue(MusicPlayer.getSharedPlayer().getEqualizerMode());
        assertEquals("Bass Boost", text(a, R.id.text_view_preset_eq_name));
        assertEquals(6f, playerGain(31.25f, 6f), 0.5f);
        a.findViewById(R.id.text_view_preset_eq).performClick();

        // A tap on the curve at 4 kHz adds a point, a drag lifts it to +6 dB: a custom curve.
        SpectrumEQControl control = StartRunner.find(a.getWindow().getDecorView(), SpectrumEQControl.class);
        RectF r = EQTouchControl.getSharedControl(a).getValidRect();
        // Maps frequency to x on the log scale: 32000 Hz is the right edge, and each of the ten
        // octaves is a tenth of the width. 4000 / 32000 is three octaves down, so x = left + (1 -
        // 0.3) × width.
        float x = r.left + (1 + (float) (Math.log(4000 / 32000.0) / Math.log(2)) / 10) * r.width();
        // A quarter of the height from the top is +6 dB on the ±12 dB scale: 12 - 0.25 × 24 = 6.
        float y = r.top + r.height() * 0.25f;
        // Down at mid-height (0 dB) adds a point at 4 kHz, the move drags it up to y, and up ends
        // the gesture.
        control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, r.centerY(), 0));
        control.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(5, EQTouchControl.getSharedControl(a).getTouchPointList().size());
        // Editing the curve replaces the preset name with Custom.
        assertEquals("Custom", text(a, R.id.text_view_preset_eq_name));
        assertEquals(6f, playerGain(4000, 6f), 0.5f);
        // The right end stays at 0 dB, so the drag changed only around the new point.
        assertEquals(0f, playerGain(32000, 0f), 0.5f);

        // Saved under a name, it becomes the current user preset with its own file.
        shadowOf(a).clickMenuItem(R.id.item_save);
        HostDevice.runUntil(() -> false, 100);
        // The save menu item shows the dialog under this tag, and the test finds it there.
        DialogFragment save = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("EqualizerSaveDialogFragment");
        AlertDialog dialog = (AlertDialog) save.getDialog();
        ((TextView) dialog.findViewById(R.id.Dialog_EditText_Name)).setText("My Curve");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostDevice.runUntil(() -> false, 100);
        assertEquals("My Curve", text(a, R.id.text_view_preset_eq_name));
        // The new user preset is the first entry of the user list.
        File saved = new File(manager.getUserEQSettingList().get(0).getFilePath());
        assertTrue(saved.isFile());
        // Saving also writes the hidden .eq file in the user EQ directory, the file the reload in
        // EQSettingManagerTest reads.
        assertTrue(new File(manager.getUserEqDirPath(), ".eq").isFile());

        // The EQ button turns the equalizer off in the player and the settings, and on again.
        a.findViewById(R.id.imageButton_equalizer_fragment_eq_toggle).performClick();
        assertFalse(MusicPlayer.getSharedPlayer().getEqualizerMode());
        assertFalse(SettingManager.getSharedManager().isEqualizer());
        // Turning the equalizer off also ends touch editing of the curve.
        assertFalse(EQTouchControl.getSharedControl(a).isEqualizerEditing());
        a.findViewById(R.id.imageButton_equalizer_fragment_eq_toggle).performClick();
        assertTrue(MusicPlayer.getSharedPlayer().getEqualizerMode());
        assertTrue(SettingManager.getSharedManager().isEqualizer());

        // Its row has the menu; Delete removes the preset and its file.
        a.findViewById(R.id.text_view_preset_eq).performClick();
        HostDevice.runUntil(() -> false, 100);
        // Row 4 follows Flat and the three bundled presets; the ListView found earlier is reused
        // once the list opens again.
        assertEquals("My Curve", row(list, 4));
        list.getChildAt(4).findViewById(R.id.image_button_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the Delete item, as a tap on that menu entry
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_delete));
        HostDevice.runUntil(() -> false, 100);
        // Back to four rows once the user preset is gone.
        assertEquals(4, list.getCount());
        assertFalse(saved.exists());

        controller.pause().stop().destroy();
    }

    @Test
    public void theSaveDialogStillSavesAfterTheScreenIsRecreated() throws Exception {
        ActivityController<EqualizerActivity> controller = open();
        controller.get().findViewById(R.id.text_view_preset_eq).performClick();
        HostDevice.runUntil(() -> false, 100);
        shadowOf((ListView) controller.get().findViewById(R.id.list_view_preset_eq)).performItemClick(1);
        // Opens the save dialog and leaves it open across the recreation below.
        shadowOf(controller.get()).clickMenuItem(R.id.item_save);
        HostDevice.runUntil(() -> false, 100);

        // Rebuilds the activity as on a configuration change. The dialog fragment comes back under
        // the same tag, and its positive button must still lead to a save.
        EqualizerActivity a = controller.recreate().get();
        HostDevice.runUntil(() -> false, 100);
        DialogFragment save = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("EqualizerSaveDialogFragment");
        AlertDialog dialog = (AlertDialog) save.getDialog();
        ((TextView) dialog.findViewById(R.id.Dialog_EditText_Name)).setText("Kept");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostDevice.runUntil(() -> false, 100);
        // The preset saved after recreation carries the name typed into the restored dialog.
        assertEquals("Kept", EQSettingManager.getSharedManager().getUserEQSettingList().get(0).getPresetName());
        controller.pause().stop().destroy();
    }
}
