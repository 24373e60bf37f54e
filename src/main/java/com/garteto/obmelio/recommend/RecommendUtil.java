/*
 * Static helpers for the recommendation screens: a network presence check, an HTTP reachability
 * probe, an MD5 hash of a device ID, system bar heights, building a CardItem from a row of a
 * string table, and cleanup of cached files. isOnline runs CheckConnection on a worker thread and
 * blocks the calling thread until that probe ends. checkConfirmSerialVersionUidMatches asks
 * ObmelioAPI to read cached lists and, when a read yields null, removes the matching files through
 * deleteFile.
 */
package com.garteto.obmelio.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.ViewConfiguration;
import android.view.Window;

import com.garteto.obmelio.api.ObmelioAPI;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class RecommendUtil {
	//for Google Analytics
	public static final String ANALYTICS_REFERRER = "?utm_source=usefulapp&utm_medium=app";

	/**
	 * Milliseconds; used as the connect and read timeout in CheckConnection and as the wait for
	 * the executor to terminate in isOnline.
	 */
	private static final int awaitTime = 3000;

	//Network接続チェック
	public static boolean checkConnectNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// True whenever the system reports any active network; whether that network can reach a
		// server is probed separately by isOnline.
		return info != null;
	}

	public static String convertDeviceID(String id) {
		MessageDigest md;
		try {
			// Hashes the bytes of id, in the platform default charset, with MD5 and returns the
			// 16-byte digest as 32 uppercase hex characters.
			md = MessageDigest.getInstance("MD5");
			md.update(id.getBytes());
			byte[] bytes = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				String str = Integer.toHexString(bytes[i] & 0xFF);
				// toHexString drops leading zeros, so a byte of 0x0A gives "a", which is padded
				// here to "0a" and uppercased to "0A" at the end.
				while (str.length() < 2) {
					str = "0" + str;
				}
				sb.append(str);
			}
			return sb.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			LOG.e("NoSuchAlgorithmException");
		}
		// Reached only when MD5 is unavailable; callers then get an empty string instead of an
		// exception.
		return "";
	}

	public static boolean isOnline() {
		/**
		 * HTTP通信チェック
		 *
		 */
		LOG.i("isOnline()");
		boolean retVal;

		// A fresh pool for each call; both the success path and the failure path shut it down.
		ExecutorService service = Executors.newCachedThreadPool();
		FutureTask<Boolean> task = new FutureTask<>(new CheckConnection());
		service.submit(task);

		try {
			// get() has no timeout of its own. Only the connect and read timeouts inside
			// CheckConnection limit how long this waits.
			retVal = task.get();
			service.shutdown();

			// shutdownしてもまだ実行中のタスクがあるかもしれないので、改めて待つ
			if (!service.awaitTermination(awaitTime, TimeUnit.MILLISECONDS)) {
				// shutdownNowするとInterruptedExceptionを投げる処理系はそれが発生する
				service.shutdownNow();
				task.cancel(true);
			}
		} catch (Exception e) {
			LOG.e("NetworkError" + e);
			// Covers ExecutionException and InterruptedException from get or awaitTermination; any
			// failure counts as offline.
			retVal = false;
			service.shutdownNow();
		}
		return retVal;
	}

	public static int getNavigationBarHeight(Context context) {
		boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
		int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		// Returns the platform navigation_bar_height dimension only when the device has no
		// permanent menu key and the resource exists (id > 0); otherwise 0.
		if (id > 0 && !hasMenuKey) {
			return context.getResources().getDimensionPixelSize(id);
		} else {
			return 0;
		}
	}

	public static int getStatusBarHeight(Activity activity) {
		Window window = activity.getWindow();
		Rect rect = new Rect();
		int statusBarHeight = 0;

		if (window != null) {
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			// The top of the visible display frame is taken as the status bar height; with no
			// window the result stays 0.
			statusBarHeight = rect.top;
		}
		return statusBarHeight;
	}

	public static CardItem setContentsCardItem(String[][] recommendContentsContent, int i, int viewType, String listTitle) {
		CardItem item = new CardItem();
		// The column count is read from row 0 and applied to row i, so every row needs at least as
		// many columns as the first.
		int arrayLength = recommendContentsContent[0].length;
		item.setLinkUrl(recommendContentsContent[i][0]);
		item.setImageUrl(recommendContentsContent[i][1]);
		// Columns are 0 link, 1 image, 2 title, 3 subtitle, 4 brand, 5 rank. A 4-column table sets
		// title and subtitle; a 5-column table does the same, because brand and rank need exactly
		// 6.
		if (arrayLength > 2) {
			item.setTitle(recommendContentsContent[i][2]);
		}
		if (arrayLength > 3) {
			item.setSubTitle(recommendContentsContent[i][3]);
		}
		if (arrayLength == 6) {
			item.setBrandName(recommendContentsContent[i][4]);
			// Throws NumberFormatException if the rank cell is not an integer.
			item.setRank(Integer.parseInt(recommendContentsContent[i][5]));
		}
		item.setViewType(viewType);
		item.setAnalyticsCategory(listTitle);
		// List numbers are 1-based: row 0 becomes item 1.
		item.setListNo(i + 1);
		return item;
	}

	public static class CheckConnection implements Callable<Boolean> {

		@Override
		public Boolean call() {
			//return値
			Boolean retVal = false;
			HttpURLConnection urlConnection = null;

			try {
				//ネットワーク死活監視するために3秒間待っても接続できなければタイムアウトとする
				URL url = new URL("https://www.google.co.jp/");
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				// Limits both connecting and reading the response.
				urlConnection.setConnectTimeout(awaitTime);
				urlConnection.setReadTimeout(awaitTime);
				int status = urlConnection.getResponseCode();
				// Only a 200 response counts as online; any other status or any exception leaves
				// false.
				if (status == HttpURLConnection.HTTP_OK) {
					retVal = true;
				}
				LOG.i("return = " + retVal);
			} catch (Exception e) {
				LOG.e("NetworkError : " + e);
			} finally {
				// Disconnecting in finally releases the connection whether the request succeeded
				// or threw.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return retVal;
		}
	}

	public void checkConfirmSerialVersionUidMatches(Context context, SharedPreferences sharedPreferences) {
		try {
			ObmelioAPI obmelioAPI = new ObmelioAPI();
			RecommendUtil recommendUtil = new RecommendUtil();

			String model = android.os.Build.MODEL; // 機種
			String modelName;
			// The model decides which cached support-country file is checked, the Gemini one or
			// the Reborn one.
			if (obmelioAPI.buildInformation().checkModelTypeGemini(model)) modelName = "Gemini";
			else modelName = "Reborn";

			//serializableObjectNameのファイルreadError発生時にキャッシュファイルを削除する
			if (obmelioAPI.supportCountryList().getSupportCountryList(context, modelName) == null) {
				// deleteFile matches by prefix, so this full name removes that file and any file
				// whose name begins with it.
				String serializableObjectName = "SupportCountryList_" + modelName + ".obj";
				recommendUtil.deleteFile(context, serializableObjectName);
			}

			//serializableObjectNameのファイルreadError発生時にキャッシュファイルを削除する
			String countryName = sharedPreferences.getString(context.getString(R.string.send_country), null);
			if (obmelioAPI.installAppList().getInstallAppList(context, countryName) == null) {
				//ファイルの接頭辞を指定
				String beginWith = "InstallAppList_";
				// This prefix removes every cached install-app list for all countries, not only
				// the list for countryName.
				recommendUtil.deleteFile(context, beginWith);
			}
		} catch (Exception e) {
			// Exceptions are only printed; the method does not throw them to its caller.
			e.printStackTrace();
		}
	}

	public void deleteFile(Context context, String beginWith) {

		// Lists the app's internal files directory and deletes each file whose name starts with
		// beginWith; a failed delete is logged and the loop goes on.
		File filesDir = context.getFilesDir();
		String absolutePath = filesDir.getAbsolutePath() + "/";
		File dir = new File(absolutePath);
		File files[] = dir.listFiles();

		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();
			LOG.i("fileName: " + fileName);
			if (fileName.startsWith(beginWith)) {
				if (files[i].delete()) {
					LOG.i("Deleted " + fileName + " File");
				} else {
					LOG.e("Could not Delete " + fileName + " File");
				}
			}
		}
	}
}
