/*
 * Shows an alert dialog with one text field for a playlist name. When the positive button is
 * pressed, it runs one of three actions chosen by an execute type stored in the arguments: create
 * a playlist and report it as selected, create a playlist as the target of a copy, or rename an
 * existing playlist. The static factories fill the argument bundle with the title, button label,
 * initial name, playlist id and type, plus the caller's own bundle under
 * AddPlaylistDialogFragment.PARAM_ARGUMENTS_KEY, and they must run before the fragment attaches.
 * onAttach reads the type and binds the matching listener from the parent fragment or, failing
 * that, the activity. Results come back from HDLibrary through callbacks and are passed to that
 * listener together with the caller's bundle.
 */
package com.obmelio.ru.musicplayer.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obmelio.HDLibrary;
import com.obmelio.ICreatePlaylistCallback;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.AbsLibraryListFragment;

import unnamed.nolog;

/**
 * A dialog class for saving and editing the playlist name.
 */
public class InputPlaylistNameDialogFragment extends DialogFragment {

    /**
     * Receiver for the copy flow; it gets the caller's original bundle and the id of the newly
     * created playlist.
     */
    public interface CopyPlaylist {

        void copyPlaylist(Bundle bundle, long playlistId);
    }

    /**
     * Receiver for the rename flow; dialogClose is called from onDismiss whenever this listener is
     * bound, whichever button closed the dialog.
     */
    public interface EditPlaylistName {

        void editPlaylistName(String name, Bundle bundle);

        void dialogClose();
    }

    /**
     * Debug switch
     */
    private static final boolean DEBUG = false;

    /**
     * Execute types stored under PARAM_EXECUTE_TYPE_KEY; onAttach and the positive button both
     * switch on them, and a missing value reads as -1, which matches none of them.
     */
    private static final int EXECUTE_TYPE_SELECT = 0;
    private static final int EXECUTE_TYPE_COPY = 1;
    private static final int EXECUTE_TYPE_EDIT = 2;

    private static final String TAG = "InputPlaylistNameDialogFragment";

    private static final String PARAM_EXECUTE_TYPE_KEY =
            "InputPlaylistNameDialogFragment.PARAM_EXECUTE_TYPE_KEY";
    private static final String PARAM_DIALOG_TITLE_RES_KEY =
            "InputPlaylistNameDialogFragment.PARAM_DIALOG_TITLE_RES_KEY";
    private static final String PARAM_DIALOG_PLAYLIST_ID_KEY =
            "InputPlaylistNameDialogFragment.PARAM_DIALOG_PLAYLIST_ID_KEY";
    private static final String PARAM_DIALOG_PLAYLIST_NAME_KEY =
            "InputPlaylistNameDialogFragment.PARAM_DIALOG_PLAYLIST_NAME_KEY";
    private static final String PARAM_DIALOG_POSITIVE_BUTTON_TITLE_RES_KEY =
            "InputPlaylistNameDialogFragment.PARAM_DIALOG_POSITIVE_BUTTON_TITLE_RES_KEY";

    /**
     * Back stack name popped inclusively from the parent fragment's child manager after the
     * positive button, which removes that entry and everything added above it.
     */
    public static final String POP_BACK_STATCK_FIRST_DIALOG = "PopbackStack_FirstDialog";
    public static final String POP_BACK_STATCK_SECOND_DIALOG = "PopbackStack_SecondDialog";

    /**
     * Only the listener matching the execute type is set in onAttach; the other two stay null.
     */
    private AddPlaylistDialogFragment.OnSelectedPlaylist mSelectListener = null;
    private CopyPlaylist mCopyListener = null;
    private EditPlaylistName mEditListener = null;

    /**
     * Creates a playlist with the entered name and, on success, hands the caller's bundle and the
     * new id to the copy listener; it returns quietly if no listener is bound or no shared library
     * exists.
     */
    private void copyPlaylist(String name) {
        if (mCopyListener == null) {
            nolog.log();
            return;
        }
        final HDLibrary library = HDLibrary.getSharedLibrary();
        if (library == null) {
            nolog.log();
            return;
        }

        // The inner caller bundle is read here, before the asynchronous call, so the callback does
        // not touch the fragment's arguments.
        final Bundle bundle = new Bundle(getArguments());
        final Bundle args = bundle.getBundle(AddPlaylistDialogFragment.PARAM_ARGUMENTS_KEY);

        library.createPlaylist(name, new ICreatePlaylistCallback() {
            @Override
            public void callback(boolean result, long playlistId) {
                if (result) {
                    InputPlaylistNameDialogFragment.this.mCopyListener.copyPlaylist(args, playlistId);
                }
            }
        });
    }

    /**
     * Renames the playlist whose id came from the arguments; only on success does it notify the
     * edit listener and tell library lists that playlists changed.
     */
    private void editPlaylistName(final String playlistName) {
        HDLibrary library = HDLibrary.getSharedLibrary();
        // Captured now because the callback can arrive after the fragment is detached, when
        // getActivity would return null.
        final FragmentActivity activity = getActivity();
        library.editPlaylistNameAsync(getPlaylistId(), playlistName, new IHDLibraryExecuteCallback() {

            @Override
            public void callback(boolean r, int e) {
                if (r) {
                    if (InputPlaylistNameDialogFragment.this.mEditListener != null) {
                        // Posting to the main looper puts the listener call on the UI thread
                        // whatever thread delivers the callback.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final Bundle args;
                                // Arguments are read inside the runnable and null-checked, so the
                                // listener receives null args when the fragment has none.
                                final Bundle arguments =
                                        InputPlaylistNameDialogFragment.this.getArguments();
                                if (arguments != null) {
                                    args = arguments.getBundle(AddPlaylistDialogFragment.PARAM_ARGUMENTS_KEY);
                                } else {
                                    args = null;
                                }
                                InputPlaylistNameDialogFragment.this.mEditListener
                                        .editPlaylistName(playlistName, args);
                            }
                        });
                    }
                    // Runs on the callback's own thread, outside the posted runnable, and even
                    // when no edit listener is bound.
                    AbsLibraryListFragment.notifyUpdatedPlaylist(activity);
                }
            }
        });
    }

    /**
     * Copy mode: the field starts with the given copy name, the button uses the platform OK label,
     * and no playlist id is stored because a new playlist is created.
     */
    public static DialogFragment getCopyInstance(Bundle args, String copy) {
        DialogFragment dialog = new InputPlaylistNameDialogFragment();
        Bundle dialogArgs = new Bundle();
        dialogArgs.putBundle(AddPlaylistDialogFragment.PARAM_ARGUMENTS_KEY, args);
        dialogArgs.putInt(PARAM_DIALOG_TITLE_RES_KEY, R.string.ONKStringPlaylistCopy);
        dialogArgs.putInt(PARAM_DIALOG_POSITIVE_BUTTON_TITLE_RES_KEY, android.R.string.ok);
        dialogArgs.putString(PARAM_DIALOG_PLAYLIST_NAME_KEY, copy);
        dialogArgs.putInt(PARAM_EXECUTE_TYPE_KEY, EXECUTE_TYPE_COPY);
        dialog.setArguments(dialogArgs);
        return dialog;
    }

    /**
     * Falls back to the entry button label when the key is absent.
     */
    private int getDialogPositiveBtnRes() {
        final Bundle bundle = new Bundle(getArguments());
        return bundle.getInt(PARAM_DIALOG_POSITIVE_BUTTON_TITLE_RES_KEY,
                R.string.ONKPlayListEntryDialogOKButtonTitle);
    }

    private int getDialogTitleRes() {
        final Bundle bundle = new Bundle(getArguments());
        return bundle.getInt(PARAM_DIALOG_TITLE_RES_KEY,
                R.string.ONKPlayListEntryDialogTitle);
    }

    /**
     * Rename mode with the current name prefilled and the cursor placed after it.
     */
    public static DialogFragment getEditInstance(Long playlistId, String playlistName, Bundle bundle) {
        DialogFragment dialog = new InputPlaylistNameDialogFragment();

        Bundle dialogArgs = new Bundle();
        dialogArgs.putBundle(AddPlaylistDialogFragment.PARAM_ARGUMENTS_KEY, bundle);
        dialogArgs.putLong(PARAM_DIALOG_PLAYLIST_ID_KEY, playlistId);
        dialogArgs.putInt(PARAM_DIALOG_TITLE_RES_KEY, R.string.ONKPlayListNameChangeDialogTitle);
        dialogArgs.putInt(PARAM_DIALOG_POSITIVE_BUTTON_TITLE_RES_KEY, R.string.ONKPlayListNameChangeDialogOKButtonTitle);
        dialogArgs.putString(PARAM_DIALOG_PLAYLIST_NAME_KEY, playlistName);
        dialogArgs.putInt(PARAM_EXECUTE_TYPE_KEY, EXECUTE_TYPE_EDIT);
        dialog.setArguments(dialogArgs);
        return dialog;
    }

    /**
     * Also uses rename mode but stores no name, so the field starts as the empty default from
     * getPlaylistName and the button stays disabled until text is typed.
     */
    public static DialogFragment getEntryInstance(Long playlistId, Bundle bundle) {
        DialogFragment dialog = new InputPlaylistNameDialogFragment();

        Bundle dialogArgs = new Bundle();
        dialogArgs.putBundle(AddPlaylistDialogFragment.PARAM_ARGUMENTS_KEY, bundle);
        dialogArgs.putLong(PARAM_DIALOG_PLAYLIST_ID_KEY, playlistId);
        dialogArgs.putInt(PARAM_DIALOG_TITLE_RES_KEY, R.string.ONKPlayListEntryDialogTitle);
        dialogArgs.putInt(PARAM_DIALOG_POSITIVE_BUTTON_TITLE_RES_KEY, R.string.ONKPlayListEntryDialogOKButtonTitle);
        dialogArgs.putInt(PARAM_EXECUTE_TYPE_KEY, EXECUTE_TYPE_EDIT);
        dialog.setArguments(dialogArgs);
        return dialog;
    }

    /**
     * Returns -1 when no type was stored.
     */
    private int getExecuteType() {
        return new Bundle(getArguments()).getInt(PARAM_EXECUTE_TYPE_KEY, -1);
    }

    /**
     * Returns -1 when no id was stored, as in select and copy mode.
     */
    private Long getPlaylistId() {
        return new Bundle(getArguments()).getLong(PARAM_DIALOG_PLAYLIST_ID_KEY, -1L);
    }

    private String getPlaylistName() {
        return new Bundle(getArguments()).getString(PARAM_DIALOG_PLAYLIST_NAME_KEY, "");
    }

    /**
     * Select mode: creates a new playlist from an empty field and reports it through
     * OnSelectedPlaylist.
     */
    public static DialogFragment getSelectInstance(Bundle args) {
        DialogFragment dialog = new InputPlaylistNameDialogFragment();
        Bundle dialogArgs = new Bundle();
        dialogArgs.putBundle(AddPlaylistDialogFragment.PARAM_ARGUMENTS_KEY, args);
        dialogArgs.putInt(PARAM_DIALOG_TITLE_RES_KEY, R.string.ONKPlayListEntryDialogTitle);
        dialogArgs.putInt(PARAM_DIALOG_POSITIVE_BUTTON_TITLE_RES_KEY, R.string.ONKPlayListEntryDialogOKButtonTitle);
        dialogArgs.putString(PARAM_DIALOG_PLAYLIST_NAME_KEY, "");
        dialogArgs.putInt(PARAM_EXECUTE_TYPE_KEY, EXECUTE_TYPE_SELECT);
        dialog.setArguments(dialogArgs);
        return dialog;
    }

    /**
     * True when every char is at or below code 32 or equals code 12288, and also for an empty
     * string; for example "  a" returns false at 'a' (97), while "   " returns true.
     */
    private boolean isEmptyWithoutSpace(String str) {
        for (char s : str.toCharArray()) {
            if ((s > 32) && (12288 != s)) {
                return false;
            }
        }
        return true;
    }

    private Dialog makeDialog() {
        final int title = getDialogTitleRes();
        final int btn = getDialogPositiveBtnRes();
        final String name = getPlaylistName();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        // Inflated without a parent because AlertDialog.Builder.setView attaches it.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_playlist_save, (ViewGroup) null, false);
        final EditText edit = (EditText) view.findViewById(R.id.Dialog_EditText_Name);
        // Hides the soft keyboard when the field loses focus, which the clearFocus calls in both
        // button handlers trigger.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    Activity activity = InputPlaylistNameDialogFragment.this.getActivity();
                    if (activity != null) {
                        InputMethodManager imm = (InputMethodManager)
                                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });

        // The text is set before the TextWatcher is added, so no change event fires for it; the
        // initial button state is computed in the OnShowListener instead.
        edit.setText(name);
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        edit.setHint(R.string.ONKTitlePlaceholderPlaylist);
        edit.setSelection(name.length());
        edit.requestFocus();

        builder.setView(view);

        builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String n = edit.getText().toString();
                // A type of -1 matches no case, so the click only clears focus and pops the back
                // stack.
                switch (getExecuteType()) {
                    case EXECUTE_TYPE_SELECT:
                        savePlaylist(n);
                        break;
                    case EXECUTE_TYPE_COPY:
                        copyPlaylist(n);
                        break;
                    case EXECUTE_TYPE_EDIT:
                        editPlaylistName(n);
                        break;
                }
                edit.clearFocus();
                // Pops the parent's child back stack through the entry named
                // POP_BACK_STATCK_FIRST_DIALOG, inclusive; with no parent fragment nothing is
                // popped.
                Fragment parentFragment = getParentFragment();
                if (parentFragment != null) {
                    parentFragment.getChildFragmentManager().popBackStack(POP_BACK_STATCK_FIRST_DIALOG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        builder.setNegativeButton(getString(R.string.ONKDialogCancelButtonTitle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                edit.clearFocus();
            }
        });

        final AlertDialog dialog = builder.create();
        // The positive button exists only once the dialog is shown, so its enabled state for the
        // prefilled text is set here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    final String fileName = edit.getText().toString();
                    if (isEmptyWithoutSpace(fileName)) {
                        button.setEnabled(false);
                    } else {
                        button.setEnabled(true);
                    }
                }
            }
        });

        edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            // Re-evaluated on every edit so a name made only of blanks can never be submitted.
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final String newName = edit.getText().toString();
                if (isEmptyWithoutSpace(newName)) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
            }
        });

        // Removes all spans from the field's text when the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (edit != null) {
                    edit.getText().clearSpans();
                }
            }
        });
        return dialog;
    }

    /**
     * Binds the rename listener, preferring the parent fragment over the activity; a host that
     * does not implement EditPlaylistName makes attach fail with a ClassCastException naming the
     * interface, and with neither host the listener stays null.
     */
    private void registerOnEditPlaylistNameListener(Activity activity) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            try {
                mEditListener = (EditPlaylistName) parentFragment;
            } catch (ClassCastException cce) {
                throw new ClassCastException(parentFragment.toString() + " must implement OnEditPlaylistName");
            }
        } else if (activity != null) {
            try {
                mEditListener = ((EditPlaylistName) activity);
                return;
            } catch (ClassCastException cce2) {
                throw new ClassCastException(activity.toString() + " must implement OnEditPlaylistName");
            }
        }
    }

    /**
     * Same binding rule as the rename listener, applied to CopyPlaylist.
     */
    private void registerOnPlaylistCopyListener(Activity activity) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            try {
                this.mCopyListener = ((CopyPlaylist) parentFragment);
            } catch (ClassCastException cce) {
                throw new ClassCastException(parentFragment.toString() + " must implement OnPlaylistCopy");
            }
        } else if (activity != null) {
            try {
                this.mCopyListener = ((CopyPlaylist) activity);
            } catch (ClassCastException cce2) {
                throw new ClassCastException(activity.toString() + " must implement OnPlaylistCopy");
            }
        }
    }

    /**
     * Same binding rule again, applied to AddPlaylistDialogFragment.OnSelectedPlaylist.
     */
    private void registerOnSelectedPlaylistListener(Activity activity) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            try {
                this.mSelectListener = ((AddPlaylistDialogFragment.OnSelectedPlaylist) parentFragment);
            } catch (ClassCastException cce) {
                throw new ClassCastException(parentFragment.toString() + " must implement OnSelectedPlaylist");
            }
        } else if (activity != null) {
            try {
                this.mSelectListener = ((AddPlaylistDialogFragment.OnSelectedPlaylist) activity);
            } catch (ClassCastException cce2) {
                throw new ClassCastException(activity.toString() + " must implement OnSelectedPlaylist");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Asks for the soft keyboard to be visible when the window opens, pairing with
        // requestFocus on the field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The type comes from the arguments, so a factory's setArguments must happen before
        // attach.
        switch (getExecuteType()) {
            case EXECUTE_TYPE_SELECT:
                registerOnSelectedPlaylistListener(activity);
                break;
            case EXECUTE_TYPE_COPY:
                registerOnPlaylistCopyListener(activity);
                break;
            case EXECUTE_TYPE_EDIT:
                registerOnEditPlaylistNameListener(activity);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        nolog.log();
        return makeDialog();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Only set in rename mode, so dialogClose fires for every way the rename dialog closes,
        // cancel included.
        if (mEditListener != null) {
            mEditListener.dialogClose();
        }
    }

    /**
     * Creates a playlist with the entered name; on success it sends ACTION_ADDED_PLAYLIST with
     * sendBroadcastSync, so registered receivers run before the call returns, and then posts the
     * new id, the name and the caller's bundle to the selection listener on the main looper.
     */
    protected void savePlaylist(final String name) {
        HDLibrary library = HDLibrary.getSharedLibrary();
        final FragmentActivity activity = getActivity();
        library.createPlaylist(name, new ICreatePlaylistCallback() {
            public void callback(boolean result, final long playlistId) {
                if (!result) {
                    return;
                }
                // The Bundle copy constructors take the caller's bundle now, so later changes to
                // the arguments do not reach the listener.
                final Bundle outerArgs = new Bundle(getArguments());
                final Bundle arguments = new Bundle(
                        outerArgs.getBundle(AddPlaylistDialogFragment.PARAM_ARGUMENTS_KEY));

                LocalBroadcastManager.getInstance(activity)
                        .sendBroadcastSync(new Intent(AbsLibraryListFragment.ACTION_ADDED_PLAYLIST));

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (InputPlaylistNameDialogFragment.this.mSelectListener != null) {
                            InputPlaylistNameDialogFragment.this.mSelectListener.onSelectedPlaylist(
                                    playlistId, name, arguments);
                        }
                    }
                });
            }
        });
    }
}
