/*
 * Hosts a swipeable, tabbed pager of library list pages and relays its child pages' callbacks to
 * the hosting activity. onCreate builds the adapter, choosing the multi-choice variant when the
 * "isMultichoice" argument is true. onViewCreated looks up the pager and tab strip, and
 * onActivityCreated then attaches the adapter and shows page 0, so the views must exist before the
 * adapter is set. The page and layout listeners are added in onResume and removed in onPause.
 * Pick, player and checked-item calls from pages are forwarded to whichever interfaces the
 * attached context implements, falling back to a no-op, null or false otherwise.
 */
package com.obmelio.ru.musicplayer.library;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obmelio.MediaItem;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.IPlaylistPlayerAvailable;
import com.obmelio.ru.musicplayer.dap.library.edit.TabPageEditorManageData;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;

public class TabViewPagerFragment extends Fragment
    implements IPlaylistPlayerAvailable, AbsLibraryListFragment.OnPickItemListener, AbsLibraryListFragment.AddedToPlaylistMultiChoiceListener {

	private static final boolean DEBUG = false;
	private static final String TAG = "TabViewPagerFragment";
	
	private ViewPager mViewPager;
	private PagerTabStrip mPagerTabStrip;
	/**
	 * Index of the current page, read from the pager in onResume and updated by onPageSelected;
	 * getSelectedFragment reads it.
	 */
	private int mPosition = 0;
	/**
	 * Set through setIsPopFragmentByFling; while true, onCreateAnimation swaps in a slide-left
	 * enter animation, and onPause clears it.
	 */
	private boolean mIsPopFragmentByFling = false;
	private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// instantiateItem returns the existing or new page fragment for the position, and the
			// cast means every page must be an AbsLibraryListFragment; a page's media list is
			// loaded only once that page is selected.
			AbsLibraryListFragment fragment = (AbsLibraryListFragment)mPagerAdapter.instantiateItem(mViewPager, position);
			if (fragment != null) {
				fragment.loadMediaItemList();
			}
			mPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
		
	};

	/**
	 * Any layout change of the tab strip makes the pager re-query the adapter through
	 * notifyDataSetChanged.
	 */
	private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (mPagerAdapter != null) {
				mPagerAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Created in onCreate as a TabPagerAdapter or its multi-choice subclass; getSelectedFragment
	 * casts it back to TabPagerAdapter.
	 */
	private FragmentPagerAdapter mPagerAdapter;
	/**
	 * Each of the three forwarding targets is set in onAttach only if the context implements that
	 * interface, and stays null otherwise.
	 */
	private AbsLibraryListFragment.OnPickItemListener mPickListener = null;
	private IPlaylistPlayerAvailable mPlaylistListener = null;
	private AbsLibraryListFragment.AddedToPlaylistMultiChoiceListener mMultiChoice = null;
	
	/**
	 * A missing arguments bundle or a missing "isMultichoice" key counts as false and yields the
	 * plain adapter.
	 */
	private TabPagerAdapter getAdapter(FragmentManager fm, Context context, TabPageEditorManageData tabmanager) {
		Bundle bundle = getArguments();
		if ((bundle != null) && (bundle.getBoolean("isMultichoice", false))) {
			return new TabPagerMultiChoiceAdapter(fm, context, tabmanager);
		} else {
			return new TabPagerAdapter(fm, context, tabmanager);
		}
	}
	
	/**
	 * Fragments built with the plain constructor have no arguments, so they get the ordinary
	 * adapter.
	 */
	public static TabViewPagerFragment getMultichoiceFragment() {
		TabViewPagerFragment fragment = new TabViewPagerFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isMultichoice", true);
		fragment.setArguments(bundle);
		return fragment;
	}

	private void setupPagerTabStrip(PagerTabStrip strip) {
		if (strip == null) {
			return;
		}
		strip.setTabIndicatorColorResource(R.color.primary_color);
	}
	
	private void setupViewPager(ViewPager pager) {
		if (pager == null) {
			return;
		}
		// Keeps up to 8 pages on each side of the current one alive, so switching between nearby
		// tabs does not destroy and rebuild their fragments.
		pager.setOffscreenPageLimit(8);
	}
	
	@Override
	@Nullable
	public IPlaylistPlayer getPlaylistPlayer() {
		if (mPlaylistListener != null) {
			return mPlaylistListener.getPlaylistPlayer();
		}
		return null;
	}

	/**
	 * Returns null before onCreate has built the adapter, or when the adapter has no fragment at
	 * mPosition.
	 */
	public AbsLibraryListFragment getSelectedFragment() {
		if (mPagerAdapter == null) {
			return null;
		}
		Fragment fragment = ((TabPagerAdapter)mPagerAdapter).getFragmentAtPosition(mPosition);
		if (fragment != null) {
			return (AbsLibraryListFragment)fragment;
		}
		return null;
	}
	
	@Override
	public boolean isFileItemChecked(String filename) {
		if (mMultiChoice != null) {
			return mMultiChoice.isFileItemChecked(filename);
		}
		return false;
	}

	@Override
	public boolean isItemChecked(String orderby, String[] item) {
		if (mMultiChoice != null) {
			return mMultiChoice.isItemChecked(orderby, item);
		}
		return false;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		// Depends on onViewCreated having already assigned mViewPager.
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(0);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		if (context instanceof IPlaylistPlayerAvailable) {
			mPlaylistListener = (IPlaylistPlayerAvailable)context;
		}
		if (context instanceof AbsLibraryListFragment.OnPickItemListener) {
			mPickListener = (AbsLibraryListFragment.OnPickItemListener)context;
		}
		if (context instanceof AbsLibraryListFragment.AddedToPlaylistMultiChoiceListener) {
			mMultiChoice = (AbsLibraryListFragment.AddedToPlaylistMultiChoiceListener)context;
		}
		super.onAttach(context);
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPosition = 0;
		TabPageEditorManageData data = TabPageEditorManageData.getSharedInstance(getActivity());
		mPagerAdapter = getAdapter(getChildFragmentManager(), getActivity(), data);
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only the entering transition is replaced; exits and non-fling entries use the default
        // animation.
        if (mIsPopFragmentByFling && enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_enter);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_view_pager, container, false);
		return view;
	}
	
	@Override
	public void onPause() {
		// Removing here and adding in onResume keeps one registration of each listener per resumed
		// period.
		mViewPager.removeOnPageChangeListener(mPageChangeListener);
		super.onPause();
		mPagerTabStrip.removeOnLayoutChangeListener(mLayoutChangeListener);
        mIsPopFragmentByFling = false;
	}

	@Override
	public void onPickItemListener(AbsLibraryListFragment fragment, MediaItem item) {
		if (mPickListener != null) {
			mPickListener.onPickItemListener(fragment, item);
		}
	}
	
	@Override
	public void onResume() {
		mViewPager.addOnPageChangeListener(mPageChangeListener);
		// Re-reads the page because onPageSelected is not registered while the fragment is paused.
		mPosition = mViewPager.getCurrentItem();
		super.onResume();
		mPagerTabStrip.addOnLayoutChangeListener(mLayoutChangeListener);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		mViewPager = (ViewPager)view.findViewById(R.id.view_pager);
		setupViewPager(mViewPager);
		mPagerTabStrip = (PagerTabStrip)view.findViewById(R.id.pager_tab_strip);
		setupPagerTabStrip(mPagerTabStrip);
		super.onViewCreated(view, savedInstanceState);
		
	}
	
	@Override
	public void putFilePath(long id, String filename) {
		if (mMultiChoice != null) {
			mMultiChoice.putFilePath(id, filename);
		}
	}

	@Override
	public void putItem(int type, String orderby, String value, String[] item) {
		if (mMultiChoice != null) {
			mMultiChoice.putItem(type, orderby, value, item);
		}
	}

	@Override
	public void removeFilePath(long id, String filename) {
		if (mMultiChoice != null) {
			mMultiChoice.removeFilePath(id, filename);
		}
	}
    
	@Override
	public void removeItem(int type, String orderby, String[] item) {
		if (mMultiChoice != null) {
			mMultiChoice.removeItem(type, orderby, item);
		}
	}

    /**
     * Takes effect at the next entering animation, until onPause resets it.
     */
    public void setIsPopFragmentByFling(boolean isFling){
        mIsPopFragmentByFling = isFling;
    }
}
