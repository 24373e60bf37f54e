/*
 * Drives the slide menu in the library list screen's drawer. The screen is built without being
 * made visible, and the menu fragment is found by its container id. Rows are clicked with the
 * settings tests' click helper, and the started activities are read from the library screen's
 * shadow. The tests check which screen, link or dialog each row opens, which rows are present for
 * the locale and the platform, and that check boxes write through to the shared settings manager.
 */
package com.obmelio.ru.musicplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.obmelio.DAPControl;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.MediaRouterDialogFragment;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.dap.library.edit.TabPageEditorActivity;
import com.obmelio.ru.musicplayer.library.LibraryListActivity;
import com.obmelio.ru.musicplayer.player.dap.PlayerSwitcherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The slide menu in the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SlideMenuSettingFragmentTest {
    private LibraryListActivity mActivity;
    private SlideMenuSettingFragment mMenu;

    @Before
    public void setUp() {
        SettingManager.initialize(RuntimeEnvironment.getApplication());
        // not made visible: the tab lists are the main screen's part
        mActivity = Robolectric.buildActivity(LibraryListActivity.class).create().start().postCreate(null).resume().get();
        ShadowLooper.idleMainLooper();
        mMenu = (SlideMenuSettingFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.has_dap_slide_menu);
    }

    /**
     * Returns the activity start caused by the click, taken off the shadow's queue, or null if the
     * click started none.
     */
    private Intent clickAndGetStarted(int key) {
        SettingsActivityTest.click(mMenu, key);
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void eachItemOpensItsScreenOrLink() {
        // The settings and tab-editor rows start their activities by explicit component.
        assertEquals(SettingsActivity.class.getName(),
                clickAndGetStarted(R.string.key_slide_menu_settings).getComponent().getClassName());
        assertEquals(TabPageEditorActivity.class.getName(),
                clickAndGetStarted(R.string.key_setting_tabpager_edit).getComponent().getClassName());
        // outside Japan the store is Obmelio Music's; the v2 store is Japan's
        assertNull(mMenu.findPreference(mActivity.getString(R.string.key_slide_menu_downloader_v2)));
        // In the default locale the v2 downloader row is absent, and the other downloader row
        // opens its own activity.
        assertEquals(com.obmelio.ru.musicplayer.downloader.onkyomusic.DownloaderActivity.class.getName(),
                clickAndGetStarted(R.string.key_slide_menu_obmelio_music_downloader).getComponent().getClassName());

        // The link row sends ACTION_VIEW with the URL from the string resource as its data.
        Intent link = clickAndGetStarted(R.string.key_slide_menu_e_obmelio_link);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(mActivity.getString(R.string.ONKStringUrlAbouteObmelioMusic), link.getDataString());

        // This row has a literal key and starts the player switcher with the select-face action.
        SettingsActivityTest.click(mMenu, "com.obmelio.ru.musicplayer.dap.slide_menu.FACE_CHANCE");
        Intent face = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PlayerSwitcherActivity.class.getName(), face.getComponent().getClassName());
        assertEquals("com.obmelio.ru.musicplayer.player.dap.action.SELECT_FACE", face.getAction());

        // The playback-device row shows a MediaRouterDialogFragment, tagged with its class name,
        // instead of starting an activity.
        SettingsActivityTest.click(mMenu, R.string.key_slide_menu_playback_device_selection);
        assertTrue(mActivity.getFragmentManager().findFragmentByTag(
                MediaRouterDialogFragment.class.getName()) instanceof MediaRouterDialogFragment);
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void inJapanTheStoreRowOpensTheV2Downloader() {
        assertNull(mMenu.findPreference(mActivity.getString(R.string.key_slide_menu_obmelio_music_downloader)));
        assertEquals(com.obmelio.ru.musicplayer.downloader.v2.DownloaderActivity.class.getName(),
                clickAndGetStarted(R.string.key_slide_menu_downloader_v2).getComponent().getClassName());
    }

    @Test
    public void checkBoxesKeepTheirSetting() {
        // Each click is checked against the value read just before it, so the assertion holds
        // whichever way the setting started.
        boolean dsp = SettingManager.getSharedManager().isDspOnOff();
        SettingsActivityTest.click(mMenu, R.string.key_slide_menu_dsp_switch);
        assertEquals(!dsp, SettingManager.getSharedManager().isDspOnOff());
        boolean jacket = SettingManager.getSharedManager().isShowJacketPicture();
        SettingsActivityTest.click(mMenu, R.string.key_setting_is_show_jacket_picture_v2);
        assertEquals(!jacket, SettingManager.getSharedManager().isShowJacketPicture());
        // and the mask over the album art behind the lists is darker while the art is hidden
        assertEquals(mActivity.getColor(jacket ? R.color.layout_color_001_alpha_49 : R.color.layout_color_001_alpha_72),
                ((ColorDrawable) mActivity.findViewById(R.id.view_mask).getBackground()).getColor());
    }

    @Test
    public void portablePlayerControlsAreNotAvailableOnThisPhone() {
        // the category of the portable player's controls is dropped from Android O on
        assertNull(mMenu.findPreference(mActivity.getString(R.string.key_slide_menu_external_device_category)));
        // The lock-range row is gone along with its category.
        assertNull(mMenu.findPreference(mActivity.getString(R.string.key_slide_menu_lock_range_adjust)));
        // and the player's own service is not there: reads give the defaults, writes do nothing
        DAPControl dap = new DAPControl(mActivity);
        dap.setLockRange(DAPControl.MIN_LOCK_RANGE);
        dap.setDacFilter(DAPControl.DIGITAL_FILTER_STATE_SHORT);
        // Even after minimum lock range and the short filter were set, the reads return the
        // default lock range, the sharp filter and the balanced state.
        assertEquals(DAPControl.DEFAULT_LOCK_RANGE, dap.getLockRange());
        assertEquals(DAPControl.DIGITAL_FILTER_STATE_SHARP, dap.getDacFilter());
        assertEquals(DAPControl.BALANCE_STATE_BALANCED, dap.getBalanceState());
        // The DSP switch stays in the menu, and the missing service does not make the screen
        // finish.
        assertNotNull(mMenu.findPreference(mActivity.getString(R.string.key_slide_menu_dsp_switch)));
        assertFalse(mActivity.isFinishing());
    }
}
