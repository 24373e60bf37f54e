/*
 * A dialog preference that edits a pre-amp gain in whole decibels with a seek bar. The bar's
 * progress 0..24 maps to -12..+12 dB, and the gain is stored as a float under the preference key.
 * While the user drags, every step is sent through callChangeListener, so listeners can apply the
 * gain live before anything is saved. When the dialog closes it stores the chosen value, or on
 * cancel the value the dialog opened with, and notifies the listeners again.
 */
package com.obmelio.ru.musicplayer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import unnamed.nolog;

public class ReplayGainPreAmpPreference
        extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "ReplayGainPreAmpPreference";
    private static final int LAYOUT_PADDING = 25;
    /**
     * Static, so every instance shares it; each constructor replaces it with the context's default
     * SharedPreferences.
     */
    private static SharedPreferences mSharedPref = null;
    /**
     * Gives 25 seek bar steps of 1 dB each.
     */
    private static final int MAX_VALUE = 24;
    /**
     * Progress when the dialog opened; a cancel writes it back.
     */
    private int mInitValue = 0;
    private Context mContext;

    private SeekBar mSeekBar;
    private TextView mTextView;
    /**
     * Stays 0 unless the XML default parses as a float.
     */
    private float mDefaultGain;


    public ReplayGainPreAmpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * For example, 25 dp at density 2.0 gives 50 px.
     */
    private static float convertDp2Px(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }


    // Seek bar progress 0..24 maps to a gain of -12..+12 dB.
    private int getGainFromProgress(int progress) {
        return (progress - 12);
    }


    private int getProgressFromGain(int gain) {
        return (gain + 12);
    }


    /**
     * Truncates the stored gain, maps it to progress and clamps it to the bar's range. A stored
     * 2.9 gives 2 and then progress 14, 15.0 gives 27 which is clamped to 24, and -20.0 gives -8
     * which is clamped to 0.
     */
    private int getValueFromPref() {
        int storedGainStep = getProgressFromGain((int) mSharedPref.getFloat(getKey(), mDefaultGain));
        return Math.max(0, Math.min(storedGainStep, 24));
    }


    /**
     * Stores the value before notifying and ignores the listener's return value, so the value is
     * saved even if a listener rejects it.
     */
    private void setValueToPref(int progress) {
        float gain = getGainFromProgress(progress);
        SharedPreferences.Editor e = getEditor();
        if (e != null) {
            e.putFloat(getKey(), gain);
            e.apply();
        }
        callChangeListener(gain);
    }


    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }


    @Override
    protected View onCreateDialogView() {
        LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);

        int padding = (int) convertDp2Px(LAYOUT_PADDING, mContext);
        int paddingTop = (int) convertDp2Px(10, mContext);

        mTextView = new TextView(mContext);
        mTextView.setPaddingRelative(padding, paddingTop, padding, paddingTop / 2);

        mSeekBar = new SeekBar(mContext);
        mSeekBar.setPadding(padding, paddingTop / 2, padding, paddingTop);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setMax(MAX_VALUE);

        // setProgress is called after the listener is attached, but onProgressChanged ignores
        // changes not made by the user, so this triggers no notification.
        int value = getValueFromPref();
        mInitValue = value;

        mTextView.setText(String.format(Locale.getDefault(),
                "%d dB", getGainFromProgress(value)));

        container.addView(mTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mSeekBar.setProgress(value);
        container.addView(mSeekBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return container;
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // A cancel rewrites and re-notifies the starting value, which undoes any gain already
        // pushed live during dragging.
        if (positiveResult) {
            setValueToPref(mSeekBar.getProgress());
        } else {
            setValueToPref(mInitValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String str = a.getString(index);
        try {
            // If the attribute does not parse, mDefaultGain keeps its previous value.
            mDefaultGain = Float.parseFloat(str);
        } catch (NumberFormatException e) {
        }
        nolog.log();
        return mDefaultGain;
    }

    @Override
    public void onProgressChanged(
            SeekBar seekBar,
            int progress,
            boolean fromUser) {

        // Only user drags update the label and notify listeners; nothing is stored until the
        // dialog closes.
        if (fromUser) {
            float gain = getGainFromProgress(progress);
            mTextView.setText(String.format(Locale.getDefault(),
                    "%d dB", (int) gain));
            callChangeListener(gain);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
