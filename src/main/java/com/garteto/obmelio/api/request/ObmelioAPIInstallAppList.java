/*
 * Downloads an XML install list and caches it for later display. writeInstallAppList parses each
 * appitem element into an ObmelioAPISerializData, collects them in a list and writes that list
 * through ObmelioAPIObjectFileManager under InstallAppList_<name>.obj. getInstallAppList reads the
 * same file back and flattens it into rows of four strings, so it only finds data after a write
 * with the same name. getAppListReleaseVersion parses another XML feed just for the VersionId
 * inside ReleaseHeader. closeStream is shared with the support country list.
 */
package com.garteto.obmelio.api.request;

import android.content.Context;
import android.util.Xml;

import com.garteto.obmelio.api.object.ObmelioAPIObjectFileManager;
import com.garteto.obmelio.api.object.ObmelioAPISerializData;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.nolog;

/**
 * インストールApplicationList
 */
public class ObmelioAPIInstallAppList
{
	/**
	 * ログキャットT付き
	 */
	private static final String TAG = ObmelioAPIInstallAppList.class.getSimpleName();


	/**
	 * アプリケーションリリースデータを読み込む
	 * 
	 * @param installApplicationListUrl
	 *            インストールリストUrl
	 * @param timeout
	 *            タイムアウトMSEC
	 * @return バージョンNumber
	 */
	public static String getAppListReleaseVersion(String installApplicationListUrl, int timeout)
	{
		// Stays null when no VersionId element is found or a caught error occurs.
		String versionID = null;
		InputStream in = null;
		try
		{
			// インストールリストを読み込む
			URL xmlUrl = new URL(installApplicationListUrl);
			URLConnection connection = xmlUrl.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);

			// ルートタグ<ReleaseHeader>取得
			XmlPullParser parser = Xml.newPullParser();
			in = connection.getInputStream();
			parser.setInput(in, "UTF-8");
			// Scans the whole document; if several ReleaseHeader elements hold a VersionId, the
			// last one read wins.
			while (parser.next() != XmlPullParser.END_DOCUMENT)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("ReleaseHeader"))
				{
					// <VersionId>取得
					parser.require(XmlPullParser.START_TAG, null, "ReleaseHeader");
					// The loop ends at the next END_TAG event; nextText leaves the parser on
					// VersionId's own end tag, so that tag does not end it.
					while (parser.next() != XmlPullParser.END_TAG)
					{
						if (parser.getEventType() != XmlPullParser.START_TAG)
						{
							continue;
						} // end1

						switch (parser.getName())
						{
							case "VersionId":
								// nextText needs text-only content, otherwise
								// XmlPullParserException is thrown and caught below.
								versionID = parser.nextText();
								break;
						}
					}
				} // end of if
			} // end of while

		} catch (SocketTimeoutException e)
		{
			// SocketTimeoutException is caught ahead of IOException because it is a subclass.
			e.printStackTrace();
			String msg = "SocketTimeoutException: " + e;
			nolog.isLoggingEnabled();
		} catch (IOException e)
		{
			e.printStackTrace();
			String msg = "IOException: " + e;
			nolog.isLoggingEnabled();
		} catch (XmlPullParserException e)
		{
			e.printStackTrace();
			String msg = "XmlPullParserException: " + e;
			nolog.isLoggingEnabled();
		} finally
		{
			// Runs on success and failure alike; closeStream ignores a null stream, which is what
			// it receives when the connection fails before the stream is opened.
			closeStream(in);
		}

		return versionID;
	}


	/**
	 * インストールApplicationList
	 * 
	 * @param context
	 *            android.content.Context
	 * @param installListAppName
	 *            インストールリスト名
	 * @return 0=PlayStore URL(文字列)<br>
	 *         1=アイコンURL(文字列) <br>
	 *         2=アプリ名(文字列) <br>
	 *         3=提供元(文字列)
	 * @throws Exception
	 *             エラーがスローされる
	 */
	public static String[][] getInstallAppList(Context context, String installListAppName) throws Exception
	{
		// Must match the name built in writeInstallAppList; for example, name Jp reads
		// InstallAppList_Jp.obj.
		String displayArrayLabel = "InstallAppList_" + installListAppName + ".obj";
		ObmelioAPIObjectFileManager object = new ObmelioAPIObjectFileManager();
		Object list = object.readObjectFile(context, displayArrayLabel);
		if (list == null)
		{
			return null;
		}

		// Throws ClassCastException if the stored object is not an ArrayList; element types are
		// only checked when each get is used below.
		ArrayList<ObmelioAPISerializData> dataObject = (ArrayList<ObmelioAPISerializData>) list;
		// An empty list also returns null, which keeps allData[0] below in range.
		if (dataObject.isEmpty())
		{
			return null;
		}

		int totalLength = dataObject.size();
		String[][] allData = new String[totalLength][4];
		int field = allData[0].length;

		for (int i = 0; i < totalLength; i++)
		{
			for (int j = 0; j < field; j++)
			{
				// Columns follow the documented order: Play Store URL, icon URL, title, then
				// offered-by.
				switch (j)
				{
					case 0:
						allData[i][j] = dataObject.get(i).getAppPlayStoreUrl();
						break;
					case 1:
						allData[i][j] = dataObject.get(i).getAppIconUrl();
						break;
					case 2:
						allData[i][j] = dataObject.get(i).getAppTitle();
						break;
					case 3:
						allData[i][j] = dataObject.get(i).getOfferedBy();
						break;
				} // end switch
			} // end2
		} // end1
		return allData;
	}


	/**
	 * インストールApplicationListをサーバーより取得してファイルに保存する
	 * 
	 * @param context
	 *            android.content.Context
	 * @param installApplicationListUrl
	 *            インストールリストUrl
	 * @param installListAppName
	 *            インストールリスト名
	 * @param timeout
	 *            タイムアウトMSEC
	 * @throws Exception
	 *             エラーがスローされる
	 */
	public static void writeInstallAppList(Context context, String installApplicationListUrl, String installListAppName, int timeout) throws Exception
	{
		// Uses the same file name scheme as getInstallAppList.
		String displayArrayLabel = "InstallAppList_" + installListAppName + ".obj";
		ObmelioAPIObjectFileManager object = new ObmelioAPIObjectFileManager();
		ArrayList<ObmelioAPISerializData> dataObject = new ArrayList<ObmelioAPISerializData>();
		InputStream in = null;
		try
		{
			// インストールリストをXmlPullParserで読み込む
			URL xmlUrl = new URL(installApplicationListUrl);
			URLConnection connection = xmlUrl.openConnection();
			connection.setConnectTimeout(timeout); //接続がタイムアウトになるまでの時間
			connection.setReadTimeout(timeout); //いったんネットワークにつながってからのタイムアウト設定

			// <appitem>タグ取得
			XmlPullParser parser = Xml.newPullParser();
			in = connection.getInputStream();
			parser.setInput(in, "UTF-8");
			while (parser.next() != XmlPullParser.END_DOCUMENT)
			{
				// Each appitem element yields exactly one entry, even if some of its child tags
				// are missing.
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("appitem"))
				{
					//<appitem>の中身を取得する
					String appTitle = "";
					String appSummary = "";
					String urlText = "";
					String iconUrl = "";
					parser.require(XmlPullParser.START_TAG, null, "appitem");
					ObmelioAPISerializData data = new ObmelioAPISerializData();
					while (parser.next() != XmlPullParser.END_TAG)
					{
						if (parser.getEventType() != XmlPullParser.START_TAG)
						{
							continue;
						} // end1

						String name = parser.getName();
						// title, subtitle, url and icon map to title, offered-by, Play Store URL
						// and icon URL; other tag names are ignored.
						switch (name)
						{
							case "title":
								appTitle = parser.nextText();
								data.setAppTitle(appTitle);
								break;
							case "subtitle":
								appSummary = parser.nextText();
								data.setOfferedBy(appSummary);
								break;
							case "url":
								urlText = parser.nextText();
								data.setAppPlayStoreUrl(urlText);
								break;
							case "icon":
								iconUrl = parser.nextText();
								data.setAppIconUrl(iconUrl);
								break;
						}
					}
					dataObject.add(data);
				} // end of if
			} // end of while

			//ファイル　出力
			object.writeObjectFile(context, dataObject, displayArrayLabel);

		} catch (SocketTimeoutException e)
		{
			// Only a timeout is caught here; other IO and parse errors propagate to the caller. In
			// both cases nothing is written, because the write comes last in the try block.
			e.printStackTrace();
			String msg = "SocketTimeoutException: " + e;
			nolog.isLoggingEnabled();
		} finally
		{
			closeStream(in);
		}

	}


	/**
	 * Closes a stream if present, printing rather than throwing a close failure, so it can run
	 * inside finally blocks.
	 */
	static void closeStream(InputStream in)
	{
		if (in == null)
		{
			return;
		}
		try
		{
			in.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}


}
