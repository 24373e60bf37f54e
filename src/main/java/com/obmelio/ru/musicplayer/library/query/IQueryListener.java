/*
 * Callbacks between query handlers and their client. The onStartQuery overloads let the listener
 * launch a query on an AsyncQueryHandler, HDLibrary or AsyncTask, and onConvertItem maps one
 * cursor row to a MediaItem. Results arrive through onQueryComplete or onQueryFail.
 */
package com.obmelio.ru.musicplayer.library.query;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.os.AsyncTask;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;

public interface IQueryListener {
	public abstract void onStartQuery(AsyncQueryHandler handler);
	public abstract MediaItem onConvertItem(final Cursor result);
	public abstract AsyncOperation onStartQuery(HDLibrary library, IHDLibraryCallback callback);
	public abstract void onStartQuery(AsyncTask<Void, Void, MediaItemList> task);
	
	public abstract void onQueryComplete(final MediaItemList result);
	public abstract void onQueryFail(final int error);
}
