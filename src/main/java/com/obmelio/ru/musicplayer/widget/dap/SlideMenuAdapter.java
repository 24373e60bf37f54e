/*
 * Builds a two-level slide menu for an ExpandableListView from resource arrays. Section arrays
 * give each group its title and icon, title arrays give each group its child labels, and id arrays
 * give each child its menu id. The three lists are indexed first by group and then by child.
 * getChildId hands out the resource id, which SlideMenuProvider switches on to pick an action. Row
 * views are reused when the list offers them, and every group is forced open as it is drawn.
 */
package com.obmelio.ru.musicplayer.widget.dap;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.R;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.nolog;

public class SlideMenuAdapter extends BaseExpandableListAdapter {

    private final static String TAG = SlideMenuAdapter.class.getSimpleName();

    private Context mContext;

    /**
     * Three parallel structures: entry [g][c] of mChildren and of mMenuID describe the same row,
     * and mGroups holds one map per group. The three lists must agree in group count and per-group
     * length, or getChildView and getChildId index past an end.
     */
    private ArrayList<HashMap<String, Object>> mGroups;
    private ArrayList<ArrayList<HashMap<String, String>>> mChildren;
    private ArrayList<ArrayList<HashMap<String, Long>>> mMenuID;

    public SlideMenuAdapter(Context context) {
        nolog.log();
        // mContext must be assigned before the create calls, because each of them reads resources
        // through it.
        mContext = context;
        mGroups = createGroupItemList();
        mChildren = createChildItemList();
        mMenuID = createMenuIDList();
    }

    /**
     * Uses the caller's lists as given, without copying them or checking that their shapes match.
     */
    public SlideMenuAdapter(Context context, ArrayList<HashMap<String, Object>> groups,
            ArrayList<ArrayList<HashMap<String, String>>> children,
            ArrayList<ArrayList<HashMap<String, Long>>> menuID) {
        mContext = context;
        mGroups = groups;
        mChildren = children;
        mMenuID = menuID;
    }

    /**
     * Each element of slide_menu_dap_titles refers to a string array, and each label is wrapped in
     * a map under the key menu. For example, labels {A, B} for group 0 become [{menu=A},
     * {menu=B}]. An element that is not a reference yields id 0, and getStringArray(0) throws
     * Resources.NotFoundException.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> createChildItemList() {

        ArrayList<ArrayList<HashMap<String, String>>> list = new ArrayList<ArrayList<HashMap<String, String>>>();
        TypedArray listValues = mContext.getResources().obtainTypedArray(R.array.slide_menu_dap_titles);

        final int len = listValues.length();
        for (int i = 0; i < len; i++) {
            ArrayList<HashMap<String, String>> childItems = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> child;
            int id = listValues.getResourceId(i, 0);
            String[] values = mContext.getResources().getStringArray(id);
            for (int j = 0; j < values.length; j++){
                child = new HashMap<String, String>();
                child.put("menu", values[j]);
                childItems.add(child);
            }
            list.add(childItems);
        }

        // Recycling hands the TypedArray back to the system, so it must come after the last read
        // from it.
        listValues.recycle();

        return list;
    }

    /**
     * Each element of slide_menu_dap_sections points to a small typed array: index 0 holds the
     * title and index 1 the icon drawable. A missing entry is stored as null so that getGroupView
     * can skip it.
     */
    private ArrayList<HashMap<String, Object>> createGroupItemList() {

        final String GROUP_TITLE = "menu_title";
        final String GROUP_ICON = "menu_icon";

        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> groups;
        TypedArray listValues = mContext.getResources()
                .obtainTypedArray(R.array.slide_menu_dap_sections);
        final int nums = listValues.length();
        int id;
        for (int i = 0; i < nums; ++i) {
            id = listValues.getResourceId(i, 0);
            TypedArray values = mContext.getResources().obtainTypedArray(id);
            groups = new HashMap<String, Object>();

            if(values.hasValue(0))
                groups.put(GROUP_TITLE, values.getString(0));
            else
                groups.put(GROUP_TITLE, null);

            // The icon is stored as a boxed Integer resource id, which getGroupView later turns
            // back into an int.
            if(values.hasValue(1))
                groups.put(GROUP_ICON, values.getResourceId(1,0));
            else
                groups.put(GROUP_ICON, null);

            list.add(groups);
            values.recycle();
        }

        listValues.recycle();

        return list;
    }

    /**
     * Works like createChildItemList, but reads each inner item with getResourceId, so items are
     * expected to be id references. The int is widened to long to match getChildId, and an item
     * that is not a reference yields 0.
     */
    private ArrayList<ArrayList<HashMap<String, Long>>> createMenuIDList() {

        ArrayList<ArrayList<HashMap<String, Long>>> list = new ArrayList<ArrayList<HashMap<String, Long>>>();
        TypedArray listValues = mContext.getResources().obtainTypedArray(R.array.slide_menu_dap_ids);

        final int len = listValues.length();
        for (int i = 0; i < len; i++) {
            ArrayList<HashMap<String, Long>> menuIDs = new ArrayList<HashMap<String, Long>>();
            HashMap<String, Long> id;
            int arrayId = listValues.getResourceId(i, 0);
            TypedArray ids = mContext.getResources().obtainTypedArray(arrayId);
            for (int j = 0; j < ids.length(); j++){
                id = new HashMap<String, Long>();
                id.put("menuID", (long) ids.getResourceId(j,0));
                menuIDs.add(id);
            }
            list.add(menuIDs);
            ids.recycle();
        }

        listValues.recycle();

        return list;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildren.get(groupPosition).get(childPosition);
    }

    /**
     * Returns the menu resource id, not a position. Unboxing throws NullPointerException if the
     * map lacks the menuID key.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mMenuID.get(groupPosition).get(childPosition).get("menuID");
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View cv,
            ViewGroup parent) {
        View view = cv;
        if (view == null) {
            view = View.inflate(mContext, R.layout.layout_slidemenu_row, null);
        }

        String text = mChildren.get(groupPosition).get(childPosition).get("menu");
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        // The label is set as the tag as well as the text, so code holding the TextView can read
        // it back through getTag.
        textView.setTag(text);
        textView.setText(text);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildren.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View cv, ViewGroup parent) {
        View view = cv;
        if (view == null) {
            view = View.inflate(mContext, R.layout.layout_slidemenu_section, null);
        }
        HashMap<String, Object> group = mGroups.get(groupPosition);
        TextView section = (TextView) view.findViewById(R.id.textView_slideMenu_section);

        Object object = group.get("menu_title");
        if (object != null){
            section.setText(object.toString());
        }

        object = group.get("menu_icon");
        if (object != null){
            // The Integer stored by createGroupItemList is recovered through its string form, then
            // shown as a left drawable at its intrinsic size.
            int id = Integer.parseInt(object.toString());
            section.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(id), null, null, null);
        }

        // Groups are always kept expanded
        if (!isExpanded) {
            ((ExpandableListView) parent).expandGroup(groupPosition);
        }
        return view;
    }

    /**
     * Child ids are resource ids and do not change, but group ids are positions, so they stay
     * stable only while the group list is left as it is.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row counts as selectable, including rows whose id has no action in
        // SlideMenuProvider.
        return true;
    }

}
