/*
 * Wraps a native purchase record held by pointer in mNativeContext. The constructor adds a native
 * reference, and each getter passes that pointer with an int key or index to a native method.
 * finalize gives the reference back once when the object is collected, so the native record lives
 * at least as long as this wrapper.
 */
package com.obmelio.jp.library.onkdownloader;

public class PurchaseData
{
	/** ログ */
	private static final String TAG = "PurchaseData";
	
	/** 対応するnativeデータオブジェクト . */
	private long mNativeContext;

	/**
	 * Every wrapper adds its own reference, so several wrappers for one native record each release
	 * theirs independently.
	 */
	protected PurchaseData( long nativeContext )
	{
		mNativeContext = nativeContext;
		jniAddRef( mNativeContext );
	}

	// native側オブジェクトの破棄
	private void
	dispose()
	{
		// Zero marks a released handle, so a repeated dispose does not lower the native count
		// twice.
		if( mNativeContext != 0 )
		{
			jniDispose( mNativeContext );
			mNativeContext = 0;
		}
	}

	// native側のref数を増加させる
	private native void
	jniAddRef( long nativeContext );

	// native側のref数を減らし、必要なら破棄する
	private native void
	jniDispose( long nativeContext );

	// PurchaseData型のboolean型の取得
	private native boolean
	jniGetBool( long nativeContext, int key );
		
	// PurchaseData型のint型の取得
	private native int
	jniGetInt( long nativeContext, int key );

	// PurchaseData型のString型の取得
	private native String
	jniGetString( long nativeContext, int key );
		
	// TrackData型の数を取得する
	private native int
	jniGetTrackCount( long nativeContext );

	// 所定のTrackDataを取得する
	private native TrackData
	jniGetTrackData( long nativeContext, int index );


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
			// super.finalize runs in finally, so it happens even if the native release throws.
			super.finalize();
		}
	}


	/********************************************************************
	 * PurchaseData型のboolean型の値を取得する。
	 * @param key
	 * @return
	 ********************************************************************/
	public boolean
	getBoolean( int key )
	{
		return jniGetBool( mNativeContext, key );
	}
		
	/********************************************************************
	 * PurchaseData型のint型の値を取得する。
	 * @param key
	 * @return
	 ********************************************************************/
	public int
	getInt( int key )
	{
		return jniGetInt( mNativeContext, key );
	}

	/********************************************************************
	 * PurchaseData型のString型の値を取得する。
	 * @param key
	 * 
	 * @return
	 ********************************************************************/
	public String
	getString( int key )
	{
		return jniGetString( mNativeContext, key );
	}

		
	/********************************************************************
	 * TrackDataの総数を取得する。
	 * 
	 * @return
	 ********************************************************************/
	public int
	getTrackCount()
	{
		return jniGetTrackCount( mNativeContext );
	}
		
		
	/********************************************************************
	 * 所定のTrackDataを取得する。
	 * @param index
	 * @return
	 ********************************************************************/
	public TrackData
	getTrackData( int index )
	{
		return jniGetTrackData( mNativeContext, index );
	}
		
}
