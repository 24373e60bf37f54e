/*
 * Lets the user pick the folders to search for music across the device's storage volumes, and
 * saves the chosen paths as a string set under this preference's key. showDialog opens the dialog
 * with a progress indicator and a disabled OK button, then starts a background task that builds
 * one root DirectoryEntity per storage path; onPostExecute swaps the progress view for a
 * SelectDirectoryListView and turns OK back on. The list adapter keeps a flat run of visible
 * entities that grows and shrinks as rows open or close. Ticking a checkbox updates both the
 * entity tree and the static path set that every entity shares. That selection logic stores the
 * highest selected folder of each branch rather than every selected descendant, and onDialogClosed
 * writes the set out when the dialog closes with a positive result.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.BuildConfig;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.StorageUtility;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 音楽検索対象ディレクトリ設定用プリファレンス.
 */

public class MusicDirectoryListPreference extends MultiSelectListPreference {
    private static final String TAG = "MusicDirectoryListPref";
    private static final int SELECT_DIRECTORY_DIALOG_TITLE_ID = R.string.ONKStringFoldersSelection;

    // リストビュータッチ時に選択したディレクトリを追加・削除する為の
    // 選択したディレクトリパスのセット
    private static Set<String> mSelectedDirectoyPathSet = null;

    /**
     * Editor taken in onPrepareDialogBuilder each time the dialog is built; onDialogClosed writes
     * the path set through it, so it must be set before a positive close.
     */
    private SharedPreferences.Editor mPreferenceEditor = null;

    /**
     * Views looked up in onCreateDialogView from the preference's dialog layout;
     * mDialogContentView is the custom panel that first holds the progress bar and later the
     * folder list.
     */
    private FrameLayout mDialogContentView;
    private TextView mDialogTitleTextView;
    private ImageView mDialogIcon;
    private TextView mDialogMessageTextView;
    private View mDialogView;
    private LinearLayout mProgressBarLayout;
    private LinearLayout mDialogContentPanel;
    /**
     * Created in onPostExecute once the entities for every storage root are ready, and null until
     * then.
     */
    private SelectDirectoryListView mContentListView;
    /**
     * Task started by each showDialog and cancelled in onDialogClosed, whichever button closed the
     * dialog.
     */
    private AsyncCreateDirectoryEntitiesTask mAsyncTask = null;

    /**
     * ディレクトリ情報を保持するエンティティクラス.
     */
    private static class DirectoryEntity {
        /**
         * Display name: starts as the file name, and doInBackground replaces it for the external
         * storage root.
         */
        private String mName;
        private File mFile;
        /**
         * True while this entity's subdirectories sit in the adapter's display list right below
         * it.
         */
        private boolean mOpened = false;
        /**
         * Whether the row can be opened: it stays true even for a folder with no subfolders, and
         * is set false only for entities at depth 10 or more.
         */
        private boolean mIsHasSubDirectory = true;
        private boolean mSelected = false;
        /**
         * Set by doInBackground on each storage root so its row shows the SD card icon.
         */
        private boolean mIsRoot = false;
        /**
         * Children loaded on first request by getSubDirectories() and then kept, so later changes
         * on disk are not seen.
         */
        private List<DirectoryEntity> mSubDirectories;
        /**
         * Null for the storage roots, which ends the upward walk in setParentDirectorySelected.
         */
        private DirectoryEntity mParentDirectoryEntity = null;
        /**
         * 0 for a storage root and one more per level; drives the row indent and the depth cap.
         */
        private int mDirectoyDepth = 0;

        public DirectoryEntity() {
        }

        // static factory
        public static DirectoryEntity getDirectoryEntity(File file, int depth,
                Set<String> selectedSet) {
            DirectoryEntity directoryEntity = new DirectoryEntity();
            directoryEntity.mDirectoyDepth = depth;
            directoryEntity.mFile = file;
            directoryEntity.mName = file.getName();
            // 選択ディレクトリリスト検索
            if (selectedSet != null) {
                // Only an exact path match marks the entity selected here; a selected ancestor's
                // coverage is copied down in getSubDirectories instead.
                if (selectedSet.contains(directoryEntity.getPath())) {
                    directoryEntity.setSelected(true);
                }
            }
            return directoryEntity;
        }

        /**
         * 直下のサブディレクトリのエンティティを作成.
         *
         * @return DirectoryEntityのListクラス
         */

        private List<DirectoryEntity> getSubDirectories(File file, int depth,
                Set<String> selectedSet) {
            List<DirectoryEntity> subEntities = new ArrayList<DirectoryEntity>();
            // Only visible folders are listed; listFiles returns null when the folder can't be
            // read, which gives an empty child list.
            File[] fileList = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory() && (!file.isHidden());
                }
            });
            if (fileList != null) {
                // Sorted by plain case-sensitive name, so 'Zeta' comes before 'alpha'; a null
                // entry compares as an empty name.
                Arrays.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return ((f1 == null ? "" : f1.getName()).compareTo(f2 == null ? ""
                                : f2.getName()));
                    }
                });
            }
            if (fileList != null) {
                int nextDepth = depth + 1;
                for (File f : fileList) {
                    DirectoryEntity entity = getDirectoryEntity(f, nextDepth,
                            selectedSet);
                    // The parent link is what lets clearing a child also clear every ancestor.
                    entity.mParentDirectoryEntity = this;
                    // A selected parent covers its whole subtree, so each new child starts
                    // selected even though its own path is not in the set.
                    if (isSelected()) {
                        entity.mSelected = isSelected();
                    }
                    // Children at depth 10 or deeper are marked as not openable, so clicking such
                    // a row toggles its selection instead (see toggleDirectory).
                    if (nextDepth >= 10) {
                        entity.mIsHasSubDirectory = false;
                    }
                    subEntities.add(entity);
                }
            }
            return subEntities;
        }

        /**
         * 選択解除時に, 親ディレクトリエンティティを再帰的に選択解除する.
         */
        private void setParentDirectorySelected(boolean select) {
            // Only clearing travels upward: once a child is cleared, no ancestor may still claim
            // the whole subtree.
            if (!select) {
                // 親のオブジェクトの選択フラグをFalseにする.
                if (mParentDirectoryEntity != null) {
                    // Each ancestor is cleared before recursing, and its own path is swapped for
                    // its still-selected children only after the recursion, so a cleared ancestor
                    // is never added back by its parent's step.
                    mParentDirectoryEntity.setSelected(select);
                    mParentDirectoryEntity.setParentDirectorySelected(select);
                    // For example, with /a stored and children /a/b and /a/c both selected through
                    // it, clearing /a/b removes /a and adds /a/c, leaving {/a/c}.
                    selectedDirectoyPathSetRemoveParentDirEntity(mParentDirectoryEntity);
                }
            }
        }

        /**
         * 選択フラグを設定する.
         */
        private void setSelected(boolean mSelected) {
            // Changes only the flag; the shared path set is edited by setDirectorySelected and the
            // static helpers.
            this.mSelected = mSelected;
        }

        /**
         * サブディレクトリの選択フラグを設定する.
         */
        private void setSubDirectorySelected(boolean select) {
            // Walks only children already loaded; unloaded ones take a selected parent's state
            // later in getSubDirectories.
            if (mSubDirectories != null) {
                for(int i = 0; i < mSubDirectories.size(); i++) {
                    DirectoryEntity entity = mSubDirectories.get(i);
                    entity.setSelected(select);
                    entity.setSubDirectorySelected(select);
                    // Each descendant's own path is dropped whichever way the flag goes: when
                    // selecting, the ancestor's path already covers it; when clearing, it must not
                    // stay stored.
                    selectedDirectoyPathSetRemovePath(entity.getPath());
                }
            }
        }

        public int getDirectoryDepth() {
            return mDirectoyDepth;
        }

        public String getName() {
            return mName;
        }

        public String getPath() {
            return mFile.getPath();
        }

        /**
         * Lists the children from disk on first call against the shared selection set as it stands
         * at that moment.
         */
        public List<DirectoryEntity> getSubDirectories() {
            if (mSubDirectories == null) {
                mSubDirectories = getSubDirectories(mFile, mDirectoyDepth,
                        mSelectedDirectoyPathSet);
            }
            return mSubDirectories;
        }

        public boolean isHasSubDirectory() {
            return mIsHasSubDirectory;
        }

        public boolean isOpened() {
            return mOpened;
        }

        public boolean isRootDirectory() {
            return mIsRoot;
        }

        public boolean isSelected() {
            return mSelected;
        }

        /**
         * (Public Method)ディレクトリの選択フラグを設定する.
         */
        public void setDirectorySelected(boolean select) {
            // Only a real change edits the path set: selecting adds this path, clearing removes it
            // and any stored paths beneath it, and repeating the current state leaves the set
            // alone.
            boolean addFlag = !this.mSelected && select;
            boolean removeFlag = this.mSelected && !select;
            if (addFlag) {
                selectedDirectoyPathSetAddPath(getPath());
            }
            if (removeFlag) {
                selectedDirectoyPathSetRemovePath(getPath());
            }
            // The flag must change before the parent walk, because each ancestor's swap adds back
            // only children still marked selected.
            setSelected(select);
            setParentDirectorySelected(select);
            setSubDirectorySelected(select);
        }

        public void setName(String name) {
            mName = name;
        }

        public void setOpened(boolean opened) {
            mOpened = opened;
        }
    }

    /**
     * Turns the entity tree into a flat list: mDisplayDirectoryEntities holds the visible rows in
     * order, each opened entity followed by its children, and getCount, getItem and getView read
     * from it rather than from ArrayAdapter's own list.
     */
    private class SelectDirectoryListAdapter extends ArrayAdapter<DirectoryEntity> {
        private List<DirectoryEntity> mDisplayDirectoryEntities = null;
        /**
         * Screen density, used to turn the dp indents in getView into pixels.
         */
        final float mDensity = getContext().getResources().getDisplayMetrics().density;

        /**
         * コンストラクタ.
         */
        public SelectDirectoryListAdapter(Context context, int orientation, int layout,
                DirectoryEntity[] storage) {
            // The parameter named orientation is the text view id (R.id.textView at the call site)
            // and layout is the row layout, matching ArrayAdapter's resource then text view id
            // order.
            super(context, layout, orientation);
            mDisplayDirectoryEntities = new ArrayList<DirectoryEntity>();
            if (storage != null) {
                for (int i = 0; i < storage.length; i++) {
                    mDisplayDirectoryEntities.add(storage[i]);
                }
            }
            // The base list is filled too, though counting and lookup go through the overridden
            // methods.
            this.addAll(mDisplayDirectoryEntities);
        }

        /**
         * ディレクトリを閉じる時のメソッド.
         */
        private void closeDirectory(DirectoryEntity entity) {
            // Open children are closed first so their own descendants leave the display list
            // before the child does; closing /a with /a/b open removes /a/b's children, then /a/b
            // and its siblings.
            List<DirectoryEntity> subDirectories = entity.getSubDirectories();
            for (int i = 0; i < subDirectories.size(); i++) {
                if (subDirectories.get(i).isOpened()) {
                    closeDirectory(subDirectories.get(i));
                }
                mDisplayDirectoryEntities.remove(subDirectories.get(i));
            }
            entity.setOpened(false);
        }

        /**
         * ディレクトリを開く時のメソッド.
         * */
        private void openDirectory(DirectoryEntity entity, int position) {
            // Children are inserted in sorted order starting at position, which toggleDirectory
            // passes as the parent's index plus one so they appear right under it.
            List<DirectoryEntity> subDirectories = entity.getSubDirectories();
            for (int i = 0; i < subDirectories.size(); i++) {
                mDisplayDirectoryEntities.add(position + i, subDirectories.get(i));
            }
            entity.setOpened(true);
        }

        /**
         * ListItemクリック時のメソッド.
         */
        private void setToggledAtPosition(int pos) {
            // Flips selection on a row that cannot be opened; setDirectorySelected also updates
            // ancestors, descendants and the path set, and toggleDirectory refreshes the list
            // afterwards.
            DirectoryEntity entity = mDisplayDirectoryEntities.get(pos);
            entity.setDirectorySelected(!entity.isSelected());
        }

        /**
         * ListItemのチェックボックス選択時のメソッド.
         */
        private void toggleCheckedTextView(int pos, CheckedTextView textView) {
            // Checkbox path: updates the tree and the shared set, sets the box at once, then
            // refreshes all rows so ancestors and descendants show the new state.
            DirectoryEntity entity = mDisplayDirectoryEntities.get(pos);
            boolean toggled = !entity.isSelected();
            entity.setDirectorySelected(toggled);
            textView.setChecked(toggled);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDisplayDirectoryEntities.size();
        }

        @Override
        public DirectoryEntity getItem(int position) {
            return mDisplayDirectoryEntities.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Fresh rows are inflated by ArrayAdapter and styled once in initContentView; recycled
            // rows skip both but are rebound below.
            DirectoryEntity entity = mDisplayDirectoryEntities.get(position);
            if (convertView == null) {
                convertView = super.getView(position, convertView, parent);
                initContentView(convertView);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.textView);
            if (textView != null) {
                // Roots show their full name; nested rows get a leading slash.
                if (entity.getDirectoryDepth() > 0) {
                    textView.setText("/" + entity.getName());
                } else {
                    textView.setText(entity.getName());
                }
                int depth = (int) (entity.getDirectoryDepth());
                // Left indent is 10 dp per level plus 12 dp, rounded to pixels; at depth 2 and
                // density 2.0 this gives (20 + 12) * 2 + 0.5 = 64.5, cut to 64 px.
                convertView.setPadding((int) ((10 * depth + 12) * mDensity + 0.5), 0,
                        (int) ((7) * mDensity + 0.5), 0);
            }

            // setup CheckBox view
            final CheckedTextView carbonCheckbox =
                    (CheckedTextView) convertView.findViewById(R.id.checkedTextView);
            if (carbonCheckbox != null) {
                if (entity.isSelected()) {
                    carbonCheckbox.setChecked(true);
                } else {
                    carbonCheckbox.setChecked(false);
                }
                // The listener is replaced on each bind so a recycled view toggles the entity now
                // at its position.
                carbonCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "v.isSelected()="
                                    + ((CheckedTextView) v).isSelected());
                        }
                        toggleCheckedTextView(position, (CheckedTextView) v);
                    }
                });
            }

            // setup ImageView
            ImageView iconView = (ImageView) convertView.findViewById(R.id.imageView);
            if (iconView != null) {
                // The arrow shows only for openable rows, and its selected state, taken from
                // isOpened, picks the down arrow; INVISIBLE keeps the space so names stay aligned.
                if (entity.isHasSubDirectory()) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setSelected(entity.isOpened());
                } else {
                    iconView.setVisibility(View.INVISIBLE);
                }
            }
            // setup SDCard imageView
            ImageView sdImageView =
                    (ImageView) convertView.findViewById(R.id.imageView_sd_card);
            if (sdImageView != null) {
                // Only storage roots show the SD card icon; GONE takes it out of the layout on
                // other rows.
                if (entity.isRootDirectory()) {
                    sdImageView.setVisibility(View.VISIBLE);
                } else {
                    sdImageView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * ListItemの範囲を設定するメソッド.
         * */
        public void initContentView(View view) {
            // Runs once per inflated row: sets the minimum row height from a dimension resource
            // and builds the arrow drawable.
            TextView textView = (TextView) view.findViewById(R.id.textView);
            // 最小の高さと文字の外観を設定
            int minHeight = Float.valueOf(
                    view.getResources().getDimension(
                            R.dimen.ONKSettingPreferenceMinimumHeight)).intValue();
            textView.setMinHeight(minHeight);
            textView.setTextAppearance(getContext(), 0);
            // アイコンの設定
            ImageView iconView = (ImageView) view.findViewById(R.id.imageView);

            // 選択状態に応じて、アイコン変更を設定
            StateListDrawable ind = new StateListDrawable();
            Resources res = view.getContext().getResources();

            // A negative attribute in a state set matches when that state is absent, so the second
            // entry serves unselected rows.
            int[] stateSelected = {android.R.attr.state_selected};
            int[] stateNotSelected = {-android.R.attr.state_selected};

            Drawable indSelectedDrawable =
                    res.getDrawable(R.drawable.arrow_down_float);
            Drawable indNotSelectedDrawable =
                    res.getDrawable(R.drawable.arrow_right_float);
            // StateListDrawable uses the first entry whose states match, so the selected entry is
            // added first.
            ind.addState(stateSelected, indSelectedDrawable);
            ind.addState(stateNotSelected, indNotSelectedDrawable);
            iconView.setImageDrawable(ind);
        }

        /**
         * ディレクトリをトグルする（開く・閉じる）ためのメソッド.
         */
        public void toggleDirectory(int position) {
            // Openable rows open or close; rows past the depth cap have no arrow and a click
            // toggles their selection instead.
            DirectoryEntity entity = mDisplayDirectoryEntities.get(position);
            if (entity.isHasSubDirectory()) {
                if (entity.isOpened()) {
                    closeDirectory(entity);
                } else {
                    openDirectory(entity, position + 1);
                }
            } else {
                setToggledAtPosition(position);
            }
            // One refresh covers every branch, including the selection change.
            notifyDataSetChanged();
        }
    }

    /**
     * Dialog list that owns its adapter and sends row clicks to toggleDirectory.
     */
    private class SelectDirectoryListView extends ListView {
        private SelectDirectoryListAdapter mAdapter;

        public SelectDirectoryListView(Context context, DirectoryEntity entity) {
            super(context);
            setup(new DirectoryEntity[] {entity});
        }

        public SelectDirectoryListView(Context context, List<DirectoryEntity> storageList) {
            super(context);
            setup(storageList.toArray(new DirectoryEntity[0]));
        }

        /**
         * Rows use the preference_select_directory layout, with its textView as the text field.
         */
        private SelectDirectoryListAdapter adapter(DirectoryEntity[] storage) {
            // ListItemのレイアウト指定
            return new SelectDirectoryListAdapter(getContext(), R.id.textView,
                    R.layout.preference_select_directory, storage);
        }

        /**
         * Needs at least one entity, since the first row is opened as soon as the adapter is set.
         */
        private void setup(DirectoryEntity[] storage) {
            mAdapter = adapter(storage);
            setAdapter(mAdapter);
            setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        final int position, long id) {
                    // The toggle is posted to run after the click dispatch returns, rather than
                    // changing the list inside the click callback.
                    Handler mHandler = new Handler();
                    mHandler.post(new Runnable() {
                        public void run() {
                            mAdapter.toggleDirectory(position);
                        }
                    });
                }
            });
            // 先頭のディレクトリを開いた状態で初期化
            mAdapter.toggleDirectory(0);
        }
    }

    /**
     * ストレージ情報を保持するエンティティクラスの一覧を非同期処理で作成するクラス.
     */
    private class AsyncCreateDirectoryEntitiesTask
    extends AsyncTask<File, Void, Boolean> {

        /**
         * Filled in the background with one root entity per non-null storage file, then handed to
         * the list view in onPostExecute.
         */
        List<DirectoryEntity> mStorageList = new ArrayList<>();

        /**
         * プリファレンスに保存した音楽ファイル存在先ディレクトリパスをSetクラスで取得する.
         */
        private Set<String> getMusicDirectoryPathSetFromPreference() {
            // Stored paths go into a case-insensitive TreeSet, so paths differing only in case
            // collapse into one; with no preferences, null is passed on as is.
            Set<String> musicDirectoryPathSet = null;
            // プリファレンスから音楽ファイル存在先ディレクトリ情報を取得し保存する.
            SharedPreferences prefs = getSharedPreferences();
            if (prefs != null) {
                String key = getKey();
                musicDirectoryPathSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                musicDirectoryPathSet.addAll(
                        prefs.getStringSet(key, SettingManager.MUSIC_DIRECTORY_DEFAULT_VALUE));
            }
            // The returned set is the HashSet that StorageUtility.retrieveSyncTargetPath fills
            // from the stored paths; it becomes the shared selection set used by the entities and
            // the OK listener.
            Set<String> musicVolumeDirectoryPathSet = new HashSet<>();
            StorageUtility.retrieveSyncTargetPath(
                    getContext(),
                    musicDirectoryPathSet,
                    musicVolumeDirectoryPathSet);
            return musicVolumeDirectoryPathSet;
        }

        /**
         * バックグラウンドで, ストレージのエンティティクラス一覧を
         * 作成する.
         *
         * @param params (ストレージのFile一覧)
         * @return boolean 実行結果
         */
        @Override
        protected Boolean doInBackground(File... params) {
            boolean result = false;
            if (params.length > 0) {
                // Each pass reloads the shared selection set from preferences before building that
                // root, replacing the previous copy.
                for (File param : params) {
                    // 音楽ファイル存在先ディレクトリのパスを取得
                    mSelectedDirectoyPathSet = getMusicDirectoryPathSetFromPreference();
                    // Null entries are skipped, so the list may hold fewer roots than params.
                    if (param != null) {
                        DirectoryEntity entity =
                                DirectoryEntity.getDirectoryEntity(param, 0,
                                        mSelectedDirectoyPathSet);
                        // エンティティのパスが外部ストレージに一致する場合に、
                        // 予めResources内に定義してある'内部ストレージ'のエイリアス文字列を連結する.
                        if (param.equals(Environment.getExternalStorageDirectory())) {
                            String storageName =
                                    getContext().getString(
                                            R.string.ONKExternalStorageDirectoryAlias)
                                            + " "
                                            + "(" + entity.getPath() + ")";
                            entity.setName(storageName);
                        }
                        entity.mIsRoot = true;
                        // Listing the first level here keeps that disk scan off the main thread;
                        // deeper levels load when a row is opened.
                        entity.getSubDirectories();
                        mStorageList.add(entity);
                    }
                }
            }
            // result starts false and is flipped here, so the task reports success on every run;
            // an empty params array gives an empty list.
            result = !result;
            return result;
        }

        /**
         * バックグラウンドでのエンティティ生成終了時に実行する処理.
         * (ｴﾝﾃｨﾃｨ生成が失敗の場合は実行無し)
         *
         * @param isSuccess エンティティ生成成功/失敗フラグ (true:成功, false:失敗)
         */
        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // A cancelled task does not reach here, since AsyncTask calls onCancelled instead.
            if (isSuccess) {
                // create the SelectDirectoryListView instance
                mContentListView = new SelectDirectoryListView(getContext(),
                        mStorageList);
                // set it as our dialog's content, rather than a message
                if (mDialogContentView != null) {
                    //進捗バーを破棄して、Viewをセット
                    if(mProgressBarLayout != null) {
                    	// The progress layout is removed and its field cleared before the list is
                    	// added, so the panel ends up holding just the list.
                    	mDialogContentView.removeView(mProgressBarLayout);
                        mProgressBarLayout = null;
                    }
                    mDialogContentView.addView(mContentListView);
                }
                // OKボタン押下時のイベントを追加する.
                final AlertDialog dialog = (AlertDialog) getDialog();
                if (dialog != null) {
                    final Button positiveButton =
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // OK stays disabled from showDialog until now; the custom listener replaces
                    // the dialog's default one, so a selection with no existing path can keep the
                    // dialog open.
                    positiveButton.setEnabled(true);
                    positiveButton.setOnClickListener(mPositiveButtonOnClickListener);
                }
            }
        }

    }

    public MusicDirectoryListPreference(Context context) {
        super(context);
    }

    public MusicDirectoryListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Ignored when the shared set is not loaded yet or the path is null.
     */
    private static void selectedDirectoyPathSetAddPath(String path) {
        if (mSelectedDirectoyPathSet != null) {
            if (path != null) {
                mSelectedDirectoyPathSet.add(path);
            }
        }
    }

    /**
     * Applied to each ancestor of a cleared entity: its path, which covered the whole subtree, is
     * replaced by the paths of those children still selected, so their coverage survives.
     */
    private static void selectedDirectoyPathSetRemoveParentDirEntity(DirectoryEntity entity) {
        if (entity != null) {
            //親ディレクトリのパスを削除し、選択済みのサブディレクトリのパスを追加する
            mSelectedDirectoyPathSet.remove(entity.getPath());
            List<DirectoryEntity> subDirectories = entity.getSubDirectories();
            for(int i = 0; i < subDirectories.size(); i++) {
                DirectoryEntity subEntity = subDirectories.get(i);
                if (subEntity.isSelected()) {
                    mSelectedDirectoyPathSet.add(subEntity.getPath());
                }
            }
        }
    }

    private static void selectedDirectoyPathSetRemovePath(String path) {
        if (mSelectedDirectoyPathSet != null) {
            if (path != null) {
                final Iterator<String> i = mSelectedDirectoyPathSet.iterator();
                // Removal goes through the iterator so the set can shrink during the walk;
                // removing /a drops /a and /a/b but keeps /ab, since the prefix test needs a
                // separator after the path.
                while (i.hasNext()) {
                    String string = i.next();
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "i.next() = " + string);
                    }
                    // The path itself and every stored path beneath it are removed.
                    if (string.equals(path) || string.startsWith(path + File.separator)) {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, string + " is contains!!");
                        }
                        i.remove();
                    }
                }
            }
        }
    }

    /**
     *  (private Method)未選択時ダイアログ表示のメソッド.
     */
    private void showNoSelectedDirectoryDialog() {
        // Warning shown over the folder dialog, which stays open; its OK just closes the warning.
        AlertDialog.Builder noSelectonDialogBuilder = new AlertDialog.Builder(getContext())
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.ONKStringMusicFolders)
            .setMessage(R.string.ONKNoSelectedFolderMessage)
            .setPositiveButton(
                    android.R.string.ok, null);
        AlertDialog dialog = noSelectonDialogBuilder.create();
        dialog.show();
    }

    @Override
    public SharedPreferences.Editor getEditor() {
        // Built from getSharedPreferences, so a preference with no attached preferences still
        // writes to the app's default ones.
        return this.getSharedPreferences().edit();
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        // Falls back to the default preferences when the base class has none.
        SharedPreferences prefs = super.getSharedPreferences();
        return (prefs == null) ?
                PreferenceManager.getDefaultSharedPreferences(getContext()) : prefs;
    }

    @NonNull
    private File[] getStorageFiles() {
        // The external storage directory alone is the fallback, kept only if the sort below throws
        // ClassCastException; otherwise the result is the list from StorageUtility, which may be
        // empty.
        File[] files = {
                Environment.getExternalStorageDirectory()
        };
        List<File> fileList = new ArrayList<>();
        String[] strings =
                StorageUtility.getStorageDirectories(getContext());
        for (String string : strings) {
            fileList.add(new File(string));
        }
        try {
            Collections.sort(fileList, new Comparator<File>() {
                File externalStorage = Environment.getExternalStorageDirectory();
                @Override
                public int compare(File f1, File f2) {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "v1:" + f1.getPath());
                    }
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "v2:" + f2.getPath());
                    }
                    // When exactly one of the two is the external storage, it is reported as
                    // smaller, which moves the external storage toward the front of the list.
                    boolean e1 = f1.getPath().compareToIgnoreCase(externalStorage.getPath()) == 0;
                    boolean e2 = f2.getPath().compareToIgnoreCase(externalStorage.getPath()) == 0;
                    if (e1 != e2) {
                        return e1 ? -1 : 1;
                    }
                    // Other pairs sort by path ignoring case, so /storage/ABCD comes before
                    // /storage/efgh.
                    return f1.getPath().compareToIgnoreCase(f2.getPath());
                }
            });
            files = fileList.toArray(new File[0]);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * OKボタン押下時のリスナー.
     * 存在する選択ディレクトリが無い場合は警告ダイアログを表示する.
     * */
    private View.OnClickListener mPositiveButtonOnClickListener =
            new View.OnClickListener() {

                // Counts selected paths that still exist on disk; stale paths alone don't allow
                // closing.
                @Override
                public void onClick(View v) {
                    int pathCount = 0;
                    Iterator<String> iterator = mSelectedDirectoyPathSet.iterator();
                    while (iterator.hasNext()) {
                        String str = iterator.next();
                        File file = new File(str);
                        if (file.exists()) {
                            ++pathCount;
                        }
                    }
                    // Reporting BUTTON_POSITIVE to the preference before dismissing is what makes
                    // onDialogClosed get a positive result, since this listener replaces the
                    // dialog's default positive handling.
                    if (pathCount > 0) {
                        final Dialog dialog = getDialog();
                        MusicDirectoryListPreference.this.onClick(dialog,
                                DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    } else {
                        showNoSelectedDirectoryDialog();
                    }
                }

            };



    /**
     * Used when there is no layout view: sets the title and the list view field, which only
     * onPostExecute assigns.
     */
    private void initAlertBuilder(AlertDialog.Builder builder) {
        builder.setTitle(SELECT_DIRECTORY_DIALOG_TITLE_ID);
        builder.setView(mContentListView);
    }

   //プリファレンスのデフォルトダイアログにプログレスバーを加工して表示
    private void initAlertDialog() {
        // Fills the title, message and icon of the layout found in onCreateDialogView, since
        // onPrepareDialogBuilder cleared the builder's own; the message panel is hidden when there
        // is no dialog message.
        mDialogTitleTextView.setText(R.string.ONKStringFoldersSelection);
        CharSequence message = getDialogMessage();
        if (message == null) {
            mDialogContentPanel.setVisibility(View.GONE);
        } else {
            mDialogContentPanel.setVisibility(View.VISIBLE);
            mDialogMessageTextView.setText(getDialogMessage());
        }
        // Inflated with no parent and added to the custom panel, from which onPostExecute removes
        // it.
        mProgressBarLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.linearlayout_progress_bar, null);

        ((TextView)mProgressBarLayout.findViewById(R.id.textView)).setText(R.string.ONKLoadingMessage);

        mDialogIcon.setImageDrawable(getDialogIcon());
        //View内部にプログレスバー追加
        mDialogContentView.addView(mProgressBarLayout);
    }

    @Override
    protected View onCreateDialogView() {
        // Looks up the dialog views by id in the base class's layout; onPrepareDialogBuilder then
        // checks mDialogView to choose between initAlertDialog and initAlertBuilder.
        View view = super.onCreateDialogView();
        if (view == null) {
            return null;
        } else {
            mDialogView =  view;
            mDialogIcon = (ImageView) view.findViewById(R.id.icon);
            mDialogTitleTextView = (TextView) view.findViewById(R.id.alertTitle);
            mDialogContentPanel = (LinearLayout) view.findViewById(R.id.contentPanel);
            mDialogMessageTextView = (TextView) view.findViewById(R.id.message);
            mDialogContentView = (FrameLayout) view.findViewById(R.id.customPanel);
        }
        return view;
    }

    /**
     * The task is cancelled on every close so a late onPostExecute can't touch the closed dialog;
     * positive results are saved with the editor from onPrepareDialogBuilder.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // 押されたボタンに関わらず非同期処理をキャンセルする
        mAsyncTask.cancel(true);
        if (positiveResult) {
            // Above Lollipop the set is first pruned of invalid volume paths, then topped up with
            // storages that hold no selected path, both through StorageUtility.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // 選択したパスから無効なボリュームパスを除外する.
                StorageUtility.removeIfInvalidVolumePath(
                        getContext(),
                        mSelectedDirectoyPathSet);
                // 選択済のパスを持たないストレージのパスを選択状態に追加する.
                String[] selectStoragePaths =
                        StorageUtility.getUnselectedStorage(getContext(), mSelectedDirectoyPathSet);
                Collections.addAll(mSelectedDirectoyPathSet, selectStoragePaths);
            }
            // The shared set is passed straight to putStringSet, and apply writes it in the
            // background.
            mPreferenceEditor.putStringSet(getKey(), mSelectedDirectoyPathSet);
            mPreferenceEditor.apply();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        //エディターの取得
        mPreferenceEditor = getEditor();
        // With a layout view, the builder's title, message and icon are cleared so they don't
        // duplicate the ones initAlertDialog puts in the layout.
        if (mDialogView != null) {
            builder.setTitle(null);
            builder.setMessage(null);
            builder.setIcon(null);
            initAlertDialog();
        } else {
            //ダイアログのViewが無い場合はビルダーにタイトルとリストを設定する
            initAlertBuilder(builder);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog must run first: it builds and shows the dialog, so getDialog and its
        // positive button exist for the lines below.
        super.showDialog(state);
        mAsyncTask = new AsyncCreateDirectoryEntitiesTask();
        // Storage roots are listed on the main thread and passed to the task, which scans their
        // folders in the background.
        mAsyncTask.execute(getStorageFiles());
        final AlertDialog dialog = (AlertDialog) getDialog();
        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK stays disabled until onPostExecute has built the list.
        positiveButton.setEnabled(false);
    }
}
