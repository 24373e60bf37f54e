/*
 * Hosts the face selection screen and picks its first fragment from the saved face type. A stored
 * DEFALUT_FACE opens the pager on page 0 and ART_WORK_FACE opens it on page 1. With no valid
 * value, SelectPlayerPreFragment is shown instead.
 */
package com.obmelio.ru.musicplayer.player.dap;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obmelio.ru.musicplayer.R;

public class SelectPlayerActivity extends FragmentActivity {
    /**
     * Pager page indexes; they differ from the stored face values 1 and 2, so callers map between
     * them.
     */
    protected static final int SELECT_PLAYER_POSITION_DEFALUT_FACE = 0;
    protected static final int SELECT_PLAYER_POSITION_ART_WORK_FACE = 1;

    private SharedPreferences mPref;
    private void replaceFragment(Fragment fragment) {

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        String name = fragment.getClass().getSimpleName();
        // The fragment is tagged with its simple class name and replaces whatever the container
        // held.
        transaction.replace(R.id.view_pager_layout, fragment, name);
        transaction.commit();
    }

    @Override
    protected void  onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player_switcher_dap);

        if (savedInstanceState != null) {
            // On recreation the fragment manager restores the fragment already placed, so adding
            // another one is skipped.
            return;
        }

        mPref = getSharedPreferences(PlayerSwitcherActivity.PLAYER_DAP_PREFRENCE_NAME, MODE_PRIVATE);
        int prefValue = mPref.getInt(
                PlayerSwitcherActivity.FACE_TYPE_PREF_KEY, PlayerSwitcherActivity.INVALID_FACE);

        if (prefValue == PlayerSwitcherActivity.DEFALUT_FACE) {
            replaceFragment(SelectPlayerFragment.newInstance(SELECT_PLAYER_POSITION_DEFALUT_FACE));
        } else if (prefValue == PlayerSwitcherActivity.ART_WORK_FACE) {
            replaceFragment(SelectPlayerFragment.newInstance(SELECT_PLAYER_POSITION_ART_WORK_FACE));
        } else {
            replaceFragment(SelectPlayerPreFragment.newInstance());
        }
    }
}
