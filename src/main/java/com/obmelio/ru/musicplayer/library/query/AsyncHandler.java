/*
 * Starts a query as soon as it is constructed, through either an AsyncQueryHandler over a
 * ContentResolver or an HDLibrary, and can cancel it later. The listener launches the query itself
 * through its onStartQuery overloads, and results come back through onQueryComplete. Both inner
 * handlers read the outer mListener, so it has to be set before startQuery runs.
 */
package com.obmelio.ru.musicplayer.library.query;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.MediaItemList;

public class AsyncHandler {
	private interface IDoQuery {
		public void startQuery();
		public void cancel();
	}
	
	private IQueryListener mListener;
	private IDoQuery mHandler;
	
	public AsyncHandler(ContentResolver cr, IQueryListener listener) {
		mListener = listener;
		mHandler = new ContentQueryHandler(cr);
		
		mHandler.startQuery();
	}
	
	public AsyncHandler(HDLibrary library, IQueryListener listener) {
		mListener = listener;
		
		mHandler = new HDLibrayQueryHandler(library);
		mHandler.startQuery();
	}
	
	public void cancel() {
		if(mHandler != null) {
			mHandler.cancel();
		}
	}
	
	private class ContentQueryHandler extends AsyncQueryHandler implements IDoQuery {

		public ContentQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		public void cancel() {
			// Only an operation started with token 0 is cancelled.
			cancelOperation(0);
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			final IQueryListener l = mListener;
			if(l == null)	return;
			
			MediaItemList list = new MediaItemList();
			
			try {
				// Each row is converted by the listener, and a null or empty cursor gives an empty
				// list.
				if(cursor != null && cursor.moveToFirst()) {
					do {
						list.addItem(l.onConvertItem(cursor));
					} while(cursor.moveToNext());
				}
			} catch(Exception e) {
				// items read before the failure are still delivered
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
			
			if(l != null) {
				mListener.onQueryComplete(list);
			}
		}

		@Override
		public void startQuery() {
			if(mListener != null) {
				mListener.onStartQuery(this);
			}
		}
		
	}
	
	private class HDLibrayQueryHandler implements IHDLibraryCallback, IDoQuery {
		private HDLibrary mHdLibrary;
		private AsyncOperation mOperation;
		
		public HDLibrayQueryHandler(HDLibrary library) {
			mHdLibrary = library;
		}

		@Override
		public void callback(int error, MediaItemList list) {
			if(mListener != null) {
				mListener.onQueryComplete(list);
			}
		}

		@Override
		public void cancel() {
			mOperation.cancel();
		}

		@Override
		public void startQuery() {
			if(mListener != null) {
				// The operation the listener returns is kept so that cancel can stop it later.
				mOperation = mListener.onStartQuery(mHdLibrary, this);
			}
		}
		
	}
}
