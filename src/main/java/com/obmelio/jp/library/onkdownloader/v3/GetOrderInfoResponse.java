/*
 * Holds the reply to an order-info request as a native record, with a reference added on
 * construction and released on finalize. Keyed getters and the goods list are read through native
 * methods. getTotalRemainingFilesize walks every goods entry and its items in Java, checking each
 * against the download root from DownloaderService, to total the bytes still to fetch.
 */
package com.obmelio.jp.library.onkdownloader.v3;

import com.obmelio.DownloaderService;
import com.obmelio.jp.library.onkdownloader.TrackData;

/**
 * onkdownloader->getOrderInfo()のレスポンスデータを保持する。
 * 
 *
 */
public class GetOrderInfoResponse
{
	/** ログ */
	private static final String TAG = "GetOrderInfoResponse";
		
	/** 対応するnativeデータオブジェクト . */
	private long mNativeContext;

	/**
	 * The reference taken here is given back once by dispose.
	 */
	protected GetOrderInfoResponse( long nativeContext )
	{
		mNativeContext = nativeContext;
		jniAddRef( mNativeContext );
	}
		
	// native側オブジェクトの破棄
	private void
	dispose()
	{
		// Zero marks a released context, so a second call does nothing.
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

	// GetOrderInfoResponse型のGoodsData数を取得する
	private native int 
	jniGetGoodsCount ( long nativeContext );
	
	// 所定のGoodsDataデータを取得する
	private native GoodsData
	jniGetGoodsData ( long nativeContext, int index );

	// GetOrderInfoResponse型のint型の値を取得する
	private native int
	jniGetInt( long nativeContext, int key );

	// GetOrderInfoResponse型のString型の値を取得する
	private native String
	jniGetString( long nativeContext, int key );
	
	// Orderに紐づくTotalファイルサイズを取得する
	private native int
	jniGetTotalFilesize ( long nativeContext );
	
	// Order(Album)に紐づく未ダウンロードファイルサイズを取得する
	private native int
	jniGetTotalRemainingFilesize ( long nativeContext );
	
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
			super.finalize();
		}
	}


	/********************************************************************
	 * 
	 * GoodsDataの数を取得する
	 * 
	 * @return
	 ********************************************************************/
	public int
	getGoodsCount()
	{
		return jniGetGoodsCount( mNativeContext );
	}
	
	/********************************************************************
	 * 所定のGoodsDataを取得する。
	 * @param index
	 * @return
	 ********************************************************************/
	public GoodsData
	getGoodsData( int index )
	{
		// index runs from 0 to getGoodsCount() - 1, as the loop in getTotalRemainingFilesize uses
		// it.
		return jniGetGoodsData( mNativeContext, index );
	}

	/********************************************************************
	 * GetOrderInfoResponse型のint型の値を取得する。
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
	 * GetOrderInfoResponse型のString型の値を取得する。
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
	 * OrderData(≒Album)に紐づくTotalFilesizeを取得する。
	 * 
	 * @return
	 ********************************************************************/
	public int
	getTotalFilesize()
	{
		return jniGetTotalFilesize( mNativeContext );
	}
	
	/********************************************************************
	 * OrderData(≒Album)に紐づく未ダウンロードTotalFilesize計算
	 * 
	 * 未ダウンロードかつダウンロード可能なTrackDataのFileSizeを合計する。
	 *   
	 * @return
	 ********************************************************************/
	public int
	getTotalRemainingFilesize()
	{
		int
		remaining_file_size = 0;
		
        // DownloaderService.getService() and its download manager must not be null here, since the
        // root directory is read from them directly.
        String
        root = DownloaderService.getService().getDownloadManager().getRootDirectory();
        
		int
		track_total = this.getGoodsCount();
		
		for( int track = 0; track < track_total; ++track )
		{
		GoodsData
		goods_data = this.getGoodsData( track );
		// Items are counted per goods entry, so every TrackData of every entry is visited once.
		int
		item_num = goods_data.getItemCount();
			
			for( int item = 0; item < item_num; ++item )
			{
			TrackData
			item_data = goods_data.getItemData( item );
							
				// Only items not yet in the root and marked downloadable count; e.g. items of
				// 4000, 5000 and 6000 bytes, where the first is downloaded and the third is not
				// downloadable, add up to 5000.
				if( !item_data.isDownloaded( root ) )
					if( item_data.getBoolean( DownloaderConstants.TrackDataDownloadable ) )
						remaining_file_size += item_data.getInt( DownloaderConstants.TrackDataFileSize );
			}
		}	
		
		// The total is an int, so more than 2147483647 remaining bytes wrap to a negative value.
		return remaining_file_size;
	}


}
