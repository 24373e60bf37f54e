/*
 * Gives the same tab pages as TabPagerAdapter, but each tab type creates its multiPicker fragment
 * instead of root. For example, the directory tab gets a StorageListFragment in multi-pick mode,
 * which uses the plain row layout with item menus hidden. Types without a case yield null, as in
 * the parent.
 */
package com.obmelio.ru.musicplayer.library;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.obmelio.ru.musicplayer.dap.library.edit.TabPageEditorManageData;

public class TabPagerMultiChoiceAdapter extends TabPagerAdapter {
	public TabPagerMultiChoiceAdapter(FragmentManager fm, Context context,
		TabPageEditorManageData tabEditData) {
		super(fm, context, tabEditData);
	}

	@Override
	protected AbsLibraryListFragment getFragment(int tabType) {
		AbsLibraryListFragment result = null;
		// Must cover the same types as TabPagerAdapter.getFragment, because any type missing here
		// returns null for that page in multi-choice mode.
		switch (tabType) {
			case TAB_PAGE_TYPE_ALBUMARTISTS:
				result = AlbumArtistsListFragment.multiPicker(mContext);
				break;
			case TAB_PAGE_TYPE_PLAYLISTS:
				result = PlaylistsListFragment.multiPicker(mContext);
				break;

			case TAB_PAGE_TYPE_ARTISTS:
				result = ArtistsListFragment.multiPicker(mContext);
				break;

			case TAB_PAGE_TYPE_SONGS:
				result = SongsListFragment.multiPicker(mContext);
				break;

			case TAB_PAGE_TYPE_ALBUMS:
				result = AlbumsListFragment.multiPicker(mContext);
				break;

			case TAB_PAGE_TYPE_GENRES:
				result = GenresListFragment.multiPicker(mContext);
				break;

			case TAB_PAGE_TYPE_COMPILATIONS:
				result = CompilationsListFragment.multiPicker(mContext);
				break;

			case TAB_PAGE_TYPE_COMPOSERS:
				result = ComposersListFragment.multiPicker(mContext);
				break;

			case TAB_PAGE_TYPE_FORMATS:
				result = FormatsListFragment.multiPicker(mContext);
				break;

			case TAB_PAGE_TYPE_DIRECTORY:
				result = StorageListFragment.multiPicker(mContext);
				break;
		}

		return result;
	}

}
