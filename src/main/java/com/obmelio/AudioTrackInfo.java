/*
 * Describes one audio track through a native info handle plus a MediaItem built from a second
 * handle. Most getters pass mNativeContext to native calls; getDisplayedFormat lets the native MQA
 * status override the format type given to the constructor, and shouldChangeToShortFilter combines
 * that result with the DAC filter read through DAPControl. dispose releases the handle once and
 * finalize calls dispose as a fallback.
 */
package com.obmelio;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AudioTrackInfo {
    public static final int DisplayedFormatTypeAac  = 778133859;
    public static final int DisplayedFormatTypeAiff = 778135910;
    public static final int DisplayedFormatTypeAlac = 1634492771;
    public static final int DisplayedFormatTypeDff  = 778331750;
    public static final int DisplayedFormatTypeDsd  = 778335076;
    public static final int DisplayedFormatTypeDsf  = 778335078;
    public static final int DisplayedFormatTypeFlac = 1718378851;
    public static final int DisplayedFormatTypeMp3  = 778924083;
    public static final int DisplayedFormatTypeMqa  = 778924385;
    public static final int DisplayedFormatTypeMqaStudio = 1836146990;
    public static final int DisplayedFormatTypeOgg  = 779052903;
    public static final int DisplayedFormatTypeUnknown = 0;
    public static final int DisplayedFormatTypeWav  = 779575670;
    /**
     * Values returned by getMQAFormat; getDisplayedFormat treats 0 as not MQA, 2 as MQA Studio and
     * any other value as MQA.
     */
    public static final int InputFormatMQA = 1;
    public static final int InputFormatMQAStudio = 2;
    public static final int InputFormatNotValidMQA = 0;
    public static final int OutputFormatASIO = 2;
    public static final int OutputFormatDSD = 1;
    public static final int OutputFormatPCM  = 0;
    /**
     * Cache codes for mShouldChangeToShortFilter, where 0 means not yet computed.
     */
    private static final int ShouldChangeToShortFilterFalse = 2;
    private static final int ShouldChangeToShortFilterTrue = 1;
    /**
     * Shared by all instances, so the suggestion cycle runs across tracks instead of restarting
     * for each one.
     */
    private static int mShouldChangeToShortFilterCount = 0;

    private int mDisplayedType = DisplayedFormatTypeUnknown;
    private MediaItem mItem = null;
    private int mShouldChangeToShortFilter = 0;

    /**
     * Keeps the handle returned by jniAddRef(info), which dispose later passes to jniDispose;
     * displayed_type is the answer whenever the track is not MQA.
     */
    public AudioTrackInfo(long info, long item, int displayed_type) {
        mDisplayedType = displayed_type;
        mNativeContext = jniAddRef(info);
        mItem = new MediaItem(item);
    }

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

    public int getBitDepth() {
        return jniGetBitDepth(mNativeContext);
    }

    public int getCurrentTrackNumber() {
        return jniGetCurrentTrackNumber(mNativeContext);
    }

    /**
     * Example: MQA status 0 returns the constructor's type, 2 returns
     * DisplayedFormatTypeMqaStudio, and 1 returns DisplayedFormatTypeMqa.
     */
    public int getDisplayedFormat() {
        int mqa_format = getMQAFormat();
        return (mqa_format == InputFormatNotValidMQA) ? mDisplayedType :
                (mqa_format == InputFormatMQAStudio ? DisplayedFormatTypeMqaStudio : DisplayedFormatTypeMqa);
    }

    public int getDuration() {
        return jniGetDuration(mNativeContext);
    }

    protected long getInternalContext() {
        return mNativeContext;
    }

    public MediaItem getItem() {
        return mItem;
    }

    /**
     * Reads the MQA status through jniGetNRBFormat.
     */
    public int getMQAFormat() {
        return jniGetNRBFormat(mNativeContext);
    }

    public int getModifiedFlags() {
        return jniGetModifiedFlags(mNativeContext);
    }

    public int getOriginalSamplingRate() {
        return jniGetOriginalSamplingRate(mNativeContext);
    }

    public int getOutputFormat() {
        return jniGetOutputFormat(mNativeContext);
    }

    public int getSamplingRate() {
        return jniGetSamplingRate(mNativeContext);
    }

    public boolean isRealtimeDSDConvProcessing() {
        return jniIsRealtimeDSDConvProcessing(mNativeContext);
    }

    protected void setTrackNumber(int val) {
    }

    /**
     * Computed on the first call and cached per instance, so later calls on the same object repeat
     * that answer. For MQA tracks whose DAC filter is not already short, the answer is true only
     * when the static counter is 0; the counter then climbs and resets after passing 10, so true
     * comes once in every 11 such tracks (1st, 12th, 23rd). A short filter resets the counter and
     * gives false; non-MQA tracks give false and leave the counter alone.
     */
    public boolean shouldChangeToShortFilter() {
        boolean ret = false;
        if(mShouldChangeToShortFilter == 0) {
            int displayed_format = getDisplayedFormat();
            if(displayed_format == DisplayedFormatTypeMqa ||
                    displayed_format == DisplayedFormatTypeMqaStudio) {
                // A new DAPControl is built from the library's shared context on each computation;
                // if the service cannot be reached, getDacFilter returns sharp, which counts as
                // not short.
                DAPControl dapCtrl = new DAPControl(ObmelioLibrary.getContext());
                int dac_filter = dapCtrl.getDacFilter();
                if(dac_filter != DAPControl.DIGITAL_FILTER_STATE_SHORT) {
                    ret = (mShouldChangeToShortFilterCount == 0);
                    ++mShouldChangeToShortFilterCount;
                    if(mShouldChangeToShortFilterCount > 10)
                        mShouldChangeToShortFilterCount = 0;
                } else {
                    mShouldChangeToShortFilterCount = 0;
                }
            }
            mShouldChangeToShortFilter =
                    (ret == true) ? ShouldChangeToShortFilterTrue : ShouldChangeToShortFilterFalse;
        }
        return mShouldChangeToShortFilter == ShouldChangeToShortFilterTrue;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface MQA_TYPE {}
    @Retention(RetentionPolicy.SOURCE)
    public @interface OUTPUT_FORMAT {}

    private native long jniAddRef(long context);
    private native void jniDispose(long context);
    private native int jniGetBitDepth(long context);
    private native int jniGetCurrentTrackNumber(long context);
    private native int jniGetDisplayedFormat(long context);
    private native int jniGetDuration(long context);
    private native int jniGetModifiedFlags(long context);
    private native int jniGetNRBFormat(long context);
    private native int jniGetOriginalSamplingRate(long context);
    private native int jniGetOutputFormat(long context);
    private native int jniGetSamplingRate(long context);
    private native boolean jniIsRealtimeDSDConvProcessing(long context);
    public long mNativeContext = 0L;
}
