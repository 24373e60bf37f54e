package com.obmelio.ru.musicplayer.dap.widget;

import android.content.Context;
import android.os.Bundle;

import com.obmelio.ru.musicplayer.R;

/**
 * Player widget three cells high: the artwork layout, or the one-row card when the host makes
 * it lower than its resize minimum.
 */
public class MusicPlayerWidgetProvider4x3 extends MusicPlayerWidgetProvider {

    @Override
    protected Class<?> getComponentClass() {
        return MusicPlayerWidgetProvider4x3.class;
    }

    @Override
    protected int getLayoutIDBy(Context context, Bundle configrations) {
        if (isSupportedAppWidgetSize(context, configrations)) {
            return R.layout.appwidget_artwork_1;
        } else {
            return R.layout.appwidget_card_1;
        }
    }
}
