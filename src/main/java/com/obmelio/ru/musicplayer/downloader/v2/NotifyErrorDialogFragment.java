/*
 * Shows a one-button alert whose title and message come from string resource IDs that get places
 * in the argument bundle. A static flag shared by every instance is set when a dialog starts and
 * cleared when one is dismissed. LoginFragment reads it through isShowing so it does not stack a
 * second error dialog.
 */
package com.obmelio.ru.musicplayer.downloader.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * 通知エラーダイアログフラグメント
 */
public class NotifyErrorDialogFragment extends DialogFragment
{
    /* ダイアログのタグ */
    protected static final String DIALOG_TAG = "ErrorNotifyDialogFragment";

    /* ****************************************************************************************** */
    /* MARK:member - variable */
    /* ****************************************************************************************** */
    private static boolean isShowing = false;

    /* ****************************************************************************************** */
    /* MARK:method */
    /* ****************************************************************************************** */
    /* ダイアログのインスタンスを取得 */
    public static DialogFragment get(final int titleId, final int messageId)
    {
        // The IDs go into the arguments so that a recreated dialog still finds them.
        DialogFragment dialog = new NotifyErrorDialogFragment();
        Bundle data = new Bundle();
        data.putInt("title", titleId);
        data.putInt("message", messageId);
        dialog.setArguments(data);
        return dialog;
    }

    /**
     * The flag is static, so it reflects all instances in the process, not one dialog.
     */
    public static boolean isShowing() {
        return isShowing;
    }

    /* ****************************************************************************************** */
    /* MARK:override */
    /* ****************************************************************************************** */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // An empty title and message are used when no arguments were set.
        String title   = "";
        String message = "";
        Bundle args = getArguments();
        if (args != null)
        {
            int titleId   = args.getInt("title");
            int messageId = args.getInt("message");

            title   = getString(titleId);
            message = getString(messageId);
        }
        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cleared on dismiss so that the next error can be shown.
        isShowing = false;
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Set in onStart rather than in get, so the flag turns true only once a dialog is actually
        // starting.
        isShowing = true;
    }
}
