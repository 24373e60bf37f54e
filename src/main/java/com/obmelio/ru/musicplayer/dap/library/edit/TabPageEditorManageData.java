/*
 * Keeps one process-wide, ordered list of tab pages, each with a visible flag and a page type, and
 * stores it in a private app file by serializing the whole object. getSharedInstance builds the
 * single instance on first call by reading that file through loadInstance; any read failure it
 * catches yields the default list built from INIT_TAB_PAGE_LIST. Callers read through
 * getTabPageList, which returns copies, and commit edits through saveToFile, which replaces the
 * in-memory list before writing it out. initialzedTab offers a fresh default list without touching
 * the stored one.
 */
package com.obmelio.ru.musicplayer.dap.library.edit;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Vector;

import unnamed.nolog;

/**
 * タブページ順序編集画面マネージャークラス.<br>
 * <br>
 * 一度読み込まれたらアプリ終了（プロセスが破棄されるまで）保持されます<br>
 * データの読み込みは<i>getSharedInstance(Context)</i>のみ<br>
 * 他のインスタンス変数はアタッチするContextクラスを持たないので<br>
 * Contextが必要な場合は引数に渡します<br>
 * <br>
 * クラスフィールドには画面上に表示される順にタブ種別リスト<i>mTabPageList</i>を<br>
 * <i>TabPageEditorData</i>で保持しています<br>
 */
public class TabPageEditorManageData implements Serializable {

	/**
	 * A stored list of exactly this many entries is topped up during loading to the 10 entries of
	 * INIT_TAB_PAGE_LIST.
	 */
	private static final int PRE_VERSION_TAB_LIST_SIZE = 9;

	/**
	 * ログ出力用タグ.
	 */
	private static final String TAG = "TabPageEditorManageData";

	/**
	 * タブページ順序情報保存ファイル名.
	 */
	private static final String SAVE_FILE_NAME = "tabpageedit.dat";

	/**
	 * 初期状態のタブページリスト.
	 */
	private static final int INIT_TAB_PAGE_LIST[] = new int[] {
		8,
		0,
		1,
		9,
		3,
		2,
		4,
		5,
		6,
		7
	};

	/**
	 * シリアライズ用.
	 */
	private static final long serialVersionUID = -9148188432151261467L;

	/**
	 * タブページ順序リスト
	 */
	private Vector<TabPageEditorData> mTabPageList = null;

	/**
	 * わがシングルトン.
	 */
	private static TabPageEditorManageData sInstance = null;

	/**
	 * コンストラクタ.<br>
	 */
	private TabPageEditorManageData() {
		// Capacity is sized to INIT_TAB_PAGE_LIST, and every default page starts visible, in array
		// order.
		mTabPageList = new Vector<TabPageEditorData>(INIT_TAB_PAGE_LIST.length);
		for (int idx : INIT_TAB_PAGE_LIST) {
			mTabPageList.add(new TabPageEditorData(true, idx));
		}
	}

	/**
	 * シングルトンの取得.
	 * @param context シリアライズデータが保存されているファイルを取得する対象のContext
	 * @return わがインスタンス
	 * @exception IllegalStateException
	 * インスタンスの未生成状態でContextがない場合に発行されます
	 */
	public static final TabPageEditorManageData getSharedInstance(Context context) {
		// A null context is accepted only once the instance exists, since loading needs it to open
		// the file.
		if (context == null && sInstance == null) {
			throw new IllegalStateException("cannot create instance.");
		}
		// Locking makes only the first caller load, so concurrent first calls still share one
		// instance.
		synchronized (TabPageEditorManageData.class) {
			if (sInstance == null) {
				sInstance = loadInstance(context);// ファイルに保存されたデータを読み込み
			}
		}
		return sInstance;
	}

	/**
	 * ファイルに保存されたデータを読み込みインスタンスを生成.
	 * @param context ファイルに保存されたデータの読み込み元になるContext
	 * @return わがインスタンス
	 */
	private static final TabPageEditorManageData loadInstance(Context context) {
		FileInputStream in = null;
		ObjectInputStream objIn = null;
		TabPageEditorManageData data = null;
		try {
			in = context.openFileInput(SAVE_FILE_NAME);
			objIn = new ObjectInputStream(in);
			data = (TabPageEditorManageData)objIn.readObject();
			
			// For example, a 9-entry list gets page type 9 appended as visible at the end, giving
			// 10 entries; other sizes are kept as read.
			if (data.mTabPageList.size() == PRE_VERSION_TAB_LIST_SIZE) {
				// 旧ﾊﾞｰｼﾞｮﾝのﾀﾌﾞﾃﾞｰﾀから最後に新ﾊﾞｰｼﾞｮﾝの新ﾀﾌﾞを表示する状態にする
				data.mTabPageList.add(new TabPageEditorData(true, 9));
			}
		} catch (FileNotFoundException fnfe) {
			nolog.e();// ファイルがまだ存在しない場合
			data = new TabPageEditorManageData();// 初期状態のインスタンスを生成
		} catch (StreamCorruptedException sce) {
			nolog.e();// データが破損している場合
			data = new TabPageEditorManageData();// 初期状態のインスタンスを生成
		} catch (IOException ioe) {
			nolog.e();// 読み込みエラーの場合
			data = new TabPageEditorManageData();// 初期状態のインスタンスを生成
		} catch (ClassNotFoundException cnfe) {
			nolog.e();// データクラスが見つからない場合
			data = new TabPageEditorManageData();// 初期状態のインスタンスを生成
		} catch (ClassCastException cce) {
			nolog.e();// データクラスがｷｬｽﾄできなかった場合
			data = new TabPageEditorManageData();// 初期状態のインスタンスを生成
		} finally {
			// Both streams are closed; a failure while closing is only logged and does not discard
			// the loaded data.
			try {
				if (objIn != null) {
					objIn.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ioe) {
				nolog.e();// クローズエラーの場合
			}
		}
		// Each exception caught above falls back to the default list, so a caught read failure
		// still returns an instance.
		return data;
	}

	/**
	 * タブページ順序リストの設定.
	 * @param tabPages タブページ順序リスト
	 */
	private void setTabPageList(Vector<TabPageEditorData> tabPages) {
		if (tabPages == null) {
			return;
		}
		// The old vector is cleared before being dropped, which empties any vector still holding
		// that reference.
		if (mTabPageList != null) {
			mTabPageList.clear();
			mTabPageList = null;
		}
		// Copying the vector means later changes to the caller's vector don't alter the stored
		// order, though the element objects are shared.
		mTabPageList = new Vector<TabPageEditorData>(tabPages);
	}

	/**
	 * タブページ順序リストの取得.
	 * @return タブページ順序リスト
	 */
	public Vector<TabPageEditorData> getTabPageList() {
		if (mTabPageList == null) {
			return new Vector<TabPageEditorData>();
		}
		Vector<TabPageEditorData> tabPages = new Vector<TabPageEditorData>(mTabPageList.size());
		// Each element is rebuilt, so callers can edit the returned pages without changing this
		// instance until saveToFile.
		for (TabPageEditorData data : mTabPageList) {
			tabPages.add(new TabPageEditorData(data.isVisible(), data.getPageType()));
		}
		return tabPages;
	}

	/**
	 * 初期状態のタブ順序編集データを生成する.<br>
	 * <br>
	 * 初期状態のタブページリストの全タブが表示状態で表示順にセットされます
	 * @return 初期状態のタブ順序編集データ
	 */
	public Vector<TabPageEditorData> initialzedTab() {
		Vector<TabPageEditorData> data = new Vector<TabPageEditorData>(INIT_TAB_PAGE_LIST.length);
		for (int idx : INIT_TAB_PAGE_LIST) {
			data.add(new TabPageEditorData(true, idx));
		}
		return data;
	}

	/**
	 * タブ順序編集データを保存する.
	 * @param context ファイルに保存するContext
	 * @param tabPages ファイルに書き込むタブ順序編集データ
	 * @return 常に0
	 */
	public final int saveToFile(Context context, Vector<TabPageEditorData> tabPages) {
		// The in-memory list is replaced first, so it holds the new order even if the write below
		// fails.
		setTabPageList(tabPages);
		
		FileOutputStream out = null;
		ObjectOutputStream objOut = null;
		try {
			out = context.openFileOutput(SAVE_FILE_NAME, Context.MODE_PRIVATE);
			objOut = new ObjectOutputStream(out);
			// The whole instance is written, matching the cast in loadInstance.
			objOut.writeObject(this);
			objOut.flush();
		} catch (FileNotFoundException fnfe) {
			nolog.e();
		} catch (IOException ioe) {
			nolog.e();
		} finally {
			try {
				if (objOut != null) {
					objOut.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ioe) {
				nolog.e();
			}
		}

		// Write errors are only logged, so the result never reports whether saving succeeded.
		return 0;
	}

}
