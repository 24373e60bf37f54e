/*
 * Decides for each gesture whether the drag is horizontal or vertical and tells the parent:
 * horizontal drags stop the parent from intercepting, vertical ones allow it.
 * onInterceptTouchEvent resets tracking on ACTION_DOWN. onTouchEvent sums absolute x and y
 * movement on each ACTION_MOVE and sets gScrollState once a threshold is passed, and ACTION_UP
 * resets it. A chosen direction holds until the next reset, even if later movement favours the
 * other axis.
 */
package com.garteto.obmelio.recommend.module;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.garteto.obmelio.recommend.R;

import unnamed.nolog;

/**
 * RecycleView(RecycleView)のカスタムクラス
 * 横方向に優先的に動かすようにする*/
public class CustomRecyclerView extends RecyclerView {
    //スクロール方向の状態(0:未確定 1:横 2:縦)
    int gScrollState = RecyclerView.SCROLL_STATE_IDLE;

    //TAG
    private static final String TAG = "usefulTest2";
    private static boolean D_BUG = false;

    /**
     * Running per-axis sums of absolute movement since the last DOWN or UP, plus the previous
     * touch position used to compute each step.
     */
    private float xDistance, yDistance, lastX, lastY; //タッチ座標を扱う変数

    public CustomRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    //初期化メソッド
    private void init(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        int edgeMargin = configuration.getScaledEdgeSlop();
    }

    //イベントのデリゲート
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    //Interceptの検知(Viewに処理を委託)
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = true;

        // getAction() is compared raw, so multi-pointer actions carrying a pointer index do not
        // match ACTION_DOWN here.
        int mAction = event.getAction();

        if(mAction == MotionEvent.ACTION_DOWN) {
            // SCROLL_STATE_IDLE, value 0, doubles as the undecided direction state.
            if(gScrollState != SCROLL_STATE_IDLE) {
                gScrollState = SCROLL_STATE_IDLE;
                String debugStr = "[RecycleV] onInterceptT [TRANSITION:" + gScrollState + "](DOWN)";
                nolog.log();
            }
            // Zeroing at each DOWN keeps the direction choice to one gesture.
            yDistance = xDistance = 0;
            lastX = event.getX();
            lastY = event.getY();
        }

        // Interception itself is left to RecyclerView; this override only resets tracking.
        ret = super.onInterceptTouchEvent(event);
        if(D_BUG) {
            String debugStr = "[RecycleV] onInterceptTouchEvent:ACTION(" + mAction + ") <Ret:" + ret + ">";
            nolog.log();
        }
        return ret;
    }

    //イベントの処理
    //横方向の移動の場合は親Viewによるイベントの横取りを禁止する
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final float curX = event.getX();
        final float curY = event.getY();

        //アクションごとの処理
        int mAction = event.getAction();
        switch (mAction) {
            case MotionEvent.ACTION_DOWN:
                break;
            // Resets the state and sums so the next gesture starts undecided.
            case MotionEvent.ACTION_UP:
                if(gScrollState != SCROLL_STATE_IDLE) {
                    gScrollState = SCROLL_STATE_IDLE;
                    String debugStr = "[RecycleV] onTouchEvent [TRANSITION:" + gScrollState + "](UP)";
                    nolog.log();
                }
                yDistance = xDistance = 0;
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                // The threshold is the card_foundation_width dimension in pixels, read on every
                // move.
                int slop = (int) getResources().getDimension(R.dimen.card_foundation_width);
                //移動量の累積
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                if (D_BUG) {
                    String debugStr = "[RecycleV] onTouchEvent:ACTION(" + mAction + ") <xDistance(" + (int) xDistance
                            + ") yDistance(" + (int) yDistance + ")>";
                    nolog.log();
                }

                //横方向はslopの半分、縦方向はslopの1/4を閾値とする
                //まず横軸の移動を調べる
                if ((xDistance > yDistance && xDistance > slop / 2) || gScrollState == 1) {
                    if (gScrollState != 1) {
                        gScrollState = 1;
                        String debugStr = "[RecycleV] onTouchEvent [HORIZONTAL:" + gScrollState + "](MOVE)";
                        nolog.log();
                    }
                    // Keeps the parent, such as an enclosing scroll view, from taking over the
                    // rest of the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if ((yDistance > xDistance && yDistance > slop / 4) || gScrollState == 2) {
                    if (gScrollState != 2) {
                        gScrollState = 2;
                        String debugStr = "[RecycleV] onTouchEvent [VERTICAL  :" + gScrollState + "](MOVE)";
                        nolog.log();
                    }
                    // Releases the parent so it may intercept and scroll vertically.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            }
        }
        // The base class still scrolls the list on every event; the direction logic only affects
        // the parent.
        boolean ret = super.onTouchEvent(event);
        return ret;
    }
}
