/*
 * Binds artist media items to list rows: a row view is inflated from the chosen layout only when
 * none is recycled, then the shared list utility fills it, and each row's id is the item's artist
 * id. The one-argument constructor uses the plain artist row layout, while the second takes any
 * layout, such as a multi-choice row.
 */
package com.obmelio.ru.musicplayer.library;

import android.view.View;
import android.view.ViewGroup;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;

import unnamed.nolog;

public class ArtistsListAdapter extends AbsLibraryListAdapter {
    private static final String TAG = "ArtistsListAdapter";
	private int mLayoutId = 0;
	
    public ArtistsListAdapter(LibraryListUtility utility) {
    	this(utility, R.layout.library_artist_list_none_row);
    }

	public ArtistsListAdapter(LibraryListUtility utility, int layoutId) {
		super(utility);
		mLayoutId = layoutId;
	}
    @Override
    public long getItemId(int position) {
        final MediaItem item = (MediaItem) getItem(position);
        String message = "item[" + position + "] = " + item;
        nolog.log();
        if ( item != null ) {
            return item.getLong(MediaItemProperty.ArtistId);
        }
        // A null item from getItem gets -1 as its id, so callers can tell an empty slot from a
        // real artist id.
        return -1L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if ( convertView == null ) {
        	View row = View.inflate(parent.getContext(), mLayoutId, null);
        	convertView = row;
        }
        final MediaItem item = (MediaItem) getItem(position);
        // A recycled row still holds an earlier artist's content, so the utility rewrites it for
        // this position each time.
        getListUtility().setArtistListRow(convertView, item, position);
        return convertView;
    }

	/* (非 Javadoc)
	 * @see AbsLibraryListAdapter#getSectionProperty()
	 */
	@Override
	protected int getSectionProperty() {
		return 63;
	}
}
