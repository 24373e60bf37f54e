/*
 * Headphone model selection screen of the setup wizard. onCreateView builds a selectable list and
 * adds it into the layout. Tapping a row enables the OK button and applies that row's id as the
 * headphone type to the shared player at once. Pressing OK saves the checked row's id in
 * SettingManager and then notifies the host through the base class. Both listeners use fields that
 * onCreateView sets, so they depend on it having run first.
 */
package com.obmelio.ru.musicplayer.setupwizard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.preference.HeadphoneListPreference;

/**
 * ヘットホン機種選択画面のFragmentです。
 *
 */
public class HeadphoneFragment extends AbsSetupWizardFragment implements View.OnClickListener {

    private static final String TAG = "HeadphoneFragment";

    private SettingManager mSharedSettingManager;
    /**
     * Created in code rather than inflated; its item ids are the values given to the player and to
     * the settings.
     */
    private HeadphoneListPreference.SelectHeadphoneListView mContentListView;
    /**
     * Stays null if the layout has no such button, which both the tap handler and onCreateView
     * check.
     */
    private Button mButtonOk;

    /**
     * ListViewがタップされた時の処理
     */
    private AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            debugLog( TAG, "onItemClick", "PositiveButton [" + mButtonOk + "]");
            // The tap is applied only when the OK button exists, so the selection and the button's
            // enabled state stay in step.
            if (mButtonOk != null) {
                mButtonOk.setEnabled(true);
                // The long item id is narrowed to int and used directly as the headphone type
                // value.
                int value = (int) mContentListView.getItemIdAtPosition(position);
                MusicPlayer.getSharedPlayer().setHeadphoneType(value);
            }
        }
    };

    /**
     * Buttonがクリックされた時の処理
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Uses the list's checked row, not the last tapped one, and saves its int id as the
        // headphone identifier before handing control to the host.
        int position = mContentListView.getCheckedItemPosition();
        mSharedSettingManager.setHeadphoneIdentifer((int) mContentListView.getItemIdAtPosition(position));
        //次画面へ
        super.onClickOKButton();
    }

    /**
     * Fragmentが生成されるときに呼び出すメソッド
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     *
     * @return View
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Inflated without a parent; the list is added into its container afterwards.
        View rootView = inflater.inflate(R.layout.fragment_select_headphone, null);

        mSharedSettingManager = SettingManager.getSharedManager();

        //選択ヘッドフォンリストの生成
        mContentListView = new HeadphoneListPreference.SelectHeadphoneListView( getActivity() );
        mContentListView.setOnItemClickListener(mOnItemClickListener);

        // The list is attached only if the layout contains the container.
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_headphone_list);
        if ( mainLayout != null ) {
            mainLayout.addView(mContentListView);
        }

        mButtonOk = (Button) rootView.findViewById(R.id.button_select_headphone_ok);
        if ( mButtonOk != null ) {
            mButtonOk.setOnClickListener(this);
        }

        debugLog( TAG,"onCreateView()", "view [" + rootView + "]");

        return rootView;
    }
}
