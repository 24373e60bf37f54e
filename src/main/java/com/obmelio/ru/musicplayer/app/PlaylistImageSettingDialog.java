/*
 * Shows a playlist image menu with a "choose picture" entry and, only when a non-empty artwork
 * path was passed to get(), a "show artwork" entry. The path arrives through the arguments bundle
 * and is read in onCreate. Taps are forwarded to the parent fragment, which must implement
 * ImageSettingListener.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;

import com.obmelio.ru.musicplayer.R;

import unnamed.nolog;

public class PlaylistImageSettingDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String TAG = "PlaylistImageSettingFragment";

    private static final String PARAM_PLAYLIST_ARTS_FILE_PATH_KEY =
            "PlaylistImageSettingFragment." + "PARAM_PLAYLIST_ARTS_FILE_PATH_KEY";

    private ImageSettingListener mImageSettingListener = null;
    private String mPlaylistImagePath;

    public PlaylistImageSettingDialog() {
        /*
         * DO NOTHING
         */
    }

    /**
     * Use this factory rather than the constructor, so the path is kept in the arguments and
     * survives fragment recreation.
     */
    public static DialogFragment get(final String playlistArtsFilePath) {
        DialogFragment f = new PlaylistImageSettingDialog();
        Bundle args = new Bundle();
        args.putString(PARAM_PLAYLIST_ARTS_FILE_PATH_KEY, playlistArtsFilePath);
        f.setArguments(args);
        return f;
    }

    /**
     * Takes the listener from the parent fragment. The activity is not used, and a parent that
     * does not implement the interface throws.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Fragment fragment = getParentFragment();
        setOnImageSettingListener(fragment);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        String message = "which = " + which;
        nolog.log();
        // List rows give 0 and 1, and row 1 exists only when an artwork path is set. The Cancel
        // button sends DialogInterface.BUTTON_NEGATIVE (-2), which matches no case and just closes
        // the dialog.
        switch (which) {
            case 0:
                imageSetting();
                break;
            case 1:
                if (mImageSettingListener != null) {
                    mImageSettingListener.displayAlbumArt();
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // The path is read before super.onCreate, so it is already set when onCreateDialog builds
        // the list.
        readArguments();
        // Theme 0 keeps the default theme for the normal style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getContext(),
                android.R.layout.select_dialog_item);
        adapter.add(getString(R.string.ONKPlaylistImageChoosePicture));
        // Null or empty paths leave a single row, so position 1 cannot be tapped.
        if (mPlaylistImagePath != null && !mPlaylistImagePath.isEmpty()) {
            adapter.add(getString(R.string.ONKPlaylistImageShowArtwork));
        }

        DialogInterface.OnClickListener listener = this;
        AlertDialog.Builder b = new AlertDialog.Builder(this.getContext());
        b.setTitle(R.string.ONKPlaylistImageSelectTitle)
                .setCancelable(true)
                .setAdapter(adapter, listener)
                .setOnCancelListener(this)
                .setNegativeButton(R.string.ONKDialogCancelButtonTitle, this);

        return b.create();
    }

    private void imageSetting() {
        if (mImageSettingListener == null) {
            return;
        }
        mImageSettingListener.imageSetting();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mPlaylistImagePath = args.getString(PARAM_PLAYLIST_ARTS_FILE_PATH_KEY);
        }
    }

    /**
     * Without a parent fragment the listener stays null, and both actions then do nothing.
     */
    private void setOnImageSettingListener(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        try {
            mImageSettingListener = (ImageSettingListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    fragment.toString() + " must implement ImageSetting");
        }
    }

    public interface ImageSettingListener {
        void displayAlbumArt();

        void imageSetting();
    }
}
