// Stand-in for the support RenderScript library (android.support.v8.renderscript): a copy of a
// bitmap's pixels that scripts work on.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final int mWidth;
    final int mHeight;
    final int[] mPixels;
    private final Element mElement = new Element();

    private Allocation(Bitmap bitmap) {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        mPixels = new int[mWidth * mHeight];
        bitmap.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    public Element getElement() {
        return mElement;
    }

    /** Writes the pixels back into a bitmap of the same size. */
    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
    }

    /** Nothing native is held; the Java arrays go with the object. */
    public void destroy() {
    }
}
