/*
 * Supplies the two pages of the face selection pager, each a PlayerSwitcherFragment created for
 * its index and shown at full pager width.
 */
package com.obmelio.ru.musicplayer.player.dap;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class PlayerSwitcherAdapter extends FragmentPagerAdapter {
    private static final int NUM_ITEMS = 2;

    public PlayerSwitcherAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        return PlayerSwitcherFragment.newInstance(position);
    }

    @Override
    public float getPageWidth(int position) {
        // item spec
        return 1.0f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter returns the fragment already attached for this position when there
        // is one, which lets SelectPlayerFragment reach a page's fragment through this call.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        return fragment;
    }
}
