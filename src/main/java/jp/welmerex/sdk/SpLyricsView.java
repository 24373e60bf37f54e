/*
 * Displays song lyrics in a vertically scrolling view and highlights them in step with a
 * MediaPlayerControl's playback position. ParsedLyrics turns lyrics into per-line token and time
 * tables. Each row becomes a LyricsLineView that stacks a base TextView under an over TextView,
 * and the over view's visibility and width show progress. A Handler loop, started by start() and
 * ended by stop(), calls refreshNow(): it reads the player position, passes it through
 * setPosition() to every line, and schedules the next tick from the current line or token
 * boundary. Style settings are kept in fields so lines built later by setLyrics() pick them up,
 * and setters also push them to lines already shown.
 */
package jp.welmerex.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 歌詞表示 View クラス
 *
 */
public class SpLyricsView extends ScrollView {

    /**
     * RefreshType
     */
    private static final int REFRESH = 1;
    /**
     * REFRESH_ONCE evaluates to 3. It is a separate message code so a one-shot position update can
     * be queued or removed without disturbing the repeating REFRESH loop.
     */
    private static final int REFRESH_ONCE = REFRESH + 2;

    /**
     * Refresh 間隔
     */
    private static final long TXT_REFRESH_INTERVAL = 500;
    /**
     * These are refresh periods in milliseconds: 500 when idle or showing plain text, 200 per
     * line-synced tick and 50 per word-synced tick. refreshLsy and refreshWsy also align ticks to
     * multiples of these values of the playback position.
     */
    private static final long LSY_REFRESH_INTERVAL = 200;
    private static final long WSY_REFRESH_INTERVAL = 50;

    /**
     * 何回クリックされたか
     */
    private static final int DOUBLE_CLICKED = 2;

    /**
     * View ID
     */
    private static final int INTERNAL_BASE_CONTAINER_ID   = 0x00FF0001;
    /**
     * These are distinct ids assigned in the constructor to the base, header, line and footer
     * containers. Their numbering does not follow the top-to-bottom order of header, lines,
     * footer.
     */
    private static final int INTERNAL_HEADER_CONTAINER_ID = 0x00FF0003;
    private static final int INTERNAL_FOOTER_CONTAINER_ID = 0x00FF0004;
    private static final int INTERNAL_LINE_CONTAINER_ID   = 0x00FF0002;
    
    /**
     * デフォルト値
     */
    public static final int     DEFAULT_GRAVITY           = Gravity.LEFT;
    /**
     * The default text size is in scaled pixels, since setTextSize(float) applies COMPLEX_UNIT_SP.
     */
    public static final float   DEFAULT_TEXT_SIZE         = 14.0f;
    public static final int     DEFAULT_SHADE_COLOR       = Color.BLACK;
    public static final float   DEFAULT_SHADE_DX          = 0.0f;
    public static final float   DEFAULT_SHADE_DY          = 0.0f;
    public static final float   DEFAULT_SHADE_RADIUS      = 0.0f;
    /**
     * Colors are ARGB with full alpha. The base color is used for the whole line text, and the
     * over color for the overlay drawn on top of played portions.
     */
    public static final int     DEFAULT_BASE_TEXT_COLOR   = 0xFFE0E0E0;
    public static final int     DEFAULT_OVER_TEXT_COLOR   = 0xFF00FFFF;

    /**
     * ログ出力用の Tag 文字列
     */
    private static final String TAG = "SpLyricsView";

    /**
     * Typeface
     */
    private static final int SANS      = 1;
    /**
     * These are values of the typeface XML attribute. setTypefaceByIndex maps them to the platform
     * typefaces and leaves any other value as a null typeface.
     */
    private static final int SERIF     = 2;
    private static final int MONOSPACE = 3;

    /**
     * 歌詞モード
     */
    private static final int TXT = 1;
    /**
     * These are values of the lyricsMode XML attribute, mapped to SpLyricsType by
     * setLyricsModeByIndex. Any other value, including the -1 used when the attribute is absent,
     * selects WSY.
     */
    private static final int LSY = 2;
    private static final int WSY = 3;

    /**
     * 歌詞データを行・トークン単位のテーブルに変換したクラスです。
     *
     */
    private static class ParsedLyrics {
        /**
         * 行毎の、トークン単位の表示開始 / 表示終了 時間リスト
         */
        int time_table[][];

        /**
         * 行毎の、表示開始時間リスト
         */
        int start_times[];

        /**
         * 行毎の、表示終了時間リスト
         */
        int end_times[];

        /**
         * 歌詞のトークンを行でまとめた２次元配列
         */
        String tokens[][];

        /**
         * This is the format of the source lyrics. Line views compare it with the requested
         * display mode, and getLyricsType and refreshNow read it.
         */
        SpLyricsType type;

        /**
         * コンストラクタ
         * @param lyrics
         */
        public ParsedLyrics(final SpLyrics lyrics) {
            // Parsing happens at construction, so all four tables are filled before any
            // LyricsLineView reads them by row index.
            parse(lyrics);
        }

        /**
         * 各リソースをクリアします。
         */
        public void clear() {
            // After this the tables are null and must not be read. clearLyrics also drops its
            // reference to this object.
            time_table = null;
            start_times = null;
            end_times = null;
            tokens = null;
        }

        /**
         * 歌詞をパースし、各リソースを作成します。
         * @param lyrics
         */
        void parse(final SpLyrics lyrics) {
            // The lyrics type selects the parser, and any unmatched type falls back to one untimed
            // token per text line. The casts require LSY and WSY data to arrive as their matching
            // subclasses.
            type = lyrics.type;
            switch (type) {
            case TXT:
                parseTxt(lyrics);
                break;
            case LSY:
                parseLsy((SpLsyLyrics) lyrics);
                break;
            case WSY:
                parseWsy((SpWsyLyrics) lyrics);
                break;
            default:
                parseTxt(lyrics);
                break;
            }
        }

        /**
         * 文字(line)毎のリソースを作成します。
         * @param lyrics
         */
        void parseTxt(final SpLyrics lyrics) {
            // The row count comes from lines, so each text line becomes one row holding a single
            // token whose start and end times are both zero.
            final int line_count = lyrics.lines.length;
            tokens          = new String[line_count][];
            time_table      = new int[line_count][];
            start_times     = new int[line_count];
            end_times       = new int[line_count];
            for (int i = 0; i < line_count; i++) {
                tokens[i]       = new String[1];
                tokens[i][0]    = lyrics.lines[i];
                time_table[i]   = new int[2];
                time_table[i][0] = 0;
                time_table[i][1] = 0;
                start_times[i]  = time_table[i][0];
                end_times[i]    = time_table[i][1];
            }
        }

        /**
         * LSY 歌詞の各リソースを作成します。
         * @param lsy_lyrics
         */
        void parseLsy(final SpLsyLyrics lsy_lyrics) {
            // The row count comes from the time list, one start time per line. Each line's text is
            // read by the same index, so lines must have at least as many entries as times.
            final int line_count = lsy_lyrics.times.length;
            tokens          = new String[line_count][];
            time_table      = new int[line_count][];
            start_times     = new int[line_count];
            end_times       = new int[line_count];
            for (int i = 0; i < line_count; i++) {
                tokens[i]       = new String[1];
                tokens[i][0]    = lsy_lyrics.lines[i];
                time_table[i]   = new int[2];
                // 開始時刻は、その行の時刻
                time_table[i][0] = lsy_lyrics.times[i];
                // For times {1000, 4000, 9000}, rows span 1000 to 4000, 4000 to 9000, and 9000 to
                // Integer.MAX_VALUE, so the last line stays current until the end.
                if (i < line_count-1) {
                    // 終了時刻は、次の行の開始時刻
                    time_table[i][1] = lsy_lyrics.times[i + 1];
                } else {
                    // 最後の行の場合は次の行がないので MAX で設定
                    time_table[i][1] = Integer.MAX_VALUE;
                }
                // The line bounds equal the single token's pair, so per-line and per-token lookups
                // give the same intervals for LSY lyrics.
                start_times[i]  = time_table[i][0];
                end_times[i]    = time_table[i][1];
            }
        }

        /**
         * WSY 歌詞の各リソースを作成します。
         * @param wsy_lyrics
         */
        void parseWsy(final SpWsyLyrics wsy_lyrics) {
            // Each row's time_table holds its tokens' start and end times interleaved. Token j
            // starts at index 2j and ends at 2j+1, so a row of n tokens has 2n entries.
            final int line_count = wsy_lyrics.times.length;
            tokens = new String[line_count][];
            time_table = new int[line_count][];
            start_times = new int[line_count];
            end_times = new int[line_count];
            for (int i = 0; i < line_count; i++) {
                final int token_count = wsy_lyrics.tokens[i].length;
                tokens[i] = new String[token_count];
                time_table[i] = new int[token_count * 2];
                for (int j = 0; j < token_count; j++) {
                    final SpWsyLyrics.Token t = wsy_lyrics.tokens[i][j];
                    tokens[i][j] = t.token;
                    time_table[i][j * 2 + 0] = t.start;
                    time_table[i][j * 2 + 1] = t.end;
                    if (j == 0) {
                        // 文が変わった場合は、次の文の開始時刻が今までの文の終了時刻
                        start_times[i] = t.start;
                        if (i > 0) {
                            end_times[i-1] = start_times[i];
                        }
                    } if (i == line_count - 1 && j == token_count-1) {
                        // 最後の行だけは最後のトークンの終了時刻を終了時刻にする
                        end_times[i] = time_table[i][j*2+1];
                    }
                }
            }
        }
    }

    /**
     * 歌詞の各行における View クラスです。
     *
     */
    private static class LyricsLineView extends FrameLayout {
        /**
         * トークン毎の、表示開始 / 表示終了 時間リスト
         */
        int time_table[];

        /**
         * 行の表示開始時間
         */
        int start_time;

        /**
         * 行の表示終了時間
         */
        int end_time;

        /**
         * 行のトークン
         */
        String tokens[];

        /**
         * The display mode starts equal to the lyrics type and may be changed by setLyricsMode.
         * The type is set only here in the constructor.
         */
        SpLyricsType lyrics_mode;
        SpLyricsType lyrics_type;
        /**
         * Both TextViews sit at the same position in the FrameLayout. The over view is added
         * second, so it draws on top of the base view wherever it is visible.
         */
        TextView base_text_view;
        TextView over_text_view;

        /**
         * コンストラクタ
         * @param context
         * @param lyrics
         * @param index
         */
        public LyricsLineView(final Context context, final ParsedLyrics lyrics, final int index) {
            // A null AttributeSet is passed because the line is built entirely in code.
            super(context, null);

            // The row arrays are assigned by reference, so this line shares them with
            // ParsedLyrics.
            lyrics_type      = lyrics.type;
            lyrics_mode      = lyrics.type;
            tokens          = lyrics.tokens[index];
            time_table      = lyrics.time_table[index];
            start_time      = lyrics.start_times[index];
            end_time        = lyrics.end_times[index];
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // 行の文字列を作成
            String line_text = "";
            // Tokens are joined without separators, so any spacing must already be inside the
            // tokens.
            for (String s : tokens) {
                line_text += s;
            }

            // Single-line, non-ellipsized text keeps the over view's characters at the same x
            // positions as the base view's, which the width-based highlight in setPosition depends
            // on.
            base_text_view = new TextView(context);
            base_text_view.setTextColor(DEFAULT_BASE_TEXT_COLOR);
            base_text_view.setEllipsize(null);
            base_text_view.setSingleLine();
            // The base view gets a zero-radius shadow until the parent applies its own values
            // through setShadowLayer.
            base_text_view.setShadowLayer(0.f, 0.f, 0.f, 0xFF000000);
            base_text_view.setText(line_text);
            addView(base_text_view, params);

            over_text_view = new TextView(context);
            over_text_view.setTextColor(DEFAULT_OVER_TEXT_COLOR);
            over_text_view.setEllipsize(null);
            over_text_view.setSingleLine();
            over_text_view.setText(line_text);
            // The overlay starts hidden and is shown only while the line is active.
            over_text_view.setVisibility(GONE);
            addView(over_text_view, params);
        }

        /**
         * 現在アクティブ状態か否かをセットします。
         * アクティブ状態の場合、Over のテキストを表示します。
         * @param active
         */
        public void setActive(final boolean active) {
            // Hiding uses GONE, so the inactive overlay takes no part in layout and the base view
            // alone sizes the line.
            over_text_view.setVisibility(active ? VISIBLE : GONE);
        }

        /**
         * Base の文字色をセットします。
         * @param color
         */
        public void setBaseTextColor(final int color) {
            base_text_view.setTextColor(color);
        }

        /**
         * 歌詞のモードをセットします。
         * 設定したモードより、歌詞ファイルの種類が低い場合は、歌詞ファイル本来の種類に
         * セットします。
         * @param mode
         */
        public void setLyricsMode(final SpLyricsType mode) {
            // Returns early when the mode is unchanged, so the overlay width limits are not reset.
            if (mode == lyrics_mode) {
                return;
            }
            // compareTo follows the declaration order of SpLyricsType. The requested mode is kept
            // only when it does not come after the lyrics' own type; otherwise the line uses its
            // own type.
            if (lyrics_type.compareTo(mode) >= 0) {
                lyrics_mode = mode;
            } else {
                lyrics_mode = lyrics_type;
            }
            // Outside WSY the overlay is not cut by token. The width limits left by setWidth in
            // setPosition are cleared so the over text can show the whole line.
            if (lyrics_mode != SpLyricsType.WSY) {
                over_text_view.setMinWidth(0);
                over_text_view.setMaxWidth(Integer.MAX_VALUE);
            }
        }

        /**
         * Over の文字色をセットします。
         * @param color
         */
        public void setOverTextColor(final int color) {
            over_text_view.setTextColor(color);
        }

        /**
         * 再生位置をセットし、表示を更新します。
         * @param time
         * @return
         *       - 負値: 行の開始前  0 : 行の表示中  正 : 行の終了後
         */
        public int setPosition(final int time) {
            // In TXT mode the line reports 0, as if current, without showing the overlay. Focus
            // scrolling is then skipped because canRefreshLyricsWithPlayback returns false for
            // that mode.
            if (lyrics_mode == SpLyricsType.TXT) {
                setActive(false);
                return 0;
            }
            // Times equal to start_time or end_time count as inside the line. At a shared boundary
            // between two LSY lines, both lines report 0 for that instant.
            if (time < start_time) {
                setActive(false);
                return -1;
            }
            if (time > end_time) {
                setActive(false);
                return 1;
            }

            // The paint is copied so measuring never changes the TextView's own paint. The text
            // size is set explicitly to the size the view currently uses.
            final Paint paint = new Paint(over_text_view.getPaint());
            paint.setTextSize(over_text_view.getTextSize());

            // WSY の場合は Over の幅をトークン単位で伸ばす
            if (lyrics_mode == SpLyricsType.WSY) {
                String sticked = "";
                String unstick = "";
                float  unstick_ratio = 0.f;
                // 今の token のインデックス
                for (int k = 0, token_len = tokens.length; k < token_len; k++) {
                    final int start = time_table[k*2 + 0];
                    final int end   = time_table[k*2 + 1];
                    if (start > time) {
                        break;
                    }
                    final String token = tokens[k];
                    if (time <= end) {
                        unstick = token;
                        unstick_ratio = (float)(time - start) / (end - start);
                        break;
                    }
                    sticked += token;
                }
                float sticked_length    = paint.measureText(sticked);
                // Measuring sticked plus unstick and subtracting the sticked width gives the
                // token's width as laid out after the preceding text, not as measured alone.
                float unstick_length    = paint.measureText(sticked + unstick) - sticked_length;
                // The partial width is truncated to whole pixels. In the example, the overlay
                // width is the width of "ab" plus half of "cd", rounded down. setWidth fixes both
                // the minimum and maximum width of the over view.
                float shaded_unstick_length = (int)(unstick_length * unstick_ratio);
                over_text_view.setEllipsize(null);
                over_text_view.setWidth((int)(sticked_length + shaded_unstick_length));
            }

            setActive(true);
            return 0;
        }

        /**
         * 文字のシャドウの半径、Offset、Color をセットします。
         * @param radius
         * @param dx
         * @param dy
         * @param color
         */
        public void setShadowLayer(final float radius, final float dx, final float dy, final int color) {
            // The shadow goes to the base view only; the over view is left without one.
            base_text_view.setShadowLayer(radius, dx, dy, color);
        }

        /**
         * 文字色のペアを同時にセットします。
         * @see #setBaseTextColor(int color)
         * @see #setOverTextColor(int color)
         * @param base_color
         * @param over_color
         */
        public void setTextColorPair(final int base_color, final int over_color) {
            setBaseTextColor(base_color);
            setOverTextColor(over_color);
        }

        /**
         * TextView#setTextSize(int unit, float size) と同義
         * @param unit
         * @param size
         */
        public void setTextSize(final int unit, final float size) {
            // Both views get the same size, so the overlay lines up with the base text.
            base_text_view.setTextSize(unit, size);
            over_text_view.setTextSize(unit, size);
        }

        /**
         * Base / Over の Typeface をセットします。
         * @param tf
         */
        public void setTypeface(final Typeface tf) {
            base_text_view.setTypeface(tf);
            over_text_view.setTypeface(tf);
        }

        /**
         * Base / Over の Typeface、スタイルをセットします。
         * @param tf
         * @param style 1:   BOLD  2:  ITALIC 3:  BOLD_ITALIC 0:  NORMAL
         */
        public void setTypeface(final Typeface tf, final int style) {
            // style takes Typeface style constants, where 0 is normal, 1 bold, 2 italic and 3 bold
            // italic.
            base_text_view.setTypeface(tf, style);
            over_text_view.setTypeface(tf, style);
        }
    }

    /**
     * 歌詞表示エリアの配置方法です。
     */
    private int mGravity = DEFAULT_GRAVITY;

    /**
     * 歌詞表示エリアの 生 px Font サイズを保持します。
     */
    private float mRawTextSize;

    /**
     * SpLyricsView クラスの文字のシャドウの半径です。
     */
    private float mShadowRadius = DEFAULT_SHADE_RADIUS;

    /**
     * SpLyricsView クラスの文字のシャドウの Offset です。
     */
    private float mShadowDx = DEFAULT_SHADE_DX;

    /**
     * SpLyricsView クラスの文字のシャドウの Offset です。
     */
    private float mShadowDy = DEFAULT_SHADE_DY;

    /**
     * SpLyricsView クラスの文字のシャドウの色です。
     */
    private int mShadowColor = DEFAULT_SHADE_COLOR;

    /**
     * SpLyricsView クラスのデフォルト表示文字の色です。
     */
    private int mBaseTextColor = DEFAULT_BASE_TEXT_COLOR;

    /**
     * SpLyricsView クラスの歌詞の進行部分の色です。
     */
    private int mOverTextColor = DEFAULT_OVER_TEXT_COLOR;

    /**
     * SpLyricsView クラスのタイプフェイスのスタイルです。
     */
    private int mStyleIndex = -1;

    /**
     * SpLyricsView クラスのタイプフェイスです。
     */
    private Typeface mTypeface;

    /**
     * SpLyricsView クラスの歌詞モードです。
     */
    private SpLyricsType mLyricsMode = SpLyricsType.WSY;

    /**
     * SpLyricsView クラスの歌詞データ本体です。
     */
    private ParsedLyrics mLyrics;

    /**
     * SpLyricsView クラスに読み込まれている楽曲オブジェクトです。
     */
    private SpSong mSong;

    /**
     * プレイヤー
     */
    private MediaPlayerControl mPlayback;

    /**
     * SpLyricsView クラスの描画用ハンドラです。
     */
    private Handler mDrawHandler = new Handler() {
        // The no-argument Handler constructor binds messages to the looper of the thread that
        // built the view. REFRESH runs one tick and queues the next at the delay refreshNow
        // returns, forming a loop that stop() breaks by removing the pending message. REFRESH_ONCE
        // updates the lines once without scheduling more.
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case REFRESH:
                final long next = refreshNow();
                queueNextRefresh(next);
                break;
            case REFRESH_ONCE:
                if (mPlayback != null) {
                    // The offset shifts every displayed position, so a positive value shows lyrics
                    // ahead of the player position.
                    setPosition(mPlayback.getCurrentPosition() + mAdditionalRefreshPosition);
                }
                break;
            }
        }
    };

    /**
     * 以下は、高頻度でリフレッシュが必要な場合に使われる値
     */
    private int mRefreshDominator = 5;
    /**
     * The field above divides a token's remaining time in getNextWsyDelayMills: with 5, a token
     * with 400 ms left gives 80 ms before the 50 ms grid is applied. This field is an offset in
     * milliseconds added to the player position before each setPosition call.
     */
    private int mAdditionalRefreshPosition = 0;


    /**
     * 保持しているベース ViewGroup
     */
    private LinearLayout mBaseContainer;

    /**
     * 保持しているヘッダ ViewGroup
     */
    private FrameLayout mHeaderContainer;

    /**
     * 保持しているライン ViewGroup
     */
    private LinearLayout mLineContainer;

    /**
     * 保持しているフッター ViewGroup
     */
    private FrameLayout  mFooterContainer;

    /**
     * スクロール状態のフラグです。
     */
    private boolean mUserIsScrolling;

    /**
     * SpLyricsView クラスの更新処理の一時停止のためのフラグです。
     */
    private boolean mPaused = true;

    /**
     * SpLyricsView クラスの Touch を検知するクラスです。
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        // The first ACTION_MOVE while not scrolling sets the flag and consumes that event; later
        // moves return false and reach the ScrollView. While the flag is set, setFocusOnLine does
        // not scroll. A line click, its timer or setLyrics clears the flag.
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!mUserIsScrolling && event.getAction() == MotionEvent.ACTION_MOVE) {
                mUserIsScrolling = true;
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * 歌詞 View のクリック時のイベントハンドルです。
     */
    private OnClickListener mOnLineClickListener = new OnClickListener() {
        // Lines carry their row index as a tag. A first click starts a 500 ms timer, and a second
        // click before the timer fires is handled as a double click.
        @Override
        public void onClick(View v) {
            if (v == null || mLyrics == null || mLyrics.start_times == null) {
                return;
            }
            // The tag is the boxed index set by setLyrics, and indexes past the parsed table are
            // ignored.
            int next_idx = ((Integer)v.getTag()).intValue();
            if (next_idx >= mLyrics.start_times.length) {
                return;
            }

            // When the timer fires, it clears the scrolling flag and scrolls back to the current
            // line. A single click therefore only pauses automatic scrolling for a short time.
            if (mClickCount == 0) {
                // 一回目のクリックの場合は、一定時間後に現在行へフォーカスを戻す
                ++mClickCount;
                mDoubleClickHander = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        mUserIsScrolling = false;
                        setFocusOnLine(mCurrentLineIdx);
                        mClickCount = 0;
                        mDoubleClickHander.removeMessages(0);
                        mDoubleClickHander = null;
                    }
                };
                // 500 ms is the double-click window. The message what value 0 is the same one
                // removed on a second click.
                mDoubleClickHander.sendEmptyMessageDelayed(0, 500);
            } else {
                // 二回目のクリックの場合はタイマーを止める
                if (mDoubleClickHander != null) {
                    // Removing the message cancels the refocus, so the seek below decides the new
                    // position instead.
                    mDoubleClickHander.removeMessages(0);
                    mDoubleClickHander = null;
                }
                // クリックされた行の開始位置にシークし、止まっていれば再生する
                if (canRefreshLyricsWithPlayback()) {
                    // The seek happens only when both the mode and the lyrics type are timed. If
                    // the player was paused, it is started and the refresh loop is restarted
                    // through start().
                    mPlayback.seekTo(mLyrics.start_times[next_idx]);
                    if (!mPlayback.isPlaying()) {
                        mPlayback.start();
                        start();
                    }
                }
                mClickCount = 0;
                // Clearing the flag lets setPosition scroll to the new line on a later tick.
                mUserIsScrolling = false;
            }
        }
    };

    /**
     * 現在のライン
     */
    private int mCurrentLineIdx;

    /**
     * 前回のライン
     */
    private int mPreviousLineIdx;
    /**
     * クリック回数
     */
    private int mClickCount;

    /**
     * ダブルクリック用のタイマー
     */
    private Handler mDoubleClickHander;

    /**
     * SpLyricsView クラスのデフォルト歌詞モード設定用
     * @param lyrics_mode
     */
    private void setLyricsModeByIndex(int lyrics_mode) {
        // -1, the value when the attribute is absent, reaches the default and selects WSY. Line
        // views may still show a different mode when their lyrics type comes before it.
        switch (lyrics_mode) {
        case TXT:
            mLyricsMode = SpLyricsType.TXT;
            break;
        case LSY:
            mLyricsMode = SpLyricsType.LSY;
            break;
        case WSY:
            mLyricsMode = SpLyricsType.WSY;
            break;
        default:
            mLyricsMode = SpLyricsType.WSY;
            break;
        }
    }

    /**
     * TypeFace と スタイルのセットです。
     * @param typeface
     * @param style
     */
    private void setTypefaceByIndex(final int typeface, final int style) {
        // Any value other than the three constants, including -1 when the attribute is absent,
        // leaves tf null. style is stored as read, -1 included.
        Typeface tf = null;
        switch (typeface) {
        case SANS:
            tf = Typeface.SANS_SERIF;
            break;
        case SERIF:
            tf = Typeface.SERIF;
            break;
        case MONOSPACE:
            tf = Typeface.MONOSPACE;
            break;
        }
        mTypeface = tf;
        mStyleIndex = style;
    }

    /**
     * 各行のレイアウトパラメータです。
     */
    private LinearLayout.LayoutParams mLineLayoutParams;

    public SpLyricsView(Context context) {
        // Delegates to the two-argument constructor with no attributes.
        this(context, null);
    }

    /**
     * コンストラクタ
     * @param context
     * @param attrs AttributeSet
     */
    public SpLyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // スクロールの設定
        setSmoothScrollingEnabled(true);
        // Smooth scrolling makes smoothScrollTo animate when focus moves between lines, and the
        // scrollbar is hidden.
        setVerticalScrollBarEnabled(false);
        // スクロールを検知
        setOnTouchListener(mOnTouchListener);
        mUserIsScrolling = false;

        // テーマデータ受け取り
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpLyricsView);
        // -1 marks each value as not given. getIndexCount covers only the attributes found, so
        // missing ones keep these markers or the field defaults.
        int fontSize = -1;
        int typeface = -1;
        int typefaceStyle = -1;
        int defaultLyricsMode = -1;
        final int attrCount = a.getIndexCount();
        for (int i = 0; i < attrCount; i++) {
            final int attr = a.getIndex(i);
            switch (attr)
            {
            case R.styleable.SpLyricsView_fontSize:
                // getDimensionPixelSize converts the dimension to whole pixels, which are later
                // applied with COMPLEX_UNIT_PX so no further scaling happens.
                fontSize = a.getDimensionPixelSize(attr, fontSize);
                break;
            case R.styleable.SpLyricsView_typeface:
                typeface = a.getInt(attr, typeface);
                break;
            case R.styleable.SpLyricsView_typefaceStyle:
                typefaceStyle = a.getInt(attr, typefaceStyle);
                break;
            case R.styleable.SpLyricsView_gravity:
                mGravity = a.getInt(attr, Gravity.LEFT);
                break;
            case R.styleable.SpLyricsView_shadeColor:
                mShadowColor = a.getColor(attr, DEFAULT_SHADE_COLOR);
                break;
            case R.styleable.SpLyricsView_shadeDx:
                mShadowDx = a.getFloat(attr, DEFAULT_SHADE_DX);
                break;
            case R.styleable.SpLyricsView_shadeDy:
                mShadowDy = a.getFloat(attr, DEFAULT_SHADE_DY);
                break;
            case R.styleable.SpLyricsView_shadeRadius:
                mShadowRadius = a.getFloat(attr, DEFAULT_SHADE_RADIUS);
                break;
            case R.styleable.SpLyricsView_baseTextColor:
                mBaseTextColor = a.getColor(attr, DEFAULT_BASE_TEXT_COLOR);
                break;
            case R.styleable.SpLyricsView_overTextColor:
                mOverTextColor = a.getColor(attr, DEFAULT_OVER_TEXT_COLOR);
                break;
            case R.styleable.SpLyricsView_lyricsMode:
                defaultLyricsMode = a.getInt(attr, defaultLyricsMode);
                break;
            }
        }
        // The TypedArray is recycled after the loop and not read again.
        a.recycle();

        // Style 依存リソース設定
        if (fontSize < 0) {
            // These setters run before any container exists, so their guards on mLineContainer
            // return after storing values. With a scaled density of 2, the default 14 sp becomes
            // 28 px.
            setTextSize(DEFAULT_TEXT_SIZE);
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
        setTypefaceByIndex(typeface, typefaceStyle);
        setLyricsModeByIndex(defaultLyricsMode);


        // LayoutParams 作成
        mLineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The base LinearLayout is the ScrollView's single child and holds the header, the line
        // container and the footer from top to bottom. ScrollView accepts only one direct child,
        // so extra parts go into the header and footer frames.
        mBaseContainer = new LinearLayout(context);
        mBaseContainer.setId(INTERNAL_BASE_CONTAINER_ID);
        mBaseContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mBaseContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        mHeaderContainer = new FrameLayout(context);
        mHeaderContainer.setId(INTERNAL_HEADER_CONTAINER_ID);
        mBaseContainer.addView(mHeaderContainer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        mLineContainer = new LinearLayout(context);
        mLineContainer.setId(INTERNAL_LINE_CONTAINER_ID);
        mLineContainer.setOrientation(LinearLayout.VERTICAL);
        // The gravity read from attributes is applied here, after the attribute loop has run.
        mLineContainer.setGravity(mGravity);
        mBaseContainer.addView(mLineContainer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        mFooterContainer = new FrameLayout(context);
        mFooterContainer.setId(INTERNAL_FOOTER_CONTAINER_ID);
        mBaseContainer.addView(mFooterContainer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * 歌詞を更新できるか判定します。
     * @return 更新できる場合は true
     */
    private boolean canRefreshLyricsWithPlayback() {
        // Returns true only when a player is set and both the display mode and the lyrics type are
        // LSY or WSY.
        if (mPlayback == null) {
            return false;
        }
        switch (getLyricsMode()) {
        case WSY:
        case LSY:
            switch (getLyricsType()) {
            case LSY:
            case WSY:
                return true;
            default:
                return false;
            }
        default:
            return false;
        }
    }

    /**
     * LSY での次の歌詞更新タイミングを取得します。
     * @return 更新時間(ミリ秒)
     */
    private long getNextLsyDelayMills() {
        // Every token interval of every line is scanned. Because the break leaves only the inner
        // loop, the last interval containing the position wins. With the position at 1234 inside a
        // line spanning 1000 to 4000, the delay is 2766; outside every interval it stays 200.
        long current_time =  mPlayback.getCurrentPosition();
        int line_len = mLyrics.time_table.length;
        long delay = LSY_REFRESH_INTERVAL;

        // 再生位置を含む最後の区間の残り時間を採用する
        for (int i = 0; i < line_len; i++) {
            final int token_length = mLyrics.time_table[i].length;
            for (int j = 0; j < token_length; j += 2) {
                final int start = mLyrics.time_table[i][j];
                final int end   = mLyrics.time_table[i][j+1];
                if (start <= current_time && current_time < end) {
                    delay = ((long)end - current_time);
                    break;
                }
            }
        }
        return delay;
    }

    /**
     * WSY での次の歌詞更新タイミングを取得します。
     * @return 更新時間(ミリ秒)
     */
    private long getNextWsyDelayMills() {
        long current_time =  mPlayback.getCurrentPosition();
        int line_len = mLyrics.time_table.length;
        long delay = WSY_REFRESH_INTERVAL;

        // 再生位置を含む最後の区間の残り時間を採用する
        for (int i = 0; i < line_len; i++) {
            final int token_length = mLyrics.time_table[i].length;
            for (int j = 0; j < token_length; j += 2) {
                final int start = mLyrics.time_table[i][j];
                final int end   = mLyrics.time_table[i][j+1];
                if (start <= current_time && current_time < end) {
                    // 残り時間を mRefreshDominator 分に分割
                    delay = ((long)end - current_time) / mRefreshDominator;
                    break;
                }
            }
        }
        return delay;
    }

    /**
     * DensityScale を取得します。
     * @see android.util.DisplayMetrics
     * @param context
     * @return
     */
    public static float getScaledDensity(Context context) {
        // System display metrics are used when no context is given. scaledDensity includes the
        // user's font scale, so it converts sp to px.
        DisplayMetrics dm;
        if (context == null) {
            dm = Resources.getSystem().getDisplayMetrics();
        } else {
            dm = context.getResources().getDisplayMetrics();
        }
        return dm.scaledDensity;
    }

    /**
     * 更新を任意のミリ秒後に実行します。
     * @param delay 更新間隔(ミリ秒)
     */
    private void queueNextRefresh(final long delay) {
        // While paused nothing is queued, which is how stop() ends the loop. Any pending REFRESH
        // is removed first, so at most one refresh is pending at a time.
        if (!mPaused) {
            final Message message = mDrawHandler.obtainMessage(REFRESH);
            mDrawHandler.removeMessages(REFRESH);
            mDrawHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Refresh を一度だけ実行します。
     * @param delay 更新間隔(ミリ秒)
     */
    private void queueOnceRefresh(final long delay) {
        // This runs regardless of the pause state. Calls within the delay replace each other, so
        // one update follows a burst of changes.
        final Message message = mDrawHandler.obtainMessage(REFRESH_ONCE);
        mDrawHandler.removeMessages(REFRESH_ONCE);
        mDrawHandler.sendMessageDelayed(message, delay);
    }

    /**
     * LSY 再生時間更新です。
     * @param position 表示開始ポジション
     * @return 次の更新時間(ミリ秒)
     */
    private long refreshLsy(final long position) {
        // The line update uses the offset-shifted position, while the delay uses the raw position.
        // The first term aligns to the next multiple of 200, which is 166 at 1234, and min picks
        // whichever comes earlier: that or the end of the current interval.
        setPosition((int)position + mAdditionalRefreshPosition);
        return Math.min(
                LSY_REFRESH_INTERVAL - position % LSY_REFRESH_INTERVAL,
                getNextLsyDelayMills());
    }

    /**
     * 歌詞の再生時間を更新します。
     * @return 次の更新処理間隔(ミリ秒)
     */
    private long refreshNow() {
        long position = 0;
        long duration = 0;
        boolean playing = false;
        if (mPlayback != null) {
            position = mPlayback.getCurrentPosition();
            duration = mPlayback.getDuration();
            playing = mPlayback.isPlaying();
        }

        // With no player, no valid duration or no playback, the loop keeps polling every 500 ms
        // without touching the lines. Playback resumed later is then picked up while the loop
        // runs.
        if (position < 0 || duration <= 0 || !playing) {
            return TXT_REFRESH_INTERVAL;
        }

        if (!hasLyrics()) {
            return TXT_REFRESH_INTERVAL;
        }

        // LSY lyrics use line refresh in LSY or WSY mode. WSY lyrics use word refresh in WSY mode
        // and line refresh in LSY mode. TXT lyrics, and TXT mode, only poll.
        switch (mLyrics.type) {
        case TXT:
            break;
        case LSY:
            if (mLyricsMode == SpLyricsType.WSY || mLyricsMode == SpLyricsType.LSY)
                return refreshLsy(position);
            break;
        case WSY:
            if (mLyricsMode == SpLyricsType.WSY) {
                return refreshWsy(position);
            } else if (mLyricsMode == SpLyricsType.LSY) {
                return refreshLsy(position);
            }
            break;
        }
        return TXT_REFRESH_INTERVAL;
    }

    /**
     * WSY 再生時間更新です。
     * @param position 表示開始ポジション
     * @return 次の更新時間(ミリ秒)
     */
    private long refreshWsy(final long position) {
        // This is the same as refreshLsy on a 50 ms grid: at position 1234 the first term is 16.
        setPosition((int)position + mAdditionalRefreshPosition);
        return Math.min(
                WSY_REFRESH_INTERVAL - position % WSY_REFRESH_INTERVAL,
                getNextWsyDelayMills());
    }

    /**
     * フッター Parts をセットします。
     * @param view
     */
    public void addFooterView(View view) {
        // Only one footer view is kept, and any previous one is removed first.
        mFooterContainer.removeAllViews();
        mFooterContainer.addView(view);
    }

    /**
     * ヘッダ Parts をセットします。
     * @param view
     */
    public void addHeaderView(View view) {
        // Only one header view is kept, and any previous one is removed first.
        mHeaderContainer.removeAllViews();
        mHeaderContainer.addView(view);
    }

    /**
     * 楽曲と歌詞をクリアします。
     */
    public void clear() {
        // Clearing the song also clears the lyrics and line views through setLyrics(null).
        setSong(null);
    }

    /**
     * 歌詞データをクリアします。
     */
    void clearLyrics() {
        // Line views are removed even when no lyrics were loaded, so the container is empty
        // afterwards.
        if (mLyrics != null) {
            mLyrics.clear();
            mLyrics = null;
        }
        mLineContainer.removeAllViews();
    }

    /**
     * 強制的に位置を補正させるオフセット
     * @return
     */
    public int getAdditionalRefreshPosition() {
        return mAdditionalRefreshPosition;
    }

    /**
     * 歌詞モードを取得します。
     */
    public SpLyricsType getLyricsMode() {
        return mLyricsMode;
    }

    /**
     * 歌詞のタイプを取得します。
     */
    public SpLyricsType getLyricsType() {
        // Returns null when no lyrics are loaded.
        return (mLyrics != null) ? mLyrics.type : null;
    }

    /**
     * プレイヤーオブジェクトを取得します。
     * @return プレイヤー
     */
    public MediaPlayerControl getMediaPlayer() {
        return mPlayback;
    }

    /**
     * Song オブジェクトを取得します。
     */
    public SpSong getSong() {
        return mSong;
    }

    /**
     * TextSize を取得します。
     */
    public float getTextSize() {
        return mRawTextSize;
    }

    /**
     * 歌詞を保持しているかどうかを示します。
     */
    boolean hasLyrics() {
        return mLyrics != null;
    }

    /**
     * 更新処理が予約されているかを示します。
     * @return 予約されている場合は TRUE
     */
    public boolean isGoingToBePlaying() {
        // True only while a REFRESH message is pending.
        return mDrawHandler.hasMessages(REFRESH);
    }

    /**
     * 現在、再生中か否かを示します。
     */
    public boolean isPlaying() {
        // Reflects only start() and stop(), not the player's own state.
        return !mPaused;
    }

    /**
     * フッター Parts を削除します。
     */
    public void removeFooterView() {
        mFooterContainer.removeAllViews();
    }

    /**
     * ヘッダ Parts を削除します。
     */
    public void removeHeaderView() {
        mHeaderContainer.removeAllViews();
    }

    /**
     * 再生位置に加えるオフセットをセットします。
     * @param offset
     */
    public void setAdditionalRefreshPosition(final int offset) {
        mAdditionalRefreshPosition = offset;
    }

    /**
     * 現在の歌詞 View にフォーカスを当てます。
     */
    public void setFocusOnCurrentLine() {
        // Setting the previous index to -1 makes the next setPosition treat the current line as
        // new and scroll to it.
        mPreviousLineIdx = -1;
    }

    /**
     * 特定の行にフォーカスをセットします。
     * @param line 指定する行 Index
     */
    void setFocusOnLine(final int line) {
        // The child index equals the line index because setLyrics adds one child per row in order.
        // getChildAt returns null for an index out of range, and the overload then returns.
        setFocusOnLine((LyricsLineView) mLineContainer.getChildAt(line));
    }

    /**
     * 歌詞の View 位置を指定の View の位置に移動します。
     * @param v 移動させようとしている　View オブジェクト
     */
    void setFocusOnLine(final View v) {
        // Skipped while the user scrolls by hand, so a manual scroll is not overridden, and when
        // the lyrics or mode are untimed.
        if (v == null || mUserIsScrolling || !canRefreshLyricsWithPlayback()) {
            return;
        }
        // Centers the line in the padded viewport, adding the header height to the line's offset.
        // With top 600, height 40, viewport 400 and header 100, the target is 620 - 200 + 100 =
        // 520.
        final int dh = getHeight() - getPaddingTop() - getPaddingBottom();
        smoothScrollTo(
                0,
                (v.getTop() + v.getHeight() / 2) - dh / 2 + (mHeaderContainer != null ? mHeaderContainer
                        .getHeight() : 0));
    }

    /**
     * 歌詞行の配置 (Gravity) をセットします。
     * @param gravity
     */
    public void setGravity(final int gravity) {
        // Changes apply only to the line container; mGravity keeps the attribute value.
        if (mLineContainer != null) {
            mLineContainer.setGravity(gravity);
        }
    }

    /**
     * Lyrics データを本オブジェクトに読み込みます。
     * @param lyrics
     */
    void setLyrics(final SpLyrics lyrics) {

        // Old lyrics and views are discarded first, so a null argument leaves the view empty.
        clearLyrics();

        if (lyrics == null) {
            return;
        }

        // Scroll and line state are reset so the first setPosition scrolls to whichever line is
        // current.
        mUserIsScrolling = false;
        mPreviousLineIdx = -1;
        mCurrentLineIdx = 0;
        scrollTo(0, 0);

        // One LyricsLineView is built per row, with its tag set to its index for the click
        // listener. The mode is set last and may change to the line's own type.
        mLyrics = new ParsedLyrics(lyrics);
        final int line_len = mLyrics.tokens.length;
        for (int i = 0; i < line_len; i++) {
            LyricsLineView w = new LyricsLineView(getContext(), mLyrics, i);
            w.setTag(i);
            w.setTypeface(mTypeface, mStyleIndex);
            w.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRawTextSize);
            w.setTextColorPair(mBaseTextColor, mOverTextColor);
            w.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
            w.setOnClickListener(mOnLineClickListener);
            w.setLyricsMode(mLyricsMode);
            // The same layout params object is reused for every line.
            mLineContainer.addView(w, mLineLayoutParams);
        }

        // Refresh を一度で行い、ポジションをセットさせる
        queueOnceRefresh(50);
    }

    /**
     * 歌詞の再生モードを指定します。
     * @param mode {@link SpLyricsType} の歌詞モード
     */
    public void setLyricsMode(final SpLyricsType mode) {
        // null selects WSY. Each line then applies this against its own lyrics type, so
        // mLyricsMode can differ from the mode a line shows.
        mLyricsMode = (mode == null) ? SpLyricsType.WSY : mode;
        if (mLineContainer == null) {
            return;
        }
        for (int i = 0, end = mLineContainer.getChildCount(); i < end; i++) {
            LyricsLineView w = (LyricsLineView) mLineContainer.getChildAt(i);
            if (w != null) {
                w.setLyricsMode(mLyricsMode);
            }
        }

        // Refresh を一度で行い、ポジションをセットさせる
        queueOnceRefresh(50);
    }

    /**
     * MediaPlayerControl を設定します。
     * @param player MediaPlayerControl オブジェクト
     */
    public void setMediaPlayer(final MediaPlayerControl player) {
        mPlayback = player;
    }

    /**
     * 歌詞の位置を現在の位置にセットします。
     * @param time 現在の位置
     */
    public void setPosition(final int time) {
        // Does nothing until lyrics are loaded.
        if (mLineContainer == null || mLyrics == null || mLyrics.time_table == null) {
            return;
        }
        // 各行に位置を設定し、フォーカスするかを決める
        final int line_len = mLyrics.time_table.length;
        for (int i = 0; i < line_len; i++) {
            final LyricsLineView w = (LyricsLineView) mLineContainer.getChildAt(i);
            int ret_val = w.setPosition(time);
            // Scroll の位置する場所を決める
            if (i == 0 && ret_val < 0) {
                // time が start_time より小さく、かつ１行目の場合
                if (mPreviousLineIdx >= 0) {
                    mPreviousLineIdx = -1;
                    mCurrentLineIdx = 0;
                    setFocusOnLine(w);
                }
            } else if (ret_val == 0) {
                // time が lyric の開始と終了時間に挟まれている場合
                mCurrentLineIdx = i;
                // Scrolls only when the current line changes, so ticks within one line do not
                // restart the scroll animation.
                if (mPreviousLineIdx != mCurrentLineIdx) {
                    setFocusOnLine(w);
                    mPreviousLineIdx = mCurrentLineIdx;
                }
            }
        }
    }

    /**
     * Stores the shadow for lines built later and applies it to existing ones; only the base text
     * views show it.
     */
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        mShadowRadius = radius;
        mShadowDx = dx;
        mShadowDy = dy;
        mShadowColor = color;
        if (mLineContainer == null || mLyrics == null) {
            return;
        }
        for (int i = 0, end = mLineContainer.getChildCount(); i < end; i++) {
            final LyricsLineView w = (LyricsLineView) mLineContainer.getChildAt(i);
            if (w != null) {
                w.setShadowLayer(radius, dx, dy, color);
            }
        }
    }

    /**
     * Song を設定します。
     * @param song
     */
    void setSong(SpSong song) {
        mSong = song;
        // Rebuilds all line views from the song's lyrics, or clears them when song is null.
        setLyrics(mSong == null ? null : mSong.getLyrics());
    }

    /**
     * Colors are stored for lines built later and pushed to existing ones.
     */
    public void setTextColorPair(final int base, final int over) {
        mBaseTextColor = base;
        mOverTextColor = over;
        if (mLineContainer == null || mLyrics == null) {
            return;
        }
        for (int i = 0, end = mLineContainer.getChildCount(); i < end; i++) {
            final LyricsLineView w = (LyricsLineView) mLineContainer.getChildAt(i);
            if (w != null) {
                w.setTextColorPair(base, over);
            }
        }
    }


    /**
     * The size is in scaled pixels.
     */
    public void setTextSize(final float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSize(final int unit, final float size) {
        Context c = getContext();
        Resources r;
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        float pRawTextSize = mRawTextSize;
        // The size is converted to raw pixels with the display metrics and stored; for example, 14
        // sp at scaled density 2 is 28 px.
        mRawTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        // Only a real change with lyrics loaded rebuilds. Size is applied by reloading the song,
        // which also resets scroll and line state.
        if (mLineContainer == null || mLyrics == null || pRawTextSize == mRawTextSize) {
            return;
        }
        // 歌詞を読み込み直してサイズを反映させる
        setSong(mSong);
    }

    /**
     * Setting the typeface alone keeps each line's current style.
     */
    public void setTypeface(final Typeface tf) {
        mTypeface = tf;
        if (mLineContainer == null || mLyrics == null) {
            return;
        }
        for (int i = 0, end = mLineContainer.getChildCount(); i < end; i++) {
            final LyricsLineView w = (LyricsLineView) mLineContainer.getChildAt(i);
            if (w != null) {
                w.setTypeface(tf);
            }
        }
    }


    public void setTypeface(final Typeface tf, final int style) {
        mTypeface = tf;
        mStyleIndex = style;
        if (mLineContainer == null || mLyrics == null) {
            return;
        }
        for (int i = 0, end = mLineContainer.getChildCount(); i < end; i++) {
            final LyricsLineView w = (LyricsLineView) mLineContainer.getChildAt(i);
            if (w != null) {
                w.setTypeface(tf, style);
            }
        }
    }

    /**
     * 歌詞の表示を再開します。
     */
    public void start() {
        // The first tick runs after 1 ms, and the loop then continues until stop().
        mPaused = false;
        queueNextRefresh(1);
    }

    /**
     * 歌詞の表示を一時停止します。
     */
    public void stop() {
        mPaused = true;
        // Removing the pending REFRESH ends the loop; a queued REFRESH_ONCE still runs.
        mDrawHandler.removeMessages(REFRESH);
    }
}
