/*
 * Runs a bound service in the same process that downloads purchased music tracks one at a time and
 * shows an ongoing notification while they download. Its MusicDownloadManager works on three
 * collections obtained from DownloaderServiceOMD: a wait list of ISRC/data pairs in arrival order,
 * a map of paused items, and a map holding the active download. Adding a track queues it and calls
 * StartMusicDownload, which moves the head of the queue into the active map and runs a
 * MusicDownloadAsync task. That task streams bytes into a resumable "Download.<title>" temp file,
 * renames it, and registers it with the music library and media scanner; on success it starts the
 * next queued item. Remaining-count and ISRC-to-ID maps built from locker release data decide
 * which tracks a batch start queues and supply the IDs for each download request.
 */
package com.obmelio.ru.musicplayer.downloader.onkyomusic;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmelio.DownloaderServiceOMD;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.MediaItemList;
import com.obmelio.Utils;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.downloader.config.SaveDirUtility;
import com.obmelio.ru.musicplayer.util.Commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import uk.co.braratra.android.sdk.api.object.SDILocker;
import uk.co.braratra.android.sdk.api.request.locker.SDILockerRequest;

/**
 * Holds the notification manager for download notifications and the current MusicDownloadManager;
 * the binder hands this instance to clients running in the same process.
 */
public class LocalObmelioMusicService extends Service {
    /**
     * Every onBind returns this one binder, so all bound clients reach the same service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Row adapter that is refreshed when a next download starts and when an error pauses the
     * queue; it is set through setmAdapter and used without a null check.
     */
    private MusicExpandableListAdapter mAdapter;

    /**
     * Used as the notification channel ID on API 26 and later, both when the channel is created
     * and when the notification builder is constructed.
     */
    public static final String DOWNLOAD_NOTIFICATION_ID = "LocalObmelioMusicService_Id";
    
    /**
     * 通知マネージャー
     */
    private NotificationManager mNotificationManager = null;
    /**
     * 通知のタスク数
     */
    private int mTaskCount = 0;
    /**
     * Replaced each time createMusicDownloadManager runs; getmMusicDownloadManager returns null
     * until that first call.
     */
    public MusicDownloadManager mMusicDownloadManager = null;


    /**
     * 通知チャンネルを作成する.
     */
    @TargetApi(26)
    private void createDownloadNotificationChannel() {
        // If the channel already exists, its name is refreshed from the current string resource
        // and the channel is registered again, which updates the name shown to the user. Otherwise
        // a low-importance channel is created, so download notifications make no sound.
        String channelName = getString(R.string.ONKDownloaderServiceNotificationChannelName);
        NotificationChannel notificationChannel =
                mNotificationManager.getNotificationChannel(DOWNLOAD_NOTIFICATION_ID);
        if (notificationChannel == null) {
            NotificationChannel channel =
                    new NotificationChannel(DOWNLOAD_NOTIFICATION_ID,
                            channelName, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        } else {
            notificationChannel.setName(channelName);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * ダウンロード中の通知を作成する.
     *
     * @param aText 通知のタイトル
     * @return 通知（タイトルがnullの場合はnull）
     */
    private Notification getDownloadingNotification(String aText) {
        Notification notification;
        // A null title yields a null notification, which notificationNotify ignores, so nothing is
        // posted for that track.
        if(aText == null) return null;
        String text = getString(R.string.ONKMessageNowDownloading);
        Bitmap largeIcon = null;
        // An out-of-memory error while decoding is swallowed, and the notification is then built
        // without a large icon.
        try {
            largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
        } catch (OutOfMemoryError err) {
        }
        // Both branches build the same indeterminate, ongoing notification that cannot be
        // dismissed; only API 26 and later need the constructor that takes the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, DOWNLOAD_NOTIFICATION_ID)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_statusbar_dl, 4)
                    .setContentTitle(aText)
                    .setContentText(text)
                    .setProgress(0, 0, true)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_statusbar_dl, 4)
                    .setContentTitle(aText)
                    .setContentText(text)
                    .setProgress(0, 0, true)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .build();
        }
       return notification;
    }

    /**
     * 通知をキャンセルする.
     *
     * @param aId 通知ID
     */
    private void notificationCancel(final int aId) {
        // On API 26 and later the download notification is the service's foreground notification,
        // so stopForeground(true) removes it whatever aId is. Older versions cancel the
        // notification posted under aId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            if (null != mNotificationManager) {
                mNotificationManager.cancel(aId);
            }
        }
    }

    private void notificationNotify(final Notification aNotification, final int aId) {
        if(aNotification == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The +1 keeps the ID nonzero when aId is 0, which startForeground rejects. This call
            // also promotes the service to the foreground for as long as downloads run.
            startForeground(aId + 1, aNotification);
        } else {
            if (null != mNotificationManager) {
                mNotificationManager.notify(aId, aNotification);
            }
        }

    }


    /**
     * Only constructs the task from the given arguments; nothing here executes it.
     */
    public AsyncLockerTask createLockerTask(Context aContext,
                                            String aSecret, String aToken) {
        return new AsyncLockerTask(aContext, aSecret, aToken);
    }

    /**
     * Only constructs the task from the given arguments; starting it is left to the caller.
     */
    public AsyncLoginTask createLoginTask(Context aContext,
                                          String aLoginId, String aLoginPassword, String aLoginOMDUrl) {
        return new AsyncLoginTask(aContext, aLoginId, aLoginPassword, aLoginOMDUrl);
    }

    /**
     * Each call builds a fresh manager on DownloaderServiceOMD's lists and replaces the stored
     * one. Tokens, context and root folder set on an earlier manager are not carried over.
     */
    public MusicDownloadManager createMusicDownloadManager() {
        mMusicDownloadManager = new MusicDownloadManager();
        return mMusicDownloadManager;
    }

    public MusicDownloadManager getmMusicDownloadManager() {
        return mMusicDownloadManager;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // The manager has to be obtained before the channel is created, because
        // createDownloadNotificationChannel calls it directly.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createDownloadNotificationChannel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent is ignored. START_NOT_STICKY means the system does not recreate the
        // service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Stops the service when the user removes the app's task from the recent tasks list.
        stopSelf();
    }

    // Class used for the client Binder.  Because we know this service will always
    // run in the same process as its clients, we don't need to deal with IPC.
    public class LocalBinder extends Binder {
        LocalObmelioMusicService getService() {
            // Return this instance of LocalService so clients can call public methods
            return LocalObmelioMusicService.this;
        }
    }


    /**
     * ミュージックのダウンロード管理
     */
    public class MusicDownloadManager {
        /**
         * FIFO queue of ISRC/data pairs: items are appended at the end and StartMusicDownload
         * always takes index 0.
         */
        private List<Pair<String, DownloaderServiceOMD.DownloadBaseData>> mDownloadWaitList;
        /**
         * Paused items keyed by ISRC; ResumeStart puts them back in the queue.
         */
        private HashMap<String, DownloaderServiceOMD.DownloadBaseData> mResumeWaitList;
        /**
         * Active downloads keyed by ISRC; StartMusicDownload keeps this to at most one entry. When
         * an ISRC leaves this map, its running task's onPostExecute and progress updates do
         * nothing for it.
         */
        private HashMap<String, DownloaderServiceOMD.DownloadingData> mDownloadingList;
        /**
         * Access token, secret and shop ID are passed to the download API and to remaining-count
         * requests; they are set through SetToken.
         */
        private String mAccessToken;
        private String mSecretToken;
        private String mShopId;
        private String mSaveFilePath;
        /**
         * Root folder under which artist/album folders are found or created; every file lookup,
         * creation and deletion in this manager starts from it.
         */
        private Utils.NativeFileAbstract mRootFileAbstract;

        // collectionのISRCコードとダウンロードAPIに必要なIDのマッピング
        HashMap<String,List<String>> mIsrcToIdListMap = new HashMap<>();

        // collectionのISRCコードと残り数のマッピング
        HashMap<String,Long> mRemainingCountListMap = new HashMap<>();


        /**
         * Cache of the existence checks made by isDownloadedISRC, updated when downloads finish or
         * files are deleted. ChangeSaveFolderAllCancel clears it when the save folder changes.
         */
        List<String> mDownloadedISRCList = new ArrayList<>();
        List<String> mNotDownloadedISRCList = new ArrayList<>();

        /**
         * Used only for the error dialogs; AlertDialog needs an activity context, and no dialog
         * appears while this is null.
         */
        Context mContext = null;
        /**
         * コンストラクタ
         */
        public MusicDownloadManager() {
            // Reads the lists from DownloaderServiceOMD.getService(), so that service must exist
            // before a manager is built; every queue change made here goes to those lists.
            mDownloadWaitList = DownloaderServiceOMD.getService().getDownloadWaitList();
            mResumeWaitList = DownloaderServiceOMD.getService().getResumeWaitList();
            mDownloadingList = DownloaderServiceOMD.getService().getDownloadingList();
        }

        /**
         * MB単位でのサイズ表示文字列の取得
         *
         * @param aSize 対象サイズ
         * @return サイズ表示文字列
         */
        String GetMBSize(long aSize) {
            //bytesをkbytesに変換
            long tmp = aSize / 0x400;
            //kbytesをmbytesに変換
            String rem = String.valueOf(tmp / 0x400);
            //bytesをmbytesの小数点部分に変換（0.01 mbyte単位で算出）
            tmp = (tmp % 0x400) / 10;
            //表示を丸める（ここではmbyteまで）
            if (99 < tmp) {
                // Leftover KB of 1000 to 1023 would give 100 to 102, which would print three
                // digits, so the value is capped at 99.
                tmp = 99;
            }
            // Example: 5,767,168 bytes gives 5632 KB, a whole part of 5 and a leftover of 512 KB;
            // 512 / 10 = 51, so the result is "5.51MB". The fraction is the leftover KB divided by
            // 10, not exact hundredths.
            return rem + "." + String.format(Locale.US, "%02d", (int) (tmp)) + "MB";
        }

        /**
         * Must be called before a download starts, because MusicDownloadAsync and
         * GerRemainingAsync read these fields when they run.
         */
        void SetToken(String aToken, String aSecret, String aShopId){
            mAccessToken = aToken;
            mSecretToken = aSecret;
            mShopId = aShopId;
        }


        /**
         * Kept only so getmSaveFilePath can return it; the download and lookup paths here use
         * mRootFileAbstract instead.
         */
        void SetSaveFilePath(String aSaveFilePath){
            mSaveFilePath = aSaveFilePath;
        }

        String getmSaveFilePath(){
            return mSaveFilePath;
        }

        void SetRootFileAbstract(Utils.NativeFileAbstract aRootFileAbstract){
            mRootFileAbstract = aRootFileAbstract;
        }

        Utils.NativeFileAbstract getmRootFileAbstract(){
            return mRootFileAbstract;
        }


        /**
         * Scans the queue in order and returns the data of the first pair whose key equals aIsrc.
         * Returns null for a null ISRC, an empty queue or no match.
         */
        DownloaderServiceOMD.DownloadBaseData GetDownloadWaitList(String aIsrc){
            int dataSize = 0;
            if((aIsrc == null)
                    || ((dataSize = mDownloadWaitList.size()) <= 0)){
                return null;
            }
            for(int i = 0; i < dataSize; i++){
                Pair pair = mDownloadWaitList.get(i);
                if(aIsrc.equals(pair.first)) {
                    return (DownloaderServiceOMD.DownloadBaseData) pair.second;
                }
            }
            return null;
        }

        /**
         * Returns null when the ISRC is not paused.
         */
        DownloaderServiceOMD.DownloadBaseData GetResumeWaitData(String aIsrc){
            return mResumeWaitList.get(aIsrc);
        }

        /**
         * Returns null when the ISRC is not the active download.
         */
        DownloaderServiceOMD.DownloadingData GetDownloadingListData(String aIsrc){
            return mDownloadingList.get(aIsrc);
        }



        /**
         * ダウンロード済みでない場合、レジューム待ちリストにあれば再開し、
         * ダウンロード中・ダウンロード待ちリストに無ければダウンロード待ちリストに追加する.
         *
         * @param aISRC
         * @param aView
         */
        void AddTrackDownloadList(String aISRC, String aRelationId, View aView, String aTrackId,
                                  String aAlbumName, String aArtName, String aFormatId, String aTrackName) {
            // A track whose file is cached or found as downloaded is never queued again.
            if(isDownloadedISRC(aISRC, aArtName, aAlbumName, aTrackName)){
                return;
            }
            DownloaderServiceOMD.DownloadBaseData downloadData;
            // A paused track is resumed rather than queued anew, so its existing data, including
            // its row view, is reused.
            if ((mResumeWaitList.containsKey(aISRC) == true)) {
                ResumeStart(aISRC);
            } else if ((mDownloadingList.containsKey(aISRC) == false) && (ContaintsDownloadWaitList(aISRC) == false)) {
                // New data is built only for tracks that are neither active nor already queued,
                // which keeps each ISRC in at most one of the three collections.
                downloadData = DownloaderServiceOMD.getService().createDownloadBaseData(aISRC, aRelationId, aView, aTrackId, aAlbumName, aArtName,
                        aFormatId , aTrackName);
                // The pair is keyed by the ISRC stored in the new data, which StartMusicDownload
                // and the lookup methods compare against.
                mDownloadWaitList.add(new Pair(downloadData.getmISRC(), downloadData));

                //ダウンロードを開始する
                StartMusicDownload();

            }
        }




        /**
         * ミュージックのダウンロード開始.
         *
         * @return ダウンロードを開始しなかった場合は、falseを返す
         */
        boolean StartMusicDownload() {
            // Only one download runs at a time. While one is active, a new item waits in the queue
            // until a successful download calls this method again.
            if (mDownloadWaitList.size() <= 0 || mDownloadingList.size() >= 1) {
                return false;
            }
            Pair pair = mDownloadWaitList.get(0);
            String isrc = (String)pair.first;
            // If the head ISRC is already active, nothing starts and the pair stays at the head of
            // the queue.
            if(mDownloadingList.containsKey(pair.first) == true){
                return false;
            }
            // The pair leaves the queue and enters the active map before the task runs, so the
            // task's progress updates and onPostExecute find it there.
            RemoveDownloadWwaitList(isrc);
            MusicDownloadAsync task = new MusicDownloadAsync();
            DownloaderServiceOMD.DownloadingData data = DownloaderServiceOMD.getService().createDownloadingData((DownloaderServiceOMD.DownloadBaseData)pair.second, task);
            mDownloadingList.put(isrc, data);
            // The thread pool executor lets this download run alongside other AsyncTasks, such as
            // library updates and count lookups, which use the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR ,(DownloaderServiceOMD.DownloadBaseData)pair.second);

            return true;
        }

        /**
         * ISRCからダウンロード待ちリストに存在するか確認する.
         *
         * @param isrc
         * @return 存在するならTrue
         */
        boolean ContaintsDownloadWaitList(String isrc) {
            // Answers false for a null ISRC or an empty queue without scanning.
            if((isrc == null)
                    || (mDownloadWaitList.size() <= 0)){
                return false;
            }
            for(int i = 0; i < mDownloadWaitList.size(); i++){
                Pair pair = mDownloadWaitList.get(i);
                if(isrc.equals(pair.first)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @param isrc
         * @return
         */
        boolean ContaintsResumeWaitLit(String isrc) {
            return mResumeWaitList.containsKey(isrc);
        }

        /**
         * @param isrc
         * @return
         */
        boolean ContaintsDownloadingList(String isrc) {
            return mDownloadingList.containsKey(isrc);
        }

        /**
         * 全ての項目に対してダウンロード開始する.
         */
        void AllDownloadStart(List<List<String>> aTrackList, String aAlbumName, String aArtName) {
            // Each inner list holds the ISRC, relation ID, track ID, format ID and track name, in
            // that order; indexes 0 to 4 are read without a size check.
            if (null == aTrackList)
                return;

            //一時保存しているダウンロード済みリストすべてに対して｛処理｝をする
            for (int count = 0; count < aTrackList.size();count++ ) {
                List<String> trackIsrc = aTrackList.get(count);
                String ISRC = trackIsrc.get(0);
                String relationId = trackIsrc.get(1);
                String trackId = trackIsrc.get(2);
                String formatId = trackIsrc.get(3);
                // The track name is sanitized like the folder names, so isDownloadedISRC looks for
                // the sanitized name.
                String trackName = SaveDirUtility.replaceillegalString(trackIsrc.get(4));
                // Tracks with no known remaining count, or a count of zero, are skipped.
                // getRemainingCount returns 0 for ISRCs missing from the map, so
                // createRemainingCountList must run first.
                if((getRemainingCount(ISRC) >0)
                    && (ISRC != null) && (relationId != null) && (trackId != null))
                {
                    // A null view means this queued item has no row to update on progress or
                    // completion.
                    AddTrackDownloadList(ISRC, relationId, null, trackId, aAlbumName, aArtName, formatId, trackName);
                }
            }
        }

        /**
         * 全ての項目に対して一時停止する.
         */
        void AllDownloadPause(List<List<String>> aTrackList) {
            if (null == aTrackList)
                return;

            //一時保存しているダウンロード済みリストすべてに対して｛処理｝をする
            for (int count = 0; count < aTrackList.size();count++ ) {
                List<String> trackIsrc = aTrackList.get(count);
                String ISRC = trackIsrc.get(0);
                // Pausing an ISRC that is neither active nor queued does nothing.
                if(ISRC != null)
                    PauseDownload(ISRC);
            }
        }

        /**
         * 全ての項目に対してキャンセルする.
         */
        void AllDownloadCancel(List<List<String>> aTrackList) {
            if (null == aTrackList)
                return;

            //一時保存しているダウンロード済みリストすべてに対して｛処理｝をする
            for (int count = 0; count < aTrackList.size();count++ ) {
                List<String> trackIsrc = aTrackList.get(count);
                String ISRC = trackIsrc.get(0);
                // ResumeCancel removes the ISRC from whichever collection holds it and deletes any
                // partial file.
                if(ISRC != null)
                    ResumeCancel(ISRC);
            }
        }
        /**
         * すべてのダウンロード停止・切り替え時のキャンセル動作
         */
        void ChangeSaveFolderAllCancel() {
            // ISRCs from all three collections are copied out first because ResumeCancel removes
            // entries from them. Removing while iterating over the maps' key sets would throw
            // ConcurrentModificationException.
            List<String> isrcList = new ArrayList<String>();
            String isrc;

            for(Iterator it = mResumeWaitList.keySet().iterator();it.hasNext();){
                isrc = (String)it.next();
                isrcList.add(isrc);
            }

            for(int i=0;i<mDownloadWaitList.size();i++){
                Pair pair = mDownloadWaitList.get(i);
                isrcList.add((String)pair.first);
            }
            for(Iterator it = mDownloadingList.keySet().iterator();it.hasNext();){
                isrc = (String)it.next();
                isrcList.add(isrc);
            }
            //ResumeWaitListからキャンセルの処理
            for(int i=0;i<isrcList.size();i++){
                isrc = isrcList.get(i);
                ResumeCancel(isrc);
            }
            //ダウンロード済みリスト、ダウンロード未リストの初期化
            mDownloadedISRCList.clear();
            // Both caches described the old folder, so they are emptied and isDownloadedISRC
            // checks the disk again for every ISRC.
            mNotDownloadedISRCList.clear();
        }

        /**
         * ダウンロードキャンセル.
         * <p/>
         * ダウンロードレジューム待ちリストの場合はデータを削除. ダウンロード待ちリストの場合はデータを削除.
         * ダウンロード中リストの場合はダウンロードを中止してデータを削除.
         *
         * @param aISRC
         */
        void ResumeCancel(String aISRC) {
            //ダウンロード対象のファイルを削除
            DownloaderServiceOMD.DownloadBaseData data;
            DownloaderServiceOMD.DownloadingData downloadingData;
            String fileName = null;
            String fileFolder = null;
            // A paused item may have a partial "Download.<title>" file in its artist/album folder,
            // so that path is worked out before the entry is dropped.
            if (mResumeWaitList.containsKey(aISRC) == true) {
                data = mResumeWaitList.get(aISRC);
                fileName = SaveDirUtility.replaceillegalString("Download." + data.getmTrackTitle());

                String artName = SaveDirUtility.replaceillegalString(data.getmAlbumArtist());
                String albumName = SaveDirUtility.replaceillegalString(data.getmAlbumTitle());
                fileFolder = artName + File.separator + albumName;
                mResumeWaitList.remove(aISRC);
            } else if (ContaintsDownloadWaitList(aISRC) == true) {
                // A queued item has not written anything yet, so there is no temp file to delete;
                // fileName stays null.
                RemoveDownloadWwaitList(aISRC);
            } else if (mDownloadingList.containsKey(aISRC) == true) {
                // The active task is cancelled without interrupting its thread; it sees
                // isCancelled only after writing its next chunk. Once removed from the map here,
                // the task's later callbacks skip it.
                downloadingData = mDownloadingList.get(aISRC);
                fileName = SaveDirUtility.replaceillegalString("Download." + downloadingData.getmBaseData().getmTrackTitle());

                String artName = SaveDirUtility.replaceillegalString(downloadingData.getmBaseData().getmAlbumArtist());
                String albumName = SaveDirUtility.replaceillegalString(downloadingData.getmBaseData().getmAlbumTitle());
                fileFolder = artName + File.separator + albumName;

                ((MusicDownloadAsync) downloadingData.getDownloadTask()).cancel(false);
                mDownloadingList.remove(aISRC);
            } else {
                return;
            }
            // Only the temp file is deleted; the total stored for this ISRC in the OMDDownloadData
            // preferences is left in place.
            if (fileName != null) {
                //一時ファイルを削除
                SaveDirUtility.deleteSelectFile(mRootFileAbstract, fileFolder, fileName);
            }

            return;
        }

        /**
         * ダウンロードを一時停止する.
         */
        void PauseDownload(String isrc) {
            // Unlike ResumeCancel, this keeps the temp file and the stored total, so a later
            // restart continues from the file's size. For example, with 3,000,000 of 10,000,000
            // bytes written, the next task requests from offset 3,000,000 with a total of
            // 10,000,000.
            if (mDownloadingList.containsKey(isrc) == true) {
                //ダウンロード中の場合はキャンセルを発行する
                DownloaderServiceOMD.DownloadingData downloadingData = GetDownloadingListData(isrc);
                ((MusicDownloadAsync) downloadingData.getDownloadTask()).cancel(false);
                // The base data, including its row view, goes into the paused map before the
                // active entry is removed.
                mResumeWaitList.put(isrc, downloadingData.getmBaseData());
                //ダウンロード中リストから削除
                mDownloadingList.remove(isrc);

            } else if (ContaintsDownloadWaitList(isrc) == true) {
                //ダウンロード待ちの場合は一時停止リストに追加
                mResumeWaitList.put(isrc, GetDownloadWaitList(isrc));
                //ダウンロード待ちリストから削除
                RemoveDownloadWwaitList(isrc);
            }
        }

        /**
         * ダウンロード待ちリストから項目を削除.
         *
         * @param aISRC
         */
        private void RemoveDownloadWwaitList(String aISRC) {
            // Removes only the first pair with this ISRC and returns right after, so shifting
            // indexes do not affect the loop.
            if((aISRC == null)
                    || (mDownloadWaitList.size() <= 0)){
                return;
            }
            for(int i = 0; i < mDownloadWaitList.size(); i++){
                Pair pair = mDownloadWaitList.get(i);
                if(aISRC.equals(pair.first)) {
                    mDownloadWaitList.remove(i);
                    return;
                }
            }
        }



        /**
         * 一時停止中のダウンロードを再開する.
         *
         * @param aISRC
         */
        void ResumeStart(String aISRC) {
            // ISRCs that are not paused are ignored.
            if (mResumeWaitList.containsKey(aISRC) != true) {
                return;
            }
            boolean start;
            // If the ISRC is already active or queued, it is not queued a second time, but it
            // still leaves the paused map below.
            if ((mDownloadingList.containsKey(aISRC) == false) && (ContaintsDownloadWaitList(aISRC) == false)) {
                start = true;
            } else {
                start = false;
            }
            //ダウンロードを開始する
            if(start == true) {
                DownloaderServiceOMD.DownloadBaseData downloadData = mResumeWaitList.get(aISRC);
                // The item is appended at the end of the queue, so it runs after the items already
                // waiting.
                mDownloadWaitList.add(new Pair(aISRC, downloadData));
                StartMusicDownload();
            }
            mResumeWaitList.remove(aISRC);
        }

        /**
         * @param aContext
         */
        public void setmContext(Context aContext) {
            // Used by showErrorDialog; a null context stops the dialogs but not the queue changes
            // that come before them.
            mContext = aContext;
        }

        /**
         * ダウンロード対象のアルバム追加.
         *
         * @param aPath
         */
        void AddMusicLibrary(final String aPath) {
            // Runs on AsyncTask's default serial executor, separately from the download tasks, and
            // this call does not wait for it.
            AddHDLibraryAsyncTask dataAddAsyncTask = new AddHDLibraryAsyncTask();
            dataAddAsyncTask.execute(aPath);
        }

        /**
         * 指定されたトラックのファイルが保存先フォルダに存在するか調べる.
         *
         * @return 見つからなかった場合はfalseを返す
         */
        boolean isDownloadedISRC(String aISRC, String aArtName, String aAlbumName, String aTrackName) {
            // Cached answers avoid disk access. The first disk check for an ISRC decides its cache
            // entry until a completed download, a delete or a folder change updates it.
            if(ContainsDownloadedList(aISRC)){
                return true;
            }else if(ContainsNotDownloadedList(aISRC)){
                return false;
            }
            boolean ret = true;
            String artName = SaveDirUtility.replaceillegalString(aArtName);
            String albumName = SaveDirUtility.replaceillegalString(aAlbumName);
            //Albumフォルダ
            Utils.NativeFileAbstract root = SaveDirUtility.folderExists(mRootFileAbstract, artName + File.separator + albumName);
            if (root == null) {
                ret = false;
                AddNotDownloadedList(aISRC);
            } else {
                // aTrackName is matched exactly as passed; no sanitizing is done here.
                Utils.NativeFileAbstract trackFile = root.findFile(aTrackName);
                if (trackFile == null) {
                    ret = false;
                    AddNotDownloadedList(aISRC);
                } else {
                    AddDownloadedList(aISRC);
                }
            }
            return ret;
        }

        /**
         * ダウンロード済みのリストにあるかチェック
         *
         * @param aISRC ISRC
         * @return boolean　trueだったら、リストに存在する
         */
        boolean ContainsDownloadedList(String aISRC) {
            return mDownloadedISRCList.contains(aISRC);
        }

        /**
         * ダウンロードしていないリストにあるかチェック
         *
         * @param aISRC ISRC
         * @return boolean　trueだったら、リストに存在する
         */
        boolean ContainsNotDownloadedList(String aISRC) {
            return mNotDownloadedISRCList.contains(aISRC);
        }

        /**
         * ダウンロード済みリストに追加
         *
         * @param aISRC ISRC
         */
        void AddDownloadedList(String aISRC) {
            // Unlike AddNotDownloadedList, no duplicate check is made, and RemoveDownloadedList
            // removes only the first occurrence.
            mDownloadedISRCList.add(aISRC);
        }

        /**
         * ダウンロード済みのリストに存在する場合はリストから削除
         *
         * @param aISRC ISRC
         */
        void RemoveDownloadedList(String aISRC) {
            int position = mDownloadedISRCList.indexOf(aISRC);
            if (position < 0) {
                return;
            }
            mDownloadedISRCList.remove(position);
        }

        /**
         * ダウンロードしていないリストのアイテム追加（重複は追加しない）
         *
         * @param aISRC ISRC
         */
        void AddNotDownloadedList(String aISRC) {
            if(!mNotDownloadedISRCList.contains(aISRC))
            {
                mNotDownloadedISRCList.add(aISRC);
            }
        }

        /**
         * ダウンロードしていないリストに存在する場合はリストから削除
         *
         * @param aISRC ISRC
         */
        void RemoveNotDownloadedList(String aISRC) {
            int position = mNotDownloadedISRCList.indexOf(aISRC);
            if (position < 0) {
                return;
            }
            mNotDownloadedISRCList.remove(position);
        }

        /**
         * 保存したファイルを即時スキャン.
         *
         * @param aPath
         */
        private void scanFile(String aPath) {
            // Null or empty paths are skipped. The MIME types and callback are null, so the
            // scanner works out the type itself and nothing is told when it finishes.
            if ((null == aPath) || (aPath.isEmpty()))
                return;

            MediaScannerConnection.scanFile(LocalObmelioMusicService.this, new String[]{aPath}, null, null);
        }

        /**
         * ミュージックライブラリの追加の非同期処理.
         *
         */
        private final class AddHDLibraryAsyncTask extends AsyncTask<String, Void, Boolean> {
            /**
             * Written by the synchronize callback and returned from doInBackground; stays false
             * when there is no shared library.
             */
            private boolean mResult = false;
            /**
             * Collects the album items from searches whose callback ID is 1.
             */
            private MediaItemList mResultList = new MediaItemList();

            //----------------------------------------------------------------------------------------------
            @Override
            protected Boolean doInBackground(String... aAddPaths) {
                // Each asynchronous library call is made blocking with waitForCompletion, which is
                // allowed because doInBackground runs off the main thread. mResult is read only
                // after that wait.
                HDLibrary sharedLibrary = HDLibrary.getSharedLibrary();
                if (null == sharedLibrary)
                    return mResult;

                // ミュージックライブラリに追加
                sharedLibrary.synchronizeContentsAsync(aAddPaths, false, new IHDLibraryExecuteCallback() {
                    @Override
                    public void callback(boolean aIsOk, int aCallbackInvokeID) {
                        mResult = aIsOk;

                    }
                }).waitForCompletion();
                // ミュージックライブラリのアルバムリストを取得
                for (String album : aAddPaths) {
                    sharedLibrary.getSearchAlbumContentsAsync(null, album, new IHDLibraryCallback() {
                        @Override
                        public void callback(int aCallbackInvokeID, MediaItemList aItemList) {
                            // Only callbacks with invoke ID 1 add items; other IDs are ignored.
                            if (aCallbackInvokeID == 1) {
                                mResultList.addItemList(aItemList);
                            }
                        }
                    }).waitForCompletion();
                }

                return mResult;
            }
        }

        /**
         * Download Error dialog
         *
         */
        private void showErrorDialog(boolean aIsRemainingZero){
            //エラー発生
            for (int count = 0; count < mDownloadWaitList.size(); count++) {
                // Every queued item moves to the paused map, so after an error nothing starts
                // automatically and each track needs ResumeStart.
                Pair<String, DownloaderServiceOMD.DownloadBaseData> pair = mDownloadWaitList.get(count);
                mResumeWaitList.put(pair.first, pair.second);
            }
            mDownloadWaitList.clear();
            // Redraws the rows for the paused state; setmAdapter must have been called first.
            mAdapter.notifyDataSetChanged();
            // Showing Error
            if(mContext != null) {
                // A confirmed remaining count of zero gets the "sorry" dialog; any other failure,
                // including a failed count lookup, gets the network-problem dialog.
                if(aIsRemainingZero){
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(mContext);
                    errorDialog.setTitle(getString(R.string.ONKTitleSorry));
                    errorDialog.setMessage(getString(R.string.ONKMessageRemainingZero));
                    errorDialog.setPositiveButton(android.R.string.ok, null);
                    errorDialog.show();
                }else {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(mContext);
                    errorDialog.setTitle(getString(R.string.ONKTitleConnectionProblem));
                    errorDialog.setMessage(getString(R.string.ONKMessageNetworkErrorOccyrred));
                    errorDialog.setPositiveButton(android.R.string.ok, null);
                    errorDialog.show();
                }
            }
        }

        /**
         * ダウンロード済みファイルを削除する.
         */
        void DeleteDownloadedFile(String aISRC, String aArtName, String aAlbumName, String aTrackName) {
            String artName = SaveDirUtility.replaceillegalString(aArtName);
            String albumName = SaveDirUtility.replaceillegalString(aAlbumName);
            String file = artName + File.separator + albumName;
            // The caches change only when the deletion succeeds, so a failed delete leaves the
            // track marked as downloaded.
            if (SaveDirUtility.deleteSelectFile(mRootFileAbstract, file, aTrackName)) {
                RemoveDownloadedList(aISRC);
                AddNotDownloadedList(aISRC);
            }
        }

        /**
         * 全ての項目のダウンロード済みファイルを削除する.
         */
        void AllDownloadDelete(List<List<String>> aTrackList, String aArtName, String aAlbumName) {
            if (null == aTrackList)
                return;

            //一時保存しているダウンロード済みリストすべてに対して｛処理｝をする
            for (int count = 0; count < aTrackList.size();count++ ) {
                List<String> trackIsrc = aTrackList.get(count);
                String ISRC = trackIsrc.get(0);
                // The track name at index 4 is sanitized as in AllDownloadStart; artist and album
                // are sanitized inside DeleteDownloadedFile.
                String trackName = SaveDirUtility.replaceillegalString(trackIsrc.get(4));
                DeleteDownloadedFile(ISRC, aArtName, aAlbumName, trackName);
            }
        }

        void setRemainingCount(String aISRC, long size) {
            mRemainingCountListMap.put(aISRC, size);
        }

        /**
         * ISRCs missing from the map count as 0, which AllDownloadStart treats as nothing left to
         * download.
         */
        long getRemainingCount(String aISRC) {
            if(mRemainingCountListMap.containsKey(aISRC)) {
                return mRemainingCountListMap.get(aISRC);
            }else{
                return 0;
            }
        }

        /**
         * リリース情報から、ISRCと残り数・ダウンロードに必要なIDのマップを作成.
         *
         * @param aReleaseDataList
         */
        void createRemainingCountList(List<SDILocker.lockerReleaseData> aReleaseDataList) {
            // For each track of each release, stores the remaining count and the ID list of
            // release ID, track ID and format ID. If an ISRC appears more than once, the later
            // entry overwrites the earlier one.
            for(int releaseDataListIndex = 0; releaseDataListIndex < aReleaseDataList.size(); releaseDataListIndex++) {
                SDILocker.lockerReleaseData targetReleaseData = aReleaseDataList.get(releaseDataListIndex);
                List<SDILocker.lockerTrack> trackList = targetReleaseData.getTrackList();
                for(int trackIndex = 0; trackIndex < trackList.size(); trackIndex++) {
                    SDILocker.lockerTrack targetTrack = trackList.get(trackIndex);
                    mRemainingCountListMap.put(targetTrack.getmIsrc(),targetTrack.getRemaningNumLong());
                    List<String> idList = new ArrayList<String>();
                    idList.add(targetReleaseData.getReleaseId());
                    idList.add(targetTrack.getmTrackId());
                    idList.add(targetTrack.getmFormatId());
                    mIsrcToIdListMap.put(targetTrack.getmIsrc(),idList);
                }
            }
        }

        /**
         * Returns null for unknown ISRCs; onPostExecute checks for that before starting a count
         * lookup.
         */
        List<String> getIsrcToId(String aISRC) {
            if(mIsrcToIdListMap.containsKey(aISRC)) {
                return mIsrcToIdListMap.get(aISRC);
            }else{
                return null;
            }
        }

        /**
         * 残りダウンロード数の非同期取得.
         */
        private class GerRemainingAsync extends AsyncTask<String, Void, SDILockerRequest.Result> {
            String mIsrc;
            String mToken;
            String mSecret;
            String mReleaseId;
            String mTrackId;
            String mShopId;
            /**
             * Defaults to false, so the six-argument SetParam only refreshes the stored count and
             * shows no dialog.
             */
            boolean mShowErrorDialog;

            void SetParam(String aIsrc, String aToken, String aSecret, String aReleaseId, String aTrackId, String aShppId){
                mIsrc = aIsrc;
                mToken = aToken;
                mSecret = aSecret;
                mReleaseId = aReleaseId;
                mTrackId = aTrackId;
                mShopId = aShppId;
            }

            void SetParam(String aIsrc, String aToken, String aSecret, String aReleaseId, String aTrackId, String aShppId, boolean aShowErrorDialog){
                mIsrc = aIsrc;
                mToken = aToken;
                mSecret = aSecret;
                mReleaseId = aReleaseId;
                mTrackId = aTrackId;
                mShopId = aShppId;
                mShowErrorDialog = aShowErrorDialog;
            }

            @Override
            protected SDILockerRequest.Result doInBackground(String... params) {
                SDILockerRequest.Result ret = null;
                try{
                    // Any exception from the request is logged and becomes a null result, which
                    // onPostExecute treats as a failed lookup.
                    ret = DownloaderActivity.getSdiAPI().locker().getRemainingCount(mToken, mSecret, mShopId, mReleaseId, mTrackId);
                }catch (Exception e){
                    e.printStackTrace();
                }

                return ret;
            }

            @Override
            protected void onPostExecute(SDILockerRequest.Result result) {
                boolean remainingZero = false;
                // Only the first track of the first release in the response is read, and the
                // stored count changes only on a successful result.
                if (result != null && result.getResultCode() == SDILockerRequest.ResultCode.SUCCESS) {
                    SDILocker locker = result.getSDILocker();
                    if (locker != null) {
                        List<SDILocker.lockerReleaseData> list = locker.getReleaseDataList();
                        if (list.size() > 0) {
                            SDILocker.lockerReleaseData data = list.get(0);
                            List<SDILocker.lockerTrack> trackList = data.getTrackList();
                            if (trackList.size() > 0) {
                                long size = trackList.get(0).getRemaningNumLong();
                                setRemainingCount(mIsrc, size);
                                if(size == 0){
                                    remainingZero = true;
                                }

                            }
                        }
                    }
                }
                // With the flag set, a failed or nonzero lookup shows the network dialog; only a
                // confirmed zero shows the remaining-zero dialog.
                if(mShowErrorDialog) {
                    showErrorDialog(remainingZero);
                }
            }
        }

        /**
         * ミュージックの非同期ダウンロード
         * <p/>
         * 結果は 0:成功, 1:キャンセル, 2:エラー.
         */
        private class MusicDownloadAsync extends AsyncTask<DownloaderServiceOMD.DownloadBaseData, Long, Integer> {
            /**
             * Set in doInBackground and read later in onProgressUpdate and onPostExecute, which
             * AsyncTask runs only after publishProgress or completion.
             */
            DownloaderServiceOMD.DownloadBaseData mBaseData;
            /**
             * Notification ID taken from DownloaderServiceOMD's counter when the task starts; the
             * counter is then advanced, so the next task gets a different ID.
             */
            int mTaskId;
            /**
             * Marks an HTTP status other than 200 or 206; onPostExecute answers it with a
             * remaining-count check instead of pausing the row.
             */
            boolean responseError = false;

            @Override
            public Integer doInBackground(DownloaderServiceOMD.DownloadBaseData...params) {
                // Stays 2 unless a successful rename sets 0 or a cancellation sets 1; early
                // returns, exceptions and failed renames all report 2.
                Integer ret = 2;

                // Maps each ISRC to the expected total size of its partial temp file; a nonzero
                // value is what makes an existing temp file resumable.
                SharedPreferences sharedPreferences = getSharedPreferences("OMDDownloadData", MODE_PRIVATE);

                mBaseData = params[0];
                mTaskId = DownloaderServiceOMD.getService().getTaskCount();
                //通知に表示する文字列の作成
                Notification notification = getDownloadingNotification(mBaseData.getmTrackTitle());
                // On API 26 and later this makes the service foreground with the track title as
                // the notification title.
                notificationNotify(notification, mTaskId);
                //タスクIDの追加
                DownloaderServiceOMD.getService().addTaskCount();



                //保存先ファイルを作成・取得
                String artist = SaveDirUtility.replaceillegalString(mBaseData.getmAlbumArtist());
                String album = SaveDirUtility.replaceillegalString(mBaseData.getmAlbumTitle());
                // Creates or fetches the artist/album folder; without it the task ends with 2
                // before any network access.
                Utils.NativeFileAbstract targetFile = SaveDirUtility.createSaveFolder_OMD(mRootFileAbstract, artist + File.separator + album);
                if (targetFile == null)
                    return ret;
                boolean termFlag = false;
                boolean downloaded = false;
                InputStream instream = null;
                Utils.NativeOutputStream outstream = null;
                HttpURLConnection urlConnection = null;
                long filePosition = 0;
                long totalsize = 0;
                try {
                    //作業中ファイルが無いか確認
                    Utils.NativeFileAbstract tmpDownloadFile = targetFile.findFile("Download." + mBaseData.getmTrackTitle());
                    // An existing temp file with no stored total cannot be resumed and is deleted.
                    // With a stored total, the download continues from the file's current size
                    // into that same file.
                    if (tmpDownloadFile != null) {
                        totalsize = sharedPreferences.getLong(mBaseData.getmISRC(), 0);
                        if(totalsize == 0){
                            tmpDownloadFile.delete();
                        }else{
                            filePosition = tmpDownloadFile.getSize();
                            targetFile = tmpDownloadFile;
                        }
                    }
                    // For a fresh download, a new temp file is created and both the offset and the
                    // total stay 0.
                    if(totalsize == 0){
                        targetFile = targetFile.createFile("audio/*", "Download." + mBaseData.getmTrackTitle());
                    }
                    // The ID list comes from createRemainingCountList. An ISRC it never saw gives
                    // null, and the resulting exception is caught below, so the task ends with 2.
                    List<String> idList = getIsrcToId(mBaseData.getmISRC());
                    String token = mAccessToken;
                    String secret = mSecretToken;
                    String storeId = mShopId;
                    String releaseId = idList.get(0);
                    String mTrackId = idList.get(1);
                    String formatTd = idList.get(2);


                    // The offset and known total are sent as strings; on a fresh download both are
                    // "0".
                    urlConnection = DownloaderActivity.getSdiAPI().download().execute(token, secret,
                            storeId, releaseId, mTrackId, formatTd,
                            String.valueOf(filePosition), String.valueOf(totalsize));
                    // getResponseCode sends the request and waits for the status line; later calls
                    // return the same cached code.
                    urlConnection.getResponseCode();
                    if ((urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                            || (urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)) {
                        // The total is recorded only on a fresh download, so a resumed request
                        // keeps the size stored from the first response.
                        if(totalsize == 0) {
                            totalsize = urlConnection.getContentLength();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putLong(mBaseData.getmISRC(), totalsize);
                            editor.apply();
                        }
                        instream = urlConnection.getInputStream();
                        outstream = targetFile.getOutputStream();
                        byte[] bytes = new byte[4096];
                        int readsize;

                        // A null input stream ends the task with 2 after the output stream is
                        // closed.
                        if (null == instream) {
                            Utils.streamClose_OMD(outstream);
                            outstream = null;
                            return ret;
                        }
                        //ダウンロード処理
                        for (readsize = instream.read(bytes); readsize != -1; readsize = instream.read(bytes)) {
                            // Each chunk of readsize bytes goes to the output, and filePosition,
                            // which also serves as the progress numerator, advances by that
                            // amount.
                            Utils.setStream_OMD(outstream, bytes, 0, readsize);
                            filePosition = filePosition + readsize;

                            //進行状況をコールバック
                            publishProgress(totalsize, filePosition);
                            //キャンセルされたかを確認
                            if (isCancelled()) {
                                // Cancellation is checked only after a chunk is written, so a
                                // pause keeps everything already received in the temp file.
                                termFlag = true;
                                break;
                            }
                        }
                        //ストリームを閉じる
                        Utils.streamClose_OMD(outstream);
                        outstream = null;
                        // Set both when the stream ends normally and when it stops on
                        // cancellation; termFlag tells the two apart below.
                        downloaded = true;
                    } else {
                        //エラー応答の場合は作業ファイルを削除
                        targetFile.delete();
                        // Routes onPostExecute to a remaining-count check rather than the generic
                        // error handling; the stored total for this ISRC is kept.
                        responseError = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                } finally {
                    // Closes whatever is still open on every exit path; outstream is set to null
                    // after a normal close so it is not closed twice.
                    if (outstream != null) {
                        Utils.streamClose_OMD(outstream);
                    }
                    if (instream != null) {
                        try {
                            instream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                if (downloaded) {
                    if (termFlag == false) {

                        //Fileを実ファイルに名前を変更
                        boolean rename = targetFile.renameTo(mBaseData.getmSaveFileName());
                        // Only a successful rename reports 0 and drops the stored total; if the
                        // rename fails, ret stays 2 and the temp file and total are kept.
                        if(rename) {
                            ret = 0;

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.remove(mBaseData.getmISRC());
                            editor.apply();

                            //アルバムデータベースに追加
                            String filePath = Commons.getPath(LocalObmelioMusicService.this, Uri.parse(targetFile.getUri()));
                            // Commons.getPath turns the renamed file's URI into the path used for
                            // the music library and the media scanner.
                            AddMusicLibrary(filePath);
                            //保存したファイルをスキャン
                            scanFile(filePath);
                            //通知をキャンセル
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // On API 26 and later one foreground notification covers all
                                // downloads, so it is removed only when nothing else is queued.
                                if(mDownloadWaitList.size() <= 0) {
                                    notificationCancel(mTaskId);
                                }
                            } else {
                                notificationCancel(mTaskId);
                            }
                        }
                    } else {
                        // A paused or cancelled task reports 1. On API 26 and later the
                        // notification is removed only when no download is active; PauseDownload
                        // and ResumeCancel remove the entry before this point.
                        ret = 1;
                        //通知をキャンセル
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if(mDownloadingList.size() <= 0) {
                                notificationCancel(mTaskId);
                            }
                        } else {
                            notificationCancel(mTaskId);
                        }
                    }
                }
                return ret;
            }

            @Override
            public void onPostExecute(Integer result)
            {
                // An ISRC that is no longer active was paused or cancelled, and that code already
                // updated the lists. For a task cancelled through cancel(), AsyncTask calls
                // onCancelled instead of this method.
                if(!mDownloadingList.containsKey(mBaseData.getmISRC())){
                    // ダウンロードキャンセルによる場合は何もしない
                    return;
                }
                DownloaderServiceOMD.DownloadingData data = mDownloadingList.get(mBaseData.getmISRC());
                //ダウンロード中リストから削除
                mDownloadingList.remove(mBaseData.getmISRC());

                Button button;
                View view;
                // 終了通知
                switch(result) {
                    case 0:
                        if(data != null) {
                            view = data.getView();
                            if (view != null) {
                                button = (Button) view.findViewById(R.id.child_track_downloadPause);
                                button.setVisibility(View.GONE);
                                button = (Button) view.findViewById(R.id.child_track_downloadFinished);
                                button.setVisibility(View.VISIBLE);

                                // Refreshes the stored remaining count for the finished track
                                // without a dialog; this happens only when the row view exists.
                                List<String> isrcToId = getIsrcToId(mBaseData.getmISRC());
                                if(isrcToId != null){
                                    GerRemainingAsync task = new GerRemainingAsync();
                                    task.SetParam(mBaseData.getmISRC(), mAccessToken, mSecretToken, isrcToId.get(0), isrcToId.get(1), mShopId);
                                    task.execute(new String[0]);
                                }

                                TextView stateTextView = (TextView) view.findViewById(R.id.child_track_downloaded);
                                stateTextView.setText(getText(R.string.ONKMessageDownloaded));
                                //進行度・ファイルサイズを非表示
                                ProgressBar downloadProgress = (ProgressBar) view.findViewById(R.id.child_track_progress);
                                downloadProgress.setVisibility(View.GONE);
                                TextView downloadSize = (TextView) view.findViewById(R.id.child_track_size);
                                downloadSize.setVisibility(View.GONE);

                                //View元の色設定（枠も含む）
                                view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.selector_list_row_purchase_contents_background));
                            }
                        }
                        //UIの更新
                        RemoveNotDownloadedList(mBaseData.getmISRC());
                        // Marks the track as downloaded in the cache, so later
                        // AddTrackDownloadList calls skip it; then the next queued item is
                        // started.
                        AddDownloadedList(mBaseData.getmISRC());
                        //次のミュージックダウンロードの開始
                        if(StartMusicDownload()){
                            // The adapter is refreshed only when a next download actually started,
                            // so its row shows as active.
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    // Nothing to update: the pause or cancel that stopped the task has already
                    // moved its entry.
                    case 1:
                        break;
                    case 2:
                        // After an HTTP error status, the row is left as it is and the item is not
                        // put in the paused map. The count lookup with the dialog flag then shows
                        // the error and pauses the queued items, and the notification is removed
                        // after either error branch.
                        if (responseError) {
                            //サーバーがエラーを返した場合は残り数を確認する
                            List<String> isrcToId = getIsrcToId(mBaseData.getmISRC());
                            if (isrcToId != null) {
                                GerRemainingAsync task = new GerRemainingAsync();
                                task.SetParam(mBaseData.getmISRC(), mAccessToken, mSecretToken, isrcToId.get(0), isrcToId.get(1), mShopId, true);
                                task.execute(new String[0]);
                            }
                        }else {
                            // Other failures, such as exceptions or a failed rename, switch the
                            // row to its resume button and put the item in the paused map, but
                            // only when a row view exists. The dialog call then pauses the rest of
                            // the queue.
                            if (data != null) {
                                view = data.getView();
                                if (view != null) {
                                    button = (Button) view.findViewById(R.id.child_track_downloadPause);
                                    button.setVisibility(View.GONE);
                                    button = (Button) view.findViewById(R.id.child_track_downloadResume);
                                    button.setVisibility(View.VISIBLE);
                                    //ステータス表記を変更
                                    TextView stateTextView = (TextView) view.findViewById(R.id.child_track_downloaded);
                                    stateTextView.setText(getText(R.string.ONKMessagePause));
                                    //ダウンロードレジュームリストに追加
                                    mResumeWaitList.put(mBaseData.getmISRC(), (DownloaderServiceOMD.DownloadBaseData) mBaseData);
                                }
                            }
                            showErrorDialog(false);
                        }
                        //通知をキャンセル
                        notificationCancel(mTaskId);
                        break;
                }
            }

            @Override
            protected void onProgressUpdate(Long ... progress) {
                // progress[0] is the total and progress[1] the bytes written so far, in the order
                // passed to publishProgress.
                String sizeStr = "0KB";
                long totalSize = progress[0];
                long fileSize = progress[1];
                //既に終了の場合は除く
                DownloaderServiceOMD.DownloadingData data = null;
                // Updates are dropped once the ISRC has left the active map, so the row of a
                // paused track is not overwritten.
                if(mDownloadingList.containsKey(mBaseData.getmISRC())) {
                    // Example: 2048 of 5,767,168 bytes gives "2KB / 5.51MB", and fewer than 1024
                    // bytes show "0KB". Once the bytes written reach the total, both sides show
                    // the total in MB.
                    if ( totalSize <= fileSize) {
                        sizeStr = GetMBSize(totalSize);
                    } else {
                        if ( fileSize >= 0x100000) {
                            sizeStr = GetMBSize( fileSize);
                        } else if ( fileSize >= 0x400) {
                            long tmp = fileSize / 0x400;
                            sizeStr = String.valueOf(tmp) + "KB";
                        }
                    }
                    sizeStr = sizeStr + " / " + GetMBSize( totalSize);
                    data = mDownloadingList.get(mBaseData.getmISRC());
                    data.setParam(totalSize, fileSize, sizeStr);
                }
                View view = null;
                if(data != null){
                    view = data.getView();
                    if(view != null){
                        ProgressBar downloadProgress = (ProgressBar) view.findViewById(R.id.child_track_progress);
                        downloadProgress.setVisibility(View.VISIBLE);
                        downloadProgress.setMax(100);
                        // Example: 3,000,000 of 10,000,000 bytes gives 0.3 × 100, so the bar is
                        // set to 30 out of 100.
                        downloadProgress.setProgress((int)((float)fileSize / (float)totalSize * 100));
                        TextView downloadSize = (TextView) view.findViewById(R.id.child_track_size);
                        downloadSize.setVisibility(View.VISIBLE);
                        downloadSize.setText( sizeStr);
                    }
                }
            }
        }
    }

    /**
     * Must be called before any download completes or fails, because onPostExecute and
     * showErrorDialog call the adapter without a null check.
     */
    public void setmAdapter(MusicExpandableListAdapter aAdapter){
        mAdapter = aAdapter;
    }
}
