/*
 * Shows albums as group rows and their tracks as child rows in an ExpandableListView, and lets the
 * user start, pause, resume, cancel, delete and play track downloads from those rows. Each row
 * view is inflated fresh, and its buttons and status text are picked by asking the shared download
 * manager which of its lists holds the track's ISRC. Click handlers then call that manager and
 * change the same row's views in place, sometimes followed by a full notifyDataSetChanged. Group
 * rows load their artwork on a thread pool and cache the Drawable by group position. Playing a
 * downloaded track finds its path in MediaStore, builds a MediaItem, and posts a Runnable through
 * the handler that queues the item in the shared player and asks the fragment callback to open the
 * player screen.
 */
package com.obmelio.ru.musicplayer.downloader.onkyomusic;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmelio.DownloaderServiceOMD;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.Utils;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.downloader.config.SaveDirUtility;
import com.obmelio.ru.musicplayer.downloader.onkyomusic.ListFragment.ChildTextData;
import com.obmelio.ru.musicplayer.downloader.onkyomusic.ListFragment.ParentTextData;
import com.obmelio.ru.musicplayer.util.Commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

class MusicExpandableListAdapter extends BaseExpandableListAdapter {

    /** 与えられたパラメータを保持しておくメンバ.*/
    private Handler mHandler;
    /**
     * Holds the waiting, downloading, resume-wait and downloaded lists, all keyed by ISRC, that
     * getChildView reads to choose a row's state. The click handlers in this adapter change those
     * lists through it.
     */
    private LocalObmelioMusicService.MusicDownloadManager mMusicDownloadManager;
    /**
     * Read only by canDownload. When it is null, canDownload skips every network check and returns
     * true.
     */
    private ConnectivityManager mConManager;
    /**
     * Told to open the player after a track has been queued. It may be null, in which case only
     * the player's queue changes.
     */
    private IObmelioMusicDownloaderFragmentChange mFragmentChange;

    /** Applicationから与えられドロップダウンするデータ. */
    private List<ListFragment.ParentTextData> mGroups;
    /**
     * Indexed as [groupPosition][childPosition]. Its outer size also sets getGroupCount, so
     * mGroups needs an entry for every index below that size, because getGroup reads mGroups at
     * the same position.
     */
    private List<List<ListFragment.ChildTextData>> mChildren;

    /** アプリのContext.*/
    private Context mContext = null;

    /**
     * convertItem reads this cursor by column index 0 to 10. Reordering or inserting columns here
     * means changing the indexes in convertItem too.
     */
    private static final String[] kPlaylistContentItemProjection = {
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.TITLE_KEY,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.MIME_TYPE,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.SIZE,
            MediaStore.Audio.AudioColumns.COMPOSER,
            MediaStore.Audio.AudioColumns.YEAR,
    };

    /**
     * コンストラクタ.
     * @param context アプリのContext
     * @param groups アプリのデータ
     * @param children アプリのデータ
     * @param musicDownloadManager ダウンロードマネージャ
     * @param handler 操作用
     * @param fragmentChange Activity共通コールバック
     * @param conManager 接続マネージャ
     */
    MusicExpandableListAdapter(Context context, List<ListFragment.ParentTextData> groups,
                                      List<List<ListFragment.ChildTextData>> children,
                                      LocalObmelioMusicService.MusicDownloadManager musicDownloadManager, Handler handler,
                                      IObmelioMusicDownloaderFragmentChange fragmentChange,
                                      ConnectivityManager conManager)
    {
        // The lists are kept by reference. Edits the owner makes to them show up once the list
        // view next redraws, for example after notifyDataSetChanged.
        mContext = context;
        mGroups = groups;
        mChildren = children;
        mMusicDownloadManager = musicDownloadManager;
        mHandler = handler;
        mFragmentChange = fragmentChange;
        mConManager = conManager;
    }

    /** Drawableのハッシュマップ. */
    private HashMap<String, Drawable> mArtworkDrawableMap = new HashMap<>();

    /** 再生する曲. */
    private MediaItem mMediaItem = null;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Indexes both lists directly, so an out-of-range position throws. onChildClick checks its
        // bounds itself instead of relying on this method.
        return mChildren.get(groupPosition).get(childPosition);
    }

    /**
     * チャイルドアイテムクリック時のリスナー実装のクラスを返すアクセサ.
     * @return チャイルドアイテムのクリックリスナー
     */
    ExpandableListView.OnChildClickListener getChildClickListner() {
        // A new listener is made on each call. It holds no state of its own and reads mChildren
        // only when a click arrives.
        return new LockerListOnChildClickListener();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the child's position inside its group, so children in different groups
        // have equal ids.
        return childPosition;
    }

    /**
     * チャイルドのボタンのクリックイベントをリスンするリスナー.
     */
    private class LockerListOnChildClickListener implements ExpandableListView.OnChildClickListener {
        /**
         * In this callback, position is the group position. Playback is started only for tracks
         * the manager lists as downloaded. Every path returns false, so the list view's default
         * child click handling still runs.
         */
        @Override
        public boolean onChildClick(ExpandableListView listView,
                                    View v, int position, int childPosition, long id)
        {
            // チャイルドアイテムの曲情報を取得する.
            ChildTextData data =  null;
            // Checks both levels before indexing. If the lists shrank after the row was drawn, the
            // click is ignored instead of throwing.
            if (mChildren.size() > position) {
                if (mChildren.get(position).size() > childPosition) {
                    data =  mChildren.get(position).get(childPosition);
                } else {
                    return false;
                }
            } else {
                return false;
            }

            // ISRCのキャッシュデータがあれば再生を行う.
            if (mMusicDownloadManager.ContainsDownloadedList(data.getmISRC())) {
                // 検索をする.
                MediaItem item = null;
                // The names are sanitized the same way as when the download folder is built, so
                // the resulting "albumArtist/albumTitle" folder points at the saved file.
                String albumArtist = SaveDirUtility.replaceillegalString(data.getmAlbumArtist());
                String albumTitle =  SaveDirUtility.replaceillegalString(data.getmAlbumTitle());
                String dirName = albumArtist + File.separator + albumTitle;

                // Builds the saved file's Uri under the manager's root and turns it into a
                // filesystem path. A null path cannot be matched against MediaStore, so the click
                // is dropped.
                Uri selectFile = SaveDirUtility.getSelectFilePathUri(mMusicDownloadManager.getmRootFileAbstract(), dirName, data.getmSaveFileName());
                String p = Commons.getPath(mContext, selectFile);
                if (p == null) {
                    return false;
                }

                // Without a resolver there is no way to query MediaStore, so the click does
                // nothing.
                ContentResolver resolver = mContext.getContentResolver();
                if (resolver == null) {
                    return false;
                }
                // No selection is given, so every external audio entry is returned. The loop below
                // then compares each DATA path against p, and the cost grows with the size of the
                // library.
                Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        kPlaylistContentItemProjection, null, null, null);
                // With an empty cursor, moveToFirst is false and item stays null, which leads to
                // the fallback below.
                if (cursor.moveToFirst()) {
                    do {
                        MediaItem newItem = convertItem(cursor);
                        // Matching is exact string equality on the path, and the first matching
                        // row wins.
                        if (newItem.getString(MediaItemProperty.FilePath).equals(p)) {
                            item = newItem;
                            break;
                        }
                    } while (cursor.moveToNext());
                }
                // The cursor is closed after the scan, whether or not a match was found.
                cursor.close();

                // 再生曲が見つからない場合、MediaItemを自前で生成する.
                if (item == null) {
                    // The fallback item carries only the file path, with no title, artist or
                    // duration, so the player gets just a path to play.
                    item = new MediaItem();
                    item.setString(MediaItemProperty.FilePath, p);
                }
                // Posting defers queueing and opening the player to the handler's thread, after
                // this click callback has returned.
                mHandler.post(startMusicPlayerActivity(item));
            }
            return false;
        }
    }

    /**
     * MediaStoreのカーソルの現在行から曲情報データを生成する.
     * @param c 楽曲格納カーソル
     * @return 曲情報データ
     */
    private MediaItem convertItem(Cursor c) {
        // Indexes 0 to 10 follow kPlaylistContentItemProjection exactly: _ID, TITLE, ARTIST,
        // ALBUM, TITLE_KEY, DURATION, MIME_TYPE, DATA, SIZE, COMPOSER, YEAR.
        long id = c.getLong(0);
        String name = c.getString(1);
        String artistName = c.getString(2);
        String albumTitle = c.getString(3);
        String titleKey = c.getString(4);
        long duration = c.getLong(5);
        String mime = c.getString(6);
        String path = c.getString(7);
        long registeredSize = c.getLong(8);
        String composer = c.getString(9);
        int year = c.getInt(10);

        MediaItem newItem = new MediaItem();

        newItem.setString(MediaItemProperty.ContentTitle, name);
        newItem.setString(MediaItemProperty.ContentTitleSection, titleKey);
        newItem.setString(MediaItemProperty.Alias, name);
        newItem.setString(MediaItemProperty.Artist, artistName);
        newItem.setString(MediaItemProperty.Album, albumTitle);
        // MediaStore gives the duration in milliseconds and it is stored here in whole seconds.
        // For example 245700 / 1000 = 245, because integer division drops the fraction.
        newItem.setLong(MediaItemProperty.Duration, duration / 1000);
        newItem.setString(MediaItemProperty.MimeType, mime);
        newItem.setString(MediaItemProperty.FilePath, path);
        newItem.setLong(MediaItemProperty.FileSize, registeredSize);
        newItem.setString(MediaItemProperty.Composer, composer);
        // The int year is widened to long so it can be stored through setLong.
        newItem.setLong(MediaItemProperty.Year, year);

        // Start and stop times of 0 mark no trimming range. ContentID keeps the MediaStore _ID
        // read from column 0.
        newItem.setLong(MediaItemProperty.StartTime, 0L);
        newItem.setLong(MediaItemProperty.StopTime, 0L);
        newItem.setLong(MediaItemProperty.ContentID, id);

        return newItem;
    }

    /**
     * convertView is ignored, so a new row is inflated on every call. The row first gets the
     * default not-downloaded look. Then a chain of checks, in the order waiting, downloading,
     * resume-wait, downloaded and zero remaining, picks the one button to show. If none of them
     * match, the start button is shown.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent)
    {
        // ドロップダウンのデータを取得.
        ChildTextData data = mChildren.get(groupPosition).get(childPosition);

        // ビューを複製.
        View childInflate = getGenericChildTrackView();
        TextView tmpChildTextView = (TextView)childInflate.findViewById(R.id.child_track_number);
        // The track number text is parsed as an int and reduced modulo 100. For example "1203"
        // becomes 3 and "7" stays 7. Text that is not a number throws NumberFormatException.
        tmpChildTextView.setText(String.valueOf(Integer.parseInt(data.getmTrackNum()) % 100));
        tmpChildTextView = (TextView)childInflate.findViewById(R.id.child_track_title);
        tmpChildTextView.setText(data.getmTrackTitle());
        tmpChildTextView = (TextView)childInflate.findViewById(R.id.child_track_artist);
        tmpChildTextView.setText(data.getmTrackArtist());

        // チャイルドのステータスのTextView.
        TextView childDownloaded = (TextView)childInflate.findViewById(R.id.child_track_downloaded);
        // This default status text is replaced in the waiting, downloading, paused and downloaded
        // branches. The zero-remaining and initial branches keep it.
        childDownloaded.setText(mContext.getText(R.string.ONKMessageNotDownloaded));

        // スタートボタンのステートリスナー.
        Button startDownloadButton = (Button)childInflate.findViewById(R.id.child_track_downloadStart);
        // Each button gets its own StateListDrawable. The pressed drawable is used while the
        // button is held down, and the other drawable otherwise.
        StateListDrawable startButtonStateListDrawable = new StateListDrawable();

        // スタートボタンのイベントリスナーを登録.
        startButtonStateListDrawable.addState(new int[] { android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_158));
        // A negated attribute in a state set matches when that state is absent, so this entry
        // applies whenever the button is not pressed.
        startButtonStateListDrawable.addState(new int[] { -android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_157));
        startDownloadButton.setBackground(startButtonStateListDrawable);
        // The listener keeps only the two positions. It looks the track up in mChildren when
        // clicked, so it acts on whatever data sits at that slot at that moment.
        startDownloadButton.setOnClickListener(new TrackDownloadButtonStartClick(groupPosition, childPosition));

        // 一時停止ボタンのイベントリスナーを登録.
        Button pauseDownloadButton = (Button)childInflate.findViewById(R.id.child_track_downloadPause);
        StateListDrawable pauseButtonStateListDrawable = new StateListDrawable();
        pauseButtonStateListDrawable.addState(new int[] { android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_160));
        pauseButtonStateListDrawable.addState(new int[] { -android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_159));
        pauseDownloadButton.setBackground(pauseButtonStateListDrawable);
        // Pausing is handled by TrackDownloadButtonPauseClick, which tells the manager to pause
        // and switches this row to the resume button.
        pauseDownloadButton.setOnClickListener(new TrackDownloadButtonPauseClick(groupPosition, childPosition));

        // リジュームボタンのイベントリスナーを登録.
        Button resumeDownloadButton = (Button)childInflate.findViewById(R.id.child_track_downloadResume);
        StateListDrawable resumeButtonStateListDrawable = new StateListDrawable();
        resumeButtonStateListDrawable.addState(new int[] { android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_158));
        resumeButtonStateListDrawable.addState(new int[] { -android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_157));
        resumeDownloadButton.setBackground(resumeButtonStateListDrawable);
        // The resume button reuses the start button's drawables but opens a resume-or-cancel popup
        // instead of starting right away.
        resumeDownloadButton.setOnClickListener(new TrackDownloadButtonResumeClick(groupPosition, childPosition));

        // ダウンロード済みボタンのイベントリスナーを登録.
        Button finishedDownloadButton = (Button)childInflate.findViewById(R.id.child_track_downloadFinished);
        StateListDrawable finishedButtonStateListDrawable = new StateListDrawable();
        finishedButtonStateListDrawable.addState(new int[] { android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_162));
        finishedButtonStateListDrawable.addState(new int[] { -android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_161));
        finishedDownloadButton.setBackground(finishedButtonStateListDrawable);
        // The finished button opens a popup for playing or deleting the downloaded file.
        finishedDownloadButton.setOnClickListener(new TrackDownloadButtonDownloadedClick(groupPosition, childPosition));

        // ゼロボタンのイベントリスナーを登録.
        Button noneDownload = (Button)childInflate.findViewById(R.id.child_track_downloadNone);
        StateListDrawable noneButtonStateListDrawable = new StateListDrawable();
        // Both states use the same drawable, so this button shows no pressed feedback.
        noneButtonStateListDrawable.addState(new int[] { android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_170));
        noneButtonStateListDrawable.addState(new int[] { -android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_170));
        noneDownload.setBackground(noneButtonStateListDrawable);
        // This button only explains that no downloads remain. It makes no call to the download
        // manager.
        noneDownload.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.ONKTitleSorry))
                        .setMessage(mContext.getString(R.string.ONKMessageRemainingZero))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });

        // プログレスバーをゲット.
        ProgressBar progressBar = (ProgressBar)childInflate.findViewById(R.id.child_track_progress);
        // Progress and size are hidden by default and shown only when a manager entry for this
        // track has the data.
        progressBar.setVisibility(View.GONE);

        // サイズデータを更新.
        TextView sizeText = (TextView)childInflate.findViewById(R.id.child_track_size);
        sizeText.setVisibility(View.GONE);

        /** 基本の背景. */
        Drawable background = ContextCompat.getDrawable(mContext, R.color.childitem_background);
        // The first matching list decides the row's state, so a track found in the waiting list is
        // drawn as waiting even if another list also holds it.
        if (mMusicDownloadManager.ContaintsDownloadWaitList(data.getmISRC())) {
            // ダウンロード待ちの状況を表す.
            startDownloadButton.setVisibility(View.GONE);
            pauseDownloadButton.setVisibility(View.VISIBLE);
            resumeDownloadButton.setVisibility(View.GONE);
            finishedDownloadButton.setVisibility(View.GONE);
            noneDownload.setVisibility(View.GONE);
            childDownloaded.setText(mContext.getText(R.string.ONKMessageWaiting));

            // ダウンロード待ちのデータを取得する.
            DownloaderServiceOMD.DownloadBaseData waitData = mMusicDownloadManager.GetDownloadWaitList(data.getmISRC());
            // If the manager has no entry, the row keeps the waiting look with no progress. If it
            // has one, the entry is pointed at this newly inflated row, so later progress updates
            // reach the visible view.
            if (waitData != null) {
                // 進捗表示先のViewを設定する.
                waitData.setmView(childInflate);
                // -1 marks a size that is not yet known. Progress is shown only when both the
                // total and the current size are known.
                if (waitData.getmMaxSize() != -1 && waitData.getmNowDownloadSize() != -1) {
                    // ステータス更新.
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(100);
                    // The percentage is computed in float and truncated. For example 3,000,000 of
                    // 12,000,000 bytes gives 0.25 × 100 = 25.
                    progressBar.setProgress((int)(((float)waitData.getmNowDownloadSize() / (float)(waitData.getmMaxSize())) * 100));
                }

                // The size text is shown only when the manager has already formatted one for this
                // entry.
                if (waitData.getmSizeText() != null) {
                    // ステータス更新.
                    sizeText.setVisibility(View.VISIBLE);
                    sizeText.setText(waitData.getmSizeText());
                }
            }
        } else if (mMusicDownloadManager.ContaintsDownloadingList(data.getmISRC())) {
            // すでにダウンロード中のことを表す.
            startDownloadButton.setVisibility(View.GONE);
            // Downloading rows show the same pause button as waiting rows. Only the status text
            // differs.
            pauseDownloadButton.setVisibility(View.VISIBLE);
            resumeDownloadButton.setVisibility(View.GONE);
            finishedDownloadButton.setVisibility(View.GONE);
            noneDownload.setVisibility(View.GONE);
            childDownloaded.setText(mContext.getText(R.string.ONKMessageDownloading));

            // ステータス更新のためデータを取得.
            DownloaderServiceOMD.DownloadingData downloadingData = mMusicDownloadManager.GetDownloadingListData(data.getmISRC());
            // This entry type takes the row through setView rather than setmView. A null entry
            // leaves the row without progress.
            if (downloadingData != null) {
                downloadingData.setView(childInflate);
                if (downloadingData.getmMaxSize() != -1 && downloadingData.getmNowDownloadSize() != -1) {
                    // ステータス更新.
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(100);
                    // Same percentage formula as the waiting branch, for example 6,000,000 of
                    // 8,000,000 bytes gives 75.
                    progressBar.setProgress((int)(((float)downloadingData.getmNowDownloadSize() / (float)(downloadingData.getmMaxSize())) * 100));
                }

                if (downloadingData.getmSizeText() != null) {
                    // ステータス更新.
                    sizeText.setVisibility(View.VISIBLE);
                    sizeText.setText(downloadingData.getmSizeText());
                }
            }
        } else if (mMusicDownloadManager.ContaintsResumeWaitLit(data.getmISRC())) {
            // 一時停止中の状況を表す.
            startDownloadButton.setVisibility(View.GONE);
            // A paused track shows only the resume button, which opens the resume-or-cancel popup.
            pauseDownloadButton.setVisibility(View.GONE);
            resumeDownloadButton.setVisibility(View.VISIBLE);
            finishedDownloadButton.setVisibility(View.GONE);
            noneDownload.setVisibility(View.GONE);
            childDownloaded.setText(mContext.getText(R.string.ONKMessagePause));

            // 一時停止中のデータを取得する.
            DownloaderServiceOMD.DownloadBaseData waitData = mMusicDownloadManager.GetResumeWaitData(data.getmISRC());
            // Unlike the two branches above, this one uses the entry without a null test. It
            // relies on GetResumeWaitData returning an entry whenever ContaintsResumeWaitLit was
            // true for the same ISRC.
            waitData.setmView(childInflate);
            if (waitData.getmMaxSize() != -1 && waitData.getmNowDownloadSize() != -1) {
                // ステータス更新.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                // The percentage keeps the progress that was reached before pausing visible on the
                // paused row.
                progressBar.setProgress((int)(((float)waitData.getmNowDownloadSize() / (float)(waitData.getmMaxSize())) * 100));
            }

            if (waitData.getmSizeText() != null) {
                // ステータス更新.
                sizeText.setVisibility(View.VISIBLE);
                sizeText.setText(waitData.getmSizeText());
            }
        } else if (mMusicDownloadManager.isDownloadedISRC(data.getmISRC(), data.getmAlbumArtist(), data.getmAlbumTitle(), data.getmSaveFileName())) {
            // すでにキャッシュが存在する場合.
            startDownloadButton.setVisibility(View.GONE);
            // The downloaded test uses the album artist, album title and save file name as well as
            // the ISRC. Because it runs before the zero-remaining test, a downloaded track with no
            // downloads left still shows the finished button.
            pauseDownloadButton.setVisibility(View.GONE);
            resumeDownloadButton.setVisibility(View.GONE);
            finishedDownloadButton.setVisibility(View.VISIBLE);
            noneDownload.setVisibility(View.GONE);
            childDownloaded.setText(mContext.getText(R.string.ONKMessageDownloaded));
            // This is the only branch that replaces the row's default background.
            background = ContextCompat.getDrawable(mContext, R.drawable.selector_list_row_purchase_contents_background);
        } else if (mMusicDownloadManager.getRemainingCount(data.getmISRC()) == 0) {
            // ダウンロードの残数がなくなった場合の状況を表す.
            startDownloadButton.setVisibility(View.GONE);
            // No downloads remain for this track, so only the button that opens the explanatory
            // dialog is shown. The status text stays "not downloaded".
            pauseDownloadButton.setVisibility(View.GONE);
            resumeDownloadButton.setVisibility(View.GONE);
            finishedDownloadButton.setVisibility(View.GONE);
            noneDownload.setVisibility(View.VISIBLE);
        } else {
            // 初期状態の見た目.
            startDownloadButton.setVisibility(View.VISIBLE);
            // The initial look applies when the track is in none of the manager's lists, is not
            // downloaded, and has a remaining count other than 0.
            pauseDownloadButton.setVisibility(View.GONE);
            resumeDownloadButton.setVisibility(View.GONE);
            finishedDownloadButton.setVisibility(View.GONE);
            noneDownload.setVisibility(View.GONE);
        }

        // The background is applied after the state chain so the downloaded branch's replacement
        // takes effect.
        childInflate.setBackground(background);
        return childInflate;
    }

    /**
     * ダウンロード済みアイコンが押されたとき.
     */
    private class TrackDownloadButtonDownloadedClick implements View.OnClickListener {
        /**
         * Captures the group and child positions at bind time. The track is looked up again on
         * click.
         */
        TrackDownloadButtonDownloadedClick(int groupPosition, int childPosition) {
            mArg0 = groupPosition;
            mArg1 = childPosition;
        }
        /**
         * Group position of the row this button belongs to.
         */
        int mArg0;
        /**
         * Child position inside that group.
         */
        int mArg1;
        /**
         * The popup is anchored at the clicked button and receives the track data current at click
         * time.
         */
        @Override
        public void onClick(View v) {
            // ポップアップメニューを作成.
            CreateDownloadedPopupMenu(v, mChildren.get(mArg0).get(mArg1));
        }
    }

    /**
     * Opens the resume-or-cancel popup for a paused track, looking the track up by the captured
     * positions when clicked.
     */
    private class TrackDownloadButtonResumeClick implements View.OnClickListener {
        TrackDownloadButtonResumeClick(int groupPosition, int childPosition) {
            mArg0 = groupPosition;
            mArg1 = childPosition;
        }
        int mArg0;
        int mArg1;
        @Override
        public void onClick(View v) {
            // ポップアップメニューを作成.
            CreateResumePopupMenu(v, mChildren.get(mArg0).get(mArg1));
        }
    }

    /**
     * Handles the start button. It checks the network, looks for a partial "Download." file left
     * in the album folder, and warns when few downloads remain. Then it either starts at once or
     * asks whether to resume from the partial file.
     */
    private class TrackDownloadButtonStartClick implements View.OnClickListener {
        /**
         * コンストラクタ.
         * @param groupPosition groupPosition
         * @param childPosition childPosition
         */
        TrackDownloadButtonStartClick(int groupPosition, int childPosition) {
            // The positions are kept rather than the data, so the click acts on the slot's current
            // track.
            mArg0 = groupPosition;
            mArg1 = childPosition;
        }

        /** メンバ.*/
        int mArg0;
        int mArg1;

        /**
         * canDownload may already have shown an error dialog when it returns false, so this method
         * just stops.
         */
        @Override
        public void onClick(View v) {
            // ダウンロードができるか確認する.
            if (!canDownload()){
                // Nothing on the row changes when the network check fails.
                return;
            }

            // データ取得.
            ChildTextData data = mChildren.get(mArg0).get(mArg1);

            // 保存先にすでにファイルがあるか確認する.
            String albumArtist =  SaveDirUtility.replaceillegalString(data.getmAlbumArtist());
            String albumTitle =  SaveDirUtility.replaceillegalString(data.getmAlbumTitle());
            // The artist and title passed here are already sanitized. CheckCacheFile sanitizes the
            // partial file name built from the raw track title.
            Utils.NativeFileAbstract tmpaa = CheckCacheFile(albumArtist, albumTitle, data.getmTrackTitle());

            // アラート表示.
            long remainingCount = mMusicDownloadManager.getRemainingCount(data.getmISRC());
            // Counts of 2 or less, including 0 and 1, bring up the warning first. For example,
            // with 2 remaining the message shows "2". OK then goes through the warning-mode
            // listener, which asks the resume question if a partial file exists. Cancel does
            // nothing.
            if (remainingCount <= 2) {
                // With more than 2 remaining and no partial file, the download starts right away.
                // With a partial file, OK resumes and Cancel deletes the partial file before
                // starting again.
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.ONKTitleWarning))
                        .setMessage(String.format(mContext.getString(R.string.ONKMessageRemainingWarning), String.valueOf(remainingCount)))
                        .setPositiveButton(android.R.string.ok, new TrackDownloadOnClickListner().setParam(true, mArg0, mArg1, v, tmpaa, true))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                // キャッシュの有無で分岐する.
                if (tmpaa == null) {
                    // ダウンロードする.
                    ChangeStartButtonState(v, mArg0, mArg1);
                } else {
                    // リジュームのアラート表示する.
                    new AlertDialog.Builder(mContext)
                            .setTitle(mContext.getString(R.string.ONKTitleAttention))
                            .setMessage(mContext.getString(R.string.ONKMessageDownloadResume))
                            .setPositiveButton(android.R.string.ok, new TrackDownloadOnClickListner().setParam(false, mArg0, mArg1, v, tmpaa, true))
                            .setNegativeButton(android.R.string.cancel, new TrackDownloadOnClickListner().setParam(false, mArg0, mArg1, v, tmpaa, false))
                            .show();
                }
            }
        }
    }

    /**
     * Builds the play/delete popup for a downloaded track. Play does not start playback from the
     * menu callback. It only stores the item in mMediaItem, and the dismiss listener posts
     * playback once the popup has closed.
     */
    private void CreateDownloadedPopupMenu(final View downloadedButtonView, final ChildTextData childTextData) {
        // ポップアップメニュー作成.
        PopupMenu popup = new PopupMenu(mContext, downloadedButtonView);

        // ポップアップメニュー設定.
        MenuInflater inflater = popup.getMenuInflater();
        // Titles are set by index, so the menu resource must list the play item first and the
        // delete item second.
        inflater.inflate(R.menu.popup_download_downloaded, popup.getMenu());
        popup.getMenu().getItem(0).setTitle(mContext.getString(R.string.ONKMessagePlay));
        popup.getMenu().getItem(1).setTitle(mContext.getString(R.string.ONKMessageDelete));

        // リスナを登録.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Clearing the shared field first stops an item stored by an earlier menu from
                // being played when this menu is dismissed.
                mMediaItem = null;
                switch (menuItem.getItemId()) {
                    case R.id.downloaded_play:
                        // ファイルの場所から再生する.
                        if (mMusicDownloadManager.ContainsDownloadedList(childTextData.getmISRC())) {
                            // The file path is resolved the same way as in onChildClick, from the
                            // sanitized album folder and the save file name.
                            String albumArtist = SaveDirUtility.replaceillegalString(childTextData.getmAlbumArtist());
                            String albumTitle = SaveDirUtility.replaceillegalString(childTextData.getmAlbumTitle());
                            String dirName = albumArtist + File.separator + albumTitle;
                            Uri selectFile = SaveDirUtility.getSelectFilePathUri(mMusicDownloadManager.getmRootFileAbstract(), dirName, childTextData.getmSaveFileName());
                            String p = Commons.getPath(mContext, selectFile);
                            // A null path leaves mMediaItem null, so dismissing the popup plays
                            // nothing.
                            if (p != null) {
                                ContentResolver resolver = mContext.getContentResolver();
                                if (resolver == null) {
                                    // Returning false here leaves the menu item unhandled, and the
                                    // dismiss listener then finds nothing to play.
                                    return false;
                                }
                                // Full scan of external audio, comparing each row's DATA path with
                                // p, as in onChildClick.
                                Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        kPlaylistContentItemProjection, null, null, null);

                                MediaItem item = null;
                                if (cursor.moveToFirst()) {
                                    do {
                                        MediaItem newItem = convertItem(cursor);
                                        if (newItem.getString(MediaItemProperty.FilePath).equals(p)) {
                                            item = newItem;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();

                                // 再生曲が見つからない場合、MediaItemを自前で生成する.
                                if (item == null) {
                                    item = new MediaItem();
                                    item.setString(MediaItemProperty.FilePath, p);
                                }
                                // Stored for the dismiss listener below, which posts playback and
                                // clears the field.
                                mMediaItem = item;
                            }
                        }
                        break;
                    // Deletion needs a second confirmation. The row is updated in place after
                    // deletion, without notifyDataSetChanged.
                    case R.id.downloaded_delete:
                        // 削除メッセージを表示する.
                        new AlertDialog.Builder(mContext)
                                .setTitle(mContext.getString(R.string.ONKStringDelete))
                                .setMessage(mContext.getString(R.string.ONKMessageConfirmDeleteContentsFile))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // Runs only on OK. The manager deletes the file first, and
                                    // then the row is switched back to a state that can be
                                    // started.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 削除する.
                                        mMusicDownloadManager.DeleteDownloadedFile(childTextData.getmISRC(),
                                                childTextData.getmAlbumArtist(), childTextData.getmAlbumTitle(),
                                                childTextData.getmSaveFileName());

                                        // ダウンロード済みボタンを非表示にする.
                                        Button finished = (Button)downloadedButtonView.findViewById(R.id.child_track_downloadFinished);
                                        // findViewById on the button returns the button itself
                                        // when its id matches, so this hides the clicked finished
                                        // button.
                                        finished.setVisibility(View.GONE);
                                        // The button's parent is used as the container that holds
                                        // the row's other buttons and status text, so the layout
                                        // has to keep them inside that same parent.
                                        View childInflate = (View)(downloadedButtonView.getParent());
                                        // The remaining count is read after the delete to choose
                                        // between the zero-remaining button and the start button.
                                        if (mMusicDownloadManager.getRemainingCount(childTextData.getmISRC()) == 0) {
                                            Button noneDownload = (Button)childInflate.findViewById(R.id.child_track_downloadNone);
                                            noneDownload.setVisibility(View.VISIBLE);
                                        } else {
                                            Button startDownloadButton = (Button)childInflate.findViewById(R.id.child_track_downloadStart);
                                            startDownloadButton.setVisibility(View.VISIBLE);
                                        }
                                        TextView childDownloaded = (TextView)childInflate.findViewById(R.id.child_track_downloaded);
                                        childDownloaded.setText(mContext.getString(R.string.ONKMessageNotDownloaded));
                                        // Restores the default background, undoing the downloaded
                                        // branch of getChildView.
                                        childInflate.setBackground(ContextCompat.getDrawable(mContext, R.color.childitem_background));
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        break;
                    default:
                        break;
                }
                // Every item, including unknown ids, is reported as handled.
                return true;
            }
        });
        // The popup also dismisses after an item is chosen, so a stored item is posted from here
        // and the field is then cleared to avoid playing it twice.
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (mMediaItem != null) {
                    mHandler.post(startMusicPlayerActivity(mMediaItem));
                    mMediaItem = null;
                }
            }
        });
        popup.show();
    }

    /**
     * Builds the resume/cancel popup for a paused track and updates the row in place according to
     * the choice.
     */
    private void CreateResumePopupMenu(final View resumeButtonView, final ChildTextData childTextData) {
        // ポップアップメニュー作成.
        PopupMenu popup = new PopupMenu(mContext, resumeButtonView);

        // ポップアップメニュー設定.
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_download_resume, popup.getMenu());
        // Titles are set by index, so the menu resource must list resume before cancel.
        popup.getMenu().getItem(0).setTitle(mContext.getString(R.string.ONKMessageResume));
        popup.getMenu().getItem(1).setTitle(mContext.getString(R.string.ONKMessageCancel));

        // リスナを登録.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The resume button's parent is taken as the row container holding the pause,
                // start and status views.
                View childInflate = (View)(resumeButtonView.getParent());
                switch (menuItem.getItemId()) {
                    case R.id.resume_restart:
                        {
                            // ダウンロードができるか確認する.
                            if (!canDownload()){
                                // Without a usable network the row stays paused and nothing is
                                // sent to the manager.
                                break;
                            }

                            // リスタートする場合.
                            Button resumeDownloadButton = (Button)resumeButtonView.findViewById(R.id.child_track_downloadResume);
                            // The buttons are swapped from resume to pause before the manager
                            // call, so the row looks active right away.
                            resumeDownloadButton.setVisibility(View.GONE);

                            // 停止ボタン表示.
                            Button pauseDownloadButton = (Button)childInflate.findViewById(R.id.child_track_downloadPause);
                            pauseDownloadButton.setVisibility(View.VISIBLE);

                            // リスタートする.
                            mMusicDownloadManager.ResumeStart(childTextData.getmISRC());

                            // ステータステキストを設定する.
                            TextView childDownloaded = (TextView)childInflate.findViewById(R.id.child_track_downloaded);
                            // The status text is chosen after ResumeStart from whichever list now
                            // holds the track. If it is in neither list, the text stays "paused".
                            if (mMusicDownloadManager.ContaintsDownloadWaitList(childTextData.getmISRC())) {
                                // ステータステキストを設定する.
                                childDownloaded.setText(mContext.getString(R.string.ONKMessageWaiting));
                            } else if (mMusicDownloadManager.ContaintsDownloadingList(childTextData.getmISRC())) {
                                // ステータステキストを設定する.
                                childDownloaded.setText(mContext.getString(R.string.ONKMessageDownloading));
                            }
                        }
                        break;
                    case R.id.resume_cancel:
                        {
                            // リストに登録されているデータを削除する.
                            Button resumeDownload = (Button)resumeButtonView.findViewById(R.id.child_track_downloadResume);
                            // Cancel drops the track from the manager's lists, and the row then
                            // returns to a start or zero-remaining state.
                            resumeDownload.setVisibility(View.GONE);
                            mMusicDownloadManager.ResumeCancel(childTextData.getmISRC());

                            // The remaining count decides which button replaces resume. 0 shows
                            // the zero-remaining button and any other value shows start.
                            if (mMusicDownloadManager.getRemainingCount(childTextData.getmISRC()) == 0) {
                                // 残数0表示.
                                Button noneDownload = (Button)childInflate.findViewById(R.id.child_track_downloadNone);
                                noneDownload.setVisibility(View.VISIBLE);
                            } else {
                                // ダウンロード開始ボタン表示.
                                Button startDownloadButton = (Button)childInflate.findViewById(R.id.child_track_downloadStart);
                                startDownloadButton.setVisibility(View.VISIBLE);
                            }

                            // プログレスバーを非表示にする.
                            ProgressBar progressBar = (ProgressBar)childInflate.findViewById(R.id.child_track_progress);
                            // Progress is reset to 0 before hiding, so no old percentage shows if
                            // the bar becomes visible again.
                            progressBar.setMax(0);
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.GONE);

                            // サイズデータを更新.
                            TextView sizeText = (TextView)childInflate.findViewById(R.id.child_track_size);
                            // The size text is cleared as well as hidden, and the status returns
                            // to "not downloaded".
                            sizeText.setText("");
                            sizeText.setVisibility(View.GONE);

                            // ステータステキストを設定する.
                            TextView childDownloaded = (TextView)childInflate.findViewById(R.id.child_track_downloaded);
                            childDownloaded.setText(mContext.getString(R.string.ONKMessageNotDownloaded));
                        }
                        break;
                    default:
                        break;
                }
                // Both menu items and the default case report the click as handled.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Handles the pause button. It switches the row to the resume button, tells the manager to
     * pause, and redraws every row when the manager reports that the download queue changed.
     */
    private class TrackDownloadButtonPauseClick implements View.OnClickListener {
        int mArg0;
        int mArg1;

        TrackDownloadButtonPauseClick(int groupPosition, int childPosition) {
            mArg0 = groupPosition;
            mArg1 = childPosition;
        }

        @Override
        public void onClick(View v) {
            // 停止ボタンを非表示にする.
            Button pauseDownload = (Button)v.findViewById(R.id.child_track_downloadPause);
            // findViewById on the clicked view returns the pause button itself, which is then
            // hidden.
            pauseDownload.setVisibility(View.GONE);

            // リジュームボタンを表示.
            View childInflate = (View)(v.getParent());
            // The resume button is found through the parent container because it sits beside the
            // pause button, not inside it.
            Button resumeDownloadButton = (Button)childInflate.findViewById(R.id.child_track_downloadResume);
            resumeDownloadButton.setVisibility(View.VISIBLE);

            // データ取得.
            ChildTextData data = mChildren.get(mArg0).get(mArg1);

            // 一時停止する指示を出す.
            mMusicDownloadManager.PauseDownload(data.getmISRC());

            // ステータステキストを設定する.
            TextView childDownloaded = (TextView)childInflate.findViewById(R.id.child_track_downloaded);
            // The status text changes before the manager is asked to continue with other queued
            // downloads.
            childDownloaded.setText(mContext.getString(R.string.ONKMessagePause));

            // ダウンロードを開始する.
            if (mMusicDownloadManager.StartMusicDownload()) {
                // A true return from StartMusicDownload triggers a full redraw, so every visible
                // row is rebuilt from the manager's lists. A false return leaves only the in-place
                // changes made above.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Dialog button listener used by the start flow. With no partial file it just starts. In
     * warning mode it asks the resume question. Otherwise OK starts without touching the partial
     * file and Cancel deletes the partial file first.
     */
    private class TrackDownloadOnClickListner implements DialogInterface.OnClickListener {
        /**
         * True only for the OK button of the low-remaining warning.
         */
        boolean mWarningMode;
        int mArg0;
        int mArg1;
        View mView;
        /**
         * The partial download file found in the album folder, or null when there is none.
         */
        Utils.NativeFileAbstract mFileAbstract;
        /**
         * True when this listener is attached to the OK button, false for Cancel.
         */
        boolean mPositive;

        /**
         * Returns this so each listener can be made and configured inline inside an
         * AlertDialog.Builder call.
         */
        private TrackDownloadOnClickListner setParam(boolean warningMode, int groupPosition, int childPosition, View resumeButtomView,
                                                     Utils.NativeFileAbstract cacheFile, boolean positive) {
            mWarningMode = warningMode;
            mArg0 = groupPosition;
            mArg1 = childPosition;
            mView = resumeButtomView;
            mFileAbstract = cacheFile;
            mPositive = positive;

            return this;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Without a partial file there is nothing to resume or delete, so any button using
            // this listener just starts the download.
            if (mFileAbstract == null) {
                ChangeStartButtonState(mView, mArg0, mArg1);
                return;
            }
            // After the warning's OK, the resume question is asked next through two new listeners
            // with warning mode off. The positive branch starts and keeps the partial file, and
            // the last branch deletes it before starting.
            if (mWarningMode) {
                // リジュームのアラート表示する.
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.ONKTitleAttention))
                        .setMessage(mContext.getString(R.string.ONKMessageDownloadResume))
                        .setPositiveButton(android.R.string.ok, new TrackDownloadOnClickListner().setParam(false, mArg0, mArg1, mView, mFileAbstract, true))
                        .setNegativeButton(android.R.string.cancel, new TrackDownloadOnClickListner().setParam(false, mArg0, mArg1, mView, mFileAbstract, false))
                        .show();
            } else if (mPositive) {
                // ダウンロードする.
                ChangeStartButtonState(mView, mArg0, mArg1);
            } else {
                // ファイルのパス解決し、削除する.
                mFileAbstract.delete();
                // The reference is dropped after deletion so this listener no longer points at the
                // removed file.
                mFileAbstract = null;

                // ダウンロードする.
                ChangeStartButtonState(mView, mArg0, mArg1);
            }
        }
    }

    /**
     * Switches a row from start to pause and registers the track with the manager, passing the row
     * container so the manager can update that row's views. The status text is then set from the
     * list the track ended up in.
     */
    private void ChangeStartButtonState(final View targetView, int groupPosition, int childPosition) {
        // スタートボタンを非表示とする.
        Button startDownloadButton = (Button)targetView.findViewById(R.id.child_track_downloadStart);
        // targetView is the clicked start button, so findViewById returns that button itself.
        startDownloadButton.setVisibility(View.GONE);

        // 一時停止ボタンを表示とする.
        View childInflate = (View)(targetView.getParent());
        // The pause button is found through the parent container that holds both buttons.
        Button pauseDownloadButton = (Button)childInflate.findViewById(R.id.child_track_downloadPause);
        pauseDownloadButton.setVisibility(View.VISIBLE);

        // データ取得.
        ChildTextData data = mChildren.get(groupPosition).get(childPosition);

        // ダウンロードリストに登録する.
        mMusicDownloadManager.AddTrackDownloadList(
                data.getmISRC(),
                data.getmDownloadUrl(),
                childInflate,
                data.getmTrackTitle(),
                data.getmAlbumTitle(),
                data.getmAlbumArtist(),
                data.getmTrackNum(),
                data.getmSaveFileName()
        );

        // ステータステキストを設定する.
        TextView childDownloaded = (TextView)childInflate.findViewById(R.id.child_track_downloaded);
        // The status is read after AddTrackDownloadList. If the track is in neither the waiting
        // nor the downloading list, the text is left unchanged.
        if (mMusicDownloadManager.ContaintsDownloadWaitList(data.getmISRC())) {
            // ステータステキストを設定する.
            childDownloaded.setText(mContext.getString(R.string.ONKMessageWaiting));
        } else if (mMusicDownloadManager.ContaintsDownloadingList(data.getmISRC())) {
            // ステータステキストを設定する.
            childDownloaded.setText(mContext.getString(R.string.ONKMessageDownloading));
        }
    }

    /**
     * 保存先にダウンロード途中のファイルがあるか確認する.
     * @param albumArtist アルバムアーティスト
     * @param albumTitle アルバムタイトル
     * @param trackTitle トラックタイトル
     * @return 見つかったファイル. 無い場合はnull
     */
    private Utils.NativeFileAbstract CheckCacheFile(String albumArtist, String albumTitle, String trackTitle) {
        // Looks for a partial file named "Download." followed by the track title, sanitized, in
        // the album folder. For example the title "Intro" gives "Download.Intro" before
        // sanitizing. Returns null when the folder or the file is missing.
        Utils.NativeFileAbstract folderFile = SaveDirUtility.folderExists(mMusicDownloadManager.getmRootFileAbstract(),
                albumArtist + File.separator + albumTitle);
        if (folderFile == null) {
            return null;
        }
        // Only the file name is sanitized here. The folder names come in already sanitized from
        // the caller.
        return SaveDirUtility.fileExists(folderFile, SaveDirUtility.replaceillegalString("Download." + trackTitle));
    }

    /**
     * All Download.
     */
    private class AllDownloadButtonStartClick implements View.OnClickListener {
        /**
         * childOpen is the group's expanded state at the time the row was drawn, and it decides
         * whether album actions redraw the list right away.
         */
        AllDownloadButtonStartClick(int groupPosition, boolean childOpen) {
            mArg0 = groupPosition;
            mChildOpen = childOpen;
        }

        /**
         * True when the group was expanded as the row was bound.
         */
        private boolean mChildOpen;
        /**
         * Group position used to fetch the album data when clicked.
         */
        private int mArg0;

        @Override
        public void onClick(View v) {
            // データを取得する.
            ParentTextData groupData = (ParentTextData)getGroup(mArg0);
            // The album data is fetched when clicked, so the popup acts on the group that is in
            // that slot at that moment.
            CreateAllDownloadPopupMenu(mChildOpen, v, groupData);
        }
    }

    /**
     * Builds the album-wide popup with download-all, pause-all, cancel-all and delete-all. An
     * expanded group, or a true result from the manager after pause or cancel, causes a full
     * redraw.
     */
    private void CreateAllDownloadPopupMenu(final boolean childOpen, final View allDwonloadButtonView, final ParentTextData parentTextData)
    {
        // ポップアップメニュー作成.
        final PopupMenu popup = new PopupMenu(mContext, allDwonloadButtonView);

        // ポップアップメニュー設定.
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_all_download, popup.getMenu());
        // Titles are set by index 0 to 3, so the menu resource's items must follow this order.
        popup.getMenu().getItem(0).setTitle(mContext.getString(R.string.ONKMessageAllDownload));
        popup.getMenu().getItem(1).setTitle(mContext.getString(R.string.ONKMessageAllPause));
        popup.getMenu().getItem(2).setTitle(mContext.getString(R.string.ONKMessageAllCancel));
        popup.getMenu().getItem(3).setTitle(mContext.getString(R.string.ONKMessageAllDelete));

        // リスナを登録.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Set when pausing or cancelling leads StartMusicDownload to report a change.
                boolean isChange = false;
                switch (menuItem.getItemId()) {
                    // Download-all checks the network, then looks for any partial file in the
                    // album folder before deciding whether to ask the resume question.
                    case R.id.all_dwonload_start: {
                        // ダウンロードができるか確認する.
                        if (!canDownload()) {
                            // Breaking out still reaches the redraw check at the end of this
                            // callback.
                            break;
                        }

                        // アルバムディレクトリを確認する.
                        String albumArtist = SaveDirUtility.replaceillegalString(parentTextData.getmAlbumArtist());
                        String albumTitle =  SaveDirUtility.replaceillegalString(parentTextData.getmAlbumTitle());
                        // The folder name uses sanitized names, matching CheckCacheFile and the
                        // single-track start flow.
                        String dirName = albumArtist + File.separator + albumTitle;
                        Utils.NativeFileAbstract folderFile = SaveDirUtility.folderExists(mMusicDownloadManager.getmRootFileAbstract(), dirName);
                        // No album folder means no partial files can exist, so every track is
                        // queued directly.
                        if (folderFile == null) {
                            // 単純に保存を開始する.
                            mMusicDownloadManager.AllDownloadStart(parentTextData.getmDownloadDataList(), parentTextData.getmAlbumTitle(),
                                    parentTextData.getmAlbumArtist());
                        } else {
                            // フォルダの中にいずれかのファイルが存在するか検査する.
                            int findIndex = 0;
                            boolean find = false;
                            // Element 2 of each download entry supplies the name after
                            // "Download.". The scan stops at the first partial file found.
                            for (findIndex = 0; findIndex < parentTextData.getmDownloadDataList().size(); findIndex++) {
                                String fileName = SaveDirUtility.replaceillegalString(
                                        "Download." + parentTextData.getmDownloadDataList().get(findIndex).get(2));
                                Utils.NativeFileAbstract oldFile = SaveDirUtility.fileExists(folderFile, fileName);
                                if (oldFile != null) {
                                    find = true;
                                    break;
                                }
                            }

                            // 見つからない場合.
                            if (!find) {
                                // 単純に保存を開始する.
                                mMusicDownloadManager.AllDownloadStart(parentTextData.getmDownloadDataList(), parentTextData.getmAlbumTitle(), parentTextData.getmAlbumArtist());
                            } else {
                                // Captured as final so the Cancel listener can search the same
                                // folder again.
                                final Utils.NativeFileAbstract mFileAbstract = folderFile;
                                // OK resumes every track and keeps the partial files. Cancel
                                // deletes every partial file in the album before queueing all
                                // tracks again.
                                new AlertDialog.Builder(mContext)
                                        .setTitle(mContext.getString(R.string.ONKTitleAttention))
                                        .setMessage(mContext.getString(R.string.ONKMessageDownloadResume))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Runs when the dialog is answered, later than the
                                                // redraw at the end of the menu callback, so it
                                                // redraws again when the group is expanded.
                                                mMusicDownloadManager.AllDownloadStart(parentTextData.getmDownloadDataList(), parentTextData.getmAlbumTitle(), parentTextData.getmAlbumArtist());
                                                if (childOpen) {
                                                    notifyDataSetChanged();
                                                }
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // ファイルのパス解決し、削除する.
                                                for (int mFindIndex = 0; mFindIndex < parentTextData.getmDownloadDataList().size(); mFindIndex++) {
                                                    String fileName = SaveDirUtility.replaceillegalString(
                                                            "Download." + parentTextData.getmDownloadDataList().get(mFindIndex).get(2));
                                                    Utils.NativeFileAbstract oldFile = SaveDirUtility.fileExists(mFileAbstract, fileName);
                                                    if (oldFile != null) {
                                                        oldFile.delete();
                                                    }
                                                }

                                                // 単純に保存を開始する.
                                                mMusicDownloadManager.AllDownloadStart(parentTextData.getmDownloadDataList(), parentTextData.getmAlbumTitle(), parentTextData.getmAlbumArtist());
                                                if (childOpen) {
                                                    notifyDataSetChanged();
                                                }
                                            }
                                        })
                                        .show();
                            }
                        }
                        break;
                    }
                    // Pausing every track may free a download slot, and StartMusicDownload then
                    // reports whether anything changed.
                    case R.id.all_download_pause:
                        mMusicDownloadManager.AllDownloadPause(parentTextData.getmDownloadDataList());
                        if (mMusicDownloadManager.StartMusicDownload()) {
                            isChange = true;
                        }
                        break;
                    case R.id.all_download_cancel:
                        // Cancelling is followed by the same StartMusicDownload check, which
                        // decides whether to redraw even when the group is collapsed.
                        mMusicDownloadManager.AllDownloadCancel(parentTextData.getmDownloadDataList());
                        if (mMusicDownloadManager.StartMusicDownload()) {
                            isChange = true;
                        }
                        break;
                    // Deleting the album needs confirmation. Inside the dialog, the tracks are
                    // first taken out of the download lists and only then are their files deleted.
                    case R.id.all_download_delete:
                        new AlertDialog.Builder(mContext)
                            .setTitle(mContext.getString(R.string.ONKStringDelete))
                            .setMessage(mContext.getString(R.string.ONKMessageConfirmDeleteAllAlbumContentsFile))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // まずダウンロードリストから条件に合致するものをなくす.
                                    mMusicDownloadManager.AllDownloadCancel(parentTextData.getmDownloadDataList());
                                    // Redraws when the manager reports a change or the group is
                                    // expanded. This happens before AllDownloadDelete runs.
                                    if (mMusicDownloadManager.StartMusicDownload() || childOpen) {
                                        notifyDataSetChanged();
                                    }

                                    // 次にファイルの削除を試みる.
                                    mMusicDownloadManager.AllDownloadDelete(parentTextData.getmDownloadDataList(), parentTextData.getmAlbumArtist(), parentTextData.getmAlbumTitle());
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                        break;
                    default:
                        break;
                }

                // For download-all and delete-all, this redraw runs before the user answers the
                // dialog, and the dialog listeners redraw again afterwards.
                if (childOpen || isChange) {
                    notifyDataSetChanged();
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws for a group position outside mChildren.
        return mChildren.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Reads mGroups at the same position that mChildren uses for the group's tracks.
        return mGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The group count comes from mChildren, not mGroups.
        return mChildren.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is its position.
        return groupPosition;
    }

    /**
     * A new group row is inflated on each call. Artwork comes from the cache or from a background
     * task, and the download-all button remembers whether the group is expanded.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // ビューを複製.
        View groupInflate = getGenericParentView();

        // セットするドロップダウンデータを取得.
        ParentTextData tmpData = (ParentTextData)getGroup(groupPosition);

        // アートワークのキャッシュキー.
        String mapLinkUrl = String.valueOf(groupPosition);
        // The cache key is the group position as text, for example group 3 uses "3". On a hit the
        // image is set directly and no task or progress bar is started.
        if ((mArtworkDrawableMap != null) && mArtworkDrawableMap.containsKey(mapLinkUrl)) {
            // すでに取得ずみのデータの場合.保存済みDrawableから検索する.
            ((ImageView)groupInflate.findViewById(R.id.parent_artwork)).setImageDrawable(mArtworkDrawableMap.get(mapLinkUrl));
        } else {
        // まだこのドロップダウンのアートワークを取得していなかった場合.
        // AsyncTaskを使って。非同期で取得し、設定する.
            ProgressBar progress = (ProgressBar)groupInflate.findViewById(R.id.parent_progress);
            // On a miss, each call for that group starts another task until one succeeds, because
            // the key is stored only in onPostExecute.
            progress.setVisibility(View.VISIBLE);
            // The thread pool executor lets the artwork of several groups load at the same time
            // instead of one after another.
            new GetArtworkAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArtworkAsyncArgs(
                    tmpData.getmArtworkUrl(),
                    progress,
                    groupPosition,
                    (ImageView)groupInflate.findViewById(R.id.parent_artwork)));
        }

        // アーティスト名と、アルバムタイトルを設定する.
        TextView tmpTextView = (TextView)groupInflate.findViewById(R.id.parent_albumTitle);
        // The album title, artist, format and track count are copied as text from the group data.
        tmpTextView.setText(tmpData.getmAlbumTitle());
        tmpTextView = (TextView)groupInflate.findViewById(R.id.parent_albumArtist);
        tmpTextView.setText(tmpData.getmAlbumArtist());
        tmpTextView = (TextView)groupInflate.findViewById(R.id.parent_albumFormat);
        tmpTextView.setText(tmpData.getmFileFormat());
        tmpTextView = (TextView)groupInflate.findViewById(R.id.parent_albumTrackNum);
        tmpTextView.setText(tmpData.getmTrackNum());

        // オープンクローズイメージビューを設定する.
        ImageView closeView = (ImageView)groupInflate.findViewById(R.id.parent_OpenCloseImageView);
        // The open/close icon follows the expanded state passed in by the list view.
        if (isExpanded) {
            closeView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_179));
        } else {
            closeView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_177));
        }

        // ドロップダウンに表示されているボタンを設定する.
        Button allDownloadButton = (Button)groupInflate.findViewById(R.id.parent_allDownloadStart);

        // ボタンの押下状態ごとの背景を設定する.
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Pressed and unpressed drawables for the download-all button, selected as in the child
        // rows.
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_152));
        stateListDrawable.addState(new int[] { -android.R.attr.state_pressed },
                ContextCompat.getDrawable(mContext, R.drawable.hfp17_pio_p_151));
        // The button listener is attached right after this, with the group position and the
        // expanded flag captured.
        allDownloadButton.setBackground(stateListDrawable);

        // ドロップダウン状態リスナを登録.
        allDownloadButton.setOnClickListener(new AllDownloadButtonStartClick(groupPosition, isExpanded));

        // The returned row is not kept anywhere, so the next call builds a new one.
        return groupInflate;
    }

    @Override
    public boolean hasStableIds() {
        // Reports stable ids while both group and child ids are positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be selected, which lets onChildClick receive clicks on track rows.
        return true;
    }

    /** ドロップダウンに表示するアートワークをURLから取得し、設定するAsyncTask.*/
    private class GetArtworkAsync extends
            AsyncTask<ArtworkAsyncArgs, Void, Drawable> {

        /**
         * Only args[0] is used. Its progress bar, position and image view are copied into fields
         * so onPostExecute can use them on the UI thread.
         */
        @Override
        protected Drawable doInBackground(ArtworkAsyncArgs... args) {
            Drawable tmpDrawable = null;
            //URLからBitmapデータを取得する.
            progressBar = args[0].getmProgress();
            argCount = args[0].getmArgsCount();
            imageView = args[0].getmImageView();
            try {
                // A malformed URL or a failed connection or read ends in the IOException handler,
                // and the task then returns null.
                URL url = new URL(args[0].getmUrl());
                InputStream inputStream = url.openConnection().getInputStream();
                // createFromStream returns null when the data cannot be decoded as an image.
                tmpDrawable = Drawable.createFromStream(inputStream, "");
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null result leaves the progress bar spinning and the cache empty.
            return tmpDrawable;
        }

        /**
         * Runs on the UI thread. The progress bar is hidden, the image set and the cache filled
         * only when a Drawable was produced and the progress bar reference exists.
         */
        @Override
        protected void onPostExecute(Drawable result) {
            // プログレスバーを非表示にする.
            if ((result != null) && (progressBar != null)) {
                progressBar.setVisibility(View.GONE);

                // アートワークを設定する.
                if (imageView != null) {
                    // 結果をイメージビューに設定する.
                    imageView.setImageDrawable(result);
                }

                // ArtworkDrawableをマップに保存する.
                if (mArtworkDrawableMap != null) {
                    // Uses the same position-as-text key that getGroupView looks up, so later
                    // redraws of this group skip the download.
                    mArtworkDrawableMap.put(String.valueOf(argCount), result);
                }
            }
        }

        /**
         * Copied from the argument in doInBackground and read in onPostExecute.
         */
        private ProgressBar progressBar;
        /**
         * Group position, used as the cache key.
         */
        private int argCount;
        /**
         * The image view of the row that started the task. It may no longer be shown by the time
         * the result arrives.
         */
        private ImageView imageView;
    }

    /** 非同期処理のための引数をまとめたクラス. */
    class ArtworkAsyncArgs {
        /**
         * Groups the artwork URL, the progress bar, the group position and the target image view
         * into one AsyncTask parameter.
         */
        ArtworkAsyncArgs(String url, ProgressBar progress, int count, ImageView imageView) {
            mUrl = url;
            mProgress = progress;
            mArgsCount = count;
            mImageView = imageView;
        }
        String mUrl;
        ProgressBar mProgress;
        int mArgsCount;
        ImageView mImageView;

        String getmUrl() {
            return mUrl;
        }
        ProgressBar getmProgress() {
            return mProgress;
        }
        int getmArgsCount() {
            return mArgsCount;
        }
        ImageView getmImageView() {
            return mImageView;
        }
    }

    /**
     * ドロップダウンのレイアウトを取得する.
     * @return View
     */
    private View getGenericParentView()
    {
        // Inflated without a parent, so the list view's own layout parameters apply when it adds
        // the row.
        return View.inflate(mContext, R.layout.layout_locker_parent, null);
    }

    /**
     * チャイルドアイテムのレイアウトを取得する.
     * @return View
     */
    private View getGenericChildTrackView() {
        // A new child row each call. getChildView sets every field and button on it.
        return View.inflate(mContext, R.layout.layout_locker_child, null);
    }

    /**
     * Returns true when there is no connectivity manager or Wi-Fi is connected. When Wi-Fi is down
     * and the Wi-Fi-only setting is on, it shows an error and returns false. Otherwise it returns
     * true only if mobile data is connected, and shows a not-connected error if it is not.
     */
    private boolean canDownload() {
        boolean ret = true;
        if (mConManager != null) {
            // UNKNOWN stands in when there is no Wi-Fi info, which counts as not connected.
            NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
            NetworkInfo wifi = mConManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null) {
                wifiState = wifi.getState();
            }

            // The Wi-Fi-only setting is read from the shared settings on each call, so a change
            // takes effect on the next action.
            boolean downloadOnlyOverWiFi = SettingManager.getSharedManager().getOMDDownloadOnlyOverWifi();
            boolean canDownlod = (wifiState == NetworkInfo.State.CONNECTED);
            // Only this case reports the Wi-Fi-only error. Every other failure reports not
            // connected.
            if (!canDownlod && downloadOnlyOverWiFi) {
                showAlertDialog(mContext.getString(R.string.ONKTitleDownloadError), mContext.getString(R.string.ONKMessageDownloadOverWifiOnly));
                ret = false;
            } else {
                if (!canDownlod) {
                    NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;
                    if (!downloadOnlyOverWiFi) {
                        // The mobile network is consulted only when Wi-Fi is not connected.
                        NetworkInfo mobileNetwork = mConManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if (mobileNetwork != null) {
                            networkState  = mobileNetwork.getState();
                        }
                        if (networkState ==  NetworkInfo.State.CONNECTED) {
                            canDownlod = true;
                        } else {
                            showAlertDialog(mContext.getString(R.string.ONKTitleDownloadError), mContext.getString(R.string.ONKMessageDownloadNotConnected));
                        }
                    }
                }
                // In this branch the result is true when Wi-Fi or mobile data is connected.
                ret = canDownlod;
            }
        }

        return ret;
    }

    /**
     * Shows a simple dialog whose OK button only dismisses it.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setTitle(title);
        ad.setMessage(message);
        ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // none
            }
        });

        AlertDialog dlg = ad.create();
        dlg.show();
    }

    /**
     * Queues an item in the shared player. If the current queue has items, the item is inserted
     * right after the current track and the player skips to it. Otherwise a one-item playlist is
     * set and played from index 0. For example, with current track 4 in a 10-item queue, the item
     * becomes index 5 and playback skips to 5.
     */
    private void addMediaItemList(final MediaItem item) {
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        // Without a shared player nothing is queued. startMusicPlayerActivity still asks for the
        // player screen.
        if (player == null) {
            return;
        }

        MediaItemList itemList = new MediaItemList();
        itemList.addItem(item);
        MediaItemList currentItemList = player.getCurrentQueue();
        if (currentItemList != null) {
            MediaItemList list = currentItemList;
            // The queue length is narrowed to int. Zero is treated the same as having no queue.
            int mediaItemCount = (int) list.getLength();
            if (mediaItemCount > 0) {
                list.insertItemToNext(item);
                // The current track index is read under a read lock, and the lock is released in
                // finally even if the read throws.
                list.rdLock();
                int currentTrack = 0;
                try {
                    currentTrack = (int)list.getCurrentTrack();
                } finally {
                    list.unlock();
                }

                // The insertion went right after the current track, so current plus one is the new
                // item.
                player.skipTo(currentTrack + 1);
            } else {
                // An empty queue is replaced by the one-item list and played from its first entry.
                player.setPlaylist(itemList, 0);
                player.play();
            }
        } else {
            player.setPlaylist(itemList, 0);
            player.play();
        }
    }

    /**
     * Returns work for the handler. It does nothing for a null item. Otherwise it queues the item
     * first and then asks the fragment callback to open the player.
     */
    private Runnable startMusicPlayerActivity(final MediaItem item) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (item != null) {
                    addMediaItemList(item);
                    // The item is queued even when there is no callback. Only opening the player
                    // screen is skipped.
                    if (mFragmentChange != null) {
                        mFragmentChange.startPlayerActivity();
                    }
                }
            }
        };
        return r;
    }
}
