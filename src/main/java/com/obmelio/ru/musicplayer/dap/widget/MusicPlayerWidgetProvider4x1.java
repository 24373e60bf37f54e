/*
 * Chooses the one-row card layout for this widget whatever size the host reports, and names this
 * class as the component to update.
 */
package com.obmelio.ru.musicplayer.dap.widget;

import android.content.Context;
import android.os.Bundle;

import com.obmelio.ru.musicplayer.R;

/**
 * Player widget one cell high: always the one-row card.
 */
public class MusicPlayerWidgetProvider4x1 extends MusicPlayerWidgetProvider {

    @Override
    protected Class<?> getComponentClass() {
        return MusicPlayerWidgetProvider4x1.class;
    }

    @Override
    protected int getLayoutIDBy(Context context, Bundle configrations) {
        // The size bundle is ignored here, unlike the 4x2 and 4x3 providers, which check
        // isSupportedAppWidgetSize.
        return R.layout.appwidget_card_1;
    }
}
