package com.obmelio.ru.musicplayer.library.query;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obmelio.MediaItemList;

import unnamed.nolog;

public final class ContentQueryHandler extends AbsQueryHandler {
	private static final String TAG = "ContentQueryHandler";
	
	public static final AbsQueryHandler Handler(final Context context, final int token, final Uri uri, final String[] projection, 
			final String selection, final String[] selectionArgs, final String sortOrder, final IQueryListener listener, final IConvertBlocks blocks) {
		return new ContentQueryHandler(context, token, uri, projection, selection, selectionArgs, sortOrder, listener, blocks);
	}
	
	public interface IConvertBlocks {
		public abstract MediaItemList convertCursor(final Cursor cursor);
	}
	
	private int mToken;
	private Uri mUri;
	private String[] mProjection;
	private String mSelection;
	private String[] mSelectionArgs;
	private String mSortOrder;
	private AsyncQueryHandler mHandler;
	
	private IConvertBlocks mConvertBlocks;
	private Context mContext;
	
	/**
	 * Creates a query handler.
	 * When execute(boolean) is called, it starts a query, converts the cursor to a MediaItemList and passes the result to the listener.
	 * @param projection The list of columns to put into the cursor. If null all columns are included.
	 * @param selection A selection criteria to apply when filtering rows. If null then all rows are included.
	 * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection.
	 * The values will be bound as Strings.
	 * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order,
	 * which may be unordered.
	 * @param blocks Converts the resulting cursor to a MediaItemList.
	 */
	ContentQueryHandler(final Context context, final int token, final Uri uri, final String[] projection, 
			final String selection, final String[] selectionArgs, final String sortOrder, final IQueryListener listener, final IConvertBlocks blocks) {
		super(listener);
		
		mContext = context;
		mToken = token;
		mUri = uri;
		mProjection = projection;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
		
		mConvertBlocks = blocks;
	}
	
	@Override
	public void cancel() {
		if(mHandler != null) {
			mHandler.cancelOperation(mToken);
		}
	}
	
	@Override
	public boolean isCancelled() {
		// the cancellation state of the AsyncQueryHandler is not tracked
		return false;
	}

	@Override
	public void execute(boolean isSync) {
		// With isSync true, the query runs on the AsyncQueryHandler worker thread. The result then
		// arrives on the looper of the thread that called execute, which must have one.
		if(isSync) {
			String message = "blocks = " + (mConvertBlocks == null ? 0 : mConvertBlocks.hashCode());
			nolog.log();
			
			AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {

				@Override
				protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
					String message = "cookie = " + (cookie == null ? 0 : cookie.hashCode());
					nolog.log();
					// The convert blocks travel as the cookie. With null blocks, no result is ever
					// delivered.
					if(cookie != null && cookie instanceof IConvertBlocks) {
						final IConvertBlocks converBlocks = (IConvertBlocks) cookie;
						ContentQueryHandler.this.onQueryComplete(converBlocks.convertCursor(cursor));
					}
					if(cursor != null) {
						cursor.close();
					}
				}
			};
			
			handler.startQuery(mToken, mConvertBlocks, mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
			
			// The handler is kept so cancel() can cancel by mToken. Before an asynchronous
			// execute, cancel does nothing.
			mHandler = handler;
		} else {
			ContentResolver resolver = mContext.getContentResolver();
			if(resolver != null) {
				// This runs on the calling thread. The query may return null, and convertCursor
				// must accept that.
				final Cursor c = resolver.query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
				if(mConvertBlocks != null) {
					onQueryComplete(mConvertBlocks.convertCursor(c));
				} else {
					// With no convert blocks, the listener gets an empty list.
					onQueryComplete(null);
				}
				if(c != null) {
					c.close();
				}
				
			}
		}
	}

}
