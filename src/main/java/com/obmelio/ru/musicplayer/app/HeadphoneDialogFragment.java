/*
 * Shows a dialog that cannot be cancelled, listing headphones in a SelectHeadphoneListView, with
 * only an OK button. When the dialog appears, OK is disabled. Each row click enables OK and at
 * once applies that row's id as the shared player's headphone type. Pressing OK saves the checked
 * row's id through the shared SettingManager. Both listeners read mAlertDialog, which
 * onCreateDialog assigns before the dialog can be shown.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.preference.HeadphoneListPreference;

import unnamed.nolog;

/**
 * ヘッドホンダイアログ.
 */
public class HeadphoneDialogFragment extends DialogFragment {
    /** LOG用TAG. */
    private static final String TAG = "HeadphoneDialogFragment";

    /** {@link AlertDialog} のインスタンス.
     * onCreateDialog で生成する。
     */
    private AlertDialog mAlertDialog = null;
    /**
     * Built in onCreateDialog. Its row ids serve as headphone identifiers, both for the player and
     * for the saved setting.
     */
    private HeadphoneListPreference.SelectHeadphoneListView mContentListView;
    private SettingManager mSharedSettingManager;

    /**
     * コンストラクタ.
     *
     */
    public HeadphoneDialogFragment() {
    }

    /**
     * 新しくインスタンスを生成する.
     * @return HeadphoneDialogFragmentのインスタンス
     */
    public static HeadphoneDialogFragment newInstance() {
        HeadphoneDialogFragment fragment = new HeadphoneDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mSharedSettingManager = SettingManager.getSharedManager();

        mContentListView = new HeadphoneListPreference.SelectHeadphoneListView(getActivity());
        // The listener reads mAlertDialog. That field is assigned by the builder chain just below,
        // so it is set before any click can arrive.
        mContentListView.setOnItemClickListener(mOnItemClickListener);
        mAlertDialog = new AlertDialog.Builder(getActivity())
                // タイトル
                .setTitle(R.string.ToBeRenamed_HeadphoneSetting)
                // ContentViewをセット
                .setView(mContentListView)
                // キャンセルボタンクリックで、ダイアログを閉じない
                .setCancelable(false)
                // 「OK」ボタン
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int itemIndex = mContentListView.getCheckedItemPosition();
                        // The long row id is narrowed to int, the same conversion onItemClick
                        // uses. The saved value therefore matches the type already sent to the
                        // player.
                        mSharedSettingManager.setHeadphoneIdentifer((int)mContentListView.getItemIdAtPosition(itemIndex));
                    }
                }).create();
        // ダイアログのタッチアウト処理をする
        mAlertDialog.setCanceledOnTouchOutside(false);
        // ダイアログが表示されたら呼ばれるリスナを登録する
        mAlertDialog.setOnShowListener(mOnShowListener);

        // DialogFragment applies its own cancelable flag to the dialog it shows. Without this call
        // the back key could still close the dialog, despite the builder setting.
        setCancelable(false);

        return mAlertDialog;
    }

    /**
     * 「OK」ボタンの初期状態を指定するため {@link android.content.DialogInterface.OnShowListener} を利用する。
     */
    private DialogInterface.OnShowListener mOnShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow( DialogInterface dialog ) {
            // 初期状態では 選択アイテムがないので、
            // 「OK」ボタンを無効にする
            Button okButtom = mAlertDialog.getButton( DialogInterface.BUTTON_POSITIVE );
            // getButton returns null if there is no positive button. In that case nothing is
            // changed.
            if( okButtom != null ){
                nolog.trace();
                okButtom.setEnabled( false );
            }
        }
    };

    /**
     * アイテムクリック時のリスナ
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Button okButtom = mAlertDialog.getButton( DialogInterface.BUTTON_POSITIVE );
            if( okButtom != null ){
                nolog.trace();
                okButtom.setEnabled(true);

                // The player gets the new type on every click, before OK is pressed. This sits
                // inside the null check, so it is skipped when the button lookup returns null.
                int headphone_type = (int)mContentListView.getItemIdAtPosition(position);
                MusicPlayer player = MusicPlayer.getSharedPlayer();
                player.setHeadphoneType(headphone_type);
            }
        }
    };
}
