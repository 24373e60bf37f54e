/*
 * Shows the rankings the user has checked as sections of a RecyclerView, with a button that opens
 * AddSectionDialog to add more. On a fresh start, or on resume while the shared reload flag is
 * true, WriteDataAsyncTask calls the write method for each checked Single_ or Album_ category in
 * the background. Its onPostExecute then calls createData on the main thread. createData fetches
 * those rankings into SectionItem sections and installs a SectionRecyclerAdapter. Before building,
 * createData probes the checked rankings and checks for a temporary preferences file; the outcome
 * decides whether check states are copied into the shared preferences or the categories are
 * re-read with get_mAllData(false). The built section list goes into the instance state, so a
 * recreated fragment can skip the background write.
 */
package com.garteto.obmelio.recommend.eonkyo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import com.garteto.obmelio.recommend.FailedDialog;
import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.R;
import com.garteto.obmelio.recommend.RecommendUtil;
import com.garteto.obmelio.recommend.SectionItem;
import com.garteto.obmelio.recommend.SectionRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//チェックボックス付きRecyclerViewを使用し、リストに選択したランキングを追加表示するFragmentクラス
public class EonkyoRecyclerFragmentAddSection extends Fragment {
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
    //SharedPreferencesエディタ(チェックボックス状態保存用)
    private SharedPreferences.Editor editor;
    //ランキングをリロードするか否かを保持（true：リロード）
    private boolean reload=false;
    //リロード判定のSharedPreferencesキー
    private String reloadFlag;
    //サムネイルの画像の幅
    private int imageWidth;
    //サムネイルの画像の高さ
    private int imageHeight;
    //サムネイルのサイズ
    private int thumbnailSize;
    //ランキング追加ボタン
    private CustomFontLightTextView addSectionListener;
    //チェックなしの場合の処理仮フラグキー
    private String temporary;


    //コンストラクタ
    public EonkyoRecyclerFragmentAddSection(){
        //Contextの初期化
        context = null;
        //Activityの初期化
        activity = null;
        //RecyclerViewの初期化
        mRecyclerView = null;
    }

    /**
     * 各項目のデータ生成メソッド
     *
     */
    public void createData(){

        // Both lists are recreated on every call, so a reload replaces the previous sections
        // instead of appending to them.
        sectionItems = new ArrayList<>();
        itemList = new ArrayList<>();
        // These four lists grow together, with one entry per checked category, in group order then
        // item order.
        final List<String> title=new ArrayList<>();
        final List<String> checkKey = new ArrayList<>();
        final List<String> checkAllKey = new ArrayList<>();
        final List<String> analyticsCategory = new ArrayList<>();

        // Cleared by the first null ranking in the probe pass below; both loop conditions test it,
        // so probing stops at the first failure.
        boolean successFlag=true;
        Category category=new Category(context);
        //checkKeyの設定
        List<Map<Integer, Category>> mAllData = category.get_mAllData(true);
        // Probe pass: each checked Single_ or Album_ ranking from get_mAllData(true) is fetched
        // only to test that it reads; the arrays are discarded.
        for (int i=0; successFlag && i<mAllData.size(); i++) {

            Map<Integer, Category> mData = mAllData.get(i);

            for (int n = 0; successFlag && n < mData.size(); n++) {

                // Entries are looked up by index from 0 to size-1, so each group map needs
                // consecutive Integer keys starting at 0.
                Category mCategory = mData.get(n);
                boolean checked = mCategory.get_mIsCheck();
                if (checked && mCategory.get_mCheckKey().startsWith("Single_")) {
                    LOG.i("getSingleRanking = " + mCategory.get_mRequest());
                    String[][] Stemp = obmelioAPI.viewDataWebService().getSingleRanking(context, mCategory.get_mRequest());
                    if (Stemp == null) {
                        LOG.e("Failed to read getSingleRanking ");
                        successFlag = false;
                    }
                } else if (checked && mCategory.get_mCheckKey().startsWith("Album_")) {
                    String[][] Atemp = obmelioAPI.viewDataWebService().getAlbumRanking(context, mCategory.get_mRequest());
                    if (Atemp == null) {
                        LOG.e("Failed to read getAlbumRanking ");
                        successFlag = false;
                    }
                }
            }
        }

        //SharedPreferenceに保持されたtempファイルのパス生成
        String pathstr = context.getFilesDir().getParent() + "/shared_prefs/" + temporary + ".xml";
        LOG.d("temporary Path = " + pathstr);
        //tempファイルが存在しているか確認
        File temporaryFile = new File(pathstr);
        // From here temporary means the file exists; a failed probe or a missing file makes the
        // categories be re-read with get_mAllData(false), and no check state is written back.
        boolean temporary = temporaryFile.exists();
        //読み込み失敗時またはtempファイルがない場合
        if(!successFlag || !temporary) {
            //checkKeyの設定
            mAllData = category.get_mAllData(false);
        }
        //有効CheckKeyとジャンル情報をリストに保持
        for (int i=0; i<mAllData.size(); i++) {
            Map<Integer, Category> mData = mAllData.get(i);
            // The group's own check key and state come from its first entry, key 0.
            Category mCategory = mData.get(0);
            boolean checked = mCategory.get_mIsGroupCheck();
            //読み込み成功かつtempファイルがある場合はチェック状態を保存
            if(successFlag && temporary) {
            // The group check state is copied to the shared preferences only when the probe
            // succeeded and the temporary file exists; apply() writes asynchronously.
            editor.putBoolean(mCategory.get_mGroupCheckKey(), checked);
            editor.apply();
            }
            for (int n = 0; n < mData.size(); n++) {
                Category mCategory2 = mData.get(n);

                 checked = mCategory2.get_mIsCheck();
                //読み込み成功かつtempファイルがある場合はチェック状態を保存
                if(successFlag && temporary) {
                editor.putBoolean(mCategory2.get_mCheckKey(), checked);
                editor.apply();
                }

                // Each checked category adds one title, check key, group key and analytics string.
                if (checked) {
                    title.add(mCategory2.get_vSectionTitle());
                    checkKey.add(mCategory2.get_mCheckKey());
                    checkAllKey.add((mData.get(0)).get_mGroupCheckKey());
                    analyticsCategory.add(mCategory2.get_mAnalyticsString());
                    LOG.i("checkKey = " + mCategory2.get_mCheckKey());
                    LOG.i("checkAllKey = " + mData.get(0).get_mGroupCheckKey());
                    LOG.i("analyticsCategory = " + mCategory2.get_mAnalyticsString());
                }
                //セクションリストに格納(using_maphash)
                if (checked && mCategory2.get_mCheckKey().startsWith("Single_")) {
                    //getSingleRanking
                    LOG.d("getSingleRanking = " + mCategory2.get_mRequest());
                    // The ranking is fetched again here, and a null result is still added to
                    // itemList.
                    itemList.add(obmelioAPI.viewDataWebService().getSingleRanking(context, mCategory2.get_mRequest()));
                } else if (checked && mCategory2.get_mCheckKey().startsWith("Album_")) {
                    LOG.d("getAlbumRanking = " + mCategory2.get_mRequest());
                    itemList.add(obmelioAPI.viewDataWebService().getAlbumRanking(context, mCategory2.get_mRequest()));
                } else {
                    LOG.d("No Add Section");
                }
            }

        }

        //各セクションのタイトル、表示形式、中身の各項目のデータを格納
        for (int i=0; i < itemList.size(); ++i){
            // セクションにセットするデータをsectionItemに入れる
            SectionItem sectionItem = new SectionItem();
            //ViewTypeを設定する
            sectionItem.setViewType(R.integer.view_type_list_add);
            //各セクションのタイトルを設定する。
            sectionItem.setSectionTitle(title.get(i));
            sectionItem.setCheckKey(checkKey.get(i));
            sectionItem.setCheckAllKey(checkAllKey.get(i));
            //各セクションの中身の各項目のデータが入ったarrayList
            ArrayList<CardItem> allItemInSection = new ArrayList<>();
            String content[][] = itemList.get(i);
            // The loop tests content first, so a null ranking yields a section with no cards.
            for(int n=0; content != null && n< content.length; ++n) {
                //各項目のデータを設定する。
                allItemInSection.add(RecommendUtil.setContentsCardItem(content, n, R.integer.view_type_card,
                        analyticsCategory.get(i)));
            }
            //sectionItemにすべての項目のデータを設定する。
            sectionItem.setAllItemInSection(allItemInSection);
            sectionItems.add(sectionItem);
        }

        //データセット
        mAdapter = new SectionRecyclerAdapter(context, sectionItems, imageWidth, imageHeight,mRecyclerView);
        //レイアウトが固定されすべての項目が表示されている場合はもう一度レイアウトされないようにする。
        mRecyclerView.setNestedScrollingEnabled(false);
        // The adapter gets the RecyclerView itself as its last argument.
        mRecyclerView.setAdapter(mAdapter);

        //tempファイルの削除
        if( temporary ){

            LOG.d("temporary Path = delete");
            // The temporary file is removed after use; nothing in this class recreates it, so
            // later calls take the get_mAllData(false) path unless it appears again.
            temporaryFile.delete();
        }
        //ダイアログの表示
        if (!successFlag) {
            // The dialog comes after the adapter is set, so the sections built from
            // get_mAllData(false) are still shown.
            new FailedDialog().show(activity.getFragmentManager(), "failed_dialog");
        }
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
        //保持した状態がない場合
        if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("sectionItems") == null) {
            //データの作成
            LOG.d("savedInstanceState: null");
            // No usable saved list: the background write runs first, and its onPostExecute calls
            // createData.
            WriteDataAsyncTask task = new WriteDataAsyncTask();
            task.execute();
        }
        //保持したsavedInstanceStateからの起動の場合
        else {
            LOG.d("savedInstanceState: not null");
            //データ設定
            sectionItems= savedInstanceState.getParcelableArrayList("sectionItems");
            // The restored list is shown directly, with no fetching or preference writes.
            mAdapter = new SectionRecyclerAdapter(context, sectionItems, imageWidth, imageHeight,mRecyclerView);
            //レイアウトが固定されすべての項目が表示されている場合はもう一度レイアウトされないようにする。
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setAdapter(mAdapter);
        }

        // addSectionListener is found in onCreateView, which runs before onActivityCreated, so it
        // is set by this point.
        addSectionListener.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //ランキング追加ダイアログを表示
                new AddSectionDialog().show(getActivity().getSupportFragmentManager(), getString(R.string.key_add_section_dialog));
            }
        });
    }

    /**
     * Attachイベント処理（Activity生成時）
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the context is taken in onAttach(Context), so this callback stores it only
        // on API 22 and below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            return;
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

        // Thumbnails are square: one dimension resource, truncated to whole pixels by the cast,
        // sets both width and height.
        thumbnailSize = (int)getResources().getDimension(R.dimen.thumbnail_size);
        imageWidth = thumbnailSize;
        imageHeight = thumbnailSize;
        //SharedPreferenceファイルを読み取り可能に設定（チェック状態を保持）
        String preferenceFileName = getString(R.string.filename);
        reloadFlag = getString(R.string.reload);
        // context must already be set by onAttach, which runs before onCreate.
        sharedPreferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
        // One editor is kept for the fragment's life and reused by every putBoolean in createData.
        editor =  sharedPreferences.edit();


        // Name of the temporary preferences file that createData looks for.
        temporary =   getString(R.string.temporary_check);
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
        final View rootView = inflater.inflate(R.layout.recycler_view_add, container, false);

        // RecyclerViewの設定
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        //画面の高さ分を先読みするLayoutManagerを設定
        LinearLayoutManager manager = new PreloadLinearLayoutManager(context);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setHasFixedSize(true);
        // Two off-screen item views are kept cached, so they can come back without rebinding.
        mRecyclerView.setItemViewCacheSize(2);

        addSectionListener = (CustomFontLightTextView)rootView.findViewById(R.id.addRanking);

        return rootView;
    }

    /**
     * Destroyイベント処理（Fragment終了時）
     */
    @Override
    public void onDestroy() {
        //親クラスのonDestroyを起動
        super.onDestroy();

        mAdapter = null;
        sectionItems = null;
        if (mRecyclerView != null) {
            // The adapter is detached before the references are dropped; onPostExecute checks
            // mRecyclerView for null after this.
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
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
        // This class reads the reload flag but never clears it, so every resume while it is true
        // starts another background write.
        reload = sharedPreferences.getBoolean(reloadFlag,false);
        if(reload) {
            WriteDataAsyncTask task =new WriteDataAsyncTask();
            task.execute();
        }
    }

    /**
     * ActivityのStateを保持
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LOG.d("onSaveInstanceState");
        //アプリの状態を保持
        outState.putParcelableArrayList("sectionItems",sectionItems);
    }

    /**
     * Runs the ranking writes off the main thread, then builds the list on the main thread through
     * createData.
     */
    public class WriteDataAsyncTask extends AsyncTask<Void, Void, Void> {


        //バックグランドで実行
        @Override
        protected Void doInBackground(Void... voids) {
            //checkKeyの設定
            List<Map<Integer, Category>> mAllData = new Category(context).get_mAllData(false);

            for (int i=0; i < mAllData.size(); i++) {

                Map<Integer, Category> mData = mAllData.get(i);

                for (int n=0; n < mData.size(); n++) {

                    Category mCategory = mData.get(n);
                    boolean checked = mCategory.get_mIsCheck();

                    //request取得
                    String request = mCategory.get_mRequest();
                    String keyName = mCategory.get_mCheckKey();
                    LOG.d("■KeyName=" + keyName + " Check=" + checked);
                    // Only checked categories whose key starts with Single_ or Album_ are written,
                    // the same prefixes createData fetches; other keys are only logged.
                    if (checked && keyName.startsWith("Single_")) {
                        LOG.d("writeSingleRanking = " + request);
                        obmelioAPI.viewDataWebService().writeSingleRanking(getActivity(), request, 5000);
                    } else if (checked && keyName.startsWith("Album_")) {
                        LOG.d("writeAlbumRanking = " + request);
                        obmelioAPI.viewDataWebService().writeAlbumRanking(getActivity(), request, 5000);
                    } else {
                        LOG.d("No Add Section");
                    }
                }
            }

            return null;
        }

        @Override
            //全て実行し終えたときに実行
        protected void onPostExecute(Void asyncTaskResult) {
            // The task can finish after onDestroy has nulled mRecyclerView or after the fragment
            // has detached; either case returns without building.
            if (mRecyclerView == null || getActivity() == null) {
                return;
            }
            // 取得したデータで画面を作成
            createData();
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
