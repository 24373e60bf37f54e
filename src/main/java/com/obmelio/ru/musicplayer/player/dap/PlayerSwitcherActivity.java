/*
 * Sends a launch either to the player screen for the saved face type or to the face selection
 * screen. An ACTION_VIEW intent with a stored face type starts the player activity for a result,
 * and this activity stays beneath it. When that result arrives, the activity relaunches itself
 * with ACTION_CLOSE and CLEAR_TOP so the close branch of onCreate finishes it. Any other action,
 * or no stored face, finishes this activity and opens SelectPlayerActivity with the same extras.
 */
package com.obmelio.ru.musicplayer.player.dap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import unnamed.nolog;

public class PlayerSwitcherActivity extends FragmentActivity {

    private static final boolean DEBUG = false;
    private static final String TAG = "PlayerSwitcherActivity";

    static final String ACTION_CLOSE = "com.obmelio.ru.musicplayer.player.dap.action.ACTION_CLOSE";
    public static final String ACTION_SELECT_FACE = "com.obmelio.ru.musicplayer.player.dap.action.SELECT_FACE";

    /**
     * Preference file and key shared with the selection screens. The key holds DEFALUT_FACE or
     * ART_WORK_FACE, and INVALID_FACE is the default read when nothing was saved.
     */
    protected static final String PLAYER_DAP_PREFRENCE_NAME = ".player.dap.preferences";
    protected static final String FACE_TYPE_PREF_KEY = ".player.dap.face_type";

    public static final int DEFALUT_FACE = 1;
    public static final int ART_WORK_FACE = 2;
    public static final int INVALID_FACE = -1;

    private int START_PLAYER_ACTIVITY_REQUEST_CODE = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface FaceType {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == START_PLAYER_ACTIVITY_REQUEST_CODE) {
            // プレーヤー画面から戻ったらアプリを終了する
            Intent restartIntent = new Intent(PlayerSwitcherActivity.this, PlayerSwitcherActivity.class);
            // CLEAR_TOP removes activities stacked above the existing instance before this intent
            // is delivered.
            restartIntent.setAction(ACTION_CLOSE).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(restartIntent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getSharedPreferences(PLAYER_DAP_PREFRENCE_NAME, MODE_PRIVATE);

        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            int faceType = pref.getInt(FACE_TYPE_PREF_KEY, INVALID_FACE);
            nolog.log();

            if (INVALID_FACE != faceType) {
                Intent appIntent = ApplicationUiUtility.getInstance(this)
                        .getPlayerActivityClass(faceType);
                appIntent.putExtras(getIntent());
                // Started for a result so that onActivityResult can close this activity once the
                // player returns.
                startActivityForResult(appIntent, START_PLAYER_ACTIVITY_REQUEST_CODE);
                return;
            }
        } else if (ACTION_CLOSE.equals(action)) {
            finish();
            return;
        }

        finish();
        Intent appIntent = new Intent(this, com.obmelio.ru.musicplayer.player.dap.SelectPlayerActivity.class);
        appIntent.putExtras(getIntent());
        startActivity(appIntent);
    }
}
