/*
 * Static entry points that read and create cached content lists for the Pickup, PickupWidget,
 * OutletRanking and Collaboration categories. Each method sets the shared category and fileName
 * fields, with the file named <category>ContentsList.obj, and then delegates to one
 * ObmelioAPIRequestContentsData instance. Write methods pass the category and file name so the
 * data is created. Get methods read that same file with a fixed integer per category, so a get
 * sees only what the matching write stored.
 */
package com.garteto.obmelio.api.request;

import android.content.Context;

import com.garteto.obmelio.api.object.ObmelioAPIRequestContentsData;

/**
 * コンテンツデータ取得、シリアライズデータ構造になっています。 取得が完了すれば、ランチャー・コンテンツデータを取得できます。
 */
public class ObmelioAPIObmelioDirectContentsList
{
	/**
	 * One instance serves every method in this class.
	 */
	private static ObmelioAPIRequestContentsData obmelioAPIRequestContentsData = new ObmelioAPIRequestContentsData();

	/**
	 * ファイル名
	 */
	private static String fileName = "";
	/**
	 * カテゴリ名
	 */
	private static String category = "";


	/**
	 * PICKUPコンテンツデータ(<code>型: String[][]</code>)取得
	 * 
	 * @param context
	 *            android.content.Context
	 */
	public static String[][] getPickup(Context context)
	{
		// The category string also forms the file name, so Pickup reads PickupContentsList.obj.
		category = "Pickup";
		fileName = category + "ContentsList.obj";
		return obmelioAPIRequestContentsData.getObmelioDirectPickupData(context, fileName, 2);
	}


	/**
	 * PICKUPウィジェットコンテンツデータ(<code>型: String[][]</code>)取得
	 * 
	 * @param context
	 *            android.content.Context
	 */
	public static String[][] getPickupWidget(Context context)
	{
		// PickupWidget uses a separate file from Pickup, PickupWidgetContentsList.obj.
		category = "PickupWidget";
		fileName = category + "ContentsList.obj";
		return obmelioAPIRequestContentsData.getObmelioDirectPickupWidgetData(context, fileName, 2);
	}


	/**
	 * Outlet Rankingコンテンツデータ(<code>型: String[][]</code>)取得
	 * 
	 * @param context
	 *            android.content.Context
	 */
	public static String[][] getOutletRanking(Context context)
	{
		category = "OutletRanking";
		fileName = category + "ContentsList.obj";
		return obmelioAPIRequestContentsData.getObmelioDirectOutletRankingData(context, fileName, 6);
	}


	/**
	 * Pickup・コンテンツデータ作成
	 * 
	 * @param context
	 *            android.content.Context
	 */
	public static void writePickup(Context context)
	{
		// Writes the file that getPickup reads. The static fields are overwritten on every call,
		// so each method assigns both before using them.
		category = "Pickup";
		fileName = category + "ContentsList.obj";
		obmelioAPIRequestContentsData.writeObmelioDirectContentsData(context, category, fileName);
	}


	/**
	 * PickupWidget・コンテンツデータ作成
	 * 
	 * @param context
	 *            android.content.Context
	 */
	public static void writePickupWidget(Context context)
	{
		category = "PickupWidget";
		fileName = category + "ContentsList.obj";
		obmelioAPIRequestContentsData.writeObmelioDirectContentsData(context, category, fileName);
	}


	/**
	 * Outlet Ranking・コンテンツデータ作成
	 * 
	 * @param context
	 *            android.content.Context
	 */
	public static void writeOutletRanking(Context context)
	{
		category = "OutletRanking";
		fileName = category + "ContentsList.obj";
		obmelioAPIRequestContentsData.writeObmelioDirectContentsData(context, category, fileName);
	}


	/**
	 * Collaborationコンテンツデータ(<code>型: String[][]</code>)取得
	 * 
	 * @param context
	 *            android.content.Context
	 */
	public static String[][] getCollaboration(Context context)
	{
		// Collaboration reads CollaborationContentsList.obj, which writeCollaboration creates.
		category = "Collaboration";
		fileName = category + "ContentsList.obj";
		return obmelioAPIRequestContentsData.getObmelioDirectCollaborationData(context, fileName, 4);
	}


	/**
	 * Collaboration・コンテンツデータ作成
	 * 
	 * @param context
	 *            android.content.Context
	 */
	public static void writeCollaboration(Context context)
	{
		category = "Collaboration";
		fileName = category + "ContentsList.obj";
		obmelioAPIRequestContentsData.writeObmelioDirectContentsData(context, category, fileName);
	}

}
