/*
 * Shows the featured EQ presets as a list grouped under author headers, with pull-to-refresh and a
 * blocking dialog while featured EQ data is still initializing. reloadList fetches the settings
 * from the shared EQ settings manager and passes them to FeaturedEQListAdapter, which turns the
 * flat list into header and row items. Tapping a header opens ArtistInfoFragment in the activity's
 * container. Tapping a row returns the chosen EQ id as the activity result and finishes the
 * activity. onResume registers a local broadcast receiver and shows the dialog until
 * initialization completes, onPause undoes both, and onStop detaches this fragment from the shared
 * downloader.
 */
package com.obmelio.ru.musicplayer.equalizer.dap.obmelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.equalizer.AsyncDownloader;
import com.obmelio.ru.musicplayer.equalizer.CustomSwipeRefreshLayout;
import com.obmelio.ru.musicplayer.equalizer.EQSetting;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;
import com.obmelio.ru.musicplayer.util.Commons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeaturedEQFragment extends Fragment {

    // Arguments
    public static final String PARAM_DIRECTORY = "Directory";
    public static final String PARAM_LANGUAGE = "Language";

    private ListView mListView;
    /**
     * An empty string means no EQ to scroll to. onCreate overwrites it with the launching intent's
     * extra.
     */
    private String mSelectedEqId = "";

    private CustomSwipeRefreshLayout mSwipeRefreshLayout = null;
    /**
     * Kept in a field so that onPause and the broadcast receiver can dismiss the same dialog that
     * showFeatureEQInitializingDialog created.
     */
    private AlertDialog mFeaturedEQInitializingDialog = null;

    /**
     * A new instance is created on every registration. Unregistering uses whichever instance was
     * stored last.
     */
    private BroadcastReceiver mFeaturedEQInitializeReceiver = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_featured_eq, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read from the host activity's intent, so the list can scroll to this EQ's section on
        // every reloadList.
        mSelectedEqId = getActivity().getIntent().getStringExtra("SelectEqID");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onViewCreated has already attached the adapter, so reloadList can cast and fill it here.
        reloadList();

        // Register broadcast receiver
        registerFeaturedEQInitializeReceiver();

        // 初期化完了判定
        boolean isFinishInitialize = ((MusicPlayerApplication)getActivity().getApplication()).isCompletedFeaturedEQInitialize();
        // The receiver was registered just before this check, so a completion broadcast sent after
        // the check still reaches it. When initialization is already done, the receiver is removed
        // at once and no dialog appears.
        if (!isFinishInitialize) {
            showFeatureEQInitializingDialog();
        } else {
            unregisterFeaturedEQInitializeReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // onResume registers the receiver and shows the dialog again when still needed.
        unregisterFeaturedEQInitializeReceiver();
        // The field stays null until the dialog has been shown at least once.
        if (mFeaturedEQInitializingDialog != null) {
            mFeaturedEQInitializingDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clear download listener
        AsyncDownloader downloader = AsyncDownloader.getSharedInstance(getActivity());
        // The downloader is a shared instance. Clearing its listener stops a download that
        // finishes later from calling back into this fragment's list and refresh layout.
        downloader.setOnDownloadListener(null);
        // Re-enables pull-to-refresh and stops the spinner, because a download that is still
        // running will no longer report back here.
        swipeRefreshEnd();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        mListView = (ListView)view.findViewById(R.id.list_view);
        mListView.setDividerHeight(0);
        mListView.setSelector(getResources().getDrawable(R.drawable.selector_list_row_background));

        // The adapter starts empty. reloadList in onResume fills it.
        FeaturedEQListAdapter adapter = new FeaturedEQListAdapter(getActivity());
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(mOnItemClickListener);

        mSwipeRefreshLayout = (CustomSwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_blue_dark,
                android.R.color.holo_blue_bright,
                android.R.color.holo_blue_dark);
        mSwipeRefreshLayout.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull gesture disables the layout and starts the download. onDownloadFinish
                // and onStop undo this through swipeRefreshEnd.
                swipeRefreshStart();
            }
        });

        // Pull-to-refresh starts enabled; swipeRefreshStart turns it off until swipeRefreshEnd.
        mSwipeRefreshLayout.setEnabled(true);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A single list entry. A header item carries the first setting of its section, which supplies
     * the author, category and artist image for the header view.
     */
    private class ListEqItem {
        private boolean mIsSection;
        private EQSetting mSetting;

        public ListEqItem(boolean is_section, EQSetting setting)
        {
            this.mIsSection = is_section;
            this.mSetting = setting;
        }

        public EQSetting getEQSetting()
        {
            return mSetting;
        }

        public boolean getIsSection()
        {
            return mIsSection;
        }
    }

    /**
     * Flattens the settings into headers and rows, and keeps the section tables that the
     * SectionIndexer methods read. Headers and rows are told apart by the view id set on each
     * inflated view, because getItemViewType returns 0 for both.
     */
    private class FeaturedEQListAdapter extends BaseAdapter implements SectionIndexer, WrapperListAdapter {
        protected List<ListEqItem> m_list = new ArrayList<ListEqItem>();
        private Context mContext;
        /**
         * Maps an author to its section index. It is filled by makeListData.
         */
        private HashMap<String, Integer> mSectionIndexer = new HashMap<String, Integer>();
        /**
         * Maps a section index to a Range whose location is the list position of that section's
         * header.
         */
        private SparseArray<Range> mSectionRanges = new SparseArray<Range>();
        /**
         * Author names in section order. getSections returns this array.
         */
        private String[] mSections;

        protected int m_id_section_view = R.id.id_section_view;
        protected int m_id_row_view = R.id.id_row_view;

        public FeaturedEQListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public Object[] getSections() {
            return mSections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            try {
                // An index that was never stored gives null here, and the method then returns 0.
                Range range = mSectionRanges.get(sectionIndex);
                if (range != null)
                    return range.getLocation();
                else
                    return 0;
            } catch (Throwable t) {
                return 0;
            }
        }

        @Override
        public int getSectionForPosition(int position) {
            try {
                if (position < m_list.size()) {
                    // A header item holds its section's first setting, so headers resolve to their
                    // own author's section. When an author is missing from the map, unboxing the
                    // null Integer throws, and the catch turns that into 0.
                    return mSectionIndexer.get(m_list.get(position).getEQSetting().getAuthor());
                } else {
                    return 0;
                }
            } catch (Throwable t) {
                return 0;
            }
        }

        // Position of the section header that contains the given EQ
        public int getSectionIndexOfEqID(String eqId) {
            // Holds the list position of the latest header passed, not a count of sections.
            int section_index = 0;
            for (int index = 0; index < m_list.size(); index++) {
                ListEqItem item = m_list.get(index);

                if (item.getIsSection()) {
                    // Header items are skipped for matching even though they carry a setting, so
                    // only rows can match the id.
                    section_index = index;
                } else {
                    if (eqId.equals(item.getEQSetting().getEqId())) {
                        return section_index;
                    }
                }
            }
            // Returned when no row has the id, which scrolls the list to the top.
            return 0;
        }

        public boolean isSection(int pos) {
            ListEqItem item = m_list.get(pos);
            if (item.getIsSection())
                return true;
            else
                return false;
        }

        public void setListData(List<EQSetting> settingList)
        {
            makeListData(settingList);
        }

        /**
         * Example with authors A, A, B: the list becomes [header A, A1, A2, header B, B1]. Author
         * A gets section 0 with Range(0, 3), and author B gets section 1 with Range(3, 2), so
         * getPositionForSection(1) is 3. An empty input leaves the list empty and mSections as one
         * entry holding the empty author.
         */
        private void makeListData(List<EQSetting> settingList) {
            m_list = new ArrayList<ListEqItem>();

            ArrayList<String> sectionList = new ArrayList<String>();
            int total_size = settingList.size();
            String old_author = "";
            int section_index = 0;
            int position_offset = 0;
            for (int index = 0; index < total_size; index++) {
                final EQSetting setting = settingList.get(index);
                String author = setting.getAuthor();

                // Only the first setting takes this branch. It resets the section counters before
                // adding the first header.
                if (index == 0) {
                    section_index = 0;
                    position_offset = 0;
                    m_list.add(new ListEqItem(true, setting));
                } else {
                    // A blank author never opens a new section, so that setting joins the current
                    // one. A later non-blank author still differs from the previous one and starts
                    // a header.
                    if (!author.equals("") && !author.equals(old_author)) {
                        // section
                        mSectionIndexer.put(old_author, section_index);
                        // This counts the previous section's header and its rows, because m_list
                        // still ends with them at this point.
                        int count = m_list.size() - position_offset;
                        Range range = new Range(position_offset, count);
                        mSectionRanges.put(section_index, range);

                        section_index++;
                        position_offset += count;

                        sectionList.add(old_author);
                        m_list.add(new ListEqItem(true, setting));
                    }
                }

                // Every setting gets a row, including the first one after its header.
                m_list.add(new ListEqItem(false, setting));
                // Blank authors are not remembered, so the next non-blank author is compared with
                // the last real one.
                if (!author.equals("")) {
                    old_author = author;
                }
            }

            // The loop only closes a section when the next one starts. These lines close the last
            // section, or the only one.
            sectionList.add(old_author);
            mSections = new String[sectionList.size()];
            sectionList.toArray(mSections);
            mSectionIndexer.put(old_author, section_index);
            Range range = new Range(position_offset, m_list.size() - position_offset);
            mSectionRanges.put(section_index, range);
        }


        @Override
        public int getCount() {
            return m_list.size();
        }

        @Override
        public Object getItem(int position) {
            return m_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types are declared, but getItemViewType reports 0 for every position, so a
            // recycled view may be either kind. Each view builder checks the view id before
            // reusing it.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (isSection(position)) {
                return viewForSection(convertView, position);
            } else {
                return viewForRowAtIndex(convertView, position);
            }
        }

        private View viewForRowAtIndex(View convertView, int index) {
            View view = null;
            // A recycled header view has the section id, so a new row layout is inflated instead
            // of reusing it.
            if (convertView == null
                    || convertView.getId() != m_id_row_view) {
                view = View.inflate(mContext,
                        R.layout.layout_list_row_featured_eq, null);
            } else {
                view = convertView;
            }

            // Tags the view so that a later call can tell whether it can be reused as a row.
            view.setId(m_id_row_view);

            EQSetting setting = m_list.get(index).getEQSetting();

            ImageView imageView = (ImageView)view.findViewById(R.id.FeaturedEQ_ListRow_ImageView_Icon);
            imageView.setImageDrawable(view.getResources().getDrawable(R.drawable.hfp15_onk_p_022));

            TextView label = (TextView) view.findViewById(R.id.FeaturedEQ_ListRow_TextView_Preset);
            label.setText(setting.getPresetName());

            return view;
        }

        private View viewForSection(View convertView, int index) {
            View view = null;

            if (convertView == null
                    || convertView.getId() != m_id_section_view) {
                view = View.inflate(mContext,
                        R.layout.layout_list_section_featured_eq, null);
            } else {
                view = convertView;
            }

            view.setId(m_id_section_view);

            // The first setting of this section, stored on the header item by makeListData.
            EQSetting setting = m_list.get(index).getEQSetting();

            // Set icon
            ImageView imageView1 = (ImageView)view.findViewById(R.id.FeaturedEQ_ListSection_ImageView_Arrow);
            imageView1.setImageDrawable(view.getResources().getDrawable(R.drawable.hfp15_onk_p_021));

            ImageView imageView2 = (ImageView)view.findViewById(R.id.FeaturedEQ_ListSection_ImageView_ArtistImage);
            imageView2.setImageDrawable(EQSettingManager.getSharedManager().getFeaturedEqArtistImage(setting.getDirectoryPath()));

            TextView author = (TextView)view.findViewById(R.id.FeaturedEQ_ListSection_TextView_Author);
            author.setText(setting.getAuthor());

            TextView label = (TextView)view.findViewById(R.id.FeaturedEQ_ListSection_TextView_Category);
            label.setText(setting.getCategory());

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            if (isSection(position)) {
                return super.isEnabled(position);
            } else {
                return super.isEnabled(position);
            }
        }

        // Get Wrapped Adapter
        @Override
        public ListAdapter getWrappedAdapter() {
            return this;
        }

        /**
         * Holds the start position of a section in the flattened list.
         */
        public class Range {
            private int mLocation;

            public Range(int location, int count) {
                this.mLocation = location;
            }

            public int getLocation() {
                return mLocation;
            }
        }
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener
            = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The items are ListEqItem instances because getItem returns entries of m_list.
            ListEqItem item = (ListEqItem)parent.getItemAtPosition(position);
            // Headers open the artist info page. Rows pick the EQ and close the activity.
            if (item.getIsSection()) {

                EQSetting setting = item.getEQSetting();
                if (setting == null) {
                    return;
                }

                // Get language code
                String directory_path = setting.getDirectoryPath();
                int language_code = Commons.getSystemLanguage();

                // Each system language code is passed on only when the setting has HTML for the
                // matching language. Every other case passes 1.
                if (language_code == 4 && setting.getHtmlDe()) {
                    showInfoView(directory_path, language_code);
                } else if (language_code == 3 && setting.getHtmlFr()) {
                    showInfoView(directory_path, language_code);
                } else if (language_code == 2 && setting.getHtmlJa()) {
                    showInfoView(directory_path, language_code);
                } else if (language_code == 5 && setting.getHtmlZhHans()) {
                    showInfoView(directory_path, language_code);
                } else if (language_code == 6 && setting.getHtmlZhHant()) {
                    showInfoView(directory_path, language_code);
                } else {
                    showInfoView(directory_path, 1);
                }

            } else {
                EQSetting setting = item.getEQSetting();
                String eq_id = setting.getEqId();

                Intent data = new Intent();
                data.putExtra("eqId", eq_id);

                // Set results
                getActivity().setResult(Activity.RESULT_OK, data);

                // Set selected
                Boolean is_selected = setting.getSelected();
                // A null flag is left as it is. Only an explicit false causes the manager to mark
                // this EQ as selected.
                if (is_selected != null &&
                        !is_selected) {
                    EQSettingManager.getSharedManager().updateFeaturedEQSelected(eq_id);
                }

                // The result was set before finishing, so the caller receives eqId with RESULT_OK.
                getActivity().finish();
            }
        }
    };

    private void registerFeaturedEQInitializeReceiver() {
        // A new receiver object each time. Unregistering removes only this latest one.
        mFeaturedEQInitializeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receivedFeaturedEQInitialized();
            }
        };
        IntentFilter intentFilter = new IntentFilter(MusicPlayerApplication.LOCAL_BROADCAST_FILTER_FEATURED_EQ_INITIALIZED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFeaturedEQInitializeReceiver, intentFilter);
    }

    private void unregisterFeaturedEQInitializeReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFeaturedEQInitializeReceiver);
    }


    private void receivedFeaturedEQInitialized() {
        // Unregisters first, so a repeated broadcast does not reload again.
        unregisterFeaturedEQInitializeReceiver();

        // リロードする
        reloadList();

        // ダイアログを閉じる
        mFeaturedEQInitializingDialog.dismiss();
    }

    private void reloadList() {
        List<EQSetting> settingList = EQSettingManager.getSharedManager().getFeaturedEQSettingList();

        FeaturedEQListAdapter adapter = (FeaturedEQListAdapter)mListView.getAdapter();
        adapter.setListData(settingList);
        adapter.notifyDataSetChanged();

        // The list is only scrolled when the launching intent named an EQ. The position used is
        // the header of that EQ's section, found by getSectionIndexOfEqID.
        if (!mSelectedEqId.equals("")) {
            int sectionIndexOfEqId = adapter.getSectionIndexOfEqID(mSelectedEqId);
            mListView.setSelectionFromTop(sectionIndexOfEqId, 0);
        }
    }

    private void showInfoView(String directoryName, int languageCode) {
        ArtistInfoFragment fragment = new ArtistInfoFragment();

        // Set arguments
        Bundle args = new Bundle();
        args.putString(FeaturedEQFragment.PARAM_DIRECTORY, directoryName);
        args.putInt(FeaturedEQFragment.PARAM_LANGUAGE, languageCode);
        fragment.setArguments(args);

        // Only the pop-exit animation is set. Adding to the back stack lets Back return to this
        // list.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        0,
                        0,
                        0,
                        R.anim.zoom_out_exit)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container_fragment, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void doUpdate() {
        AsyncDownloader downloader = AsyncDownloader.getSharedInstance(getActivity());
        // The listener must be set before start so that the finish callback reaches this fragment.
        downloader.setOnDownloadListener(makeDownloadListener());
        downloader.start();
    }

    private void swipeRefreshStart() {
        // Disabling the layout blocks another pull while this download is running.
        mSwipeRefreshLayout.setEnabled(false);
        doUpdate();
    }

    private void swipeRefreshEnd() {
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private AsyncDownloader.OnDownloadListener makeDownloadListener() {
        return new AsyncDownloader.OnDownloadListener() {
            @Override
            public void onDownloadFinish(boolean is_new_list) {
                // The adapter is refilled only when the download reports a new list. Unlike
                // reloadList, this does not scroll back to the selected EQ.
                if (is_new_list) {
                    List<EQSetting> setting_list = EQSettingManager.getSharedManager().getFeaturedEQSettingList();
                    FeaturedEQListAdapter adapter = (FeaturedEQListAdapter)mListView.getAdapter();
                    adapter.setListData(setting_list);
                    adapter.notifyDataSetChanged();
                }

                // Runs whether or not the list changed, so the spinner always stops and pulling
                // works again.
                swipeRefreshEnd();
            }
        };
    }


    private void showFeatureEQInitializingDialog() {
        String title = getString(R.string.ONKStringFeaturedEQInitializeDialogTitle);
        String message = getString(R.string.ONKStringFeaturedEQInitializeDialogMessage);
        String buttonTitle = getString(R.string.ONKStringFeaturedEQInitializeDialogButtonGoPlayer);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog cannot be dismissed by the user. Its only way out is the button to the
        // player, or the initialization broadcast, which dismisses it.
        builder.setCancelable(false);

        builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // show Player

                Intent intent = ApplicationUiUtility.getInstance(getActivity()).getPlayerActivityClass();
                // CLEAR_TOP brings an existing player activity to the front and closes the
                // activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // 表示
        mFeaturedEQInitializingDialog = builder.create();
        mFeaturedEQInitializingDialog.show();
    }
}
