/*
 * Draggable equalizer curve point drawn as a square image view whose center is kept at a location
 * in the parent's coordinates. A shared EQTouchControl supplies the ordered point list and the
 * valid rectangle. The touch listener installed in setup finds this point's index in that list,
 * clamps each drag to the rectangle, and reports moves, removals of points it passes over and the
 * end of a drag back to that control as EQConst event codes. setLocation and onLayout both place
 * the view through setCenter, so a location set before layout is re-applied once the view has its
 * size.
 */
package com.obmelio.ru.musicplayer.equalizer;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SkinManager;

import java.util.List;

public class ControlPoint extends ImageView {

    public final PointF getLocation() {
        return mLocation;
    }

    /**
     * Keeps the caller's object rather than a copy, so later drag edits to mLocation also change
     * it; the view is moved at once.
     */
    public final void setLocation(PointF v) {
        mLocation = v;
        setCenter(mLocation);
    }

    /**
     * Center of the point in the parent's coordinates, created in setup.
     */
    private PointF mLocation;
    public final PointF getCp1() {
        return mCp1;
    }

    public final void setCp1(PointF v) {
        mCp1 = v;
    }

    private PointF mCp1;

    public final PointF getCp2() {
        return mCp2;
    }

    public final void setCp2(PointF v) {
        mCp2 = v;
    }

    private PointF mCp2;

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private View.OnTouchListener makeOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                final EQTouchControl touchControl = EQTouchControl.getSharedControl(getContext());

                // When editing is off the event is still consumed, so no other handler of this
                // view acts on it.
                if(!touchControl.isEqualizerEditing())
                    return true;

                // これ重要。メインコントローラのTouchEvenetを無視する。
                final ViewParent parent = view.getParent();
                if(parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }

                final List<ControlPoint> pointsPref = touchControl.getTouchPointList();
                final int size = pointsPref.size();

                // If this point is not found in the list, myIndex stays 0 and both neighbours stay
                // null.
                int myIndex = 0;
                ControlPoint cpPre = null;
                ControlPoint cpPost = null;

                // Records this point's index and the points just before and after it, which the
                // drag uses as crossing limits.
                for(int i = 0; i < size; ++i) {
                    final ControlPoint cp = pointsPref.get(i);

                    if(cp.equals(ControlPoint.this)) {
                        myIndex = i;
                        if(i > 0) cpPre = pointsPref.get(i-1);
                        if(i < size - 1) cpPost = pointsPref.get(i + 1);
                    }
                }

                switch(motion.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch down is reported as a move of this index, with no change of
                        // location.
                        touchControl.handleControlPointMove(EQConst.kEventControlPointMoved, myIndex);
                        setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE: {

                        RectF rect = touchControl.getValidRect();

                        // the point is square, so its width is used for both axes
                        float deltaX = getWidth() / 2.0F;
                        float deltaY = getWidth() / 2.0F;
                        // getX and getY are relative to this view, so subtracting half the side
                        // gives the offset from its center; e.g. side 30 and a touch at (20, 10)
                        // give (5, -5), moving a point at (100, 50) to (105, 45).
                        deltaX = motion.getX() - deltaX;
                        deltaY = motion.getY() - deltaY;

                        float posX = mLocation.x + deltaX;
                        float posY = mLocation.y + deltaY;

                        // 編集可能範囲チェック
                        if(posX <= rect.left) {
                            posX = rect.left;
                        }

                        if(posX >= rect.right) {
                            posX = rect.right;
                        }

                        if(posY <= rect.top) {
                            posY = rect.top;
                        }

                        if(posY >= rect.bottom) {
                            posY = rect.bottom;
                        }

                        // Counts only points reported removed before this one, so the index
                        // reported afterwards can be shifted down by that many.
                        int cntToBeRemoved = 0;
                        boolean isRemoved = false;

                        if (touchControl.isEdgePoint(myIndex)) {
                            // エッジはX方向だけ動かない
                        } else {
                            // Dragging a middle point onto the left limit reports every earlier
                            // point right of the limit as removed, walking from high to low index,
                            // then reports this point removed on the edge at its index less that
                            // count; the location is not updated and the event ends here.
                            if (posX <= rect.left) {
                                for (int i = myIndex - 1; i >= 0; --i) {
                                    ControlPoint cp = pointsPref.get(i);
                                    if (posX < cp.getLocation().x) {
                                        touchControl.handleControlPointMove(EQConst.kEventControlPointRemoved, i);
                                        ++cntToBeRemoved;
                                    }
                                }
                                touchControl.handleControlPointMove(EQConst.kEventControlPointRemovedOnEdge, myIndex - cntToBeRemoved);
                                return true;
                            } else if (posX >= rect.right) {
                                for (int i = size - 1; i > myIndex; --i) {
                                    ControlPoint cp = pointsPref.get(i);
                                    if (posX > cp.getLocation().x) {
                                        touchControl.handleControlPointMove(EQConst.kEventControlPointRemoved, i);
                                    }
                                }
                                touchControl.handleControlPointMove(EQConst.kEventControlPointRemovedOnEdge, myIndex);
                                return true;
                            } else {    // not eq_edges
                                // Passing the previous neighbour reports every earlier point at or
                                // right of the new x as removed, and passing the next one does the
                                // same for later points at or left of it; only the first branch
                                // counts, since only earlier removals shift this index. E.g. at
                                // index 3 with earlier x 10, 20, 30, a drag to 15 removes indices
                                // 2 and 1 and the move is reported at 1.
                                if (cpPre != null && posX <= cpPre.getLocation().x) {
                                    for (int i = myIndex - 1; i >= 0; --i) {
                                        ControlPoint cp = pointsPref.get(i);
                                        if (posX <= cp.getLocation().x) {
                                            touchControl.handleControlPointMove(EQConst.kEventControlPointRemoved, i);
                                            ++cntToBeRemoved;
                                            isRemoved = true;
                                        }
                                    }
                                } else if (cpPost != null && posX >= cpPost.getLocation().x) {
                                    for (int i = size - 1; i > myIndex; --i) {
                                        ControlPoint cp = pointsPref.get(i);
                                        if (posX >= cp.getLocation().x) {
                                            touchControl.handleControlPointMove(EQConst.kEventControlPointRemoved, i);
                                        }
                                    }
                                }
                                // x changes only for non-edge points that stayed inside both
                                // limits.
                                mLocation.x = posX;
                            }
                        }

                            // y is updated on every path that reaches here, edge points included.
                            mLocation.y = posY;

                        if (isRemoved) {
                            touchControl.handleControlPointMove(EQConst.kEventControlPointMoved, myIndex - cntToBeRemoved);
                        } else {
                            touchControl.handleControlPointMove(EQConst.kEventControlPointMoved, myIndex);
                        }
                    }
                        break;
                    case MotionEvent.ACTION_UP:
                        setPressed(false);
                        touchControl.handleControlPointMove(EQConst.kEventControlPointMoveEnded, myIndex);
                        // Only ACTION_UP clicks, letting click listeners and accessibility
                        // services see the tap; a cancelled gesture ends the move without a click.
                        view.performClick();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        setPressed(false);
                        touchControl.handleControlPointMove(EQConst.kEventControlPointMoveEnded, myIndex);
                        break;

                }

                return true;
            }
        };
    }

    /**
     * A zero image id selects the skinned state-list image; a zero background id leaves the
     * background null.
     */
    public ControlPoint(Context context, int imageResId, int backgroundColorId) {
        super(context);

        Drawable image = null;
        Drawable background = null;

        if(0 != imageResId) {
            image = context.getResources().getDrawable(imageResId);
        } else {
            image = getDefaultImage(context);
        }

        if(0 != backgroundColorId) {
            background = context.getResources().getDrawable(backgroundColorId);
        }

        setup(image, background);
    }

    /**
     * A StateListDrawable uses the first entry whose states all match, so an enabled view shows
     * the normal image and a view that is neither enabled nor activated falls through to the
     * disable image.
     */
    private Drawable getDefaultImage(Context context) {

        StateListDrawable states = new StateListDrawable();
        Drawable temp = null;

        temp = SkinManager.getImageDrawable(context,"ic_eq_ctrl_point", SkinManager.CACHE_MODE.ENABLE);
        states.addState(new int[] {android.R.attr.state_enabled}, temp);

        temp = SkinManager.getImageDrawable(context,"ic_eq_ctrl_point", SkinManager.CACHE_MODE.ENABLE);
        states.addState(new int[] {android.R.attr.state_activated}, temp);

        temp = SkinManager.getImageDrawable(context,"ic_eq_ctrl_point_disable", SkinManager.CACHE_MODE.ENABLE);
        states.addState(new int[] {-android.R.attr.state_enabled}, temp);

        return states;
    }

    /**
     * The three points are created before the touch listener is attached, since the listener reads
     * mLocation on each move.
     */
    private void setup(Drawable image, Drawable background) {
        mLocation = new PointF();
        mCp1 = new PointF();
        mCp2 = new PointF();

        setScaleType(ScaleType.CENTER);
        setImageDrawable(image);
        setBackground(background);

        // Width and height both come from one dimension resource, which is what lets the drag code
        // use the width for both axes.
        int kRectSizeControlPoint = ((int) getResources().getDimension(R.dimen.ONKEqualizerEqPointSize));
        setLayoutParams(kRectSizeControlPoint, kRectSizeControlPoint);

        setOnTouchListener(makeOnTouchListener());
    }

    private void setLayoutParams(int kRectSizeControlPoint, int kRectSizeControlPoint1) {
        android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(kRectSizeControlPoint, kRectSizeControlPoint1);
        setLayoutParams(layoutParams);
    }

    /**
     * Integer division halves the size, so an odd side of 31 offsets by 15; before the first
     * layout the size is 0 and the view's corner sits at the location.
     */
    private void setCenter(PointF pointJ) {
        float x = pointJ.x - getWidth() / 2;
        float y = pointJ.y - getHeight() / 2;

        setX(x);
        setY(y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed) {
            setCenter(mLocation);
        }
    }

}
