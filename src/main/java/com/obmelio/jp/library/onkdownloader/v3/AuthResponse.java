/*
 * Holds the reply of an authentication request as a native record. The constructor adds a native
 * reference, getInt and getString read fields by int key, and finalize releases the reference
 * once.
 */
package com.obmelio.jp.library.onkdownloader.v3;

/**
 * onkdownloader->authenticate()のレスポンスデータを保持する。
 *
 */
public class AuthResponse
{
	/** ログ */
	private static final String TAG = "AuthResponse";

	/** 対応するnativeデータオブジェクト . */
	private long mNativeContext;

	/**
	 * Protected, so instances come from this package or from native code holding a context.
	 */
	protected AuthResponse( long nativeContext )
	{
		mNativeContext = nativeContext;
		jniAddRef( mNativeContext );
	}

	// native側オブジェクトの削除
	private void
	dispose()
	{
		// Zero marks a released context, so the native count drops only once.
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

	// AuthResponse型のint型の値を取得する
	private native int
	jniGetInt( long nativeContext, int key );

	// AuthResponse型のString型の値を取得する
	private native String
	jniGetString( long nativeContext, int key );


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
			// super.finalize still runs if the native release throws.
			super.finalize();
		}
	}


	/********************************************************************
	 * AuthResponse型のint型の値を取得する。
	 * 
	 * @param key
	 * @return
	 ********************************************************************/
	public int
	getInt( int key )
	{
		return jniGetInt( mNativeContext, key );
	}
		
	/********************************************************************
	 * AuthResponse型のString型の値を取得する。
	 * 
	 * @param key
	 * @return
	 ********************************************************************/
	public String
	getString( int key )
	{
		// Keys such as DownloaderConstants.AuthResMessage pick the field; the mapping lives in
		// native code.
		return jniGetString( mNativeContext, key );
	}

}
