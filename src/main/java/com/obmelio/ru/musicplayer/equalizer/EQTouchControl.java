/*
 * Singleton holding an equalizer curve as a list of control points kept sorted by x inside a
 * drawing rectangle, and turning touches into edits of that curve. The listener from
 * makeTouchListener sends ACTION_DOWN to handleTapFrom, which selects or adds a point near the
 * curve. It sends ACTION_MOVE to handlePanGesture, which drags the selected point or shifts the
 * whole curve vertically, and ACTION_UP clears the selection and resamples. setup must run with a
 * rectangle before any touch, because mValidRect is read without a null check. After each edit,
 * listeners are told, EQSettingManager.changeEQCurve is called and mCurveId is bumped as a change
 * counter.
 */
package com.obmelio.ru.musicplayer.equalizer;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.obmelio.BezierCurve;
import com.obmelio.CurveData;
import com.obmelio.ru.musicplayer.util.Commons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * EQ 画面 タッチコントロール
 * 
 *
 */
public class EQTouchControl {

	/**
	 * Application context, passed to every new ControlPoint.
	 */
	private Context m_context; // (app context)

	private onEQTouchControlEQCurveChangedListener mEqCurveChangedListener = null;

	private onEQTouchControlPointChangeListener mPointChangeListener = null;

	/**
	 * Position and visibility of the cursor drawn over the point being touched; isEdge marks the
	 * first or last point. setCenter keeps the given PointF object itself, so later changes to
	 * that object move the cursor too.
	 */
	public class CursorImage {
		private PointF mCenter = new PointF();
		/**
		 * Starts hidden until a point is touched.
		 */
		private boolean mHidden = true;
		private boolean mIsEdge = false;

		public PointF getCenter() {
			return mCenter;
		}

		public boolean getHidden() {
			return mHidden;
		}

		public boolean getIsEdge() {
			return mIsEdge;
		}

		public void setCenter(PointF center) {
			this.mCenter = center;
		}

		public void setHidden(boolean hidden) {
			mHidden = hidden;
		}

		public void setIsEdge(boolean isEdge) {
			mIsEdge = isEdge;
		}
	};

	/**
	 * Called after a touch edit has changed the curve; every caller also sets mIsEnable to true
	 * first.
	 */
	public interface onEQTouchControlEQCurveChangedListener {
		public void onEqCurveChanged();
	}

	/**
	 * Indexes are positions in the x-sorted point list, reported after an add and before a
	 * removal.
	 */
	public interface onEQTouchControlPointChangeListener {

		public void onAddControlPoint(int index);

		public void onRemoveControlPoint(int index);

		void onRemoveAllControlPoint();

		public void notifyInvalidate();
	}


	//メンバー変数
	private BezierCurve mBezierCurve; // ベジェ曲線
	/**
	 * Drawing area used to clamp touches and to set the sampled pixel range; null until setup,
	 * changeFrameSize or setValidRect stores one.
	 */
	private RectF mValidRect; // 画面のサイズ
	private CursorImage mCursorImage = new CursorImage(); // カーソルイメージ

	/**
	 * Touch position of the previous event, used as the baseline for the vertical delta when the
	 * whole curve is panned.
	 */
	private PointF mDragPrevPoint; // ドラッグ前に座標の保存バッファ

	private CurveData mCurrentEqCurve = null; // CurveDataをインスタンスビュー用に出力

	/**
	 * Index in mTouchPoints of the point being dragged, or -1 when none is selected, in which case
	 * a move pans the whole curve.
	 */
	private int mOnPanGesturedPointIndex = 0; // getOnPanGesturedPointIndex

	/**
	 * Editing flag; the touch listener ignores events while it is false.
	 */
	private boolean mIsEnable = false; // EQ Enable
	private boolean mEqualizerMode = false; // EQ on/off

	/**
	 * Change counter, incremented modulo Long.MAX_VALUE after each edit and returned by getEQCurve
	 * so callers can detect a new curve; setup resets it to 0.
	 */
	private long mCurveId = 0; // CurveId

	private final EQSettingManager mEQSettingMaanger;

	/* EQカーブ用点データリスト */
	private List<ControlPoint> mTouchPoints = new ArrayList<ControlPoint>();

	//コンストラクタ
	private EQTouchControl(Context context) {
		super();
		// Keeping the application context means the static singleton holds no reference to the
		// caller's own context.
		m_context = context.getApplicationContext();
		mCurrentEqCurve = new CurveData();
		mBezierCurve = new BezierCurve();
		mTouchPoints = new ArrayList<ControlPoint>();
		mEQSettingMaanger = EQSettingManager.getSharedManager();
	}

	/* コントロール用 x座標比較 */
	private class ControlPointComparator implements Comparator<ControlPoint> {
		/**
		 * Orders points by x. It never returns 0, so equal x counts as "less". For example, with
		 * points at x 0, 120 and 300, adding x 200 sorts it to index 2.
		 */
		@Override
		public int compare(ControlPoint p1, ControlPoint p2) {
			final float compareValue = (p1.getLocation().x - p2.getLocation().x);
			if (compareValue <= 0) {
				return -1;
			}
			else {
				return 1;
			}
		}
	}

	//指定座標に直線上に最も近い点を返す
	private PointF getOnALinePoint(CurveData curve, PointF point,
			float tolerance) {
		// Samples are one per pixel column, so the sample index is the pixel offset from the left
		// margin, clamped to 0..numData-1. For example, margin 40 and x 100.7 give index 60. If
		// the test fails, the returned point is (0, 0).
		int distance = (int)(point.x - curve.getMarginLeftPx());
		int searchIndex = Math.max(0, distance);
		searchIndex = Math.min(curve.getNumData() - 1, searchIndex);
		int targetY = (int)Math.floor(curve.getYData()[searchIndex]);

		PointF result = new PointF();
		if (Math.abs(targetY - point.y) < tolerance
				&& targetY >= mValidRect.top && targetY <= mValidRect.bottom
				&& point.x > mValidRect.left && point.x < mValidRect.right) {
			result.x = point.x;
			result.y = targetY;
		}
		return result;
	}

	//シングルトン生成
	private static final int CONTROL_POINT_RESOURCE_INVALID = 0;
	/**
	 * Created on first request; the context passed to later calls is ignored.
	 */
	private static EQTouchControl m_control;

	/**
	 * (shared instance getter)
	 *
	 * @return the shared instance of EQTouchControl
	 */
	public static EQTouchControl getSharedControl(Context context) {
		if (m_control == null) {
			m_control = new EQTouchControl(context);
		}
		return m_control;
	}

	//パンジェスチャー
	private void handlePanGesture(final MotionEvent event) {

		// Moves are handled only between ACTION_DOWN and ACTION_UP of the listener.
		if (!mOnTouchListenerStart) {
			return;
		}

		// The touch is clamped into the rectangle, so dragging outside pins the point to the
		// border.
		float fX = event.getX();
		float fY = event.getY();
		if (fX <= mValidRect.left) {
			fX = mValidRect.left;
		}
		if (fX >= mValidRect.right) {
			fX = mValidRect.right;
		}
		if (fY <= mValidRect.top) {
			fY = mValidRect.top;
		}
		if (fY >= mValidRect.bottom) {
			fY = mValidRect.bottom;
		}

		// mOnPanGesturedPointIndexが無効値の場合は，画面上のどのポイントもタッチされていない
		if (mOnPanGesturedPointIndex != -1) {
			final ControlPoint point = mTouchPoints.get(mOnPanGesturedPointIndex);
			mCursorImage.setHidden(false);
			// Edge points keep their x (the rectangle's left or right) and move only vertically.
			if (isEdgePoint(mOnPanGesturedPointIndex)) { // EDGE
				mCursorImage.setIsEdge(true);
				final PointF newPoint = new PointF(point.getLocation().x, fY);
				point.setLocation(newPoint);
				mCursorImage.setCenter(newPoint);
			}
			else {
				mCursorImage.setIsEdge(false);
				final PointF newPoint = new PointF(fX, fY);
				// A non-edge index always has both neighbours in the list.
				final ControlPoint left = mTouchPoints
						.get(mOnPanGesturedPointIndex - 1);
				final ControlPoint right = mTouchPoints
						.get(mOnPanGesturedPointIndex + 1);
				final float leftX = left != null ? left.getLocation().x : 0;
				final int rightX = right != null ? (int)right.getLocation().x : 0;
				// Dragging onto or past the left neighbour removes interior points that now lie at
				// or right of the touch. The loop stops above 0, so the first edge point stays.
				// The point is placed unless the touch is at the left border, and the drag then
				// ends: selection cleared, cursor hidden, baseline reset, so further moves pan the
				// whole curve.
				if (newPoint.x <= leftX) { // LEFT OVERRAP
					if (!(newPoint.x <= mValidRect.left)) { // 左端かどうか
						for (int i = mOnPanGesturedPointIndex - 1; i > 0; i--) {
							if (fX <= mTouchPoints.get(i).getLocation().x) {
								removeControlPointAtIndex(i);
							}
						}
						point.setLocation(newPoint);
						mCursorImage.setCenter(newPoint);
					}
					mOnPanGesturedPointIndex = -1;
					mCursorImage.setHidden(true);
					point.setPressed(false);
					mDragPrevPoint = new PointF(fX, fY);
				}
				else if (newPoint.x >= rightX) { // RIGHT OVERRAP
					if (!(newPoint.x >= mValidRect.right)) { // 右端かどうか
						// Mirror of the left case; starting at size-2 keeps the last edge point.
						for (int i = mTouchPoints.size() - 2; i > mOnPanGesturedPointIndex; i--) {
							if (fX >= mTouchPoints.get(i).getLocation().x) {
								removeControlPointAtIndex(i);
							}
						}
						point.setLocation(newPoint);
						mCursorImage.setCenter(newPoint);
					}
					mOnPanGesturedPointIndex = -1;
					mCursorImage.setHidden(true);
					point.setPressed(false);
					mDragPrevPoint = new PointF(fX, fY);
				}
				else {
					point.setLocation(newPoint);
					mCursorImage.setCenter(newPoint);
				}
			}
			// Handles are recomputed after any point moved or was removed.
			generateBezierCurve();
		}
		else {
			// With no point selected, every point and both of its handles shift by the vertical
			// drag delta. The extremes start from the centre line, so the tested range always
			// includes it. Example: top 0, bottom 400, points spanning y 150..260, delta -160:
			// 150-160 = -10 < 0, so the delta becomes 0 and nothing moves for this event.
			final float minY = mValidRect.top;
			final float maxY = mValidRect.bottom;
			float disLocation = mValidRect.centerY();
			float disLocation2 = mValidRect.centerY();
			final int numControlPoint = mTouchPoints.size();
			for (int i = 0; i < numControlPoint; i++) {
				final ControlPoint currentPoint = mTouchPoints.get(i);
				if (currentPoint.getLocation().y < disLocation) {
					disLocation = currentPoint.getLocation().y;
				}
				if (currentPoint.getLocation().y > disLocation2) {
					disLocation2 = currentPoint.getLocation().y;
				}
			}
			// mDragPrevPoint was set by handleTapFrom on ACTION_DOWN, so it is set during a
			// gesture.
			float disLocationAfterPan = fY - mDragPrevPoint.y;
			if (disLocation + disLocationAfterPan < minY
					|| disLocation2 + disLocationAfterPan > maxY) {
				disLocationAfterPan = 0;
			}
			for (int i = 0; i < numControlPoint; i++) {
				final ControlPoint currentPoint = mTouchPoints.get(i);
				final PointF oldLocation = currentPoint.getLocation();
				final PointF newLocation = new PointF(oldLocation.x,
						oldLocation.y + disLocationAfterPan);
				final PointF oldCp1 = currentPoint.getCp1();
				final PointF newCp1 = new PointF(oldCp1.x, oldCp1.y + disLocationAfterPan);
				final PointF oldCp2 = currentPoint.getCp2();
				final PointF newCp2 = new PointF(oldCp2.x, oldCp2.y + disLocationAfterPan);

				currentPoint.setLocation(newLocation);
				currentPoint.setCp1(newCp1);
				currentPoint.setCp2(newCp2);
			}
			// Baseline advances even when the shift was cancelled.
			mDragPrevPoint = new PointF(fX, fY);
		}
		//on eq curve changed
		if (mEqCurveChangedListener != null) {
			mIsEnable = true;
			mEqCurveChangedListener.onEqCurveChanged();
		}

		mEQSettingMaanger.changeEQCurve();

		mCurveId = (mCurveId + 1) % Long.MAX_VALUE;

	}

	//タップ
	private void handleTapFrom(final MotionEvent event) {

		// Selection is reset and the curve resampled first, so the hit test below uses the current
		// curve.
		mOnPanGesturedPointIndex = -1;

		getEQCurve();
		float fX = event.getX();
		float fY = event.getY();
		if (fX <= mValidRect.left) {
			fX = mValidRect.left;
		}

		if (fX >= mValidRect.right) {
			fX = mValidRect.right;
		}

		if (fY <= mValidRect.top) {
			fY = mValidRect.top;
		}
		if (fY >= mValidRect.bottom) {
			fY = mValidRect.bottom;
		}
		final PointF pointTapped = new PointF(fX, fY);
		mDragPrevPoint = new PointF(fX, fY);

		// A tap counts only if it lies within 40 px vertically of the sampled curve and strictly
		// inside the left and right borders; otherwise nothing is selected.
		if (isOnALine(mCurrentEqCurve, pointTapped, 40) == false) {
			return;
		}

		final PointF onALinePoint = getOnALinePoint(mCurrentEqCurve, pointTapped, 40);

		boolean alreadyExisted = false;
		final int numControlPoint = mTouchPoints.size();
		for (int i = 0; i < numControlPoint; i++) {
			final ControlPoint currentPoint = mTouchPoints.get(i);
			// An existing point within half of the scaled size 30 of the tap's x is selected; the
			// first match in x order wins.
			if (Math.abs(currentPoint.getLocation().x - onALinePoint.x) < Commons.getScaledSize(30) / 2.0F) {
				mOnPanGesturedPointIndex = i;
				alreadyExisted = true;
				break;
			}
		}
		if (!alreadyExisted) {
			// The new point uses the clamped tap position, not the y snapped to the curve, and is
			// created pressed so the same gesture drags it.
			mOnPanGesturedPointIndex = addControlPoint(pointTapped, true);
			//on eq curve changed
			if (mEqCurveChangedListener != null) {
				mIsEnable = true;
				mEqCurveChangedListener.onEqCurveChanged();
			}

			mEQSettingMaanger.changeEQCurve();
			generateBezierCurve();
			mCurveId = (mCurveId + 1) % Long.MAX_VALUE;
		}
	}

	/**
	 * 画面の端点を作成する
	 * 
	 * @param validRect
	 *            EQview描画領域
	 */
	private void initFrameSize(final RectF validRect) {
		// Only on an empty list: two anchor points at the left and right borders on the centre
		// line.
		if (mTouchPoints.size() == 0) {
			addControlPoint(new PointF(validRect.left, validRect.centerY()),
					false);
			addControlPoint(new PointF(validRect.right, validRect.centerY()),
					false);
		}
	}

	private boolean isOnALine(final CurveData curve, final PointF point, final float tolerance) {
		boolean result = false;
		final int distance = (int)(point.x - curve.getMarginLeftPx());
		int searchIndex = Math.max(0, distance);
		searchIndex = Math.min(curve.getNumData() - 1, searchIndex);
		// The curve y is floored to whole pixels before being compared with the touch.
		float targetY = (int)Math.floor(curve.getYData()[searchIndex]);

		if (Math.abs(targetY - point.y) < tolerance) {
			if (targetY >= mValidRect.top && targetY <= mValidRect.bottom
					&& point.x > mValidRect.left && point.x < mValidRect.right) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * セットされたEQSettingからコントロールポイント複数生成して追加する．
	 * 
	 * @param setting
	 *            EQSetting（点情報のみ）
	 * @param validRect
	 *            描画領域
	 * 
	 * @see EQSetting
	 * @see ControlPoint
	 */
	public void RefillControlPointFromEQSetting(final EQSetting setting,
			final RectF validRect) {
		if (setting == null || validRect == null) {
			return;
		}

		// Each entry holds a frequency at 0 and a gain at 1.
		final List<List<Float>> points = setting.getPoints();

		if (points == null) {
			return;
		}

		for (int i = 0; i < points.size(); i++) {
			final List<Float> gPointItem = points.get(i);
			final float freqTab = gPointItem.get(0);
			final float eqTab = gPointItem.get(1);
			final float normX = setting.getNormalizedValueFromFreq(freqTab,
					32000.0F, 10);
			final float normY = setting.getNormalizedValueFromEqgain(eqTab,
					12.0F);
			final PointF point = new PointF();
			// Normalized values scale into the rectangle; for example, normX 0.5 with left 20 and
			// width 400 gives x 220.
			point.x = validRect.left + normX * validRect.width();
			point.y = validRect.top + normY * validRect.height();
			addControlPoint(point, false);
		}
	}

	/*
	 * リストにアドオンする．また，アドオンした位置Indexを返す．
	 * 
	 * @see
	 * com.obmelio.ru.musicplayer.equalizer.EQTouchControl#addControlPoint(android
	 * .graphics.PointF, boolean)
	 */
	public int addControlPoint(final PointF point, final boolean willCreated) {
		// New points take the current image resources and the current editing and activation
		// states.
		final ControlPoint control = new ControlPoint(m_context,
				mControlPointSrcResource, mControlPointBgResource);

		control.setLocation(point);
		control.setEnabled(isEqualizerEditing());
		control.setActivated(getEqualizerMode());
		control.setPressed(willCreated);

		mTouchPoints.add(control);
		// The list is re-sorted on every add and the new point's sorted position is returned.
		Collections.sort(mTouchPoints, new ControlPointComparator());
		final int index = mTouchPoints.indexOf(control);
		if (mPointChangeListener != null) {
			mPointChangeListener.onAddControlPoint(index);
		}
		return index;
	}

	/**
	 * 画面サイズを変更する
	 * 
	 * @param newRect
	 *            新しいサイズ
	 * @return 変更後の画面サイズ
	 */
	public RectF changeFrameSize(final RectF newRect) {
		// Only the rectangle is replaced; existing points are not moved.
		mValidRect = newRect;
		return mValidRect;
	}

	public void generateBezierCurve() {
		final int numControlPonts = mTouchPoints.size();
		final PointF[] locations = new PointF[numControlPonts];
		final PointF[] cp1 = new PointF[numControlPonts];
		final PointF[] cp2 = new PointF[numControlPonts];
		for (int i = 0; i < numControlPonts; i++) {
			locations[i] = mTouchPoints.get(i).getLocation();
		}
		// BezierCurve fills the handle arrays. All three arrays are written back to the points,
		// location included.
		mBezierCurve.generateBezieCurve(locations, cp1, cp2);
		for (int i = 0; i < numControlPonts; i++) {
			final ControlPoint point = mTouchPoints.get(i);
			final PointF location = locations[i];
			point.setLocation(location);
			point.setCp1(cp1[i]);
			point.setCp2(cp2[i]);
		}
	}

	public ControlPoint getControlPoint(final int index) {
		// Throws IndexOutOfBoundsException for an index outside the list.
		return mTouchPoints.get(index);
	}

	public CurveData getCurrentEqCurve() {
		return mCurrentEqCurve;
	}
	public CursorImage getCursorImage() {
		return mCursorImage;

	}

	/**
	 * コントロールポイントを基にカーブデータを生成し，戻り値に sequence数を返す．
	 * この時に，オブジェクト変数内で保持しているCurveDataを更新する．
	 * 
	 * （カーブが変更されたら，必ずこの処理を呼び出す必要があります）
	 */
	public long getEQCurve() {
		// One sample per whole pixel column; for example, left 20.6 and right 420.3 give 420 - 20
		// = 400 samples, covering x 20..419.
		final int numData = (int)mValidRect.right - (int)mValidRect.left;
		final int numControlPonts = mTouchPoints.size();
		final PointF[] locations = new PointF[numControlPonts];
		final PointF[] cp1 = new PointF[numControlPonts];
		final PointF[] cp2 = new PointF[numControlPonts];
		for (int i = 0; i < numControlPonts; i++) {
			final ControlPoint point = mTouchPoints.get(i);
			locations[i] = point.getLocation();
			cp1[i] = point.getCp1();
			cp2[i] = point.getCp2();
		}
		final float[] gY = new float[numData];
		for (int i = 0; i < gY.length; i++) {
			// Every sample is prefilled with half the rectangle height before BezierCurve is given
			// the array.
			gY[i] = mValidRect.height() / 2;
		}
		mBezierCurve.getBezierCurveYdata(locations, cp1, cp2,
				(int)mValidRect.left, (int)mValidRect.right - 1, numData, gY);

		// setup() で null にされた直後に呼ばれる
		if (mCurrentEqCurve != null) {
			mCurrentEqCurve.destroy();
		}
		mCurrentEqCurve = new CurveData();
		mCurrentEqCurve.setYData(gY);
		mCurrentEqCurve.setNumData(numData);

		mCurrentEqCurve.setMarginLeftPx((int)mValidRect.left);
		mCurrentEqCurve.setMarginRightPx((int)mValidRect.right);
		mCurrentEqCurve.setMarginTopPx((int)mValidRect.top);
		mCurrentEqCurve.setRectHeightPx((int)mValidRect.height());
		mCurrentEqCurve.setMaxBoostdB(12);

		// Returns the counter without incrementing it.
		return mCurveId;
	}

	public final boolean getEqualizerMode() {
		return mEqualizerMode;
	}

	public int getOnPanGesturedPointIndex() {
		return mOnPanGesturedPointIndex;
	}

	public List<ControlPoint> getTouchPointList() {
		return mTouchPoints;
	}

	public RectF getValidRect() {
		return mValidRect;
	}

	/**
	 * 変更されたポイントに関連する，カーソルを表示したり，カーブ曲線再生を行う．
	 * 
	 * @param touchAction
	 *            MotionEvent Actionのカテゴリ
	 * @param pointNumber
	 *            変更されたポイントのIndex
	 */
	public void handleControlPointMove(final int touchAction,
			final int pointNumber) {
		// On press, the cursor is placed on the point and shown, flagged as an edge for the first
		// or last index.
		if (touchAction == MotionEvent.ACTION_DOWN) {
			final ControlPoint point = getControlPoint(pointNumber);
			mCursorImage.setCenter(point.getLocation());
			mCursorImage.setHidden(false);
			mCursorImage.setIsEdge(isEdgePoint(pointNumber));
			if (mPointChangeListener != null) {
				mPointChangeListener.notifyInvalidate();
			}
		}
		else if (touchAction == MotionEvent.ACTION_MOVE) {
			mCursorImage.setHidden(true);
		}
		else if (touchAction == MotionEvent.ACTION_UP) {
			// On release or cancel, an interior point is removed; edge points and a two-point list
			// are never reduced.
			if (mTouchPoints.size() >= 3 && pointNumber > 0
					&& pointNumber < mTouchPoints.size() - 1) {
				removeControlPointAtIndex(pointNumber);
			}

		}
		else if (touchAction == MotionEvent.ACTION_CANCEL) {
			if (mTouchPoints.size() >= 3 && pointNumber > 0
					&& pointNumber < mTouchPoints.size() - 1) {
				removeControlPointAtIndex(pointNumber);
				mOnPanGesturedPointIndex = -1;
				mCursorImage.setHidden(true);
			}
		}
		// Every action, including a plain press, recomputes handles, bumps the counter and
		// notifies listeners.
		generateBezierCurve();
		mCurveId = (mCurveId + 1) % Long.MAX_VALUE;

		//on eq curve changed
		if (mEqCurveChangedListener != null) {
			mIsEnable = true;
			mEqCurveChangedListener.onEqCurveChanged();
		}

		mEQSettingMaanger.changeEQCurve();
	}

	public boolean isEdgePoint(final int pointIndex) {
		final int numControlPoint = mTouchPoints.size();
		return pointIndex == 0 || pointIndex == numControlPoint - 1;
	}

	public final boolean isEqualizerEditing() {
		return mIsEnable;
	}

	/**
	 * タッチリスナー生成
	 * 
	 * @return OnTouchLister
	 */
	public View.OnTouchListener makeTouchListener() {
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false while editing is off leaves the event for other handlers.
				if (!mIsEnable) {
					return false;
				}
				final int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN) {
					// Stops parent views from taking over the gesture, for example a scrolling
					// container.
					v.getParent().requestDisallowInterceptTouchEvent(true);

					mOnTouchListenerStart = true;

					handleTapFrom(event);
				}
				else if (action == MotionEvent.ACTION_MOVE) {

					handlePanGesture(event);

				}
				else if (action == MotionEvent.ACTION_UP) {

					mOnTouchListenerStart = false;

					// Releases the pressed state of the dragged point, if any.
					if (mOnPanGesturedPointIndex != -1) {
						final ControlPoint point = mTouchPoints
								.get(mOnPanGesturedPointIndex);
						if (point != null) {
							point.setPressed(false);
						}
					}
					mOnPanGesturedPointIndex = -1;
					// The sampled curve is rebuilt at the end of each gesture.
					getEQCurve();
					mCursorImage.setHidden(true);
					v.performClick();

					v.getParent().requestDisallowInterceptTouchEvent(false);
				}

				// A redraw is requested for every handled event.
				if (mPointChangeListener != null) {
					mPointChangeListener.notifyInvalidate();
				}

				return true;
			}

		};

	}

	/**
	 * True between ACTION_DOWN and ACTION_UP; guards handlePanGesture.
	 */
	private boolean mOnTouchListenerStart = false;

	public void removeAllControlPoint() {
		// The listener is told before the list is cleared, so it can still read the points.
		if (mPointChangeListener != null) {
			mPointChangeListener.onRemoveAllControlPoint();
		}
		mTouchPoints.clear();
	}

	public void removeControlPointAtIndex(final int index) {
		// Indexes at or beyond the size are ignored.
		if (index < mTouchPoints.size()) {
			if (mPointChangeListener != null) {
				mPointChangeListener.onRemoveControlPoint(index);
			}
			mTouchPoints.remove(index);
		}
	}

	/**
	 * Image resources apply only to points created after they are set.
	 */
	private int mControlPointSrcResource = CONTROL_POINT_RESOURCE_INVALID;

	/**
	 * コントロールポイントのBack画像のsrc（drawableへの）を設定する．
	 * （DEFAULT=INVALID）
	 * @param backgroundResource
	 */
	public final void setControlPointBackgroundDrawable(int backgroundResource) {
		mControlPointBgResource = backgroundResource;
	}

	private int mControlPointBgResource = CONTROL_POINT_RESOURCE_INVALID;

	public final void setControlPointImageDrwable(int controlPointResource) {
		mControlPointSrcResource = controlPointResource;
	}

	/**
	 * 全ポイントをクリアし，EQSettingのポイントに書き換える．
	 */
	public void setEQSetting(final EQSetting eqSettings) {
		if (eqSettings == null) {
			return;
		}
		final List<List<Float>> points = eqSettings.getPoints();
		if (points == null) {
			return;
		}
		// Fewer than two stored points leaves the current curve untouched.
		if (points.size() < 2) {
			return;
		}
		removeAllControlPoint();
		// Uses the current rectangle; if it is still null the refill returns early and the list
		// stays empty after the clear.
		RefillControlPointFromEQSetting(eqSettings, mValidRect);
		generateBezierCurve();
		mCurveId = (mCurveId + 1) % Long.MAX_VALUE;
	}

	public final void setEqualizerEditing(final boolean enabled) {
		// The editing flag is also pushed to every existing point.
		mIsEnable = enabled;
		final int numCP = mTouchPoints.size();
		for (int i = 0; i < numCP; i++) {
			mTouchPoints.get(i).setEnabled(enabled);
		}
	}

	/**
	 * EQの実行ON/OFFを設定する.
	 * 
	 * ※カーブの編集可否ではない．
	 */
	public final void setEqualizerMode(final boolean active) {
		// Sets whether the EQ runs and pushes that state to every existing point as activated.
		mEqualizerMode = active;
		final int numCP = mTouchPoints.size();
		for (int i = 0; i < numCP; i++) {
			mTouchPoints.get(i).setActivated(active);
		}
	}

	public void setOnEQTouchControlEQCurveChangedListener(
			onEQTouchControlEQCurveChangedListener eqCurveChangedListener) {
		this.mEqCurveChangedListener = eqCurveChangedListener;
	}

	public void setOnEQTouchControlPointChangeListener(
			onEQTouchControlPointChangeListener pointChangeListener) {
		this.mPointChangeListener = pointChangeListener;
	}

	public void setOnPanGesturedPointIndex(int onPanGesturedPointIndex) {
		mOnPanGesturedPointIndex = onPanGesturedPointIndex;
	}

	public void setValidRect(RectF validRect) {
		mValidRect = validRect;
	}

	/**
	 * 編集開始用に初期化＆セットアップをする．
	 *
	 * @param validRect
	 *            範囲
	 */
	public void setup(final RectF validRect) {
		// Order matters: the rectangle is stored before the anchor points are created. The curve
		// is set to null so getEQCurve skips destroy, handles are generated before sampling, and
		// the counter ends at the 0 returned by getEQCurve.
		mCursorImage.setHidden(true);
		mValidRect = validRect;
		initFrameSize(mValidRect);
		mCurveId = 0;
		mCurrentEqCurve = null;
		generateBezierCurve();
		mCurveId = getEQCurve();
	}

}
