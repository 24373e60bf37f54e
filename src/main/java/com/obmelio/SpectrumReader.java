/*
 * Wraps a native spectrum analyser whose handle is created in the constructor and freed by dispose
 * or finalization. getSpectrum fills a caller's float array through a native call that also
 * receives the attached MusicPlayer's native handle. getNumData returns the count the native side
 * reports.
 */
package com.obmelio;

import com.obmelio.configuration.Configuration;

public class SpectrumReader {
    /**
     * Native handle, reset to 0 by dispose; dispose skips the free when it is already 0, so a
     * second call does nothing.
     */
    protected long mNativeContext = 0;
    
    private MusicPlayer mPlayer = null;
    
    public static int kOutputTypeLinear = 0;
    public static int kOutputTypeDecibel = 1;

    public SpectrumReader(MusicPlayer player){
    	mNativeContext = jniNew(0);
    	mPlayer = player;
    	// A minimum signal strength of -140 is set only when the configured product brand is 0;
    	// otherwise none is set here.
    	if(Configuration.getProductBrand() == 0){
        	jniSetMinimumSignalStrength(mNativeContext, -140.f);
    	}
    }
    
    private native boolean jniGetSpectrum(long profileHandle, long playerHandle, int type, float[] datas);
    private native int jniGetNumData(long handle);
    private native long jniNew(int mode);
    private native void jniDispose(long handle);
    private native void jniSetMinimumSignalStrength(long handle, float minimumSignalStrength);

    public void dispose(){
    	if(mNativeContext != 0) {
    		jniDispose(mNativeContext);
    		mNativeContext = 0;
    	}
    }
    
	@Override
	protected void finalize() throws Throwable {
		try {
			dispose();
		} finally {
			super.finalize();
		}
	}

	public int getNumData(){
		return this.jniGetNumData(mNativeContext);
	}

    /*
     * @type kOutputTypeLinear / kOutputTypeDecibel
     */
    public boolean getSpectrum(int type, float[] datas){
    	// With no player attached, a player handle of 0 is passed to the native call.
    	long playerHandle = 0;
    	if(mPlayer != null){
    		playerHandle = mPlayer.mNativeContext;
    	}
    	return this.jniGetSpectrum(mNativeContext, playerHandle, type, datas);
    }

    public void setMinimumSignalStrength(float minimumSignalStrength) {
        jniSetMinimumSignalStrength(mNativeContext, minimumSignalStrength);
    }

    public void setMusicPlayer(MusicPlayer player){
    	mPlayer = player;
    }
}
