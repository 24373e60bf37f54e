/*
 * Shows lyrics for one MediaItem at a time, either synchronized lyrics fetched from a web service
 * into an SpLyricsView or plain lyrics taken from the item's tags into a scrolling TextView.
 * setMediaItem chooses the path; the network path cancels any earlier LyricsRequestTask, shows a
 * spinner and starts a new task that looks up a cached lyrics id and runs the shared SpRestClient.
 * The task's listener then switches the frame to the synced view, the tag lyrics, or an error
 * layout. showChild keeps exactly one child in the frame, and mCurrentType records which one is
 * showing for the mode-change listener. Styling setters and start/stop are forwarded to both inner
 * views so either one looks and plays correctly when it is swapped in.
 */
package com.obmelio.ru.musicplayer.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obmelio.DestinationId;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.jp.library.hdlibrary.LyricsCache;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.lyrics.LyricsUtil;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpLyricsType;
import jp.welmerex.sdk.SpLyricsView;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpRestClient;
import jp.welmerex.sdk.SpRestClientBuilder;
import jp.welmerex.sdk.SpRestListener;
import jp.welmerex.sdk.SpRestRequest;
import jp.welmerex.sdk.SpServerError;
import jp.welmerex.sdk.SpSong;
import jp.welmerex.sdk.SpSongList;

import unnamed.nolog;

public class LyricsView extends FrameLayout {
    private final static String TAG = "LyricsView";

    private final static float DEFAULT_TEXT_SIZE_DP = 12f;
    /**
     * Read once when the class loads; it is only consulted by isWelmeRexLyricsEnabled outside its
     * first branch.
     */
    private final static int DESTINATION_ID = DestinationId.getDestinationId();

    /**
     * One LayoutParams instance is reused by every showChild call, so each child fills the whole
     * frame.
     */
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    /**
     * Built once in init and handed to every LyricsRequestTask, so each request and each cancel
     * goes through this single client.
     */
    private SpRestClient mSpRestClient;
    private SpLyricsView mSpLyricsView;
    private TextView mLyricsView;
    private ScrollView mScrollViewLayout;
    private View mErrorLayout;
    private int mErrorLayoutResID;

    /* lyricsで使用するTextViewの色を格納 */
    private int mEnableTextColor;
    /**
     * Colours and backgrounds for the tag-lyrics button in its enabled and disabled states; a
     * missing attribute leaves -1, which as a colour is opaque white (0xFFFFFFFF).
     */
    private int mDisableTextColor;
    private int mEnableDrawable;
    private int mDisableDrawable;

    private TextView mErrorMessage;
    private Button mRetryButton;
    private Button mDisplayLyricsInTag;

    private MediaItem mItem;
    /**
     * Changed only through setLyricsMode, except in the listener's onCancelled, which writes it
     * directly without notifying the mode listener.
     */
    private LyricsType mCurrentType = LyricsType.UNDEFINED;
    private OnLyricsModeChangeListener mLyricsModeChangeListener = null;
    private LyricsRequestTask mLyricsRequest;

    /**
     * Remembers whether playback was started, so lyrics that arrive later through showSpLyrics
     * start scrolling right away.
     */
    private AtomicBoolean mLyricsPlayFlag = new AtomicBoolean(false);


    //----------------------------------------------------
    // インナークラス等
    //----------------------------------------------------
    public interface OnLyricsModeChangeListener {
        /**
         * Called after each setLyricsMode(LyricsType); read getLyricsMode on the passed view to
         * learn the new state.
         */
        public void onLyricsModeChanged(LyricsView lyricsView);
    }

    /**
     * UNDEFINED while nothing is loaded or a request is pending, IN_TAG for tag lyrics or the
     * no-lyrics message, SYNC for web lyrics, ERROR for a failed request.
     */
    public enum LyricsType {
        UNDEFINED,
        IN_TAG,
        SYNC,
        ERROR,
    }

    /**
     * SpLyricsView variant that, on every intercepted touch, asks its parent not to intercept, so
     * a scrolling parent cannot take over drags meant for the lyrics.
     */
    private static class MySpLyricsView extends SpLyricsView{

        public MySpLyricsView(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {

            ViewParent viewParent = getParent();
            if(viewParent != null) {
                viewParent.requestDisallowInterceptTouchEvent(true);
            }

            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * ScrollView variant with the same parent-disallow behaviour as MySpLyricsView.
     */
    private static class MyScrollView extends ScrollView{

        public MyScrollView(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {

            ViewParent viewParent = getParent();
            if(viewParent != null) {
                viewParent.requestDisallowInterceptTouchEvent(true);
            }

            return super.onInterceptTouchEvent(ev);
        }
    }


    //----------------------------------------------------
    // コンストラクタ
    //----------------------------------------------------
    public LyricsView(Context context){
        super(context);
        // Every constructor ends in init, which builds both child views and the rest client; attrs
        // may be null here.
        init(context, null);
    }

    public LyricsView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs);
    }

    public LyricsView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public LyricsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRet){
        super(context, attrs, defStyleAttr, defStyleRet);
        init(context, attrs);
    }


    /* mItemと比較、一致する場合はtrue */
    private boolean equalsItem(@NonNull MediaItem item){
        // Items match when their file paths are equal ignoring case; with no stored item the
        // result is false, so the first item is always loaded.
        if(mItem == null) return false;
        String value = item.getString(MediaItemProperty.FilePath);
        return mItem.getString(MediaItemProperty.FilePath).equalsIgnoreCase(value);
    }

    /**
     * Reports success through the return value and hands the text back by appending to the
     * caller's builder.
     */
    private boolean existsLyricsInItem(@NonNull MediaItem item, @NonNull StringBuilder lyrics){
        /* 有効な歌詞を取得 */
        String itemLyrics = PlayerCommon.getMediaItemLyrics(item);

        /* nullまたはblankの場合はfalse */
        if(itemLyrics == null || itemLyrics.isEmpty()) return false;

        /* 有効な歌詞だった場合は、参照引数にappendしtrue */
        lyrics.append(itemLyrics);

        return true;
    }

    /**
     * Resets both views, so a new item does not open at the previous item's scroll position.
     */
    private void scrollToTop(){

        if(mSpLyricsView != null) {
            mSpLyricsView.fullScroll(View.FOCUS_UP);
        }

        if(mScrollViewLayout != null){
            mScrollViewLayout.fullScroll(View.FOCUS_UP);
        }
    }


    //----------------------------------------------------
    // プライベートメソッド
    //----------------------------------------------------
    private void cancel(){
        // Order matters: the task is interrupted, the shared client's in-flight call is dropped,
        // and the weak reference is cleared so any callback still queued finds no view and
        // returns; nulling the field lets setMediaItem start a fresh task.
        if(mLyricsRequest != null){
            boolean mayInterruptIfRunning = true;
            nolog.isLoggingEnabled();
            mLyricsRequest.cancel(mayInterruptIfRunning);
            mSpRestClient.cancel();
            mLyricsRequest.mLyricsViewRef.clear();
            mLyricsRequest = null;
        }
    }

    /**
     * Creates both children up front; neither is attached until showChild picks one.
     */
    private void init(Context context, AttributeSet attrs){

        // The constructed variant depends on a comparison of two string literals.
        mSpLyricsView = "hfplayer".equals("pioneer") ? new MySpLyricsView(context) : new SpLyricsView(context);
        mLyricsView = new TextView(context);

        mScrollViewLayout = "hfplayer".equals("pioneer") ? new MyScrollView(context) : new ScrollView(context);
        ScrollView.LayoutParams params = new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT);
        // The TextView is the ScrollView's only child, so long tag lyrics scroll inside it.
        mScrollViewLayout.setVerticalScrollBarEnabled(false);
        mScrollViewLayout.setHorizontalScrollBarEnabled(false);
        mScrollViewLayout.setLayoutParams(params);
        mScrollViewLayout.addView(mLyricsView);


        // Attributes are read only when inflated from XML; a view made in code keeps default text
        // size and styling and has no error layout.
        if(attrs != null){
            /* attrより設定を読み込む */
            TypedArray sta = context.obtainStyledAttributes(attrs, R.styleable.SpLyricsView);
            if(sta != null){
                // Opaque white is the "unset" marker, so both colours must differ from 0xffffffff
                // before the pair is applied.
                int secondaryTextColor = sta.getColor(R.styleable.SpLyricsView_baseTextColor, 0xffffffff);
                int primaryTextColor = sta.getColor(R.styleable.SpLyricsView_overTextColor, 0xffffffff);

                /* 色設定を行う */
                if(secondaryTextColor != 0xffffffff && primaryTextColor != 0xffffffff){
                    this.setTextColorPair(secondaryTextColor, primaryTextColor);
                }

                // The attribute value is used as an index into SpLyricsType.values(), so it must
                // follow that enum's declaration order; an index out of range throws.
                int mode = sta.getInt(R.styleable.SpLyricsView_lyricsMode, -1);
                if(mode != -1){
                    this.setLyricsMode(SpLyricsType.values()[mode]);
                }

                int gravity = sta.getInt(R.styleable.SpLyricsView_gravity, -1);
                if(gravity != -1){
                    this.setGravity(gravity);
                }

                // A shadow is applied only when the colour is not the white marker and radius, dx
                // and dy are all non-zero, so a shadow with dx of 0 is ignored.
                int shadowColor = sta.getColor(R.styleable.SpLyricsView_shadeColor, 0xffffffff);
                float shadowRadius = sta.getFloat(R.styleable.SpLyricsView_shadeRadius, 0f);
                float shadowDx = sta.getFloat(R.styleable.SpLyricsView_shadeDx, 0f);
                float shadowDy = sta.getFloat(R.styleable.SpLyricsView_shadeDy, 0f);

                if(shadowColor != 0xffffffff && shadowRadius != 0f && shadowDx != 0f && shadowDy != 0f){
                    this.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                }

                // -1 marks a missing attribute and gives the 12 dp default; for example, 36 px
                // given in XML is passed through as 36 px to both views.
                float textSize = (float)sta.getDimensionPixelSize(R.styleable.SpLyricsView_fontSize, -1);
                if(textSize != -1){
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                else{
                    this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEXT_SIZE_DP);
                }

                // The typeface is built NORMAL from the family name, then typefaceStyle, when
                // present, picks the style variant.
                int textStyle = sta.getInt(R.styleable.SpLyricsView_typefaceStyle, -1);
                String fontFamily = sta.getString(R.styleable.SpLyricsView_typeface);

                if(fontFamily != null){
                    Typeface tf = Typeface.create(fontFamily, Typeface.NORMAL);
                    if(textStyle != -1){
                        this.setTypeface(tf, textStyle);
                    }
                    else{
                        this.setTypeface(tf);
                    }
                }

                sta.recycle();

                // A second styleable holds this wrapper's own settings: error layout, button
                // states and line spacing.
                sta = context.obtainStyledAttributes(attrs, R.styleable.LyricsView);
                if(sta != null){
                    mErrorLayoutResID = sta.getResourceId(R.styleable.LyricsView_errorLayout, -1);

                    mEnableTextColor = sta.getColor(R.styleable.LyricsView_enableTextColor, -1);
                    mDisableTextColor = sta.getColor(R.styleable.LyricsView_disableTextColor, -1);

                    mEnableDrawable = sta.getResourceId(R.styleable.LyricsView_enableDrawable, -1);
                    mDisableDrawable = sta.getResourceId(R.styleable.LyricsView_disableDrawable, -1);

                    // Only a positive size is applied; see setLineSpacing for how the value is
                    // used.
                    float lineSpacing = (float)sta.getDimensionPixelSize(R.styleable.LyricsView_lineSpacing, -1);
                    if(lineSpacing > 0f){
                        this.setLineSpacing(TypedValue.COMPLEX_UNIT_PX, lineSpacing);
                    }
                }

                sta.recycle();
            }
        }

        // 0 means no attrs were read and -1 means the attribute was absent; either way no error
        // layout exists and showChild later receives null for error states.
        if(mErrorLayoutResID != 0 && mErrorLayoutResID != -1){
            mErrorLayout = View.inflate(context, mErrorLayoutResID, null);
        }
        if(mErrorLayout != null){
            // The error layout must contain a TextView with id lyrics_in_tag for messages; each
            // button is optional and is skipped when its id is absent.
            mErrorMessage = (TextView) mErrorLayout.findViewById(R.id.lyrics_in_tag);

            mRetryButton = (Button) mErrorLayout.findViewById(R.id.retry_button);
            if(mRetryButton != null){
                mRetryButton.setOnClickListener(mRetryButtonClickListener);
            }

            mDisplayLyricsInTag = (Button) mErrorLayout.findViewById(R.id.display_lyrics_in_tag_button);
            if(mDisplayLyricsInTag != null){
                mDisplayLyricsInTag.setOnClickListener(mDisplayLyricsInTagClickListener);
            }
        }

        // The client is tied to mSpLyricsView, so a completed LYRICS request feeds the synced view
        // directly and onCompleted only has to swap it in.
        SpRestClientBuilder builder = new SpRestClientBuilder();
        builder.setContext(context);
        builder.setRequest(SpRestRequest.LYRICS);
        builder.setLyricsView(mSpLyricsView);

        mSpRestClient = builder.create();
    }

    /**
     * Second gate for web lyrics, next to the user setting checked in setMediaItem; both must be
     * true.
     */
    private boolean isWelmeRexLyricsEnabled(){
        boolean expr = false;

        // In this branch the answer comes from the boolean resource enabled_sync_power_lyrics, and
        // stays false if no context or resources are available.
        if("hfplayer".equals("hfplayer")){
            Context context = this.getContext();
            if(context != null) {

                Resources resources = context.getResources();
                if (resources != null) {
                    expr = resources.getBoolean(R.bool.enabled_sync_power_lyrics);
                }
            }
        }
        else{
            // Other builds compare the class-load value of DestinationId with 1.
            expr = (DESTINATION_ID == 1);
        }

        return expr;
    }

    /**
     * Static, and holds the view only through a WeakReference, so a pending request does not keep
     * the view reachable; every callback checks get() for null first.
     */
    private static class LyricsRequestTask extends AsyncTask<MediaItem, Void, Void> {
        private MediaItem mItem;
        private LyricsCache mLyricsCache;
        private WeakReference<LyricsView> mLyricsViewRef;
        private Context mContext;
        private SpRestClient mSpRestClient;

        LyricsRequestTask(LyricsView lyricsView, Context context){
            mLyricsViewRef = new WeakReference<>(lyricsView);
            mContext = context;
            // The cache maps title, artist, album and duration to a lyrics id, letting a known
            // song skip the search step.
            mLyricsCache = LyricsCache.getLyricsCache(mContext);
        }

        /* デバッグ用（処理なし） */
        void debugLog(String tag, String message){
        }

        /**
         * Only calls nolog.isLoggingEnabled(); errorCode and message are not used.
         */
        void errorLog(String tag, int errorCode, String message){
            nolog.isLoggingEnabled();
        }

        /* デバッグ用（処理なし） */
        void debugRequestInfo(MediaItem item, String lyricsId){
        }

        /* デバッグ用（処理なし） */
        void debugResponseInfo(SpSong song){
        }

        /**
         * Same four keys, with the same duration formatting, as getInsertLyricsIdParams, so an id
         * stored after one request is found by the next lookup for that song.
         */
        private Bundle getLyricsIdParams(@NonNull MediaItem item){
            Bundle bundle = new Bundle();
            bundle.putString("key_title", item.getString(MediaItemProperty.ContentTitle));
            bundle.putString("key_artist", item.getString(MediaItemProperty.Artist));
            bundle.putString("key_album", item.getString(MediaItemProperty.Album));
            // The duration is multiplied by 1000 and sent as a decimal string: 245 becomes
            // "245000".
            bundle.putString("key_duration", String.valueOf(PlayerCommon.getCurrentItemDuration(item) * 1000L));

            return bundle;
        }

        /**
         * Fetch by a known lyrics id, used when the cache already holds one.
         */
        private Bundle getRequestParams(@NonNull MediaItem item, String lyricsId){
            Bundle bundle = new Bundle();
            // lyricsType "3" is sent the same way in both request builders.
            bundle.putString("lyricsType", "3");
            bundle.putString("key_lyricsId", lyricsId);
            bundle.putString("key_duration", String.valueOf(PlayerCommon.getCurrentItemDuration(item) * 1000L));
            return bundle;
        }

        /**
         * Search by song fields; index "0" with maxcount "1" asks for only the first match, which
         * is all onCompleted reads.
         */
        private Bundle getRequestParams(@NonNull MediaItem item){
            Bundle bundle = new Bundle();
            bundle.putString("lyricsType", "3");
            bundle.putString("index", "0");
            bundle.putString("maxcount", "1");
            bundle.putString("key_title", item.getString(MediaItemProperty.ContentTitle));
            bundle.putString("key_artist", item.getString(MediaItemProperty.Artist));
            bundle.putString("key_album", item.getString(MediaItemProperty.Album));
            bundle.putString("key_duration", String.valueOf(PlayerCommon.getCurrentItemDuration(item) * 1000L));

            return bundle;
        }


        /**
         * タイトル等の情報を元にLyricsId(楽曲ID)を取得し、
         * 対応するLyricsIdの情報をwebサービスから取得する。
         *
         * SpRestListenerを利用して歌詞の表示へ遷移する。
         *
         * @param items 検索に必要な情報が含まれているMediaItemの可変長引数
         * @return 通常はnull
         *
         * */
        @Override
        protected Void doInBackground(MediaItem... items) {

            // Only the first argument is used; a null item ends the task without a request,
            // leaving the spinner shown.
            MediaItem item = items[0];
            if(item == null) return null;
            mItem = item;

            // Runs on the background thread, so the cache query stays off the UI thread.
            String lyricsId = mLyricsCache.getLyricsId(getLyricsIdParams(mItem));

            debugRequestInfo(mItem, lyricsId);

            // An empty id means no cached match, so a search request runs; otherwise the id is
            // used directly. Either way the result arrives through mSpRestListener, not through
            // this method's return value.
            if(lyricsId.isEmpty()){
                mSpRestClient.execute(getRequestParams(item), mSpRestListener);
            }
            else{
                mSpRestClient.execute(getRequestParams(item, lyricsId), mSpRestListener);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // The view's cancel() has already cancelled this task's call. The rest client is
            // shared, so cancelling it here would stop the next item's request. Clearing the
            // reference makes any callback already queued return early.
            if(mLyricsViewRef != null){
                mLyricsViewRef.clear();
            }
        }

        /* LRC形式歌詞取得のコールバック */
        private SpRestListener mSpRestListener = new SpRestListener() {
            // The result is treated as an SpSongList; songs found switch to synced lyrics, and an
            // empty list falls back to the tag lyrics of the item this task requested.
            @Override
            public void onCompleted(Object object) {
                // A null view means cancel() or this task's onCancelled cleared the reference, so
                // a late result cannot overwrite a newer item's display.
                LyricsView view = mLyricsViewRef.get();
                if(view == null) return;

                debugLog(TAG, "onCompleted(" + object + ")");

                SpSongList songList = (SpSongList)object;
                // Only the first song is used, matching the maxcount of 1 in a search request.
                if(songList.size() > 0){

                    SpSong song = songList.get(0);

                    debugResponseInfo(song);

                    /* 取得したLyricsIdをデータベースへ保存する */
                    final String lyricsId = song.getLyricsId();

                    final Bundle params = getInsertLyricsIdParams(mItem, lyricsId);

                    // The id is written on a separate thread, so the database insert does not
                    // delay showing the lyrics.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mLyricsCache.insertLyricsId(lyricsId, params);
                        }
                    }).start();


                    /* SpLyricsViewへ反映 */
                    LyricsUtil.printSong(songList.get(0));
                    view.showSpLyrics();
                }
                else{
                    // showLyricsInTag shows the no-lyrics layout when the tags hold nothing
                    // either.
                    view.showLyricsInTag(mItem);
                }
            }

            // Like the other two error callbacks: ERROR mode is set before the message, so the
            // mode listener sees ERROR while the error layout replaces the spinner.
            @Override
            public void onDataError(SpDataError spDataError) {
                LyricsView view = mLyricsViewRef.get();
                if(view == null) return;

                // The code and text are passed on, but errorLog does nothing with them.
                errorLog(TAG, spDataError.code, spDataError.toString());

                /* DataErrorをエラーメッセージに設定 */
                view.setLyricsMode(LyricsType.ERROR);
                StringBuilder msg = new StringBuilder();
                msg.append(view.getString(R.string.ONKMessageLyricsDataError));
                view.showErrorMessage(msg);
            }

            // Same flow as onDataError, with the network error message.
            @Override
            public void onNetworkError(SpNetworkError spNetworkError) {
                LyricsView view = mLyricsViewRef.get();
                if(view == null) return;

                errorLog(TAG, spNetworkError.code, spNetworkError.toString());

                /* NetworkErrorをエラーメッセージに設定 */
                view.setLyricsMode(LyricsType.ERROR);
                StringBuilder msg = new StringBuilder();
                msg.append(view.getString(R.string.ONKMessageNetworkError));
                view.showErrorMessage(msg);
            }

            // Same flow as onDataError, with the server error message.
            @Override
            public void onServerError(SpServerError spServerError) {
                LyricsView view = mLyricsViewRef.get();
                if(view == null) return;

                errorLog(TAG, spServerError.code, spServerError.toString());

                /* ServerErrorをエラーメッセージに設定 */
                view.setLyricsMode(LyricsType.ERROR);
                StringBuilder msg = new StringBuilder();
                msg.append(view.getString(R.string.ONKMessageServerError));
                view.showErrorMessage(msg);
            }

            // Sets mCurrentType directly, so the mode-change listener is not told of this return
            // to UNDEFINED.
            @Override
            public void onCancelled() {
                LyricsView view = mLyricsViewRef.get();
                if(view == null) return;

                /* モードを未定義に設定 */
                view.mCurrentType = LyricsType.UNDEFINED;

                debugLog(TAG, "Request is Cancelled.");
            }
        };

        /**
         * Repeats the lookup keys and adds key_lyricsId, so the cache can store the id under the
         * same song fields.
         */
        private Bundle getInsertLyricsIdParams(@NonNull MediaItem item, String lyricsId){
            Bundle bundle = new Bundle();
            bundle.putString("key_title", item.getString(MediaItemProperty.ContentTitle));
            bundle.putString("key_artist", item.getString(MediaItemProperty.Artist));
            bundle.putString("key_album", item.getString(MediaItemProperty.Album));
            bundle.putString("key_duration", String.valueOf(PlayerCommon.getCurrentItemDuration(item) * 1000L));
            bundle.putString("key_lyricsId", lyricsId);
            return bundle;
        }

        /**
         * Must be called before execute(), since doInBackground uses the client without a null
         * check; executeLyricsRequestTask keeps that order.
         */
        public void setSpRestClient(SpRestClient client){
            mSpRestClient = client;

        }
    }

    // ErrorLayoutのRetryボタンイベント
    private View.OnClickListener mRetryButtonClickListener = new View.OnClickListener() {
        // Calls setMediaItem with retryFlag true, so the same item is requested again even though
        // equalsItem would match.
        @Override
        public void onClick(View v) {
            nolog.isLoggingEnabled();
            LyricsView.this.setMediaItem(mItem, true);
        }
    };

    // ErrorLayoutのLyricsInTagボタンイベント
    private View.OnClickListener mDisplayLyricsInTagClickListener = new View.OnClickListener() {
        // The listener is removed in showErrorMessage when the item has no tag lyrics, so this
        // runs only when there is text to show.
        @Override
        public void onClick(View v) {
            nolog.isLoggingEnabled();
            showLyricsInTag(LyricsView.this.mItem);
        }
    };


    /**
     * Uses getText, so styled text in the string resource keeps its spans.
     */
    private CharSequence getString(@StringRes int imageResId){
        return this.getContext().getResources().getText(imageResId);
    }

    /* MediaItemの歌詞情報を表示(リクエストする歌詞の形式を指定) */
    private void setMediaItem(MediaItem item, boolean retryFlag){
        // The user setting is read once per call; it decides between the web path and tag lyrics
        // below.
        final boolean isWelmeRexLyrics = SettingManager.getSharedManager().getIsWelmeRexLyrics();
        // A null item resets everything: mode UNDEFINED, stored item cleared, synced view stopped
        // and both views emptied, and any pending request cancelled.
        if(item == null){

            /* 歌詞 未定義モードへ変更 */
            setLyricsMode(LyricsType.UNDEFINED);

            /* アイテムを保存 */
            mItem = item;

            /* SpLyricsView停止 */
            stopSpLyricsView();

            /* SpLyricsViewクリア */
            clear();

            /* リクエストタスクキャンセル */
            cancel();
            // The same item without retryFlag changes nothing, so repeated calls for the playing
            // track keep the current lyrics and their state.
            nolog.isLoggingEnabled();
        }
        else if(retryFlag || !equalsItem(item)){
            /* アイテムを保存 */
            mItem = item;

            /* 歌詞の表示位置を初期化 */
            scrollToTop();

            /* 歌詞リクエスト */
            if(isWelmeRexLyrics && isWelmeRexLyricsEnabled()){

                /* 前回タスクキャンセル */
                cancel();

                /* SpLyricsView停止 */
                stopSpLyricsView();

                /* SpLyricsViewクリア */
                clear();

                /* 現在の歌詞形式を未定義に変更 */
                setLyricsMode(LyricsType.UNDEFINED);

                /* ローディング表示 */
                showProgress();
                // cancel() above has already nulled the field, so a new task starts for every item
                // that reaches this point.
                if (mLyricsRequest == null) {
                    executeLyricsRequestTask();
                }
            }
            else {
                // With web lyrics off by setting or resource, only tag lyrics are shown, with no
                // spinner or request.
                showLyricsInTag(mItem);
            }
        }
    }

    /* MediaItemの歌詞情報を表示 */
    public void setMediaItem(MediaItem item){
        // Public entry point; it never forces a reload of the current item, while the retry button
        // uses the private overload with true.
        setMediaItem(item, false);
    }

    /**
     * One listener at a time; passing null stops notifications.
     */
    public void setOnLyricsModeChangeListener(OnLyricsModeChangeListener listener){
        mLyricsModeChangeListener = listener;
    }

    private void executeLyricsRequestTask(){
        mLyricsRequest = new LyricsRequestTask(this, getContext());
        mLyricsRequest.setSpRestClient(mSpRestClient);
        // The task reads mItem when started, so setMediaItem must store the item before calling
        // this.
        mLyricsRequest.execute(mItem);
    }

    /**
     * Every change goes to the listener, even when the type is unchanged.
     */
    private void setLyricsMode(LyricsType type){
        mCurrentType = type;
        if(mLyricsModeChangeListener != null){
            mLyricsModeChangeListener.onLyricsModeChanged(this);
        }
    }

    /**
     * Reflects the last mode set; during a request it is UNDEFINED.
     */
    public LyricsType getLyricsMode(){
        return mCurrentType;
    }

    /**
     * Used for all three request errors; both buttons are shown again because showNoLyrics may
     * have hidden them.
     */
    private void showErrorMessage(StringBuilder msg){
        if(mErrorMessage != null){
            mErrorMessage.setText(msg);
        }

        if(mRetryButton != null){
            mRetryButton.setVisibility(View.VISIBLE);
        }

        if(mDisplayLyricsInTag != null){
            mDisplayLyricsInTag.setVisibility(View.VISIBLE);

            /* タグに歌詞が埋め込まれているかを判断 */
            StringBuilder sb = new StringBuilder();
            // Uses the stored item, not the requested one; the builder is only a probe and is
            // discarded.
            if(existsLyricsInItem(mItem, sb)){
                mDisplayLyricsInTag.setTextColor(mEnableTextColor);
                mDisplayLyricsInTag.setBackgroundResource(mEnableDrawable);
                mDisplayLyricsInTag.setOnClickListener(mDisplayLyricsInTagClickListener);
            }
            else{
                mDisplayLyricsInTag.setTextColor(mDisableTextColor);
                mDisplayLyricsInTag.setBackgroundResource(mDisableDrawable);
                // Removing the listener makes the disabled-looking button ignore taps, not just
                // change colour.
                mDisplayLyricsInTag.setOnClickListener(null);
            }
        }

        showChild(mErrorLayout);
    }

    /**
     * Same error layout, but with both buttons hidden and the no-lyrics text.
     */
    private void showNoLyrics(){

        if(mErrorMessage != null){
            mErrorMessage.setText(R.string.ONKMessageNoLyrics);
        }

        if(mRetryButton != null){
            mRetryButton.setVisibility(View.GONE);
        }

        if(mDisplayLyricsInTag != null){
            mDisplayLyricsInTag.setVisibility(View.GONE);
        }

        showChild(mErrorLayout);
    }

    /**
     * A new centred spinner is built on each call; showChild drops the previous one.
     */
    private void showProgress(){
        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(getContext(), null, android.R.attr.progressBarStyle));

        showChild(layout);
    }

    /**
     * The synced view reads playback position from this control; tag lyrics ignore it.
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl mediaPlayer){
        if(mSpLyricsView != null) {
            mSpLyricsView.setMediaPlayer(mediaPlayer);
        }
    }

    /**
     * Empties both views but does not change which child is shown or the mode.
     */
    public void clear(){
        if(mSpLyricsView != null) {
            mSpLyricsView.clear();
        }

        if(mLyricsView != null){
            mLyricsView.setText(null);
        }
    }

    /**
     * Also set from XML by init; applies to both views so either looks the same when swapped in.
     */
    public void setGravity(int gravity){
        if(mSpLyricsView != null) {
            mSpLyricsView.setGravity(gravity);
        }

        if(mLyricsView != null){
            mLyricsView.setGravity(gravity);
        }
    }

    /**
     * Affects only the tag TextView; the synced view keeps its own spacing.
     */
    public void setLineSpacing(int unit, float spacing){
        if(mLyricsView != null){
            Context context = getContext();
            Resources r = (context == null) ? Resources.getSystem() : context.getResources();
            float fraction = TypedValue.applyDimension(unit, spacing, r.getDisplayMetrics());
            // The value is converted to pixels and passed as the extra spacing with a multiplier
            // of 0, so it becomes the whole line height: a value of 24 px gives 24 px lines at any
            // font size.
            mLyricsView.setLineSpacing(fraction, 0);
        }
    }

    /**
     * Sets the SDK view's own display mode; unlike the private LyricsType overload it does not
     * touch mCurrentType or notify the listener.
     */
    public void setLyricsMode(SpLyricsType type){
        if(mSpLyricsView != null) {
            mSpLyricsView.setLyricsMode(type);
        }
    }

    /**
     * Mode is set before the swap, and the view starts only if start() was called earlier;
     * focusing the current line places the view at the playback position.
     */
    private void showSpLyrics(){
        setLyricsMode(LyricsType.SYNC);
        showChild(mSpLyricsView);
        if(mLyricsPlayFlag.get()){
            mSpLyricsView.start();
        }
        mSpLyricsView.setFocusOnCurrentLine();
    }

    /**
     * Pauses the synced view without changing mLyricsPlayFlag, so lyrics loaded next will still
     * start if playback is on.
     */
    private void stopSpLyricsView(){
        if(mSpLyricsView != null) {
            mSpLyricsView.stop();
        }
    }

    /**
     * Mode becomes IN_TAG both when text is shown and when the no-lyrics message is shown instead.
     */
    private void showLyricsInTag(@NonNull MediaItem item){
        setLyricsMode(LyricsType.IN_TAG);

        /* タグを解析し、歌詞を表示する */
        /* 有効な歌詞を取得 */
        StringBuilder sb = new StringBuilder();
        boolean exists = existsLyricsInItem(item, sb);
        if(exists){
            mLyricsView.setText(sb.toString());
            showChild(mScrollViewLayout);
        }
        else{
            showNoLyrics();
        }
    }

    /**
     * Applied the same way to both views, so switching modes keeps the shadow.
     */
    public void setShadowLayer(float radius, float dx, float dy, int color){
        if(mSpLyricsView != null) {
            mSpLyricsView.setShadowLayer(radius, dx, dy, color);
        }

        if(mLyricsView != null){
            mLyricsView.setShadowLayer(radius, dx, dy, color);
        }
    }

    /**
     * The synced view uses both colours; the plain TextView takes only the secondary one.
     */
    public void setTextColorPair(int secondaryTextColor, int primaryTextColor){
        if(mSpLyricsView != null) {
            mSpLyricsView.setTextColorPair(secondaryTextColor, primaryTextColor);
        }

        if(mLyricsView != null){
            mLyricsView.setTextColor(secondaryTextColor);
        }
    }

    /**
     * Without a unit both views use scaled pixels, the TextView default.
     */
    public void setTextSize(float size){
        if(mSpLyricsView != null) {
            mSpLyricsView.setTextSize(size);
        }

        if(mLyricsView != null){
            mLyricsView.setTextSize(size);
        }
    }

    /**
     * The two-argument form lets init pass raw pixels from XML or the dp default.
     */
    public void setTextSize(int unit, float size){
        if(mSpLyricsView != null) {
            mSpLyricsView.setTextSize(unit, size);
        }

        if(mLyricsView != null){
            mLyricsView.setTextSize(unit, size);
        }
    }

    /**
     * Applied to both views so the font matches in either mode.
     */
    public void setTypeface(Typeface typeface){
        if(mSpLyricsView != null) {
            mSpLyricsView.setTypeface(typeface);
        }

        if(mLyricsView != null){
            mLyricsView.setTypeface(typeface);
        }
    }

    /**
     * style selects the bold or italic variant of the given typeface.
     */
    public void setTypeface(Typeface typeface, int style){
        if(mSpLyricsView != null) {
            mSpLyricsView.setTypeface(typeface, style);
        }

        if(mLyricsView != null){
            mLyricsView.setTypeface(typeface, style);
        }
    }

    /**
     * The flag is set even when no synced lyrics are showing yet, so showSpLyrics can start them
     * on arrival.
     */
    public void start(){
        if(mSpLyricsView != null) {
            mSpLyricsView.start();
        }
        // An AtomicBoolean, so the set here is seen wherever showSpLyrics reads it.
        mLyricsPlayFlag.set(true);
    }

    /**
     * Clears the flag so lyrics arriving later stay still until start() is called again.
     */
    public void stop(){
        if(mSpLyricsView != null) {
            mSpLyricsView.stop();
        }
        mLyricsPlayFlag.set(false);
    }

    /**
     * The frame holds at most one child; every display state goes through here.
     */
    private void showChild(View view){
        // Removing first means the previous state's view, including an old spinner, is detached
        // before the new one is added.
        removeAllViews();
        addView(view, layoutParams);
    }
}
