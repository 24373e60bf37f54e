/*
 * Base class for query handlers: subclasses run the query in execute and cancel it in cancel, then
 * report to the listener given at construction.
 */
package com.obmelio.ru.musicplayer.library.query;

import com.obmelio.MediaItemList;

public abstract class AbsQueryHandler {
	private final IQueryListener mListener;
	
	/*package*/AbsQueryHandler(final IQueryListener listener) {
		mListener = listener;
	}
	
	public abstract void cancel();
	public abstract boolean isCancelled();
	public abstract void execute(boolean isSync);
	
	/**
	 * A null list is replaced by an empty MediaItemList, so the listener never receives null here.
	 */
	protected void onQueryComplete(MediaItemList list) {
		if(list == null) {
			list = new MediaItemList();
		}
		
		mListener.onQueryComplete(list);
	}
	
	protected void onCancel() {
	}
	
	protected void onFailed(int error) {
		mListener.onQueryFail(error);
	}
}
