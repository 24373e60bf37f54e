/*
 * Wraps a native audio-sample object whose handle is passed to the constructor; every getter
 * forwards mNativeContext to a native call. dispose releases the native object once and zeroes the
 * handle, so later calls pass 0, and finalize calls dispose as a fallback.
 */
package com.obmelio;

public class AudioSamples {

    public void dispose() {
        if(mNativeContext != 0) {
            jniDispose(mNativeContext);
            mNativeContext = 0;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns the samples from index start onward as a float array produced by native code.
     */
    public float[] getAudioSamples(int start) {
        return jniGetAudioSamples(mNativeContext, start);
    }

    public int getNumActualSamples() {
        return jniGetNumActualSamples(mNativeContext);
    }

    public float getSampleRate() {
        return jniGetSampleRate(mNativeContext);
    }

    /**
     * Fills the caller's buffer in place rather than returning a new array.
     */
    public void getSpectrum(float[] buffer) {
        jniGetSpectrum(mNativeContext, buffer);
    }

    public boolean isFormatPCM() {
        return jniIsFormatPCM(mNativeContext);
    }

    public AudioSamples(long context) { mNativeContext = context; }

    private native void jniDispose(long context);
    private native float[] jniGetAudioSamples(long context, int start);
    private native int jniGetNumActualSamples(long context);
    private native float jniGetSampleRate(long context);
    private native void jniGetSpectrum(long context, float[] buffer);
    private native boolean jniIsFormatPCM(long context);
    public long mNativeContext = 0L;
}
