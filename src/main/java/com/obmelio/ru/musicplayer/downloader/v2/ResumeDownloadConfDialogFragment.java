/*
 * Shows an OK/Cancel confirmation dialog and reports the answer to its parent fragment. get packs
 * the title and message resource ids plus two caller values into the fragment arguments. onAttach
 * picks up the parent fragment if it implements PerformDownload. A button press hands the two
 * stored values back, with true for OK and false otherwise.
 */
package com.obmelio.ru.musicplayer.downloader.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * ダウンロードの実行確認をするダイアログ
 */

public class ResumeDownloadConfDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    static final String TAG = "ResumeDownloadConfDialogFragment";
    private PerformDownload mListener = null;

    /**
     * ダウンロードの実行確認をするダイアログを生成する
     * @param title メッセージのタイトル
     * @param message メッセージの内容
     * @param tag 識別タグ
     * @param menu 識別メニュー
     * @return ダイアログ
     */
    static DialogFragment get(int title, int message, int tag, int menu) {
        // The arguments are kept in a Bundle so they survive the fragment being recreated; tag is
        // stored under the key position.
        DialogFragment frag = new ResumeDownloadConfDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("message", message);
        bundle.putInt("position", tag);
        bundle.putInt("menu", menu);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Fragment f = getParentFragment();
        // Only the parent fragment is checked; with no matching parent, mListener stays null and
        // button presses are not reported.
        if (f instanceof PerformDownload) {
            mListener = (PerformDownload) f;
        }
    }

    /**
     * 押下されたボタンの結果をリスナーに通知する
     * @param dialog ダイアログ
     * @param which どちらのボタンを押下したか
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean result = false;
        // Any other button, here the negative one, gives false; closing the dialog without a
        // button press does not call this method at all.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            result = true;
        }
        if(mListener != null) {
            Bundle bundle = getArguments();
            if(bundle != null) {
                int tag = bundle.getInt("position");
                int menu = bundle.getInt("menu");
                mListener.onPerformDownload(tag, result, menu);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = "", message = "";
        Bundle bundle = getArguments();
        if(bundle != null) {
            int titleRes = bundle.getInt("title");
            int messageRes = bundle.getInt("message");
            title = getString(titleRes);
            String ok = getString(android.R.string.ok);
            String cancel = getString(android.R.string.cancel);
            // The message resource is a format string whose first argument is the OK label and
            // whose second is the Cancel label, so the text can name the actual buttons.
            message = String.format(getString(messageRes), ok, cancel);
        }
        return new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }
    /**
     * ダウンロードの実行を確定するインターフェース
     */
    public interface PerformDownload {
        /**
         * position and menu are the tag and menu values passed to get, returned unchanged; result
         * is true only for the positive button.
         */
        void onPerformDownload(int position, boolean result, int menu);
    }
}
