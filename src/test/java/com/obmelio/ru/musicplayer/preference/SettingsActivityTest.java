/*
 * Exercises the settings screen under Robolectric. Each test builds the settings activity, takes
 * the fragment on top of its content container, clicks preferences by key, and checks what
 * follows: an activity started, a dialog shown, a value written to the shared settings manager, or
 * a sub-screen pushed. The static helpers top and click idle the main looper so that fragment
 * commits and posted work are done before anything is read, and the slide-menu tests reuse them.
 * The music-folder helpers drive the folder dialog by building row views straight from its
 * adapter, so positions are adapter positions.
 */
package com.obmelio.ru.musicplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.MusicPlayer;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.unlock.PurchaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.Set;

/** The settings screen, opened as the slide menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Built again in setUp for each test, so no fragment or dialog state carries over between
     * tests.
     */
    private SettingsActivity mActivity;

    @Before
    public void setUp() {
        // the settings singleton of an earlier test keeps that test's context
        SettingManager.initialize(RuntimeEnvironment.getApplication());
        // setup() runs the whole create-to-visible sequence, and the idle after it lets the first
        // fragment transaction commit so that top finds the settings fragment.
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idling first applies any pending commit or back-stack change, so right after a click that
     * opens a sub-screen this returns the sub-screen, not the list.
     */
    public static Fragment top(android.app.Activity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(R.id.content_fragment);
    }

    public static Preference click(PreferenceFragment fragment, int key) {
        return click(fragment, fragment.getString(key));
    }

    /**
     * A key with no preference makes pref null, and performClick then throws, so a wrong key shows
     * up as an error rather than a failed assertion; the idle lets dialogs, transactions and
     * activity starts caused by the click take effect.
     */
    public static Preference click(PreferenceFragment fragment, String key) {
        Preference pref = fragment.findPreference(key);
        pref.performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        return pref;
    }

    /**
     * Takes the oldest recorded activity start off the shadow's queue, so each call consumes one
     * start; it returns null when nothing was started.
     */
    private Intent nextStarted() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void paidSectionsAreLockedAndATapOpensThePurchaseScreen() {
        // The purchase row still shows its purchase-button title, the locked state that every paid
        // row below relies on.
        SettingFragment f = (SettingFragment) top(mActivity);
        assertEquals(mActivity.getString(R.string.ONKStringShowPurchaseButtonTitle),
                f.findPreference(f.getString(R.string.key_setting_purchase_unlocker)).getTitle());
        int[] paid = {R.string.key_setting_play_dsd, R.string.key_setting_play_sampling,
                R.string.key_setting_play_dsd_realtime_convert, R.string.key_setting_play_normalizer_mode};
        // Each paid row must start the purchase screen and open no dialog of its own; because
        // nextStarted consumes the start, each pass sees only the start its own click caused.
        for (int key : paid) {
            click(f, key);
            assertEquals(PurchaseActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertNull(ShadowDialog.getLatestDialog());
        }
        // This row is found by a literal key, not a string resource; it also starts the purchase
        // screen, and the settings list stays on top.
        click(f, "key_setting_play_replay_gain_pref");
        assertEquals(PurchaseActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(top(mActivity) instanceof SettingFragment);
    }

    @Test
    public void aListChoiceShowsItsValueAndReachesThePlayer() {
        SettingFragment f = (SettingFragment) top(mActivity);
        Preference quality = click(f, R.string.key_setting_eq_quality);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice list is the first child of the dialog's custom panel. Clicking position 1
        // already reaches the shared player, while the stored setting and the summary change only
        // once the positive button confirms.
        ListView list = (ListView) ((FrameLayout) dialog.findViewById(R.id.customPanel)).getChildAt(0);
        list.performItemClick(list, 1, 1);
        assertEquals(1, MusicPlayer.getSharedPlayer().getEqualizerQuality());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, SettingManager.getSharedManager().getEqualizerQuality());
        // Position 1 gives stored quality 1 and the summary "High".
        assertEquals("High", quality.getSummary());
    }

    @Test
    public void aCheckBoxChangeIsKeptAndResetRestoresTheDefaults() {
        SettingFragment f = (SettingFragment) top(mActivity);
        // The click toggles and stores crossfade; it reads true afterwards, so it started false.
        click(f, R.string.key_setting_play_crossfade);
        assertTrue(SettingManager.getSharedManager().getCrossfade());

        click(f, R.string.key_setting_etc_reset);
        // The reset row shows a DialogFragment tagged "dialog"; executing pending transactions
        // attaches it so the tag lookup can find it.
        mActivity.getFragmentManager().executePendingTransactions();
        android.app.DialogFragment reset = (android.app.DialogFragment)
                mActivity.getFragmentManager().findFragmentByTag("dialog");
        // Confirming restores the defaults, which here means crossfade false and automatic sync
        // true.
        reset.getDialog().findViewById(R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(SettingManager.getSharedManager().getCrossfade());
        assertTrue(SettingManager.getSharedManager().getSyncroAuto());
        // Reset puts a new settings fragment in place, so the top fragment is no longer the same
        // object as f.
        SettingFragment rebuilt = (SettingFragment) top(mActivity);
        assertFalse(rebuilt == f);
    }

    @Test
    public void subScreensOpenOnTopOfTheList() {
        SettingFragment f = (SettingFragment) top(mActivity);
        // The information and FAQ rows push a fragment over the list, so each is popped before the
        // next row is clicked on the list.
        click(f, R.string.key_setting_etc_information);
        TextView license = top(mActivity).getView().findViewById(R.id.Setting_Information_TextView_Info);
        assertTrue(license.getText().toString().contains("Apache License"));

        mActivity.getFragmentManager().popBackStackImmediate();
        click((SettingFragment) top(mActivity), R.string.key_setting_etc_faq);
        ExpandableListView faq = top(mActivity).getView().findViewById(R.id.Setting_Faq_ListView);
        // The FAQ list has exactly one group for each entry of the faq_question array.
        assertEquals(mActivity.getResources().getStringArray(R.array.faq_question).length,
                faq.getExpandableListAdapter().getGroupCount());

        mActivity.getFragmentManager().popBackStackImmediate();
        click((SettingFragment) top(mActivity), R.string.key_setting_etc_headphone_amp);
        // Unlike the two rows before it, the headphone-amp row opens a link with ACTION_VIEW
        // rather than a screen.
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    /** The music-folders dialog opened from the settings list, its folder rows loaded. */
    private ListView musicFolders() throws InterruptedException {
        // Waits up to 10 seconds for the positive button to become enabled, which is taken as the
        // sign that the folder rows have loaded; otherwise it fails.
        click((SettingFragment) top(mActivity), R.string.key_setting_music_directory_path);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(HostDevice.runUntil(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(), 10000));
        return (ListView) ((FrameLayout) dialog.findViewById(R.id.customPanel)).getChildAt(0);
    }

    /** The position of the folder whose name ends with the text. */
    private static int folder(ListView folders, String name) {
        // Rows are scanned in adapter order and the first match by suffix wins: "/Music" matches
        // ".../Music" but not ".../Music2", because the text must end with the name.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (((TextView) row(folders, i).findViewById(R.id.textView)).getText().toString().endsWith(name)) return i;
        }
        throw new AssertionError("no folder " + name);
    }

    private static View row(ListView folders, int position) {
        // Makes a fresh row view with no recycled view, rather than one laid out in the list.
        return folders.getAdapter().getView(position, null, folders);
    }

    private static void tick(ListView folders, String name) {
        row(folders, folder(folders, name)).findViewById(R.id.checkedTextView).performClick();
    }

    private static void open(ListView folders, String name) {
        int position = folder(folders, name);
        // An item click on a folder row opens it, so its subfolders such as Live can be ticked
        // next; the idle lets the list refresh before the next lookup.
        folders.performItemClick(row(folders, position), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Unticking Music leaves the folder chosen in Music2, whose path starts with Music's. */
    @Test
    public void unselectingTheMusicFolderKeepsAFolderChosenInMusic2() throws Exception {
        // mkdirs returns false for a folder that already exists, so the assert also needs the
        // three folders to be new in this run's storage.
        File storage = Environment.getExternalStorageDirectory();
        String music = new File(storage, "Music").getPath(), live = new File(storage, "Music2/Live").getPath();
        assertTrue(new File(music).mkdirs() && new File(live).mkdirs() && new File(storage, "Podcasts").mkdirs());
        ListView folders = musicFolders();
        // The storage root's row text ends with its path followed by ")", and that suffix is what
        // matches it.
        tick(folders, storage.getPath() + ")");
        tick(folders, "/Music");
        open(folders, "/Music2");
        tick(folders, "/Live");
        tick(folders, "/Podcasts");
        ok();
        Set<String> chosen = SettingManager.getSharedManager().getMusicDirectoryPath();
        // Putting both checks in one list reports both memberships at once when it fails.
        assertEquals(List.of(true, true), List.of(chosen.contains(music), chosen.contains(live)));

        // Reopens the dialog and unticks only Music. Music2/Live has to stay chosen even though
        // ".../Music" is a string prefix of ".../Music2/Live".
        tick(musicFolders(), "/Music");
        ok();
        chosen = SettingManager.getSharedManager().getMusicDirectoryPath();
        assertEquals("[Music, Music2/Live] chosen", List.of(false, true), List.of(chosen.contains(music), chosen.contains(live)));
    }
}
