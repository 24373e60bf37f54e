/*
 * Shows directory entries in a ListView with fast-scroll sections. Each row is filled by the list
 * utility's storage-row method. Section lookups go to a DirectoryEntrySectionIndexer, which
 * receives every new item list in setMediaItemList.
 */
package com.obmelio.ru.musicplayer.library;

import android.view.View;
import android.view.ViewGroup;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.ru.musicplayer.R;

public class DirectoryEntryListAdapter extends AbsLibraryListAdapter {

    /**
     * Holds a reference to the list given to setMediaItemList; its sections are rebuilt only when
     * getSections is called.
     */
    DirectoryEntrySectionIndexer mIndexer = new DirectoryEntrySectionIndexer();
    private int mLayoutId = 0;

    public DirectoryEntryListAdapter(LibraryListUtility utility) {
        this(utility, R.layout.library_directory_list_none_row);
    }

    /**
     * The layout id is inflated for each new row in getView; the one-argument constructor uses the
     * "none" directory row.
     */
    public DirectoryEntryListAdapter(LibraryListUtility utility, int layoutId) {
        super(utility);
        mLayoutId = layoutId;
    }

    @Override
    public int getPositionForSection(int section) {
        return mIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mIndexer.getSections();
    }

    @Override
    protected int getSectionProperty() {
        return 0;
    }

    /**
     * Every position reports id 0, so rows have no distinct ids.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    protected void setMediaItemList(MediaItemList p) {
        super.setMediaItemList(p);
        // The indexer must get the same list as the adapter, or section positions would point into
        // a previous list.
        mIndexer.setItems(p);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; a new one is inflated only when none is given.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), mLayoutId, null);
        }
        MediaItem mItem = (MediaItem) getItem(position);
        getListUtility().setStorageListRow( convertView, mItem, position, false );
        return convertView;
    }
}
