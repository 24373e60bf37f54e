/*
 * Each static factory wraps one HDLibrary async call in an IExecuteBlocks and returns a handler
 * around it. execute runs that call on the shared library with this handler as the callback and
 * keeps the returned AsyncOperation. That operation is what cancel and isCancelled act on. When
 * the library calls callback, a cancelled operation goes to onCancel and any other result goes to
 * the listener through onQueryComplete. execute(false) blocks until the operation finishes, while
 * execute(true) returns at once.
 */
package com.obmelio.ru.musicplayer.library.query;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.MediaItemList;

import unnamed.nolog;

public final class HDLibraryQueryHandler extends AbsQueryHandler implements IHDLibraryCallback {
	private static final String TAG = "HDLibraryQueryHandler";
	
	public static final AbsQueryHandler AlbumArtistsQueryHandler(final IQueryListener listener) {
		IExecuteBlocks blocks = new IExecuteBlocks() {
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.getAlbumArtistsAsync(null, callback);
			}
		};
		
		return new HDLibraryQueryHandler(listener, blocks);
	}
	
	/**
	 * params needs at least five values, passed in order to getArtistAlbumsAsync. A shorter array
	 * only fails with ArrayIndexOutOfBoundsException when execute runs, not here.
	 */
	public static final AbsQueryHandler AlbumsQueryHandler(final IQueryListener listener, final Long... params) {
		IExecuteBlocks blocks = new IExecuteBlocks() {
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.getArtistAlbumsAsync(params[0], params[1], params[2], params[3], params[4], callback);
			}
		};
		
		return new HDLibraryQueryHandler(listener, blocks);
	}
	
	/**
	 * params needs at least three values. They fill the three Long arguments after the fixed null.
	 */
	public static final AbsQueryHandler ArtistsQueryHandler(final IQueryListener listener, final Long... params) {
		IExecuteBlocks blocks = new IExecuteBlocks() {
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.getArtistsAsync(null, params[0], params[1], params[2], callback);
			}
		};
		
		return new HDLibraryQueryHandler(listener, blocks);
	}
	
	public static final AbsQueryHandler CompilationsQueryHandler(final IQueryListener listener) {
		IExecuteBlocks blocks = new IExecuteBlocks() {
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.getCompilationsAsync(null, callback);
			}
		};
		
		return new HDLibraryQueryHandler(listener, blocks);
	}
	
	public static final AbsQueryHandler ComposersQueryHandler(final IQueryListener listener) {
		IExecuteBlocks blocks = new IExecuteBlocks() {
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.getComposersAsync(null, callback);
			}
		};
		
		return new HDLibraryQueryHandler(listener, blocks);
	}
	
	/**
	 * params needs at least seven values. The first six go before the fixed null argument, and
	 * params[6] goes after it.
	 */
	public static final AbsQueryHandler ContentsQueryHandler(final IQueryListener listener, final Long... params) {
		IExecuteBlocks blocks = new IExecuteBlocks() {
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.getAlbumContentsAsync(params[0], params[1], params[2], params[3], params[4], params[5], null, params[6], callback);
			}
		};
		
		return new HDLibraryQueryHandler(listener, blocks);
	}
	
	/**
	 * filepath and option are captured and passed to readDirectoryAsync unchanged.
	 */
	public static final AbsQueryHandler DirectoryEntryQueryHandler(final IQueryListener listener, final String filepath, final int option) {
		IExecuteBlocks blocks = new IExecuteBlocks() {			
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.readDirectoryAsync(filepath, option, callback);
			}
		};
		return new HDLibraryQueryHandler(listener, blocks);
	}
	
	public static final AbsQueryHandler FormatsQueryHandler(final IQueryListener listener) {
		IExecuteBlocks blocks = new IExecuteBlocks() {
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.getFormatsAsync(null, callback);
			}
		};
		
		return new HDLibraryQueryHandler(listener, blocks);
	}
	
	public static final AbsQueryHandler GenresQueryHandler(final IQueryListener listener) {
		IExecuteBlocks blocks = new IExecuteBlocks() {
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.getGenresAsync(null, callback);
			}
		};
		
		return new HDLibraryQueryHandler(listener, blocks);
	}
	
	/**
	 * Only params[0] is read; any further values are ignored.
	 */
	public static final AbsQueryHandler PlaylistContentsQueryHandler(final IQueryListener listener, final Long... params) {
		IExecuteBlocks blocks = new IExecuteBlocks() {
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.getPlaylistContentsAsync(params[0], callback);
			}
		};
		
		return new HDLibraryQueryHandler(listener, blocks);
	}
	
	/**
	 * Calls getPlaylistsAsync, passing sortOrder as given.
	 */
	public static final AbsQueryHandler PlaylistsWithAndroidQueryHandler(final String sortOrder, final IQueryListener listener) {
		IExecuteBlocks blocks = new IExecuteBlocks() {
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.getPlaylistsAsync(null, sortOrder, callback);
			}
		};
		
		return new HDLibraryQueryHandler(listener, blocks);
	}

	/**
	 * Calls getPlaylistsWithoutAndroidPlaylistAsync, passing sortOrder as given.
	 */
	public static final AbsQueryHandler PlaylistsQueryHandler(final String sortOrder, final IQueryListener listener) {
		IExecuteBlocks blocks = new IExecuteBlocks() {
			@Override
			public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback) {
				return library.getPlaylistsWithoutAndroidPlaylistAsync(null, sortOrder, callback);
			}
		};
		
		return new HDLibraryQueryHandler(listener, blocks);
	}
	
	/**
	 * Null until execute runs, so cancel does nothing before then and isCancelled returns false.
	 */
	private AsyncOperation mOperation;
	private final IExecuteBlocks mExecuteBlocks;
	
	/*package*/HDLibraryQueryHandler(final IQueryListener listener, final IExecuteBlocks blocks) {
		super(listener);
		mExecuteBlocks = blocks;
	}
	
	@Override
	public void cancel() {
		if(mOperation != null) {
			mOperation.cancel();
		}
	}
	
	@Override
	public boolean isCancelled() {
		boolean result = false;
		if(mOperation != null) {
			int state = mOperation.getState();
			
			// An operation counts as cancelled both while its cancellation is pending and after it
			// has finished because of it.
			if(state == AsyncOperation.Canceled || state == AsyncOperation.FinishedByCancellation) {
				result = true;
			}
		} else {
			// called before execute(boolean) started an operation
			nolog.log();
		}
		
		return result;
	}

	@Override
	public void execute(boolean isSync) {
		// Passing this as the callback routes the library's result back through callback below.
		mOperation = mExecuteBlocks.execute(HDLibrary.getSharedLibrary(), this);
		
		if(!isSync) {
			// The calling thread blocks here until the library finishes.
			mOperation.waitForCompletion();
		}
	}
	
	@Override
	public void callback(int error, MediaItemList list) {
		String message = "callback(error code = " + error + ")";
		nolog.log();
		// The error code is only logged. Any list that arrives, including null, is delivered, and
		// AbsQueryHandler turns null into an empty list.
		if(isCancelled()) {
			onCancel();
		} else {
			onQueryComplete(list);
		}
	}

	/**
	 * Holds the single library call a factory chose, so execute can run it without knowing which
	 * query it is.
	 */
	private interface IExecuteBlocks {
		public AsyncOperation execute(HDLibrary library, IHDLibraryCallback callback);
	}
}
