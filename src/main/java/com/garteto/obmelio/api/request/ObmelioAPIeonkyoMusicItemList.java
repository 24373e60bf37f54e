/*
 * Static entry points for music item lists per country: banner, album banner, new releases, album
 * ranking and single ranking. Each write method sets a web method name Get<List> and a file name
 * <List>ItemList_<countryCode>.txt, then passes both with the country code and timeout to one
 * shared ObmelioAPIRequestWebServiceAPI. Each get method builds the same file name and reads it
 * with a fixed integer, 3 for the two banner lists and 4 for the others. A get therefore depends
 * on a prior write for the same list and country code.
 */
package com.garteto.obmelio.api.request;

import android.content.Context;

import com.garteto.obmelio.api.object.ObmelioAPIRequestWebServiceAPI;

/**
 * 音楽配信コンテンツデータ取得。 取得が完了すれば、各アイテムリストを取得できます。
 */
public class ObmelioAPIeonkyoMusicItemList
{
	/**
	 * One instance serves every method; listName, fileName and methodName are shared statics
	 * reassigned on every call.
	 */
	private static ObmelioAPIRequestWebServiceAPI obmelioAPIRequestWebServiceAPI = new ObmelioAPIRequestWebServiceAPI();

	/**
	 * ファイル名
	 */
	private static String fileName = "";
	/**
	 * カテゴリ名
	 */
	private static String listName = "";
	/**
	 * メソッド名
	 */
	private static String methodName = "";


	public static String[][] getBanner(Context context, String countryCode)
	{
		listName = "BannerItemList";
		// For country code JP this reads BannerItemList_JP.txt; a null code becomes the text null
		// in the name.
		fileName = listName + "_" + countryCode + ".txt";
		return obmelioAPIRequestWebServiceAPI.readItemList(context, fileName, 3);
	}


	/**
	 * 国コード毎にデータがあります
	 * 
	 * @param context
	 *            android.content.Context
	 * @param countryCode
	 *            国コード
	 */
	public static String[][] getAlbumBanner(Context context, String countryCode)
	{
		// Reads the file written by writeAlbumBanner for the same country code.
		listName = "AlbumBannerItemList";
		fileName = listName + "_" + countryCode + ".txt";
		return obmelioAPIRequestWebServiceAPI.readItemList(context, fileName, 3);
	}


	public static String[][] getNewReleases(Context context, String countryCode)
	{
		// Reads NewReleasesItemList_<code>.txt, which writeNewReleases creates.
		listName = "NewReleasesItemList";
		fileName = listName + "_" + countryCode + ".txt";
		return obmelioAPIRequestWebServiceAPI.readItemList(context, fileName, 4);
	}


	public static String[][] getAlbumRanking(Context context, String countryCode)
	{
		// Reads the file written by writeAlbumRanking.
		listName = "AlbumRankingItemList";
		fileName = listName + "_" + countryCode + ".txt";
		return obmelioAPIRequestWebServiceAPI.readItemList(context, fileName, 4);
	}


	public static String[][] getSingleRanking(Context context, String countryCode)
	{
		// Reads the file written by writeSingleRanking.
		listName = "SingleRankingItemList";
		fileName = listName + "_" + countryCode + ".txt";
		return obmelioAPIRequestWebServiceAPI.readItemList(context, fileName, 4);
	}


	/**
	 * バナー・アイテムリスト作成
	 * 
	 * @param context
	 *            android.content.Context
	 * @param countryCode
	 *            国コード
	 * @param timeout
	 *            タイムアウトMSEC
	 */
	public static void writeBanner(Context context, String countryCode, int timeout)
	{
		// GetBanner is the method name passed on, while the file keeps the BannerItemList prefix
		// that getBanner reads.
		methodName = "GetBanner";
		listName = "BannerItemList";
		fileName = listName + "_" + countryCode + ".txt";
		obmelioAPIRequestWebServiceAPI.writeItemList(context, methodName, countryCode, timeout, fileName);
	}


	/**
	 * アルバムバナー・アイテムリスト作成
	 * 
	 * @param context
	 *            android.content.Context
	 * @param countryCode
	 *            国コード
	 * @param timeout
	 *            タイムアウトMSEC
	 */
	public static void writeAlbumBanner(Context context, String countryCode, int timeout)
	{
		// The method name and file prefix both differ from the plain banner list, so the two
		// caches never share a file.
		methodName = "GetAlbumBanner";
		listName = "AlbumBannerItemList";
		fileName = listName + "_" + countryCode + ".txt";
		obmelioAPIRequestWebServiceAPI.writeItemList(context, methodName, countryCode, timeout, fileName);
	}


	/**
	 * 新着リリース・アイテムリスト作成
	 * 
	 * @param context
	 *            android.content.Context
	 * @param countryCode
	 *            国コード
	 * @param timeout
	 *            タイムアウトMSEC
	 */
	public static void writeNewReleases(Context context, String countryCode, int timeout)
	{
		// Pairs GetNewReleases with NewReleasesItemList, the file getNewReleases reads.
		methodName = "GetNewReleases";
		listName = "NewReleasesItemList";
		fileName = listName + "_" + countryCode + ".txt";
		obmelioAPIRequestWebServiceAPI.writeItemList(context, methodName, countryCode, timeout, fileName);
	}


	/**
	 * アルバムランキング・アイテムリスト作成
	 * 
	 * @param context
	 *            android.content.Context
	 * @param countryCode
	 *            国コード
	 * @param timeout
	 *            タイムアウトMSEC
	 */
	public static void writeAlbumRanking(Context context, String countryCode, int timeout)
	{
		// Pairs GetAlbumRanking with AlbumRankingItemList, the file getAlbumRanking reads.
		methodName = "GetAlbumRanking";
		listName = "AlbumRankingItemList";
		fileName = listName + "_" + countryCode + ".txt";
		obmelioAPIRequestWebServiceAPI.writeItemList(context, methodName, countryCode, timeout, fileName);
	}


	/**
	 * シングルランキング・アイテムリスト作成
	 * 
	 * @param context
	 *            android.content.Context
	 * @param countryCode
	 *            国コード
	 * @param timeout
	 *            タイムアウトMSEC
	 */
	public static void writeSingleRanking(Context context, String countryCode, int timeout)
	{
		// Pairs GetSingleRanking with SingleRankingItemList, the file getSingleRanking reads.
		methodName = "GetSingleRanking";
		listName = "SingleRankingItemList";
		fileName = listName + "_" + countryCode + ".txt";
		obmelioAPIRequestWebServiceAPI.writeItemList(context, methodName, countryCode, timeout, fileName);
	}

}
