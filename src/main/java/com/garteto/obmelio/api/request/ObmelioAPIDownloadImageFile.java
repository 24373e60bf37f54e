/*
 * Downloads an image over HTTP and decodes it into a Bitmap. Both overloads open the connection
 * with one timeout for both connect and read, copy the whole body into memory byte by byte, close
 * the stream and disconnect in a finally block, and then decode from the byte array. The second
 * overload decodes twice: first only the bounds, to pick a sample size from the requested width
 * and height, then the scaled pixels with an optional colour config. Caught network and URL errors
 * end in a null result.
 */
package com.garteto.obmelio.api.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import unnamed.nolog;

/**
 * 画像ダウンロードAPI
 */
public class ObmelioAPIDownloadImageFile
{
	/**
	 * ログキャットT付き
	 */
	private static final String TAG = ObmelioAPIDownloadImageFile.class.getSimpleName();


	/**
	 * Webサーバーより画像ファイルをダウンロードして、Bitmapにデコードする
	 * 
	 * @param urlString
	 *            Server_URL
	 * @param timeout
	 *            タイムアウトMSEC
	 * @return 画像ディコードするBitmap型イメージ
	 */
	public static Bitmap getBitmapImage(String urlString, int timeout)
	{
		try
		{
			URL imageUrl = new URL(urlString);
			// The cast needs an http or https URL; any other scheme throws ClassCastException,
			// which is not caught here.
			HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
			connection.setDoInput(true);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(true);
			// An HTTP error status makes this throw, so an error page is never decoded.
			InputStream inputStream = connection.getInputStream();
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			int data;
			try
			{
				// The complete body is buffered before decoding, so memory use grows with the file
				// size.
				while ((data = inputStream.read()) != -1)
				{
					arrayOutputStream.write(data);
				} // end2
			}
			finally
			{
				// Runs even when a read fails, so the connection is released before the exception
				// reaches the catches below.
				inputStream.close();
				connection.disconnect();
			}
			byte[] imageByte = arrayOutputStream.toByteArray();
			arrayOutputStream.close();
			// Returns null when the bytes are not a decodable image.
			return BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
		} // end1
		catch (MalformedURLException e)
		{
			String msg = "MalformedURLException: " + e;
			nolog.isLoggingEnabled();
			e.printStackTrace();
		} // end3
		catch (SocketTimeoutException e)
		{
			String msg = "SocketTimeoutException: " + e;
			nolog.isLoggingEnabled();
			e.printStackTrace();
		} // end4
		catch (FileNotFoundException e)
		{
			String msg = "FileNotFoundException: " + e;
			nolog.isLoggingEnabled();
			e.printStackTrace();
		} // end5
		catch (IOException e)
		{
			// IOException must stay the last catch because the three types above are its
			// subclasses; every caught failure falls through to the null return.
			String msg = "IOException: " + e;
			nolog.isLoggingEnabled();
			e.printStackTrace();
		} //end
		return null;
	}


	/**
	 * Webサーバーより画像ファイルをダウンロードして、リサイズしたBitmapにデコードする
	 * 
	 * @param urlString
	 *            Server_URL
	 * @param timeout
	 *            タイムアウトMSEC
	 * @param reqWidth
	 *            必要幅
	 * @param reqHeight
	 *            必要高さ
	 * @param inPreferredConfig
	 *            inPreferredConfig
	 *            <p>
	 *            1=Bitmap.Config.ALPHA_8
	 *            <p>
	 *            2=Bitmap.Config.RGB_565
	 *            <p>
	 *            3=Bitmap.Config.ARGB_4444
	 *            <p>
	 *            4=Bitmap.Config.ARGB_8888
	 *            <br>
	 *            書いてない場合は:AndroidDefault
	 * @param restrictMaxValue
	 *            制限値上げるかどうか
	 * @return 画像ディコードするBitmap型イメージ
	 */
	public static Bitmap getBitmapImage(String urlString, int timeout, int reqWidth, int reqHeight, int inPreferredConfig, boolean restrictMaxValue)
	{
		Bitmap image = null;
		try
		{
			URL imageUrl = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();

			connection.setDoInput(true);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(true);
			InputStream inputStream = connection.getInputStream();
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			int data;
			try
			{
				while ((data = inputStream.read()) != -1)
				{
					arrayOutputStream.write(data);
				}
			}
			finally
			{
				inputStream.close();
				connection.disconnect();
			}

			byte[] imageByte = arrayOutputStream.toByteArray();
			arrayOutputStream.close();

			// リサイズ　サンプリング
			BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
			// 1.処理１ Bitmapはまだ作成していないが、とりあえずサイズだけ計算させる場合BitmapFactory.Optionsのjustdecodeboundsをtrueに設定
			factoryOptions.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this only fills outWidth and outHeight and returns
			// null, allocating no pixels.
			image = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, factoryOptions);

			// 2.処理２ 画像サイズからinSampleSizeを計算
			int outHeight = factoryOptions.outHeight;
			int outWidth = factoryOptions.outWidth;
			int inSampleSize = 1;
			// Sampling starts only when either side exceeds the request, and the ratio comes from
			// the shorter side: for 4000x3000 against 800x600 the width is larger, so 3000/600
			// gives 5.
			if (outHeight > reqHeight || outWidth > reqWidth)
			{
				if (outWidth > outHeight)
				{
					inSampleSize = Math.round((float) outHeight / (float) reqHeight);
				} else
				{
					inSampleSize = Math.round((float) outWidth / (float) reqWidth);
				}
			} // end1
			// When restrictMaxValue is true, a computed 1 becomes 2, halving the image anyway. The
			// decoder treats values of 1 or less as 1 and rounds other values down to a power of
			// two, so 5 decodes at 1/4.
			factoryOptions.inSampleSize = ((restrictMaxValue && inSampleSize == 1) ? 2 : inSampleSize);
			// inSampleSizeは表示するときに使う画像サイズは1/inSampleSizeになる。
			// つまり、inSampleSizeが4なら1/4のサイズで表示される。値が大きいほど画像サイズは小さくなる。

			switch (inPreferredConfig)
			{
				case 1:
					factoryOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
					break;
				case 2:
					factoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					break;
				case 3:
					factoryOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
					break;
				case 4:
					factoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					break;
			}

			// 画像がデコードされる。Option 上記の情報が伝達される。
			factoryOptions.inJustDecodeBounds = false;
			image = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, factoryOptions);
		} // end1
		catch (MalformedURLException e)
		{
			String msg = "MalformedURLException: " + e;
			nolog.isLoggingEnabled();
			e.printStackTrace();
		} // end3
		catch (SocketTimeoutException e)
		{
			String msg = "SocketTimeoutException: " + e;
			nolog.isLoggingEnabled();
			e.printStackTrace();
		} // end4
		catch (FileNotFoundException e)
		{
			String msg = "FileNotFoundException: " + e;
			nolog.isLoggingEnabled();
			e.printStackTrace();
		} // end5
		catch (IOException e)
		{
			String msg = "IOException: " + e;
			nolog.isLoggingEnabled();
			e.printStackTrace();
		} // end
		// Null after any caught failure or when the data cannot be decoded.
		return image;
	}
}
