/*
 * Turns taps on the slide menu into actions. A child tap asks the list's adapter for that child's
 * menu id and switches on it to open settings, flip the jacket-picture setting, show the SNS or
 * playback-device dialog, or open a browser page. Group taps are consumed so that sections stay as
 * they are. The host activity must also implement IPlaylistPlayerAvailable, because the SNS action
 * needs its player.
 */
package com.obmelio.ru.musicplayer.widget.dap;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.IPlaylistPlayerAvailable;
import com.obmelio.ru.musicplayer.app.MediaRouterDialogFragment;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.preference.SettingsActivity;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.share.creater.SNSApplicationDialogFragment;
import com.obmelio.ru.musicplayer.util.Commons;

import unnamed.nolog;

public final class SlideMenuProvider implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {

    private static final String TAG = SlideMenuProvider.class.getSimpleName();

    private final Activity mActivity;
    private final IPlaylistPlayerAvailable mPlaylistListener;
    private final SettingManager mSettingManager;

    /**
     * Fails fast: an activity that does not implement IPlaylistPlayerAvailable is rejected here,
     * with a message naming it, instead of failing at the first SNS tap.
     */
    public SlideMenuProvider(Activity activity) {
        mActivity = activity;

        try {
            mPlaylistListener = (IPlaylistPlayerAvailable) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IPlaylistPlayerAvailable");
        }

        mSettingManager = SettingManager.getSharedManager();
    }

    /**
     * Returns true for every known menu id, including the three with no action here, so those taps
     * still count as handled. Any other id returns false, leaving the tap to the list's default
     * handling.
     */
    private boolean onSlideMenuItemSelected(int id) {
        switch (id) {
            // Handled items without an action here
            case R.id.dap_slide_menu_up_sampling:
            case R.id.dap_slide_menu_real_time_dsd_conversion:
            case R.id.dap_slide_menu_e_obmelio_downloader:
                break;
            case R.id.dap_slide_menu_settings:
                startSettingActivity();
                break;
            case R.id.dap_slide_menu_jacket_switch:
                toggleArtWorkMasked();
                break;
            case R.id.dap_slide_menu_contribute_sns:
                startSNSDialog();
                break;
            case R.id.dap_slide_menu_e_obmelio_link:
                startEObmelioSite();
                break;
            case R.id.dap_slide_menu_playback_device_selection:
                startMediaRouteDialog();
                break;
            default:
                return false;
        }

        return true;
    }

    private void startEObmelioSite() {
        if (mActivity != null) {
            Commons.startBrowserActivity(mActivity, R.string.ONKStringUrlAbouteObmelioMusic);
        }
    }

    private void startMediaRouteDialog() {
        final FragmentManager fm = mActivity.getFragmentManager();
        // The dialog class name doubles as the fragment tag.
        MediaRouterDialogFragment.newInstance().show(fm, MediaRouterDialogFragment.class.getName());
    }

    private void startSNSDialog() {
        final IPlaylistPlayer playlistPlayer = mPlaylistListener.getPlaylistPlayer();
        // The SNS dialog opens only when a player exists and its current queue has items;
        // otherwise the tap is reported as handled but nothing appears.
        if (playlistPlayer != null && !playlistPlayer.isCurrentQueueEmpty()) {
            final FragmentManager fm = mActivity.getFragmentManager();
            SNSApplicationDialogFragment.newInstance().show(fm, SNSApplicationDialogFragment.class.getName());
        }
    }

    private void startSettingActivity() {
        mActivity.startActivity(new Intent(mActivity, SettingsActivity.class));
    }

    private void toggleArtWorkMasked() {
        // Reads the stored flag and writes back its opposite, so each tap flips it: true becomes
        // false and false becomes true.
        final boolean isShowJacketPicture = mSettingManager.isShowJacketPicture();
        mSettingManager.setIsShowJacketPicture(!isShowJacketPicture);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        // The adapter's child id is the menu resource id, narrowed from long to int so the switch
        // can use it.
        int menuID = (int) parent.getExpandableListAdapter().getChildId(groupPosition, childPosition);
        String message = "onChildClick(" + groupPosition + ", " + childPosition + ", " + menuID + ")";
        nolog.log();
        return onSlideMenuItemSelected(menuID);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        String message = "onGroupClick(" + groupPosition + ", " + id + ")";
        nolog.log();
        // Returning true consumes every group tap, so sections do not collapse on tap. Together
        // with the adapter re-expanding groups as they are drawn, this keeps all sections open.
        return true;
    }

}
