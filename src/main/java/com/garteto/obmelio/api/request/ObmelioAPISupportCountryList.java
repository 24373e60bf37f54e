/*
 * Caches the list of supported countries for a home country. writeSupportCountryList reads each
 * country element of an XML feed into an ObmelioAPISerializData and stores the list under
 * SupportCountryList_<home>.obj. getSupportCountryList reads that file back into rows of name,
 * code and install list URL. For <country Japan="JP">url</country> the row is Japan, JP, url,
 * because the first attribute's name is taken as the country name.
 */
package com.garteto.obmelio.api.request;

import android.content.Context;
import android.util.Xml;

import com.garteto.obmelio.api.object.ObmelioAPIObjectFileManager;
import com.garteto.obmelio.api.object.ObmelioAPISerializData;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import unnamed.nolog;

/**
 * インストールApplicationListUrl用SupportCountryList
 */
public class ObmelioAPISupportCountryList
{
	/**
	 * ログキャットT付き
	 */
	private static final String TAG = ObmelioAPISupportCountryList.class.getSimpleName();


	/**
	 * SupportCountryList
	 * 
	 * @param context
	 *            android.content.Context
	 * @param homeCountryName
	 *            国名
	 * @return 0=国名(文字列)<br>
	 *         1=国コード(文字列)<br>
	 *         2=インストールリストURL(文字列)
	 * @throws Exception
	 *             エラーがスローされる
	 */
	public static String[][] getSupportCountryList(Context context, String homeCountryName) throws Exception
	{
		// Must match the name used by writeSupportCountryList for the same home country.
		String displayArrayLabel = "SupportCountryList" + "_" + homeCountryName + ".obj";
		ObmelioAPIObjectFileManager object = new ObmelioAPIObjectFileManager();
		Object list = object.readObjectFile(context, displayArrayLabel);
		if (list == null)
		{
			return null;
		}

		// A stored object that is not an ArrayList throws ClassCastException here.
		ArrayList<ObmelioAPISerializData> dataObject = (ArrayList<ObmelioAPISerializData>) list;
		// An empty list returns null, the same as a missing file, and keeps allData[0] in range.
		if (dataObject.isEmpty())
		{
			return null;
		}

		int totalLength = dataObject.size();
		String[][] allData = new String[totalLength][3];
		int field = allData[0].length;

		for (int i = 0; i < totalLength; i++)
		{
			for (int j = 0; j < field; j++)
			{
				// Column order is country name, country code, install list URL.
				switch (j)
				{
					case 0:
						allData[i][j] = dataObject.get(i).getSupportCountryName();
						break;
					case 1:
						allData[i][j] = dataObject.get(i).getSupportCountryValue();
						break;
					case 2:
						allData[i][j] = dataObject.get(i).getInstallListUrl();
						break;
				} // end switch
			} // end2
		} // end1
		return allData;
	}


	/**
	 * SupportCountryList
	 * 
	 * @param context
	 *            android.content.Context
	 * @param supportCountryListUrl
	 *            国一覧のタグを書かれたサーバーのSupportCountryListUrl
	 * @param homeCountryName
	 *            国名
	 * @param timeout
	 *            タイムアウトMSEC
	 * @throws Exception
	 *             エラーがスローされる
	 */
	public static void writeSupportCountryList(Context context, String supportCountryListUrl, String homeCountryName, int timeout) throws Exception
	{
		String displayArrayLabel = "SupportCountryList" + "_" + homeCountryName + ".obj";
		ObmelioAPIObjectFileManager object = new ObmelioAPIObjectFileManager();
		ArrayList<ObmelioAPISerializData> dataObject = new ArrayList<ObmelioAPISerializData>();
		InputStream in = null;
		try
		{
			URL xmlUrl = new URL(supportCountryListUrl);
			URLConnection connection = xmlUrl.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);

			// <country>タグ取得
			XmlPullParser parser = Xml.newPullParser();
			in = connection.getInputStream();
			parser.setInput(in, "UTF-8");
			while (parser.next() != XmlPullParser.END_DOCUMENT)
			{
				// One entry is made per country element; elements with other names are passed
				// over.
				if ((parser.getEventType() == XmlPullParser.START_TAG) && parser.getName().equals("country"))
				{
					ObmelioAPISerializData data = new ObmelioAPISerializData();
					String heading = "";
					String keyword = "";
					String nextText = "";
					// The first attribute's name and value become the country name and code; a
					// country element without attributes throws IndexOutOfBoundsException, which
					// is not caught.
					heading = parser.getAttributeName(0);
					keyword = parser.getAttributeValue(0);
					// The element must hold only text; nextText returns it as the install list URL
					// and moves to the closing tag.
					nextText = parser.nextText();
					data.setSupportCountryName(heading);
					data.setSupportCountryValue(keyword);
					data.setInstallListUrl(nextText);
					dataObject.add(data);

				} // end of if

			} // end of while
			//ファイル　出力
			object.writeObjectFile(context, dataObject, displayArrayLabel);

		} catch (SocketTimeoutException e)
		{
			// Only a timeout is caught; other failures propagate, and either way the file is not
			// written.
			e.printStackTrace();
			String msg = "SocketTimeoutException: " + e;
			nolog.isLoggingEnabled();
		} finally
		{
			// Reuses the null-tolerant close helper of ObmelioAPIInstallAppList.
			ObmelioAPIInstallAppList.closeStream(in);
		}
	}

}
