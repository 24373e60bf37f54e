/*
 * Performs one HTTP request through HttpURLConnection and hands the response to the caller. setURI
 * opens the connection, addRequestHeader and setEntity prepare the request, and connect writes any
 * stored body and connects. Then getResponseCode, getResponseHeader, getEntityLength and repeated
 * getEntity calls read the result, and close disconnects. Connect and read failures are printed
 * and kept in mConnectionExcetion instead of thrown. setURI must succeed first, since the other
 * methods use mConn directly.
 */
package com.obmelio.jp.library.onkdownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLException;

import unnamed.nolog;

/**
 * HttpURLConnectionを使ってデータ取得処理を行うラッパーモジュール。
 */

public class NativeURLConnection
{
	/** 読み込みのタイムアウト時間（ミリ秒）*/
	private static final int READ_TIMEOUT_MILLIS = 30000;
	
	/** ログ */
	private static final String TAG = "NativeURLConnection";
	/** 接続先取得 */
	private URL mURL = null;
	/** 接続先登録 */
	private URLConnection mConn = null;
	/** エンティティーを格納するための一時保存領域 */
	private byte[] mBody = null;
	/** 接続処理・読み込み処理で発生した例外 */
	private Throwable mConnectionExcetion = null;

	public NativeURLConnection()
	{}

	
	// デバッグ情報を表示する
	private void
	debugInfo( HttpURLConnection urlConnection )
	{
		if( urlConnection == null )
			return;
		
		String
		line = null;

		line = "urlConnection   = " + urlConnection.toString();
		if( nolog.isLoggingEnabled() )
		{
		}

		line = "Request method  = " + urlConnection.getRequestMethod();
		if( nolog.isLoggingEnabled() )
		{
		}

		line = "Request headers = " + urlConnection.getRequestProperties().toString();
		if( nolog.isLoggingEnabled() )
		{
		}
	}

	// Content-Lengthヘッダーをlong値として取得する（取得できなければ-1）
	private long
	getContentLengthLong()
	{
		long
		retval = -1;
		
		// Gives -1 when the header is missing, because getHeaderField then returns null and
		// Long.parseLong(null) throws NumberFormatException; a header of 3000000000 gives
		// 3000000000, too large for an int.
		try
		{
			String
			str = mConn.getHeaderField("Content-Length");
			retval = Long.parseLong( str );
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return retval;
	}

	// 入力ストリームの内容を表示する
	private void
	showInputStream( InputStream inputStream )
		throws IOException
	{
		BufferedInputStream
		buffer = null;
		buffer = new BufferedInputStream( inputStream );
		
		byte[]
		buff = new byte[ 1024 ];
		String
		text = null;
		// Reads 1024-byte chunks until read returns -1, so this call consumes the stream to its
		// end.
		while( true )
		{
		int
			res = buffer.read( buff );
			if( res == -1 )
				break;
			
			text = new String( buff, 0, res );
			
			if( nolog.isLoggingEnabled() )
			{
			}
		}
	}

	// リクエストヘッダーを追加する
	public void
	addRequestHeader( String header, String value )
	{
		// Null names or values are ignored, and so is any header added before setURI has opened a
		// connection.
		if( header == null || value == null )
			return;
		
		if( mConn != null )
			try
			{
				// setRequestProperty throws IllegalStateException once connected, so headers must
				// be added between setURI and connect; the exception is only printed.
				mConn.setRequestProperty( header, value );
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
	}

	// 接続を切断する
    public void
    close()
    {
		HttpURLConnection
		conn = (HttpURLConnection)mConn;
		if( conn != null )
			conn.disconnect();
    }

	// エンティティーがあれば送信し、接続する
	public void
	connect()
	{
		HttpURLConnection
		conn = null;
		OutputStream
		stream = null;

		conn = (HttpURLConnection)mConn;
		try
		{
			// doOutput and chunked streaming, where 0 picks the default chunk size, must be set
			// before getOutputStream, which itself opens the connection; HttpURLConnection then
			// ignores the later connect() call.
			if( mBody != null )
			{
				conn.setDoOutput( true );
				conn.setChunkedStreamingMode( 0 );
				stream = conn.getOutputStream();
				stream.write( mBody );
				stream.close();
			}

			// A read that waits longer than 30 seconds fails with SocketTimeoutException in
			// getEntity.
			conn.setReadTimeout( NativeURLConnection.READ_TIMEOUT_MILLIS );
			conn.connect();
		}
		catch (SSLException e)
		{
			e.printStackTrace();
			mConnectionExcetion = e;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mConnectionExcetion = e;
		}
		catch (Throwable e) {
			// Any other throwable, such as a ClassCastException for a non-HTTP URL or a
			// NullPointerException before setURI, is stored too, so connect never throws.
			e.printStackTrace();
			mConnectionExcetion = e;
		}
	}

	// ガベージコレクション時に処理される、破棄処理
	@Override
	protected void
	finalize()
	{
		try
		{
			super.finalize();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	// レスポンスのエンティティーを読み込む（読み込めなければ-1）
	public int
	getEntity( byte[] buff, int offset, int length )
	{
	// Returns the number of bytes read, or -1 at end of stream or after a caught error. A bad
	// offset or length also gives -1; a read error is kept, so getResponseCode() then gives -1.
	int
	res = -1;
	InputStream
	inStream = null;
    
        try
        {
            // getInputStream throws for an HTTP error status, so a caller that needs the status
            // should call getResponseCode before the first getEntity.
            inStream = mConn.getInputStream();
            res = inStream.read( buff, offset, length );
        }
		catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
    	catch (SocketTimeoutException e)
    	{
    		e.printStackTrace();
    		mConnectionExcetion = e;
    	}
		catch (IOException e)
		{
			e.printStackTrace();
			mConnectionExcetion = e;
		}

		return res;
	}

	// レスポンスのエンティティー長を取得する
	public long
	getEntityLength()
	{
	long
	length = -1;
		
		length = mConn.getContentLength();
		// getContentLength returns -1 both when the header is absent and when its value exceeds
		// the int range, so the header is then parsed as a long; a 3000000000-byte body gives
		// 3000000000.
		if( length < 0 )
		{
			if( nolog.isLoggingEnabled() )
			{
			}
			length = getContentLengthLong();
		}

		if( nolog.isLoggingEnabled() )
		{
		}
	
		return length;
	}


	// HTTP Response結果コードを戻す
	public int
	getResponseCode()
	{
	HttpURLConnection
	urlConnection = null;
	int
	retval = -1;
		
		// After a failed connect or read no response is queried, and -1 is returned.
		if( mConnectionExcetion != null )
		{
			// なんらかのエラーが発生している為、結果は取得できない
			return retval;
		}
		try
		{
			urlConnection = (HttpURLConnection)mConn;
			if( urlConnection != null )
			{
				// getResponseCode sends the request if that has not happened yet and returns -1
				// when the reply is not valid HTTP.
				retval = urlConnection.getResponseCode();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	
		return retval;
	}

	// Response headerからヘッダーフィールドを取得する
	public String
	getResponseHeader( String name )
	{
	String
	retval = null;
	
		if( name == null )
			return retval;

		retval = mConn.getHeaderField( name );

		return retval;
	}


	// HTTP Response reasonを戻す
	public String
	getResponseReason()
	{
	HttpURLConnection
	urlConnection = null;
	String
	retval = null;
	
		if( mConnectionExcetion != null )
		{
			// After a failed connect or read, the reason is the exception's message, not an HTTP
			// status text.
			return mConnectionExcetion.getLocalizedMessage();
		}
		
		try
		{
			urlConnection = (HttpURLConnection)mConn;
			if( urlConnection != null )
			{
				// May be null when the response carries no reason phrase.
				retval = urlConnection.getResponseMessage();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	
		return retval;
	}

	// 送信するエンティティーを設定する
	public void
	setEntity( byte[] buff, long length )
	{
		// Null clears a body set earlier, so connect sends no output; otherwise the array is kept
		// without copying and must not change before connect writes it.
		if( buff == null )
		{
			mBody = null;
			return;
		}
		
		mBody = buff;
	}

	// 接続先URIを設定し、コネクションを開く
	public boolean
	setURI( String uri )
	{
	boolean
	retval = false;
	
		if( uri == null )
			return retval;
	
		try
		{
			// openConnection only creates the connection object, and nothing is sent until
			// connect. Only http and https URLs give the HttpURLConnection that the other methods
			// cast mConn to. On any failure false is returned.
			mURL = new URL( uri );
			mConn = mURL.openConnection();
			retval = true;
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		return retval;
	}

}
