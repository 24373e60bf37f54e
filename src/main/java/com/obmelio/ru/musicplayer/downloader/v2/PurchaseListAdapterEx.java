/*
 * Feeds a RecyclerView from a PurchaseList: each row's view type and content come from the list
 * entry at that position, and PurchaseViewHolder inflates one of four row layouts for types 1 to
 * 4. Every holder the adapter creates gets the adapter's OnItemClickListener, so taps on a whole
 * row and taps on tagged buttons inside a row all reach that one listener. Row taps are routed by
 * view type and button taps by the Integer tag on the clicked view, and both report the holder's
 * current adapter position.
 */
package com.obmelio.ru.musicplayer.downloader.v2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obmelio.ru.musicplayer.R;

/**
 * ダウンロード購入済み画面のコンテンツリストアダプタ
 */

public class PurchaseListAdapterEx extends RecyclerView.Adapter {

    /**
     * buttonClickListener reads these values from a view's tag; a view with no Integer tag 0 to 7
     * falls to BUTTON_TAG_INVALID or the default case and triggers no callback.
     */
    static final int BUTTON_TAG_INVALID = -1;
    static final int BUTTON_TAG_ORDER_UPDATE = 0;
    static final int BUTTON_TAG_HEADER_MENU = 1;
    static final int BUTTON_TAG_ALBUM_MENU = 2;
    static final int BUTTON_TAG_DOWNLOAD_ENQUEUE = 3;
    static final int BUTTON_TAG_DOWNLOAD_START = 4;
    static final int BUTTON_TAG_DOWNLOAD_PAUSE = 5;
    static final int BUTTON_TAG_DOWNLOAD_DONE = 6;
    static final int BUTTON_TAG_DOWNLOAD_DISABLE = 7;

    final PurchaseList mAdapterList;
    OnItemClickListener mOnItemClickListener;

    /**
     * Receives every click from the list; position is the holder's adapter position at click time,
     * which RecyclerView reports as NO_POSITION (-1) while a layout update is pending.
     */
    interface OnItemClickListener {
        void onOrderItemClick(RecyclerView.ViewHolder holder, int position);
        void onTrackItemClick(RecyclerView.ViewHolder holder, int position);
        void onUpdateOrderInfoButtonClick(View v, int position);
        void onHeaderRowMenuButtonClick(View v, int position);
        void onAlbumRowMenuButtonClick(View v, int position);
        void onDownloadEnqueueButtonClick(View v, int position);
        void onDownloadStartButtonClick(View v, int position);
        void onDownloadPauseButtonClick(View v, int position);
        void onDownloadDoneButtonClick(View v, int position);
        void onDownloadDisableButtonClick(View v, int position);
    }

    public PurchaseListAdapterEx(@NonNull PurchaseList adapterList, OnItemClickListener listener) {
        mAdapterList = adapterList;
        mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return mAdapterList.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // The type comes from the entry itself; a null entry falls back to the base adapter's type
        // 0, which getViewHolder maps to no layout.
        PurchaseList.IPurchaseData data = mAdapterList.get(position);
        if(data != null) {
            viewType = data.getItemType();
        } else {
            viewType = super.getItemViewType(position);
        }
        return viewType;
    }

    /**
     * アイテムをバインドする
     * @param holder アイテム
     * @param position 表示位置
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PurchaseList.IPurchaseData data = mAdapterList.get(position);
        if(data != null) {
            // The cast holds because onCreateViewHolder builds only PurchaseViewHolder instances;
            // filling in the views is left to the entry.
            data.bindViewHolder((PurchaseViewHolder)holder);
        }
    }

    /**
     * ViewHolderを生成する
     * @param parent 親ビュー
     * @param viewType アイテムタイプ
     * @return ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        PurchaseViewHolder holder = null;
        if(context != null) {
            // A type outside 1 to 4 yields null here, so no listener is set.
            holder = PurchaseViewHolder.getViewHolder(context, viewType);
            if(holder != null) {
                holder.setOnItemClickListener(mOnItemClickListener);
            }
        }
        return holder;
    }


    public static class PurchaseViewHolder extends RecyclerView.ViewHolder {

        private OnItemClickListener mItemClickListener;

        /**
         * アイテムタイプにより適切なViewHolderを取得する
         * @param context コンテキスト
         * @param viewType アイテムタイプ
         * @return アイテムタイプにより適切なViewHolder
         */
        public static PurchaseViewHolder getViewHolder(@NonNull Context context, int viewType) {
            View v = null;
            PurchaseViewHolder holder = null;
            // Example: an entry of type 3 inflates layout_list_row_type_purchase_album, but only
            // types 1 and 4 get a row-tap callback in mViewClickListener.
            switch(viewType) {
                case 1:
                    v = View.inflate(context, R.layout.layout_list_row_type_purchase_date, null);
                    holder = new PurchaseViewHolder(v);
                    break;
                case 2:
                    v = View.inflate(context, R.layout.layout_list_row_type_purchase_album_header, null);
                    holder = new PurchaseViewHolder(v);
                    break;
                case 3:
                    v = View.inflate(context, R.layout.layout_list_row_type_purchase_album, null);
                    holder = new PurchaseViewHolder(v);
                    break;
                case 4:
                    v = View.inflate(context, R.layout.layout_list_row_type_purchase_contents, null);
                    holder = new PurchaseViewHolder(v);
                    break;
                default:
                    break;
            }
            return holder;
        }

        public PurchaseViewHolder(View itemView) {
            super(itemView);
            // mViewClickListener is a field initializer, which Java runs after super() and before
            // this line, so the listener passed here is already non-null.
            itemView.setOnClickListener(mViewClickListener);
        }


        /**
         * リストのアイテムをクリックした時のリスナーを設定する
         * @param listener リスナー
         */
        public void setOnItemClickListener(OnItemClickListener listener) {
            // Both click listeners call this listener directly, so it has to be set before the row
            // can be tapped.
            mItemClickListener = listener;
        }

        /**
         * 内部で使用されるリストアイテムをクリックした時のリスナー
         */
        private View.OnClickListener mViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the type the holder was created for, so the switch matches the entry
                // type returned by getItemViewType.
                int itemType = PurchaseViewHolder.this.getItemViewType();
                int index = PurchaseViewHolder.this.getAdapterPosition();
                switch (itemType) {
                    case 1:
                        mItemClickListener.onOrderItemClick(PurchaseViewHolder.this, index);
                        break;
                    case 4:
                        mItemClickListener.onTrackItemClick(PurchaseViewHolder.this, index);
                        break;
                    default:break;
                }
            }
        };

        /**
         * リストのアイテムに含まれるボタンをクリックした時のリスナー
         */
        public View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag picks the callback: an Integer tag of 5 calls
                // onDownloadPauseButtonClick, while a missing or non-Integer tag leaves viewTag at
                // -1, which hits the empty default case.
                Object object = v.getTag();
                int viewTag = BUTTON_TAG_INVALID;
                if(object instanceof Integer) {
                    Integer tag = (Integer)object;
                     viewTag = tag.intValue();
                }
                int index = PurchaseViewHolder.this.getAdapterPosition();
                switch (viewTag) {
                    case BUTTON_TAG_ORDER_UPDATE:
                        mItemClickListener.onUpdateOrderInfoButtonClick(v, index);
                        break;
                    case BUTTON_TAG_HEADER_MENU:
                        mItemClickListener.onHeaderRowMenuButtonClick(v, index);
                        break;
                    case BUTTON_TAG_ALBUM_MENU:
                        mItemClickListener.onAlbumRowMenuButtonClick(v, index);
                        break;
                    case BUTTON_TAG_DOWNLOAD_ENQUEUE:
                        mItemClickListener.onDownloadEnqueueButtonClick(v, index);
                        break;
                    case BUTTON_TAG_DOWNLOAD_START:
                        mItemClickListener.onDownloadStartButtonClick(v, index);
                        break;
                    case BUTTON_TAG_DOWNLOAD_PAUSE:
                        mItemClickListener.onDownloadPauseButtonClick(v, index);
                        break;
                    case BUTTON_TAG_DOWNLOAD_DONE:
                        mItemClickListener.onDownloadDoneButtonClick(v, index);
                        break;
                    case BUTTON_TAG_DOWNLOAD_DISABLE:
                        mItemClickListener.onDownloadDisableButtonClick(v, index);
                        break;
                    default:break;
                }
            }
        };
    }
}
