/*
 * Keeps the flat row list behind a purchase list view and binds each row to a view holder. The
 * list starts as one row per order. Opening an order inserts a header row after it, then each
 * goods row followed by its track rows. mAdapterArray holds the rows in display order. mStableIds
 * maps each row's data id to its current position and is renumbered after every insert or removal.
 * mOrderInfoResponses caches each order's detail response, so setOrderList can reopen orders that
 * were open before, and removeOrderInfo can work out how many rows to take out.
 */
package com.obmelio.ru.musicplayer.downloader.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmelio.DownloaderService;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.jp.library.onkdownloader.DownloadTask;
import com.obmelio.jp.library.onkdownloader.TrackData;
import com.obmelio.jp.library.onkdownloader.v3.DownloaderConstants;
import com.obmelio.jp.library.onkdownloader.v3.GetOrderInfoResponse;
import com.obmelio.jp.library.onkdownloader.v3.GetOrderListResponse;
import com.obmelio.jp.library.onkdownloader.v3.GoodsData;
import com.obmelio.jp.library.onkdownloader.v3.OrderData;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.graphics.URLDrawable;
import com.obmelio.ru.musicplayer.util.ArtWorkConstants;
import com.obmelio.ru.musicplayer.util.DefaultArtWorkCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

public class PurchaseList {
    /**
     * Contract for one row. The one-argument bind fills every view; the task overload refreshes
     * only download-related views. getDataId is the key under which the row's position sits in
     * mStableIds. getGoodsItemId is the data id of a track's parent goods row, and 0 for other row
     * types.
     */
    public interface IPurchaseData {
        public void bindViewHolder(PurchaseListAdapterEx.PurchaseViewHolder viewHolder);
        public void bindViewHolder(PurchaseListAdapterEx.PurchaseViewHolder viewHolder, DownloadTask task);
        public Object getData();
        public int getDataId();
        public int getItemType();
        public int getGoodsItemId();
        public boolean isOpened();
        public void setOpenedFlag(boolean isOpened);
    }

    /**
     * Track row. Its data id is the track's task id, so the same number finds both the row and the
     * DownloadManager task.
     */
    private static class ListTrackData implements IPurchaseData {
        TrackData mTrackData;
        int goodsItemId;
        int id;

        ListTrackData(TrackData track, int id) {
            mTrackData = track;
            // The id argument is not used as this row's id. It is the parent goods row id, kept in
            // goodsItemId below.
            this.id = mTrackData.getTaskId();
            goodsItemId = id;
        }

        @Override
        public void bindViewHolder(PurchaseListAdapterEx.PurchaseViewHolder viewHolder) {
            if (viewHolder == null) {
                return;
            }
            int trackNo = mTrackData.getInt(DownloaderConstants.TrackDataTrackNo);
            TextView trackNoTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_number);
            if (trackNoTextView != null) {
                trackNoTextView.setText(String.valueOf(trackNo));
            }

            String trackTitle = mTrackData.getString(DownloaderConstants.TrackDataTrackTitle);
            TextView trackTitleTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_title);
            if (trackTitleTextView != null) {
                trackTitleTextView.setText(trackTitle);
            }

            String trackArtist = mTrackData.getString(DownloaderConstants.TrackDataAlbumArtist);
            TextView trackArtistTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_artist);
            if (trackArtistTextView != null) {
                trackArtistTextView.setText(trackArtist);
            }

            int trackFileSize = mTrackData.getInt(DownloaderConstants.TrackDataFileSize);
            TextView trackFileSizeTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_size);
            if (trackFileSizeTextView != null) {
                // A size of zero or less shows the ONKMessageLessThan1MB text instead of a number.
                if (trackFileSize > 0) {
                    trackFileSizeTextView.setText(String.valueOf(trackFileSize));
                } else {
                    trackFileSizeTextView.setText(R.string.ONKMessageLessThan1MB);
                }
            }

            // mTrackData is typed TrackData, so this calls the TrackData overload, which checks
            // the file on disk before it looks at any task.
            updateDownloadCount(viewHolder, mTrackData);
            updateDownloadState(viewHolder, mTrackData);
        }

        @Override
        public void bindViewHolder(PurchaseListAdapterEx.PurchaseViewHolder viewHolder, DownloadTask task) {
            if (viewHolder != null) {
                // The remaining count still comes from mTrackData, but the state comes straight
                // from the given task, with no disk check.
                updateDownloadCount(viewHolder, mTrackData);
                updateDownloadState(viewHolder, task);
            }
        }

        @Override
        public Object getData() {
            return mTrackData;
        }

        @Override
        public int getDataId() {
            return id;
        }

        @Override
        public int getGoodsItemId() {
            return goodsItemId;
        }

        @Override
        public int getItemType() {
            return ITEM_TYPE_TRACK;
        }

        @Override
        public boolean isOpened() {
            return false;
        }

        @Override
        public void setOpenedFlag(boolean isOpened) {
        }

        private void updateDownloadCount(@NonNull PurchaseListAdapterEx.PurchaseViewHolder viewHolder,
                                         @NonNull TrackData trackData) {
            int downloadCount = trackData.getInt(DownloaderConstants.TrackDataRemainingDlCount);
            TextView remainingTimesTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_remaining_times);
            if (remainingTimesTextView != null) {
                remainingTimesTextView.setText(String.valueOf(downloadCount));
            }
        }

        /**
         * Maps a task state to the state text, text color, icon, icon tag, progress bar and row
         * clickability. States 0 and 4 show downloading, 1 and 5 show paused, 3 shows complete,
         * and any other state looks like a null task. Each branch sets all five parts so none
         * keeps a value from an earlier state.
         */
        private void updateDownloadState(@NonNull PurchaseListAdapterEx.PurchaseViewHolder viewHolder,
                                         @Nullable DownloadTask task) {
            if (task == null) {
                updateDownloadStateTextView(viewHolder, R.color.text_color_dl_004,
                        R.string.ONKStringNotDownloaded,
                        ImageView.VISIBLE);
                updateDownloadStateImageView(viewHolder,
                        R.drawable.selector_btn_downloader_small_download_icon, 3);
                updateProgressBar(viewHolder, 0, View.GONE);
                updateListRowClickable(viewHolder, false);
                return;
            }

            switch (task.getState()) {
                case 0:
                case 4:
                    updateDownloadStateTextView(viewHolder, R.color.text_color_dl_004,
                            R.string.ONKStringDownloading,
                            ImageView.VISIBLE);
                    updateDownloadStateImageView(viewHolder,
                            R.drawable.selector_btn_downloader_small_pause_icon,
                            5);
                    // The progress is drawn against the fixed maximum of 100 that
                    // updateProgressBar sets.
                    updateProgressBar(viewHolder, task.getProgress(), View.VISIBLE);
                    updateListRowClickable(viewHolder, false);
                    break;

                case 1:
                case 5:
                    updateDownloadStateTextView(viewHolder, R.color.text_color_dl_004,
                            R.string.ONKStringDownloadPause,
                            ImageView.VISIBLE);
                    updateDownloadStateImageView(viewHolder,
                            R.drawable.selector_btn_downloader_small_download_icon,
                            4);
                    updateProgressBar(viewHolder, task.getProgress(), View.VISIBLE);
                    updateListRowClickable(viewHolder, false);
                    break;

                case 3:
                    updateDownloadStateTextView(viewHolder, R.color.text_color_dl_006,
                            R.string.ONKStringDownloadComplete, ImageView.VISIBLE);
                    updateDownloadStateImageView(viewHolder,
                            R.drawable.selector_btn_downloader_small_complete_icon,
                            6);
                    updateProgressBar(viewHolder, 0, View.GONE);
                    // Of the task states, only a completed download makes the whole row clickable.
                    updateListRowClickable(viewHolder, true);
                    break;

                default:
                    updateDownloadStateTextView(viewHolder, R.color.text_color_dl_004,
                            R.string.ONKStringNotDownloaded,
                            ImageView.VISIBLE);
                    updateDownloadStateImageView(viewHolder,
                            R.drawable.selector_btn_downloader_small_download_icon,
                            3);
                    updateProgressBar(viewHolder, 0, View.GONE);
                    updateListRowClickable(viewHolder, false);
                    break;
            }
        }

        /**
         * Picks a track's state in a fixed order. A file already under the download root wins.
         * Next, a track flagged as not downloadable. Only then is the live task looked up by task
         * id. A downloaded track that is also flagged not downloadable still shows as complete,
         * because that check comes first.
         */
        private void updateDownloadState(@NonNull PurchaseListAdapterEx.PurchaseViewHolder viewHolder,
                                         @Nullable TrackData trackData) {
            if (trackData == null) {
                return;
            }

            DownloaderService service = DownloaderService.getService();
            DownloadManager downloadManager = service.getDownloadManager();
            // isDownloaded is checked against the DownloadManager's current root directory, so
            // changing the root changes which tracks count as downloaded.
            String downloadedPath = downloadManager.getRootDirectory();

            boolean isDownloadAvailable = trackData.getBoolean(DownloaderConstants.TrackDataDownloadable);
            boolean isDownloaded = trackData.isDownloaded(downloadedPath);
            if (isDownloaded) {
                updateDownloadStateTextView(viewHolder, R.color.text_color_dl_006,
                        R.string.ONKStringDownloadComplete,
                        ImageView.VISIBLE);
                updateDownloadStateImageView(viewHolder,
                        R.drawable.selector_btn_downloader_small_complete_icon,
                        6);
                updateProgressBar(viewHolder, 0, View.GONE);
                // A downloaded row is clickable only when the track's TrackDataItemType is 0.
                updateListRowClickable(viewHolder,
                        (trackData.getInt(DownloaderConstants.TrackDataItemType)==0));
            } else if (!isDownloadAvailable) {
                // The text is set but made INVISIBLE, so it keeps its space in the layout while
                // the icon changes.
                updateDownloadStateTextView(viewHolder, R.color.text_color_dl_004,
                        R.string.ONKStringDownloadComplete,
                        ImageView.INVISIBLE);
                updateDownloadStateImageView(viewHolder, R.drawable.hfp17_pio_p_170, 7);
                updateProgressBar(viewHolder, 0, View.GONE);
                updateListRowClickable(viewHolder, false);
            } else {
                // getTaskAt may give no task, and the DownloadTask overload then shows the track
                // as not downloaded.
                updateDownloadState(viewHolder, downloadManager.getTaskAt(trackData.getTaskId()));
            }
        }

        private void updateDownloadStateTextView(@NonNull PurchaseListAdapterEx.PurchaseViewHolder viewHolder,
                                                 @ColorRes int colorResId,
                                                 @StringRes int msgResId,
                                                 int visibility) {
            TextView trackStateTextView = (TextView) viewHolder.itemView
                    .findViewById(R.id.txt_track_state);
            if (trackStateTextView != null) {
                trackStateTextView.setVisibility(visibility);
                trackStateTextView.setText(msgResId);
                Context context = trackStateTextView.getContext();
                // ContextCompat.getColor resolves the color resource against the view's own
                // context.
                trackStateTextView.setTextColor(ContextCompat.getColor(context, colorResId));
            }
        }

        private void updateDownloadStateImageView(@NonNull PurchaseListAdapterEx.PurchaseViewHolder viewHolder,
                                                  @DrawableRes int resId, Integer tag) {
            ImageView downloadIconImageView = (ImageView)viewHolder.itemView
                    .findViewById(R.id.track_row_download_icon);
            if (downloadIconImageView != null) {
                downloadIconImageView.setImageResource(resId);
                downloadIconImageView.setTag(tag);
                // The listener is attached again on every bind, together with the tag it will
                // read.
                downloadIconImageView.setOnClickListener(viewHolder.buttonClickListener);
            }
        }

        private void updateListRowClickable(@NonNull PurchaseListAdapterEx.PurchaseViewHolder viewHolder,
                                             boolean isClickable) {
            viewHolder.itemView.setClickable(isClickable);
        }

        private void updateProgressBar(@NonNull PurchaseListAdapterEx.PurchaseViewHolder viewHolder,
                                       int value, int visibility) {
            ProgressBar progressBar = (ProgressBar) viewHolder.itemView
                    .findViewById(R.id.progress_bar);
            if (progressBar != null) {
                // The maximum is reset on each call so that callers always pass progress on a 0 to
                // 100 scale.
                progressBar.setMax(100);
                progressBar.setProgress(value);
                progressBar.setVisibility(visibility);
            }
        }
    }

    /**
     * Goods (album) row. Its id is passed in by setOrderInfo, built from the order number and the
     * goods number.
     */
    private static class ListGoodsData implements IPurchaseData {
        GoodsData mGoodsData;
        int id;

        ListGoodsData(GoodsData goods, int id) {
            mGoodsData = goods;
            this.id = id;
        }

        @Override
        public void bindViewHolder(PurchaseListAdapterEx.PurchaseViewHolder viewHolder) {
            if (viewHolder == null) {
                return;
            }
            String goodsTitle = mGoodsData.getString(DownloaderConstants.GoodsDataAlbumTitle);
            TextView goodsTitleTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_title);
            if (goodsTitleTextView != null) {
                goodsTitleTextView.setText(goodsTitle);
            }

            String goodsArtist = mGoodsData.getString(DownloaderConstants.GoodsDataAlbumArtist);
            TextView goodsArtistTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_artist);
            if (goodsArtistTextView != null) {
                goodsArtistTextView.setText(goodsArtist);
            }

            // Remaining size across the goods' tracks. The state text shows only while some size
            // remains.
            int allFileSize = mGoodsData.getTotalRemainingFilesize();
            TextView fileSizeTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_size);
            if (fileSizeTextView != null) {
                fileSizeTextView.setText(String.valueOf(allFileSize));
            }

            String fileFormat = mGoodsData.getString(DownloaderConstants.GoodsDataFiletypeName);
            TextView fileFormatTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_format);
            if (fileFormatTextView != null) {
                fileFormatTextView.setText(fileFormat);
            }

            TextView downloadStateTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_state);
            if (downloadStateTextView != null) {
                int visibility = (allFileSize > 0)? View.VISIBLE: View.INVISIBLE;
                downloadStateTextView.setVisibility(visibility);
            }

            String artWorkPath = mGoodsData.getString(DownloaderConstants.GoodsDataCoverArtUrl);
            final ImageView artworkImage = (ImageView)viewHolder.itemView
                    .findViewById(R.id.album_art);
            if (artworkImage != null) {
                try {
                    // A cover URL that cannot be parsed throws MalformedURLException. The catch
                    // then loads with a null URL, so the default small artwork is shown.
                    URL url = new URL(artWorkPath);
                    URLDrawable.loadBitmap(url, getDefaultArtWorkBitmap(artworkImage.getContext()),
                                           artworkImage);
                } catch (MalformedURLException e) {
                    // failed to load artwork
                    URLDrawable.loadBitmap(null, getDefaultArtWorkBitmap(artworkImage.getContext()),
                                           artworkImage);
                }
            }

            ImageView gooodsDownloadIcon = (ImageView)viewHolder.itemView
                    .findViewById(R.id.album_row_download_icon);
            if (gooodsDownloadIcon != null) {
                gooodsDownloadIcon.setTag(2);
                gooodsDownloadIcon.setOnClickListener(viewHolder.buttonClickListener);
            }
        }

        /**
         * The task is ignored. Only the remaining size and the state text visibility are
         * refreshed, since a download changes the remaining size.
         */
        @Override
        public void bindViewHolder(PurchaseListAdapterEx.PurchaseViewHolder viewHolder, DownloadTask task) {
            if (viewHolder == null) {
                return;
            }
            int allFileSize = mGoodsData.getTotalRemainingFilesize();
            TextView fileSizeTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_size);
            if (fileSizeTextView != null) {
                fileSizeTextView.setText(String.valueOf(allFileSize));
            }

            TextView downloadStateTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_track_state);
            if (downloadStateTextView != null) {
                int visibility = (allFileSize > 0)? View.VISIBLE: View.INVISIBLE;
                downloadStateTextView.setVisibility(visibility);
            }
        }

        @Override
        public Object getData() {
            return mGoodsData;
        }

        @Override
        public int getDataId() {
            return id;
        }

        @Override
        public int getGoodsItemId() {
            // Goods rows have no parent goods row.
            return 0;
        }

        @Override
        public int getItemType() {
            return ITEM_TYPE_GOODS;
        }

        @Override
        public boolean isOpened() {
            return false;
        }

        @Override
        public void setOpenedFlag(boolean isOpened) {
        }

        private Bitmap getDefaultArtWorkBitmap(Context context) {
            return DefaultArtWorkCache.getBitmap(context, ArtWorkConstants.ART_WORK_SMALL_SIZE);
        }
    }

    /**
     * Order header row shown just below an opened order.
     */
    private static class ListOrderHeaderData implements IPurchaseData {
        GetOrderInfoResponse mOrderInfo;
        int id;

        ListOrderHeaderData(GetOrderInfoResponse orderInfo) {
            mOrderInfo = orderInfo;
            // The id hashes the order number plus "_HEADER". getOrderHeaderPosition rebuilds the
            // same string from a track's order id, so the two must stay in step.
            this.id = (mOrderInfo.getString(DownloaderConstants.GetOrderInfoResReqOrderID)
                    + "_HEADER").hashCode();

        }

        @Override
        public void bindViewHolder(PurchaseListAdapterEx.PurchaseViewHolder viewHolder) {
            if (viewHolder == null) {
                return;
            }
            // Total remaining size for the whole order. The header's state text is hidden once it
            // reaches 0.
            int allFileSize = mOrderInfo.getTotalRemainingFilesize();
            TextView allFileSizeTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_all_size);
            if (allFileSizeTextView != null) {
                allFileSizeTextView.setText(String.valueOf(allFileSize));
            }

            TextView albumHeaderDownloadStateTextView =
                    (TextView)viewHolder.itemView
                            .findViewById(R.id.album_header_download_state);
            if (albumHeaderDownloadStateTextView != null) {
                int visibility = (allFileSize > 0)? View.VISIBLE: View.INVISIBLE;
                albumHeaderDownloadStateTextView.setVisibility(visibility);
            }

            ImageView headerDownloadIcon = (ImageView)viewHolder.itemView
                    .findViewById(R.id.album_header_download_icon);
            if (headerDownloadIcon != null) {
                // Tag 1 lets the shared click listener tell the header icon apart from the other
                // icons.
                headerDownloadIcon.setTag(1);
                headerDownloadIcon.setOnClickListener(viewHolder.buttonClickListener);
            }
        }

        /**
         * Same size and state refresh as the full bind, but it does not touch the icon's tag or
         * listener.
         */
        @Override
        public void bindViewHolder(PurchaseListAdapterEx.PurchaseViewHolder viewHolder, DownloadTask task) {
            if (viewHolder == null) {
                return;
            }
            int allFileSize = mOrderInfo.getTotalRemainingFilesize();
            TextView allFileSizeTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.txt_all_size);
            if (allFileSizeTextView != null) {
                allFileSizeTextView.setText(String.valueOf(allFileSize));
            }

            TextView albumHeaderDownloadStateTextView =
                    (TextView)viewHolder.itemView
                            .findViewById(R.id.album_header_download_state);
            if (albumHeaderDownloadStateTextView != null) {
                int visibility = (allFileSize > 0)? View.VISIBLE: View.INVISIBLE;
                albumHeaderDownloadStateTextView.setVisibility(visibility);
            }
        }

        @Override
        public Object getData() {
            return mOrderInfo;
        }

        @Override
        public int getDataId() {
            return id;
        }

        @Override
        public int getGoodsItemId() {
            return 0;
        }

        @Override
        public int getItemType() {
            return ITEM_TYPE_HEADER;
        }

        @Override
        public boolean isOpened() {
            return false;
        }

        @Override
        public void setOpenedFlag(boolean isOpened) {
        }
    }

    /**
     * Top-level order row, the only row type whose opened flag is stored.
     */
    private static class ListOrderData implements IPurchaseData {
        OrderData mOrderData;
        int id;
        /**
         * True while the order's header, goods and track rows are in the list. setOrderInfo and
         * removeOrderInfo set it through setOpenFlag, and setOrderList reads it to reopen orders.
         */
        boolean mOpenFlag = false;

        ListOrderData(OrderData orderData) {
            mOrderData = orderData;
            // Keyed by the plain hash of the order id. setOrderInfo, removeOrderInfo, setOpenFlag
            // and setOrderList all find the order row through orderNo.hashCode().
            id = mOrderData.getString(DownloaderConstants.OrderDataOrderID).hashCode();
        }

        @Override
        public void bindViewHolder(PurchaseListAdapterEx.PurchaseViewHolder viewHolder) {
            if (viewHolder == null) {
                return;
            }
            String purchaseDate = mOrderData.getString(DownloaderConstants.OrderDataPurchaseDate);
            // Parses with the pattern yyyy-MM-dd'T'HH:mm:ss and formats as yyyy/MM/dd HH:mm, so
            // the seconds are dropped. If parsing throws, the raw string from the order data is
            // shown unchanged.
            SimpleDateFormat dest = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
            SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                    Locale.getDefault());
            try {
                purchaseDate = dest.format(source.parse(purchaseDate));
            } catch(Exception e){
                e.printStackTrace();
            }
            TextView purchaseDateTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.purchase_date);
            if (purchaseDateTextView != null) {
                purchaseDateTextView.setText(purchaseDate);
            }

            String orderNo = mOrderData.getString(DownloaderConstants.OrderDataOrderID);
            TextView orderNoTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.order_numbar);
            if (orderNoTextView != null) {
                orderNoTextView.setText(orderNo);
            }

            int currentDownloadCount = mOrderData.getInt(DownloaderConstants.OrderDataCanDownloadContentNum);
            TextView currentDownloadCountTextView = (TextView)viewHolder.itemView
                    .findViewById(R.id.enable_download_count);
            if (currentDownloadCountTextView != null) {
                currentDownloadCountTextView.setText(String.valueOf(currentDownloadCount));
            }

            ImageView reloadIcon = (ImageView)viewHolder.itemView
                    .findViewById(R.id.reload_icon);
            if (reloadIcon != null) {
                // The reload icon shows only while the order is opened. It gets tag 0 for the
                // shared click listener.
                int visibility = isOpened()? View.VISIBLE: View.INVISIBLE;
                reloadIcon.setVisibility(visibility);
                reloadIcon.setTag(0);
                reloadIcon.setOnClickListener(viewHolder.buttonClickListener);
            }
        }

        /**
         * Order rows show nothing that depends on a download task, so a task refresh leaves them
         * unchanged.
         */
        @Override
        public void bindViewHolder(PurchaseListAdapterEx.PurchaseViewHolder viewHolder, DownloadTask task) {
        }

        @Override
        public Object getData() {
            return mOrderData;
        }

        @Override
        public int getDataId() {
            return id;
        }

        @Override
        public int getGoodsItemId() {
            return 0;
        }

        @Override
        public int getItemType() {
            return ITEM_TYPE_ORDER;
        }

        @Override
        public boolean isOpened() {
            return mOpenFlag;
        }

        @Override
        public void setOpenedFlag(boolean isOpened) {
            mOpenFlag = isOpened;
        }

    }

    /**
     * Values returned by getItemType. They tell the four row classes apart, since other code only
     * sees IPurchaseData.
     */
    public static final int ITEM_TYPE_ORDER        = 0x01;
    public static final int ITEM_TYPE_HEADER       = 0x02;
    public static final int ITEM_TYPE_GOODS        = 0x03;
    public static final int ITEM_TYPE_TRACK        = 0x04;

    /**
     * Rows in display order. Each insert or removal here must be followed by renumbering
     * mStableIds for the rows after it.
     */
    Vector<IPurchaseData> mAdapterArray = null;
    /**
     * Detail responses keyed by orderNo.hashCode(). An entry stays after its order is closed,
     * which lets setOrderList reopen the order without a new response.
     */
    SparseArrayCompat<GetOrderInfoResponse> mOrderInfoResponses = null;
    /**
     * Maps a row's getDataId() to its index in mAdapterArray.
     */
    SparseIntArray mStableIds;

    /**
     * Counts the rows an opened order adds: one header, one row per goods and one per track. For
     * example, two goods with 3 and 5 tracks give 1 + 2 + 8 = 11. setOrderInfo inserts exactly
     * this many rows, and removeOrderInfo removes this many.
     */
    private int getOrderInfoCount(GetOrderInfoResponse response) {
        int orderHeaderCount = 1;
        int goodsDataCount = response.getGoodsCount();
        int totalTrackCount = goodsDataCount;

        for (int i=0; i < goodsDataCount; i++) {
            totalTrackCount += response.getGoodsData(i).getItemCount();
        }

        return orderHeaderCount + totalTrackCount;
    }

    private void setOpenFlag(String orderNo, boolean flag) {
        // Finds the order row through its stable id and then sets its opened flag.
        IPurchaseData order = get(mStableIds.get(orderNo.hashCode()));
        if (order != null) {
            order.setOpenedFlag(flag);
        }
    }

    public IPurchaseData get(int index) {
        // Vector.get throws ArrayIndexOutOfBoundsException for a position outside 0..getCount()-1.
        return mAdapterArray.get(index);
    }

    public int getCount() {
        return mAdapterArray.size();
    }

    /**
     * Only tracks have a parent goods row. Its position is looked up under the goods id that the
     * track row stores.
     */
    public int getGoodsDataPosition(IPurchaseData data) {
        if (data.getItemType() != ITEM_TYPE_TRACK) {
            return -1;
        }

        return mStableIds.get(data.getGoodsItemId());
    }

    /**
     * Returns -1 for non-track rows and for tracks with no data or no order id. Otherwise it
     * rebuilds the header id the same way ListOrderHeaderData does.
     */
    public int getOrderHeaderPosition(IPurchaseData data) {
        if (data.getItemType() != ITEM_TYPE_TRACK) {
            return -1;
        }

        TrackData td = (TrackData)data.getData();
        if (td == null) {
            return -1;
        }
        String orderNo = td.getString(DownloaderConstants.TrackDataOrderID);
        if (orderNo == null || orderNo.isEmpty()) {
            return -1;
        }

        return mStableIds.get((orderNo + "_HEADER").hashCode());
    }

    @Nullable
    public GetOrderInfoResponse getOrderInfo(String orderNo) {
        if (orderNo == null) {
            return null;
        }

        // Same hash key that putOrderInfo stores under.
        return mOrderInfoResponses.get(orderNo.hashCode());
    }

    public int getPosition(int mStableId) {
        // Unlike the other lookups, an unknown id gives -1 here instead of SparseIntArray's
        // default of 0.
        return mStableIds.get(mStableId, -1);
    }

    /**
     * Raises the remaining count on the matching TrackData inside the cached order response. The
     * order is found by the task's order id and the track by the task id. Nothing happens when
     * there is no task or the order has no cached response.
     */
    public void incrementDownloadCount(DownloadTask task) {
        if (task == null) {
            return;
        }

        TrackData taskTd = task.getTrackData();
        GetOrderInfoResponse response = getOrderInfo(taskTd.getString(DownloaderConstants.TrackDataOrderID));
        if (response == null) {
            return;
        }

        TrackData targetTd = null;
        int taskId = taskTd.getTaskId();
        int grdCount = response.getGoodsCount();
        for (int i=0; i < grdCount; i++) {
            GoodsData grd = response.getGoodsData(i);
            int trdCount = grd.getItemCount();
            for (int t=0; t < trdCount; t++) {
                TrackData trd = grd.getItemData(t);
                // The break leaves only the track loop. The check below then raises the count once
                // and leaves the goods loop, so only the first matching track is changed.
                if (taskId == trd.getTaskId()) {
                    targetTd = trd;
                    break;
                }
            }

            if (targetTd != null) {
                targetTd.incrementDownloadCount();
                break;
            }
        }
    }

    public void putOrderInfo(String orderNo, GetOrderInfoResponse response) {
        // Replaces any response already cached for this order number.
        mOrderInfoResponses.put(orderNo.hashCode(), response);
    }

    /**
     * Closes an opened order and returns how many rows it removed, so the caller can report the
     * removed range. The row count comes from the cached response, so that response must be the
     * one setOrderInfo inserted from.
     */
    public int removeOrderInfo(String orderNo) {
        // The header sits one row below the order row.
        int orderPosition = mStableIds.get(orderNo.hashCode());
        int removeStartPosition = orderPosition + 1;
        GetOrderInfoResponse response = getOrderInfo(orderNo);
        // Example: an order row at 3 with 11 rows below it removes positions 4 through 14, and the
        // row that was at 15 becomes 4.
        int itemsCount = getOrderInfoCount(response);

        // remove items
        for (int i = 0; i < itemsCount; i++) {
            // The removal position stays fixed because each Vector.remove shifts the next row into
            // it. The id is deleted first, while the row is still there to read it from.
            IPurchaseData data = get(removeStartPosition);
            mStableIds.delete(data.getDataId());
            mAdapterArray.remove(removeStartPosition);
        }

        // update stable ids
        int position = removeStartPosition;
        // Rows after the removed block have moved up, so each one is renumbered from the start
        // position onward.
        ListIterator<IPurchaseData> iter = mAdapterArray
                .listIterator(removeStartPosition);
        while(iter.hasNext()) {
            IPurchaseData data = iter.next();
            mStableIds.put(data.getDataId(), position);
            position++;
        }

        // The cached response is kept, and only the opened flag is cleared.
        setOpenFlag(orderNo, false);
        return itemsCount;
    }

    /**
     * @return count of added items
     */
    public int setOrderInfo(GetOrderInfoResponse response) {
        // Opens an order by inserting its rows right after the order row: the header first, then
        // each goods row followed by its tracks. updatePosition moves past each inserted row, so
        // the block keeps that order. Example: an order at 2 with one goods holding two tracks
        // puts the header at 3, the goods row at 4 and the tracks at 5 and 6. The rows that were
        // at 3 and later are then renumbered from 7.
        String orderNo = response.getString(DownloaderConstants.GetOrderInfoResReqOrderID);
        int orderPosition = mStableIds.get(orderNo.hashCode());
        int updatePosition = orderPosition + 1;

        // add order header
        IPurchaseData orderHeader = new ListOrderHeaderData(response);
        // Both the map entry and the insert use the same position before updatePosition is raised.
        mStableIds.put(orderHeader.getDataId(), updatePosition);
        mAdapterArray.add(updatePosition++, orderHeader);

        // add goods and tracks
        int goodsCount = response.getGoodsCount();
        for (int i=0; i < goodsCount; i++) {
            GoodsData goods = response.getGoodsData(i);
            // The goods id hashes the order number, "_" and the goods number, so it differs from
            // one order to the next. Its tracks store this same id for getGoodsDataPosition.
            int goodsId = (orderNo + "_" + String.valueOf(goods.getInt(DownloaderConstants.GoodsDataGoodsNo)))
                    .hashCode();
            IPurchaseData data = new ListGoodsData(goods, goodsId);
            int trackCount = goods.getItemCount();

            mStableIds.put(data.getDataId(), updatePosition);
            mAdapterArray.add(updatePosition++, data);
            for (int t=0; t < trackCount; t++) {
                TrackData track = goods.getItemData(t);
                // The goods id is passed as the parent id. The track row's own id comes from its
                // task id.
                data = new ListTrackData(track, goodsId);

                mStableIds.put(data.getDataId(), updatePosition);
                mAdapterArray.add(updatePosition++, data);
            }
        }

        // update stable ids
        int position = updatePosition;
        // Starts after the last inserted row and shifts the positions of all the rows that were
        // pushed down.
        ListIterator<IPurchaseData> iter = mAdapterArray.listIterator(updatePosition);
        while(iter.hasNext()) {
            IPurchaseData data = iter.next();
            mStableIds.put(data.getDataId(), position);
            position++;
        }

        // Cached so that removeOrderInfo, getOrderInfo, incrementDownloadCount and a later
        // setOrderList can find this response.
        putOrderInfo(orderNo, response);
        setOpenFlag(orderNo, true);

        // Computed the same way as the rows inserted above, so it equals the number of rows added.
        return getOrderInfoCount(response);
    }

    /**
     * Rebuilds the list with one closed row per order, then reopens each order that was open in
     * the old list. A null response leaves the list unchanged.
     */
    public void setOrderList(GetOrderListResponse response) {
        if (response == null) {
            return;
        }

        // The old rows are copied before clearing, because their opened flags are read after the
        // rebuild.
        Vector<IPurchaseData> oldArray = new Vector<IPurchaseData>(mAdapterArray);
        mAdapterArray.clear();
        mStableIds.clear();

        int size = response.getOrderCount();
        for (int i=0; i < size; i++) {
            IPurchaseData orderData = new ListOrderData(response.getOrderData(i));
            mAdapterArray.add(orderData);
            // At this point only order rows exist, so each row's position is its index i.
            mStableIds.put(orderData.getDataId(), i);
        }

        // restore open ui status
        for (int o = 0; o < oldArray.size(); o++) {
            IPurchaseData data = oldArray.get(o);
            // New order rows start closed. setOrderInfo reopens each order that was open, is still
            // listed and still has a cached response, and renumbers the later rows as it goes.
            if (data.getItemType() == ITEM_TYPE_ORDER && data.isOpened()) {
                OrderData order = (OrderData)data.getData();
                String orderNo = order.getString(DownloaderConstants.OrderDataOrderID);
                GetOrderInfoResponse orderInfo = getOrderInfo(orderNo);
                if (orderInfo != null && getPosition(orderNo.hashCode()) >= 0) {
                    setOrderInfo(orderInfo);
                }
            }
        }
    }

    /**
     * Creates the three empty containers. Every other method uses them without a null check.
     */
    public PurchaseList() {
        mStableIds = new SparseIntArray();
        mAdapterArray = new Vector<IPurchaseData>();
        mOrderInfoResponses = new SparseArrayCompat<GetOrderInfoResponse>();
    }
}
