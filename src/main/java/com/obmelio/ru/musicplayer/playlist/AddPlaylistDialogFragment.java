/*
 * Shows a dialog for choosing the playlist to add to, with a playlist list embedded as a child
 * fragment. When a playlist is picked, it passes the playlist's id, its name and the caller's
 * bundle to the parent fragment or activity that implements OnSelectedPlaylist, then closes. The
 * create button instead opens a name-input dialog under the parent fragment and passes it the same
 * caller bundle. The caller bundle is stored nested under PARAM_ARGUMENTS_KEY by get and read back
 * on both paths.
 */
package com.obmelio.ru.musicplayer.playlist;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.AbsLibraryListFragment;
import com.obmelio.ru.musicplayer.library.PlaylistsListFragment;

import unnamed.nolog;

public class AddPlaylistDialogFragment extends DialogFragment
        implements AbsLibraryListFragment.OnPickItemListener {

    //--------------------------------------------------
    // public field
    public static final String PARAM_ARGUMENTS_KEY = "AddPlaylistDialogFragment.PARAM_ARGUMENTS_KEY";
    // private field
    private static final String TAG = "AddPlaylistDialogFragment";
    /**
     * Set in onAttach. It stays null when there is neither a parent fragment nor an activity, and
     * then a pick only dismisses the dialog.
     */
    private OnSelectedPlaylist mListener = null;

    //--------------------------------------------------
    // public method

    public static DialogFragment get(final Bundle arguments) {
        // Wraps the caller's bundle under one key so that it can be handed back later to the
        // listener or to the name dialog.
        DialogFragment fragment = new AddPlaylistDialogFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putBundle(PARAM_ARGUMENTS_KEY, arguments);
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    // 選択されたプレイリストを親へ通知するリスナー
    public interface OnSelectedPlaylist {
        void onSelectedPlaylist(Long id, String name, Bundle arguments);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A parent fragment takes precedence over the activity. Whichever one is chosen must
        // implement OnSelectedPlaylist, or attaching fails with a ClassCastException that names
        // it.
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            try {
                // 親Fragmentがあるとき
                mListener = (OnSelectedPlaylist) fragment;
            } catch (ClassCastException e) {
                throw new ClassCastException(fragment.toString() +
                        " must implement OnSelectedPlaylist");
            }
        } else if (activity != null) {
            try {
                // Activityが親だったとき
                mListener = (OnSelectedPlaylist) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() +
                        " must implement OnSelectedPlaylist");
            }
        }
    }

    // ダイアログの形式や色などの設定を行う
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The style is set before the dialog is built: no title bar, using the app's minimum-width
        // dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE,
                R.style.AppBaseTheme_Dialog_MinWidth);
        super.onCreate(savedInstanceState);
    }

    // 表示するレイアウト用のViewを生成する
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_playlist_dialog, container, false);
    }

    // AbsLibraryListFragment.OnPickItemListener
    @Override
    public void onPickItemListener(AbsLibraryListFragment fragment, MediaItem item) {
        // A null item reports nothing and leaves the dialog open.
        if (item == null) {
            return;
        }
        // 110: プレイリストID, 111: プレイリスト名
        long id = item.getLong(MediaItemProperty.PlaylistID);
        String name = item.getString(MediaItemProperty.Playlist);
        // Copies the fragment arguments and pulls out the caller bundle nested by get, which goes
        // back to the listener together with the picked id and name.
        Bundle arguments = new Bundle(getArguments());
        Bundle playlistArguments = new Bundle();
        playlistArguments = arguments.getBundle(PARAM_ARGUMENTS_KEY);
        if (mListener != null) {
            mListener.onSelectedPlaylist(id,
                    name,
                    playlistArguments);
        }
        // Dismissed after notifying, so the dialog closes even when no listener is set.
        dismiss();
    }

    // レイアウトビューが作成された後に呼び出される
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {


        // Cancelボタンの設定
        Button btnCancel = (Button) view.findViewById(R.id.button_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only dismisses the dialog; the listener is not called.
                    dismiss();
                    if (nolog.isLoggingEnabled()) {
                    }
                }
            });
        }

        //Createボタンの設定
        Button btnCreate = (Button) view.findViewById(R.id.button_new_playlist);
        if (btnCreate != null) {
            btnCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nolog.isLoggingEnabled()) {
                    }
                    // The name dialog opens only when this dialog has a parent fragment. When an
                    // activity hosts this dialog directly, the button does nothing.
                    Fragment fragment = getParentFragment();
                    if (fragment != null) {
                        Fragment tmpFragment = fragment;
                        FragmentTransaction ft =
                                tmpFragment.getChildFragmentManager().beginTransaction();
                        // The transaction is put on the parent's child back stack under this name,
                        // so the name dialog can be popped from there.
                        ft.addToBackStack("PopbackStack_SecondDialog");
                        Bundle arguments = new Bundle(getArguments());
                        Bundle inputArguments = new Bundle();
                        inputArguments = arguments.getBundle(PARAM_ARGUMENTS_KEY);
                        // Receives the same caller bundle that a pick would deliver, so the
                        // caller's context follows either path.
                        DialogFragment dialogFragment =
                                InputPlaylistNameDialogFragment.getSelectInstance(inputArguments);
                        dialogFragment.show(ft, "InputPlaylistNameDialogFragment");
                    }
                }
            });
        } else {
            if (nolog.isLoggingEnabled()) {
            }
        }

        // プレイリスト選択リストを表示する
        getChildFragmentManager().
                beginTransaction().
                replace(R.id.content_fragment,
                        PlaylistsListFragment.selectPlaylist(getActivity(), 1),
                        "TEST PICKER").
                commit();


        super.onViewCreated(view, savedInstanceState);
    }
}
