/*
 * Lets the user pick an audio output route from the system MediaRouter in a list dialog.
 * MediaRouteAdapter takes a snapshot of the router's routes and keeps live-audio routes and routes
 * whose type mask equals one fixed value. Tapping a row selects that route for all of its
 * supported types and dismisses the dialog. A footer row starts UsbDeviceSearch, which waits, asks
 * the shared MusicPlayer to search for devices, then rebuilds the snapshot and refreshes the list
 * on the UI thread. mMediaRouteAdapter and mFooterView are set while the dialog is created and are
 * shared by the listeners and the task.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRouter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.nolog;

/**
 * MediaRouterを使用したダイアログフラグメントの実装.
 *
 * <p>MediaRouterによる再生デバイスをダイアログから選択する。</p>
 */
public class MediaRouterDialogFragment extends DialogFragment {
    /** TAG用文字列。 */
    static final String TAG = "MediaRouterDialogFragment";

    /* MediaRouterを通じて取得した再生デバイスのリスト。 */
    private class MediaRouteAdapter extends BaseAdapter implements WrapperListAdapter {
        /** MediaRouter のインスタンス。 */
        private MediaRouter mMediaRouter = null;
        /** MediaRouteInfoを保持するリスト。 */
        private List<MediaRouter.RouteInfo> mListRouteInfo = new ArrayList<MediaRouter.RouteInfo>();

        /**
         * コンストラクタ.
         *
         * @param context コンテキスト。
         */
        public MediaRouteAdapter(Context context) {
            // The route list is filled once here. Later route changes appear only after
            // updateRouteInfoList and notifyDataSetChanged are called.
            mMediaRouter = (MediaRouter)context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
            createRouteInfoList();
        }

        /**
         * MediaRouterからMediaRouteInfoを取得し、リストに保存する.
         */
        private void createRouteInfoList() {
            // A route is kept if its supported-type mask equals this constant exactly, or if it
            // has the live audio bit. For example, a mask with this bit plus the live audio bit
            // passes the second test. A mask with this bit plus some other non-audio bit fails
            // both tests and is dropped.
            final int MEDIA_ROUTE_ENABLED_EXTERNAL_SESSION_MASK = 0x00800000;
            int count = mMediaRouter.getRouteCount();
            for (int index = 0; index < count; index++) {
                MediaRouter.RouteInfo info = mMediaRouter.getRouteAt(index);
                int mask = info.getSupportedTypes();

                // This is an equality test, not a bit test, so any extra bit rules this branch
                // out.
                if (mask == MEDIA_ROUTE_ENABLED_EXTERNAL_SESSION_MASK) {
                    // サポートタイプがこの値のみのルートを管理対象とする。
                    mListRouteInfo.add(info);
                }
                else if ((mask & android.media.MediaRouter.ROUTE_TYPE_LIVE_AUDIO) == android.media.MediaRouter.ROUTE_TYPE_LIVE_AUDIO) {
                    // ライブオーディオ出力に対応するルートを管理対象とする。
                    mListRouteInfo.add(info);
                }
            }
        }

        /**
         * 保存されたMediaRouteInfoの個数を取得する.
         *
         * @return MediaRouteInfoの個数を返す.
         */
        private int getMediaRouteCount() {
            return mListRouteInfo != null ? mListRouteInfo.size() : 0;
        }

        /**
         * 指定したindexに関連付けられたMediaRouteInfoを取得する.
         *
         * @param index 取得したいMediaRouteInfoのindex。
         * @return MediaRouteInfo インスタンス。
         */
        private MediaRouter.RouteInfo getMediaRouteInfo(int index) {
            // Positions outside 0 to size minus 1 throw from List.get.
            return mListRouteInfo.get(index);
        }

        /**
         * リストアイテムがすべて有効状態かを返す.
         *
         * @return true:すべて有効状態、false:一部無効のアイテムが存在する。
         */
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * リストのアイテム数を返す.
         *
         * @return リストのアイテム数。
         */
        @Override
        public int getCount() {
            return getMediaRouteCount();
        }

        /**
         * 指定された位置にある特定のアイテムを取得する。
         *
         * @param position アイテムの位置。
         * @return 指定された位置にある {@link android.media.MediaRouter.RouteInfo} インスタンス。
         */
        @Override
        public Object getItem(int position) {
            return getMediaRouteInfo(position);
        }

        /**
         * 指定された位置にあるアイテムの row-id を返す。
         *
         * @param position アイテムの位置。
         * @return アイテムのrow-id。
         */
        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so callers identify a route by its position, as
            // mOnClickListener does.
            return 0;
        }

        /**
         * アイテムのViewを表すタイプのIDを返す。
         *
         * @param position アイテムの位置.
         * @return アイテムが表すViewのタイプを表す数値。
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * 指定された位置にあるアイテムを表すViewを取得する。
         *
         * @param position アイテムの位置.
         * @param convertView 本来のアイテムのViewではなく、再利用されるView。再利用可能でない場合は null.
         * @param parent このViewがアタッチされる予定のView.
         * @return 指定アイテムを表すView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is. Only a null convertView inflates the platform
            // dialog item layout.
            if (convertView == null) {
                int type = android.R.layout.select_dialog_item;
                convertView = View.inflate(parent.getContext(), type, null);
            }

            // The cast relies on the root of the inflated layout being a TextView.
            TextView view = (TextView)convertView;
            MediaRouter.RouteInfo info = (MediaRouter.RouteInfo)getItem(position);
            if (view != null && info != null) {
                CharSequence text;

                // The description is preferred where the API offers it. If the description is
                // null, or on older releases, the route name is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // getDescription()はAPI 18から利用可能。
                    text = info.getDescription();
                    if (text == null) {
                        text = info.getName();
                    }
                }
                else {
                    text = info.getName();
                }

                view.setText(text);
            }

            return convertView;
        }

        /**
         * 再利用可能なユニークなViewを生成するための個数を返す。
         * @return　Viewタイプの個数を返す。通常は1、viewの種類を増やす場合は増やす個数。
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * ラップしているアダプタを取得する。
         * @return このアダプタ自身を返す。
         */
        @Override
        public ListAdapter getWrappedAdapter() {
            return this;
        }

        /**
         * リスト内の各位置に一意のIDがあるかを返す。
         * @return "false"を返す。
         */
        @Override
        public boolean hasStableIds() {
            // hasStableIds is false because every id is the same 0.
            return false;
        }

        /**
         * リストが空かを調べる。
         * @return "true" or "false".
         */
        @Override
        public boolean isEmpty() {
            return (getMediaRouteCount() == 0);
        }

        /**
         * 指定位置のアイテムが"checkable or not"（選択可能）かを返す。
         * @param position アイテムの位置。
         * @return アイテムが選択不可能な状態として実装されている場合は "false" を返す。
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * 再列挙の前にキャッシュされたルート情報をクリアする処理。
         */
        public void updateRouteInfoList() {
            // デバイスリストを一旦消す
            mListRouteInfo.clear();
            // 追加で探索
            createRouteInfoList();
        }
    }

    /**
     * リストクリック状態の転送。
     */
    final DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        // which is used as an adapter position. The route is selected for every type it supports,
        // then the dialog is dismissed. If there is no adapter, the dialog is only dismissed.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String message = "which = " + which;
            nolog.trace();
            if (mMediaRouteAdapter != null) {
                MediaRouter.RouteInfo info = (MediaRouter.RouteInfo)mMediaRouteAdapter.getItem(which);
                MediaRouter router = (MediaRouter)getActivity().getSystemService(Context.MEDIA_ROUTER_SERVICE);
                if (info != null && router != null) {
                    router.selectRoute(info.getSupportedTypes(), info);
                }
            }

            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    /**
     * リストクリック状態の転送。
     */
    final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        // Forwards the list position as which, together with the fragment's current dialog, so
        // list taps go through the same selection path.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String message = "onItemClick(position = " + position + ")";
            nolog.trace();
            mOnClickListener.onClick(getDialog(), position);
        }
    };

    /**
     * MediaRouterアダプタ.
     */
    private MediaRouteAdapter mMediaRouteAdapter = null;

    /**
     * ユーザーがUSBデバイスを再検索するためのフッター。
     */
    private View mFooterView = null;

    /**
     * Dialogに設定するFooterを用意する.
     * @return Dialogに設定するFooter。
     */
    private View getFooterView() {
        // The inflated footer supplies a text view and a progress bar, which setFooterViewEnabled
        // toggles during a search.
        View view = View.inflate(getActivity(), R.layout.search_usb_device_item, null);
        TextView textView = (TextView)view.findViewById(android.R.id.text1);
        textView.setText(R.string.ONKSearchForUSBDeviceMessage);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nolog.trace();

                // 非同期のタスクはUIスレッドより発行しなければならない。
                setFooterViewEnabled(false);
                // Passes false as the search flag. doInBackground uses true only when no argument
                // is given.
                new UsbDeviceSearch().execute(false);
            }
        });
        // Stored so that setFooterViewEnabled can find it. Until this runs, setFooterViewEnabled
        // does nothing.
        mFooterView = view;

        return view;
    }

    /**
     * MediaRouterAdapterを生成する.
     * @return MediaRouterAdapter。
     */
    private MediaRouteAdapter getMediaRouteAdapter() {
        Activity activity = getActivity();
        MediaRouteAdapter adapter = null;
        // With no attached activity the adapter stays null, and the list is shown empty.
        if (activity != null) {
            adapter = new MediaRouteAdapter(activity);
        }
        return adapter;
    }

    /**
     * 新しくインスタンスを生成する.
     * @return MediaRouterDialogFragmentのインスタンス
     */
    public static MediaRouterDialogFragment newInstance() {
        MediaRouterDialogFragment fragment = new MediaRouterDialogFragment();
        return fragment;
    }

    /**
     * DialogのView状態を指定する.
     * @param enabled 有効にする場合はtrue、無効にする場合はfalse。
     */
    private void setFooterViewEnabled(boolean enabled) {
        if (mFooterView != null) {
            TextView textView = (TextView)mFooterView.findViewById(android.R.id.text1);
            if (textView != null) {
                textView.setEnabled(enabled);
            }
            ProgressBar progressBar = (ProgressBar)mFooterView.findViewById(android.R.id.progress);
            if (progressBar != null) {
                // While disabled, the progress bar is shown and the text greyed. Enabling hides
                // the bar again.
                progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
            }
            mFooterView.setEnabled(enabled);
        }
    }

    /**
     * ダイアログ生成処理.
     * @param savedInstanceState 再生成する場合のみ、直前のonSaveInstanceStateで作成されたBundleが渡される。
     * @return Dialogインスタンス。
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        nolog.trace();

        // The adapter is rebuilt from the router each time a dialog is created.
        mMediaRouteAdapter = getMediaRouteAdapter();

        ListView listView = new ListView(getActivity());
        // The footer is added before setAdapter. Older ListView releases accept footers only
        // before an adapter is set.
        listView.addFooterView(getFooterView());
        listView.setAdapter(mMediaRouteAdapter);
        listView.setOnItemClickListener(mOnItemClickListener);

        // The dialog has no buttons. It closes on a route pick or through normal cancellation.
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_media_route_off_holo_dark)
                .setTitle(getString(R.string.ONKStringMediaRouterDialogTitle))
                .setView(listView)
                .create();
    }

    /**
     * USB機器の接続を再列挙するAsyncTask.
     */
    private final class UsbDeviceSearch extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * バックグラウンド処理.
         * @param params 先頭の要素をデバイス検索に渡すフラグとする。指定がない場合は true。
         * @return 取得結果。
         */
        @Override
        protected Boolean doInBackground(Boolean... params) {
            final int SLEEP_TIME_MS = 1500;

            boolean result = true;
            if (params.length > 0) {
                result = params[0];
            }
            // 検索の前に待機する。
            try {
                // The task waits 1500 ms before searching. If the wait is interrupted, the trace
                // is printed and the search still runs.
                Thread.sleep(SLEEP_TIME_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            MusicPlayer player = MusicPlayer.getSharedPlayer();
            // The Boolean from searchDevices is handed to onPostExecute.
            return player.searchDevices(result);
        }

        /**
         * バックグラウンド処理結果の配送.
         * @param result 処理結果の配送。
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean canceled = isCancelled();
            // onPostExecute runs on the UI thread, so the adapter can be rebuilt and refreshed
            // here.
            if (canceled == false) {
                if (mMediaRouteAdapter != null) {
                    mMediaRouteAdapter.updateRouteInfoList();
                    mMediaRouteAdapter.notifyDataSetChanged();
                }
            }

            // The footer is enabled again in every case, so a new search can be started.
            setFooterViewEnabled(true);
        }
    }
}
