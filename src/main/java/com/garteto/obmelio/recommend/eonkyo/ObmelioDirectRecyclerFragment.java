/*
 * Shows three fixed recommendation sections, outlet ranking, collaboration and pickup, in a
 * RecyclerView. createData starts a worker thread that writes four content-list files in the app's
 * files directory when a file is missing or the reload flag is set. It blocks the caller on a
 * CountDownLatch until that worker finishes, then fetches the three lists with retries and turns
 * each into a SectionItem. onActivityCreated builds the list on first display, and onResume
 * rebuilds it whenever the shared reload flag is true; both calls run the whole sequence on the
 * main thread.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteto.obmelio.api.ObmelioAPI;
import com.garteto.obmelio.recommend.CardItem;
import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.R;
import com.garteto.obmelio.recommend.RecommendUtil;
import com.garteto.obmelio.recommend.SectionItem;
import com.garteto.obmelio.recommend.SectionRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

//RecyclerViewを使用し、リストにおすすめ情報を表示するFragmentクラス
public class ObmelioDirectRecyclerFragment extends Fragment {
    //Activityのインスタンスを保持
    private Activity activity;
    //Contextのインスタンスを保持
    private Context context;
    //RecyclerViewのインスタンスを保持
    private RecyclerView mRecyclerView;
    //アダプターのインタンスを保持
    private SectionRecyclerAdapter mAdapter;
    //ObmelioAPIのインスタンスを保持
    private ObmelioAPI obmelioAPI;
    //ランキングの各ジャンルのリストを保持
    private ArrayList<String[][]> itemList;
    //各項目のデータ保持
    private ArrayList<SectionItem> allData;
    //各セクションのデータ保持
    private ArrayList<SectionItem> sectionItems;
    //SharedPreferences（チェックボックスの状態保持用）
    private SharedPreferences sharedPreferences;
    //リロードするか否かを保持（true：リロード）
    private boolean reload=false;
    //ThreadのsemaphoreであるCountDownLatchのインスタンスを保持
    private CountDownLatch countDownLatch;
    //リロードフラグ
    private String reloadFlag;
    //サムネイルの画像の幅
    private int imageWidth;
    //サムネイルの画像の高さ
    private int imageHeight;
    //サムネイルのサイズ
    private int thumbnailSize;



    //コンストラクタ
    public ObmelioDirectRecyclerFragment(){
        //Contextの初期化
        context = null;
        //Activityの初期化
        activity = null;
        //RecyclerViewの初期化
        mRecyclerView = null;
    }

    /**
     * 各項目のデータ生成メソッド
     * @param sectionItems
     * @return sectionItems
     */
    public ArrayList<SectionItem> createData(ArrayList<SectionItem> sectionItems){

        // A new latch with count 1 on each call, so the worker's single countDown releases the
        // await below.
        countDownLatch = new CountDownLatch(1);
        // スレッドの生成
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Collaboration
                    String pathstr = context.getFilesDir().getAbsolutePath() + "/CollaborationContentsList.obj";
                    File contentsListFile = new File(pathstr);
                    boolean CollaborationContentsListExist = contentsListFile.exists();
                    // Each file is rewritten only when it is absent or reload is true; otherwise
                    // the existing file is kept.
                    if (!CollaborationContentsListExist || reload) {
                        obmelioAPI.parseContentsList().writeCollaboration(context);
                    }

                    //outlet Ranking
                    pathstr = context.getFilesDir().getAbsolutePath() + "/OutletRankingContentsList.obj";
                    contentsListFile = new File(pathstr);
                    CollaborationContentsListExist = contentsListFile.exists();
                    if (!CollaborationContentsListExist || reload) {
                        obmelioAPI.parseContentsList().writeOutletRanking(context);
                    }

                    //Pickup
                    pathstr = context.getFilesDir().getAbsolutePath() + "/PickupContentsList.obj";
                    contentsListFile = new File(pathstr);
                    CollaborationContentsListExist = contentsListFile.exists();
                    if (!CollaborationContentsListExist || reload) {
                        obmelioAPI.parseContentsList().writePickup(context);
                    }

                    //PickupWidget
                    pathstr = context.getFilesDir().getAbsolutePath() + "/PickupWidgetContentsList.obj";
                    contentsListFile = new File(pathstr);
                    CollaborationContentsListExist = contentsListFile.exists();
                    if (!CollaborationContentsListExist || reload) {
                        obmelioAPI.parseContentsList().writePickupWidget(context);
                    }
                } finally {
                    // The countdown comes after all four writes, so the reads below see the
                    // finished files; it also runs when a write throws.
                    countDownLatch.countDown();
                }

            }
        });

        // スレッドを開始
        thread.start();

        try {
            // Blocks the calling thread, the main thread when called from onActivityCreated or
            // onResume, until all writes have run or one has thrown.
            countDownLatch.await();
        } catch (InterruptedException e) {
                // If interrupted, the method goes on to read whatever files are present.
                e.printStackTrace();
        }

        itemList = new ArrayList<>();
        //onkyodirect
        String[][] outletRanking = null;
        String[][] collaboration = null;
        String[][] Pickup = null;
        // Zero-length array used when a list cannot be read, so the card loop adds no cards
        // instead of failing on null.
        String[][] emptyContents = new String[0][];

        //outletRanking
        outletRanking = obmelioAPI.parseContentsList().getOutletRanking(context);
        // Up to three retries, with a 100 ms sleep in each. Example: the first read is null, retry
        // one is null and sets the empty array, retry two returns data and breaks. If all three
        // retries fail, the empty array remains.
        if(outletRanking == null) {
            for (int i=0; i < 3; i++) {
                outletRanking = obmelioAPI.parseContentsList().getOutletRanking(context);
                try {
                    Thread.sleep(100);
                    LOG.e("Failed to acquire outletRanking data");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(outletRanking != null){
                    LOG.i("outletRanking=" + outletRanking);
                    break;
                }
                // Set on each failed round, so after the loop the value is either data or the
                // empty array, never null.
                outletRanking =emptyContents;
        }
        }
        //collaboration
        collaboration = obmelioAPI.parseContentsList().getCollaboration(context);
        // Same retry scheme as outletRanking.
        if(collaboration == null) {
            for (int i=0; i < 3; i++) {
                collaboration = obmelioAPI.parseContentsList().getCollaboration(context);
                try {
                    Thread.sleep(100);
                    LOG.e("Failed to acquire collaboration data");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(collaboration != null){
                    LOG.i("collaboration=" + collaboration);
                    break;
                }
                collaboration =emptyContents;
            }
        }

        //Pickup
        Pickup = obmelioAPI.parseContentsList().getPickup(context);
        // Same retry scheme as outletRanking.
        if(Pickup == null) {
            for (int i=0; i < 3; i++) {
                Pickup = obmelioAPI.parseContentsList().getPickup(context);
                try {
                    Thread.sleep(100);
                    LOG.e("Failed to acquire pickup data");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(Pickup != null){
                    LOG.i("pickup=" + Pickup);
                    break;
                }
                Pickup =emptyContents;
            }
        }
        // The order of these adds fixes section i: 0 outlet ranking, 1 collaboration, 2 pickup.
        // That order must match direct_title, analytics_category_direct and viewTypes.
        itemList.add(outletRanking);
        itemList.add(collaboration);
        itemList.add(Pickup);

        // Both resource arrays need at least three entries, indexed by the same i as itemList.
        String[] sectionTitle = activity.getResources().getStringArray(R.array.direct_title);
        String[] analyticsCategory = activity.getResources().getStringArray(R.array.analytics_category_direct);

        //各セクションのタイトル、表示形式、中身の各項目のデータを格納
        for (int i=0; i < itemList.size(); ++i){
            // セクションにセットするデータをsectionItemに入れる
            SectionItem sectionItem = new SectionItem();
            //ViewTypeを設定する
            sectionItem.setViewType(R.integer.view_type_list);
            //各セクションのタイトルを設定する。

            sectionItem.setSectionTitle(sectionTitle[i]);


            //各セクションの中身の各項目のデータが入ったarrayList
            ArrayList<CardItem> allItemInSection = new ArrayList<>();
            String content[][] = itemList.get(i);



            // Card view type for each section, in itemList order.
            int[] viewTypes = {R.integer.view_type_list_outlet_ranking,R.integer.view_type_list_collaboration,R.integer.view_type_list_pickup};

            // No null test is needed here, because the retries leave at least the empty array.
            for(int n=0; n< content.length; ++n) {
                //各項目のデータを設定する。

                allItemInSection.add(RecommendUtil.setContentsCardItem(content, n, viewTypes[i],analyticsCategory[i]));

            }

            //sectionItemにすべての項目のデータを設定する。
            sectionItem.setAllItemInSection(allItemInSection);
            //全部のセクションに対して繰り返してデータを設定してsectionItemsに格納する。
            sectionItems.add(sectionItem);
        }
        // The list passed in is filled and returned as the same object, after the existing
        // entries.
        return sectionItems;
    }

    /**
     * ActivityCreatedイベント処理（Activity生成処理：Fragmentがアクティブになった時などで起動）
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //親クラスのonActivityCreatedを起動
        super.onActivityCreated(savedInstanceState);
        //データの作成
        sectionItems= new ArrayList<>();
        // Runs synchronously on the main thread, including the latch wait and any retry sleeps.
        allData = createData(sectionItems);

        // The four-argument adapter constructor is used, without the RecyclerView.
        mAdapter = new SectionRecyclerAdapter(context, allData, imageWidth, imageHeight);
        //レイアウトが固定されすべての項目が表示されている場合はもう一度レイアウトされないようにする。
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Attachイベント処理（Activity生成時）
     *
     * @param activity
     */

    @Override
    public void onAttach(Activity activity) {
        //Activityが生成された時の処理
        //親クラスのonAttachedを起動
        super.onAttach(activity);
        // From API 23 the context is set in onAttach(Context), so this callback stores it only on
        // API 22 and below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            return;
        //Contextのインスタンス保存
        this.context = (Context)activity;
    }

    /**
     * Attachイベント処理（Activity生成時）
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        //Activityが生成された時の処理
        //親クラスのonAttachedを起動
        super.onAttach(context);

        //Contextのインスタンス保存
        this.context = context;
    }

    /**
     * Createイベント処理（Fragment作成時）
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Fragmentが作成された時の処理
        //親クラスのonCreateを起動
        super.onCreate(savedInstanceState);
        activity = getActivity();
        obmelioAPI = new ObmelioAPI();

        //サムネイルのサイズ設定
        thumbnailSize = (int)getResources().getDimension(R.dimen.thumbnail_size);
        // One square thumbnail dimension, truncated to whole pixels by the cast, sets both width
        // and height.
        imageWidth = thumbnailSize;
        imageHeight = thumbnailSize;
        //SharedPreferenceファイルを読み取り可能に設定（チェック状態を保持）
        String preferenceFileName = getString(R.string.filename);
        reloadFlag = getString(R.string.reload);
        // Relies on context from onAttach; this fragment only reads from these preferences.
        sharedPreferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
    }

    /**
     * CreateViewイベント処理（Viewの設定時)
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        //作成したRoot ViewGroupの設定
        final View rootView = inflater.inflate(R.layout.recycler_view, container, false);

        // RecyclerViewの設定
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        //画面の高さ分を先読みするLayoutManagerを設定
        LinearLayoutManager manager = new PreloadLinearLayoutManager(context);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setHasFixedSize(true);
        // Two off-screen item views are kept cached for reuse without rebinding.
        mRecyclerView.setItemViewCacheSize(2);

        return rootView;
    }

    /**
     * Pauseイベント処理（Fragment非アクティブ時)
     */
    @Override
    public void onPause() {
        //親クラスのonPauseを起動
        super.onPause();
    }

    /**
     * Resumeイベント処理（Fragmentアクティブ時）
     */
    @Override
    public void onResume() {
        //親クラスのonResumeを起動
        super.onResume();
        // This class reads the reload flag but never clears it, so while it is true each resume
        // rewrites all four files and rebuilds the adapter on the main thread.
        reload = sharedPreferences.getBoolean(reloadFlag,false);
        if(reload) {
            //データの作成
            sectionItems = new ArrayList<>();
            allData = createData(sectionItems);
            //データセット
            mAdapter = new SectionRecyclerAdapter(context, allData, imageWidth, imageHeight);
            //レイアウト更新
            mRecyclerView.invalidate();
            // A new list and adapter replace the old ones, so the three sections never appear
            // twice.
            mRecyclerView.setAdapter(mAdapter);
        }
    }
    /**
     * A LinearLayoutManager that lays out one screen height of items beyond the visible area.
     */
    public class PreloadLinearLayoutManager extends LinearLayoutManager {

        private final int DisplayHeight;   //画面の高さを保持

        /**
         * コンストラクタ
         */
        public PreloadLinearLayoutManager(final Context context) {
            super(context);
            DisplayHeight = context.getResources().getDisplayMetrics().heightPixels;
        }

        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            // Example: on a 1920-pixel-tall screen, items up to 1920 pixels past the viewport are
            // laid out before they scroll into view.
            return DisplayHeight; //LayoutManagerがレイアウトアイテムを生成する可視領域を設定
        }
    }

}
