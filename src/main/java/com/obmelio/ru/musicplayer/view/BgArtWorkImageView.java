package com.obmelio.ru.musicplayer.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.util.Commons;

import unnamed.nolog;

/**
 * This class is to define BgArtWorkImageView which is used to draw AlbumArt.
 */
public class BgArtWorkImageView extends ImageView {
	
	private final String TAG = BgArtWorkImageView.class.getSimpleName();
	
	private final boolean DEBUG = false;

	private int mScaledSize = 0; //Length of height/width after scaling.
	
	public BgArtWorkImageView(Context context) {
		super(context);
		initialize(context);
	}

	public BgArtWorkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public BgArtWorkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	public BgArtWorkImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}

	/**
	 * Get the resized matrix.
	 *
	 * @param	pWidth		The width of a drawable.
	 * @param	pHeight		The Height of a drawable.
	 * @return	Matrix		The matrix of the drawable.
	 */
	private Matrix getResizedMatrix(int pWidth, int pHeight) {
		int aviableWidth = getWidth();
		int aviableHeight = getHeight();
		int propertySize = mScaledSize;
		Matrix aMat = super.getImageMatrix();
		RectF aOriginalSize = new RectF(0, 0, pWidth, pHeight);
		RectF aDstSize = new RectF(0, 0, propertySize, propertySize);
		// This centres the square on the view. With mScaledSize 1200 and a view 720 wide, dx is
		// -240. The difference is halved in int arithmetic before it becomes a float.
		float dx = -((propertySize - aviableWidth) / 2);
		float dy = -((propertySize - aviableHeight) / 2);
		// The image is first fitted inside a square of mScaledSize, keeping its aspect ratio, and
		// then shifted by dx/dy.
		aMat.setRectToRect(aOriginalSize, aDstSize, Matrix.ScaleToFit.CENTER);
		aMat.postTranslate(dx, dy);
		
		return aMat;
	}
	
	/**
	 * Initialize information for scaling.
	 * 
	 * @param context Context
	 */
	private void initialize(Context context) {

		// With a null context, mScaledSize stays 0 and the target square has no size.
		if(context != null) {
			Resources r = context.getResources();
			mScaledSize = r.getDimensionPixelSize(R.dimen.dap_background_album_art);
			int aviableHeight = Commons.getDisplayHeight();

			// Depending on the height of display part of AlbumArt will be displayed,
			// Therefore also adjust the image to make the height larger than the height specification.
			if(aviableHeight > mScaledSize) {
				// On displays taller than the resource size, the square is grown past the display
				// height by the adjust size, so the image covers the full height.
				mScaledSize = aviableHeight + r.getDimensionPixelSize(R.dimen.dap_background_album_art_adjust_size);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		nolog.isLoggingEnabled();
		// Drop the drawable on detach so the view no longer holds the image.
		super.setImageDrawable(null);
		super.onDetachedFromWindow();
	}


	/**
	 * Resize the image after defining the size.<br>
	 * This method detect the height and width of this view.
	 * 
	 * @param	changed		Define whether the size was changed
	 * @param	left		edge of the rectangle to make the drawable.
	 * @param	top			edge of the rectangle to make the drawable.
	 * @param	right		edge of the rectangle to make the drawable.
	 * @param	bottom		edge of the rectangle to make the drawable.
	 * @see android.widget.ImageView#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		
		// dx/dy depend on getWidth()/getHeight(), which only have their final values after layout.
		// So the matrix is recomputed whenever the bounds change.
		if (changed) {
			Drawable pDrawable = getDrawable();
			// Only the MATRIX scale type uses the image matrix; other scale types are left to
			// ImageView.
			if (pDrawable != null && getScaleType() == ScaleType.MATRIX) {
				int pWidth = pDrawable.getIntrinsicWidth();
				int pHeight = pDrawable.getIntrinsicHeight();
				
				Matrix aMat = getResizedMatrix(pWidth, pHeight);
				setImageMatrix(aMat);
			}
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		
		if (bitmap != null && getScaleType() == ScaleType.MATRIX) {
			int pWidth = bitmap.getWidth();
			int pHeight = bitmap.getHeight();
			
			// The matrix is built from the bitmap's own size before it is passed on to ImageView.
			Matrix aMat = getResizedMatrix(pWidth, pHeight);
			setImageMatrix(aMat);
		}
		super.setImageBitmap(bitmap);
	}
	
	@Override
	public void setImageDrawable(final Drawable drawable) {
		if (drawable != null && getScaleType() == ScaleType.MATRIX) {
			int pWidth = drawable.getIntrinsicWidth();
			int pHeight = drawable.getIntrinsicHeight();
			Matrix aMat = getResizedMatrix(pWidth, pHeight);
			setImageMatrix(aMat);
		}
		super.setImageDrawable(drawable);
	}
}
