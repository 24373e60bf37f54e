/*
 * Shows one chosen text property of each media item per row and reports another chosen property as
 * the row id; the section property is also chosen by the caller. A row is inflated from the given
 * layout only when none is recycled, and the list utility fills it. For property 101 the text
 * becomes a format name through MimeTypeManager; any other text passes through emptyToUnknown. The
 * four-argument constructor uses the common row-with-menu layout.
 */
package com.obmelio.ru.musicplayer.library;

import android.view.View;
import android.view.ViewGroup;

import com.obmelio.MediaItem;
import com.obmelio.ru.musicplayer.R;

import unnamed.nolog;

public class CommonListAdapter extends AbsLibraryListAdapter {
    private static final String TAG = "ArtistsListAdapter";
	private final int mTargetTextProperty;
	private final int mTargetIdProperty;
	private final int mTargetSectionProperty;
	private int mLayoutId = 0;
	
    public CommonListAdapter(LibraryListUtility utility, int targetTextProperty, int targetIdProperty, int targetSectionProperty) {
    	this(utility, targetTextProperty, targetIdProperty, targetSectionProperty, R.layout.library_common_with_menu_none_row);
    }

	public CommonListAdapter(LibraryListUtility utility, int targetTextProperty, int targetIdProperty, int targetSectionProperty, int layoutId) {
		super(utility);
		mTargetTextProperty = targetTextProperty;
		mTargetIdProperty = targetIdProperty;
		mTargetSectionProperty = targetSectionProperty;
		mLayoutId = layoutId;
	}

    @Override
    public long getItemId(int position) {
        final MediaItem item = (MediaItem) getItem(position);
        String message = "item[" + position + "] = " + item;
        nolog.log();
        if ( item != null ) {
            return item.getLong(mTargetIdProperty);
        }
        // -1 stands in when getItem yields null.
        return -1L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if ( convertView == null ) {
        	View row = View.inflate(parent.getContext(), mLayoutId, null);
        	convertView = row;
        }
        final MediaItem item = (MediaItem) getItem(position);
        // For a null item the view is returned unchanged, so a recycled row keeps its old text.
        if (item != null){
        	// property 101 holds a MIME type that is shown as its format name
        	if (mTargetTextProperty == 101){
                getListUtility().setCommonListWithMenuRow(
                		convertView, 
                		com.obmelio.ru.musicplayer.app.MimeTypeManager.getFormat(
                				item.getString(mTargetTextProperty)
                		),
                		position
                );
        	} else {
                getListUtility().setCommonListWithMenuRow(
                		convertView, 
                		com.obmelio.ru.musicplayer.util.Commons.emptyToUnknown(convertView.getContext(), item.getString(mTargetTextProperty)),
                		position
                );
        	}
        }
        return convertView;
    }

	/* (非 Javadoc)
	 * @see AbsLibraryListAdapter#getSectionProperty()
	 */
	@Override
	protected int getSectionProperty() {
		// Section grouping follows whatever property the constructor received.
		return mTargetSectionProperty;
	}
}
