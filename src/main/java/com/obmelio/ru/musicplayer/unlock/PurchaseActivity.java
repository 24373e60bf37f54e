/*
 * Shows the paid features and a button that opens the unlocker's store page, then closes with
 * RESULT_OK once an unlock is detected. An unlock counts when the store returns and
 * UnlockerService reports a changed lock state. If the launch intent set SELECTED_AD_FREE_APP, a
 * USB permission broadcast that finds a device connected also counts. The receiver is registered
 * in onCreate and removed in onDestroy, both keyed on that same extra so the two calls stay
 * paired. Download-paused notices share one reused alert dialog.
 */
package com.obmelio.ru.musicplayer.unlock;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelio.MusicPlayer;
import com.obmelio.SystemInfo;
import com.obmelio.UnlockerService;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.DownloadMusicBaseFragmentActivity;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;
import com.obmelio.ru.musicplayer.util.Commons;

public class PurchaseActivity extends DownloadMusicBaseFragmentActivity {

    /**
     * Passed to setClassName in onCreate.
     */
    static final String TAG = "PurchaseActivity";

    /** 広告なしアプリが選択された場合に、入りますのでtrueが設定される */
    public static final String SELECTED_AD_FREE_APP = "PurchaseActivity_SELECTED_AD_FREE";

    /** リクエストコード　Google Play **/
    public static final int REQUEST_CODE_GOOGLE_PLAY_UN_LOCKER = 132;
    /** 警告表示用アラートダイアログ　**/
    private AlertDialog mAlertDialog = null;
    /** メインハンドラー **/
    private Handler mHandler = new Handler();
    /** アクションバー制御クラス  **/
    private ApplicationUiUtility mUiUtility;
    /** ブロードキャストレシーバ　**/
    private BroadcastReceiver mReceiver;

    /**
     * Takes the shared UI utility for this activity, hides the action bar icon and sets the
     * settings title.
     */
    private void initActionBar() {
        mUiUtility = ApplicationUiUtility.getInstance(this);
        mUiUtility.onActivityCreated();
        mUiUtility.setActionBarIconVisible(false);
        if (mUiUtility != null) {
            mUiUtility.setActionBarTitle(getString(R.string.ONKTitleSetting));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The store's resultCode is not used. The choice rests only on
        // UnlockerService.getChangeLockedState() being nonzero; on zero the screen stays open.
        if (requestCode == REQUEST_CODE_GOOGLE_PLAY_UN_LOCKER) {
            boolean changeLockedCode = (UnlockerService.getChangeLockedState() != 0);
            if (changeLockedCode) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // インテントフィルター　USB通信されたことを受信する
        Intent i = this.getIntent();
        if (i != null) {
            // The extra defaults to false, so a launch without it never registers the USB
            // receiver.
            boolean selectedAdFreeApp = i.getBooleanExtra(SELECTED_AD_FREE_APP, false);
            // 選択されたアプリが広告なしの場合
            if (selectedAdFreeApp) {
                // ブロードキャストレシーバーを登録し、USB通信の受信を待つ
                registerUsbPermissionReceiver();
            }
        }
        setClassName(TAG);
        setContentView(R.layout.purchase_activity);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initActionBar();

        TextView textViewFunctionsTitle = (TextView) findViewById(R.id.textViewFunctionsTitle);
        if ((textViewFunctionsTitle != null)) {
            textViewFunctionsTitle.setText(getString(R.string.ONKStringPurchaseFunctionsTitle));
        }

        TextView textViewWarningMessage = (TextView) findViewById(R.id.textViewWarningMessage);
        if ((textViewWarningMessage != null)) {
            textViewWarningMessage.setText(getString(R.string.ONKStringPurchaseWarning));
        }

        // FUJITSUのみ無料広告を削除
        final boolean isFujitsu = Commons.isFujitsuModel();
        TextView textViewFunctionTitle0 = (TextView) findViewById(R.id.textViewFunctionTitle0);
        if ((textViewFunctionTitle0 != null)) {
            if (isFujitsu) {
                textViewFunctionTitle0.setVisibility(View.GONE);
            } else {
                textViewFunctionTitle0.setVisibility(View.VISIBLE);
                textViewFunctionTitle0.setText(getString(R.string.ONKStringPurchaseFunctionAdTitle));
            }
        }
        TextView textViewFunctionDesc0 = (TextView) findViewById(R.id.textViewFunctionDesc0);
        if ((textViewFunctionDesc0 != null)) {
            if (isFujitsu) {
                textViewFunctionDesc0.setVisibility(View.GONE);
            } else {
                textViewFunctionDesc0.setVisibility(View.VISIBLE);
                textViewFunctionDesc0.setText(getString(R.string.ONKStringPurchaseFunctionAdDisc));
            }
        }

        TextView textViewFunctionTitle1 = (TextView) findViewById(R.id.textViewFunctionTitle1);
        if ((textViewFunctionTitle1 != null)) {
            textViewFunctionTitle1.setText(getString(R.string.ONKStringPurchaseFunctionUsbDriverTitle));
        }
        TextView textViewFunctionDesc1 = (TextView) findViewById(R.id.textViewFunctionDesc1);
        if ((textViewFunctionDesc1 != null)) {
            textViewFunctionDesc1.setText(getString(R.string.ONKStringPurchaseFunctionUsbDriverDesc));
        }

        TextView textViewFunctionTitle11 = (TextView) findViewById(R.id.textViewFunctionTitle11);
        if ((textViewFunctionTitle11 != null)) {
            textViewFunctionTitle11.setText(getString(R.string.ONKStringPurchaseFunctionDspTitle));
        }
        TextView textViewFunctionDesc11 = (TextView) findViewById(R.id.textViewFunctionDesc11);
        if ((textViewFunctionDesc11 != null)) {
            textViewFunctionDesc11.setText(getString(R.string.ONKStringPurchaseFunctionDspDisc));
        }

        TextView textViewFunctionTitle2 = (TextView) findViewById(R.id.textViewFunctionTitle2);
        if ((textViewFunctionTitle2 != null)) {
            textViewFunctionTitle2.setText(getString(R.string.ONKStringPurchaseFunctionUpsamplingTitle));
        }
        TextView textViewFunctionDesc2 = (TextView) findViewById(R.id.textViewFunctionDesc2);
        if ((textViewFunctionDesc2 != null)) {
            textViewFunctionDesc2.setText(getString(R.string.ONKStringPurchaseFunctionUpsamplingDesc));
        }

        TextView textViewFunctionTitle3 = (TextView) findViewById(R.id.textViewFunctionTitle3);
        if ((textViewFunctionTitle3 != null)) {
            textViewFunctionTitle3.setText(getString(R.string.ONKStringPurchaseFunctionDsdRealTimeTitle));
            textViewFunctionTitle3.setVisibility(View.VISIBLE);
        }
        TextView textViewFunctionDesc3 = (TextView) findViewById(R.id.textViewFunctionDesc3);
        if ((textViewFunctionDesc3 != null)) {
            final String formatDscDsd;
            // Casting before dividing keeps the fraction: 1,500,000 Hz gives 1.5 MHz and
            // 2,150,000,000 Hz gives 2150.0. The format string then receives the MHz value first
            // and the core count second.
            float floatClockHz = (float) SystemInfo.getCpuClock();
            float floatClockMHz = floatClockHz / 1000000;	// Hz to MHz
            int coreCount = SystemInfo.getCpuCount();
            formatDscDsd = getString(R.string.ONKStringPurchaseFunctionDsdRealTimeDesc);
            textViewFunctionDesc3.setText(String.format(formatDscDsd, floatClockMHz, coreCount));

            textViewFunctionDesc3.setVisibility(View.VISIBLE);
        }

        LinearLayout layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);
        if ((layoutBottom != null)) {
            // The purchase area at the bottom is hidden once UnlockerService reports the app
            // unlocked.
            if (UnlockerService.isUnlocked() == true) {
                layoutBottom.setVisibility(View.GONE);
            } else {
                layoutBottom.setVisibility(View.VISIBLE);
            }
        }
        Button buttonLearnMore = (Button) findViewById(R.id.button1);
        if ((buttonLearnMore != null)) {
            buttonLearnMore.setVisibility(View.VISIBLE);
            buttonLearnMore.setText(getString(R.string.ONKStringPurchaseGooglePlayLinkButtonTitle));
            buttonLearnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startGooglePlay();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        Intent i = this.getIntent();
        if (i != null) {
            // Repeats the onCreate test so unregisterReceiver runs only when a receiver was
            // registered; Android's unregisterReceiver throws for a receiver that was never
            // registered.
            boolean selectedAdFreeApp = i.getBooleanExtra(SELECTED_AD_FREE_APP, false);
            // 選択されたアプリが広告なしの場合
            if (selectedAdFreeApp) {
                // ブロードキャストレシーバーの登録を解除する
                unRegisterUsbPermissionReceiver();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDownloadTaskPaused(final String title, final String message) {
        boolean showMessage = false;
        // The first call builds the dialog. Later calls replace its title and message only while
        // it is hidden, so a notice that arrives while one is showing is dropped.
        if (mAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    // Does nothing extra; pressing the button just dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            mAlertDialog = builder.create();
            showMessage = true;
        } else if (mAlertDialog.isShowing() == false) {
            mAlertDialog.setTitle(title);
            mAlertDialog.setMessage(message);
            showMessage = true;
        }
        if (showMessage) {
            // Showing is posted to mHandler, created during activity construction with no looper
            // argument, so it runs on that thread even if the callback came from another.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mAlertDialog.show();
                }
            });
        }
    }

    /**
     * ブロードキャストレシーバの登録
     */
    private void registerUsbPermissionReceiver() {
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                // The action is compared ignoring case; other broadcasts, or a null intent or
                // action, are ignored.
                if ((action != null)
                        && action
                        .equalsIgnoreCase("com.obmelio.usbhost.hfplayer.USB_PERMISSION")) {
                    MusicPlayer player = MusicPlayer.getSharedPlayer();
                    if (player == null) {
                        // A missing shared player is treated as an error and thrown, not skipped.
                        throw new NullPointerException("MusicPlayer.getSharedPlayer() return null.");
                    }
                    boolean conn = player.isObmelioDeviceConnected();
                    // If no device is connected, the screen stays open and waits for a later
                    // broadcast.
                    if (conn) {
                        PurchaseActivity.this.setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        };
        // Registers for the same action that onReceive checks.
        IntentFilter intentFilter = new IntentFilter(
                "com.obmelio.usbhost.hfplayer.USB_PERMISSION");
        this.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * ブロードキャストレシーバの登録を解除する
     */
    private void unRegisterUsbPermissionReceiver() {
        this.unregisterReceiver(mReceiver);
        // Clearing the field drops the reference once the receiver is unregistered.
        mReceiver = null;
    }

    private void startGooglePlay() {
        String url = "market://details?id=com.obmelio.jp.hfplayer_unlocker";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // The request code routes the return from the store to onActivityResult; if no app can
            // open the market URI, a short toast appears instead.
            startActivityForResult(intent, REQUEST_CODE_GOOGLE_PLAY_UN_LOCKER);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.ONKMessageCannotStartApplication,
                    Toast.LENGTH_SHORT).show();
        }
    }

}
