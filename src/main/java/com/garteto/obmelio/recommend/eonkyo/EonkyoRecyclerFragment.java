/*
 * Builds the first block of recommendation sections for the "Top" category. It makes sure three
 * list files exist (new releases, album ranking and single ranking), downloading them on a worker
 * thread while the caller waits. It then reads the files back and turns each into a section of
 * card items for a SectionRecyclerAdapter. onCreate reads sizes and the shared reload key,
 * onCreateView sets up the RecyclerView, and onActivityCreated fills it. On resume, a true reload
 * flag makes it rebuild the data with freshly downloaded rankings and attach a new adapter.
 */
package com.garteto.obmelio.recommend.eonkyo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteto.obmelio.api.ObmelioAPI;
import com.garteto.obmelio.recommend.CardItem;
import com.garteto.obmelio.recommend.R;
import com.garteto.obmelio.recommend.RecommendUtil;
import com.garteto.obmelio.recommend.SectionItem;
import com.garteto.obmelio.recommend.SectionRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class EonkyoRecyclerFragment extends Fragment {
    private RecyclerView mRecyclerView = null;
    private ArrayList<SectionItem> sectionItems;
    private ArrayList<SectionItem> allData;
    private SectionRecyclerAdapter mAdapter;
    private Context context = null;
    private Activity activity = null;
    private int thumbnailSize;
    private int imageWidth;
    private int imageHeight;
    private ArrayList<String[][]> itemList;
    private ObmelioAPI obmelioAPI;
    private String category;
    private CountDownLatch countDownLatch;
    private boolean reload =false;
    private String reloadFlag;
    private SharedPreferences sharedPreferences;

    /**
     * Lays out one extra screen height of items beyond the visible area, so rows are bound before
     * they scroll into view. For example, on a display 1920 px tall, another 1920 px of items is
     * laid out.
     */
    public class PreloadLinearLayoutManager extends LinearLayoutManager {
        private final int DisplayHeight;
        public PreloadLinearLayoutManager(Context context) {
            super(context);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            DisplayHeight = metrics.heightPixels;
        }
        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            return DisplayHeight;// 画面縦サイズ分、余分にレイアウトさせる。
        }
    }

    /**
     * Runs on the calling thread, which is the main thread in the lifecycle callbacks below, and
     * blocks there until the worker finishes any downloads. It appends one section per non-null
     * list to items and returns that same list.
     */
    public ArrayList<SectionItem> createData(final ArrayList<SectionItem> items){
        // A fresh latch is needed on each call, since a latch that has counted down cannot be
        // reused.
        countDownLatch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileNewReleasesPath = context.getFilesDir().getAbsolutePath() + "/NewReleasesItemList_" + category + ".txt";
                File newReleasesFile = new File(fileNewReleasesPath);
                // New releases are fetched only when the file is missing, even on reload. The two
                // rankings are also fetched again whenever reload is true.
                if (!newReleasesFile.exists()) {
                    obmelioAPI.viewDataWebService().writeNewReleases(context, category, 5000);
                }
                String fileAlbumRankingPath = context.getFilesDir().getAbsolutePath() + "/AlbumRankingItemList_" + category + ".txt";
                File albumRankingFile = new File(fileAlbumRankingPath);
                if (!albumRankingFile.exists() || reload) {
                    obmelioAPI.viewDataWebService().writeAlbumRanking(context, category, 5000);
                }
                String fileSingleRankingPath = context.getFilesDir().getAbsolutePath() + "/SingleRankingItemList_" + category + ".txt";
                File singleRankingFile = new File(fileSingleRankingPath);
                if (!singleRankingFile.exists() || reload) {
                    obmelioAPI.viewDataWebService().writeSingleRanking(context, category, 5000);
                }
                countDownLatch.countDown();
            }
        }).start();

        try {
            // If interrupted, the stack trace is printed and reading continues with whatever files
            // are present.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // This order fixes the index i used for title and analyticsCategory below, so both string
        // arrays need at least three entries in the same order.
        itemList = new ArrayList<>();
        itemList.add(obmelioAPI.viewDataWebService().getNewReleases(context, category));
        itemList.add(obmelioAPI.viewDataWebService().getAlbumRanking(context, category));
        itemList.add(obmelioAPI.viewDataWebService().getSingleRanking(context, category));

        int viewTypeSection = R.integer.view_type_list;
        int viewTypeCard = R.integer.view_type_card;
        String[] title = activity.getResources().getStringArray(R.array.section_title);
        String[] analyticsCategory = activity.getResources().getStringArray(R.array.analytics_category);
        for (int i = 0; i < itemList.size(); i++) {
            SectionItem section = new SectionItem();
            // CardViewのようarrayListに入れておく
            ArrayList<CardItem> allItemInSection = new ArrayList<>();
            String[][] itemListData = itemList.get(i);
            section.setViewType(viewTypeSection);
            section.setSectionTitle(title[i]);
            // A null list adds no section, so the result can have fewer than three sections. Later
            // sections still get their own titles because i keeps advancing.
            if(itemListData != null) {
                for (int j = 0; j < itemListData.length; j++) {
                    allItemInSection.add(RecommendUtil.setContentsCardItem(itemListData, j, viewTypeCard, analyticsCategory[i]));
                }
                section.setAllItemInSection(allItemInSection);
                items.add(section);
            }
        }
        return items;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sectionItems = new ArrayList<>();
        allData = createData(sectionItems);
        mAdapter = new SectionRecyclerAdapter(context, allData, imageWidth, imageHeight);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the Context overload sets the field, so this overload assigns it only on API
        // 22 and below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            // 既にcontextで処理した場合はこっちの処理をしない
        } else {
            context = activity;
        }
    }
    // API 23以上から呼ばれる
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        obmelioAPI = new ObmelioAPI();
        // サムネイルサイズの取得
        thumbnailSize = (int) getResources().getDimension(R.dimen.thumbnail_size);
        // Width and height both come from the same dimension, so the adapter gets square image
        // sizes.
        imageWidth = thumbnailSize;
        imageHeight = thumbnailSize;
        category = "Top";
        String filename = getString(R.string.filename);
        reloadFlag = getString(R.string.reload);
        // Uses the same preference file and key as EonkyoActivity, so this fragment sees the flag
        // its timer sets. context must already be set by onAttach, which runs before onCreate.
        sharedPreferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        RecyclerView.LayoutManager layoutManager = new PreloadLinearLayoutManager(context);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(2);
        return view;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // EonkyoActivity clears this flag in its onCreate, so the first resume after launch
        // rebuilds only if the timer has already fired. On a rebuild, a new adapter replaces the
        // old one rather than updating it.
        reload = sharedPreferences.getBoolean(reloadFlag,false);
        if(reload){
            sectionItems = new ArrayList<>();
            allData = createData(sectionItems);
            mAdapter = new SectionRecyclerAdapter(context, allData, imageWidth, imageHeight);
            mRecyclerView.invalidate();
            mRecyclerView.setAdapter(mAdapter);
        }
    }
}
