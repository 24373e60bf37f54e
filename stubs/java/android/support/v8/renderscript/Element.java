// Stand-in for the support RenderScript library (android.support.v8.renderscript): the pixel
// type of an Allocation (always ARGB_8888 ints here).
package android.support.v8.renderscript;

public class Element {
}
