/*
 * Provides a full-screen RelativeLayout with a background colour from SkinManager, plus a nested
 * factory for a dialog that asks before the current queue is overwritten. Both factory methods
 * build the same dialog; the second one also attaches a dismiss listener.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obmelio.ru.musicplayer.R;

public class MusicAddQueueDialog extends RelativeLayout {
    /**
     * Holds the context passed to the constructor and is open to other code.
     */
    public Context m_context;

    public MusicAddQueueDialog(Context context)
    {
        super(context);

        m_context = context;

        // Fills the parent in both directions. The LinearLayout constants hold the same
        // MATCH_PARENT value that ViewGroup defines.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);

        this.setBackgroundColor(SkinManager.getColorC0000000());
    }

    public static class OverwriteQueueConfirmationDialog {
        /**
         * キュー上書き確認ダイアログを作成する場合に使用する.
         * @param context コンテキスト。
         * @param onOverwriteButtonClick 上書きするためのボタンが選択された時に呼び出すコールバック.
         * @return AlertDialog。
         */
        public static AlertDialog create( @NonNull Context context, @Nullable DialogInterface.OnClickListener onOverwriteButtonClick ) {
            // The overwrite action is on the negative button and cancel is on the positive button.
            // The positive button has a null listener, so it only dismisses. A null
            // onOverwriteButtonClick likewise leaves the overwrite button only dismissing.
            return new AlertDialog.Builder( context )
                    .setTitle( R.string.ONKSetQueueDialogReplaceQueueButtonTitle )
                    .setMessage( R.string.ONKConfirmCurrentQueueOverWriteTitle )
                    .setNegativeButton( R.string.ONKOverWriteCurrentQueueTitle, onOverwriteButtonClick )
                    .setPositiveButton( R.string.ONKCancelOverWritingCurrentQueueTitle, null )
                    .create();
        }
        /**
         * Same dialog as above. onDismissListener fires whichever button closes the dialog, and
         * also when it is cancelled.
         */
        public static AlertDialog create( @NonNull Context context
                , @Nullable DialogInterface.OnClickListener onOverwriteButtonClick
                , @Nullable DialogInterface.OnDismissListener onDismissListener ) {
            return new AlertDialog.Builder( context )
                    .setTitle( R.string.ONKSetQueueDialogReplaceQueueButtonTitle )
                    .setMessage( R.string.ONKConfirmCurrentQueueOverWriteTitle )
                    .setNegativeButton( R.string.ONKOverWriteCurrentQueueTitle, onOverwriteButtonClick )
                    .setPositiveButton( R.string.ONKCancelOverWritingCurrentQueueTitle, null )
                    .setOnDismissListener( onDismissListener )
                    .create();
        }
    }
}
