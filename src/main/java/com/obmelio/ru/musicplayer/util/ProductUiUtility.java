/*
 * UI helper bound to the activity given to its constructors. It answers true to
 * isLockClosedDrawerLayout, reports no setup wizard, and builds every player-screen Intent for
 * PlayerArtWorkHfPlayerActivity. It also sets artwork drawables from the playlist service onto a
 * view background and the action bar icon.
 */
package com.obmelio.ru.musicplayer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;

import unnamed.nolog;

public class ProductUiUtility extends ApplicationUiUtility {
    // ログデバッグ表示用TAG
    private static final String TAG = "ProductUiUtility_HfPlayer";
    protected ProductUiUtility(Activity activity) {
        super(activity);
    }
    protected ProductUiUtility(Activity activity, AbsActivityUIUtility uiUtils) {
        super(activity, uiUtils);
    }
    @Override
    protected boolean isLockClosedDrawerLayout() {
        return true;
    }
    /**
     * セットアップウィザード起動処理
     * @param context
     */
    public static boolean startSetupWizard(Context context) {
        // This returns false for any context and starts nothing.
        return false;
    }
    /**
     * 再生画面遷移先Intent作成処理
     * @return Intent
     */
    @Override
    public Intent getPlayerActivityClass() {
        return getPlayerActivityClass(2);
    }
    /**
     * 再生画面遷移先Intent作成処理
     * @param targetPage 遷移先再生画面ページ
     * @return Intent
     */
    @Override
    public Intent getPlayerActivityClass(int targetPage) {
        // 遷移先の再生画面Activityを指定したIntentを生成
        Intent intent;
        // targetPage has no effect on the Intent, so every page value, including the 2 passed by
        // the no-argument overload, opens the same activity.
        intent = new Intent(mActivity, PlayerArtWorkHfPlayerActivity.class);
        return intent;
    }
    /**
     * アート画像更新処理
     */
    @Override
    protected void onRefreshArtWork(IPlaylistPlayer playerService, int viewId, int notFoundArtWorkDrawableId) {
        // With a null service, the method returns before touching any view.
        if(playerService == null) {
            nolog.a();
            return;
        }
        // アートワーク画像を取得
        Drawable artwork = playerService.getCurrentAlbumArt(mActivity, 3);
        // Two drawables are fetched from the service with different codes. The first becomes the
        // background of viewId, and the second becomes the action bar icon.
        Drawable artworkIcon = playerService.getCurrentAlbumArt(mActivity, 4);
        // 画像の設定
        setBackgroundImage(viewId, artwork);
        setActionBarIcon(artworkIcon);
    }
    /**
     * アート画像更新処理(ArtworkBgの画像だけ必要な場合)
     */
    @Override
    protected void onRefreshBgArtWork(IPlaylistPlayer playerService, int viewId, int notFoundArtWorkDrawableId) {
        // This matches onRefreshArtWork without the action bar icon: only the background drawable
        // is fetched and set.
        if(playerService == null) {
            nolog.a();
            return;
        }
        // アートワーク画像を取得
        Drawable artwork = playerService.getCurrentAlbumArt(mActivity, 3);
        // 画像の設定
        setBackgroundImage(viewId, artwork);
    }
}
