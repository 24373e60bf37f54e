/*
 * Loads the storage items from MediaItemListUtils.getStorageItems and hands them to the listener
 * through AbsQueryHandler.onQueryComplete. execute(true) loads them on an AsyncTask and delivers
 * the result in onPostExecute. execute(false) loads and delivers on the calling thread.
 */
package com.obmelio.ru.musicplayer.library.query;

import android.os.AsyncTask;

import com.obmelio.MediaItemList;
import com.obmelio.MediaItemListUtils;

import unnamed.nolog;

public class StorageQueryHandler extends AbsQueryHandler {
	private static final String TAG = "StorageQueryHandler";
	
	public static final StorageQueryHandler storageQueryHandler(final IQueryListener listener) {
		return new StorageQueryHandler(listener);
	}
	
	/*package*/StorageQueryHandler(IQueryListener listener) {
		super(listener);
	}

	@Override
	public void cancel() {
		// cancellation is not supported
		nolog.log();
	}

	@Override
	public boolean isCancelled() {
		nolog.log();
		return false;
	}

	@Override
	public void execute(boolean isSync) {
		if(isSync) {
			// A new task is built on every call, because an AsyncTask instance can be executed
			// only once.
			new StorageAsyncTask().execute();
		} else {
			onQueryComplete(MediaItemListUtils.getStorageItems());
		}
	}

	private class StorageAsyncTask extends AsyncTask<Void, Void, MediaItemList>{

		@Override
		protected MediaItemList doInBackground(Void... params) {
			return MediaItemListUtils.getStorageItems();
		}
		
		@Override
		protected void onPostExecute(MediaItemList result) {
			StorageQueryHandler.this.onQueryComplete(result);
		}
	}
	
}
