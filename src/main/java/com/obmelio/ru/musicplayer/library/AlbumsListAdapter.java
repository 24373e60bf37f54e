/*
 * Adapter for album rows, built like the album-artist adapter. It uses the album id as the item id
 * and section property 73 for the index. Rows come from a layout chosen at construction,
 * library_album_list_none_row by default, and are filled by LibraryListUtility.setAlbumListRow.
 */
package com.obmelio.ru.musicplayer.library;

import android.view.View;
import android.view.ViewGroup;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;

import unnamed.nolog;

public class AlbumsListAdapter extends AbsLibraryListAdapter {
    private static final String TAG = "AlbumsListAdapter";
    private int mLayoutId = 0;


    public AlbumsListAdapter(LibraryListUtility utility) {
        this(utility, R.layout.library_album_list_none_row);
    }


    public AlbumsListAdapter(LibraryListUtility utility, int layoutId) {
        super(utility);
        mLayoutId = layoutId;
    }


    @Override
    public long getItemId(int position) {
        
        // When no item exists, INVALID_ID is returned instead of an album id.
        final MediaItem item = (MediaItem)getItem(position);
        String message = "item[" + position +"] = " + item;
        nolog.log();
        if (item != null) {
            return item.getLong(MediaItemProperty.AlbumId);
        } else {
            return INVALID_ID;
        }
    }


    @Override
    protected int getSectionProperty() {
        // Passed to MediaItem.getString for every item when getSections builds the index.
        return 73;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflation happens only when no recycled row is given, so all rows use the constructor's
        // layout.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), mLayoutId, null);
        }
        
        final MediaItem item = (MediaItem)getItem(position);
        getListUtility().setAlbumListRow(convertView, item, position);
        
        return convertView;
    }
}
