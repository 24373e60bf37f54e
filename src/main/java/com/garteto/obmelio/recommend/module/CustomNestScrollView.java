/*
 * Changes only interception on ACTION_DOWN. When the base class would intercept, it asks this view
 * and its ancestors not to intercept for the rest of the gesture and reports no interception, so
 * the DOWN still reaches the child under the finger. g_isAllowIntercept records that such a
 * request is outstanding, so it is sent once and withdrawn on the next DOWN the base class
 * declines. Other actions get the base class's result; dispatchTouchEvent and onTouchEvent only
 * delegate.
 */
package com.garteto.obmelio.recommend.module;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import unnamed.nolog;

/**
 * CustomNestScrollView(NestedScrollView)のカスタムクラス
 * 縦方向に優先的に動かすようにする*/
public class CustomNestScrollView extends NestedScrollView {
    //TAG
    private static final String TAG = "usefulTest1";
    private static boolean D_BUG;

    //Interceptの制御フラグ
    private boolean g_isAllowIntercept = false;

    public CustomNestScrollView(Context context) {
        super(context);
        init(context);
    }

    public CustomNestScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomNestScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    //初期化メソッド
    private void init(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        //エッジの制御
        int edgeMargin = configuration.getScaledEdgeSlop();
    }

    //イベントのデリゲート
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    //イベントの受取
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = true;

        int mAction = event.getAction();

        if(mAction == MotionEvent.ACTION_DOWN) {
            // Asking the base class on a DOWN also lets it record the touch start; it is asked
            // again on the same event at the return below.
            if(super.onInterceptTouchEvent(event)) {
                if(!g_isAllowIntercept) {
                    // ViewGroup applies this to itself and passes it up the parent chain; the
                    // framework clears it at the next ACTION_DOWN.
                    requestDisallowInterceptTouchEvent(true);
                    g_isAllowIntercept = true;
                    if(D_BUG) {
                        String debugStr = "[NestedSc] onInterceptT <isAllowedIntercept:" + g_isAllowIntercept + ">";
                        nolog.log();
                    }
                }

                //これで onTouchEvent でイベント吸収
                ret = false;
                // ret is false here, so this always returns false: the DOWN is not intercepted and
                // the child receives it.
                return super.onInterceptTouchEvent(event) && ret;
            }

            //ここで Intercept禁止を解除
            if(g_isAllowIntercept) {
                // Reached only on a DOWN the base class did not want, withdrawing a request made
                // on an earlier DOWN.
                requestDisallowInterceptTouchEvent(false);
                g_isAllowIntercept = false;
                if(D_BUG) {
                    String debugStr = "[NestedSc] onInterceptT <isAllowedIntercept:" + g_isAllowIntercept + ">";
                    nolog.log();
                }

            }
        }

        // Every non-DOWN action, and any DOWN the base class declined, uses the base class's
        // decision.
        ret = super.onInterceptTouchEvent(event);
        if(D_BUG) {
            String debugStr = "[NestedSc] onInterceptTouchEvent:ACTION(" + mAction + ") <Ret:" + ret + ">";
            nolog.log();
        }
        return ret;
    }

    //イベントの処理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
