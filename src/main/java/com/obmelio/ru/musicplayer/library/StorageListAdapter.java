/*
 * Adapter for storage rows that inflates the layout chosen at construction
 * (library_storage_list_none_row by default) and delegates all binding to
 * LibraryListUtility.setStorageListRow. Every item id is 0, and the section property is 0.
 */
package com.obmelio.ru.musicplayer.library;

import android.view.View;
import android.view.ViewGroup;

import com.obmelio.MediaItem;
import com.obmelio.ru.musicplayer.R;

public class StorageListAdapter extends AbsLibraryListAdapter {
    private int mLayoutId = 0;

    public StorageListAdapter(LibraryListUtility utility) {
        this(utility, R.layout.library_storage_list_none_row);
    }

    public StorageListAdapter(LibraryListUtility utility, int layoutId) {
        super(utility);

        mLayoutId = layoutId;
    }

/* Public - override AbsLibraryListAdapter */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused; a new row is inflated only when convertView is null.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), mLayoutId, null);
        }

        getListUtility().setStorageListRow(convertView, (MediaItem)getItem(position), position, true);

        return convertView;
    }

/* Protected method - override AbsLibraryListAdapter */
    @Override
    protected int getSectionProperty() {
        return 0;
    }
}
