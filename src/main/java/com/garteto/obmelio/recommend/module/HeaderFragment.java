/*
 * Shows one rotating new-releases header card in a RecyclerView. After the activity is created it
 * ensures the category's list file exists, blocking while a worker thread writes it through the
 * web API. It then reads the list and starts a Timer that fires every 7 seconds. Each tick builds
 * a card item for listNumber; then, on the main thread, if the list is on screen and online, it
 * fades the old card, swaps in a new adapter, advances listNumber and preloads the next album art.
 * onPause stops the timer and handlers; onResume restarts the timer or reloads when the reload
 * preference is set.
 */
package com.garteto.obmelio.recommend.module;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.garteto.obmelio.api.ObmelioAPI;
import com.garteto.obmelio.recommend.CardItem;
import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.LoadBitmap;
import com.garteto.obmelio.recommend.R;
import com.garteto.obmelio.recommend.RecommendUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class HeaderFragment extends Fragment {

    private boolean DEBUG = false;

    private ObmelioAPI obmelioAPI;
    private String category;

    /**
     * Rows of card data; column 1 holds the album image URL used for preloading.
     */
    private String[][] itemList;
    /**
     * Index of the row the next tick shows; advanced after each swap and wrapped to 0 at the end.
     */
    private int listNumber;
    /**
     * True when listNumber has moved past the card on screen, so a restore or resume can step back
     * one and show that card again.
     */
    private boolean incrementFlag = false;

    /**
     * Holds one header item at a time, cleared and refilled on each tick.
     */
    private ArrayList<CardItem> cardItems;

    private Timer updateTimer;
    /**
     * Created on the thread that calls setCardItems, the main thread here, so the timer thread
     * posts UI work through it.
     */
    private Handler updateTimerHandlar;

    private HeaderRecyclerAdapter headerRecyclerAdapter;
    private RecyclerView recyclerView;
    /**
     * Filled by getLocationOnScreen; index 1 is the y of the list's top edge on screen.
     */
    private int[] headerLocation;
    /**
     * Negative album art size; the header counts as visible while its top is above this value,
     * e.g. greater than -200 with 200 px art.
     */
    private int headerOutOfScreenHeight;

    public HeaderFragment() {

    }

    private CountDownLatch countDownLatch;
    /**
     * Blocks the calling thread, the main thread in both callers, until the worker ends; needs
     * context, category and sharedPreferences, set in onAttach and onCreate.
     */
    private void writeNewReleasesList() {
        //ファイルの中にNewReleasesCardデータが書き込まれているかチェック
        String fileName = context.getFilesDir().getAbsolutePath() + "/NewReleasesItemList_" + category + ".txt";
        File file = new File(fileName);
        //Preferencesの取得
        boolean isFileUpdate = sharedPreferences.getBoolean(getString(R.string.reload), false);

        // Rewrites when the file is missing or the reload preference is true; otherwise the
        // existing file is used.
        if(!file.exists() || isFileUpdate) {
            countDownLatch = new CountDownLatch(1);
            //web API経由でDataFileの書き込みを行うスレッドを起こす
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        obmelioAPI.viewDataWebService().writeNewReleases(context, category, 3000);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // Counted down outside the try, so a failed write still releases the waiting
                    // thread.
                    countDownLatch.countDown();
                }
            }).start();

            try {
                //スレッドが完了されるまで待機
                countDownLatch.await();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //NewReleasesCardのDataItemListをファイルへ書き込む
        writeNewReleasesList();

        //リストを取得する
        String[][] itemList = obmelioAPI.viewDataWebService().getNewReleases(context, category);
        // When no list can be read, no timer starts and the header stays empty.
        if (itemList != null) {
            setCardItems(savedInstanceState, itemList);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On SDK versions above LOLLIPOP_MR1 the context is left to the onAttach(Context) overload
        // below.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }
        this.context = activity;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    private Context context = null;
    private Activity activity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        //ObmelioAPIの取得
        obmelioAPI = new ObmelioAPI();

        //テストモードの取得
        Resources resources = getResources();
        DEBUG = resources.getBoolean(R.bool.TestMode);

        //ヘッダービューの画面外の高さ
        headerOutOfScreenHeight = - ((int) (resources.getDimension(R.dimen.header_album_art_size)));
        //ロケーション格納用int配列
        headerLocation = new int[2];

        //表示するカテゴリー名設定
        category = "Top";
        String fileName = getString(R.string.filename);
        // The reload key in this preferences file drives the rewrite in writeNewReleasesList and
        // the reload path in onResume.
        sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        //ヘッダーカード用のフェードアウトアニメーションを設定
        fadeOutHeaderView = new AlphaAnimation(1, 0f);
        fadeOutHeaderView.setDuration(500);
        // setFillAfter keeps the faded view transparent until the adapter swap replaces it.
        fadeOutHeaderView.setFillAfter(true);
        fadeOutBackground = new AlphaAnimation(1, 0f);
        fadeOutBackground.setDuration(1000);
        fadeOutBackground.setFillAfter(true);
    }

    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);

        // LayoutManager & RecyclerView の設定
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is turned off just below so that an enclosing scroll view handles
        // vertical drags.
        recyclerView.setHasFixedSize(true);
        //ネストスクロールを無効化
        recyclerView.setNestedScrollingEnabled(false);

        return view;
    }

    //アルバムアート非同期処理関連
    private AlphaAnimation fadeOutHeaderView;
    private AlphaAnimation fadeOutBackground;

    private void setCardItems(Bundle savedInstanceState, String[][] itemList) {

        //Contentsの設定
        this.itemList = itemList;
        cardItems = new ArrayList<>();
        updateTimerHandlar = new Handler();

        // A fresh start shows the first row; on recreation the saved index is used.
        if (savedInstanceState == null) {
            //最初は先頭のカードを表示する
            listNumber = 0;//カードを指定
        } else {
            //再生成された場合は保存された状態を復元する
            listNumber = savedInstanceState.getInt("ListNumber");
            incrementFlag = savedInstanceState.getBoolean("IncrementFlag");
            // Undoes an advance made after the shown card was swapped in, e.g. saved 3 with the
            // flag restores 2; at 0 nothing changes, so a wrap from the last row is not undone.
            if (listNumber > 0 && incrementFlag) {
                listNumber--;
                incrementFlag = false;
            }
        }
        //ヘッダーカードを更新させるタイマー
        updateTimer = new Timer();
        //タイマー実行
        updateHeader(updateTimer);
    }

    private Handler postDelayHandler;
    /**
     * Spacing in milliseconds between the background fade, the header fade and, at twice this, the
     * adapter swap.
     */
    private static final int DELAY_TIME = 500;

    private Runnable delayFadeOutAnimation = new Runnable() {
        @Override
        public void run() {
            // Already running on postDelayHandler; it posts once more to the same handler, then
            // starts the 500 ms header fade.
            postDelayHandler.post(new Runnable() {
                @Override
                public void run() {
                    //ヘッダーカードのフェードアウト処理
                    headerRecyclerAdapter.headerView.startAnimation(fadeOutHeaderView);
                }
            });
        }
    };

    private Runnable delayUpdateHeaderView = new Runnable() {
        @Override
        public void run() {
            postDelayHandler.post(new Runnable() {
                @Override
                public void run() {
                    //ヘッダーカードのアップデート
                    recyclerView.setAdapter(null);
                    headerRecyclerAdapter = null;
                    // Built from cardItems, which the timer thread filled with the listNumber item
                    // before this was scheduled.
                    headerRecyclerAdapter = new HeaderRecyclerAdapter(context, activity, cardItems);
                    recyclerView.setAdapter(headerRecyclerAdapter);

                    //次に表示するカード番号へ進める
                    if (listNumber < itemList.length) {
                        listNumber++;
                        incrementFlag = true;
                        if (listNumber == itemList.length) {
                            listNumber = 0;
                        }
                    }
                    //アルバムアートの事前読み込み
                    preloadAlbumArt();

                    if(headerRecyclerAdapter.createHeaderImageAsyncTask != null){
                        headerRecyclerAdapter.headerView = null;
                        headerRecyclerAdapter.backgroundImageView = null;
                        headerRecyclerAdapter.createHeaderImageAsyncTask.cancel(true);
                    }

                    // Clears pending posts and drops the handler; the next tick creates a new one.
                    postDelayHandler.removeCallbacksAndMessages(null);
                    postDelayHandler = null;
                }
            });
        }
    };

    private void preloadAlbumArt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (RecommendUtil.checkConnectNetwork(context)) {
                    // Runs on its own thread after the advance above, so it fetches the art for
                    // the card the next tick will show.
                    String imageURL = itemList[listNumber][1];
                    Bitmap imageBitmap = obmelioAPI.downloadImageFile().getBitmapImage(imageURL, 3000);
                    if (imageBitmap != null) {
                        // Same key format the header image task reads and then removes.
                        LoadBitmap.addBitmapToMemoryCache((imageURL + "_header"),imageBitmap);
                        if (DEBUG) LOG.i("Save the header image in the memory cache");
                    }
                }
            }
        }).start();
    }

    /**
     * Like the other overload, but always starts at row 0 and ignores saved state; used after a
     * reload in onResume.
     */
    private void setCardItems(String[][] itemList) {

        //Contentsの設定
        this.itemList = itemList;
        cardItems = new ArrayList<>();
        updateTimerHandlar = new Handler();

        //最初は先頭のカードを表示する
        listNumber = 0;//カードを指定

        //ヘッダーカードを更新させるタイマー
        updateTimer = new Timer();
        //タイマー実行
        updateHeader(updateTimer);
    }

    private void updateHeader(Timer timer) {
        // Delay 0 and period 7000 ms: the first tick runs at once and the rest every 7 seconds, on
        // the Timer's own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                //クリア処理しないと蓄積される
                cardItems.clear();
                //header
                int headerType = R.integer.view_type_card;
                // This local category shadows the field; it is the new-release label given to the
                // card, not the file category.
                String category = context.getString(R.string.category_new_release);
                CardItem headerItem = RecommendUtil.setContentsCardItem(itemList, listNumber,
                        headerType, category);
                cardItems.add(headerItem);

                updateTimerHandlar.post(new Runnable() {
                    @Override
                    public void run() {
                        //ヘッダーカードがビューに存在しているか確認
                        recyclerView.getLocationOnScreen(headerLocation);
                        if(RecommendUtil.checkConnectNetwork(context)) {
                            // Nothing is animated or swapped while the list is off screen or
                            // offline, and listNumber does not advance then.
                            if (headerLocation[1] > headerOutOfScreenHeight) {
                                // Timeline from here: the background fade starts now and lasts
                                // 1000 ms, the header fade starts at 500 ms, and the adapter swap
                                // happens at 1000 ms.
                                postDelayHandler = new Handler();
                                //ヘッダーカードのオリジンのバックグランドのフェードアウト処理
                                if(headerRecyclerAdapter == null) {
                                    if (headerRecyclerAdapter.backgroundImageView != null) {
                                        headerRecyclerAdapter.backgroundImageView.startAnimation(fadeOutBackground);
                                        postDelayHandler.postDelayed(delayFadeOutAnimation, DELAY_TIME);
                                    }
                                } else {
                                    headerRecyclerAdapter.backgroundImageView.startAnimation(fadeOutBackground);
                                    postDelayHandler.postDelayed(delayFadeOutAnimation, DELAY_TIME);
                                }
                                postDelayHandler.postDelayed(delayUpdateHeaderView, DELAY_TIME*2);
                            }
                        }
                    }
                });
            }
        }, 0, 7000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by setCardItems(Bundle, String[][]) when the fragment is recreated.
        outState.putInt("ListNumber", listNumber);
        outState.putBoolean("IncrementFlag", incrementFlag);
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean isFileUpdate = sharedPreferences.getBoolean(getString(R.string.reload), false);

        //When HeaderCard returns to the Visible State again after transitioning to other fragment.
        //Determine the Timer is stopped or not.
        if (updateTimer == null && itemList != null && !(isFileUpdate)) {
            updateTimer = new Timer();
            updateHeader(updateTimer);
            //step the list number back while the header card is on screen
            if (headerLocation[1] > headerOutOfScreenHeight) {
                if (listNumber > 0 && incrementFlag) {
                    listNumber--;
                    incrementFlag = false;
                }
            }
        } else if (isFileUpdate) {
            //stop a updater
            if(updateTimer != null) {
                updateTimer.cancel();
                updateTimer.purge();
                updateTimer = null;
            }
            //update a view
            recyclerView.invalidate();
            //delete a item
            recyclerView.setAdapter(null);
            headerRecyclerAdapter = null;

            //read write
            writeNewReleasesList();
            String[][] itemList = obmelioAPI.viewDataWebService().getNewReleases(context, category);
            if(itemList != null) {
                setCardItems(itemList);
            }
        }
    }

    @Override
    public void onPause() {
        //pauseした時点でこのHandlerは不要になる
        if (updateTimer != null) {
            // cancel stops future ticks; nulling the field lets onResume tell that the timer must
            // be recreated.
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }

        if (updateTimerHandlar != null) {
            // Drops UI posts already queued by a tick that ran before the cancel.
            updateTimerHandlar.removeCallbacksAndMessages(null);
        }

        if(postDelayHandler != null) {
            postDelayHandler.removeCallbacksAndMessages(null);
        }

        //ヘッダーカードがビューに存在しているか確認
        recyclerView.getLocationOnScreen(headerLocation);
        // The measured position is kept for onResume; a visible card's adapter is dropped and
        // rebuilt on the next tick.
        if (headerLocation[1] > headerOutOfScreenHeight) {
            recyclerView.setAdapter(null);
            headerRecyclerAdapter = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Repeats the onPause cleanup; the null checks skip whatever is already stopped.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }

        if (updateTimerHandlar != null) {
            updateTimerHandlar.removeCallbacksAndMessages(null);
        }

        if(postDelayHandler != null) {
            postDelayHandler.removeCallbacksAndMessages(null);
        }
    }

}
