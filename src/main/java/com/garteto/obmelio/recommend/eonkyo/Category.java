/*
 * Builds the checklist model for the section dialog from string-array resources and saved check
 * states, and each instance also serves as the record for one child section. get_mAllData reads
 * the group titles, then for group index a the arrays child_a and child_request_a, and creates one
 * Category per child with its display name, request, preference key and saved flags. Each row
 * stores its group's key and checked flag besides its own, which lets the dialog keep the group
 * state on row 0. The constructor opens two preferences files, and isOriginalCheck chooses which
 * one supplies the saved states.
 */
package com.garteto.obmelio.recommend.eonkyo;

import android.content.Context;
import android.content.SharedPreferences;

import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Category {
    // Contexts
    private Context context;
    // XML
    private String vGroupName = "";
    /**
     * Child display name, taken from the child_ array at the child's index.
     */
    private String mChild = "";
    /**
     * Request string from the child_request_ array at the same index as the child name.
     */
    private String mRequest = "";
    private String mAnalyticsString = "";
    private String vSectionTitle = "";


    /**
     * Preference key for the child's check state, built as group title, underscore, request.
     */
    private String mCheckKey = "";
    /**
     * Group title, used as the preference key for the group's checked flag.
     */
    private String mGroupCheckKey = "";

    // State
    private SharedPreferences sharedPreferences;
    private SharedPreferences sharedPreferences_temporary;
    private boolean mIsCheck = false;
    private boolean mIsGroupCheck = false;


    /**
     * Opens both preferences files on every construction; the context is kept because get_mAllData
     * and get_mGroupNameArray read resources through it later.
     */
    public Category(Context context) {
        this.context = context;
        String file_preferences = context.getString( R.string.filename );
        String file_temporary = context.getString( R.string.temporary_check );
        sharedPreferences =
                context.getSharedPreferences( file_preferences, context.MODE_PRIVATE );

        sharedPreferences_temporary =
                context.getSharedPreferences( file_temporary, context.MODE_PRIVATE );
    }

    public List<Map<Integer, Category>> get_mAllData(boolean isOriginalCheck) {
        // Group name array
        String[] groupTitle = get_mGroupNameArray();

        // [Group name checked State] Acquired saved in SharedPreferences.
        // [Child name and Child check status] The state of each name is stored and acquired in SharedPreferences.

        // [Group list] Storing in view list
        List<Map<Integer, Category>> UIList = new ArrayList<>();

        // The group's index a selects the child_a and child_request_a arrays, so the order of the
        // group array decides which children belong to which title.
        for ( int a = 0; a < groupTitle.length; a++ ) {

            String mChildTest = "child_" + a;
            // getIdentifier returns 0 when no array of that name exists, and getStringArray then
            // throws Resources.NotFoundException, so every group needs both matching arrays.
            int mChild = context.getResources().getIdentifier( mChildTest, "array", context.getPackageName() );
            String mRequestTest = "child_request_" + a;
            int mRequest = context.getResources().getIdentifier( mRequestTest, "array", context.getPackageName() );
            // The request array is indexed up to childString.length - 1, so it must be at least as
            // long as the child array; any extra requests are ignored.
            String[] childString = context.getResources().getStringArray( mChild );
            String[] requestString = context.getResources().getStringArray( mRequest );
            String groupTitleOne = groupTitle[a];
            boolean checkStatus_group;
            // true reads the temporary-check file that the dialog saves to, false reads the file
            // named by R.string.filename; a missing key counts as unchecked in both.
            if ( isOriginalCheck ) {
                checkStatus_group = sharedPreferences_temporary.getBoolean( groupTitleOne, false );
            } else {
                checkStatus_group = sharedPreferences.getBoolean( groupTitleOne, false );
            }

            // [Child list] Store view list in each group (child section name with group title)
            Map<Integer, Category> childList = new HashMap<>();

            for ( int b = 0; b < childString.length; b++ ) {
                // For example, group Album with request r1 gives the key Album_r1, whose prefix
                // the dialog uses to choose the web service call.
                String keyName = groupTitle[a] + "_" + requestString[b];
                // For example, child Pop in group Album gives Pop (Album), which becomes both the
                // section title and the analytics string.
                String analyticsString = childString[b] + " (" + groupTitle[a] + ")";
                boolean isCheck;
                if ( isOriginalCheck ) {
                    isCheck = sharedPreferences_temporary.getBoolean( keyName, false );
                } else {
                    isCheck = sharedPreferences.getBoolean( keyName, false );

                }
                LOG.d( "Key = " + keyName + "  mIsCheck = " + isCheck );

                Category category = new Category( context );
                category.set_vGroupName( groupTitle[a] );
                category.set_mChild( childString[b] );
                category.set_mRequest( requestString[b] );
                category.set_mCheckKey( keyName );
                category.set_mIsCheck( isCheck );
                category.set_mGroupCheckKey( groupTitleOne );
                category.set_mIsGroupCheck( checkStatus_group );
                category.set_vSectionTitle( analyticsString );
                category.set_mAnalyticsString( analyticsString );
                // Keys run from 0 in array order, so the dialog can look up children by position
                // with map.get.
                childList.put( b, category );
            }
            UIList.add( childList );
        }
        return UIList;
    }

    public String get_mAnalyticsString() {
        return mAnalyticsString;
    }

    public String get_mCheckKey() {
        return mCheckKey;
    }

    public String get_mChild() {
        return mChild;
    }

    public String get_mGroupCheckKey() {
        return mGroupCheckKey;
    }

    public String[] get_mGroupNameArray() {
        // Reads the group array again on every call; get_mAllData relies on its order for the
        // array names.
        return context.getResources().getStringArray( R.array.group );
    }

    public boolean get_mIsCheck() {
        return mIsCheck;
    }

    public boolean get_mIsGroupCheck() {
        return mIsGroupCheck;
    }

    public String get_mRequest() {
        return mRequest;
    }

    public String get_vGroupName() {
        return vGroupName;
    }

    public String get_vSectionTitle() {
        return vSectionTitle;
    }

    public void set_mAnalyticsString(String mAnalyticsString) {
        this.mAnalyticsString = mAnalyticsString;
    }

    public void set_mCheckKey(String mCheckKey) {
        this.mCheckKey = mCheckKey;
    }

    public void set_mChild(String mChild) {
        this.mChild = mChild;
    }

    public void set_mGroupCheckKey(String mGroupCheckKey) {
        this.mGroupCheckKey = mGroupCheckKey;
    }

    public void set_mIsCheck(boolean mIsCheck) {
        this.mIsCheck = mIsCheck;
    }

    public void set_mIsGroupCheck(boolean mIsGroupCheck) {
        this.mIsGroupCheck = mIsGroupCheck;
    }

    public void set_mRequest(String mRequest) {
        this.mRequest = mRequest;
    }

    public void set_vGroupName(String vGroupName) {
        this.vGroupName = vGroupName;
    }

    public void set_vSectionTitle(String vSectionTitle) {
        this.vSectionTitle = vSectionTitle;
    }
}
