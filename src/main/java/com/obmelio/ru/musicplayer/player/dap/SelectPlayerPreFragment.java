/*
 * Shows two image buttons, each of which swaps the view_pager_layout container over to a
 * SelectPlayerFragment: the old-player image builds it with 0 and the new-player image builds it
 * with 1.
 */
package com.obmelio.ru.musicplayer.player.dap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obmelio.ru.musicplayer.R;

public class SelectPlayerPreFragment extends Fragment {
    public SelectPlayerPreFragment() {}

    public static SelectPlayerPreFragment newInstance() {
        return new SelectPlayerPreFragment();
    }

    /**
     * Replaces whatever fragment is in view_pager_layout and tags the new one with its simple
     * class name, so findFragmentByTag with that name returns it; commit only schedules the
     * change, which takes effect after the click handler returns.
     */
    private void replaceViewPager(Fragment fragment) {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.view_pager_layout, fragment, fragment.getClass().getSimpleName());
        ft.commit();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_player_select_pre_dap, container, false);

        final ImageView oldButtton = (ImageView) view.findViewById(R.id.image_view_old_player);
        oldButtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Passes 0 for the old-player image; the new-player handler below passes 1.
                final Fragment fragment = SelectPlayerFragment.newInstance(0);
                replaceViewPager(fragment);
            }
        });

        final ImageView newButton = (ImageView) view.findViewById(R.id.image_view_new_player);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Fragment fragment = SelectPlayerFragment.newInstance(1);
                replaceViewPager(fragment);
            }
        });

        return view;
    }
}
