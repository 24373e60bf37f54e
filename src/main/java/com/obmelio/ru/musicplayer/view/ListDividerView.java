package com.obmelio.ru.musicplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.util.Commons;

/**
 * ListDividerView<br>
 * This class sets a divider of ListView.<br>
 */
public class ListDividerView extends View {

	@SuppressWarnings("unused")
	private final String TAG = ListDividerView.class.getSimpleName();

	private float mDividerBlackHeight = 0;
	private float mDividerWhiteHeight = 0;
	private int mDividerBlackColor;
	private int mDividerWhiteColor;
	private Paint mPaint = new Paint();

	/**
	 * Constructor.
	 * Called from runtime generation.
	 * @param context Context
	 */
	public ListDividerView(Context context) {
		// Without attrs, both heights stay 0 and the view measures 0 pixels high.
		super(context);
	}

	/**
	 * Constructor.
	 * Referring to XML, attrs may be set.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public ListDividerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Setup the style set in the XML.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			//Retrieve styles.
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ListDividerView);
			if (ta != null) {
				// Indices follow the styleable order: black colour 0, black height 1, white colour
				// 2, white height 3. The default 0 (transparent) is what onDraw treats as
				// "skip this line".
				mDividerBlackColor = ta.getInt(R.styleable.ListDividerView_dividerBlackColor, 0);
				mDividerWhiteColor = ta.getInt(R.styleable.ListDividerView_dividerWhiteColor, 0);
				mDividerBlackHeight = ta.getDimensionPixelSize(R.styleable.ListDividerView_dividerBlackHeight, 0);
				mDividerWhiteHeight = ta.getDimensionPixelSize(R.styleable.ListDividerView_dividerWhiteHeight, 0);
				ta.recycle();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// The lines span the display width, not the view width.
		float pLineWidth = Commons.getDisplayWidth();
		// Example: black 1 px and white 2 px give a total of 3. The white line is centred at y=2
		// with stroke 2, and the black line at y=0.5.
		float pLineTop = mDividerBlackHeight + mDividerWhiteHeight;
		
		if (mDividerWhiteColor != 0) {
			mPaint.setColor(mDividerWhiteColor);
			mPaint.setStrokeWidth(mDividerWhiteHeight);
			canvas.drawLine(0, pLineTop - mDividerWhiteHeight / 2, pLineWidth, pLineTop - mDividerWhiteHeight / 2, mPaint);
		}

		if (mDividerBlackColor != 0) {
			mPaint.setColor(mDividerBlackColor);
			mPaint.setStrokeWidth(mDividerBlackHeight);
			canvas.drawLine(0, mDividerBlackHeight / 2, pLineWidth, mDividerBlackHeight / 2,mPaint);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		float pMaxHeight = 0;
		pMaxHeight = mDividerBlackHeight + mDividerWhiteHeight;
		// Height is the sum of both divider heights, truncated to int. Width takes the spec size
		// whatever the mode.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int)pMaxHeight);
	}
}
