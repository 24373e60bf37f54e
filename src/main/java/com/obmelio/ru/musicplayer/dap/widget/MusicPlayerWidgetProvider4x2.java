package com.obmelio.ru.musicplayer.dap.widget;

import android.content.Context;
import android.os.Bundle;

import com.obmelio.ru.musicplayer.R;

/**
 * Player widget two cells high: the two-row card, or the one-row card when the host makes it
 * lower than its resize minimum.
 */
public class MusicPlayerWidgetProvider4x2 extends MusicPlayerWidgetProvider {

    @Override
    protected Class<?> getComponentClass() {
        return MusicPlayerWidgetProvider4x2.class;
    }

    @Override
    protected int getLayoutIDBy(Context context, Bundle configrations) {
        if (isSupportedAppWidgetSize(context, configrations)) {
            return R.layout.appwidget_card_2;
        } else {
            return R.layout.appwidget_card_1;
        }
    }
}
