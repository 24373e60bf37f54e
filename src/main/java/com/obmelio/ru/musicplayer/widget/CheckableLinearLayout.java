package com.obmelio.ru.musicplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Row layout of a multiple-choice list: the list's checked state of the row is handed on to the
 * row's check box (android.R.id.checkbox), which the row shows and whose listener acts on it.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Checkable getCheckBox() {
        Object view = findViewById(android.R.id.checkbox);
        return (view instanceof Checkable) ? (Checkable) view : null;
    }

    @Override
    public void setChecked(boolean checked) {
        Checkable checkBox = getCheckBox();
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        Checkable checkBox = getCheckBox();
        return checkBox != null && checkBox.isChecked();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
