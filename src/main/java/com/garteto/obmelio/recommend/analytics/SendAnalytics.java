package com.garteto.obmelio.recommend.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.nolog;

public final class SendAnalytics {


    /**
     * Event name
     */
    private static final class Event {
        // Event E-OBMELIO Music Section Content Select
        @Size ( max = 40,min = 1 )
        static final String E_OBMELIO_MUSIC_SELECT_CONTENT =  "recommend_e_obmelio_music_select_content";

        @Size ( max = 40,min = 1 )
        static final String OBMELIO_DIRECT_SELECT_CONTENT = "recommend_obmelio_direct_select_content";
    }

    /**
     * Param name
     */
    private static final class Param {

        /**
         * Section category name string
         */
        @Size ( max = 40,min = 1 )
        static final String CATEGORY = "recommend_category";

        /**
         * Contents title string
         */
        @Size ( max = 40,min = 1 )
        static final String TITLE = "recommend_title";

        /**
         * Artist name string
         */
        @Size ( max = 40,min = 1 )
        static final String ARTIST_NAME = "recommend_artist_name";

        /**
         * Number of content ranking (number of content on the screen at the time of selected content)
         */
        @Size ( max = 40,min = 1 )
        static final String RANKING = "recommend_ranking";

        /**
         * E-obmelio music name or ObmelioDirect product name
         */
        @Size ( max = 40,min = 1 )
        static final String PRODUCT_NAME = "recommend_product_name";

        /**
         * Section Description String
         */
        @Size ( max = 40,min = 1 )
        static final String DESCRIPTION = "recommend_description";

        /**
         * Screen name where the selected content is displayed
         */
        @Size ( max = 40,min = 1 )
        static final String SCREEN_NAME = "recommend_screen_name";
    }

    /**
     * Param Value
     */
    public static final class Value {


        // Screen names

        /**
         * E-OBMELIO music main screen (tablet normal view)
         */
        public static final String SCREEN_NAME_E_OBMELIO_ACTIVITY = "EonkyoActivity";

        /**
         * E-OBMELIO music widget
         */
        static final String SCREEN_NAME_E_OBMELIO_WIDGET = "EonkyoWidget";

        /**
         * ObmelioDirect music widget
         */
        static final String SCREEN_NAME_OBMELIO_DIRECT_WIDGET = "ObmelioDirectWidget";
    }

    /**
     * Debug flag
     */
    private static final boolean DEBUG = false;
    /**
     * Log Tag
     */
    private static final String TAG = "SendAnalytics";

    /**
     * Private constructor, can not be used.
     */
    private SendAnalytics() {
    }

    /**
     * Send a select_content event with the section category and content information when content is selected in E-OBMELIO music.
     *
     * @param context    Context
     * @param category   section category name
     * @param title      contents title
     * @param artistName Contents artist name
     * @param ranking    Number of content ranking (number of content on the screen at the time of selected content)
     * @param screenName Screen name where contents are displayed
     */
    public static void  sendEonkyoMusicSelectContent
            (@NonNull Context context,@NonNull String category,@Nullable String title,
             @Nullable String artistName,int ranking,@NonNull String screenName) {

        // Create the data of Bundle
        Bundle bundle = new Bundle();
        // Bundle.putString accepts null, so a null title or artist name is stored as a null value
        // under its key rather than omitted.
        bundle.putString( Param.CATEGORY , category );
        bundle.putString( Param.TITLE , title );
        bundle.putString( Param.ARTIST_NAME , artistName );
        // Ranking is stored as an int, not a string, so it is logged as a numeric parameter.
        bundle.putInt( Param.RANKING , ranking );
        bundle.putString( Param.SCREEN_NAME , screenName );

        // Create a tracker and send data.


        final FirebaseAnalytics firebaseAnalytics
                = FirebaseAnalytics.getInstance( context );
        // getInstance returns one shared instance per application. logEvent only queues the event
        // and returns without waiting for an upload.
        firebaseAnalytics.logEvent( Event.E_OBMELIO_MUSIC_SELECT_CONTENT, bundle );
    }

    /**
     * Send a select_content event with the section category and content information when content is selected on ObmelioDirect
     *
     * @param context            context
     * @param category           category name
     * @param description        description
     * @param productName        product name
     * @param ranking            Order in which content was selected at screen time
     * @param screenName         Screen name where content is presented
     */
    public static void sendObmelioDirectSelectContent
            (@NonNull Context context, @NonNull String category, @Nullable String description,
             @Nullable String productName, int ranking, @NonNull String screenName) {

        // Create the data of Bundle
        Bundle bundle = new Bundle();
        // Category, ranking and screen name use the same keys as the E-OBMELIO event, so both can be
        // broken down the same way; description and product name take the place of title and
        // artist name.
        bundle.putString( Param.CATEGORY, category );
        bundle.putString( Param.DESCRIPTION, description );
        bundle.putString( Param.PRODUCT_NAME, productName );
        bundle.putInt( Param.RANKING, ranking );
        bundle.putString( Param.SCREEN_NAME, screenName );

        // Use a tracker to output data
        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // A separate event name keeps ObmelioDirect selections counted apart from E-OBMELIO music
        // selections.
        firebaseAnalytics.logEvent( Event.OBMELIO_DIRECT_SELECT_CONTENT, bundle );
    }


    /**
     * Set the screen name in Firebase Analytics.
     *
     * @param activity   parent activity
     * @param screenName set screen name
     */
    @Deprecated
    public static void setScreenName
            (@NonNull Activity activity, @NonNull String screenName) {
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(activity);
        // Firebase expects setCurrentScreen on the main thread. A null class override makes it
        // record the activity's own class name.
        instance.setCurrentScreen( activity, screenName ,null );
        String message = activity.getComponentName() + " set " + "screen name to " + screenName;
        nolog.log();
    }
}
