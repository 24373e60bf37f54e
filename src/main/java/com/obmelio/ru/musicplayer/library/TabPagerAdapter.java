/*
 * Builds the library's tab pages from the editor settings. Only entries marked visible become
 * pages, in list order, and each page's int type chooses both the fragment to create and the title
 * to show. Fragments are recorded by position when instantiated and dropped when destroyed, so
 * callers can reach the live fragment of a page. getFragment is the hook a subclass overrides to
 * create other fragments for the same types.
 */
package com.obmelio.ru.musicplayer.library;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.dap.library.edit.TabPageEditorData;
import com.obmelio.ru.musicplayer.dap.library.edit.TabPageEditorManageData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Vector;

import unnamed.nolog;

public class TabPagerAdapter extends FragmentPagerAdapter {

	private static final String TAG = TabPagerAdapter.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Helper annotation on TabType Enum type.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(value = {
		TAB_PAGE_TYPE_PLAYLISTS,
		TAB_PAGE_TYPE_ARTISTS,
		TAB_PAGE_TYPE_SONGS,
		TAB_PAGE_TYPE_ALBUMS,
		TAB_PAGE_TYPE_GENRES,
		TAB_PAGE_TYPE_COMPILATIONS,
		TAB_PAGE_TYPE_COMPOSERS,
		TAB_PAGE_TYPE_FORMATS,
		TAB_PAGE_TYPE_DIRECTORY,
		TAB_PAGE_TYPE_ALBUMARTISTS
	})
	public @interface TabType {
	}

	/** Max number of Tab Pages. */
	static final int TAB_PAGE_MAX = 9;

	/** TAB PAGE TYPE. Playlists Page. */
	public static final int TAB_PAGE_TYPE_PLAYLISTS = 0;
	/** TAB PAGE TYPE. Artists Page. */
	public static final int TAB_PAGE_TYPE_ARTISTS = 1;
	/** TAB PAGE TYPE. Songs Page. */
	public static final int TAB_PAGE_TYPE_SONGS = 2;
	/** TAB PAGE TYPE. Albums Page. */
	public static final int TAB_PAGE_TYPE_ALBUMS = 3;
	/** TAB PAGE TYPE. Genres Page. */
	public static final int TAB_PAGE_TYPE_GENRES = 4;
	/** TAB PAGE TYPE. Compilations Page. */
	public static final int TAB_PAGE_TYPE_COMPILATIONS = 5;
	/** TAB PAGE TYPE. Composers Page. */
	public static final int TAB_PAGE_TYPE_COMPOSERS = 6;
	/** TAB PAGE TYPE. Formats Page. */
	public static final int TAB_PAGE_TYPE_FORMATS = 7;
	/** TAB PAGE TYPE. Directory Page. */
	public static final int TAB_PAGE_TYPE_DIRECTORY = 8;
	/** TAB PAGE TYPE. Album artists Page. */
	public static final int TAB_PAGE_TYPE_ALBUMARTISTS = 9;

	/** Array of tab page list. */
	@TabType
	private Vector<Integer> mPages = new Vector<>();
	/**
	 * Maps adapter position to the fragment currently attached there. instantiateItem fills it and
	 * destroyItem clears it.
	 */
	private SparseArray<Fragment> mRegisteredFragments
		= new SparseArray<Fragment>();

	/**
	 * Used for the fragment factories and title lookups, and protected so a subclass's getFragment
	 * can pass it on.
	 */
	protected final Context mContext;

	public TabPagerAdapter(FragmentManager fm, Context context,
		TabPageEditorManageData tabEditData) {
		super(fm);
		mContext = context;
		// The page list is fixed once the constructor finishes, and null editor data leaves zero
		// pages.
		initlizePageTypes(tabEditData);
	}

	/**
	 * Tab Page Title Get
	 * @param context You want to get the context of the title.
	 * @param tabType You want to caption Tab Type.
	 * @return the title of the tab type, or null for an unknown type
	 * @pre tabType  TAB_PAGE_TYPE_XXX
	 */
	public static String getPageTitle(Context context,
		@TabType int tabType) {
		// A null context throws before any lookup. An unknown type is logged and returns null. For
		// example, TAB_PAGE_TYPE_DIRECTORY (8) maps to str_tab_title_folder.
		String textTitle = null;

		if (context == null) {
			throw new IllegalArgumentException("context object is null.");
		}

		switch (tabType) {
			case TAB_PAGE_TYPE_ALBUMARTISTS:
				textTitle = context.getString(R.string.ONKTitleAlbumArtists);
				break;

			case TAB_PAGE_TYPE_PLAYLISTS:
				textTitle = context.getString(R.string.ONKTitlePlaylists);
				break;
			case TAB_PAGE_TYPE_ARTISTS:
				textTitle = context.getString(R.string.ONKTitleArtists);
				break;
			case TAB_PAGE_TYPE_SONGS:
				textTitle = context.getString(R.string.ONKTitleSongs);
				break;
			case TAB_PAGE_TYPE_ALBUMS:
				textTitle = context.getString(R.string.ONKTitleAlbums);
				break;
			case TAB_PAGE_TYPE_GENRES:
				textTitle = context.getString(R.string.ONKStringGenres);
				break;
			case TAB_PAGE_TYPE_COMPILATIONS:
				textTitle = context.getString(R.string.ONKStringCompilations);
				break;
			case TAB_PAGE_TYPE_COMPOSERS:
				textTitle = context.getString(R.string.ONKStringComposers);
				break;
			case TAB_PAGE_TYPE_FORMATS:
				textTitle = context.getString(R.string.ONKTitleFormat);
				break;
			case TAB_PAGE_TYPE_DIRECTORY:
				textTitle = context.getString(R.string.str_tab_title_folder);
				break;
			default:
				String message = "unknow page type(" + tabType + ").";
				nolog.log();
				break;
		}
		return textTitle;
	}

	private void initlizePageTypes(TabPageEditorManageData tabEditData) {
		if (tabEditData == null) {
			return;
		}

		List<TabPageEditorData> listData = tabEditData.getTabPageList();
		// Hidden tabs are skipped, so positions are compacted. If the list holds types 0, 1 and 2
		// with 1 hidden, position 1 shows type 2.
		for (TabPageEditorData tabData : listData) {

			if (tabData.isVisible()) {
				@TabType int PageType = tabData.getPageType();
				mPages.add(PageType);
			}
		}
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		// Unregisters the position before the base class detaches the fragment, so
		// getFragmentAtPosition returns null for a page being torn down.
		mRegisteredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	protected AbsLibraryListFragment getFragment(int tabType) {
		AbsLibraryListFragment result = null;
		// Returns null for any type without a case.
		switch (tabType) {
			case TAB_PAGE_TYPE_ALBUMARTISTS:
				result = AlbumArtistsListFragment.root(mContext);
				break;
			case TAB_PAGE_TYPE_PLAYLISTS:
				result = PlaylistsListFragment.root(mContext);
				break;

			case TAB_PAGE_TYPE_ARTISTS:
				result = ArtistsListFragment.root(mContext);
				break;

			case TAB_PAGE_TYPE_SONGS:
				result = SongsListFragment.root(mContext);
				break;

			case TAB_PAGE_TYPE_ALBUMS:
				result = AlbumsListFragment.root(mContext);
				break;

			case TAB_PAGE_TYPE_GENRES:
				result = GenresListFragment.root(mContext);
				break;

			case TAB_PAGE_TYPE_COMPILATIONS:
				result = CompilationsListFragment.root(mContext);
				break;

			case TAB_PAGE_TYPE_COMPOSERS:
				result = ComposersListFragment.root(mContext);
				break;

			case TAB_PAGE_TYPE_FORMATS:
				result = FormatsListFragment.root(mContext);
				break;

			case TAB_PAGE_TYPE_DIRECTORY:
				result = StorageListFragment.root(mContext);
				break;
		}

		return result;
	}

	public final Fragment getFragmentAtPosition(int position) {
		// Returns null for positions with no live fragment.
		if (mRegisteredFragments.indexOfKey(position) < 0) {
			return null;
		}

		return mRegisteredFragments.get(position);
	}

	@Override
	public Fragment getItem(int position) {
		// The position must be below getCount, because Vector.get throws for an index out of
		// range.
		int tabType = mPages.get(position);
		return getFragment(tabType);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// An out-of-range position gives "" instead of throwing, but an unknown type in range
		// still gives null from the static lookup.
		if (position < mPages.size()) {
			@TabType int TabPageTypeEnum = mPages.get(position);
			return getPageTitle(mContext, TabPageTypeEnum);
		}
		return "";
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		// The base class may hand back a fragment that the FragmentManager already holds without
		// calling getItem. Registering here therefore covers both new and restored fragments.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mRegisteredFragments.put(position, fragment);
		return fragment;
	}
}
