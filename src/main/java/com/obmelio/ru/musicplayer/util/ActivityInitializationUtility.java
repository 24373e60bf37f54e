/*
 * Runs the startup work an activity must wait on. On create it registers a listener with the
 * application. On resume it either shows a spinner for a synchronization the application already
 * started, or, when auto-sync is on, starts one in the background. When the application reports HD
 * library status -1, an error fragment is shown, and its OK button rebuilds the database through
 * synchronizeContentsAsync and shows the same spinner. Rebuild completion, the application's sync
 * callback and the spinner's background button all go through onCompletedSynchronizeContents,
 * which closes the spinner after a delay and tells the optional listener. The application's
 * init-execution flag is shared state that is read and written here to judge whether work is still
 * running.
 */
package com.obmelio.ru.musicplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.app.SettingManager;

import java.util.Set;

import unnamed.nolog;

/**
 * Activityライフサイクルに応じたViewの基本処理を行うヘルパークラス。
 *
 * Activityのライフサイクルに応じた処理を内部で処理し、各メソッドのイベントを
 * Callback経由でCaller側のUI処理に依頼するというデザインパターンです。
 */
public class ActivityInitializationUtility extends AbsActivityUIUtility {
    private static final String TAG = "ActivityInitializationUtility";

    /**
     * Milliseconds the spinner stays up after completion before dismissProgressDialog(true) closes
     * it, that is 1.5 s.
     */
    private static int PROGRESS_DIALOG_DISMISSED_DELAY_TIME = 1500;

    private Activity mTargetActivity;
    private MusicPlayerApplication mApplication = null;
    /**
     * Last Obmelio library status reported by the application; it starts true so resume handling
     * runs until a false report arrives.
     */
    private boolean mLibraryInitStatus = true;
    /**
     * Last HD library status reported by the application; -1 marks a failed init and makes
     * onActivityResumed return at once.
     */
    private int mHDLibraryInitStatus = 0;

    /**
     * Non-null only while a rebuild started here is pending; it blocks a second rebuild and is
     * reset to null on the handler's thread after the callback.
     */
    private AsyncOperation mRebuildDBAsyncOperation;
    /**
     * The application's synchronization operation, taken on resume or from the listener; the
     * Cancel button cancels it only when no rebuild is pending.
     */
    private AsyncOperation mInitializeHDLibraryOperation = null;

    /**
     * Set once the error dialog is created or reattached, so this helper never adds it twice.
     */
    private DialogFragment mHDLibraryInitErrorDialogFragment = null;
    private ProgressDialog mProgressDialog;
    /**
     * Set by the background button; afterwards resume and the error dialog's OK no longer show the
     * spinner, and a finished application sync shows a toast.
     */
    private boolean mIsBackground = false;
    /**
     * Once assigned it is never cleared, so auto-sync starts at most once per helper.
     */
    private AsyncOperation mSynchronizeContents = null;
    private IOnCompleteAppInitializeListener mListener;

    protected ActivityInitializationUtility(@NonNull Activity activity) {
        this(activity, null);
    }

    /**
     * The listener may be null, and then completion is not reported; a null activity throws
     * IllegalArgumentException despite the annotation.
     */
    protected ActivityInitializationUtility(@NonNull Activity activity, IOnCompleteAppInitializeListener listener) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity object is null.");
        }
        mTargetActivity = activity;
        mListener = listener;
    }

    /**
     * Acts only when the dialog exists and is showing; the field keeps its reference afterwards.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog == null) {
            return;
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            mProgressDialog.dismiss();
        }
    }

    /**
     * With isFinished true the close is posted to the main looper after the delay, so it runs on
     * the UI thread; otherwise the dialog closes at once on the calling thread.
     */
    private void dismissProgressDialog(boolean isFinished) {
        if (isFinished) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            }, PROGRESS_DIALOG_DISMISSED_DELAY_TIME);
        } else {
            dismissProgressDialog();
        }
    }

    /**
     * データベースを再構築します。
     */
    private void execRebuildDatabase() {
        // Returns early while a rebuild is pending, so repeated OK taps start only one.
        if (mRebuildDBAsyncOperation != null) {
            return;
        }
        final SettingManager m = SettingManager.getSharedManager();
        final Set<String> paths = m.getMusicDirectoryPath();
        nolog.isLoggingEnabled();
        // Flag value 1 makes isCompletedApplicationAsyncOperation report the work as running.
        mApplication.setHDLibraryInitExecution(1);
        // The second argument is true here and false in the background sync. The callback ignores
        // both finished and aborted.
        mRebuildDBAsyncOperation = HDLibrary.getSharedLibrary().synchronizeContentsAsync(paths.toArray(new String[0]), true, new IHDLibraryExecuteCallback() {

            // A no-argument Handler binds to the looper of the thread that builds this callback,
            // which is the thread calling execRebuildDatabase, so the post below returns there.
            private final Handler mhandler = new Handler();

            @Override
            public void callback(boolean finished, int aborted) {
                nolog.isLoggingEnabled();
                // Records the work as done (2) with result 0, whether the rebuild finished or was
                // cancelled.
                mApplication.setHDLibraryInitExecution(2);
                mApplication.setHDLibraryInitResult(0);
                mhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Captured before completion handling, so the toast appears only when no
                        // spinner was on screen.
                        boolean wasShowing = (mProgressDialog != null) && mProgressDialog.isShowing();
                        onCompletedSynchronizeContents();
                        showSynchronizeFinishInBackGroundToast(wasShowing);
                        // Cleared last, because showSynchronizeFinishInBackGroundToast reads this
                        // operation's state and does nothing when it is null.
                        mRebuildDBAsyncOperation = null;
                    }
                });
            }
        });
    }

    /**
     * コンテンツ同期をバックグランドで実行します。
     */
    private void execSyncronizedContentsInBackground() {
        nolog.isLoggingEnabled();
        final SettingManager m = SettingManager.getSharedManager();
        final Set<String> paths = m.getMusicDirectoryPath();
        // No callback is passed, so completion of this sync is never reported through this helper.
        mSynchronizeContents = HDLibrary.getSharedLibrary().synchronizeContentsAsync(
                paths.toArray(new String[0]), false, null);
    }

    /**
     * 自動同期設定の取得を行います。
     *
     * @return 自動同期設定。
     */
    private boolean isAutoSync() {
        // Returns false when there is no shared SettingManager.
        boolean state = false;
        SettingManager m = SettingManager.getSharedManager();
        if (m != null) {
            state = m.getSyncroAuto();
        }
        return state;
    }

    /**
     * Flag values 0 and 2 count as complete; 1 or any other value counts as still running.
     */
    private boolean isCompletedApplicationAsyncOperation() {
        boolean isCompleted = false;
        switch (mApplication.getHDLibraryInitExecution()) {
            case 0:
            case 2:
                isCompleted = true;
                break;
        }
        return isCompleted;
    }

    /**
     * True when no rebuild is held; otherwise only the Finished and FinishedByCancellation states
     * count as complete.
     */
    private boolean isCompletedRebuildDBAsyncOperation() {
        boolean isCompleted = true;
        if (mRebuildDBAsyncOperation != null) {
            int state = mRebuildDBAsyncOperation.getState();
            isCompleted = (state == AsyncOperation.Finished) || (state == AsyncOperation.FinishedByCancellation);
        }
        return isCompleted;
    }

    private boolean isShowingProgressDialog() {
        boolean isShowing = false;
        if (mProgressDialog == null) {
            return isShowing;
        }
        isShowing = mProgressDialog.isShowing();
        return isShowing;
    }

    /**
     * Can run more than once for one sync, for example from the background button and again when
     * the work ends, so the listener may be called twice.
     */
    private synchronized void onCompletedSynchronizeContents() {
        nolog.isLoggingEnabled();
        dismissProgressDialog(true);
        if (mListener != null) {
            mListener.onComplete();
        }
    }

    /**
     * With allowStateLoss true the fragment is added through commitAllowingStateLoss, which does
     * not throw after the activity state is saved; with false it is shown and pending transactions
     * are run immediately.
     */
    private void showHDLibraryInitErrorDialog(boolean allowStateLoss) {
        dismissProgressDialog();
        if (mHDLibraryInitErrorDialogFragment != null) {
            return;
        }
        FragmentManager fragmentManager = mTargetActivity.getFragmentManager();
        // "dialog" is the tag used both for this lookup and for adding the new fragment below.
        Fragment restored = (fragmentManager != null) ? fragmentManager.findFragmentByTag("dialog") : null;
        if (restored instanceof HDLibraryInitErrorDialogFragment) {
            // The dialog restored with a recreated activity is reused, and answers to this helper.
            mHDLibraryInitErrorDialogFragment = (DialogFragment) restored;
            ((HDLibraryInitErrorDialogFragment) restored).mUtility = this;
            return;
        }
        // Linked to this helper before it is attached, so its OK button can call back here.
        mHDLibraryInitErrorDialogFragment = new HDLibraryInitErrorDialogFragment(R.string.ONKDialogConfirmStartedBrokenDBTitle, R.string.ONKDialogConfirmStartedBrokenDBMessage);
        ((HDLibraryInitErrorDialogFragment) mHDLibraryInitErrorDialogFragment).mUtility = this;
        if (fragmentManager == null) {
            return;
        }
        if (allowStateLoss) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(mHDLibraryInitErrorDialogFragment, "dialog");
            transaction.commitAllowingStateLoss();
        } else {
            mHDLibraryInitErrorDialogFragment.show(fragmentManager, "dialog");
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * 同期中のプログレスダイアログを表示します。
     */
    private void showProgressDialog() {
        nolog.isLoggingEnabled();
        // Returns early when a spinner is already up, so repeated resumes do not stack dialogs.
        if (isShowingProgressDialog()) {
            return;
        }
        // A pending rebuild takes priority. Otherwise flag value 1 is needed, and for 1 the inner
        // completion check always fails, so the spinner starts.
        if (mRebuildDBAsyncOperation != null) {
            if (! isCompletedRebuildDBAsyncOperation()) {
                startProgressDialog();
            }
        } else if (mApplication.getHDLibraryInitExecution() == 1) {
            if (! isCompletedApplicationAsyncOperation()) {
                startProgressDialog();
            }
        }
    }

    /**
     * Shows the application's toast only when the rebuild finished normally, not by cancellation,
     * and no spinner was on screen.
     */
    private void showSynchronizeFinishInBackGroundToast(boolean wasShowing) {
        if (mRebuildDBAsyncOperation != null) {
            nolog.isLoggingEnabled();
            if (mRebuildDBAsyncOperation.getState() == AsyncOperation.Finished) {
                if (!wasShowing) {
                    mApplication.showSynchronizeFinishInBackGroundToast();
                }
            }
        }
    }

    /**
     * Builds a non-cancelable spinner with Cancel and background buttons, and keeps it in
     * mProgressDialog so the other methods can close it.
     */
    private void startProgressDialog() {
        nolog.isLoggingEnabled();
        if (mTargetActivity == null) {
            nolog.isLoggingEnabled();
            return;
        }
        ProgressDialog dialog = new ProgressDialog(mTargetActivity);
        dialog.setTitle(R.string.ONKSynchronizeContentsTitle);
        dialog.setMessage(mTargetActivity.getString(R.string.ONKSynchronizeContentsMessage));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                nolog.isLoggingEnabled();
                switch (which) {
                    // Reports completion now, which schedules the close and notifies the listener,
                    // then sets the flag that later shows the toast and suppresses the spinner.
                    case DialogInterface.BUTTON_NEUTRAL:
                        onCompletedSynchronizeContents();
                        mIsBackground = true;
                        break;
                    // A pending rebuild is cancelled in preference to the application's operation.
                    case DialogInterface.BUTTON_NEGATIVE:
                        // キャンセル ボタン
                        if (mRebuildDBAsyncOperation != null) {
                            mRebuildDBAsyncOperation.cancel();
                        } else if (mInitializeHDLibraryOperation != null) {
                            mInitializeHDLibraryOperation.cancel();
                        }
                        break;
                }
            }
        };
        String cancel = mTargetActivity.getString(R.string.ONKDialogCancelButtonTitle);
        String bg = mTargetActivity.getString(R.string.ONKDialogSyncBgButtonTitle);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, listener);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, bg, listener);
        dialog.show();
        mProgressDialog = dialog;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        nolog.isLoggingEnabled();
        // mApplication is assigned only here, and every method that reads it relies on this having
        // run first.
        mApplication = ((MusicPlayerApplication) activity.getApplication());
        mApplication.setOnApplicationInitializedListener(mApplicationInitializedListener);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        nolog.isLoggingEnabled();

        // プログレスダイアログを表示している場合は閉じる。
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            mProgressDialog.dismiss();
        }
        // Unregisters the listener, so the application stops calling into this helper after
        // destroy.
        mApplication.setOnApplicationInitializedListener(null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        nolog.isLoggingEnabled();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        nolog.isLoggingEnabled();
        // Returns when either library reported failure; HD library failure is handled through the
        // error dialog instead.
        if ((mLibraryInitStatus == false) || (mHDLibraryInitStatus == -1)) {
            return;
        }
        if (mApplication.getSynchronizedContentsExecuted() == true) {
            nolog.isLoggingEnabled();
            // Stored so the Cancel button can cancel the application's sync.
            mInitializeHDLibraryOperation = mApplication.getSynchronizedContentsOperation();
            // Nothing is shown when the flag says the work is done, and after the background
            // button the spinner is not shown again.
            if (isCompletedApplicationAsyncOperation()) {
                ;
            } else if (!mIsBackground) {
                showProgressDialog();
            }
        } else {
            nolog.isLoggingEnabled();
            // Auto-sync starts only when the application has not run a sync and none was started
            // here.
            if (isAutoSync() && mSynchronizeContents == null) {
                execSyncronizedContentsInBackground();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        nolog.isLoggingEnabled();
    }

    private MusicPlayerApplication.OnApplicationInitializedListener mApplicationInitializedListener = new MusicPlayerApplication.OnApplicationInitializedListener() {
        @Override
        public void onCallbackSyncronizedContents(MusicPlayerApplication application, @NonNull AsyncOperation operation) {
            nolog.isLoggingEnabled();
            // Stored for Cancel before completion is reported; the toast follows only if the user
            // had sent the spinner to the background.
            mInitializeHDLibraryOperation = operation;
            onCompletedSynchronizeContents();
            if (mApplication.getSynchronizedContentsExecuted() == true && mIsBackground) {
                mApplication.showSynchronizeFinishInBackGroundToast();
            }
        }

        @Override
        public void onInitializedHDLibraryStatus(MusicPlayerApplication application, int status) {
            nolog.isLoggingEnabled();
            // -1 both shows the error dialog and blocks later resume handling.
            mHDLibraryInitStatus = status;
            if (status == -1) {
                showHDLibraryInitErrorDialog(true);
            }
        }

        @Override
        public void onInitializedObmelioLibraryStatus(MusicPlayerApplication application, boolean status) {
            nolog.isLoggingEnabled();
            mLibraryInitStatus = status;
        }
    };

    /**
     * The no-argument constructor lets the framework recreate the fragment, with the arguments
     * carrying the resource ids; mUtility is set by showHDLibraryInitErrorDialog.
     */
    public static class HDLibraryInitErrorDialogFragment extends DialogFragment {
        private ActivityInitializationUtility mUtility;

        public HDLibraryInitErrorDialogFragment() {
        }

        public HDLibraryInitErrorDialogFragment(int titleResId, int messageResId) {
            Bundle args = new Bundle();
            args.putInt("title", titleResId);
            args.putInt("message", messageResId);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Title and message are read from the arguments, so they survive recreation.
            int titleResId = getArguments().getInt("title");
            int messageResId = getArguments().getInt("message");
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert).setTitle(titleResId)
                    .setMessage(messageResId).setCancelable(false).setPositiveButton(
                            R.string.ONKDialogConfirmStartedBrokenDBOKButtonTitle, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts the rebuild, then shows the spinner unless background
                                    // was chosen earlier; showProgressDialog shows it only while
                                    // the rebuild is still pending.
                                    mUtility.execRebuildDatabase();
                                    if (!mUtility.mIsBackground) {
                                        mUtility.showProgressDialog();
                                    }
                                }
                            }).create();
            dialog.setCanceledOnTouchOutside(false);
            // With setCancelable(false) on the fragment, back presses do not close it, so the user
            // can leave only through OK.
            setCancelable(false);
            return dialog;
        }
    }

    /**
     * Called from onCompletedSynchronizeContents, possibly more than once for one sync.
     */
    public interface IOnCompleteAppInitializeListener {
        void onComplete();
    }
}
