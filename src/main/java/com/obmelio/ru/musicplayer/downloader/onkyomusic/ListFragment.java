/*
 * Shows the user's locker as an expandable list of albums and their tracks, fetched from the bound
 * LocalObmelioMusicService one page at a time. Binding starts in onCreate, and startLockerList
 * runs once both the view and the service exist, whichever comes second. With cached tokens it
 * builds the adapter at once; otherwise it signs in with the saved account, caches the new tokens
 * and then builds it. Each page callback appends rows to mGroups and mChildren, which the adapter
 * shares, and requests the next page until the count reaches the total. mLoadGeneration drops
 * pages that belong to an adapter that has since been replaced.
 */
package com.obmelio.ru.musicplayer.downloader.onkyomusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.obmelio.Utils;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.downloader.AccountInfoUtility;
import com.obmelio.ru.musicplayer.downloader.config.SaveDirUtility;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.sdk.api.object.SDILocker;
import uk.co.braratra.android.sdk.api.request.login.SDILoginUserRequest;

/**
 * Lockerリスト画面
 * Shows the user's locker as albums (groups) and tracks (children), page by page until every
 * release is listed. Without cached tokens it first signs in with the saved account.
 */
public class ListFragment extends Fragment implements IExpandableLocker {

    /** Lockerのソート順. */
    private static final String SORT_ORDER = "purchaseDate";
    /**
     * Pages are 1-based: loadLocker's count (page - 1) * pageSize gives 0 earlier releases for
     * page 1.
     */
    private static final int FIRST_PAGE = 1;

    /**
     * Given through setmFragmentChange and may stay null, so every use is checked; it is also
     * handed to each adapter.
     */
    private IObmelioMusicDownloaderFragmentChange mFragmentChange = null;
    /**
     * Set in onServiceConnected and cleared in doUnbindService; startLockerList and createAdapter
     * use it without a null check, so they run only after a connection.
     */
    private LocalObmelioMusicService mLocalService = null;
    /**
     * Holds bindService's result, so unbindService is called only for a binding that succeeded.
     */
    private boolean mIsBound = false;
    private Handler mHandler = new Handler();
    /** Incremented whenever new lists are made, so that pages of an earlier load are dropped. */
    private int mLoadGeneration = 0;

    private ExpandableListView mListView = null;
    private MusicExpandableListAdapter mAdapter = null;
    private LocalObmelioMusicService.MusicDownloadManager mMusicDownloadManager = null;
    /**
     * The adapter holds these same list objects; group i in mGroups owns the children at mChildren
     * index i, so both lists must grow together.
     */
    private List<ParentTextData> mGroups = new ArrayList<>();
    private List<List<ChildTextData>> mChildren = new ArrayList<>();

    public void setmFragmentChange(IObmelioMusicDownloaderFragmentChange fragmentChange) {
        this.mFragmentChange = fragmentChange;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connection may arrive before or after onCreateView, so both onServiceConnected and
        // onCreateView call startLockerList.
        doBindService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_obmelio_music_list, container, false);
        mListView = (ExpandableListView) v.findViewById(R.id.list_view);
        // The view is new; the adapter is set again once the service is connected.
        mAdapter = null;
        // The service is already connected, for example when the view is made again, so loading
        // starts here; otherwise onServiceConnected starts it.
        if (mLocalService != null) {
            startLockerList();
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity fActivity = getActivity();
        if (fActivity instanceof DownloaderActivity) {
            DownloaderActivity activity = ((DownloaderActivity) fActivity);
            activity.setToolbarText(getString(R.string.ONKTitleDownloadList), "");
            activity.setLogoutMenuIconVisible(true);
        }
    }

    @Override
    public void onDestroy() {
        doUnbindService();
        super.onDestroy();
    }

    /**
     * トークンがあればLockerを取得し、なければ保存済みのアカウントでログインしてから取得する.
     */
    private void startLockerList() {
        Activity activity = getActivity();
        // Returns when there is no view yet; onCreateView calls this again once the view exists.
        if (activity == null || mListView == null) {
            return;
        }
        AccountInfoUtility accountInfoUtil = AccountInfoUtility.getAccountInfoUtil(activity);
        // Both tokens must be non-empty; if either is empty the saved account is signed in again.
        if (!accountInfoUtil.getCachedOMDAccessToken().isEmpty() && !accountInfoUtil.getCachedOMDSecretToken().isEmpty()) {
            createAdapter();
            loadLocker(FIRST_PAGE);
            return;
        }

        // Kept in a final local because the callback needs it to cache the tokens with their shop.
        final String shopId = accountInfoUtil.getSavedOMDCountry();
        AsyncLoginTask task = mLocalService.createLoginTask(activity, accountInfoUtil.getSavedOMDEmailAddress(),
                accountInfoUtil.getSavedOMDPassword(), shopId);
        task.setOnCallBack(new AsyncLoginTask.CallBackTask() {
            @Override
            public void CallBack(SDILoginUserRequest.Result result) {
                super.CallBack(result);
                FragmentActivity fActivity = getActivity();
                // The fragment has been detached or moved to another activity, so the result is
                // dropped and no list is built.
                if (!(fActivity instanceof DownloaderActivity)) {
                    return;
                }
                // A null result counts as a failed sign-in and shows the network error below.
                if (result != null && result.getResultCode() == SDILoginUserRequest.ResultCode.SUCCESS) {
                    ((DownloaderActivity) fActivity).cacheAuthInfo(result.getAuthorisedAccessToken().getToken(),
                            result.getAuthorisedAccessToken().getSecret(), shopId);
                    // The tokens are cached first because createAdapter hands the download manager
                    // the cached tokens read through AccountInfoUtility.
                    createAdapter();
                    loadLocker(FIRST_PAGE);
                } else {
                    // 自動ログイン失敗：ログイン画面へ
                    if (result != null && result.getResultCode() == SDILoginUserRequest.ResultCode.FAILURE_INVALID_CREDENTIALS) {
                        // Rejected credentials get their own message; every other failure is shown
                        // as a connection problem.
                        showAlertDialog(R.string.ONKTitleSorry, R.string.ONKMessageIncorrect);
                    } else {
                        showAlertDialog(R.string.ONKTitleConnectionProblem, R.string.ONKMessageNetworkErrorOccyrred);
                    }
                    // After a failed automatic sign-in the user is sent to the login screen to
                    // enter the account again.
                    if (mFragmentChange != null) {
                        mFragmentChange.changeFragment(IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LOGIN);
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * ダウンロードマネージャを準備し、空のリストでアダプタを作成する.
     */
    private void createAdapter() {
        // Callers have already checked that the activity is present: startLockerList does so
        // directly and the login callback by its instanceof check.
        Activity activity = getActivity();
        AccountInfoUtility accountInfoUtil = AccountInfoUtility.getAccountInfoUtil(activity);

        // The service keeps its manager while downloads go on; a new one is made only at first.
        mMusicDownloadManager = mLocalService.getmMusicDownloadManager();
        if (mMusicDownloadManager == null) {
            mMusicDownloadManager = mLocalService.createMusicDownloadManager();
        }
        // The manager may be kept from an earlier screen, so it is given the current activity,
        // tokens and save folder each time.
        mMusicDownloadManager.setmContext(activity);
        mMusicDownloadManager.SetToken(accountInfoUtil.getCachedOMDAccessToken(),
                accountInfoUtil.getCachedOMDSecretToken(), accountInfoUtil.getCachedOMDCountry());

        // 保存先フォルダ
        String root = SettingManager.getSharedManager().getDownloadSaveFolder_OMD();
        Utils.NativeFileAbstract rootFileAbstract = SaveDirUtility.changeDLSaveDir_OMD(activity, root);
        mMusicDownloadManager.SetSaveFilePath(root);
        mMusicDownloadManager.SetRootFileAbstract(rootFileAbstract);

        // Pages of an earlier load carry the old generation and stop in loadLocker's callback.
        // Example: a load started at generation 1 returns after this step has made it 2, so 1 != 2
        // and its page is dropped.
        mLoadGeneration++;
        // New lists rather than clear(), so that the replaced adapter keeps its own lists
        // untouched.
        mGroups = new ArrayList<>();
        mChildren = new ArrayList<>();
        mAdapter = new MusicExpandableListAdapter(activity, mGroups, mChildren, mMusicDownloadManager, mHandler,
                mFragmentChange, (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        mLocalService.setmAdapter(mAdapter);
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(mAdapter.getChildClickListner());
    }

    /**
     * Lockerの1ページを取得する.
     */
    private void loadLocker(final int page) {
        Activity activity = getActivity();
        if (activity == null || mLocalService == null) {
            return;
        }
        // Captured now so the callback can tell whether createAdapter has run since this request.
        final int generation = mLoadGeneration;
        AsyncLockerTask task = mLocalService.createLockerTask(activity, SORT_ORDER, String.valueOf(page));
        task.setOnCallBack(new AsyncLockerTask.CallBackTask() {
            @Override
            public void CallBack(SDILocker sdiLocker) {
                super.CallBack(sdiLocker);
                // Drops the page when the fragment is detached or a newer load has replaced the
                // lists.
                if (getActivity() == null || generation != mLoadGeneration) {
                    return;
                }
                // A null locker is treated as a network failure and ends the paging; nothing is
                // retried.
                if (sdiLocker == null) {
                    showAlertDialog(R.string.ONKTitleConnectionProblem, R.string.ONKMessageNetworkErrorOccyrred);
                    return;
                }
                List<SDILocker.lockerReleaseData> releases = sdiLocker.getReleaseDataList();
                // Releases listed so far: the pages before this one plus this page.
                int listCount = (page - 1) * Integer.parseInt(sdiLocker.getmPageSize()) + releases.size();
                // Example: a page size of 20 on page 2 returning 15 releases gives 20 + 15 = 35;
                // with a total of 35 no third page is requested.
                createExpandableLockerList(releases, page + 1, listCount, Integer.parseInt(sdiLocker.getmTotalItems()));
            }
        });
        task.execute();
    }

    @Override
    public void createExpandableLockerList(List<SDILocker.lockerReleaseData> lockerReleases, int nextReleasePage, int listCount, int releaseCount) {
        // onCreateView clears the adapter without changing the generation, so a page from a load
        // begun for the old view stops here until createAdapter runs again.
        if (mAdapter == null) {
            return;
        }
        // ISRCと残り数・ダウンロード用IDの対応を登録
        mMusicDownloadManager.createRemainingCountList(lockerReleases);

        for (SDILocker.lockerReleaseData release : lockerReleases) {
            List<SDILocker.lockerTrack> trackList = release.getTrackList();
            // A release whose details could not be read has no tracks and is not listed.
            if (trackList.isEmpty()) {
                continue;
            }
            // Row i of this list belongs to track i of trackList, and entry 4 of each row is the
            // file name.
            List<List<String>> downloadDataList = release.getAlbumDownloadDataList();
            mGroups.add(new ParentTextData(release.getAlbumArtist(), release.getAlbumTitle(), release.getArtworkUrl(),
                    release.getAlbumFormat(), release.getTrackNumString(), downloadDataList));

            List<ChildTextData> children = new ArrayList<>();
            for (int i = 0; i < trackList.size(); i++) {
                SDILocker.lockerTrack track = trackList.get(i);
                // The file name is the one getAlbumDownloadDataList gives ("001. Title.flac"),
                // made safe as the download manager does.
                children.add(new ChildTextData(track.getmIsrc(), release.getAlbumArtist(), release.getAlbumTitle(),
                        track.getTrackTitle(), track.getTrackArtist(), track.getTrackNum(),
                        SaveDirUtility.replaceillegalString(downloadDataList.get(i).get(4)), track.getmDownloadUrl()));
            }
            mChildren.add(children);
        }
        // Refreshes once per page after all of its groups and children have been added.
        mAdapter.notifyDataSetChanged();

        // 次のページがあれば取得する
        if (listCount < releaseCount && !lockerReleases.isEmpty()) {
            // An empty page ends the paging even when the count is still short of the total, so
            // the requests cannot go on without end. Skipped releases still count toward
            // listCount.
            loadLocker(nextReleasePage);
        }
    }

    private void showAlertDialog(int titleId, int messageId) {
        Activity activity = getActivity();
        // No dialog is shown once the fragment has left its activity.
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(getString(titleId))
                .setMessage(getString(messageId))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void doBindService() {
        Activity act = getActivity();
        if (act != null) {
            // When bindService returns false no connection arrives, mIsBound stays false and
            // nothing is loaded.
            mIsBound = act.bindService(new Intent(act, LocalObmelioMusicService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void doUnbindService() {
        if (mIsBound) {
            // Unbinding needs the activity; without one the binding is left as it is and only the
            // service reference is cleared.
            Activity act = getActivity();
            if (act != null) {
                act.unbindService(mConnection);
                mIsBound = false;
            }
        }
        // Cleared in every case so later callbacks and loadLocker see that the service is gone.
        mLocalService = null;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mLocalService = ((LocalObmelioMusicService.LocalBinder) service).getService();
            mIsBound = true;
            // Loads at once if the view already exists; otherwise startLockerList returns and
            // onCreateView starts it later.
            startLockerList();
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * アルバム（グループ）の表示データ.
     */
    static class ParentTextData {
        private final String mAlbumArtist;
        private final String mAlbumTitle;
        private final String mArtworkUrl;
        private final String mFileFormat;
        private final String mTrackNum;
        /** One row per track: ISRC, download URL, title, track number, file name. */
        private final List<List<String>> mDownloadDataList;

        /**
         * The download list is kept as given; the children built from the same release read their
         * file names from it.
         */
        ParentTextData(String albumArtist, String albumTitle, String artworkUrl, String fileFormat, String trackNum,
                       List<List<String>> downloadDataList) {
            mAlbumArtist = albumArtist;
            mAlbumTitle = albumTitle;
            mArtworkUrl = artworkUrl;
            mFileFormat = fileFormat;
            mTrackNum = trackNum;
            mDownloadDataList = downloadDataList;
        }

        String getmAlbumArtist() {
            return mAlbumArtist;
        }

        String getmAlbumTitle() {
            return mAlbumTitle;
        }

        String getmArtworkUrl() {
            return mArtworkUrl;
        }

        String getmFileFormat() {
            return mFileFormat;
        }

        String getmTrackNum() {
            return mTrackNum;
        }

        List<List<String>> getmDownloadDataList() {
            return mDownloadDataList;
        }
    }

    /**
     * トラック（チャイルド）の表示データ.
     */
    static class ChildTextData {
        private final String mISRC;
        private final String mAlbumArtist;
        private final String mAlbumTitle;
        private final String mTrackTitle;
        private final String mTrackArtist;
        private final String mTrackNum;
        /**
         * Already passed through SaveDirUtility.replaceillegalString when the child was built, so
         * it is the form the download manager uses.
         */
        private final String mSaveFileName;
        private final String mDownloadUrl;

        ChildTextData(String isrc, String albumArtist, String albumTitle, String trackTitle, String trackArtist,
                      String trackNum, String saveFileName, String downloadUrl) {
            mISRC = isrc;
            mAlbumArtist = albumArtist;
            mAlbumTitle = albumTitle;
            mTrackTitle = trackTitle;
            mTrackArtist = trackArtist;
            mTrackNum = trackNum;
            mSaveFileName = saveFileName;
            mDownloadUrl = downloadUrl;
        }

        String getmISRC() {
            return mISRC;
        }

        String getmAlbumArtist() {
            return mAlbumArtist;
        }

        String getmAlbumTitle() {
            return mAlbumTitle;
        }

        String getmTrackTitle() {
            return mTrackTitle;
        }

        String getmTrackArtist() {
            return mTrackArtist;
        }

        String getmTrackNum() {
            return mTrackNum;
        }

        String getmSaveFileName() {
            return mSaveFileName;
        }

        String getmDownloadUrl() {
            return mDownloadUrl;
        }
    }
}
