// Stand-in for the support RenderScript library (android.support.v8.renderscript): a Gaussian
// blur in plain Java, one horizontal and one vertical pass over each ARGB channel.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float mRadius = 5f;
    private Allocation mInput;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /** radius in pixels; the kernel spans radius pixels each side with sigma = radius / 3. */
    public void setRadius(float radius) {
        mRadius = radius;
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    /** Blurs the input into out (which may be the input itself); edges repeat the border pixel. */
    public void forEach(Allocation out) {
        int w = mInput.mWidth;
        int h = mInput.mHeight;
        int r = Math.max(1, (int) Math.ceil(mRadius));
        float sigma = Math.max(mRadius, 1f) / 3f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] tmp = new int[w * h];
        pass(mInput.mPixels, tmp, w, h, kernel, r, 1, w);
        pass(tmp, out.mPixels, h, w, kernel, r, w, 1);
    }

    // Blurs along lines of length len (step apart), count lines (lineStep apart)
    private static void pass(int[] src, int[] dst, int len, int count, float[] kernel, int r, int step, int lineStep) {
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            for (int x = 0; x < len; x++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    int xx = Math.min(len - 1, Math.max(0, x + k));
                    int c = src[base + xx * step];
                    float wk = kernel[k + r];
                    a += wk * (c >>> 24);
                    red += wk * ((c >> 16) & 0xFF);
                    g += wk * ((c >> 8) & 0xFF);
                    b += wk * (c & 0xFF);
                }
                dst[base + x * step] = (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }

    /** Nothing native is held; the Java arrays go with the object. */
    public void destroy() {
    }
}
