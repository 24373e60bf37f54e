/*
 * Shows the store login form: member id, password, a save-account checkbox, a store spinner and a
 * sign-up button. A fresh, non-Japanese creation binds LocalObmelioMusicService, and the
 * connection callback stores the service that doLogin later asks for an AsyncLoginTask. The login
 * button checks both fields, then doLogin turns the spinner position into a shop id through
 * mShopIdList and runs the task. On success the token and secret are cached on DownloaderActivity,
 * and saved only if the box is checked. The fragment-change callback then switches to list mode,
 * so setmFragmentChange must be called first because that callback is used without a null check.
 */
package com.obmelio.ru.musicplayer.downloader.onkyomusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.Commons;

import java.util.Arrays;
import java.util.List;

import uk.co.braratra.android.sdk.api.request.login.SDILoginUserRequest;

public class LoginFragment extends Fragment {

    /**
     * Set through setmFragmentChange and read only in the login success branch, to move to the
     * list screen.
     */
    IObmelioMusicDownloaderFragmentChange mFragmentChange = null;
    /**
     * Filled in by onServiceConnected; doLogin calls createLoginTask on it, so login depends on
     * the binding having connected first.
     */
    LocalObmelioMusicService mLocalService = null;
    /**
     * Shop id of the latest login attempt, written before the task starts and read in its
     * callback, so cached and saved auth use the store chosen when the button was pressed.
     */
    String mShopId = null;
    EditText mMemberIdEdit = null;
    EditText mPasswordEdit = null;
    CheckBox mSaveAccountCheckBox = null;
    Spinner mChooseStoreSpinner = null;
    /**
     * Becomes true on the first spinner selection event and stays true.
     */
    boolean mCreateChooseSpinner = false;
    /**
     * Store-choice dialog created in onViewCreated and dismissed and cleared in onDestroy.
     */
    AlertDialog mChooseDialog = null;
    /**
     * True once bindService reports success or the service connects; cleared only after an actual
     * unbind.
     */
    private boolean mIsBound = false;

    /**
     * Index order must match the spinner adapter and the dialog items (GB, DE, US), so spinner
     * position 1 yields "1762".
     */
    List<String> mShopIdList = Arrays.asList("1763", "1762", "1753");

    public void setmFragmentChange(IObmelioMusicDownloaderFragmentChange fragmentChange) {
        this.mFragmentChange = fragmentChange;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getActivity can be null here, so the soft input mode is only set when an activity is
        // present.
        Activity act = this.getActivity();
        if (act != null) {
            act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds only on a fresh creation; a recreated instance (savedInstanceState not null) does
        // not bind again.
        if (Commons.isJapanese() == false && savedInstanceState == null) {
            doBindService();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_obmelio_music_login, container, false);
        initLayout(v);
        return v;
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the fragment goes away so its window does not outlive the
        // fragment.
        if (mChooseDialog != null) {
            mChooseDialog.dismiss();
            mChooseDialog = null;
        }
        doUnbindService();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity fActivity = getActivity();
        // The toolbar is only updated when hosted by DownloaderActivity; other hosts keep their
        // own title.
        if (fActivity instanceof DownloaderActivity) {
            DownloaderActivity activity = ((DownloaderActivity) fActivity);
            activity.setToolbarText(getString(R.string.ONKTitleLogin), "");
            activity.setLogoutMenuIconVisible(false);
        }
        // Built only when no dialog exists for this instance, so recreating the view of the same
        // fragment does not ask again.
        if (mChooseDialog == null) {
            String[] items = new String[3];
            items[0] = getString(R.string.ONKListMessageGB);
            items[1] = getString(R.string.ONKListMessageDE);
            items[2] = getString(R.string.ONKListMessageUS);

            mChooseDialog = new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.ONKMessageChooseStore))
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog's item index equals the spinner position, because both
                            // lists have the same order; choosing the second entry selects the DE
                            // store.
                            mChooseStoreSpinner.setSelection(which);
                        }
                    })
                    .show();
            // With both cancel paths off, the dialog closes only when the user picks a store.
            mChooseDialog.setCancelable(false);
            mChooseDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void initLayout(View v) {
        mMemberIdEdit = (EditText) v.findViewById(R.id.appAccountInput_editText_address);
        // Focus starts on the member id field, which, together with the visible soft input mode,
        // opens the keyboard there.
        mMemberIdEdit.requestFocus();
        mPasswordEdit = (EditText) v.findViewById(R.id.appAccountInput_editText_password);
        mSaveAccountCheckBox = (CheckBox) v.findViewById(R.id.appAccountInput_checkBox_saveAccount);
        // The save-account box always starts unchecked, whatever was chosen earlier.
        mSaveAccountCheckBox.setChecked(false);
        mChooseStoreSpinner = (Spinner) v.findViewById(R.id.appAccountInput_spinner_chooseStore);
        mChooseStoreSpinner.setOnItemSelectedListener(onChooseStoreItemSelectedListener);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), R.layout.spinner_custom_choose_item);
        // android標準でドロップダウン用のレイアウトを指定できるので利用
        adapter.setDropDownViewResource(R.layout.spinner_custom_choose_ddmenu);
        // The spinner entries are added in the same order as mShopIdList and the dialog items.
        adapter.add(getString(R.string.ONKListMessageGB));
        adapter.add(getString(R.string.ONKListMessageDE));
        adapter.add(getString(R.string.ONKListMessageUS));

        mChooseStoreSpinner.setAdapter(adapter);

        Button loginButton = (Button) v.findViewById(R.id.appAccountInput_button_login);
        loginButton.setOnClickListener(loginButtonClickListener);
        Button entryButton = (Button) v.findViewById(R.id.appAccountInput_button_entry);
        entryButton.setOnClickListener(mEntryButtonClickListener);
    }

    AdapterView.OnItemSelectedListener onChooseStoreItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        // Only records that a selection has happened; the chosen position is read later, when a
        // button is pressed.
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (mCreateChooseSpinner == false) {
                mCreateChooseSpinner = true;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Opens the sign-up page for the selected store in an external viewer, using the country code
     * formatted into the sign-up URL resource.
     */
    private View.OnClickListener mEntryButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Context c = getActivity();
            if (c != null) {
                int shopIdPosition = mChooseStoreSpinner.getSelectedItemPosition();
                String shopId = mShopIdList.get(shopIdPosition);

                // GB is the fallback, so position 0 ("1763") and any unmatched id give GB.
                String countryCode = "GB";
                if (shopId.equals("1762")) {
                    countryCode = "DE";
                } else if (shopId.equals("1753")) {
                    countryCode = "US";
                }

                Uri uri = Uri.parse(String.format(getString(R.string.ONKMessageSignUpUrl), countryCode));
                // When no app can handle the view intent, a short toast is shown instead of
                // letting the exception escape.
                try {
                    c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(c, R.string.ONKMessageCannotStartApplication, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Hides the keyboard, then checks the member id and the password in that order, stopping at
     * the first problem.
     */
    private View.OnClickListener loginButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            hideInputFormWindow(getActivity());
            if (mMemberIdEdit.getText() != null) {
                String memberId = mMemberIdEdit.getText().toString();
                // An empty field and a whitespace-only field get different messages: "" fails
                // isEmpty, while "  " passes isEmpty but fails the trim check.
                if (memberId.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.ONKTitleInputError));
                    builder.setMessage(getString(R.string.ONKMessageEmailNotEntered));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    return;
                } else if (memberId.trim().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.ONKTitleInputError));
                    builder.setMessage(getString(R.string.ONKMessageEmailBlank));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    return;
                }

                if (mPasswordEdit.getText() != null) {
                    String password = mPasswordEdit.getText().toString();
                    if (password.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.ONKTitleInputError));
                        builder.setMessage(getString(R.string.ONKMessagePasswordNotEntered));
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                        return;
                    } else if (password.trim().isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.ONKTitleInputError));
                        builder.setMessage(getString(R.string.ONKMessagePasswordBlank));
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                        return;
                    }

                    // Reached only when both fields hold at least one non-space character.
                    doLogin(memberId, password);
                }
            }
        }
    };

    /**
     * Resolves the shop id from the spinner, asks the bound service for a login task and sets a
     * callback that handles success, wrong credentials and any other result.
     */
    void doLogin(final String memberID, final String password) {

        int position = mChooseStoreSpinner.getSelectedItemPosition();
        // With the adapter built in initLayout, the position is 0 to 2, which matches the three
        // ids.
        mShopId = mShopIdList.get(position);

        AsyncLoginTask task = mLocalService.createLoginTask(getActivity(), memberID, password, mShopId);

        task.setOnCallBack(new AsyncLoginTask.CallBackTask() {
            @Override
            public void CallBack(SDILoginUserRequest.Result result) {
                super.CallBack(result);

                // A null result and any result code other than SUCCESS or
                // FAILURE_INVALID_CREDENTIALS fall through to the connection-problem dialog.
                if (result != null && result.getResultCode() == SDILoginUserRequest.ResultCode.SUCCESS) {
                    String token = result.getAuthorisedAccessToken().getToken();
                    String secret = result.getAuthorisedAccessToken().getSecret();
                    // The task can finish after the fragment has left its activity, in which case
                    // nothing is cached and the screen is not changed.
                    DownloaderActivity activity = ((DownloaderActivity)getActivity());
                    if (activity == null) {
                        return;
                    }
                    activity.cacheAuthInfo(token, secret, mShopId);
                    // Saving credentials also turns on auto-login, so both happen only when the
                    // box was checked at completion time.
                    if (mSaveAccountCheckBox.isChecked() == true) {
                        activity.saveAuthInfo(mMemberIdEdit.getText().toString(),
                                mPasswordEdit.getText().toString(), mShopId);
                        SettingManager.getSharedManager().setOMDDownloadAutoLogin(true);
                    }

                    // The screen switch happens before the fields are cleared, and the clear only
                    // touches views that still exist.
                    mFragmentChange.changeFragment(IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LIST);
                    clearEditText();
                } else if (result != null && result.getResultCode() == SDILoginUserRequest.ResultCode.FAILURE_INVALID_CREDENTIALS){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.ONKTitleSorry));
                    builder.setMessage(getString(R.string.ONKMessageIncorrect));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.ONKTitleConnectionProblem));
                    builder.setMessage(getString(R.string.ONKMessageNetworkErrorOccyrred));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
            }
        });
        task.execute();
    }

    /**
     * Resets the form to its initial state: empty fields, unchecked box and the first store (GB)
     * in the spinner.
     */
    private void clearEditText() {
        if (mMemberIdEdit != null) {
            mMemberIdEdit.setText("");
        }
        if (mPasswordEdit != null) {
            mPasswordEdit.setText("");
        }
        if (mSaveAccountCheckBox != null) {
            mSaveAccountCheckBox.setChecked(false);
        }
        if (mChooseStoreSpinner != null) {
            mChooseStoreSpinner.setSelection(0);
        }
    }

    /**
     * Uses the currently focused view's window token, because hideSoftInputFromWindow needs a
     * token from the window that holds the keyboard.
     */
    private void hideInputFormWindow(Activity activity) {
        if (activity == null) {
            return;
        }

        InputMethodManager im = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        // フォーカス中のViewがない場合はキーボードを閉じる必要がない
        if (null != v) {
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
            im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void doBindService() {
        Activity act = getActivity();
        if (act != null) {
            // BIND_AUTO_CREATE starts the service if it is not running; the return value records
            // whether the bind request was accepted.
            mIsBound = act.bindService(new Intent(act, LocalObmelioMusicService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void doUnbindService() {
        // mIsBound is set when bindService succeeds, so a destroy before connect still unbinds.
        // The flag stays set when there is no activity.
        if (mIsBound) {
            Activity act = getActivity();
            if (act != null) {
                act.unbindService(mConnection);
                mIsBound = false;
            }
        }
    }

    /**
     * Receives the bound service; disconnection leaves mLocalService as it was.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder comes from LocalObmelioMusicService in the same process.
            mLocalService = ((LocalObmelioMusicService.LocalBinder)service).getService();
            mIsBound = true;
        }
        public void onServiceDisconnected(ComponentName className) {
        }
    };
}
