/*
 * Lets the user reorder tabs by dragging rows, show or hide each tab with a checkbox, and then
 * save the result. The activity and its inner adapter share one Vector, mTabPageDataList. The
 * adapter's constructor assigns it, drops reorder it in place, checkbox changes flip each item's
 * visibility, and the init button swaps in a fresh list. After a change, refreshCheckedItem copies
 * visibility into the ListView's checked state, and checkNoTabSelected keeps the done button
 * enabled only while some tab is visible. Done saves the list through the shared
 * TabPageEditorManageData and returns to LibraryListActivity, while the bound player service only
 * drives background artwork refreshes.
 */
package com.obmelio.ru.musicplayer.dap.library.edit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.IPlaylistPlayerAvailable;
import com.obmelio.ru.musicplayer.library.LibraryListActivity;
import com.obmelio.ru.musicplayer.library.LibrarySearchActivity;
import com.obmelio.ru.musicplayer.library.TabPagerAdapter;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

import java.util.ArrayList;
import java.util.Vector;

import unnamed.nolog;

/**
 * The activity is its own click listener, drag-drop listener and service connection, so all of
 * these callbacks land on the methods below.
 */
public class TabPageEditorActivity extends FragmentActivity
        implements View.OnClickListener, DragSortListView.DropListener, ServiceConnection, IPlaylistPlayerAvailable {
    private static final String TAG = "TabPageEditorActivity";

    private ApplicationUiUtility mUiUtility;

    private static final String EDITING_LIST_KEY = "TabPageEditorActivity.EDITING_LIST_KEY";

    /**
     * Shared instance fetched in refreshListView and used to load the starting list, to build the
     * reset list and to save the edits.
     */
    protected TabPageEditorManageData mTabPageEditManageData = null;
    /**
     * The adapter reads this field directly rather than keeping its own reference, so replacing or
     * reordering it here changes what the list shows once notifyDataSetChanged runs.
     */
    protected Vector<TabPageEditorData> mTabPageDataList;

    private TabPageEditorAdapter mAdapter;
    /**
     * Set from the bind result and again when the service connects, so onDestroy unbinds only
     * after a successful bind and clears the flag.
     */
    private boolean mIsBound = false;
    private IPlaylistPlayer mPlaylistPlayer;
    private DragSortListView mTabEditorList;

    /**
     * Both branches only refresh the background artwork; the callback is registered in onResume
     * and onServiceConnected and removed in onPause and onDestroy.
     */
    private IMusicPlayerCallback mMusicPlayerCallback = new IMusicPlayerCallback() {
        @Override
        public void callback( MusicPlayer source, int callbackType ) {
            if( callbackType == 1 ) {
                refreshAlbumArt();
            } else if( callbackType == 0 ) {
                if (source.getPlaybackState() == 1) {
                    refreshAlbumArt();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_tabpage_complete:
                onClickDoneButton(v);
                break;

            case R.id.button_tabpage_init:
                onClickInitTabButton(v);
                break;

            default:
                nolog.isLoggingEnabled();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        nolog.isLoggingEnabled();
        super.onCreate(savedInstanceState);

        // Must run before refreshListView, which sets the adapter on the list view that initialize
        // looks up.
        initialize();

        refreshListView( savedInstanceState );

        mUiUtility = ApplicationUiUtility.getInstance( this );
        mUiUtility.onActivityCreated();
        mUiUtility.setMaskViewId(R.id.view_mask);
        mUiUtility.setActionBarIconVisible(true);

        // Binding completes asynchronously, so mPlaylistPlayer stays null until onServiceConnected
        // delivers it.
        mIsBound = BindServiceUtil.bindToService( this, this );
        nolog.isLoggingEnabled();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player callback is removed before unbinding, because the player is unreachable once
        // the connection is gone.
        if( mPlaylistPlayer != null ) {
            mPlaylistPlayer.removeMusicPlayerCallback(mMusicPlayerCallback);
        }
        if( mIsBound ) {
            BindServiceUtil.unbindFromService( this, this );
            mIsBound = false;
        }

        mUiUtility.onActivityDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.activity_library_list, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem itemMenu ) {
        int menuItemId = itemMenu.getItemId();
        switch( menuItemId ) {
            case R.id.menu_more:
                mUiUtility.toggleDrawerView();
                break;

            case R.id.menu_search:
                mUiUtility.closeDrawerLayout();
                Intent intent = new Intent( this, LibrarySearchActivity.class );
                startActivity( intent );
                break;

            default:
                nolog.isLoggingEnabled();
                break;
        }
        return super.onOptionsItemSelected( itemMenu );
    }

    /**
     * Reachable only while at least one tab is visible, since checkNoTabSelected disables the
     * button otherwise.
     */
    private void onClickDoneButton( View v ) {
        mTabPageEditManageData.saveToFile( this, mTabPageDataList );

        restartLibraryListActivity();
        finish();
    }

    private void onClickInitTabButton( View v ) {
        // Because the adapter reads the outer field, the new list shows without creating a new
        // adapter; checked states are re-synced before the redraw.
        mTabPageDataList = mTabPageEditManageData.initialzedTab();
        refreshCheckedItem( mTabEditorList );
        mAdapter.notifyDataSetChanged();
    }

    private void initialize() {
        setContentView(R.layout.activity_tab_page_editor);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View doneButton = findViewById(R.id.button_tabpage_complete);
        if (doneButton != null) {
            doneButton.setOnClickListener(this);
        }

        View initButton = findViewById(R.id.button_tabpage_init);
        if (initButton != null) {
            initButton.setOnClickListener(this);
        }

        mTabEditorList = (DragSortListView)findViewById( android.R.id.list );
        // Multiple-choice mode lets every row keep its own checked state, which refreshCheckedItem
        // sets from each tab's visibility.
        mTabEditorList.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
        mTabEditorList.setDropListener( this );
    }

    private void refreshListView(Bundle savedInstanceState) {
        mTabPageEditManageData = TabPageEditorManageData.getSharedInstance( this );
        ArrayList<TabPageEditorData> back = null;

        // When the activity is recreated, the saved copy is used, and the adapter constructor
        // makes it the working list, so unsaved edits survive.
        if (savedInstanceState != null) {
            back = savedInstanceState.getParcelableArrayList(EDITING_LIST_KEY);
            if (back != null) {
                mAdapter = new TabPageEditorAdapter(this, new Vector<TabPageEditorData>(back));
            }
        }

        // Falls back to the manager's list when there is no saved state or the key holds nothing.
        if (back == null) {
            mAdapter = new TabPageEditorAdapter(this, mTabPageEditManageData.getTabPageList());
        }

        // 元データに変更があるので
        mAdapter.notifyDataSetChanged();

        mTabEditorList.setAdapter(mAdapter);
        refreshCheckedItem( mTabEditorList );
        checkNoTabSelected();
    }

    /**
     * Disables the done button when no tab is visible and re-enables it as soon as one is; for
     * example, three unchecked tabs disable it, and checking any one turns it back on.
     */
    protected void checkNoTabSelected() {
        View v = findViewById(R.id.button_tabpage_complete);
        if( v == null ) {
            return;
        }

        boolean allDeselected = true;
        for( int i = 0, count = mAdapter.getCount(); i < count; i++ ) {
            TabPageEditorData data = (TabPageEditorData)mAdapter.getItem(i);
            if( data.isVisible() ) {
                allDeselected = false;
                break;
            }
        }
        // setEnabled is called only when the button's state has to change.
        boolean isButtonEnabled = v.isEnabled();
        if( allDeselected && isButtonEnabled ) {
            v.setEnabled( false );
        } else if( !allDeselected && !isButtonEnabled ) {
            v.setEnabled( true );
        }
    }

    private void refreshAlbumArt() {
        mUiUtility.refreshBgArtWork(R.id.image_view_background);
    }

    /**
     * If LibraryListActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP removes the
     * activities above it, this editor included, rather than stacking a new copy on top.
     */
    private void restartLibraryListActivity() {
        nolog.isLoggingEnabled();

        Intent intent = new Intent( this, LibraryListActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( intent );
        nolog.isLoggingEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUiUtility.onActivityPause();
        // Paired with the registration in onResume, so artwork updates arrive only while the
        // screen is in the foreground.
        if( mPlaylistPlayer != null ) {
            mPlaylistPlayer.removeMusicPlayerCallback( mMusicPlayerCallback );
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAlbumArt();

        if( mPlaylistPlayer != null ) {
            mPlaylistPlayer.addMusicPlayerCallback( mMusicPlayerCallback );
        }
        mUiUtility.onActivityResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if( outState != null ) {
            // Bundle stores Parcelable lists as ArrayList, so the Vector is copied;
            // refreshListView reads it back under the same key.
            outState.putParcelableArrayList(
                    EDITING_LIST_KEY, new ArrayList<TabPageEditorData>(mTabPageDataList) );
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceConnected( ComponentName name, IBinder service ) {
        // Any binder that is not an IPlayerService is ignored, and mPlaylistPlayer stays null.
        if( service == null || !(service instanceof IPlayerService) ) {
            nolog.isLoggingEnabled();
            return;
        }
        mPlaylistPlayer = ((IPlayerService)service).getPlaylistPlayer();
        refreshAlbumArt();

        if( mPlaylistPlayer != null ) {
            mPlaylistPlayer.addMusicPlayerCallback( mMusicPlayerCallback );
        }

        mIsBound = true;
    }

    @Override
    public void onServiceDisconnected( ComponentName name ) {
        // Clearing the player makes onPause, onResume and onDestroy skip callback calls while
        // disconnected.
        mPlaylistPlayer = null;
    }

    @Override
    @Nullable
    public IPlaylistPlayer getPlaylistPlayer() {
        return mPlaylistPlayer;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and the activity leaves only when there was nothing to
        // close.
        if( mUiUtility.closeDrawerLayout() == true ) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Moves the dragged tab to its drop position.
     */
    @Override
    public void drop(int from, int to) {
        // Example: with tabs [A, B, C, D], drop(0, 2) removes A to give [B, C, D], then inserts it
        // at 2 to give [B, C, A, D].
        if( mTabPageDataList == null ) {
            nolog.isLoggingEnabled();
            return;
        }
        @SuppressWarnings("ConstantConditions")
        TabPageEditorData item = mTabPageDataList.get( from );
        mTabPageDataList.remove(from );
        mTabPageDataList.insertElementAt( item, to );
        // After a reorder the list view's checked positions no longer match the items, so they are
        // rebuilt from visibility.
        refreshCheckedItem( mTabEditorList );
        mAdapter.notifyDataSetChanged();
    }

    private void refreshCheckedItem( ListView list ) {
        if( list == null ) { return; }

        // Old choices are cleared first so that no stale checked position remains; positions line
        // up because the adapter shows this same Vector in the same order.
        list.clearChoices();
        for( int i = 0; i < mTabPageDataList.size(); i++ ) {
            TabPageEditorData data = mTabPageDataList.get(i);
            list.setItemChecked( i, data.isVisible() );
        }
    }

    /**
     * 編集用リストアダプター
     */
    private class TabPageEditorAdapter extends BaseAdapter {
        protected Context mContext;

        private TabPageEditorAdapter( Context context ) {
            super();
            this.mContext = context;
        }

        /**
         * The adapter keeps no list of its own; it hands the list to the activity field and reads
         * it from there in every method.
         */
        public TabPageEditorAdapter( Context context, Vector<TabPageEditorData> tabPageDataList ) {
            this( context );
            TabPageEditorActivity.this.mTabPageDataList = tabPageDataList;
        }

        @Override
        public int getCount() {
            // Returns zero while no list is set, so the list view shows nothing instead of
            // failing.
            if( mTabPageDataList == null ) {
                return 0;
            }
            return mTabPageDataList.size();
        }

        @Override
        public Object getItem(int position) {
            if (mTabPageDataList == null ) {
                return null;
            }
            if (position < 0 || position >= mTabPageDataList.size()) {
                return null;
            }
            return mTabPageDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            if (mTabPageDataList == null ) {
                return 0;
            }
            if (position < 0 || position >= mTabPageDataList.size()) {
                return 0;
            }
            TabPageEditorData data = mTabPageDataList.get( position );
            // The row id is the tab's page type, so ids follow tabs through reorders instead of
            // staying tied to positions.
            return data.getPageType();
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View _convertView = null;
            final View resultView = convertView;
            if (resultView == null) {
                // A row is inflated only when the list view has no recycled row to reuse.
                _convertView = View.inflate(mContext, R.layout.library_tab_edit_row, null);
            } else {
                _convertView = resultView;
            }

            // 元データを取得
            TabPageEditorData tabPageEditorData = (TabPageEditorData) getItem( position );
            boolean isVisible = tabPageEditorData.isVisible();

            // タイトル
            TextView textView;

            textView = (TextView) _convertView.findViewById(R.id.text_view_tab_title);
            if (textView != null) {
                // The title text comes from TabPagerAdapter for this page type, and the title is
                // shown disabled while the tab is hidden.
                textView.setText(TabPagerAdapter.getPageTitle(_convertView.getContext(),
                        tabPageEditorData.getPageType()));
                textView.setEnabled(isVisible);
            }

            // チェックボックス
            CheckBox checkBox;
            checkBox = (CheckBox) _convertView.findViewById(android.R.id.checkbox);
            if (checkBox != null) {
                ViewGroup viewGroup = (ViewGroup)_convertView;
                viewGroup.removeView( checkBox );
                // With clicking turned off, the box does not toggle from its own taps; its state
                // is set from the tab's visibility.
                checkBox.setClickable( false );
                // The position is stored on the box so the listener can find its tab; it is
                // rewritten on every bind because rows are recycled.
                checkBox.setTag(Integer.valueOf( position ));
                checkBox.setChecked(isVisible);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Integer index = (Integer) buttonView.getTag();
                        // An index outside the current list is ignored.
                        if( index < 0 || index >= getCount() ) {
                            return;
                        }

                        // The title in the same row is updated directly so that it matches the box
                        // without a full redraw.
                        View parent = (View)buttonView.getParent();
                        if( parent != null ) {
                            TextView text = (TextView)parent.findViewById(R.id.text_view_tab_title);
                            if(text != null) {
                                text.setEnabled(isChecked);
                            }
                        }
                        TabPageEditorData tabPageEditorData = (TabPageEditorData) getItem( index );
                        tabPageEditorData.setVisible(isChecked);
                        // Checked again after each toggle; for example, unchecking the last
                        // visible tab disables the done button.
                        checkNoTabSelected();
                    }
                });
                viewGroup.addView( checkBox );
            }

            return _convertView;
        }
    }
}
