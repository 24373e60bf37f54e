/*
 * Lets the user check library items to add to one existing playlist, whose id, title and image
 * path come from the launching intent. The list fragments report each check or uncheck through the
 * listener methods, which update a PlaylistEditor and then refresh the lists' check marks.
 * Pressing Save shows a progress dialog and runs CommitTask, which commits the editor to the
 * playlist on a background thread. It then returns the insert count as the activity result and
 * finishes. The editor is initialised in onCreate and released in onDestroy.
 */
package com.obmelio.ru.musicplayer.playlist;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.HDLibrary;
import com.obmelio.jp.library.hdlibrary.PlaylistEditor;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtManager;
import com.obmelio.ru.musicplayer.app.IPlaylistPlayerAvailable;
import com.obmelio.ru.musicplayer.library.AbsLibraryListFragment;
import com.obmelio.ru.musicplayer.library.TabViewPagerFragment;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;

import unnamed.nolog;

/**
 * The fragments hosted here call back into this activity through
 * AddedToPlaylistMultiChoiceListener, so all checked state lives in the shared editor rather than
 * in the fragments.
 */
public class MultiPickerActivity extends FragmentActivity implements IPlaylistPlayerAvailable, AbsLibraryListFragment.AddedToPlaylistMultiChoiceListener
{
    private static final String TAG = "MultiPickerActivity";
    private static final boolean DEBUG = false;

    public static final String EXTRA_PLAYLIST_ID = "com.obmelio.ru.musicplayer.dap.playlist.MultiPickerActivity.EXTRA_PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_TITLE = "com.obmelio.ru.musicplayer.dap.playlist.MultiPickerActivity.EXTRA_PLAYLIST_TITLE";
    public static final String EXTRA_PLAYLIST_IMAGE = "com.obmelio.ru.musicplayer.dap.playlist.MultiPickerActivity.EXTRA_PLAYLIST_IMAGE";
    public static final String RESULT_INSERT_COUNT = "com.obmelio.ru.musicplayer.dap.playlist.MultiPickerActivity.RESULT_INSERT_COUNT";

    /**
     * An intent without EXTRA_PLAYLIST_ID yields this value, and onCreate then finishes at once.
     */
    private static final long INVALID_PLAYLIST_ID = 0;
    private long mInsertPlaylistID = INVALID_PLAYLIST_ID;

    /**
     * Created when the activity object is constructed, before onCreate runs; onDestroy sets it to
     * null after releasing it.
     */
    PlaylistEditor editor = PlaylistEditor.getEditor( HDLibrary.getSharedLibrary());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        mInsertPlaylistID = intent.getLongExtra(EXTRA_PLAYLIST_ID, INVALID_PLAYLIST_ID);
        // Without a target playlist there is nothing to commit, so the activity finishes before
        // any layout is set.
        if( mInsertPlaylistID == INVALID_PLAYLIST_ID){
            String str = "\u3010MultiPickerActivity\u3011mInsertPlaylistID =  " + mInsertPlaylistID;
            nolog.isLoggingEnabled();
            finish();
            return;
        }

        setContentView(R.layout.activity_multi_picker);
        TextView saveView = (TextView) findViewById(R.id.text_view_save);
        if (saveView != null) {
            saveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is tagged with PROGRESS_DIALOG_TAG so that
                    // CommitTask.onPostExecute, or a later recreation, can find and dismiss it.
                    final ProgressDialogFragment dialog = new ProgressDialogFragment();
                    dialog.show(getSupportFragmentManager(), PROGRESS_DIALOG_TAG);

                    // The editor is handed to the task as its parameter, so the background thread
                    // works on the reference current at click time.
                    new CommitTask().execute(editor);
                }
            });
        }

        // Only a first creation adds the tab pager; on recreation the fragment manager restores it
        // under the same simple-class-name tag.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            @Nullable
            TabViewPagerFragment fragment = (TabViewPagerFragment) fragmentManager.findFragmentByTag(TabViewPagerFragment.class.getSimpleName());
            if (fragment == null) {
                fragment = TabViewPagerFragment.getMultichoiceFragment();
            }
            fragmentManager.beginTransaction().replace(R.id.content_fragment, fragment, TabViewPagerFragment.class.getSimpleName()).commit();
        } else {
            // A progress dialog restored with this instance has no task left to dismiss it.
            final Fragment restoredDialog = getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
            if (restoredDialog instanceof DialogFragment) {
                ((DialogFragment) restoredDialog).dismissAllowingStateLoss();
            }
        }
        // Runs on every creation, including recreation, after the fragment setup.
        editor.init();

        String title = intent.getStringExtra(EXTRA_PLAYLIST_TITLE);
        TextView titleView = (TextView) findViewById(R.id.text_view_playlist_name);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);

        String albumArtRoot = intent.getStringExtra(EXTRA_PLAYLIST_IMAGE);
        // A missing or empty image path shows the default image instead of loading album art.
        if (albumArtRoot == null || albumArtRoot.length() == 0) {
            findViewById(R.id.image_view_default).setVisibility(View.VISIBLE);
        } else {
            final Display display = getWindowManager().getDefaultDisplay();
            final Point point = new Point();
            display.getSize(point);
            ImageView artImageView = (ImageView) findViewById(R.id.image_view_playlist);
            if (artImageView != null) {
                Drawable albumArt = AlbumArtManager.getAlbumArtExtension( this, albumArtRoot, 6 );
                if (albumArt != null) {
                    artImageView.setImageDrawable(albumArt);
                    Bitmap bitmap = ((BitmapDrawable) artImageView.getDrawable()).getBitmap();
                    // Scales the art so its width fills the display width: a 1080-pixel-wide
                    // display and a 540-pixel bitmap give 2.0. A null bitmap gives 0.
                    float scale = (bitmap != null)
                            ? (float) point.x / (float) bitmap.getWidth()
                            : 0.0f;

                    Matrix matrix = artImageView.getImageMatrix();
                    // Resetting first means the scale replaces any earlier transform instead of
                    // adding to it.
                    matrix.reset();
                    matrix.postScale(scale, scale);
                    artImageView.setImageMatrix(matrix);

                    artImageView.setVisibility(View.VISIBLE);
                }
            }
            // The blur view is shown whenever an image path was given, even if the art failed to
            // load.
            findViewById(R.id.image_view_blur).setVisibility(View.VISIBLE);
        }
    }

    /* Recycles the playlist image bitmap and clears the image view */
    private void recycleDrawableBitmap(){
        ImageView imageView = (ImageView) findViewById(R.id.image_view_playlist);
        if (imageView == null) return;
        Drawable drawable=imageView.getDrawable();
        if(drawable instanceof BitmapDrawable ) {
            Bitmap bitmap=((BitmapDrawable )drawable).getBitmap();
            if(bitmap != null && ! bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
        imageView.setImageDrawable(null);
    }

    @Override
    protected void onDestroy() {
        editor.release();
        editor = null;
        recycleDrawableBitmap();
        System.gc();
        super.onDestroy();

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With an empty back stack, Back asks for confirmation instead of leaving, so picks are
        // not lost silently; otherwise it pops the fragment stack as usual.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            ExitConfirmationDialogFragment.get().show(fragmentManager, "ExitConfirmationDialogFragment");
        } else {
            super.onBackPressed();
        }
    }

    @Nullable
    @Override
    public IPlaylistPlayer getPlaylistPlayer() {
        return null;
    }

    /**
     * Each editor change below is followed by notifyCheckedContents so the visible lists redraw
     * their check marks.
     */
    @Override
    public void putItem(int type, String item, String string, String[] playlist) {
        editor.put(type, item, string, playlist);
        AbsLibraryListFragment.notifyCheckedContents(this);
    }

    @Override
    public void removeItem(int type, String item, String[] playlist) {
        editor.remove(type, item, playlist);
        AbsLibraryListFragment.notifyCheckedContents(this);
    }

    @Override
    public boolean isItemChecked(String string, String[] playlist) {
        return editor.areAllMusicContained(string, playlist);
    }

    @Override
    public void putFilePath(long id, String data) {
        editor.putFilePath(id, data);
        AbsLibraryListFragment.notifyCheckedContents(this);
    }

    @Override
    public void removeFilePath(long id, String data) {
        editor.removeFilePath(id, data);
        AbsLibraryListFragment.notifyCheckedContents(this);
    }

    @Override
    public boolean isFileItemChecked(String data) {
        return editor.isFileChecked(data);
    }

    private static final String PROGRESS_DIALOG_TAG = "com.obmelio.ru.musicplayer.dap.playlist.MultiPickerActivity.PROGRESS_DIALOG_TAG";

    /**
     * Produces the number returned by commit for the target playlist, or 0 when the editor
     * parameter is null.
     */
    private class CommitTask extends AsyncTask<PlaylistEditor, Integer, Integer> {
        @Override
        protected Integer doInBackground(PlaylistEditor... editor) {
            try {
                // Waits 500 ms before committing; if interrupted it logs the trace and commits
                // anyway.
                Thread.sleep(500, 0);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            PlaylistEditor editorParam = editor[0];
            if (editorParam != null)
                return editorParam.commit(mInsertPlaylistID);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // dismissAllowingStateLoss is used because the task may finish after the activity has
            // saved its state.
            final FragmentManager fragmentManager = getSupportFragmentManager();
            if(fragmentManager != null){
                final Fragment progressDialog = fragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG);
                if(progressDialog!=null && progressDialog instanceof DialogFragment ){
                    ((DialogFragment)progressDialog).dismissAllowingStateLoss();
                }
            }

            // The caller receives RESULT_OK with the insert count under RESULT_INSERT_COUNT.
            Intent data = new Intent();
            data.putExtra(RESULT_INSERT_COUNT, result);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Public, static and with an empty constructor, so the fragment manager can recreate it after
     * a configuration change.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        public ProgressDialogFragment() {
            super();
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Non-cancelable at both fragment and dialog level, so neither Back nor a touch
            // outside closes it during the commit.
            setCancelable(false);
            ProgressDialog dialog = new ProgressDialog(getContext());
            dialog.setIndeterminate(true);
            dialog.setMessage(getContext().getResources().getString(R.string.ONKMessageSavePlaylist));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

}
