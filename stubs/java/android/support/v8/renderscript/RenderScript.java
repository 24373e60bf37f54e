// Stand-in for the support RenderScript library (android.support.v8.renderscript), which no
// registry serves: a context object; the work is done in plain Java by Allocation and
// ScriptIntrinsicBlur.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing native is held; the Java arrays go with the object. */
    public void destroy() {
    }
}
