/*
 * Backs an expandable purchase list: each group is a purchase from an AuthResponse, and each child
 * is one of its tracks. A track row shows album art, track text and a download control. The
 * control's icon, status text, color, progress bar and click action all come from the
 * DownloadManager task found for the track, or from the file on disk when there is no task.
 * DownloadTaskObserver maps task IDs to row handles. Manager callbacks are reposted to a Handler,
 * which redraws the mapped row under the map's lock. Album art loads asynchronously through
 * CacheAlbumArtManager, and size subscribers receive the manager's total download size after some
 * state changes and deletes.
 */
package com.obmelio.ru.musicplayer.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmelio.DownloaderService;
import com.obmelio.jp.library.onkdownloader.AuthResponse;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.jp.library.onkdownloader.DownloadTask;
import com.obmelio.jp.library.onkdownloader.IDownloadTaskListener;
import com.obmelio.jp.library.onkdownloader.PurchaseData;
import com.obmelio.jp.library.onkdownloader.TrackData;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.FontManager;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.app.SkinManager;
import com.obmelio.ru.musicplayer.util.Commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Download state is not stored in the adapter; every bind asks the manager again. Both ID methods
 * return 0 and hasStableIds is false, so rows are identified only by group and child position.
 */
public class PurchaseMusicListAdapter extends BaseExpandableListAdapter {

    private ConnectivityManager mConManager = null;
    private Context mContext;
    private AccountInfoUtility mAccountInfoUtil = null;
    private DownloadManager mDlManager = null;
    private AuthResponse mAuthResponse;
    /**
     * Links manager events to rows: it holds the task ID to row mapping that onProgress and
     * onStateChanged use to find the view to redraw. getDownloadTaskObserver returns this
     * instance.
     */
    DownloadTaskObserver mDownloadObserver = new DownloadTaskObserver();
    /**
     * Image views whose art was not cached at bind time, each mapped to the URL it waits for. A
     * later bind of the same recycled view overwrites or removes its entry, so a finished download
     * paints only the URL the view currently shows.
     */
    private HashMap<ImageView, String> mImageViewMap = new HashMap<ImageView, String>();
    /**
     * URLs whose art download is in flight. Rebinding a row for the same URL does not start a
     * second download.
     */
    private ArrayList<String> mDownloadImageList = new ArrayList<String>();
    /**
     * Size-change subscribers. Registration ignores duplicates, and each subscriber is called once
     * per notification.
     */
    private ArrayList<OnDownloadSizeChangedListener> listeners = new ArrayList<OnDownloadSizeChangedListener>();
    /**
     * Static, so every adapter instance shares this one lock for its listener list.
     */
    private static Object mLock = new Object();
    /**
     * Compared against a track's size value before a tap starts a download. It stays 0 until
     * setDownloadFreeSpace is called, so any track whose size value is positive is refused until
     * then.
     */
    private float mDownloadFreeSpace = 0;
    /**
     * When false, setDownloadIconClickListener only disables the download button and attaches no
     * new click action. Defaults to true.
     */
    private boolean mIsWifiConnected = true;

    /**
     * Album art completion callback. On success it repaints every image view still mapped to this
     * URL with the now-cached drawable. In both outcomes the URL leaves the in-flight list, so a
     * later bind can request it again after a failure.
     */
    CacheAlbumArtManager.OnDownloadAlbumArtCompletedListener listener = new CacheAlbumArtManager.OnDownloadAlbumArtCompletedListener() {
        @Override
        public void onDownloadCompleted(String url, boolean isCached) {
            if (isCached == true) {
                // Walks every entry because several recycled views can be waiting on the same URL.
                for (ImageView imageView : mImageViewMap.keySet()) {
                    if (url.equals(mImageViewMap.get(imageView))) {
                        imageView.setImageDrawable(CacheAlbumArtManager.getAlbumArt(mContext, url, 0));
                    }
                }
                mDownloadImageList.remove(url);
            } else {
                mDownloadImageList.remove(url);
            }
        }
    };
    

    /**
     * The download manager is read from the service once, so the service must be non-null. A null
     * authResponse is accepted: the count helpers then report 0 groups.
     */
    public PurchaseMusicListAdapter(Context context, AuthResponse authResponse, DownloaderService service) {
        this.mContext = context;
        this.mAuthResponse = authResponse;
        this.mDlManager = service.getDownloadManager();
        this.mConManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.mAccountInfoUtil = AccountInfoUtility.getAccountInfoUtil(context);
    }


    /**
     * Returns whether a download may start, and shows an error dialog when it may not. Connected
     * Wi-Fi always passes. With Wi-Fi down and the Wi-Fi-only setting on, it fails. Otherwise a
     * connected mobile network is required. Without a ConnectivityManager, no check is made and
     * the result is true.
     */
    private final boolean canDownload() {
        if (mConManager == null) {
            return true;
        }
        // A missing NetworkInfo leaves the state UNKNOWN, which counts as not connected in the
        // checks below.
        State wifiState = State.UNKNOWN;
        NetworkInfo wifi = mConManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifi != null){
            wifiState = wifi.getState();
        }
        boolean onlyWiFi = SettingManager.getSharedManager().getDownloadOnlyOverWifi();
        // Empty branch on purpose: connected Wi-Fi skips both the setting and the mobile check and
        // reaches return true.
        if (wifiState == NetworkInfo.State.CONNECTED) {
        } else if (onlyWiFi) {
            showAlertDialog(mContext.getString(R.string.ONKTitleDownloadError),
                    mContext.getString(R.string.ONKMessageDownloadOverWifiOnly));
            return false;
        } else {
            NetworkInfo mobile = mConManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            State mobileState = State.UNKNOWN;
            if(mobile != null){
                mobileState = mobile.getState();
            }
            if (mobileState == State.CONNECTED) {
            } else {
                showAlertDialog(mContext.getString(R.string.ONKTitleDownloadError),
                        mContext.getString(R.string.ONKMessageDownloadNotConnected));
                return false;
            }
        }

        return true;
    }


    /**
     * Null when there is no auth response. The index range is left to
     * AuthResponse.getPurchaseData.
     */
    @Nullable
    private final PurchaseData getPurchaseData(int groupPosition) {
        if (mAuthResponse == null) {
            return null;
        }

        return mAuthResponse.getPurchaseData(groupPosition);
    }


    /**
     * Reports 0 without a response, which gives an empty list instead of a failure.
     */
    private final int getPurchaseDataCount() {
        if (mAuthResponse == null) {
            return 0;
        }

        return mAuthResponse.getPurchaseCount();
    }


    /**
     * Chains through getPurchaseData, so a missing response or purchase yields null instead of an
     * exception.
     */
    @Nullable
    private final TrackData getTrackData(int groupPosition, int childPosition) {
        PurchaseData purchaseData = getPurchaseData(groupPosition);
        if (purchaseData == null) {
            return null;
        }

        return purchaseData.getTrackData(childPosition);
    }


    /**
     * Feeds getChildrenCount; a missing purchase gives 0 children.
     */
    private final int getTrackDataCount(int groupPosition) {
        PurchaseData purchaseData = getPurchaseData(groupPosition);
        if (purchaseData == null) {
            return 0;
        }

        return purchaseData.getTrackCount();
    }


    /**
     * Swaps the download button's background for the skin drawable with this name, with skin
     * caching disabled. Does nothing if the row has no such image view.
     */
    private void performChangeDownloadIcon(View view, String name) {
        if (view == null) {
            return;
        }

        ImageView imageView = (ImageView)view.findViewById(R.id.ListRow_ImageView_Download);
        if (imageView == null) {
            return;
        }

        imageView.setBackground(SkinManager.getImageDrawable(mContext, name, SkinManager.CACHE_MODE.DISABLE));
    }


    /**
     * Redraws a row's download control from the manager's current state. Used on bind and after a
     * downloaded file is deleted. The defaults are the start icon, the not-downloaded text and
     * color, and a hidden progress bar.
     */
    private void performChangeDownloadState(DownloadMusicInfo mInfo) {
        if (mInfo == null || mInfo.getView() == null || mInfo.getTrackData() == null) {
            return;
        }
        TrackData trackData = mInfo.getTrackData();
        boolean isDownloaded = trackData.isDownloaded(SettingManager.getSharedManager().getDownloadSaveFolder());
        // The task is looked up by the track's strings 1 and 2; getTaskFromTrackData and
        // viewForRowAtIndex build the same key.
        int mTaskId = mDlManager.getTaskId(trackData.getString(1), trackData.getString(2));
        DownloadTask mDlTask = mDlManager.getTaskAt(mTaskId);
        String iconName = "ic_download_start";
        String textString = mContext.getString(R.string.ONKStringNotDownloaded);
        int color = SkinManager.getColorE58A00();
        int progressVisibility = View.INVISIBLE;
        int progressValue = 0;
        View.OnClickListener listener = null;

        // With a task: states 0 and 4 show the pause icon with progress and a pause action. States
        // 1 and 5 show the restart icon with progress and the popup menu. State 3 shows complete
        // with the delete/re-download popup. Any other state keeps the defaults with a null
        // listener, so the button gets no click action.
        if (mDlTask != null) {
            switch (mDlTask.getState()) {
            case 0:
            case 4:
                iconName = "ic_download_pause";
                textString = mContext.getString(R.string.ONKStringDownloading);
                color = SkinManager.getColor00AFDB();
                progressVisibility = View.VISIBLE;
                progressValue = mDlTask.getProgress();
                listener = new PauseOnClickListener(mTaskId);
                break;
            case 1:
            case 5:
                iconName = "ic_download_restart";
                textString = mContext.getString(R.string.ONKStringDownloadPause);
                color = SkinManager.getColor00AFDB();
                progressVisibility = View.VISIBLE;
                progressValue = mDlTask.getProgress();
                listener = new RestartOnClickListener(mInfo, mTaskId);
                break;
            case 3:
                iconName = "ic_download_complete";
                textString = mContext.getString(R.string.ONKStringDownloadComplete);
                color = SkinManager.getColor808080();
                listener = new DownloadedOnClickListener(mInfo, mTaskId);
                break;
            default:
                break;
            }
            // Every task-backed row is registered, so later progress and state events for this
            // task ID redraw it. Registering also drops this view's entries under other task IDs.
            mDownloadObserver.registerListener(mTaskId, mInfo);
        } else {
            // No task: the file on disk decides. A finished file gets the delete/re-download
            // popup; otherwise a tap starts a download. The row is unregistered so events for an
            // old track no longer reach this view.
            if (isDownloaded == true) {
                iconName = "ic_download_complete";
                textString = mContext.getString(R.string.ONKStringDownloadComplete);
                color = SkinManager.getColor808080();
                listener = new DownloadedOnClickListener(mInfo, mTaskId);
            } else {
                listener = new StartOnClickListener(mInfo);
            }
            mDownloadObserver.unregisterListener(mInfo);
        }
        
        performChangeDownloadIcon(mInfo.getView(), iconName);
        setDownloadIconClickListener(mInfo.getView(), listener);
        performChangeDownloadText(mInfo.getView(), textString, color);
        performUpdateProgress(mInfo.getView(), progressVisibility, progressValue);
    }


    /**
     * Event-driven redraw, called from PerformChangeDownloadState with the row mapped to the
     * task's ID. That row is null once unregistered, and the method then returns without changes.
     * It differs from the bind variant in two ways. State 2 resets the row to its start look and
     * unregisters it, and state 3 also unregisters. States 0, 4, 2 and 3 set sizeUpdateFlg so
     * subscribers hear the new total; states 1 and 5 do not.
     */
    private void performChangeDownloadState(DownloadMusicInfo mInfo, DownloadTask task) {
        boolean sizeUpdateFlg = false;
        if (mInfo == null || mInfo.getView() == null || mInfo.getTrackData() == null || task == null) {
            return;
        }

        String iconName = "ic_download_start";
        String textString = mContext.getString(R.string.ONKStringNotDownloaded);
        int color = SkinManager.getColorE58A00();
        int progressPosition = 0;
        int progressVisibility = View.INVISIBLE;
        int mTaskId = task.getTaskId();
        View.OnClickListener listener = null;

        // States outside the listed cases leave the start look with a null listener and send no
        // size notification.
        switch (task.getState()) {
        case 0:
        case 4:
            iconName = "ic_download_pause";
            textString = mContext.getString(R.string.ONKStringDownloading);
            color = SkinManager.getColor00AFDB();
            progressPosition = task.getProgress();
            progressVisibility = View.VISIBLE;
            listener = new PauseOnClickListener(mTaskId);
            sizeUpdateFlg = true;
            break;
        case 1:
        case 5:
            iconName = "ic_download_restart";
            textString = mContext.getString(R.string.ONKStringDownloadPause);
            color = SkinManager.getColor00AFDB();
            progressPosition = task.getProgress();
            progressVisibility = View.VISIBLE;
            listener = new RestartOnClickListener(mInfo, mTaskId);
            break;
        case 2:
            listener = new StartOnClickListener(mInfo);
            mDownloadObserver.unregisterListener(mInfo);
            sizeUpdateFlg = true;
            break;
        case 3:
            iconName = "ic_download_complete";
            textString = mContext.getString(R.string.ONKStringDownloadComplete);
            color = SkinManager.getColor808080();
            listener = new DownloadedOnClickListener(mInfo, mTaskId);
            mDownloadObserver.unregisterListener(mInfo);
            sizeUpdateFlg = true;
            break;
        default:
            break;
        }

        setDownloadIconClickListener(mInfo.getView(), listener);
        performChangeDownloadIcon(mInfo.getView(), iconName);
        performChangeDownloadText(mInfo.getView(), textString, color);
        performUpdateProgress(mInfo.getView(), progressVisibility, progressPosition);
        
        // Each subscriber gets a fresh getDownloadMusicSize value, read from the manager at
        // notification time.
        if (sizeUpdateFlg == true) {
            if (listeners.size() > 0) {
                for (OnDownloadSizeChangedListener sizeListener : listeners) {
                    sizeListener.onDownloadSizeChanged(getDownloadMusicSize());
                }
            }
        }
    }


    /**
     * Sets the status label's text and color. Rows without that label are skipped.
     */
    private void performChangeDownloadText(View view, String text, int color) {
        if (view == null) {
            return;
        }

        TextView textView = (TextView)view.findViewById(R.id.ListRow_TextView_DownloadStatus);
        if (textView == null) {
            return;
        }
        textView.setText(text);
        textView.setTextColor(color);
    }


    /**
     * Shows or hides the row's bar and sets its value. viewForRowAtIndex sets the bar's max to 100
     * on inflation, so a progress of 42 fills 42 percent.
     */
    private void performUpdateProgress(View view, int visibility, int progress) {
        if (view == null) {
            return;
        }
        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.ListRow_Progress);
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(visibility);
        progressBar.setProgress(progress);
    }
    
    
    /**
     * Builds the popup for a row's download button from two menu items. With isDownloaded true
     * they are retitled to re-download and delete. The click handler reloads the track from the
     * current auth response by the row's stored positions and rejects positions that are now out
     * of range. Any rejection returns false, leaving the click unconsumed.
     */
    private void popupMenuCreate(final DownloadMusicInfo mInfo, final int mTaskId, final boolean isDownloaded, View view) {
        final PopupMenu popupMenu = new PopupMenu(mContext, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        // Items are retitled by index 0 and 1, so this depends on the order in the menu resource.
        inflater.inflate(R.menu.popup_downloader_content_restart, popupMenu.getMenu());
        if (isDownloaded == true) {
            popupMenu.getMenu().getItem(0).setTitle(mContext.getString(R.string.ONKStringReDownloadMusic));
            popupMenu.getMenu().getItem(1).setTitle(mContext.getString(R.string.ONKStringDelete));
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mInfo == null) {
                    return false;
                }

                if (mAuthResponse.getPurchaseCount() <= mInfo.getGroupPosition()) {
                    return false;
                }

                PurchaseData purchaseInfo =  mAuthResponse.getPurchaseData(mInfo.getGroupPosition());
                if ((purchaseInfo == null) || purchaseInfo.getTrackCount() <= mInfo.getChildPosition()) {
                    return false;
                }

                TrackData trackData = purchaseInfo.getTrackData(mInfo.getChildPosition());
                if (trackData == null) {
                    return false;
                }

                switch (item.getItemId()) {
                case R.id.download_popup_cancel:
                    // Deleting redraws the row and notifies size subscribers only when
                    // deleteDownloadedFile reports success. On failure the row keeps its complete
                    // look.
                    if (isDownloaded == true) {
                        if (trackData.deleteDownloadedFile(mDlManager.getRootDirectory())) {
                            performChangeDownloadState(mInfo);
                            if (listeners.size() > 0) {
                                for (OnDownloadSizeChangedListener listener : listeners) {
                                    listener.onDownloadSizeChanged(getDownloadMusicSize());
                                }
                            }
                        }
                    } else {
                        // For a task that has not finished, this item cancels the task by ID
                        // instead of deleting a file.
                        mDlManager.cancel(mTaskId);
                        System.out.println("cancel");
                    }
                    break;
                
                case R.id.download_popup_restart:
                    // Returns true even when the network check fails; canDownload has already
                    // shown its dialog.
                    if (canDownload() == false) return true;
                    if (isDownloaded) {
                        // Re-download: the old file is deleted and a fresh task is enqueued with
                        // the cached credentials, without a resume flag. The row is then
                        // registered under the new task ID so its events redraw this view.
                        trackData.deleteDownloadedFile(mDlManager.getRootDirectory());
                        int startTaskId = mDlManager.enqueue(mAccountInfoUtil.getCachedUserId(), mAccountInfoUtil.getCachedPassword(), trackData);
                        mDownloadObserver.registerListener(startTaskId, mInfo);
                    }else {
                        // Not downloaded: starts the row's existing task by ID. The row stays
                        // registered from its last bind.
                        mDlManager.start(mTaskId);
                    }
                    
                    break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    
    /**
     * Attaches the click action and enables the button only while the Wi-Fi flag is true.
     * Otherwise the button is disabled, and any listener set earlier stays attached.
     */
    private void setDownloadIconClickListener(View view, View.OnClickListener listener) {
        if (view == null) {
            return;
        }
        RelativeLayout button = (RelativeLayout)view.findViewById(R.id.ListRow_Layout_Download);
        if (mIsWifiConnected == true) {
            if (button != null) {
                button.setOnClickListener(listener);
                button.setEnabled(true);
            }
        } else {
            if (button != null) {
                button.setEnabled(false);
            }
        }
    }
    
    
    /**
     * A dialog with one OK button whose handler does nothing; pressing it just closes the dialog.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    
    /**
     * Enqueues with the cached user ID and password and the resume flag. The row is registered
     * only when a view is given, so with a null view the task runs with no row to update.
     */
    private void startDownload(TrackData data, View view, int groupPosition, int childPosition, boolean isResume) {
        int startTaskId = mDlManager.enqueue(mAccountInfoUtil.getCachedUserId(), mAccountInfoUtil.getCachedPassword(), data, isResume);
        if (view != null) {
            DownloadMusicInfo info = new DownloadMusicInfo(groupPosition, childPosition, view, data);
            mDownloadObserver.registerListener(startTaskId, info);
        }
    }
    

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the TrackData for the row, or null when the purchase is missing.
        return this.getTrackData(groupPosition, childPosition);
    }


    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child shares ID 0; position is the only identity, consistent with hasStableIds
        // returning false.
        return 0;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return this.viewForRowAtIndex(groupPosition, childPosition, isLastChild, convertView, parent);
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        return this.getTrackDataCount(groupPosition);
    }


    /**
     * Total reported by the manager, or 0 when the adapter has no manager.
     */
    public long getDownloadMusicSize() {
        if (mDlManager != null) {
            return mDlManager.getDownloadTotalSize();
        }
        return 0;
    }
    
    
    public DownloadTaskObserver getDownloadTaskObserver() {
        return mDownloadObserver;
    }
    
    
    @Override
    public Object getGroup(int groupPosition) {
        return getPurchaseData(groupPosition);
    }


    @Override
    public int getGroupCount() {
        return this.getPurchaseDataCount();
    }


    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return this.viewForGroup(convertView, groupPosition);
    }


    /**
     * Uses the same strings 1 and 2 key as the row redraw. The result is whatever getTaskAt
     * returns for that ID; callers treat null as no task.
     */
    public DownloadTask getTaskFromTrackData(TrackData trackData) {
        if (trackData == null) {
            return null;
        }
        int taskId = mDlManager.getTaskId(trackData.getString(1), trackData.getString(2));
        return mDlManager.getTaskAt(taskId);
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }


    /**
     * Only tracks already downloaded to the save folder can be selected; other rows act only
     * through their download button.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        TrackData data = this.getTrackData(groupPosition, childPosition);
        if (data == null) {
            return false;
        }
        return data.isDownloaded(SettingManager.getSharedManager().getDownloadSaveFolder());
    }
    
    
    /**
     * Passes 0 to the manager's pause, whereas PauseOnClickListener passes a specific task ID.
     */
    public void pauseMusicDownloadAll() {
        mDlManager.pause(0);
    }

    
    /**
     * Guarded by the shared static lock, and a listener already present is not added again.
     */
    public void registerOnDownloadSizeChangedListener(OnDownloadSizeChangedListener listener) {
        synchronized (mLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }
    
    public void setDownloadFreeSpace(float freeSpace) {
        mDownloadFreeSpace = freeSpace;
    }
    
    public void setWifiFlg(boolean isWifi) {
        this.mIsWifiConnected = isWifi;
    }


    /**
     * Starts one track as part of a bulk start. With no task, a track not yet on disk is enqueued
     * with the resume flag. A task in state 1, which rows show as paused, is restarted by ID.
     * State 3 and all other states are left alone. Unlike a tap, this skips the network and
     * free-space checks. data must be non-null when no task exists, since isDownloaded is then
     * called on it.
     */
    public void startMusicDownloadAll(View view, TrackData data, int groupPosition, int childPosition, boolean isResume) {
        DownloadTask task = getTaskFromTrackData(data);
        if (task == null) {
            if (data.isDownloaded(SettingManager.getSharedManager().getDownloadSaveFolder()) == false) {
                startDownload(data, view, groupPosition, childPosition, isResume);
            }
        } else {
            switch (task.getState()) {
            case 3:
                break;
            case 1:
                mDlManager.start(task.getTaskId());
                break;
            default:
                break;
            }
        }
    }
    
    
    /**
     * Removal takes the same lock as registration.
     */
    public void unregisterOnDownloadSizeChangedListener(OnDownloadSizeChangedListener listener) {
        synchronized (mLock) {
            listeners.remove(listener);
        }
    }


    /**
     * Binds a purchase header: background color, purchase date label and value, order label and
     * number. A null convertView is inflated and any other is reused. The purchase is read
     * straight from mAuthResponse, so this needs a response and an index within getGroupCount.
     */
    public View viewForGroup(View convertView, int index) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.layout_list_row_type_purchaselist_section, null);
        }

        if (mContext == null) {
            return convertView;
        }


        RelativeLayout layoutBackground = (RelativeLayout)convertView.findViewById(R.id.ListRow_Layout_BackGround);
        layoutBackground.setBackgroundColor(SkinManager.getColor333333());

        PurchaseData purchaseData = mAuthResponse.getPurchaseData(index);
        TextView labelPurchaseDateLabel = (TextView)convertView.findViewById(R.id.ListRow_TextView_PurchaseDateLabel);
        labelPurchaseDateLabel.setTypeface(FontManager.motoyaLc3m());
        labelPurchaseDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ONKPurchaseMusicListRowSectionLabelTextSize));
        labelPurchaseDateLabel.setTextColor(SkinManager.getColorB3B3B3());
        labelPurchaseDateLabel.setText(mContext.getString(R.string.ONKStringPurchaseDate));

        TextView labelPurchaseDate = (TextView)convertView.findViewById(R.id.ListRow_TextView_PurchaseDate);
        labelPurchaseDate.setTypeface(FontManager.robotoRegular());
        labelPurchaseDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ONKSlideMenuTitleTextSize));
        labelPurchaseDate.setTextColor(SkinManager.getColorFFFFFF());
        // Purchase string 1 is parsed with the pattern yyyy-MM-dd'T'HH:mm:ss and reformatted as
        // yyyy/MM/dd HH:mm, dropping the seconds. If parsing fails, outputDate stays empty and the
        // date label is cleared.
        String inputDate = purchaseData.getString(1);

        String outputDate = "";
        // Both formats use the default time zone, so the shown time keeps the wall-clock value of
        // the input.
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {
            outputDate = outFormat.format(inFormat.parse(inputDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        labelPurchaseDate.setText(outputDate);

        TextView labelPurchaseID = (TextView)convertView.findViewById(R.id.ListRow_TextView_OrderNumberLabel);
        labelPurchaseID.setTypeface(FontManager.motoyaLc3m());
        labelPurchaseID.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ONKPurchaseMusicListRowSectionLabelTextSize));
        labelPurchaseID.setTextColor(SkinManager.getColorB3B3B3());
        labelPurchaseID.setText(mContext.getString(R.string.ONKStringPurchaseID));

        TextView labelPurchaseIDNumber = (TextView)convertView.findViewById(R.id.ListRow_TextView_OrderNumber);
        labelPurchaseIDNumber.setTypeface(FontManager.robotoRegular());
        labelPurchaseIDNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ONKSlideMenuTitleTextSize));
        labelPurchaseIDNumber.setTextColor(SkinManager.getColorFFFFFF());
        // Purchase string 0 is shown unchanged as the order number.
        labelPurchaseIDNumber.setText(purchaseData.getString(0));


        return convertView;
    }


    /**
     * Binds a track row. The view is reused or found, tagged with its task ID, then filled with
     * art, text and size, and finally given its download control. Reads the purchase straight from
     * mAuthResponse, so the response and purchase must exist. A null track returns convertView
     * unchanged.
     */
    public View viewForRowAtIndex(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TrackData data = mAuthResponse.getPurchaseData(groupPosition).getTrackData(childPosition);
        if (data == null) {
            return convertView;
        }

        String ID = data.getString(1);
        String VER = data.getString(2);

        if (convertView == null) {
            // With no view to recycle, a track that has a task first looks for a row already
            // tagged with its task ID under the parent. findViewWithTag compares tags with equals,
            // so the boxed Integer tag matches by value. A row found this way is returned without
            // being refilled.
            convertView = mDlManager.getTaskAt(mDlManager.getTaskId(ID, VER)) != null ? parent.findViewWithTag(mDlManager.getTaskId(ID, VER)) : null;
            if (convertView != null) {
                return convertView;
            }

            // New rows get a progress max of 100, which the progress values shown later are
            // measured against.
            convertView = View.inflate(mContext, R.layout.layout_list_row_type_purchaselist_data, null);
            final ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.ListRow_Progress);
            progressBar.setMax(100);
        }
        // Re-tagged on every bind, so a recycled view stops matching the task of the track it used
        // to show.
        convertView.setTag(mDlManager.getTaskId(ID, VER));

        if (mContext == null) {
            return convertView;
        }
        
        final ImageView imageView = (ImageView)convertView.findViewById(R.id.ListRow_ImageView_Icon);
        final String url = data.getString(14);
        // If the art is not cached, one download per URL is started and this view is recorded as
        // waiting for the URL. If it is cached, any old mapping for the view is dropped, so a late
        // download for another URL cannot overwrite it. Either way, the drawable getAlbumArt
        // returns now is shown at once.
        if (CacheAlbumArtManager.isBitmapCached(0, url) == false) {
            if (!mDownloadImageList.contains(url)) {
                CacheAlbumArtManager.downloadAlbumArt(imageView.getWidth(), imageView.getHeight(), url, listener);
                mDownloadImageList.add(url);
            }
            mImageViewMap.put(imageView, url);
        } else {
            mImageViewMap.remove(imageView);
        }
        imageView.setImageDrawable(CacheAlbumArtManager.getAlbumArt(mContext, url, 0));
        

        TextView labelMusicTitle = (TextView)convertView.findViewById(R.id.ListRow_TextView_MusicTitle);
        // Only a non-null title updates the label, so for a null title a recycled view keeps its
        // previous text.
        final String music_title = data.getString(9);
        if (music_title != null) {
            // Commons.is2biteStr only picks the typeface; both branches use the same text size.
            if (Commons.is2biteStr(labelMusicTitle, music_title)) {
                labelMusicTitle.setTypeface(FontManager.motoyaLc3m());
                labelMusicTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ONKPurchaseMusicListRowDataMusicTitleTextSize));

            } else {
                labelMusicTitle.setTypeface(FontManager.robotoRegular());
                labelMusicTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ONKPurchaseMusicListRowDataMusicTitleTextSize));
            }

            labelMusicTitle.setTextColor(SkinManager.getColor2E2E2E());
            labelMusicTitle.setText(music_title);
        }

        TextView labelAlbumNameAndArtistName = (TextView)convertView.findViewById(R.id.ListRow_TextView_AlbumAndArtist);
        // Strings 8 and 7 are joined with " / ". Java string concatenation turns a null piece into
        // the text null.
        final String album_name = data.getString(8) + " / " + data.getString(7);
        if (Commons.is2biteStr(labelAlbumNameAndArtistName, album_name)) {
            labelAlbumNameAndArtistName.setTypeface(FontManager.motoyaLc3m());
            labelAlbumNameAndArtistName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ONKPurchaseMusicListRowDataAlbumNameTextSize));

        } else {
            labelAlbumNameAndArtistName.setTypeface(FontManager.robotoRegular());
            labelAlbumNameAndArtistName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ONKPurchaseMusicListRowDataAlbumNameTextSize));
        }

        labelAlbumNameAndArtistName.setTextColor(SkinManager.getColor2E2E2E());
        labelAlbumNameAndArtistName.setText(album_name);


        TextView labelFormat = (TextView)convertView.findViewById(R.id.ListRow_TextView_FormatAndFrequencyAndBitRate);
        // String 6 is shown as-is with the Roboto regular typeface and a fixed skin color.
        final String format = data.getString(6);
        
        labelFormat.setTypeface(FontManager.robotoRegular());
        labelFormat.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ONKPurchaseMusicListRowDataFormatTextSize));

        labelFormat.setTextColor(SkinManager.getColor008896());
        labelFormat.setText(format);


        TextView labelFileSize = (TextView)convertView.findViewById(R.id.ListRow_TextView_FileSize);
        labelFileSize.setTypeface(FontManager.robotoRegular());
        labelFileSize.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ONKPurchaseMusicListRowDataFileSizeTextSize));

        labelFileSize.setTextColor(SkinManager.getColor008896());
        // The integer at index 12 is shown with an MB suffix when positive. For example, 7 shows
        // 7MB, while 0 or a negative value shows the less-than-1MB message. StartOnClickListener
        // compares the same value against free space.
        final int filesize = data.getInt(12);
        String value = filesize > 0 ? String.valueOf(filesize) + "MB" : mContext.getResources().getString(R.string.ONKMessageLessThan1MB);
        labelFileSize.setText(value);

        TextView labelDownloadStatus = (TextView)convertView.findViewById(R.id.ListRow_TextView_DownloadStatus);
        labelDownloadStatus.setTypeface(FontManager.motoyaLc3m());
        labelDownloadStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ONKPurchaseMusicListRowDataDownloadStatusTextSize));
        
        // Runs last, after the status label's font is set, so the redraw only has to set text and
        // color. Each bind creates a fresh handle, and registering it replaces this view's earlier
        // observer entry.
        performChangeDownloadState(new DownloadMusicInfo(groupPosition, childPosition, convertView, data));

        return convertView;
    }
    

    /**
     * Receives the manager's total download size whenever a deletion or a qualifying task state
     * change occurs.
     */
    public interface OnDownloadSizeChangedListener {
        public void onDownloadSizeChanged(long value);
    }
    

    /**
     * IDownloadTaskListener that reposts each progress and state event to mHandler. new Handler()
     * binds to the looper of the thread constructing the adapter, since the observer is created
     * with it, so views are touched on that thread. mMap is keyed by task ID; every access is
     * synchronized on it because both the register calls and the posted runnables read and change
     * it.
     */
    public final class DownloadTaskObserver implements IDownloadTaskListener {
        private Handler mHandler = new Handler();
        private SparseArray<DownloadMusicInfo> mMap = new SparseArray<DownloadMusicInfo>();

        /**
         * Connection errors leave the row as it is; only state changes redraw the control.
         */
        @Override
        public void onConnectionError(DownloadTask task, int inStatusCode, int inExpendStatusCode, String inResponseString) {
        }
        
        
        @Override
        public void onProgress(DownloadTask task, int progress) {
            mHandler.post(new PerformUpdateProgress(task.getTaskId(), progress));
        }


        @Override
        public void onStateChanged(DownloadTask task) {
            mHandler.post(new PerformChangeDownloadState(task));
        }


        /**
         * Removes entries whose row is the same view object, then maps taskId to info. For
         * example, a view bound to task 3 and then rebound to task 7 ends up only under 7. Calling
         * again with the same taskId replaces that entry.
         */
        public void registerListener(int taskId, DownloadMusicInfo info) {
            synchronized (mMap) {
                for (int i = 0; i < mMap.size(); i++) {
                    if (mMap.valueAt(i).compareTo(info) == 0) {
                        mMap.removeAt(i);
                    }
                }
                mMap.put(taskId, info);
            }
        }


        /**
         * Drops entries whose view is this info's view; entries for other views stay.
         */
        public void unregisterListener(DownloadMusicInfo info) {
            synchronized (mMap) {
                for (int i = 0; i < mMap.size(); i++) {
                    if (info.compareTo(mMap.valueAt(i)) == 0) {
                        mMap.removeAt(i);
                    }
                }
            }
        }


        /**
         * Looks the row up by task ID when it runs, not when posted, so a row unregistered in
         * between yields null and performChangeDownloadState returns early.
         */
        private final class PerformChangeDownloadState implements Runnable {
            DownloadTask mTask;


            public PerformChangeDownloadState(DownloadTask task) {
                mTask = task;
            }
            
            
            @Override
            public void run() {
                synchronized (mMap) {
                    DownloadMusicInfo info = mMap.get(mTask.getTaskId());
                    performChangeDownloadState(info, mTask);
                }
            }
        }


        /**
         * Updates progress only if a row is still mapped to the task ID, and forces the bar
         * visible while doing so.
         */
        private final class PerformUpdateProgress implements Runnable {
            int mTaskId;
            int mProgress;


            public PerformUpdateProgress(int taskId, int progress) {
                mTaskId = taskId;
                mProgress = progress;
            }


            @Override
            public void run() {
                synchronized (mMap) {
                    if (mMap.get(mTaskId) != null) {
                        performUpdateProgress(mMap.get(mTaskId).getView(), View.VISIBLE, mProgress);
                    }
                }
            }
        }
    }

    /**
     * Handle for one bound row: its positions, its whole row view and its track. The perform
     * helpers search that view for child widgets. compareTo returns 0 only when both hold the same
     * view object and -1 otherwise, so it tests view identity and does not define an order.
     * Passing a non-DownloadMusicInfo throws ClassCastException.
     */
    public class DownloadMusicInfo implements Comparable<Object> {
        private View mImageView = null;
        private int mGroupPosition = -1;
        private int mChildPosition = -1;
        private TrackData mTrackData = null;


        public DownloadMusicInfo(int groupPosition, int childPosition, View view, TrackData trackData) {
            this.mImageView = view;
            this.mGroupPosition = groupPosition;
            this.mChildPosition = childPosition;
            this.mTrackData = trackData;
        }


        @Override
        public int compareTo(Object o) {
            DownloadMusicInfo buf = (DownloadMusicInfo)o;
            return buf.getView() == mImageView ? 0 : -1;
        }


        public int getChildPosition() {
            return mChildPosition;
        }


        public int getGroupPosition() {
            return mGroupPosition;
        }


        public TrackData getTrackData() {
            return mTrackData;
        }


        public View getView() {
            return mImageView;
        }
    }

    /**
     * Click action for a downloaded row: opens the popup in delete/re-download mode.
     */
    private final class DownloadedOnClickListener implements View.OnClickListener {
        private int mTaskId;
        private DownloadMusicInfo mInfo = null;


        public DownloadedOnClickListener(DownloadMusicInfo info, int taskId) {
            this.mInfo = info;
            this.mTaskId = taskId;
        }
        
        
        @Override
        public void onClick(View view) {
            popupMenuCreate(mInfo, mTaskId, true, view);
        }
    }


    /**
     * Click action while a task is active: pauses that single task by ID.
     */
    private final class PauseOnClickListener implements View.OnClickListener {
        private int mTaskId;


        public PauseOnClickListener(int taskId) {
            this.mTaskId = taskId;
        }
        
        
        @Override
        public void onClick(View view) {
            mDlManager.pause(mTaskId);
        }
    }


    /**
     * Click action for a task in state 1 or 5: opens the popup, where one item cancels the task
     * and the other starts it again.
     */
    private final class RestartOnClickListener implements View.OnClickListener {
        private int mTaskId;
        private DownloadMusicInfo mInfo = null;


        public RestartOnClickListener(DownloadMusicInfo info, int taskId) {
            this.mInfo = info;
            this.mTaskId = taskId;
        }
        
        
        @Override
        public void onClick(View view) {
            popupMenuCreate(mInfo, mTaskId, false, view);
        }
    }


    /**
     * Click action for a row with no task and no file. It checks the network and free space, then
     * enqueues a task and registers the row under the new ID.
     */
    private final class StartOnClickListener implements View.OnClickListener {
        private DownloadMusicInfo mInfo = null;


        StartOnClickListener(DownloadMusicInfo info) {
            this.mInfo = info;
        }
        
        
        @Override
        public void onClick(View view) {
            if (canDownload() == false) return;
            if (mInfo == null) return;
            final TrackData data = mInfo.getTrackData();
            int size = 0;
            if (data != null) {
                // A missing track leaves size at 0, which passes the free-space check; enqueueing
                // below still requires data.
                size = mInfo.getTrackData().getInt(12);
            }
            // For example, with the default free space of 0, a track whose size value is 3 shows
            // the free-space error and nothing is enqueued.
            if (mDownloadFreeSpace < size) {
                showAlertDialog(mContext.getString(R.string.ONKTitleFreeSpaceError), mContext.getString(R.string.ONKMessageFreeSpaceError));
                return;
            }
            final DownloadManager dlManager = mDlManager;
            if (dlManager != null && data != null) {
                // If a partial file can be resumed, the user chooses. OK enqueues with the resume
                // flag set to true, and Cancel enqueues a fresh download. Closing the dialog any
                // other way enqueues nothing.
                boolean result = data.canResumeDownload(SettingManager.getSharedManager().getDownloadSaveFolder());
                if (result == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getString(R.string.ONKTitleAttention));
                    String messageFormat = mContext.getString(R.string.ONKMessageDownloadResume);
                    String[] parameters = new String[] {
                            mContext.getString(android.R.string.ok),
                            mContext.getString(android.R.string.cancel)
                    };
                    // The message format receives the OK and Cancel labels as its two arguments,
                    // so the text can name the buttons.
                    String message = String.format(messageFormat, (Object[]) parameters);
                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int startTaskId = dlManager.enqueue(mAccountInfoUtil.getCachedUserId(), mAccountInfoUtil.getCachedPassword(), data, true);
                            mDownloadObserver.registerListener(startTaskId, mInfo);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int startTaskId = dlManager.enqueue(mAccountInfoUtil.getCachedUserId(), mAccountInfoUtil.getCachedPassword(), data);
                            mDownloadObserver.registerListener(startTaskId, mInfo);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // No resumable file, so a fresh download is enqueued straight away without
                    // asking.
                    int startTaskId = dlManager.enqueue(mAccountInfoUtil.getCachedUserId(), mAccountInfoUtil.getCachedPassword(), data);
                    mDownloadObserver.registerListener(startTaskId, mInfo);
                }
            }
        }
    }
}
