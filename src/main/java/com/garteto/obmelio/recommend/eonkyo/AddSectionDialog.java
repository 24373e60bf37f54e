/*
 * Shows a full-screen dialog that lists section groups and their child sections as an expandable
 * checklist, lets the user toggle them, and on confirmation saves every check state.
 * onCreateDialog builds the list from Category.get_mAllData(false) and keeps it in getAllData,
 * which the click listeners, SectionAdapter and the save task all share and change in place. Entry
 * 0 of each group's map holds the group's checked flag, so each group needs at least one child.
 * The save runs in an AsyncTask that writes to the temporary-check preferences file and calls
 * writeSingleRanking or writeAlbumRanking for matching checked children, then relaunches
 * EonkyoActivity and dismisses the dialog.
 */
package com.garteto.obmelio.recommend.eonkyo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.garteto.obmelio.api.ObmelioAPI;
import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.R;

import java.util.List;
import java.util.Map;

public class AddSectionDialog extends DialogFragment {
    /**
     * Dialog
     */
    private Dialog dialog;
    /**
     * This is for keeping Check/Uncheck in each section.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Editor for the temporary-check preferences file; it is created once in onCreateDialog and
     * reused by the save task for every key.
     */
    private SharedPreferences.Editor editor;
    /**
     * One map per group, keyed by child index from 0; the same list instance is handed to
     * SectionAdapter, so changes made by the click listeners show after notifyDataSetChanged.
     */
    private List<Map<Integer, Category>> getAllData;
    /**
     * Created in onCreateDialog and used only by the save task to reach viewDataWebService.
     */
    private ObmelioAPI obmelioAPI;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog( getActivity(), R.style.Theme_DialogFragment );

        // Window features must be requested before any content is set, so this has to stay ahead
        // of setContentView below.
        dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE ); // Hide the title
        dialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        dialog.setCanceledOnTouchOutside( false ); // Do not close the dialog when touched outside

        // If it is not a tablet view, make it position at the top.
        if ( !getResources().getBoolean( R.bool.is_tablet ) ) {
            LOG.d( "Not tablet" );

            // On phones the dialog is pinned to the top of the screen and pushed down by this
            // margin, because with TOP gravity y is an offset from the top edge.
            final int topMargin = getResources().getDimensionPixelSize( R.dimen.add_section_dialog_top_margin );
            WindowManager.LayoutParams layoutParameter = dialog.getWindow().getAttributes();
            layoutParameter.gravity = Gravity.TOP;
            layoutParameter.y = topMargin;
        } else {
            LOG.d( "tablet" );
        }

        dialog.setContentView( R.layout.add_section_dialog ); // Assign layout

        obmelioAPI = new ObmelioAPI();

        // Shared Preference
        String file_temporaryCheck = getString( R.string.temporary_check );
        // Check states are written to this file on confirmation, while the list below is read with
        // get_mAllData(false), which takes its saved states from the file named by
        // R.string.filename.
        sharedPreferences = getActivity().getSharedPreferences( file_temporaryCheck, getActivity().MODE_PRIVATE );
        editor = sharedPreferences.edit();

        // List data to be reflected in the dialog.
        Category category = new Category( getActivity() );
        // Each child Category carries its own check flag plus a copy of its group's flag and key.
        getAllData = category.get_mAllData( false );
        // getGroupCount uses the titles' length, which matches getAllData because get_mAllData
        // builds exactly one map per group title.
        final SectionAdapter sectionAdapter = new SectionAdapter( getActivity(), getAllData, category.get_mGroupNameArray() );

        ExpandableListView expandableListView = (ExpandableListView) dialog.findViewById( R.id.dialog_list );
        expandableListView.setAdapter( sectionAdapter ); // adapter settings
        // All groups start expanded, and because the group click listener returns true they cannot
        // be collapsed by a tap.
        for ( int i = 0; i < getAllData.size(); i++ ) {
            expandableListView.expandGroup( i ); // Expand view (Group)
        }
        expandableListView.setGroupIndicator( null ); // Hide arrows within lists

        // Click on Group
        expandableListView.setOnGroupClickListener( new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                // The group row layout must hold a CustomFontLightCheckedTextView with id title,
                // or this cast fails.
                CustomFontLightCheckedTextView parentCTV = (CustomFontLightCheckedTextView) v.findViewById( R.id.title );
                parentCTV.setChecked( !parentCTV.isChecked() ); // reverse the state
                // Toggling a group stores the group flag on child 0 and the same state on every
                // child, so tapping an unchecked group with three children checks all three.
                getAllData.get( groupPosition ).get( 0 ).set_mIsGroupCheck( parentCTV.isChecked() ); // assign a Group's Category object to getAllData.
                for ( int i = 0; i < getAllData.get( groupPosition ).size(); i++ ) {
                    LOG.i( "parent.getChildCount()" + getAllData.get( groupPosition ).size() );
                    getAllData.get( groupPosition ).get( i ).set_mIsCheck
                            ( parentCTV.isChecked() ); // assign a Child's Category checked status to getAllData.
                }

                // Only the tapped row's view was changed directly, so the other rows are redrawn
                // from the updated data.
                sectionAdapter.notifyDataSetChanged();

                // Returning true consumes the click, so the list does not collapse or expand the
                // group.
                return true;
            }
        } );

        // Click on Child
        expandableListView.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                LOG.i( "onChildClick" );

                CustomFontLightCheckedTextView title = (CustomFontLightCheckedTextView) v.findViewById( R.id.title );
                title.setChecked( !title.isChecked() ); // reverse the state
                // The new state goes into the shared data so getChildView and the save task see
                // it.
                getAllData.get( groupPosition ).get( childPosition ).set_mIsCheck( title.isChecked() ); // updating list data.

                // Depending on the children's checked state, update the group's checked state.
                Map<Integer, Category> mapList = getAllData.get( groupPosition );
                // Child 0 carries the group flag that getGroupView reads.
                Category categoryList = mapList.get( 0 );
                int size = getAllData.get( groupPosition ).size();
                // With children checked, unchecked, checked, the loop stops at i = 1 and clears
                // the group; with all three checked it reaches i = 2 and sets the group.
                for ( int i = 0; i < size; i++ ) {
                    Category checkCategory = getAllData.get( groupPosition ).get( i );
                    // The first unchecked child (or the last child when all are checked) decides the Group's state.
                    if ( !checkCategory.get_mIsCheck() || i == size - 1 ) {
                        LOG.i( "Group Check Update" );
                        categoryList.set_mIsGroupCheck( checkCategory.get_mIsCheck());
                        sectionAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                // Consumes the click so no further default handling runs.
                return true;
            }
        } );

        // The buttons are looked up inside the dialog's layout, so these listeners must be
        // attached after setContentView.
        onDialogPositiveListener(); // Positive button click

        onDialogNegativeListener(); // Negative button click

        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        LOG.i( "show" );
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add( this, tag );
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void onDialogPositiveListener() {
        // Positive button click
        dialog.findViewById( R.id.text_ok ).
                setOnClickListener( new View.OnClickListener() {
                    // Set in onPreExecute and cleared in onPostExecute, both on the main thread,
                    // so taps while a save is running start no second task.
                    boolean isDuring = false; // Concurrency prevention

                    @Override
                    public void onClick(View v) {
                        LOG.i( "Push Positive Button" );

                        if ( !isDuring ) {
                            // Process of saving the checked sections
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected void onPreExecute() {
                                    isDuring = true;
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // if isCheck is "true", then send "writeSingleRanking" or "writeAlbumRanking".

                                    for ( int a = 0; a < getAllData.size(); a++ ) {
                                        // Each group's flag is read from child 0 and stored under
                                        // the group title as key.
                                        Map<Integer, Category> getChild = getAllData.get( a );
                                        Category category = getChild.get( 0 );
                                        boolean saveGroupIsCheck = category.get_mIsGroupCheck();
                                        String saveGroupKeyName = category.get_mGroupCheckKey();
                                        LOG.d( "save = " + saveGroupIsCheck );
                                        // apply updates the in-memory preferences at once and
                                        // writes to disk in the background.
                                        editor.putBoolean( saveGroupKeyName, saveGroupIsCheck );
                                        editor.apply();

                                        for ( int b = 0; b < getChild.size(); b++ ) {
                                            Category category1 = getChild.get( b );
                                            boolean isCheck = category1.get_mIsCheck();
                                            String keyName = category1.get_mCheckKey();
                                            String request = category1.get_mRequest();
                                            LOG.d( "save = " + keyName );
                                            editor.putBoolean( keyName, isCheck );
                                            editor.apply();
                                            // Keys are the group title, an underscore and the
                                            // request, so the prefix picks children of groups
                                            // titled Single or Album; for example group Album with
                                            // request r1 gives Album_r1 and leads to
                                            // writeAlbumRanking, while unchecked children and
                                            // other groups only have their state saved.
                                            if ( isCheck && keyName.startsWith( "Single_" ) ) {
                                                // Call Web Service in ViewDataWebService
                                                LOG.d( "writeSingleRanking = " + request );
                                                // Each call receives the activity, the child's
                                                // request string and 5000.
                                                obmelioAPI.viewDataWebService().
                                                        writeSingleRanking( getActivity(), request, 5000 );
                                            } else if ( isCheck && keyName.startsWith( "Album_" ) ) {
                                                // Call Web Service in ViewDataWebService
                                                LOG.d( "writeAlbumRanking = " + request );
                                                obmelioAPI.viewDataWebService().
                                                        writeAlbumRanking( getActivity(), request, 5000 );
                                            } else {
                                                LOG.d( "No Add Section" );
                                            }
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {

                                    // The fragment may be detached by the time the task ends; then
                                    // the relaunch is skipped but the dialog is still dismissed.
                                    if ( getActivity() != null ) {
                                        LOG.i( "getActivity() is not null" );
                                        // Relaunch EonkyoActivity and finish the current one.
                                        Intent i = new Intent( getActivity(), EonkyoActivity.class )
                                                .setAction( ".action.RELAUNCH" );
                                        // The relaunch intent carries the RELAUNCH action and the
                                        // current activity is finished right after it.
                                        startActivity( i );
                                        getActivity().finish();
                                    }
                                    dialog.dismiss();
                                    LOG.d( "Process Finish" );
                                    // Cleared last so another save can start only after this one
                                    // has fully finished.
                                    isDuring = false;
                                }
                            }.execute();
                        }

                    }
                } );
    }

    /**
     * Cancel only dismisses; toggles made in getAllData are never written to preferences.
     */
    private void onDialogNegativeListener() {
        // Negative button click
        dialog.findViewById( R.id.text_cancel ).
                setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LOG.i( "Push Negative Button" );
                        dialog.dismiss();
                    }
                } );
    }

    // Adapter for ExpandableListView
    public class SectionAdapter extends BaseExpandableListAdapter {
        // Inflater
        private LayoutInflater inflater;
        // Group Title List
        private String[] groupTitle;
        // Category object list
        private List<Map<Integer, Category>> getAllData;

        /**
         * Keeps the given list and title array as they are, so later changes to them show in the
         * list after notifyDataSetChanged.
         */
        public SectionAdapter(Context context, List<Map<Integer, Category>> mAllData,
                              String[] mGroupNameArray) {
            this.inflater = LayoutInflater.from( context );
            this.groupTitle = mGroupNameArray;
            this.getAllData = mAllData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // childPosition is used as a key of the group's map, which get_mAllData fills from 0
            // upward.
            return getAllData.get( groupPosition ).get( childPosition );
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are their positions, unique within a group.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            LOG.i( "getChildView" );
            // The checked state and label are taken from the data on every bind, since recycled
            // rows keep whatever the previous row showed.
            final Category category = getAllData.get( groupPosition ).get( childPosition );
            final String childName = category.get_mChild();

            BaseHolder baseHolder;
            // Recycled rows reuse the holder stored in their tag, so only new rows are inflated
            // and searched for the title view.
            if ( convertView == null ) {
                convertView = inflater.inflate( R.layout.checkbox_list_child, parent, false );
                baseHolder = new BaseHolder( convertView );
                convertView.setTag( baseHolder );
            } else {
                baseHolder = (BaseHolder) convertView.getTag();
            }

            // Check checked status.
            boolean checkStatus = category.get_mIsCheck();

            // set conditions
            baseHolder.title.setChecked( checkStatus );
            // The label is the child's display name from the child array.
            baseHolder.title.setText( childName );

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The map size is the child count; its keys run from 0 to size - 1 by construction.
            return getAllData.get( groupPosition ).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getAllData.get( groupPosition );
        }

        @Override
        public int getGroupCount() {
            // Counts the titles; getAllData holds one map per title, so both sizes agree.
            return groupTitle.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            BaseHolder baseHolder;

            if ( convertView == null ) {
                // inflate(resource, root, attachToRoot)
                // resource: View ID, root: ViewGroup, attachToRoot: boolean
                LOG.i( "convertView == null" );
                convertView =
                        inflater.inflate( R.layout.checkbox_list_group, parent, false );
                baseHolder = new BaseHolder( convertView );
                convertView.setTag( baseHolder );
            } else {
                baseHolder = (BaseHolder) convertView.getTag();
            }

            /**
             *  set condition
             */

            final String groupName = groupTitle[groupPosition]; // Check group name and when setting string
            // The group row shows the flag stored on child 0, which both click listeners keep up
            // to date.
            boolean checkStatus = getAllData.get( groupPosition ).get( 0 ).get_mIsGroupCheck();

            baseHolder.title.setChecked( checkStatus );
            baseHolder.title.setText( groupName );

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, so they stay the same as long as the data is not reordered.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for taps to reach the child click listener.
            return true;
        }

        public class BaseHolder {
            AppCompatCheckedTextView title;

            public BaseHolder(View v) {
                // Casting to AppCompatCheckedTextView accepts a CustomFontLightCheckedTextView
                // too, since it extends that class.
                title = (AppCompatCheckedTextView) v.findViewById( R.id.title );
            }
        }
    }
}
