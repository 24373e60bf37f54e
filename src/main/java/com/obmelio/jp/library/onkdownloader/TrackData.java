/*
 * Wraps a native track record referenced by mNativeContext: the constructor adds a native
 * reference and finalize releases it once. Besides keyed getters, it forwards per-track download
 * work to native code. Each such call takes the root directory the files live under: building the
 * file's URI, checking whether it is fully or partly downloaded, deleting it, and counting a
 * finished download.
 */
package com.obmelio.jp.library.onkdownloader;

public class TrackData
{
	/** ログ */
	private static final String TAG = "TrackData";

	/** 対応するnativeデータオブジェクト . */
	protected long mNativeContext;
    
	/**
	 * The reference taken here is the one dispose later gives back.
	 */
	protected TrackData( long nativeContext )
	{
		mNativeContext = nativeContext;
		jniAddRef( mNativeContext );
	}

	// native側オブジェクトの破棄
	private void
	dispose()
	{
		// A zero context means the reference is already released, so a repeated dispose does
		// nothing.
		if( mNativeContext != 0 )
		{
			jniDispose( mNativeContext );
			mNativeContext = 0;
		}
	}

	// native側のref数を増加させる
	private native void
	jniAddRef( long nativeContext );
		
	// native側のref数の減少とobjectの削除
	private native void
	jniDispose( long nativeContext );
		
	// TrackData型のboolean型の値を取得する
	private native boolean
	jniGetBool( long nativeContext, int key );
		
	// TrackData型のint型の値を取得する
	private native int
	jniGetInt( long nativeContext, int key );
		
	// TrackData型のString型の値を取得する
	private native String
	jniGetString( long nativeContext, int key );

	// ダウンロードタスクのIDを取得する
	private native int
	jniGetTaskId( long nativeContext );
	
	private native String jniGetUri( long nativeContext, String root_directory );
	
	// 指定されたTrackDataのダウンロード済み数をインクリメントする
	private native void jniIncrementDownloadCount( long nativeContext );
	
	private native boolean jniIsDownloaded( long nativeContext, String root_directory );
	
	private native boolean jniCanResumeDownload( long nativeContext, String root_directory );
	
	private native boolean jniDeleteDownloadedFile( long nativeContext, String root_directory );
	
	/***************************************************************
	 * public functions
	 ***************************************************************/

	/* ガベージコレクション時に、native側オブジェクトの破棄を行う */
	@Override
	protected void
	finalize()
		throws Throwable
	{
		try
		{
			dispose();
		}
		finally
		{
			// super.finalize runs in finally even if the native release throws.
			super.finalize();
		}
	}
		

	/********************************************************************
	 * TrackData型のboolean型の値を取得する。
	 * 
	 * @param key
	 * @return
	 ********************************************************************/
	public boolean
	getBoolean( int key )
	{
		return jniGetBool( mNativeContext, key );
	}
		
	/********************************************************************
	 * TrackData型のint型の値を取得する。
	 * 
	 * @param key
	 * @return
	 ********************************************************************/
	public int
	getInt( int key )
	{
		// For a key such as DownloaderConstants.TrackDataFileSize the native side returns the
		// size, which GetOrderInfoResponse sums.
		return jniGetInt( mNativeContext, key );
	}

	/********************************************************************
	 * TrackData型のString型の値を取得する。
	 * 
	 * @param key
	 * @return
	 ********************************************************************/
	public String
	getString( int key )
	{
		return jniGetString( mNativeContext, key );
	}

	/********************************************************************
	 * ダウンロードタスクのIDを取得する。
	 * 
	 * @return
	 ********************************************************************/
	public int
	getTaskId()
	{
		// The task id comes from the native record; this object keeps no copy.
		return jniGetTaskId( mNativeContext );
	}
		
	/********************************************************************
	 * 所定のdirectoryに対する、このTrackDataのURI文字列を取得する。
	 * 
	 * @return
	 * @param directory
	 ********************************************************************/
	public String
	getUri( String directory )
	{
		return jniGetUri( mNativeContext, directory );
	}

		
	/********************************************************************
	 * このTrackDataをダウンロードしたことを示す、カウンタを１つインクリメントする。
	 * 
	 ********************************************************************/
	public void
	incrementDownloadCount()
	{
		// The count is kept in the native record, not in this object.
		jniIncrementDownloadCount( mNativeContext );
	}

	/********************************************************************
	 * 所定のdirectoryにダウンロード済みかを判定する。
	 * 
	 * @param directory
	 * @return
	 ********************************************************************/
	public boolean
    isDownloaded( String directory )
    {
		// GetOrderInfoResponse calls this with the download manager's root directory to leave
		// already downloaded tracks out of its remaining size.
		return jniIsDownloaded( mNativeContext, directory );
    }
		
	/********************************************************************
	 * 所定のdirectoryへのダウンロードを途中から再開できるかを判定する。
	 * 
	 * @param directory
	 * @return
	 ********************************************************************/
	public boolean
	canResumeDownload( String directory )
	{
		return jniCanResumeDownload( mNativeContext, directory );
	}
		
		
	/********************************************************************
	 * 所定のdirectoryにあるダウンロード済みファイルを削除する。
	 * 
	 * @param directory
	 ********************************************************************/
	public boolean
	deleteDownloadedFile( String directory )
	{
		// This does not release the native record; mNativeContext is unchanged and the getters
		// stay usable.
		return jniDeleteDownloadedFile( mNativeContext, directory );
	}

}
