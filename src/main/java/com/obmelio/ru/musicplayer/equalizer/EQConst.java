/*
 * Shared constants for the equalizer: timer intervals in milliseconds, the FFT length, preset
 * limits, two -1 sentinels, touch event codes, point size, frequency, boost and octave limits,
 * preset type codes and setting file names.
 */
package com.obmelio.ru.musicplayer.equalizer;

public class EQConst {

    public static final int kTimerIntervalMilliSecUpdateFft            = 100;
    public static final int kTimerIntervalMilliSecApplyEqCurve         = 333;

    public static final int kFftLength = 2048;

    public static final int kEqPresetNameMaxBytes = 100;
    public static final int kEqPresetCountMax = 1000;

    public static final int kEQIndexUnselected = -1;
    public static final int kFlagPointDragHasEnded = -1;

    /**
     * Event codes passed to EQTouchControl.handleControlPointMove by ControlPoint's touch
     * listener; Moved is also sent on touch down, and MoveEnded on both up and cancel.
     */
    public static final int kEventControlPointMoved         = 0;
    public static final int kEventControlPointRemoved       = 1;
    public static final int kEventControlPointMoveEnded     = 2;
    public static final int kEventControlPointRemovedOnEdge = 3;

    public static final int kRectSizeControlPoint      = 30;
    public static final int kMaxEQFrequencyHz          = 32000;
    public static final int kMaxEQBoostdB              = 12;
    public static final int kNumEQFreqOctave           = 10;
    public static final int kThresholdOnAlinePx        = 40;

    public static final int kEQTypeUserPreset = 0;
    public static final int kEQTypeArtistPreset = 1;

    public static final String kCurrentSettingFileName = ".eq";
    public static final String kEqSettingFilePrefix = ".plist";
    public static final String kEqPresetNameUserCustom = "Custom";
    public static final String kEqPresetNameFlat = "Flat";
    public static final String kFeaturedEqArtistImageFileName  = "ArtistImage.jpg";
}
