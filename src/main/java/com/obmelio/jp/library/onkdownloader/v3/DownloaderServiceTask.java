/*
 * Connects a native download task to a Java listener. The constructor takes a native reference and
 * creates a Handler on the main looper; execute, cancel, isCancel and isDone forward to native
 * code. After setCallback stores a listener and registers with the native side, native code calls
 * the protected onReceive methods on its own thread. Each one posts a Runnable that, on the main
 * thread, reads the current listener and passes the result to it. finalize releases the native
 * reference.
 */
package com.obmelio.jp.library.onkdownloader.v3;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

public class DownloaderServiceTask
{
    /** ログ */
    private static final String TAG = "DownloaderServiceTask";

	/** 実装されているインターフェース */
	private AtomicReference< IDownloaderServiceTaskListener > mListener;
	
	/**
	 * Bound to the main looper, so every listener call runs on the main thread whatever thread
	 * native code calls back on.
	 */
	private final Handler mHandler;

	/** native indicator */
	private long mNativeContext;

	protected DownloaderServiceTask( long id )
	{
		mHandler = new Handler( Looper.getMainLooper() );
        mListener = new AtomicReference< IDownloaderServiceTaskListener >();

		// The reference is added before the context is stored; dispose later gives the same
		// reference back.
		jniAddRef( id );
		mNativeContext = id;
	}

	// DownloaderServiceTask依存オブジェクトの破棄
	private void dispose()
	{
		// Reached only from finalize, which the runtime runs at most once per object, so the
		// reference is released once.
		jniDispose( mNativeContext );
		mNativeContext = 0;
	}

	// native側のref数を増加させる
	private native void jniAddRef( long nativeContext );
	
	// 登録されているdownloadタスクのキャンセル
	private native void jniCancel( long nativeContext );
	
	// 登録されているdownloadタスクを実行する
	private native void jniExecute( long nativeContext );

	// native側のref数の減少とobjectの削除
	private native void jniDispose( long nativeContext );
	
	// downloadタスクがキャンセル済みか？の判定を取得する
	private native boolean jniIsCancelled( long nativeContext );

	// downloadタスクの実行が終了しているか？の判定を取得する
	private native boolean jniIsDone( long nativeContext );
	
	
	/** native側へcallback受信を設定する */
	private native void jniSetCallback( long nativeContext );

	/** DownloaderServiceTaskのキャンセルメソッド */
	public void
	cancel()
	{
		jniCancel( mNativeContext );
	}
	
	/** DownloaderServiceTaskの実行メソッド */
	public void
	execute()
	{
		jniExecute( mNativeContext );
	}
	
    /// ガベージコレクション時に、jni側オブジェクトの破棄を行う
    @Override
    protected void
    finalize() throws Throwable
    {
    	try {
    		dispose();
    	} finally {
    		super.finalize();
    	}
    }

	/** native側のキャンセル済み判定を呼び出し、判定結果を返す */
	public boolean
	isCancel()
	{
		return jniIsCancelled( mNativeContext );
	}

	/** native側の完了判定を呼び出し、判定結果を返す */
	public boolean
	isDone()
	{
		// Both checks query the native task on each call; no state is cached in Java.
		return jniIsDone( mNativeContext );
	}

	
	/** DownloaderServiceのコネクションエラーが発生した際に通知をもらうコールバック */
	protected void
	onReceiveConnectionError( int response_code, String reason )
	{
		// The code and reason are captured in the Runnable, so the native caller returns before
		// the listener runs.
		mHandler.post( new PerformOnConnectionError( response_code, reason ) );
	}

	/* 以下、native側からcallbackで通知をもらうコールバック
	 * 
	 * 受け取った通知はMainThreadでリスナーへ渡される
	 */

	/**
	 * onkdownloader->authenticate()のレスポンスデータを、callbackで通知してもらう。
	 * @param authResponse 
	 */ 
	protected void
	onReceiveResponse( AuthResponse authResponse )
	{
		// The response object is handed on as is; the listener receives it later on the main
		// thread, after this call has returned.
		mHandler.post( new PerformOnResponseAuth( authResponse ) );
	}

	/** onkdownloader->getOrderList()のレスポンスデータを、callbackで通知してもらう。 */
	protected void
	onReceiveResponse( GetOrderListResponse orderListResponse )
	{
		mHandler.post( new PerformOnResponseGetOrderList( orderListResponse ) );
	}

	/** onkdownloader->getOrderInfo()のレスポンスデータを、callbackで通知してもらう。 */
	protected void
	onReceiveResponse( GetOrderInfoResponse orderInfoResponse )
	{
		mHandler.post( new PerformOnResponseGetOrderInfo( orderInfoResponse ) );
	}
	/** 
	 * onkdownloader->getDownloadInfo()メソッドの結果を通知してもらう。
	 * 現在は何もしない。
	 */
	protected void
	onReceiveResponse( String downloadInfoResponse )
	{
	}
	
	/**
	 * Posted like the other callbacks, so a cancel notice is delivered after any response posted
	 * before it.
	 */
	protected void
	onReceiveTaskCanceled()
	{
		mHandler.post(
			new PerformOnTaskCanceled() );
	}

	/**
	 * コールバック受信処理をnativeに対して設定を行う。
	 *
	 * @param listener : コールバック受信を実装しているインターフェース
	 */
	public void
	setCallback( IDownloaderServiceTaskListener listener )
	{
		// The listener is stored before native registration, so a callback fired during
		// jniSetCallback already finds it; passing null makes later Runnables skip delivery.
		mListener.set( listener );
		jniSetCallback( mNativeContext );
	}

	
	/**
	 * Implemented by the caller; every method is invoked on the main thread through mHandler.
	 */
	public interface
	IDownloaderServiceTaskListener
	{
		/**
		 * @param response_code
		 * @param reason
		 */
		public void
		onConnectionError( int response_code, String reason );

	/**
	 * onkdownloader->authenticate()のレスポンスデータを、callbackで通知してもらう。
	 * @param authResponse
	 */ 
		public void
		onResponseAuth( AuthResponse authResponse );

	/**
	 * onkdownloader->getOrderList()のレスポンスデータを、callbackで通知してもらう。
	 * @param orderListResponse
	 */ 
		public void
		onResponseGetOrderList( GetOrderListResponse orderListResponse );

	/**
	 * onkdownloader->getOrderInfo()のレスポンスデータを、callbackで通知してもらう。
	 * @param orderInfoResponse
	 */ 
		public void
		onResponseGetOrderInfo( GetOrderInfoResponse orderInfoResponse );
	
	/**
	 * タスクがキャンセルされたことを、callbackで通知してもらう。
	 */ 
		public void
		onTaskCanceled();
	}

	
	// onkdownloader->authenticate()のレスポンスを受け取った際、MainThreadでリスナーへ通知するためのメッセージ実装。
	private final class
	PerformOnResponseAuth
		implements Runnable
	{
		AuthResponse
		mAuthResponse;
		
		PerformOnResponseAuth( AuthResponse response )
		{
			mAuthResponse = response;
		}
		
		@Override
		public void
		run()
		{
			// The listener is read when the Runnable runs, not when it was posted, so a listener
			// set in between gets the event; all five Runnables lock the same AtomicReference
			// object.
			synchronized( mListener )
			{
			IDownloaderServiceTaskListener
			listener = mListener.get();
				if( listener != null )
					listener.onResponseAuth( mAuthResponse );
			}
		}
	}

	// onkdownloader->getOrderList()のレスポンスを受け取った際、MainThreadでリスナーへ通知するためのメッセージ実装。
	private final class
	PerformOnResponseGetOrderList
		implements Runnable
	{
		GetOrderListResponse
		mResponse;

		PerformOnResponseGetOrderList( GetOrderListResponse response )
		{
			mResponse = response;
		}

		@Override
		public void
		run()
		{
			synchronized( mListener )
			{
			IDownloaderServiceTaskListener
			listener = mListener.get();
				if( listener != null )
					listener.onResponseGetOrderList( mResponse );
			}
				
		}
	}

	// onkdownloader->getOrderInfo()のレスポンスを受け取った際、MainThreadでリスナーへ通知するためのメッセージ実装。
	private final class
	PerformOnResponseGetOrderInfo
		implements Runnable
	{
		GetOrderInfoResponse
		mResponse;
		
		PerformOnResponseGetOrderInfo( GetOrderInfoResponse response )
		{
			mResponse = response;
		}
			
		@Override
		public void
		run()
		{
			synchronized( mListener )
			{
			IDownloaderServiceTaskListener
			listener = mListener.get();
				if( listener != null )
					listener.onResponseGetOrderInfo( mResponse );
			}
		}
	}

	/**
	 * taskのキャンセルを受け取った際、MainThreadでリスナーへ通知するためのメッセージ実装。
	 */ 
	private final class PerformOnTaskCanceled implements Runnable
	{
		@Override
		public void
		run()
		{
			synchronized( mListener )
			{
			IDownloaderServiceTaskListener
			listener = mListener.get();
				if( listener != null )
					listener.onTaskCanceled();
			}
		
		}
	}
		
	// コネクションエラーを受け取った際、MainThreadでリスナーへ通知するためのメッセージ実装。
	private final class PerformOnConnectionError
		implements Runnable
	{
		int
		mResponseCode;
		
		String
		mReason;
		
		PerformOnConnectionError( int response_code, String reason )
		{
			mResponseCode = response_code;
			mReason = reason;
		}
		
		@Override
		public void
		run()
		{
			synchronized( mListener )
			{
			IDownloaderServiceTaskListener
			listener = mListener.get();
				if( listener != null )
					listener.onConnectionError( mResponseCode, mReason );
			}
		
		}
	}
}
