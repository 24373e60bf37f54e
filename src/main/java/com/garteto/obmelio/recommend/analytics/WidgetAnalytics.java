package com.garteto.obmelio.recommend.analytics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garteto.obmelio.recommend.LOG;

/**
 * A transparent activity to track analytics for widget click.
 * This activity starts a browser view and then finished at onCreate.
 */
public class WidgetAnalytics extends Activity {
    /**
     * E-obmelio music
     */
    public static final int E_OBMELIO_MUSIC_WIDGET = 1;
    /**
     * Obmelio Direct
     */
    public static final int OBMELIO_DIRECT_WIDGET = 2;
    /**
     * no value
     */
    private static final int UNKNOWN_WIDGET = -1;
    /**
     * Extras EVENT_FROM EVENT_FROM
     */
    public static final String EXTRA_EVENT_FROM = ".intent.extra.EVENT_FROM";
    /**
     * Extras CATEGORY Category name
     */
    public static final String EXTRA_CATEGORY = ".intent.extra.CATEGORY";
    /**
     * Extras TITLE Contents title
     */
    public static final String EXTRA_TITLE = ".intent.extra.TITLE";
    /**
     * Extras SUB_TITLE Contents sub-title
     */
    public static final String EXTRA_SUB_TITLE = ".intent.extra.SUB_TITLE";
    /**
     * Extras DISPLAY_NUMBER Content selection rankings
     */
    public static final String EXTRA_DISPLAY_NUMBER = ".intent.extra.DISPLAY_NUMBER";
    /**
     * Extras of browsing URL BROWSE_URL Browsing URL
     */
    public static final String EXTRA_BROWSE_URL = ".intent.extra.BROWSE_URL";

    /**
     * Starting the common processes of E-OBMELIO MUSIC / ObmelioDirect widgets and differentiating procedures for each widget.
     * (Only the Analytics process is divided; the browsing URL process is shared.)
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        LOG.i( "WidgetAnalytics" );
        // A missing extra yields UNKNOWN_WIDGET (-1). Any value that matches no case sends no
        // event, but the browse URL below is still opened.
        int intExtra = getIntent().getIntExtra( EXTRA_EVENT_FROM, UNKNOWN_WIDGET );
        String category = getIntent().getStringExtra( EXTRA_CATEGORY );
        String title = getIntent().getStringExtra( EXTRA_TITLE );
        String subTitle = getIntent().getStringExtra( EXTRA_SUB_TITLE );
        // A missing display number is reported as ranking 0.
        int displayNumber = getIntent().getIntExtra( EXTRA_DISPLAY_NUMBER, 0 );
        switch (intExtra) {
            case E_OBMELIO_MUSIC_WIDGET:
                SendAnalytics.sendEonkyoMusicSelectContent
                        ( this, category, title, subTitle, displayNumber, SendAnalytics.Value.SCREEN_NAME_E_OBMELIO_WIDGET );
                break;
            case OBMELIO_DIRECT_WIDGET:
                // The extras are shared by both widgets, so their meaning depends on the source:
                // here the title becomes the description and the sub-title becomes the product
                // name.
                SendAnalytics.sendObmelioDirectSelectContent
                        ( this, category,title, subTitle, displayNumber, SendAnalytics.Value.SCREEN_NAME_OBMELIO_DIRECT_WIDGET );
                break;
            case UNKNOWN_WIDGET:

                break;
        }
        String browserUrl = getIntent().getStringExtra( EXTRA_BROWSE_URL );
        // The tracking query is appended with "?", or with "&" when the browse URL already has a
        // query. For example, ".../item" becomes ".../item?utm_source=usefulapp&utm_medium=app".
        String googleAnalyticsReferrerUri = browserUrl + (browserUrl.contains("?") ? "&" : "?") + "utm_source=usefulapp&utm_medium=app";
        LOG.i("GoogleAnalyticsReferrerUri=" + googleAnalyticsReferrerUri);
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( googleAnalyticsReferrerUri ) );
        // NEW_TASK opens the viewer in its own task, independent of this activity, which finishes
        // right away.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity( intent );
        // Finishing inside onCreate keeps this transparent activity from ever being shown. The
        // analytics call has already returned because logEvent does not block.
        finish();
    }
}
