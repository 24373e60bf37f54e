/*
 * Runs the face selection pager: it scales the page images while the user swipes and tracks the
 * selected page. On OK it stores the matching face type in shared preferences, then relaunches
 * PlayerSwitcherActivity. It binds to the player service in onCreate so that, when OK is pressed,
 * it can ask whether the current queue is empty; it unbinds in onDestroy. onCreate must run before
 * onViewCreated, because onViewCreated reads mPref and needs the arguments set by newInstance.
 */
package com.obmelio.ru.musicplayer.player.dap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;

import unnamed.nolog;

public class SelectPlayerFragment extends Fragment
        implements View.OnClickListener, ViewPager.OnPageChangeListener, ServiceConnection {

    private static final String TAG = "SelectPlayerFragment";

    private static final String PARAM_FIRST_POSITION = "SelectPlayerFragment.PARAM_FIRST_POSITION";
    private ViewPager mViewPager;
    /**
     * -1 means no page is known yet, and onClick then ignores every click. It is set from the
     * first-position argument and from onPageSelected.
     */
    private int mSelectedPagePosition = -1;
    /**
     * True until the first scroll callback reported at the last child position has been handled.
     */
    private boolean mInitFlg = true;
    private PlayerSwitcherAdapter mAdapter;

    private TextView mSelectedPlayerText;

    /*
     * 再生操作用のサービスコネクション
     */
    private boolean mIsBound = false;
    /**
     * Set only in onServiceConnected, so it stays null until the service connection is delivered.
     */
    private IPlaylistPlayer mPlaylistPlayer = null;

    /**
     * Implemented by the pager's page fragments; both methods take the scroll offset from 0 to 1.
     */
    public interface ChangeImageViewScale {
        void changeImageViewScaleDown(float positionOffset);
        void changeImageViewScaleUp(float positionOffset);
    }

    private SharedPreferences mPref;

    public static SelectPlayerFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(PARAM_FIRST_POSITION, position);

        SelectPlayerFragment fragment = new SelectPlayerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * commit writes synchronously and returns whether the write succeeded, which decides whether
     * the switcher is relaunched.
     */
    private boolean onCommit(int faceType) {
        return mPref.edit()
                .putInt(PlayerSwitcherActivity.FACE_TYPE_PREF_KEY, faceType)
                .commit();
    }

    @Override
    public void onClick(View view) {
        if (mSelectedPagePosition == -1) {
            return;
        }

        // Stays false for Cancel and for unknown positions, which leads to the plain finish at the
        // end.
        boolean ret = false;
        switch (view.getId()) {
            case R.id.btn_cancel:
                getActivity().finish();
                break;
            case R.id.btn_ok:
                switch (mSelectedPagePosition) {
                    case SelectPlayerActivity.SELECT_PLAYER_POSITION_DEFALUT_FACE:
                        ret = onCommit(PlayerSwitcherActivity.DEFALUT_FACE);
                        break;
                    case SelectPlayerActivity.SELECT_PLAYER_POSITION_ART_WORK_FACE:
                        ret = onCommit(PlayerSwitcherActivity.ART_WORK_FACE);
                        break;
                    default:
                        break;
                }
                break;
        }

        if (ret) {
            // ACTION_VIEW is kept only when the service is bound, the player is known and its
            // queue has items. In any other case PlayerSwitcherActivity is told to close.
            String action = Intent.ACTION_VIEW;
            if (mIsBound && mPlaylistPlayer != null) {
                if (mPlaylistPlayer.isCurrentQueueEmpty()) {
                    nolog.log();
                    action = PlayerSwitcherActivity.ACTION_CLOSE;
                }
            } else {
                action = PlayerSwitcherActivity.ACTION_CLOSE;
            }

            Intent intent = new Intent(getActivity(), PlayerSwitcherActivity.class);
            // The original extras are forwarded; with ACTION_VIEW the switcher reads the face type
            // just committed and opens that player.
            intent.setAction(action).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtras(getActivity().getIntent());
            startActivity(intent);
            getActivity().finish();
        } else {
            nolog.log();
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPref = getActivity().getSharedPreferences(
                PlayerSwitcherActivity.PLAYER_DAP_PREFRENCE_NAME,
                Context.MODE_PRIVATE);

        // The result sets mIsBound at once, while mPlaylistPlayer only arrives later in
        // onServiceConnected.
        mIsBound = BindServiceUtil.bindToService(this.getContext(), this);
        mSelectedPagePosition = getArguments().getInt(PARAM_FIRST_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_player_select_dap, container, false);

        // Looked up in the activity's views rather than the inflated layout, so it may be null;
        // refreshSelectedPlayerText checks for that.
        mSelectedPlayerText = (TextView) getActivity().findViewById(R.id.text_view_select_player_message);

        return fragmentLayout;
    }

    @Override
    public void onDestroy() {
        if (mIsBound) {
            BindServiceUtil.unbindFromService(getContext(), this);
            mIsBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // NOP
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Both are assigned in onViewCreated; until then nothing is scaled.
        if (null == mAdapter || null == mViewPager) {
            return;
        }

        //In initial state. select last item.
        int childCount = mViewPager.getChildCount();
        // On the first callback at the last child index, the last page is drawn fully enlarged and
        // the one before it fully shrunk and darkened. With two children that means page 1 is
        // scaled up and page 0 down.
        if (mInitFlg && position == (childCount - 1)) {
            //ignore first onPageScrolled.
            mInitFlg = false;
            final int ACTIVE_IMAGE_FRAGMENT_NUM = childCount - 1;
            final int INACTIVE_IMAGE_FRAGMENT_NUM = ACTIVE_IMAGE_FRAGMENT_NUM - 1;
            Fragment fragment = (Fragment) mAdapter.instantiateItem(mViewPager, ACTIVE_IMAGE_FRAGMENT_NUM);
            ((ChangeImageViewScale) fragment).changeImageViewScaleUp(1.0f);

            if (ACTIVE_IMAGE_FRAGMENT_NUM > 0) {
                fragment = (Fragment) mAdapter.instantiateItem(mViewPager, INACTIVE_IMAGE_FRAGMENT_NUM);
                ((ChangeImageViewScale) fragment).changeImageViewScaleDown(1.0f);
            }
            return;
        }

        // During a swipe the page at position shrinks and darkens by positionOffset while the next
        // page grows. For position 0 at offset 0.3, page 0 gets a scale of about 0.90 with alpha
        // 46, and page 1 about 0.78 with alpha 107.
        Fragment fragment = (Fragment) mAdapter.instantiateItem(mViewPager, position);
        ((ChangeImageViewScale) fragment).changeImageViewScaleDown(positionOffset);

        // The last attached page has no following page to enlarge.
        if (position < (mViewPager.getChildCount() - 1)) {
            fragment = (Fragment) mAdapter.instantiateItem(mViewPager, position + 1);
            ((ChangeImageViewScale) fragment).changeImageViewScaleUp(positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stored for onClick and used to update the message text.
        mSelectedPagePosition = position;
        refreshSelectedPlayerText(position);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Any other binder type is ignored, leaving mPlaylistPlayer null.
        if (service != null && service instanceof IPlayerService) {
            nolog.log();
            mIsBound = true;
            mPlaylistPlayer = ((IPlayerService)service).getPlaylistPlayer();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // mPlaylistPlayer is kept, but onClick checks mIsBound first, so after a disconnect OK
        // makes the switcher close.
        mIsBound = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the child fragment manager because the pages are fragments nested inside this one.
        mAdapter = new PlayerSwitcherAdapter(getChildFragmentManager());

        Bundle args = new Bundle(getArguments());
        int firstPosition = args.getInt(PARAM_FIRST_POSITION);

        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(this);
            mViewPager.setPageMargin(24);
            mViewPager.setAdapter(mAdapter);
            // Opens on the page that SelectPlayerActivity chose from the saved face type.
            mViewPager.setCurrentItem(firstPosition);
            ViewCompat.setOverScrollMode(mViewPager, ViewCompat.OVER_SCROLL_NEVER);
        }

        refreshSelectedPlayerText(firstPosition);

        final int prefValue = mPref.getInt(
                PlayerSwitcherActivity.FACE_TYPE_PREF_KEY, PlayerSwitcherActivity.INVALID_FACE);

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        if (btnCancel != null) {
            // Cancel is offered only when a face type was saved before, so a first-time choice
            // must be confirmed with OK.
            if (prefValue != PlayerSwitcherActivity.INVALID_FACE) {
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setOnClickListener(this);
            } else {
                btnCancel.setVisibility(View.INVISIBLE);
                btnCancel.setOnClickListener(null);
            }
        }
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        if (btnOk != null) {
            btnOk.setOnClickListener(this);
        }
    }

    /**
     * Pages 0 and 1 each get their own face message; any other position shows the generic choice
     * prompt.
     */
    void refreshSelectedPlayerText(int position) {
        if (null == mSelectedPlayerText) {
            return;
        }

        switch (position) {
            case SelectPlayerActivity.SELECT_PLAYER_POSITION_DEFALUT_FACE:
                mSelectedPlayerText.setText(R.string.ONKMessageDefaultPlayerFace);
                break;
            case SelectPlayerActivity.SELECT_PLAYER_POSITION_ART_WORK_FACE:
                mSelectedPlayerText.setText(R.string.ONKMessageArtWorkPlayerFace);
                break;
            default:
                mSelectedPlayerText.setText(R.string.ONKMessagePlayerFaceChoice);
        }
    }
}
