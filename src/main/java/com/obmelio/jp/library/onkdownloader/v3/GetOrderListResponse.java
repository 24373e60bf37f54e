/*
 * Holds the reply to an order-list request as a native record. The constructor adds a native
 * reference, getters read keyed values and the order list through native methods, and finalize
 * releases the reference once when the object is collected.
 */
package com.obmelio.jp.library.onkdownloader.v3;

/**
 * onkdownloader->getOrderList()のレスポンスデータを保持する。
 * 
 *
 */
public class GetOrderListResponse
{
	/** ログ */
	private static final String TAG = "GetOrderListResponse";
		
	/** 対応するnativeデータオブジェクト . */
	private long mNativeContext;

	/**
	 * Protected: instances are built from this package or by native code that already holds a
	 * context.
	 */
	protected GetOrderListResponse( long nativeContext )
	{
		mNativeContext = nativeContext;
		jniAddRef( mNativeContext );
	}
		
	// native側オブジェクトの破棄
	private void
	dispose()
	{
		// Zero marks an already released context, so the native count is lowered only once.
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

	// GetOrderListResponse型のint型の値を取得する
	private native int
	jniGetInt( long nativeContext, int key );

	// GetOrderListResponse型のOrder数を取得する
	private native int 
	jniGetOrderCount ( long nativeContext );
	
	// GetOrderListResponse型のString型の値を取得する
	private native String
	jniGetString( long nativeContext, int key );
	
	// 所定のOrderDataデータを取得する
	private native OrderData jniGetOrderData ( long nativeContext, int index );
	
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
	 * GetOrderListResponse型のint型の値を取得する。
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
	 * 
	 * OrderDataの総数を取得する
	 * 
	 * @return
	 ********************************************************************/
	public int
	getOrderCount()
	{
		// Gives the bound for getOrderData indices, which start at 0.
		return jniGetOrderCount( mNativeContext );
	}
		
	
	
	/********************************************************************
	 * GetOrderListResponse型のString型の値を取得する。
	 * 
	 * @param key
	 * @return
	 ********************************************************************/
	public String
	getString( int key )
	{
		// Keys such as DownloaderConstants.GetOrderListResMessage select the field natively.
		return jniGetString( mNativeContext, key );
	}
	
	/********************************************************************
	 * 所定のOrderDataを取得する。
	 * @param index
	 * @return
	 ********************************************************************/
	public OrderData
	getOrderData( int index )
	{
		// Each call asks native code again; no OrderData is cached in this wrapper.
		return jniGetOrderData( mNativeContext, index );
	}

}
