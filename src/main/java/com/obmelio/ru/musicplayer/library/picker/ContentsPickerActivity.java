/*
 * Lets the user pick one song from a songs list and returns it to the caller as a content URI.
 * onCreate chooses the list source from the launching intent. The list fragment reports each pick
 * through onPickItemListener, which stores the URI and enables OK, and OK returns that URI with
 * read permission. The chosen URI is kept across recreation through the saved-instance bundle.
 */
package com.obmelio.ru.musicplayer.library.picker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.AbsLibraryListFragment;
import com.obmelio.ru.musicplayer.library.SongsListFragment;

public class ContentsPickerActivity extends FragmentActivity implements AbsLibraryListFragment.OnPickItemListener {
    private static final String SELECTED_CONTENTS_URI =
            "com.obmelio.ru.musicplayer.library.picker.ContentsPickerActivity.SELECTED_CONTENTS_URI";

    /**
     * Null until an item is picked or restored; OK starts disabled while it is null at creation.
     */
    private Uri mSelectedUri = null;
    private Button mOkButton = null;
    private Button mCancelButton = null;

    /**
     * Appends the item's content id to the external audio table URI, so id 42 gives
     * EXTERNAL_CONTENT_URI followed by "/42".
     */
    private Uri convertContentUri(MediaItem item) {
        Uri uri = null;
        // 50: song id of the item
        long id = item.getLong(MediaItemProperty.ContentID);
        String uriPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
        uri = Uri.parse(uriPath + "/" + id);
        return uri;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_picker);

        // Restores a pick made before recreation, so OK starts enabled and returns the same URI.
        if(savedInstanceState != null){
            String uri = savedInstanceState.getString(SELECTED_CONTENTS_URI);
            if(uri != null){
                mSelectedUri = Uri.parse(uri);
            }
        }

        mOkButton = (Button)findViewById(R.id.button_ok);
        if(mOkButton != null){
            if(mSelectedUri == null) {
                mOkButton.setEnabled(false);
            }
            mOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    resultIntent.setData(mSelectedUri);
                    // Grants the receiving caller read access to the returned URI.
                    resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });
        }

        mCancelButton = (Button)findViewById(R.id.button_cancel);
        if(mCancelButton != null){
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        Uri uri;
        // A GET_CONTENT request lists all external audio; any other action must carry a data URI
        // to list, and without one the activity closes at once.
        if(Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())){
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }else{
            uri = getIntent().getData();
            if(uri == null) {
                finish();
                return;
            }
        }

        SongsListFragment fragment = SongsListFragment.picker(this, uri);
        // After recreation the fragment manager restores the existing fragment, so a fragment is
        // added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment, SongsListFragment.class.getSimpleName()).commit();
        }
    }

    @Override
    public void onPickItemListener(AbsLibraryListFragment fragment, MediaItem mediaItem) {
        if(mOkButton != null){
            mOkButton.setEnabled(true);
        }
        // Each new pick replaces the previous selection; only the last one is returned.
        mSelectedUri = convertContentUri(mediaItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when no item was picked, so a restore leaves mSelectedUri null and OK
        // disabled.
        if(outState != null){
            if(mSelectedUri != null) {
                outState.putString(SELECTED_CONTENTS_URI, mSelectedUri.toString());
            }
        }
        super.onSaveInstanceState(outState);
    }
}
