/*
 * Provides the settings screen that backs up and restores playlists and EQ presets. A click on one
 * of four preferences opens a confirmation dialog, and its positive button starts the matching
 * operation. Playlist operations go to the shared HDLibrary asynchronously: a progress dialog is
 * shown, and the result dialog is posted back to the main looper. EQ operations run on an
 * AsyncTask and copy .plist preset files between the user preset directory and a backup directory
 * on external storage. Earlier files are parked in a temporary directory so that a failed copy can
 * be rolled back. Preference summaries show the last backup time and are refreshed on resume and
 * after each successful operation.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.View;

import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.IApplicationUiUtilityGetter;
import com.obmelio.ru.musicplayer.app.VerticalButtonAlertDialogFragment;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.library.AbsLibraryListFragment;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.nolog;

/**
 * Registered by initPreference as the click listener for all four backup and restore preferences;
 * onPreferenceClick turns the clicked key into a confirmation dialog.
 */
public class BackupRestoreFragment	extends PreferenceFragment
									implements Preference.OnPreferenceClickListener {

	private final static String TAG = BackupRestoreFragment.class.getSimpleName();

	/**
	 * Both directory names are relative and only become paths when getBackupDirectoryPath or
	 * getBackupTmpDirectoryPath prefixes them with the external storage root and a separator.
	 */
	private static String EQ_BACKUP_DIR = null;					// backup先dir
	private static String EQ_BACKUP_TMP_DIR = null;				// backup移動先一時dir

	private static final String EQ_BACKUP_FILE_EXTENSION = ".plist";
	/**
	 * Threshold in megabytes: a playlist backup is refused when the free space reported by
	 * getAvailableStorageSizeMB is at or below this value.
	 */
	private static final long CHECK_AVAILABLE_SIZE = 100;		// 期待する空き容量[MB]
	/**
	 * 1024 * 1024, the divisor that converts the byte count from StatFs into whole megabytes.
	 */
	private static final long MEGA_BYTES = 1048576;
	
	/** 拡張子が plist のファイルのみを対象とするフィルタ */
	private final FilenameFilter mPlistFilter = new FilenameFilter() {

		@Override
		public boolean accept(File file, String filename) {
			return (filename != null && filename.endsWith(EQ_BACKUP_FILE_EXTENSION));
		}
	};

	/**
	 * Holds the progress dialog for the playlist operations only; the EQ AsyncTasks keep their own
	 * dialogs.
	 */
	private BackupRestoreProgressDialog mProgressDialog = null;

	static {
		// Both sides compare equal literals, so the HFPlayer paths are the ones that get assigned.
		if( "hfplayer".equals("hfplayer") ) {
			EQ_BACKUP_DIR = "HFPlayer/backup/eq-backup";				// backup先dir
			EQ_BACKUP_TMP_DIR = "HFPlayer/backup/eq-backup-tmp";		// backup移動先一時dir
		} else {
			EQ_BACKUP_DIR = "xdaplink/eq-backup";				// backup先dir
			EQ_BACKUP_TMP_DIR = "xdaplink/eq-backup-tmp";		// backup移動先一時dir
		}
	}

	/**
	 * Within this class this path is used only as the text shown in the playlist backup
	 * confirmation dialog; it carries a leading separator and no storage root.
	 */
	private static String PLAYLIST_BACKUP_DIR = null;		// playlist backup先dirパス

	static {
		if( "hfplayer".equals("hfplayer") ) {
			PLAYLIST_BACKUP_DIR = "/HFPlayer/backup/playlist-backup";
		} else {
			PLAYLIST_BACKUP_DIR = "/xdaplink/playlist-backup";
		}
	}

	private static void errorLog(String method, String message) {
		String log = "[" + method + "()] " + message;
		nolog.log();
	}

	/** デバッグログ出力（無効化されている） */
	private static void debugLog(String method, String message) {
	}

	/** 利用可能な容量があるか否か */
	private boolean checkAvailableExecBackup() {
		// Returns false to onPreferenceClick, which then returns false without opening the
		// confirmation dialog. The warning is shown only while the fragment has both an activity
		// and a fragment manager.
		long availableSize = getAvailableStorageSizeMB();
		// The boundary is inclusive: exactly 100 MB free is refused, 101 MB passes.
		if (availableSize <= CHECK_AVAILABLE_SIZE) {
			//ダイアログ表示
			final Activity activity = getActivity();
			final FragmentManager fragmentManager = getFragmentManager();
			if (activity != null && fragmentManager != null) {
				//警告ダイアログを表示
				int title = R.string.ONKTitleDialogBackupNoSpace;
				int message = R.string.ONKMessageDialogBackupNoSpace;
				CompletionDialogFragment.newInstance(title, message).show(fragmentManager, "NoFreeSpaceDialog");
			}
			return false;
		}

		return true;
	}

	/** ストレージの利用可能容量を取得する.
	 *
	 * @return 利用可能容量[MB].
	 */
	private long getAvailableStorageSizeMB() {
		// 内部ストレージ
		String path = Environment.getDataDirectory().getAbsolutePath();
		// Measures the internal data partition, not external storage, even though the EQ backups
		// are written under the external storage root.
		StatFs statfs = new StatFs(path);
		long availableSize = 0;
		// From API 18 the long getters are used. The older path casts the block count to long
		// before multiplying so the product cannot overflow int. Example: 25,600 blocks of 4,096
		// bytes gives 104,857,600 bytes, which divided by 1,048,576 is 100 MB; the division
		// truncates.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			availableSize = statfs.getAvailableBlocksLong() * statfs.getBlockSizeLong() / MEGA_BYTES;
		} else {
			availableSize = (long) statfs.getAvailableBlocks() * statfs.getBlockSize() / MEGA_BYTES;
		}

		debugLog("getAvailableStorageSizeMB", "path[" + path + "] availableSize[" + availableSize + "]MB");

		return availableSize;
	}

	/** 引数のフォルダ内の plist ファイルをコピーする.
	 *
	 * @param user_dir_path ユーザデータフォルダのフルパス
	 * @param back_dir_path バックアップファイルを設置するフルパス.
	 * @return コピー結果 true：コピー成功 false：コピー失敗
	 */
	private boolean copyFilesInDir( @NonNull String user_dir_path, @NonNull String back_dir_path) {
		debugLog("copyFilesInDir", "user_dir_path[" + user_dir_path + "] back_dir_path[" + back_dir_path + "]");

		File user_dir = new File(user_dir_path);
		// A missing source counts as success with nothing copied, so callers go on to the next
		// step.
		if (!user_dir.exists()) {
			// 何もせずにtrue返す
			debugLog("copyFilesInDir", "user_dir_path is not exist.");
			return true;
		}

		File backup_dir = new File(back_dir_path);
		// The destination is created with all missing parents; only a failed creation aborts the
		// copy.
		if ( !backup_dir.exists() ) {
			if ( !backup_dir.mkdirs() ) {
				debugLog("copyFilesInDir", "backup_dir mkdir failed.");
				return false;
			}
		}

		boolean ret = true;
		// Only .plist files are copied, and subdirectories are not walked. A file with the same
		// name in the destination is overwritten, because FileOutputStream truncates it.
		File[] user_files = user_dir.listFiles(mPlistFilter);
		if( user_files != null && user_files.length > 0 ) {
			for (File user_file : user_files) {
				String path = back_dir_path + File.separator + user_file.getName();
				// Stops at the first failed copy. Each successful copy is passed to the media
				// scanner right away so the new file shows up over MTP and similar views.
				if ( !copyFile(user_file, new File(path)) ) {
					debugLog("copyFilesInDir", "file copy failed.");
					ret = false;
					break;
				}
				scanPlistFile(path);
			}
		}

		// On failure, every .plist now in the destination is deleted, not only those copied in
		// this call. The EQ tasks rely on this and then move the parked files back into the
		// emptied directory.
		if (!ret) {
			// 過程でバックアップする為にコピーしていたファイルを削除する
			File[] delete_files = backup_dir.listFiles(mPlistFilter);

			if( delete_files != null ) {
				for ( File delete_file : delete_files ) {
					if ( delete_file != null ) {
						debugLog("copyFilesInDir", "delete copy file[" + delete_file.getName() + "]");
						if (delete_file.delete()) {
							scanPlistFile(delete_file.getAbsolutePath());
						} else {
							errorLog("copyFilesInDir", "");
						}
					}
				}
			}
		}

		debugLog("copyFilesInDir", "result[" + ret + "]");
		return ret;
	}

	/** フォルダを削除する.
	 *
	 * @param dir_path 削除対象のフォルダのフルパス
	 */
	private void deleteTmpDirectory(String dir_path) {
		debugLog("deleteTmpDirectory", "dir_path[" + dir_path + "]");

		// Returns quietly when the path is null, empty, missing or not a directory, so callers may
		// use it on a temporary directory that was never created.
		if(!isDirectoryPathExist(dir_path)) {
			debugLog("deleteTmpDirectory", "path is not exist.");
			return;
		}

		File delete_dir = new File(dir_path);

		// Only .plist files are removed. Any other entry stays, and then the directory delete
		// below fails and is only logged.
		File[] delete_files = delete_dir.listFiles(mPlistFilter);
		if( delete_files != null ) {
			for ( File delete_file : delete_files ) {
				if ( delete_file != null ) {
					debugLog("deleteTmpDirectory", "delete file[" + delete_file.getAbsolutePath() + "]");
					if (delete_file.delete()) {
						scanPlistFile(delete_file.getAbsolutePath());
					} else {
						errorLog("deleteTmpDirectory", "file delete failed.");
					}
				}
			}
		}

		if ( !delete_dir.delete() ){
			errorLog("deleteTmpDirectory", "Directory delete failed.");
		}
	}

	/** 再生リストのバックアップ処理を実行する.
	 */
	private void execBackupPlaylist() {
		// Returns without showing anything when the fragment is detached. The handler is bound to
		// the main looper so the result dialog can be built on the UI thread whatever thread runs
		// the library callback.
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		final HDLibrary library = HDLibrary.getSharedLibrary();
		final Handler handler = new Handler(Looper.getMainLooper());

		// The dialog is stored in mProgressDialog, and the callback's dismissProgressDialog call
		// closes it and clears the field before the result is posted.
		showProgressDialog(R.string.ONKTitleBackupPlaylist, R.string.ONKMessageDialogBackingUp);

		library.backupPlaylistAsync(new IHDLibraryExecuteCallback() {
			@Override
			public void callback(final boolean isSuccess, int changes) {
				debugLog("execBackupPlaylist_backupPlaylistAsync", "isSuccess[" + isSuccess + "] changes[" + changes + "]");
				// Dismissal happens in the callback itself, before the post, so the spinner closes
				// even if the posted runnable runs later.
				dismissProgressDialog();

				handler.post(new Runnable() {
					@Override
					public void run() {
						int message;
						// The summary is refreshed only on success, and it reads the new date back
						// from HDLibrary.getLastBackupDate. The completion dialog is skipped when
						// the fragment has lost its fragment manager.
						if (isSuccess) {
							message = R.string.ONKMessageDialogBackupCompleted;

							// サマリの表示を更新
							refreshSummaryBackupPlaylist();
						} else {
							message = R.string.ONKMessageDialogBackupFailed;
						}

						// 完了ダイアログを表示
						FragmentManager fragmentManager = getFragmentManager();
						if (fragmentManager != null) {
							int title = R.string.ONKTitleBackupPlaylist;
							CompletionDialogFragment.newInstance(title, message).show(fragmentManager, "CompletionDialogFragment");
						}
					}
				});
			}
		});
	}

	/** 再生リストの復元処理を実行する.
	 */
	private void execRestorePlaylist() {
		// The activity is captured as a context so the local broadcast in the posted runnable can
		// still be sent later.
		final Context context = getActivity();
		if (context == null) {
			return;
		}
		
		final HDLibrary library = HDLibrary.getSharedLibrary();
		final Handler handler = new Handler(Looper.getMainLooper());

		showProgressDialog(R.string.ONKTitleRestorePlaylist, R.string.ONKMessageDialogRestoring);

		library.restorePlaylistAsync(new IHDLibraryExecuteCallback() {
			@Override
			public void callback(final boolean isSuccess, int changes) {
				debugLog("execRestorePlaylist_restorePlaylistAsync", "isSuccess[" + isSuccess + "] changes[" + changes + "]");
				dismissProgressDialog();

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Sent whether or not the restore succeeded, so list screens listening for
						// ACTION_ADDED_PLAYLIST reload whatever the library now holds.
						LocalBroadcastManager.getInstance(context).sendBroadcast(
								new Intent(AbsLibraryListFragment.ACTION_ADDED_PLAYLIST));

						int message;
						if (isSuccess) {
							message = R.string.ONKMessageDialogRestoreCompleted;

							// サマリの表示を更新
							refreshSummaryBackupPlaylist();
						} else {
							message = R.string.ONKMessageDialogRestoreFailed;
						}

						// 完了ダイアログを表示
						FragmentManager fragmentManager = getFragmentManager();
						if (fragmentManager != null) {
							int title = R.string.ONKTitleRestorePlaylist;
							CompletionDialogFragment.newInstance(title, message).show(fragmentManager, "CompletionDialogFragment");
						}
					}
				});
			}
		});
	}

	/** ファイルを移動する.
	 *
	 * @param src_dir_path 移動元のフルパス
	 * @param dst_dir_path 移動先のフルパス
	 * @param revertflg エラーが起こった際の処理を実行するか否か.
	 * true：元のディレクトリに戻す処理を実行する。false：エラーになった時点でそのまま処理を終わる.
	 *
	 * @return 移動結果 true：移動成功 false：移動失敗
	 */
	private boolean moveFilesInDir(@NonNull String src_dir_path
			, @NonNull String dst_dir_path
			, boolean revertflg) {
		debugLog("moveFilesInDir", "src_dir_path[" + src_dir_path + "] dst_dir_path[" + dst_dir_path + "] revertflg[" + revertflg + "]");

		// Empty strings can reach this method when getBackupDirectoryPath or
		// getBackupTmpDirectoryPath found no external storage, so they are rejected first.
		if (src_dir_path.isEmpty() || dst_dir_path.isEmpty()) {
			debugLog("moveFilesInDir", "invalid parameter");
			return false;
		}

		File src_dir = new File(src_dir_path);
		if(!src_dir.exists() || !src_dir.isDirectory()) {
			debugLog("moveFilesInDir", "src_dir is not exist.");
			return false;
		}

		File dst_dir = new File(dst_dir_path);
		// The destination is created when absent, and the source must already exist as a
		// directory; otherwise false is returned before any file moves.
		if(!dst_dir.exists()) {
			if(!dst_dir.mkdirs()) {
				debugLog("moveFilesInDir", "make dst_dir is failed.");
				return false;
			}
		}

		// Only .plist files are moved, with File.renameTo, so both directories must be on the same
		// filesystem. The old and the new path are both scanned so the media scanner drops one and
		// adds the other.
		File[] src_files = src_dir.listFiles(mPlistFilter);

		if( src_files != null ) {
			for (File src_file : src_files) {
				if( src_file != null && !src_file.isDirectory() && !src_file.getName().isEmpty()) {
					String dst_path = dst_dir_path + File.separator + src_file.getName();
					if( src_file.renameTo(new File(dst_path)) ) {
						scanPlistFile(src_file.getAbsolutePath());
						scanPlistFile(dst_path);
					} else {
						// Without revertflg a failed rename is only logged, the loop goes on with
						// the remaining files, and the method still returns true.
						debugLog("moveFilesInDir", "rename error. src[" + src_file.getName() + "] dst[" + dst_path + "]");
						// With revertflg the method calls itself with the directories swapped and
						// revertflg false, so the rollback cannot recurse again. That moves every
						// .plist now in the destination back, including any that were there before
						// this call.
						if( revertflg ) {
							// エラーが起こったので移動したファイルを全て戻します
							moveFilesInDir(dst_dir_path, src_dir_path, false);
							debugLog("moveFilesInDir", "file_rename failed.");
							return false;
						}
					}
				}
			}
		}

		debugLog("moveFilesInDir", "file move complete.");
		return true;
	}

	/** ファイルをコピーします
	 *
	 * @param src_file コピーファイル
	 * @param dst_file 移動後ファイル名
	 *
	 * @return コピー結果 true：正常終了 false：エラー
	 */
	private boolean copyFile(File src_file, File dst_file) {
		// Returns false only when opening or transferring throws IOException. Both channels are
		// closed in finally, and a failure to close is logged but does not change the result.
		boolean ret = true;
		debugLog("copyFile", "src_dir_path[" + src_file.getAbsolutePath() + "] dst_dir_path[" + dst_file.getAbsolutePath() + "]" );

		FileChannel srcChannel = null;
		FileChannel dstChannel = null;

		try {
			srcChannel = new FileInputStream(src_file).getChannel();
			dstChannel = new FileOutputStream(dst_file).getChannel();
			// A single transferTo call covering the whole source length, starting at offset 0.
			srcChannel.transferTo(0, srcChannel.size(), dstChannel);
		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		} finally {
			if (srcChannel != null) {
				try {
					srcChannel.close();
				} catch (IOException e) {
					debugLog("copyFile", "srcChannel close error.");
				}
			}
			if (dstChannel != null) {
				try {
					dstChannel.close();
				} catch (IOException e) {
					debugLog("copyFile", "dstChannel close error.");
				}
			}
		}

		debugLog("copyFile", "result[" + ret + "]");

		return ret;
	}

	private void execBackupEq() {
		final String user_dir_path = getUserEqDirPath();

		// With no user presets to save, the task is never started and the "backup completed"
		// dialog is shown at once, so the previous backup stays untouched.
		if(!isUserPresetFileExist(user_dir_path)) {
			debugLog("execBackupEq", "isUserPresetFileExist is false.");
			int title = R.string.ONKTitleBackupEq;
			int message = R.string.ONKMessageDialogBackupCompleted;
			FragmentManager manager = getFragmentManager();
			CompletionDialogFragment.newInstance(title, message).show(manager, "CompletionDialogFragment");
			return;
		}

		new AsyncExecBackupEq().execute();
	}

	private void execRestoreEq() {
		final String back_dir_path = getBackupDirectoryPath();

		// Mirrors execBackupEq: an empty or missing backup directory shows "restore completed"
		// without touching the user presets.
		if(!isLastBackupFiles(back_dir_path)) {
			debugLog("execRestoreEq", "backup file is nothing.");
			int title = R.string.ONKTitleRestoreEq;
			int message = R.string.ONKMessageDialogRestoreCompleted;
			FragmentManager manager = getFragmentManager();
			CompletionDialogFragment.newInstance(title, message).show(manager, "CompletionDialogFragment");
			return;
		}

		new AsyncExecRestoreEq().execute();
	}

	/**  
	 * バックアップディレクトリが存在するかのチェック
	 *
	 * @param dir_path チェック対象の文字列
	 * @return バックアップするものがある：true、ない：false
	 */
	private boolean isDirectoryPathExist(String dir_path) {
		debugLog("isDirectoryPathExist", "dir_path[" + dir_path + "]");

		// The null and empty checks come first because getUserEqDirPath and the backup path
		// getters return "" when they cannot resolve a location.
		if (dir_path == null || dir_path.isEmpty() ) {
			debugLog("isDirectoryPathExist", "invalid parameter.");
			return false;
		}

		File dir = new File(dir_path);
		if(!dir.exists() || !dir.isDirectory()) {
			debugLog("isDirectoryPathExist", "path is not exist.");
			return false;
		}

		debugLog("isDirectoryPathExist", "path is exist.");
		return true;
	}
	
	/**  
	 * ユーザープリセットディレクトリにプリセットファイルが存在するかのチェック
	 *
	 * @param user_dir_path ユーザーのplistファイルディレクトリ
	 * @return バックアップするものがある：true、ない：false
	 */
	private boolean isUserPresetFileExist(@NonNull String user_dir_path) {
		debugLog("isUserPresetFileExist", "user_dir_path[" + user_dir_path + "]");
		// user plist ファイルを探す
		if(!isDirectoryPathExist(user_dir_path)) {
			debugLog("isUserPresetFileExist", "path is not directory.");
			return false;
		}

		File dir = new File(user_dir_path);
		File[] files = dir.listFiles(mPlistFilter);
		// listFiles returns null when the directory cannot be read; that is treated the same as
		// containing no .plist files.
		if(files == null || files.length == 0) {
			debugLog("isUserPresetFileExist", "Directory No Data.");
			return false;
		}

		debugLog("isUserPresetFileExist", "user data is exist.");
		return true;
	}

	/**  
	 * 前回バックアップファイルがディレクトリにあるか
	 *
	 * @param back_dir_path 検索対象のディレクトリパス
	 * @return plistファイルあり：true、なし：false
	 */
	private boolean isLastBackupFiles(@NonNull String back_dir_path) {
		debugLog("isLastBackupFiles", "back_dir_path[" + back_dir_path + "]");

		// 引数のフォルダを探す
		if(!isDirectoryPathExist(back_dir_path)) {
			debugLog("isLastBackupFiles", "path is not directory.");
			return false;
		}

		File dir = new File(back_dir_path);
		File[] files = dir.listFiles(mPlistFilter);
		// The same test as isUserPresetFileExist, applied to the backup directory; both AsyncTasks
		// use it to decide whether there is anything to park or restore.
		if(files == null || files.length == 0) {
			debugLog("isLastBackupFiles", "Directory No Data.");
			return false;
		}

		debugLog("isLastBackupFiles", "last backup files is exist.");
		return true;
	}

	/**  
	 * EQユーザープリセットファイルの配置ディレクトリを取得する
	 *
	 * @return EQユーザープリセットファイルの配置ディレクトリのパスを格納した文字列を返す.
	 */
	@NonNull
	private String getUserEqDirPath() {
		EQSettingManager manager = getEqSettingManager();
		// An empty string stands for "no preset directory", and every helper that receives it
		// treats it as a missing directory.
		if (manager == null) {
			return "";
		}

		return manager.getUserEqDirPath();
	}

	/**  
	 * 外部ストレージのbackupパスを取得して文字列で返す.
	 *
	 * @return external/eq-backup or "".
	 */
	@NonNull
	private String getBackupDirectoryPath() {
		String path = "";
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		// The path is built as the external storage root, a separator, then EQ_BACKUP_DIR; it
		// stays "" when no external storage directory is returned.
		if( externalStorageDirectory != null ) {
			path = externalStorageDirectory.getAbsolutePath() + File.separator + EQ_BACKUP_DIR;
		}

		debugLog("getBackupDirectoryPath", "path[" + path + "]");

		return path;
	}

	/**  
	 * 外部ストレージのbackupTmpパスを取得して文字列で返す.
	 *
	 * @return external/eq-backup-tmp or "".
	 */
	@NonNull
	private String getBackupTmpDirectoryPath() {
		String path = "";
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		if( externalStorageDirectory != null ) {
			// Same construction as getBackupDirectoryPath, using EQ_BACKUP_TMP_DIR as the folder
			// that holds parked files during a backup or restore.
			path = externalStorageDirectory.getAbsolutePath() + File.separator + EQ_BACKUP_TMP_DIR;
		}

		debugLog("getBackupTmpDirectoryPath", "path[" + path + "]");

		return path;
	}


	@Nullable
	private ApplicationUiUtility getApplicationUiUtility() {
		ApplicationUiUtility utility = null;

		Activity activity = getActivity();
		// Returns null unless the hosting activity implements IApplicationUiUtilityGetter, so the
		// action bar title is set only in such hosts.
		if (activity != null && activity instanceof IApplicationUiUtilityGetter) {
			utility = ((IApplicationUiUtilityGetter) activity).getApplicationUiUtility();
		}

		return utility;
	}
	
	@Nullable
	private Preference getPreference(@StringRes int key) {
		Preference preference = null;
		// getString throws IllegalStateException when the fragment is not attached, which can
		// happen when a result arrives after detachment; the summary update is then skipped.
		try {
			preference = findPreference(getString(key));
		} catch (IllegalStateException e) {
			// 無視
		}
		return preference;
	}

	/** サマリの表示を最終バックアップ時間に更新する */
	private void refreshSummaryBackupPlaylist() {
		// 最終バックアップ時間を取得
		Date date = null;
		// With no shared library or no recorded date, getDateString returns "" and the summary is
		// cleared.
		HDLibrary library = HDLibrary.getSharedLibrary();
		if (library != null) {
			date = library.getLastBackupDate();
		}

		// 日付を文字列に変換
		String time = getDateString(date);
		// The date goes on the backup preference, not the restore preference.
		Preference preference = getPreference(R.string.key_setting_backup_playlist_backup);
		if (preference != null) {
			preference.setSummary(time);
		}
	}

	/** サマリの表示を最終バックアップ時間に更新する */
	private void refreshSummaryBackupEq() {
		// 最終バックアップ時間を取得
		Date date = getLastBackupEqDate(getBackupDirectoryPath());
		// 日付を文字列に変換
		String time = getDateString(date);

		Preference preference = getPreference(R.string.key_setting_backup_eq_backup);
		if (preference != null) {
			preference.setSummary(time);
		}
	}

	/** サマリの表示を全て最終バックアップ時間に更新する */
	private void refreshSummaryBackupAll() {
		// Called from onResume, so both summaries follow any changes made while the screen was
		// hidden.
		refreshSummaryBackupPlaylist();
		refreshSummaryBackupEq();
	}

	private void initPreference() {
		Preference preference;

		// Preferences missing from the XML are skipped; only those found get this fragment as
		// their click listener.
		preference = findPreference(getString(R.string.key_setting_backup_playlist_backup));
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}

		preference = findPreference(getString(R.string.key_setting_backup_eq_backup));
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}

		preference = findPreference(getString(R.string.key_setting_backup_playlist_restore));
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}

		preference = findPreference(getString(R.string.key_setting_backup_eq_restore));
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
	}

	@Nullable
	private Date getLastBackupEqDate(@Nullable String path) {
		debugLog("getLastBackupEqDate", "dir_path[" + path + "]");
		// A missing or unreadable directory makes listFiles return null, which also yields null,
		// so the summary becomes empty.
		if(path == null) {
			debugLog("getLastBackupEqDate", "parameter is null.");
			return null;
		}
		
		File file = new File(path);
		File[] files = file.listFiles(mPlistFilter);

		if (files == null || files.length == 0) {
			debugLog("getLastBackupEqDate", "No file");
			return null;
		}

		long maxModified = 0;
		// The EQ backup time is the newest modification time among the backed-up files. Example:
		// files modified at 1,000 ms and 5,000 ms give a date of 5,000 ms. There is no separate
		// timestamp record.
		for (File f : files) {
			long lastModified = f.lastModified();
			if (lastModified > maxModified) {
				maxModified = lastModified;
			}
		}
		debugLog("getLastBackupEqDate", "maxModified[" + maxModified + "]");

		Date date = new Date(maxModified);
		return date;
	}
	
	private EQSettingManager getEqSettingManager() {
		return EQSettingManager.getSharedManager();
	}

	private String getDateString(@Nullable Date date) {
		String date_str = "";
		final Activity activity = getActivity();

		// An empty string is returned when there is no date or the fragment is detached, and
		// callers write it straight into the summary.
		if (date == null || activity == null) {
			return date_str;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final Locale locale = Locale.getDefault();
			// The skeleton asks for year, abbreviated month, day, hour and minute, and the
			// platform reorders them and adds separators to suit the default locale.
			final String pattern = DateFormat.getBestDateTimePattern(locale, "yyyy MMM dd HH mm");
			final SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
			date_str = format.format(date);
		} else {
			final Context context = activity.getApplicationContext();
			if (context == null) {
				return date_str;
			}

			// Before API 18, the user's medium date format and time format are joined with a
			// single space.
			java.text.DateFormat df = DateFormat.getMediumDateFormat(context);
			java.text.DateFormat tf = DateFormat.getTimeFormat(context);
			date_str = String.format("%s %s", df.format(date), tf.format(date));
		}

		debugLog("getDateString", "date_str[" + date_str + "]");

		return date_str;
	}

	private boolean showConfirmationDialog(final @StringRes int key) {
		debugLog("showConfirmationDialog", "resourceId = " + key);

		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager == null) {
			return false;
		}

		// Restore is the default title. Only the two backup cases replace it with ONKTitleBackup
		// and also set a path for the dialog to show.
		int title = R.string.ONKTitleRestore;
		int message;
		int button;

		String path= null;

		// The key must be one of the four preference string resources; anything else, including
		// the 0 passed by onPreferenceClick when no key matched, logs and returns false.
		switch (key) {
			case R.string.key_setting_backup_playlist_backup:
				message = R.string.ONKMessageDialogExecBackupPlaylist;
				path = PLAYLIST_BACKUP_DIR;
				title = R.string.ONKTitleBackup;
				button = R.string.ONKTitleDialogExecBackupButton;
				break;

			case R.string.key_setting_backup_playlist_restore:
				message = R.string.ONKMessageDialogExecRestorePlaylist;
				button = R.string.ONKTitleDialogExecRestoreButton;
				break;

			case R.string.key_setting_backup_eq_backup:
				message = R.string.ONKMessageDialogExecBackupEq;
				// Shown as a path under the storage root; the restore cases leave path null.
				path = File.separator + EQ_BACKUP_DIR;
				title = R.string.ONKTitleBackup;
				button = R.string.ONKTitleDialogExecBackupButton;
				break;

			case R.string.key_setting_backup_eq_restore:
				message = R.string.ONKMessageDialogExecRestoreEq;
				button = R.string.ONKTitleDialogExecRestoreButton;
				break;

			default:
				errorLog("showConfirmationDialog", "resourceId invalid. id = " + key);
				return false;
		}

		VerticalButtonAlertDialogFragment fragment = VerticalButtonAlertDialogFragment.newInstance(title, message, 0, path);
		// The dialog fragment is retained across configuration changes, so the positive-button
		// listener set below stays with it.
		fragment.setRetainInstance(true);

		// The listener captures key and dispatches on it again, so the confirmed operation always
		// matches the preference that opened the dialog.
		fragment.setPositiveButton(button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch( key ) {
					case R.string.key_setting_backup_playlist_backup:
						execBackupPlaylist();
						break;

					case R.string.key_setting_backup_playlist_restore:
						execRestorePlaylist();
						break;

					case R.string.key_setting_backup_eq_backup:
						execBackupEq();
						break;

					case R.string.key_setting_backup_eq_restore:
						execRestoreEq();
						break;

					default:
						errorLog("showConfirmationDialog", "resourceId invalid. id = " + key);
						break;
				}
			}
		});

		// A null listener makes Cancel simply dismiss the dialog.
		fragment.setNegativeButton(R.string.ONKDialogCancelButtonTitle, null);

		fragment.show(fragmentManager, "dialog");

		// This result becomes onPreferenceClick's return value, telling the preference framework
		// the click was handled.
		return true;
	}
	
	private void dismissProgressDialog() {
		// Dismisses only while the activity is not finishing and the fragment is still in dialog
		// mode. The field is cleared in every case, so the next showProgressDialog builds a fresh
		// dialog.
		if (mProgressDialog != null) {
			Activity activity = getActivity();
			if (activity != null) {
				try {
					if (!activity.isFinishing() && mProgressDialog.getShowsDialog()) {
						mProgressDialog.dismiss();
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}

			mProgressDialog = null;
		}
	}
	
	private void showProgressDialog(final @StringRes int title, final @StringRes int message) {
		Activity activity = getActivity();
		if( activity == null ) {
			return;
		}
		
		// An existing dialog is reused rather than replaced, so a second call before dismissal
		// does not create a second instance.
		if (mProgressDialog == null) {
			mProgressDialog = BackupRestoreProgressDialog.newInstance(title, message);
		}

		if (mProgressDialog != null && !mProgressDialog.isHidden()) {
			FragmentManager fragmentManager = activity.getFragmentManager();
			if (fragmentManager != null) {
				mProgressDialog.show(fragmentManager, "BackupRestoreProgressDialog");
			}
		}
	}

	/** バックアップした plist をライブラリに追加します.
	 *
	 * @param filperth バックアップしたファイルの絶対パス
	 */
	private void scanPlistFile(@NonNull String filperth) {
		final Activity activity = getActivity();
		if( activity != null ) {
			final String type = "application/xml";
			// The type is given explicitly so the scanner indexes the file as XML. The call is
			// skipped when detached, which leaves the change unscanned.
			MediaScannerConnection.scanFile(activity, new String[]{filperth}, new String[]{type}, null);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listeners are attached right after inflation, because findPreference only finds entries
		// once the XML has been added.
		addPreferencesFromResource(R.xml.preference_setting_backup);
		initPreference();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ApplicationUiUtility applicationUiUtility = getApplicationUiUtility();
		if (applicationUiUtility != null) {
			applicationUiUtility.setActionBarTitle(getString(R.string.ONKTitleSetting));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, not just on creation.
		refreshSummaryBackupAll();
	}

	@Override
	public void onDestroy() {
		// Closes any playlist progress dialog before the fragment goes away. The EQ tasks' own
		// dialogs are not covered here.
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Stays 0 when the key matches none of the four, and showConfirmationDialog then returns
		// false.
		int resourceId = 0;

		if (getString(R.string.key_setting_backup_playlist_backup).equals(preference.getKey())) {

			// The free-space check applies only to playlist backup; EQ backup goes straight to
			// confirmation.
			if (!checkAvailableExecBackup()) {
				return false;
			}
			resourceId = R.string.key_setting_backup_playlist_backup;
		} else if (getString(R.string.key_setting_backup_eq_backup).equals(preference.getKey())) {
			resourceId = R.string.key_setting_backup_eq_backup;
		}

		// A second, separate if/else chain. A key matches at most one of the four strings, so at
		// most one assignment happens across both chains.
		if (getString(R.string.key_setting_backup_playlist_restore).equals(preference.getKey())) {
			resourceId = R.string.key_setting_backup_playlist_restore;
		} else if (getString(R.string.key_setting_backup_eq_restore).equals(preference.getKey())) {
			resourceId = R.string.key_setting_backup_eq_restore;
		}

		return showConfirmationDialog(resourceId);
	}

	/**
	 * Inner class, so its background work calls this fragment's helpers (path getters, file moves,
	 * scanning) from a worker thread.
	 */
	private class AsyncExecBackupEq extends AsyncTask<Void, Void, Boolean> {

        /**
         * Created and shown in onPreExecute on the UI thread, then dismissed in onPostExecute.
         */
        private BackupRestoreProgressDialog mBackupEqProgress = null;

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Paths are resolved on the worker thread at run time rather than when the task was
            // built.
            String user_dir_path = getUserEqDirPath();
            String back_dir_path = getBackupDirectoryPath();
            String back_tmp_dir_path = getBackupTmpDirectoryPath();

            // Previous backup files are parked only when some exist. The temporary directory is
            // cleared first so leftovers from an earlier run are not swept back later, and the
            // move uses revertflg so a failed park puts everything back in place.
            if (isLastBackupFiles(back_dir_path)) {
                // 一度、TmpDirを削除する
                deleteTmpDirectory(back_tmp_dir_path);
                // バックアップがある時のみBackUpファイルをtmpフォルダに退避します
                if (!moveFilesInDir(back_dir_path, back_tmp_dir_path, true)) {
                    debugLog("execBackupEq", "moveFilesInDir is false.");
                    return false;
                }
            }

            // On copy failure, copyFilesInDir has already deleted every .plist in the backup
            // directory, so the non-reverting move can put the parked files back into an empty
            // folder.
            Boolean ret = true;
            // バックアップフォルダにファイルをコピーします
            if ( !copyFilesInDir(user_dir_path, back_dir_path) ) {
                // 失敗したら元のファイルに戻します
                moveFilesInDir(back_tmp_dir_path, back_dir_path, false);
                ret = false;
            }

            // 後始末
            deleteTmpDirectory(back_tmp_dir_path);

            // The temporary directory is deleted on both the success and failure paths; the only
            // early return is when parking fails.
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // A detached fragment skips dismissal but still drops the reference.
            if (mBackupEqProgress != null) {
                Activity activity = getActivity();
                if(activity != null) {
                    try {
                        if( !activity.isFinishing() ) {
                            mBackupEqProgress.dismiss();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                mBackupEqProgress = null;
            }

            int message;

            // Compares references, not values. It matches because every value doInBackground
            // returns comes from autoboxing, which yields the cached Boolean.FALSE.
            if( aBoolean == (Boolean)false ) {
                message = R.string.ONKMessageDialogBackupFailed;
            } else {
                message = R.string.ONKMessageDialogBackupCompleted;
            }

            // After the result dialog, the EQ backup summary is recomputed from the newest file
            // times in the backup directory.
            final Activity activity = getActivity();
            FragmentManager fragmentManager = getFragmentManager();
            if (activity != null && fragmentManager != null) {
                int title = R.string.ONKTitleBackupEq;
                CompletionDialogFragment.newInstance(title, message).show(fragmentManager, "CompletionDialogFragment");
            }

            // サマリの表示を更新
            refreshSummaryBackupEq();
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground. When detached, no dialog is shown and
            // the task still runs.
            final Activity activity = getActivity();
            if(activity == null) {
                return;
            }

            if (mBackupEqProgress == null) {
                mBackupEqProgress = BackupRestoreProgressDialog.newInstance(R.string.ONKTitleBackupEq, R.string.ONKMessageDialogBackingUp);
            }

            if (mBackupEqProgress != null && !mBackupEqProgress.isHidden()) {
                FragmentManager fragmentManager = activity.getFragmentManager();
                if (fragmentManager != null) {
                    mBackupEqProgress.show(fragmentManager, "BackupRestoreProgressDialog");
                }
            }
        }
    }

    /**
     * The mirror of AsyncExecBackupEq. It saves the current presets to the temporary directory,
     * copies the backup into the user directory, and puts the saved files back on failure.
     */
    private class AsyncExecRestoreEq extends AsyncTask<Void, Void, Boolean> {

        private BackupRestoreProgressDialog mBRestoreEqProgress = null;

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The current presets are copied, not moved, into the temporary directory. The user
            // directory keeps its files during the restore, and backed-up files with the same
            // names overwrite them.
            String user_dir_path = getUserEqDirPath();
            String back_dir_path = getBackupDirectoryPath();
            String back_tmp_dir_path = getBackupTmpDirectoryPath();

            // 現在のユーザデータを一時フォルダに退避します
            if (isUserPresetFileExist(user_dir_path)) {
                // A failed copy into the temporary directory aborts before any user file is
                // touched; copyFilesInDir has already removed its partial .plist files from that
                // folder.
                if (!copyFilesInDir(user_dir_path, back_tmp_dir_path)) {
                    debugLog("execRestoreEq", "copyfile is failed.");
                    return false;
                }
            }

            Boolean ret = true;
            // On success the EQ settings manager reloads so the restored presets take effect
            // without a restart.
            if (copyFilesInDir(back_dir_path, user_dir_path)) {
                // プリセットを再読み込みします
                getEqSettingManager().loadEqSetting();
            } else {
                // 失敗したら元のファイルに戻します
                moveFilesInDir(back_tmp_dir_path, user_dir_path, false);
                // copyFilesInDir's own cleanup has deleted every .plist in the user directory by
                // now, so this move repopulates it only from the copies saved above.
                ret = false;
            }

            // 後始末
            deleteTmpDirectory(back_tmp_dir_path);

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            final Activity activity = getActivity();
            // Unlike the backup task, this dismisses without checking isFinishing, and it keeps
            // the reference when the activity is gone.
            if (mBRestoreEqProgress != null && activity != null) {
                try {
                    mBRestoreEqProgress.dismiss();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                mBRestoreEqProgress = null;
            }

            int message;

            // The same reference comparison as the backup task, valid because the returned values
            // are autoboxed.
            if( aBoolean == (Boolean)false ) {
                message = R.string.ONKMessageDialogRestoreFailed;
            } else {
                message = R.string.ONKMessageDialogRestoreCompleted;
            }

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null ) {
                int  title = R.string.ONKTitleRestoreEq;
                CompletionDialogFragment.newInstance(title, message).show(fragmentManager, "CompletionDialogFragment");
            }
        }

        @Override
        protected void onPreExecute() {
            // Uses the fragment's own manager rather than the activity's, with no null check
            // before show.
            final Activity activity = getActivity();
            if(activity == null) {
                return;
            }

            if (mBRestoreEqProgress == null) {
                mBRestoreEqProgress = BackupRestoreProgressDialog.newInstance(R.string.ONKTitleRestoreEq, R.string.ONKMessageDialogRestoring);
            }

            if (mBRestoreEqProgress != null && !mBRestoreEqProgress.isHidden()) {
                FragmentManager fragmentManager = getFragmentManager();
                mBRestoreEqProgress.show(fragmentManager, "BackupRestoreProgressDialog");
            }
        }
    }

	/**
	 * Non-cancelable spinner used by all four operations, rebuilt from its arguments so it
	 * survives re-creation by the fragment manager.
	 */
	public static class BackupRestoreProgressDialog extends DialogFragment {
		
		public static BackupRestoreProgressDialog newInstance(@StringRes int title, @StringRes int message) {
			BackupRestoreProgressDialog fragment = new BackupRestoreProgressDialog();
			Bundle args = new Bundle();
			// These keys must match the ones read in onCreateDialog; a missing bundle leaves the
			// title and message empty.
			args.putInt("titleId", title);
			args.putInt("messageId", message);
			fragment.setArguments(args);
			return fragment;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = "";
			String message = "";
			
			Bundle args = getArguments();
			if (args != null) {
				title = getString(args.getInt("titleId"));
				message = getString(args.getInt("messageId"));
			}
			
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Blocks the Back key through the fragment, and setCanceledOnTouchOutside(false)
			// blocks outside taps, so only code can close the dialog.
			setCancelable(false);
			return dialog;
		}
	}

	/**
	 * Result dialog with a title, a message and an OK button, built from string resource ids
	 * stored in its arguments.
	 */
	public static class CompletionDialogFragment extends DialogFragment {
		
		public static CompletionDialogFragment newInstance(@StringRes int title, @StringRes int message) {
			debugLog("CompletionDialogFragment_newInstance", "titleId[" + title + "] messageId[" + message + "]");

			CompletionDialogFragment fragment = new CompletionDialogFragment();
			Bundle args = new Bundle();
			args.putInt("titleId", title);
			args.putInt("messageId", message);
			fragment.setArguments(args);

			return fragment;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = "";
			String message = "";

			Bundle args = getArguments();
			if (args != null) {
				title = getString(args.getInt("titleId"));
				message = getString(args.getInt("messageId"));
			}

			// Cancelable, and OK has no listener, so either action only closes the dialog and no
			// follow-up runs.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, null);

			return builder.create();
		}
	}

}
