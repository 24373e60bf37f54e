/*
 * Hosts the recommendation screen. When the device is online, or the intent carries the relaunch
 * action, it inflates the layout and places a header and three section fragments into their
 * containers. It also starts a background prefetch of ranking and content files and arms a
 * one-shot Timer. When the timer fires, it sets a boolean reload flag in the app's private
 * SharedPreferences. onResume consumes that flag and re-arms the timer, and the section fragments
 * read the same preference key to decide whether to rebuild. Offline without the relaunch action,
 * only the offline dialog is shown.
 */
package com.garteto.obmelio.recommend.eonkyo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.ViewGroup;

import com.garteto.obmelio.api.ObmelioAPI;
import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.OffLineDialog;
import com.garteto.obmelio.recommend.R;
import com.garteto.obmelio.recommend.RecommendUtil;
import com.garteto.obmelio.recommend.module.HeaderFragment;

import java.util.Timer;
import java.util.TimerTask;

public class EonkyoActivity extends AppCompatActivity {

    // リロード
    private Timer reloadTimer = null;
    /**
     * Created on the main thread in onCreate, so work posted from the Timer's background thread
     * runs on the main thread.
     */
    private Handler handler;
    /**
     * Delay in milliseconds, read from an integer resource, before the one-shot reload task runs.
     */
    private int reloadIntervalTime;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Preference key for the reload flag. The fragments build the same key from the same string
     * resource, which is how they see the timer's signal.
     */
    private String reloadFlag;
    private boolean reload =false;

    private Context context;
    /**
     * Same text as the literal checked in onCreate. An intent with this action skips the online
     * check.
     */
    public static final String ACTION_RELAUNCH = ".action.RELAUNCH";

    /**
     * Returns -1, the value of MATCH_PARENT, in all but two cases. Portrait multi-window from API
     * 24 on gives half the real display width, e.g. 1080 px → 540. Landscape on API 22 gives the full
     * usable width.
     */
    private int getWidthParams(Configuration newConfig, boolean isMultiWindow){
        int params = -1;
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        // The isMultiWindow argument must also be true. The SDK check runs before
        // isInMultiWindowMode(), so that call is only made where it exists.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && isMultiWindow && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            display.getRealSize(size);
            params = size.x / 2;
        } else if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1){
            display.getSize(size);
            params = size.x;
        }
        return params;
    }

    /**
     * params must be a MarginLayoutParams or the cast throws. Space is kept for the navigation
     * bar. Portrait uses a bottom margin. Landscape uses a right margin on phones and a bottom
     * margin on tablets. Multi-window from API 24 on gets no margin. Left and top are always 0, and
     * an undefined orientation leaves all margins 0.
     */
    private ViewGroup.MarginLayoutParams setMarginParams(Context context, Resources resources, ViewGroup.LayoutParams params){
        ViewGroup.MarginLayoutParams marginlayoutParams = (ViewGroup.MarginLayoutParams) params;
        Configuration newConfig = resources.getConfiguration();
        int bottomMargin = 0;
        int rightMargin = 0;
        boolean isTablet = resources.getBoolean(R.bool.is_tablet);
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { //デバイスが縦の場合の処理
            if(isTablet){ //タブレットの場合の処理
                // SDK_INT must be checked before isInMultiWindowMode(), which exists only from API
                // 24.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) { //マルチウィンドウ時の処理
                    bottomMargin = 0;
                } else { //マルチウィンドウ以外の処理
                    bottomMargin = RecommendUtil.getNavigationBarHeight(context);
                }
            } else { //スマホの場合の処理
                bottomMargin = RecommendUtil.getNavigationBarHeight(context);
            }
        } else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){ //デバイスが横の場合の処理
            if(isTablet){ //タブレットの場合の処理
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) { //マルチウィンドウ時の処理
                    rightMargin = 0;
                } else { //マルチウィンドウ以外の処理
                    bottomMargin = RecommendUtil.getNavigationBarHeight(context);
                }
            } else { //スマホの場合の処理
                rightMargin = RecommendUtil.getNavigationBarHeight(context);
            }
        }
        // Overwrites any margins already on params, including left and top.
        marginlayoutParams.setMargins(0, 0, rightMargin, bottomMargin);
        return marginlayoutParams;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences(getString(R.string.filename), MODE_PRIVATE);
        // Relaunches skip the online check and build the screen even without a connection. On the
        // offline path only sharedPreferences is assigned, so handler, reloadTimer and reloadFlag
        // stay null for this instance.
        if (!".action.RELAUNCH".equals(getIntent().getAction()) && !RecommendUtil.isOnline()){
            OffLineDialog offLineDialog =  new OffLineDialog();
            offLineDialog.show(getSupportFragmentManager(), "OFF_LINE_DIALOG");
        } else {
            setContentView(R.layout.activity_eonkyo);
            LOG.i("process_main ID: " + android.os.Process.myPid());

            // The prefetch thread started below reads this field, so it must be assigned before
            // writeObmelioUsefulAppsFiles() runs.
            context = getApplicationContext();
            reloadIntervalTime = getResources().getInteger(R.integer.reload_interval_time);
            reloadFlag = getString(R.string.reload);
            editor = sharedPreferences.edit();
            // Clearing the flag on each full start means a true value left from an earlier run
            // does not trigger an immediate rebuild.
            editor.putBoolean(reloadFlag, false);
            editor.apply();
            writeObmelioUsefulAppsFiles();

            HeaderFragment headerFragment = new HeaderFragment();
            EonkyoRecyclerFragment eonkyoRecyclerFragment = new EonkyoRecyclerFragment();
            EonkyoRecyclerFragmentAddSection eonkyoRecyclerFragmentAddSection = new EonkyoRecyclerFragmentAddSection();
            ObmelioDirectRecyclerFragment obmelioDirectRecyclerFragment = new ObmelioDirectRecyclerFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // 画面回転してもFragment再生成しない
            if (savedInstanceState == null) {
                transaction.replace(R.id.header, headerFragment);
                transaction.replace(R.id.section_fragment, eonkyoRecyclerFragment);
                transaction.replace(R.id.section_add_fragment, eonkyoRecyclerFragmentAddSection);
                transaction.replace(R.id.section_obmelio_direct_fragment,obmelioDirectRecyclerFragment);
                transaction.commit();
            }
            // The handler must exist before the timer is armed, because the task posts to it.
            handler = new Handler();
            reloadTimer = new Timer();
            setReloadTimer(reloadTimer);
        }
    }

    /**
     * Schedules a single run after reloadIntervalTime ms, because Timer.schedule with only a delay
     * does not repeat. onResume re-arms it after the flag has been consumed. For example, with an
     * interval of 600000, the flag turns true ten minutes after arming.
     */
    private void setReloadTimer(Timer timer) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Hops back to the main thread before writing the preference. apply() updates the
                // in-memory value at once and persists it asynchronously.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        editor = sharedPreferences.edit();
                        reloadFlag = getString(R.string.reload);
                        editor.putBoolean(reloadFlag, true);
                        editor.apply();
                    }
                });
            }
        }, reloadIntervalTime);
    }

    /**
     * Runs the seven write calls in order on a new thread for the "Top" category. If one throws,
     * the remaining calls are skipped and the exception is only printed.
     */
    private void writeObmelioUsefulAppsFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ObmelioAPI obmelioAPI = new ObmelioAPI();
                    obmelioAPI.viewDataWebService().writeNewReleases(context, "Top", 1000);
                    obmelioAPI.viewDataWebService().writeAlbumRanking(context, "Top", 1000);
                    obmelioAPI.viewDataWebService().writeSingleRanking(context, "Top", 1000);
                    obmelioAPI.parseContentsList().writeOutletRanking(context);
                    obmelioAPI.parseContentsList().writeCollaboration(context);
                    obmelioAPI.parseContentsList().writePickup(context);
                    obmelioAPI.parseContentsList().writePickupWidget(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onDestroy(){
        // Cancelling drops any pending reload task. The null check covers the offline path, where
        // no timer was created.
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer.purge();
            reloadTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Until the timer fires, the flag is false and nothing happens. Once it is true, it is
        // reset to false and a new timer is armed, so the next reload comes another
        // reloadIntervalTime after this resume.
        reload = sharedPreferences.getBoolean(reloadFlag,false);
        if(reload){
            editor = sharedPreferences.edit();
            reloadFlag = getString(R.string.reload);
            editor.putBoolean(reloadFlag, false);
            editor.apply();
            // ActivityがForegroundに移った時またreloadTimerを生成する
            if (reloadTimer != null) {
                reloadTimer.cancel();
                reloadTimer.purge();
                reloadTimer = null;
                reloadTimer = new Timer();
                setReloadTimer(reloadTimer);
            }
        }
    }
}
