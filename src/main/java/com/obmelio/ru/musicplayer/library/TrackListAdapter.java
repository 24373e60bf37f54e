/*
 * Binds track rows for a library list, inflating the given layout (or the default one) and handing
 * each row to the list utility's setTrackListTrackRow. checkVisibleCompilationArtistName should
 * run on the displayed list first, because the flag it sets drives the per-row choice in getView.
 * Item ids are content IDs, or -1 when the item is missing.
 */
package com.obmelio.ru.musicplayer.library;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;

import java.util.HashMap;

public class TrackListAdapter extends AbsLibraryListAdapter {
	private int mLayoutId = 0;
	private boolean mIsDisplayCompilationArtistName = false;
	
	public TrackListAdapter(LibraryListUtility listUtil) {
		this(listUtil, R.layout.library_track_list_song_none_row);
	}
	
	public TrackListAdapter(LibraryListUtility listUtil, int layoutId) {
		super(listUtil);
		this.mLayoutId = layoutId;
	}

	/**
	 * Returns false only when both album artist and artist are non-empty and differ, and also for
	 * a null item; an empty or null value on either side counts as equal. Example: album artist
	 * "A" with artist "B" gives false.
	 */
	private boolean isAlbumArtistEqualsArtist(MediaItem item) {
		if (item == null) {
			return false;
		}
		String albumArtist = item.getString(MediaItemProperty.AlbumArtist);
		String artist = item.getString(MediaItemProperty.Artist);
		if ((albumArtist != null) && (!albumArtist.isEmpty())) {
			if ((artist != null) && (!artist.isEmpty())) {
				return (albumArtist.equals(artist));
			}
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * Sets the flag only if the compilation tracks read before the first non-compilation track
	 * have more than one distinct non-empty artist; null items are skipped. Example: compilation
	 * tracks by "X", "X", "Y" give map size 2, so true; a non-compilation first item leaves the
	 * map empty, so false.
	 */
	public void checkVisibleCompilationArtistName(@Nullable MediaItemList list) {
		// Reset first, so a null list or a list with no qualifying tracks leaves the flag false.
		mIsDisplayCompilationArtistName = false;
		if (list == null) {
			return;
		}
		
		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		
		try {
			// The read lock is held for the whole scan, and the finally block releases it even
			// when the loop ends through the caught exception.
			list.rdLock();
			int len = list.getLength();
			MediaItem item;
			for (int i=0; i<len; i++) {
				item = list.get(i);
				if (item != null) {
					if (item.getBoolean(MediaItemProperty.CompilationFlag)) {
						String artist = item.getString(MediaItemProperty.Artist);
						if ((artist != null) && (!artist.isEmpty())) {
							map.put(artist, true);
						}
					} else {
						// a non-compilation track ends the scan
						throw new NullPointerException();
					}
				}
			}
		} catch (Exception e) {
		} finally {
			list.unlock();
		}
		if (map.size() > 1) {
			mIsDisplayCompilationArtistName = true;
		}
	}

	@Override
	public long getItemId(int position) {
		MediaItem item = (MediaItem)getItem(position);
		if (item != null) {
			return item.getLong(MediaItemProperty.ContentID);
		}
		return -1;
	}

	@Override
	protected int getSectionProperty() {
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A recycled convertView is reused; only a new row inflates mLayoutId.
		if (convertView == null) {
			view = View.inflate(parent.getContext(), mLayoutId, null);
		} else {
			view = convertView;
		}
		MediaItem item = (MediaItem)getItem(position);
		
		if (item == null) {
			return view;
		}
		// A compilation track shows the extra detail only when the flag is set. A non-compilation
		// track shows it when the flag is set or when its album artist differs from its artist.
		// Example: flag false, with a non-compilation track whose album artist is "A" and artist
		// "B", gives true.
		boolean compilation = item.getBoolean(MediaItemProperty.CompilationFlag);
		boolean dispAlbum = false;
		if ((compilation == true) && (mIsDisplayCompilationArtistName)) {
			dispAlbum = true;
		} else if ((compilation == false) && 
				(
					(mIsDisplayCompilationArtistName) ||
					((mIsDisplayCompilationArtistName == false) && (isAlbumArtistEqualsArtist(item) == false))
				)			
				) {
			dispAlbum = true;
		}
		
		getListUtility().setTrackListTrackRow(view, item, dispAlbum, position);
		
		return view;
	}

}
