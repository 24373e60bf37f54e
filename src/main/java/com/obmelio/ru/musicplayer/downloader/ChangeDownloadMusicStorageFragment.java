/*
 * Shows a dialog, which cannot be cancelled, for choosing the download save folder from the
 * storage directories that Commons.getExternalDirectory returns, and reports the outcome to
 * registered listeners when OK is pressed. onCreate fills mDirectory, and onCreateDialog then uses
 * it through createCustomView and createListView, so the list only exists after onCreate has run.
 * The single-choice list is added only below Lollipop; there a tap stores the chosen path in
 * mSelectedStorage, and OK passes it to every listener. From Lollipop on, the dialog carries only
 * the message, and OK notifies listeners with null instead of a path.
 */
package com.obmelio.ru.musicplayer.downloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.Commons;

import java.util.ArrayList;

public class ChangeDownloadMusicStorageFragment extends DialogFragment {
    /**
     * Path of the primary shared storage, read once per instance. It is the preselected fallback
     * in the list and also the value a tap outside the list range yields.
     */
    private final String INTERNAL_STORAGE = Environment.getExternalStorageDirectory().getPath();
    private ArrayList<String> mDirectory;
    /**
     * Set only by a tap in the list, so pressing OK without tapping leaves it null and, below
     * Lollipop, notifies no listener.
     */
    private String mSelectedStorage;
    /**
     * Static, so one lock guards listener registration for every instance of this dialog.
     */
    private static Object mLock = new Object();

    private ArrayList<OnDismissChangeSaveFolderListener> listeners = new ArrayList<>();

    public ChangeDownloadMusicStorageFragment() {

    }


    public interface OnDismissChangeSaveFolderListener {
        void onDismiss(String s);
    }

    /**
     * Returns null when context is null. The list is attached to the layout's android.R.id.custom
     * frame only below Lollipop, and only if both that frame and the list exist.
     */
    private View createCustomView(Context context) {
        View view = null;
        if (context != null) {
            view = View.inflate(context, R.layout.alert_dialog_content_message_listview, null);
            TextView tv = (TextView) view.findViewById(R.id.message);
            tv.setText(getActivity().getString(R.string.ONKMessageChangeSaveFolder));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ListView lv = createListView(context);
                FrameLayout custom = (FrameLayout) view.findViewById(android.R.id.custom);
                if ((custom != null) && (lv != null)) {
                    custom.addView(lv);
                }
            }
        }

        return view;
    }

    private ListView createListView(Context context) {
        ListView lv = new ListView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lv.setLayoutParams(lp);
        lv.setHeaderDividersEnabled(true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, mDirectory);
        lv.setAdapter(arrayAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions past the end of mDirectory fall back to internal storage rather than
                // indexing out of range.
                if (i < mDirectory.size()) {
                    mSelectedStorage = mDirectory.get(i);
                } else {
                    mSelectedStorage = INTERNAL_STORAGE;
                }
            }
        });
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        String storage = SettingManager.getSharedManager().getDownloadSaveFolder();
        int internalPosition = -1;
        boolean isExistStorage = false;
        // Checks the entry equal to the saved download folder and remembers where internal storage
        // sits. For example, with mDirectory [internal, /storage/sd] and a saved folder of /other,
        // nothing matches, so index 0 is checked below.
        for (int i = 0; i < mDirectory.size(); i++) {
            if (mDirectory.get(i).equals(storage)) {
                lv.setItemChecked(i, true);
                isExistStorage = true;
            }
            if (mDirectory.get(i).equals(INTERNAL_STORAGE)) {
                internalPosition = i;
            }
        }
        if ((!isExistStorage) && (internalPosition != -1)) {
            lv.setItemChecked(internalPosition, true);
        }

        return lv;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDirectory = Commons.getExternalDirectory(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(createCustomView(getActivity()));
        dialog.setTitle(R.string.ONKTitleChangeDownloadFolder);
        // Not cancelable, so back or an outside touch cannot close it; only the two buttons do.
        dialog.setCancelable(false);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (mSelectedStorage != null) {
                        if (listeners.size() > 0) {
                            for (int i = 0; i < listeners.size(); i++) {
                                ((OnDismissChangeSaveFolderListener) listeners.get(i)).onDismiss(mSelectedStorage);
                            }
                        }
                    }
                } else {
                    if (listeners.size() > 0) {
                        for (int i = 0; i < listeners.size(); i++) {
                            ((OnDismissChangeSaveFolderListener) listeners.get(i)).onDismiss(null);
                        }
                    }
                }
            }
        });
        // Cancel just closes the dialog without calling any listener.
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return dialog.create();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    public void registerOnDismissListener(OnDismissChangeSaveFolderListener listener) {
        synchronized (mLock) {
            // Duplicates are skipped, so a listener registered twice is still notified once per
            // OK.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unregisterOnDismissListener(OnDismissChangeSaveFolderListener listener) {
        synchronized (mLock) {
            listeners.remove(listener);
        }
    }

}
