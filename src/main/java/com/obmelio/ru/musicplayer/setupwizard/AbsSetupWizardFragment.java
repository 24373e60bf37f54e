/*
 * Base class for the setup wizard screens. When attached, the host activity must implement
 * OnOkBtnClickListener, or attaching fails with a ClassCastException. Subclasses call
 * onClickOKButton to pass their OK action to that host. The class also supplies slide animations
 * for open and close transitions.
 */
package com.obmelio.ru.musicplayer.setupwizard;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obmelio.ru.musicplayer.R;

/**
 * Setup Wizardの抽象クラスです。
 *
 */
public abstract class AbsSetupWizardFragment extends Fragment {

    /**
     * OKボタンがクリックされたことを通知するリスナ
     */
    public interface OnOkBtnClickListener {

        /**
         * Implemented by the host activity and called when a wizard screen finishes its OK action,
         * so the host can go to the next screen.
         */
        void onClicked();
    }

    /**
     * Set in onAttach from the host context and null before that, which is why onClickOKButton
     * checks it.
     */
    private OnOkBtnClickListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener makes attaching throw, so a missing
        // implementation shows up at once instead of OK silently doing nothing.
        if (context instanceof OnOkBtnClickListener) {
            mListener = (OnOkBtnClickListener) context;
        } else {
            //Interface未実装部を検出
            throw new ClassCastException("ActivityがInterface未実装");
        }
    }

    /**
     * OKボタンクリック時のコールバック
     */
    protected void onClickOKButton() {
        if ( mListener != null ){
            mListener.onClicked();
        }
    }

    /**
     * Open transitions use the right slide animations and close transitions the left ones, with
     * the enter flag picking enter or exit. Any other transit, such as TRANSIT_NONE, falls through
     * to the superclass result.
     */
    @Override
    public android.view.animation.Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        switch (transit) {
            case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
                if (enter) {
                    return AnimationUtils
                            .loadAnimation(getActivity(),R.anim.slide_right_enter);
                }  else {
                    return AnimationUtils
                            .loadAnimation(getActivity(),R.anim.slide_right_exit);
                }
            case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
                if (enter) {
                    return  AnimationUtils
                            .loadAnimation(getActivity(),R.anim.slide_left_enter);
                }  else {
                    return AnimationUtils
                            .loadAnimation(getActivity(),R.anim.slide_left_exit);
                }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * デバック用のログ表示(何も出力しない)
     */
    protected static void debugLog(String tag, String method, String message) {
    }

    /**
     * エラー用ログ表示(何も出力しない)
     */
    protected static void errorLog(String tag, String method, String message) {
    }
}
