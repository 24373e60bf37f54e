/*
 * Keeps every equalizer setting in one list, split into four back-to-back segments tracked by
 * Range objects: flat at position 0, then featured settings read from subdirectories of
 * Featured_EQ, then presets from PlistManager, then user settings read from plist files in
 * Preset_EQ. loadEqSetting builds the list through createList and chooses the current setting.
 * Selection methods funnel into the private three-argument setCurrentEQSetting, which stores the
 * setting, updates the current ID, type and preset name, and notifies registered listeners.
 * Insert, remove and recreate methods must keep the Range starts and lengths matching the list
 * positions, since type lookups and the combined preset-list indexes depend on them.
 * applyCurrentSetting pushes the current setting through EQTouchControl to MusicPlayer, and
 * featured artist images are cached in a static map keyed by directory path. initialize or
 * getSharedManager(Context) must run before the no-argument getSharedManager returns an instance.
 */
package com.obmelio.ru.musicplayer.equalizer;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import com.obmelio.CurveData;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.app.SettingManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.nolog;

/**
 * イコライザー設定データ管理クラス。
 * フラット、フィーチャード、プリセット、ユーザー追加の各イコライザを1つの配列{@link #mListEQSetting}に保持し、
 * それぞれの配列上の範囲を{@link Range}で管理する。<br>
 * {@link #_currentEqIndex}は{@link #mListEQSetting}内の選択中のイコライザの位置を持ち、
 * 実際のイコライザ値は{@link #_currentEqSetting}に{@link EQSetting}として持たれている。
 */
public final class EQSettingManager {

    // Constants
    /** このクラスの動作確認用フラグ */
    private static final boolean DEBUG = false;
    /** ログ出力用のタグ文字列 */
    private static final String TAG = "EQSettingManager";
    /** ユーザー追加イコライザのファイル群格納ディレクトリ名 */
    public static final String PRESET_EQ_DIR = "Preset_EQ";
    /** フィーチャードイコライザのファイル群格納ディレクトリ名 */
    public static final String FEATURED_EQ_DIR = "Featured_EQ";
    /** 不明なイコライザタイプ */
    public static final int EQ_TYPE_ELSE = 1;
    /** プリセットイコライザタイプ */
    public static final int EQ_TYPE_PRESET = 2;
    /** フィーチャードイコライザタイプ */
    public static final int EQ_TYPE_FEATURED = 3;
    /** 不明なEQ */
    public static final String EQ_ID_ELSE = "";
    /**
     * {@link #getSharedManager}で利用される、自身のクラスインスタンス。シングルトンパターンを使用。
     */
    private static EQSettingManager m_this;
    /** アプリケーションコンテキスト */
    private final Context m_context;

    /** イコライザ情報の配列。全イコライザ情報が保持される */
    private List<EQSetting> mListEQSetting = Collections.synchronizedList(new ArrayList<>());

    /** EQSettingManagerの設定値が変更された場合の通知先群 */
    private ArrayList<OnEQSettingChangeListener> mObservers = new ArrayList<>();
    /**
     * Listeners are called on the thread that changed the setting, in registration order, while
     * the lock on mObservers is held. A registerListener or unregisterListener call from another
     * thread therefore waits until notification ends.
     */
    public interface OnEQSettingChangeListener {
        /**
         * EQSettingManagerの設定値が変更されたことをObserverへ通知する。
         *
         * @param eqProvider EQ設定値提供クラス（EQSettingManager)
         * @param setting    設定されたEQ
         */
        void onEQSettingChanged(EQSettingManager eqProvider, EQSetting setting);
    }

    /** フラットイコライザ */
    private Range mFlatRange = new Range();
    /** フィーチャードイコライザ */
    private Range mFeaturedEqRange = new Range();
    /** プリセットイコライザ */
    private Range mPresetEqRange = new Range();
    /** ユーザー追加のイコライザ */
    private Range mUserEqRange = new Range();

    /** 現在のイコライザのEQID */
    private String mCurrentEqID = "";
    /** 現在のイコライザのEQ種別 */
    private int mCurrentEQType = EQ_TYPE_ELSE;

    /** 選択されているイコライザの配列上の番号。未選択時は-1 */
    private int _currentEqIndex;
    /** 現在のイコライザのEqSetting。{@link #updateCurrentEqCurve}で{@link EQTouchControl}の状態に更新される */
    private EQSetting _currentEqSetting;
    /** 現在のイコライザの元となるプリセット名 */
    private String _lastEqPresetName;
    /**
     * Set on every notification: true when it comes from changeEQCurve, false when it comes from a
     * selection through setCurrentEQSetting. While it is true, changeEQCurve returns at once, so
     * only the first curve change after a selection clears the ID and notifies.
     */
    private boolean mIsUserCustom = false;
    /** 未選択のフィーチャードイコライザの作者を登録する（ソート用） */
    private Map<String, Boolean> mapAuthor = new HashMap<>();
    /** アーティスト画像キャッシュ群 */
    private static ConcurrentHashMap<String, Drawable> m_cache = new ConcurrentHashMap<String, Drawable>();

    /**
     * コンストラクタ。プライベートとすることで外部のメモリ領域からnewすることは停止。
     * 取得は、静的メソッド{@link #getSharedManager}で行う。
     */
    private EQSettingManager(@NonNull final Context context) {
        super();

        // Context保持
        m_context = context.getApplicationContext();
    }

    // Private Methods
    /**
     * イコライザカーブを実際に変更する。 setEqualizerData実行。
     * @param setting
     */
    private void applySetting(@Nullable final EQSetting setting) {
        // A null setting leaves the control and the player untouched.
        if (setting == null) return;

        // Fixed 300 by 300 rectangle. It becomes the frame size only when the control has no valid
        // rect yet, so a frame set elsewhere is kept, but the control points are always refilled
        // against this rectangle.
        final RectF validRect = new RectF(0, 0, 300, 300);
        final EQTouchControl eqTouchControl = EQTouchControl.getSharedControl(m_context);
        // Clears the control points so the refill starts from an empty set rather than the
        // previous curve's points.
        eqTouchControl.removeAllControlPoint();
        if (eqTouchControl.getValidRect() == null)
            eqTouchControl.changeFrameSize(validRect);
        eqTouchControl.RefillControlPointFromEQSetting(setting, validRect);

        // Builds the curve from the refilled points. The return value of getEQCurve is ignored;
        // the curve handed to the player is read back through getCurrentEqCurve.
        eqTouchControl.generateBezierCurve();
        eqTouchControl.getEQCurve();
        // A missing gain becomes 0, and a missing type below becomes 0, which matches none of the
        // EQ_TYPE constants 1, 2 or 3.
        Float gain = setting.getOffsetGain();
        if(gain == null){
            gain = (float)0;
        }
        Integer eqType = setting.getEqType();
        if(eqType == null){
            eqType = 0;
        }

        applyEqFromCurveData(eqTouchControl.getCurrentEqCurve(),eqType, gain);
    }

    /**
     * フラットイコライザ、フィーチャードイコライザ、{@link PlistManager}からのプリセットイコライザ、
     * ユーザー追加のイコライザの配列を作成し、{@link #mListEQSetting} に各種Range情報を含め格納する。
     */
    private void createList() {
        // Rebuilds the whole list from scratch and reassigns every Range, so any index held from
        // before this call may now point at a different setting.
        mListEQSetting.clear();
        List<EQSetting> list_user = new ArrayList<>();
        List<EQSetting> list_presetFiles = new ArrayList<>();
        List<EQSetting> list_featuredFiles = new ArrayList<>();
        /** フラットイコライザ ここだけ直書き、ファイルシステムでの配列化と異なる*/
        EQSetting flatSetting = new EQSetting(m_context);
        flatSetting.initAsFlatSetting();
        mListEQSetting.add(flatSetting);
        // Flat is always the single entry at position 0, giving Range(0, 1).
        mFlatRange = new Range(0, mListEQSetting.size());

        /*フィーチャードイコライザ*/
        int endIndex = 0;
        // Featured entries start right after flat, at position 1.
        int startIndex = mFlatRange.getStart() + mFlatRange.getLength();
        String path = m_context.getFilesDir().getPath() + File.separator + FEATURED_EQ_DIR;
        File dir = new File(path);

        // The directory is created when missing so later downloads have a place to go; listFiles
        // can still return null, which leaves the featured segment empty.
        if(!dir.exists()) {
            dir.mkdir();
        }
        File[] files = dir.listFiles();
        if(files != null) {
            for(File file : files){
                if(file == null) continue;
                // Only subdirectories count: each one may hold several .plist files, and files
                // lying directly in Featured_EQ are skipped.
                if( !file.isDirectory() ) continue;

                File [] subdir = new File(file.getAbsolutePath()).listFiles();
                if (subdir != null) {
                    for (File sfile : subdir) {
                        if(sfile == null) continue;
                        if (!sfile.isFile() || !sfile.getName().endsWith(".plist")) continue;
                        // Despite its name, endIndex counts the accepted featured files and is
                        // used as the Range length, not an end position.
                        endIndex++;
                        String filepath = sfile.getAbsolutePath();
                        EQSetting eqSetting = new EQSetting(m_context, filepath);

                        // The containing subdirectory becomes the directory path, which is later
                        // the artist-image cache key and the second sort key.
                        String directoryPath = file.getAbsolutePath();
                         if( directoryPath != null) {
                             eqSetting.setDirectoryPath(directoryPath);
                         }
                        filepath = sfile.getAbsolutePath();
                        if( filepath != null) {
                            eqSetting.setFilePath(filepath);
                        }

                        list_featuredFiles.add(eqSetting);
                    }
                }
            }

        }
        // The range is set before sorting; sorting only reorders, so the count stays valid. With
        // three featured files this gives Range(1, 3).
        mFeaturedEqRange = new Range(startIndex, endIndex);
        // Featured sort puts authors with an unselected setting first; the null result happens
        // only for a null input.
        List<EQSetting> sortedListFeatured = sortFeatuedEQArray(list_featuredFiles);
        list_featuredFiles = (sortedListFeatured != null) ? sortedListFeatured : list_featuredFiles;
        mListEQSetting.addAll(list_featuredFiles);
        // Artist images are loaded right after the featured list is known, so
        // getFeaturedEqArtistImage can answer from the cache.
        makeFeaturedEQArtistImageCache(list_featuredFiles);

        // PlistManager経由でplistからイコライザ設定リストを取得
        List<EQSetting> list_presetEx = PlistManager.getSharedManager(m_context).loadPresetEqSetting();
        /** No順にソート済みのイコライザ設定リスト */
        List<EQSetting> sortedListPreset = sortArray(list_presetEx);
        list_presetFiles = (sortedListPreset != null) ? sortedListPreset : list_presetEx;
        // Presets start where featured ends. Continuing the example, Range(1, 3) ends at 4, so
        // five presets give Range(4, 5).
        mPresetEqRange = new Range(mFeaturedEqRange.getEnd(), list_presetFiles.size());
        mListEQSetting.addAll(list_presetFiles);

        // User settings are plain .plist files directly inside Preset_EQ. The ".eq" file that
        // loadEqSetting reads sits in the same directory but does not end in .plist, so it never
        // enters the list.
        String userPath = m_context.getFilesDir().getAbsolutePath() + File.separator + PRESET_EQ_DIR;
        File userDir = new File(userPath);
        if(!userDir.exists()) {
            userDir.mkdir();
        }
        int count = 0;
        startIndex = mPresetEqRange.getEnd();
        File[] userFiles = userDir.listFiles();
        if(userFiles != null){
            for(File file : userFiles){
                if( !file.isFile() || !file.getName().endsWith(".plist")) continue;
                count = count+1;
                String filepath = file.getAbsolutePath();
                EQSetting eqSetting = new EQSetting(m_context, filepath);
                eqSetting.setFilePath(filepath);
                list_user.add(eqSetting);
            }
        }

        // User settings start where presets end; with the example ranges, two user files give
        // Range(9, 2).
        mUserEqRange = new Range(startIndex, count);
        // User settings are ordered by display number, the same key used for presets.
        List<EQSetting> sortedListUser = sortArray(list_user);
        list_user = (sortedListUser!= null) ? sortedListUser : list_user;
        mListEQSetting.addAll(list_user);

    }

    /**
     * ユーザー追加イコライザ、プリセットイコライザ配列 + フラットイコライザ の所属する配列Rangeから
     * イコライザタイプを取得する。
     * @param index イコライザ配列のindex
     * @return イコライザタイプ
     */
    private int getEqTypeAt(int index) {
        // Flat, preset and user entries all report EQ_TYPE_PRESET and featured entries
        // EQ_TYPE_FEATURED; -1 or any position outside the four ranges falls back to EQ_TYPE_ELSE.
        int ret = EQ_TYPE_ELSE;

        if( mFlatRange.inRange(index) ||
                mPresetEqRange.inRange(index) ||
                mUserEqRange.inRange(index) ) {
            ret = EQ_TYPE_PRESET;
        }
        else if( mFeaturedEqRange.inRange(index)) {
            ret = EQ_TYPE_FEATURED;
        }

        return ret;
    }
    /**
     * フィーチャードイコライザ配列のイコライザ配列上の開始番号を取得。
     * @return 開始indexの数値
     */
    private int getFeaturedEqStartIndex() {
        // Start position of the featured segment, 1 while flat is present.
        return mFeaturedEqRange.getStart();
    }
    /**
     * 取得方法。
     * <p>本クラスの{@link #initialize}メソッドの呼び出しを怠るとnullを返す。</p>
     * @return 自身の唯一のインスタンス
     */
    @Nullable
    public static EQSettingManager getSharedManager() {
        // Returns whatever instance exists; null until initialize or getSharedManager(Context) has
        // run once.
        return m_this;
    }

    /**
     * 取得方法。未生成ならインスタンスを生成する。
     * @return 自身の唯一のインスタンス
     */
    @NonNull
    public static EQSettingManager getSharedManager(final @NonNull Context context) {
        // Creates the instance on first use and returns it, so this overload gives a non-null
        // result.
        initialize(context);
        return m_this;
    }
    /**
     * ユーザー追加イコライザ配列のイコライザ配列上の開始番号を取得。
     * @return 開始indexの数値
     */
    private int getUserEqStartIndex() {
        // Start position of the user segment, which equals the end of the preset segment.
        return mUserEqRange.getStart();
    }

    /** 指定された IDからイコライザ配列内のIndexを取得する */
    private int indexOf(final String eqId) {
        // A null or empty ID never matches, which also keeps EQ_ID_ELSE from matching any list
        // entry.
        if( eqId == null || eqId.isEmpty() )
            return -1;
        if( mListEQSetting == null )
            return -1;

        Iterator<EQSetting> iter = mListEQSetting.iterator();
        if( iter == null )
            return -1;

        int index = 0;
        // The counter also advances over null entries, so the returned value is a real list
        // position. Only the first entry with a matching ID is found.
        while( iter.hasNext() ) {
            EQSetting eqSetting = iter.next();

            if( eqSetting != null && eqId.equals(eqSetting.getEqId()) ) {
                return index;
            }

            index++;
        }

        return -1;
    }

    /**
     * 本クラスのインスタンス生成をする。
     * <p>アプリケーションコンテキストのみ保持される。</p>
     * @param context コンテキスト
     */
    public static void initialize(final @NonNull Context context) {
        // Only the first call creates the instance; later calls ignore their context.
        if (m_this == null) m_this = new EQSettingManager(context);
    }

    /**
     * 同じファイル名が存在するかチェックする
     * @param fileName 比較するファイル名
     * @param fileArray
     * @return 同じファイル名が存在する場合 true
     */
    private boolean isDuplicateFile(final String fileName, final String[] fileArray){
        // Names are compared exactly with compareTo; a null array, as when the directory could not
        // be listed, means no duplicate.
        if( fileName == null || fileName.isEmpty() ) return false;
        if( fileArray == null ) return false;

        for( final String name : fileArray ) {
            if( fileName.compareTo(name) == 0 ) return true;
        }

        return false;
    }
    /**
     * 指定した配列index中のイコライザに保存されたpresetNameを使うべきか判定する。
     * @param index Range指定のindex
     * @return ユーザー追加のときtrue、それ以外はfalse
     */
    private boolean isStoredPresetNameAt(final int index) {
        // Only user settings report true, so their preset name becomes the last preset name. Flat,
        // preset, featured and -1 all give false.
        boolean ret = false;

        if( mFlatRange.inRange(index) ||
                mPresetEqRange.inRange(index) ) {
            ret = false;
        }
        else if( mUserEqRange.inRange(index) ) {
            ret = true;
        }
        else if( mFeaturedEqRange.inRange(index) ){
            ret = false;
        }

        return ret;
    }

    /**
     * フィーチャードイコライザのアーティスト画像をキャッシュする。
     * @param listFeatured フィーチャードイコライザの配列
     */
    private void makeFeaturedEQArtistImageCache(@Nullable List<EQSetting> listFeatured) {
        if( listFeatured == null ) return;

        for( int index = 0; index < listFeatured.size(); ++index ) {
            EQSetting eqSetting = listFeatured.get(index);
            if( eqSetting == null ) continue;
            final String directoryPath = eqSetting.getDirectoryPath();
            // Each featured directory is expected to hold a fixed ArtistImage.jpg beside its plist
            // files.
            final String imagePath = directoryPath + File.separator + "ArtistImage.jpg";
            // An image already cached for this directory is not reloaded here;
            // updateFeaturedEqArtistImage is the path that replaces one.
            Drawable imageDrawable = m_cache.get(directoryPath);
            if (imageDrawable == null) {
                BufferedInputStream is = null;
                try {
                    File file = new File(imagePath);
                    is = new BufferedInputStream(new FileInputStream(file));
                    imageDrawable = new BitmapDrawable(m_context.getResources(), is);
                } catch (Exception e) {
                    imageDrawable = null;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if( imageDrawable != null ) {
                    m_cache.putIfAbsent(eqSetting.getDirectoryPath(), imageDrawable);
                }
            }
        }
    }
    /**
     * {@link OnEQSettingChangeListener} の管理配列「mObservers」に列挙された全Observerへ通知する。
     *
     */
    private void performOnEQSettingChangedListener(final EQSetting setting, final boolean isUserCustom) {
        // The flag is recorded before listeners run, so a listener that calls changeEQCurve
        // already sees the new value.
        mIsUserCustom = isUserCustom;
        // スレッドセーフなラッパーに包む
        final List<OnEQSettingChangeListener> syncList = Collections.synchronizedList(mObservers);

        // WARNING: イテレータを使っているため、スレッドセーフな形でイテレート処理するために同期ブロックが必要
        synchronized (mObservers) {
            for (OnEQSettingChangeListener listener : syncList)
                listener.onEQSettingChanged(this, setting);
        }

    }

    /**
     * 内部状態変数{@link #mCurrentEqID}を設定。nullなら空文字とする。
     * @param uuid EQSettingのEQID。
     */
    private final void setCurrentEQID(final String uuid) {
        if (uuid == null) this.mCurrentEqID = "";
        else this.mCurrentEqID = uuid;
    }

    /**
     * 内部状態の {@link #_currentEqSetting} を変更し、EQID、EQ種別、プリセット名を更新する。
     * その結果を{@link #performOnEQSettingChangedListener}で通知する。
     *
     * @param eqType 変更されるイコライザのタイプ
     * @param setting 変更対象の設定値。
     * @param isSetPresetName プリセット名をEQSetting内のものに変更してマネージャの値を更新する場合true
     */
    private void setCurrentEQSetting(final int eqType, final EQSetting setting, final boolean isSetPresetName) {

        if (setting == null) {
            nolog.log();
            return;
        }

        // Stores the reference as given; most callers pass a clone, so later edits to the current
        // setting do not change the list entry.
        setCurrentEQSetting(setting);

        // ID処理
        setCurrentEQID((eqType == EQ_TYPE_ELSE) ? EQ_ID_ELSE : setting.getEqId());
        // EQType処理
        setCurrentEQType(eqType);
        // プリセット名の更新
        setLastEqPresetName( (isSetPresetName) ? setting.getPresetName() : EQ_ID_ELSE );

        // イコライザの形状が変更された通知を送る
        performOnEQSettingChangedListener(this.getCurrentEqSetting(), false);
    }

    /**
     * 内部状態の{@link #_currentEqSetting}を直接差し替える。
     * @param setting
     */
    private void setCurrentEQSetting (final EQSetting setting) {
        this._currentEqSetting = setting;
    }

    /**
     * イコライザ配列のソート処理を実行して返す。
     * @return ソート済みのイコライザ配列
     */
    @Nullable
    private List<EQSetting> sortArray(@Nullable List<EQSetting> listEqSetting) {
        if( listEqSetting == null ) return null;

        // Sorting works on a copy, so the caller's list keeps its order. Collections.sort is
        // stable, so settings with equal display numbers keep their input order.
        List<EQSetting> sortedList = new ArrayList<>(listEqSetting);

        Collections.sort(sortedList, new EQSettingComparator());

        return sortedList;
    }

    /**
     * フィーチャードイコライザ配列のソート処理を実行して返す。
     * Selectedがfalseのものの作者を{@link #mapAuthor}に登録し、その作者のものを先頭にする。
     * @return ソート済みのイコライザ配列
     */
    @Nullable
    private List<EQSetting> sortFeatuedEQArray(@Nullable List<EQSetting> listEqSetting) {
        if( listEqSetting == null ) return null;

        // The author map is rebuilt for every sort and holds only authors of settings whose
        // selected flag is explicitly false; null flags and null authors are skipped.
        mapAuthor.clear();
        int count = listEqSetting.size();
        for(int index = 0; index < count ; ++index) {
            EQSetting qsetting = listEqSetting.get(index);
            if( qsetting == null ) continue;
            Boolean selected = qsetting.getSelected();
            if( selected == null || selected ) continue; // TRUE のものは除外
            final String author = qsetting.getAuthor();
            if( author == null ) continue;
            mapAuthor.put(author, true);
        }
        List<EQSetting> sortedList = new ArrayList<>(listEqSetting);

        // The comparator reads mapAuthor, so the map must be filled before this sort runs.
        Collections.sort(sortedList, new FeaturedEQSettingComparator());

        return sortedList;
    }

/**
 * Adds or replaces a user setting without touching files. A match is found by preset name only
 * within the user segment; a replacement keeps its position and changes no range. An append also
 * updates the selected index and last preset name, but neither replaces the current setting nor
 * notifies listeners.
 */
public void addUserEqSetting(final @Nullable EQSetting addedSetting) {
    if( addedSetting == null ) return;

    int replaceIndex = -1;

    // プリセット名が同じ場合は、EQSettingを上書きする。
    // 上書きした場合は配列の位置は変えない。
    int end = mUserEqRange.getEnd();
    int start = mUserEqRange.getStart();
    for (int index = start; index < end; ++index) {
        EQSetting settingInArray = mListEQSetting.get(index);
        if (settingInArray == null) continue;
        String presetName = settingInArray.getPresetName();
        if (presetName == null) continue;
        if (presetName.equals(addedSetting.getPresetName())) {
            replaceIndex = index;
            break;
        }
    }

    // 上書き処理。 一度削除して、同じindexにつめる
    if (replaceIndex != -1) {
        // Removing and reinserting at the same position keeps the list size and every Range
        // unchanged.
        mListEQSetting.remove(replaceIndex);
        mListEQSetting.add(replaceIndex, addedSetting);
    } else {
        // 追加処理。 配列の一番後ろに追加する
        mListEQSetting.add(addedSetting);

        // ユーザー追加EQの要素数を増やす
        _currentEqIndex = mListEQSetting.size() - 1;
        mUserEqRange.incrementLength();
        setLastEqPresetName(addedSetting.getPresetName());
    }
}
    /**
     * 現在のイコライザをAPI経由で実際に適用
     */
    public void applyCurrentSetting() {

        // Nothing is applied until a current setting exists, normally after loadEqSetting.
        final EQSetting setting = getCurrentEqSetting();
        if (setting != null)
            applySetting(setting);
    }

    /**
     * 変更されたカーブデータの曲線を、API経由で実際に適用する。
     * @param curveData イコライザー設定値
     * @param eqType     イコライザーのタイプ
     * @param gain       Gain 設定値
     */
    public void applyEqFromCurveData(@Nullable final CurveData curveData, final int eqType, final float gain) {

        // A null curve is ignored, leaving the player's equalizer as it was.
        if (curveData == null) return;

        // setEqualizerDataを呼び出してイコライザのパラメータを設定する
        MusicPlayer.getSharedPlayer().setEqualizerData(curveData, 128000, eqType, gain);
    }

    /**
     * Marks the current setting as no longer matching a list entry: the type becomes EQ_TYPE_ELSE
     * and the ID is cleared, while the current setting and last preset name stay. Listeners are
     * told with the custom flag set, which blocks repeat notifications until the next selection.
     */
    protected void changeEQCurve() {
        if (mIsUserCustom) {
            return;
        }
        nolog.log();
        setCurrentEQType(EQ_TYPE_ELSE);
        setCurrentEQID(EQ_ID_ELSE);
        performOnEQSettingChangedListener(this.getCurrentEqSetting(), true);
    }

    /**
     * フィーチャードイコライザのファイルをアプリ内から削除する。再びアプリ起動しても
     * {@link EQSettingManager#mListEQSetting}には紐付いてこない。
     * @param path フィーチャードイコライザのファイルパス
     */
        public void deleteFeaturedEQSetting(final @Nullable String path) {
            // The whole list is searched by file path, not just the featured segment; the first
            // match goes through removeObjectAtIndex, which deletes its file and moves the ranges.
            // An unknown path changes nothing.
            if( path == null ) return;

            int removingIndex = -1;

            int count = mListEQSetting.size();
            for( int index = 0; index < count; ++index ) {
                EQSetting qsetting = mListEQSetting.get(index);
                if( qsetting == null ) continue;

                String filepath = qsetting.getFilePath();
                if( filepath == null ) continue;
                if (path.equals(filepath)) {
                    removingIndex = index;

                    break;
                }
            }
            if( removingIndex >= 0 ) {
                removeObjectAtIndex(removingIndex);
            }

    }
    /**
     * 全イコライザの個数取得
     */
    @Deprecated
    public int getCount() {
        // Counts every entry, featured included.
        return mListEQSetting.size();
    }
    /**
     * プリセット、ユーザー追加、フラットのイコライザのカウント用
     * @return フラット、プリセット、ユーザー追加イコライザの個数の合計
     */
    public int getCountInPresetList() {
        // Featured settings are left out. With the example ranges this gives 1 + 5 + 2 = 8.
        return 	mFlatRange.getLength() +
                mPresetEqRange.getLength() +
                mUserEqRange.getLength() ;
    }
    /**
     * 内部状態変数{@link #mCurrentEqID}を取得。
     */
    public final String getCurrentEQID() {
        return this.mCurrentEqID;
    }
    /**
     * 現在のイコライザの種類を取得する。
     * @return 種別int値
     * @see #EQ_TYPE_ELSE
     * @see #EQ_TYPE_PRESET
     * @see #EQ_TYPE_FEATURED
     */
    public int getCurrentEQType() {
        return this.mCurrentEQType;
    }

    /**
     * 現在のイコライザの配列上のindexを返す。
     * @return
     */
    public int getCurrentEqIndex() {
        return _currentEqIndex;
    }

    /**
     * 内部状態の{@link #_currentEqSetting}を渡す。
     */
    @Nullable
    public EQSetting getCurrentEqSetting() {
        return _currentEqSetting;
    }
    /**
     * フラット、プリセット、ユーザー追加を並べたリスト上のIndexからイコライザを取得する。
     * @return 指定されたイコライザ。無ければnull。
     */
    public final EQSetting getEQSettingInPresetListAt(int index) {
        // Maps an index in the combined flat, preset and user listing to a list position. With
        // flat (0,1), featured (1,3), preset (4,5) and user (9,2): index 0 gives 0, index 3 gives
        // 4 + (3 - 1) = 6, and index 7 gives 9 + (7 - 6) = 10.
        int listSize = getCountInPresetList();
        // An index at or past the combined count is logged and gives null.
        if (listSize <= index) {
            String message = "Invalid index " + index + ", size is " + listSize;
            nolog.log();
            return null;
        }
        int nextIndex = mFlatRange.getStart() + index;
        if (mFlatRange.inRange(nextIndex)) {
            return mListEQSetting.get(nextIndex);
        }
        nextIndex = mPresetEqRange.getStart() + (index - mFlatRange.getLength());
        if (mPresetEqRange.inRange(nextIndex)) {
            return mListEQSetting.get(nextIndex);
        }
        nextIndex = mUserEqRange.getStart() + (index - (mPresetEqRange.getLength() + mFlatRange.getLength()));
        if (mUserEqRange.inRange(nextIndex)) {
            return mListEQSetting.get(nextIndex);
        }
        return null;

    }
    /**
     * 全イコライザ設定アイテムの配列を取得する。
     * @return イコライザ設定アイテムの配列
     */
    @Nullable
    public List<EQSetting> getEQSettingList() {
        // Returns the live list, not a copy. recreateList replaces this field, so a reference
        // taken earlier then points at the old list.
        return mListEQSetting;
    }

    /**
     * フィーチャードイコライザの配列をそのまま取得
     * @return フィーチャードイコライザ用のイコライザリスト
     */
    @Nullable
    public List<EQSetting> getFeaturedEQSettingList() {
        // Returns a subList view backed by the main list; structural changes to the main list,
        // such as an insert or remove, make the view unusable.
        int fromIndex = mFeaturedEqRange.getStart();
        int toIndex = mFeaturedEqRange.getEnd();
        List<EQSetting> listEQSetting = mListEQSetting.subList(fromIndex, toIndex);

        return listEQSetting;
    }
    @Nullable
    public Drawable getFeaturedEqArtistImage(@Nullable final String directoryPath) {
        // A lookup only: nothing is loaded here, so an uncached directory gives null.
        if( directoryPath == null ) return null;

        return m_cache.get(directoryPath);
    }
    public int getFeaturedEqCount() {
        // Number of featured entries in the main list.
        return mFeaturedEqRange.getLength();
    }
    public final int getIndexInPresetList(final String eqId){
        // Inverse of getEQSettingInPresetListAt. With the example ranges, list position 6 maps to
        // 6 - 4 + 1 = 3 and position 10 to 10 - 9 + 1 + 5 = 7. Featured IDs and unknown IDs give
        // -1.
        int index = indexOf(eqId);
        if( mFlatRange.inRange(index) ){
            return index;
        } else if( mPresetEqRange.inRange(index) ) {
            return index - mPresetEqRange.getStart() + mFlatRange.getLength();
        } else if( mUserEqRange.inRange(index) ) {
            return index - mUserEqRange.getStart() + mFlatRange.getLength() + mPresetEqRange.getLength();
        }

        return -1;
    }
    /**
     * 現在のイコライザがフィーチャードイコライザか判定する。
     * @return フィーチャードイコライザならtrue
     */
    public boolean getIsCurrentFeaturedEQ() {
        // Only EQ_TYPE_FEATURED counts; flat, preset and user entries give false.
        return (mCurrentEQType == EQ_TYPE_FEATURED) ? true : false;
    }

    /**
     * 内部状態変数{@link #_lastEqPresetName}を返す。
     * @return 現在のイコライザの元となるプリセットの名前。
     */
    @Nullable
    public String getLastEqPresetName() {
        // Taken from user settings on selection, or from any setting through setCurrentPresetEq
        // and setEQSettingInPresetListAt; may be null before any selection.
        return _lastEqPresetName;
    }

    /**
     * 新しいユーザー保存ファイル名を取得
     * @return 保存ファイル名
     */
    public String getNewPresetFileName() {
        // 現在時刻を取得
        Calendar calendar = Calendar.getInstance();

        // The directory is listed once before the loop, so a file created during the loop is not
        // seen. If the directory cannot be listed, the first candidate is accepted.
        String destPath = m_context.getFilesDir().getPath() + File.separator + PRESET_EQ_DIR;
        String[] listFiles = new File(destPath).list();
        String name = "";
        int countDuplicate = 0;
        final int MAX_LOOP = 1001; // 無限ループ回避用
        while (true) {
            // Names are a 14-digit timestamp down to seconds plus ".plist". On a collision the
            // clock moves forward by one second and the name is rebuilt.
            name = DateFormat.format("yyyyMMddkkmmss", calendar) + ".plist";
            countDuplicate = countDuplicate + 1;

            if (isDuplicateFile(name, listFiles)) {
                // 1秒加算して処理を繰り返す
                calendar.add(Calendar.SECOND, 1);
            }
            else {
                break;
            }
            // After 1001 names in a row that all exist, the empty string is returned instead of a
            // name.
            if( countDuplicate >= MAX_LOOP ) {
                name = "";
                break;
            }
        }

        return name;
    }

    /**
     * プリセットイコライザの配列を取得する。
     * @return プリセットイコライザ用のイコライザリスト
     */
    @Nullable
    public List<EQSetting> getPresetEQSettingList() {
        // Copies the preset segment, skipping null entries; an empty segment gives an empty list,
        // not null.
        List<EQSetting> listReturn = new ArrayList<>();
        if( mPresetEqRange.getLength() > 0 ) {
            int fromIndex = mPresetEqRange.getStart();
            int toIndex = mPresetEqRange.getEnd();
            List<EQSetting> listEQSetting = mListEQSetting.subList(fromIndex, toIndex);
            if (listEQSetting != null) {
                final int count = listEQSetting.size();
                for (int index = 0; index < count; ++index) {
                    final EQSetting eqSetting = listEQSetting.get(index);

                    if (eqSetting != null) {
                        listReturn.add(eqSetting);
                    }
                }
            }
        }

        return listReturn;
    }
    public int getPresetEqStartIndex() {
        // Start position of the preset segment, which equals the end of the featured segment.
        return mPresetEqRange.getStart();
    }
    /**
     * flatプリセットとユーザー追加とプリセットイコライザの配列を取得する。
     * @return フラット＋プリセット＋ユーザー追加イコライザ用のイコライザリスト
     */
    @Nullable
    public List<EQSetting> getPresetUserEQSettingList() {
        // Order is flat, then presets, then user settings, matching the combined index of
        // getEQSettingInPresetListAt.
        List<EQSetting> listReturn = new ArrayList<>();

        try {
            // Flat is taken from position 0. An exception here, for an empty list for example, is
            // printed and flat is left out, while the later segments are still added.
            List<EQSetting> eqFlatList = mListEQSetting.subList(0, 1);
            if (eqFlatList != null) {
                int index = 0;
                EQSetting flatEQSetting = eqFlatList.get(index);

                if( flatEQSetting != null) {
                    listReturn.add(flatEQSetting);
                }
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        if( mPresetEqRange.getLength() > 0 ) {
            try {

                // Presets are copied without nulls. A failure prints its stack trace and skips
                // only this segment.
                int fromIndex = mPresetEqRange.getStart();
                int toIndex = mPresetEqRange.getEnd();
                List<EQSetting> listEQSetting = mListEQSetting.subList(fromIndex, toIndex);
                if (listEQSetting != null) {
                    final int count = listEQSetting.size();
                    for (int index = 0; index < count; ++index) {
                        final EQSetting eqSetting = listEQSetting.get(index);

                        if (eqSetting != null) {
                            listReturn.add(eqSetting);
                        }
                    }
                }
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        if( mUserEqRange.getLength() > 0 ) {
            try {
                // User settings are copied without nulls. A failure prints its stack trace and
                // skips only this segment.
                int fromIndex = mUserEqRange.getStart();
                int toIndex = mUserEqRange.getEnd();
                List<EQSetting> listEQSetting = mListEQSetting.subList(fromIndex, toIndex);
                if (listEQSetting != null) {
                    final int count = listEQSetting.size();
                    for (int index = 0; index < count; ++index) {
                        final EQSetting eqSetting = listEQSetting.get(index);

                        if (eqSetting != null) {
                            listReturn.add(eqSetting);
                        }
                    }
                }
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        return listReturn;
    }
    @Nullable
    public List<EQSetting> getPresetUserEQSettingNoFlatList() {
        // Same as getPresetUserEQSettingList but without flat and without catching exceptions;
        // recreateList uses it to gather the entries it re-sorts.
        List<EQSetting> listReturn = new ArrayList<>();

        if( mPresetEqRange.getLength() > 0 ) {
            int fromIndex = mPresetEqRange.getStart();
            int toIndex = mPresetEqRange.getEnd();
            List<EQSetting> listEQSetting = mListEQSetting.subList(fromIndex, toIndex);
            if (listEQSetting != null) {
                final int count = listEQSetting.size();
                for (int index = 0; index < count; ++index) {
                    final EQSetting eqSetting = listEQSetting.get(index);

                    if (eqSetting != null) {
                        listReturn.add(eqSetting);
                    }
                }
            }
        }

        if( mUserEqRange.getLength() > 0 ) {
            int fromIndex = mUserEqRange.getStart();
            int toIndex = mUserEqRange.getEnd();
            List<EQSetting> listEQSetting = mListEQSetting.subList(fromIndex, toIndex);
            if (listEQSetting != null) {
                final int count = listEQSetting.size();
                for (int index = 0; index < count; ++index) {
                    final EQSetting eqSetting = listEQSetting.get(index);

                    if (eqSetting != null) {
                        listReturn.add(eqSetting);
                    }
                }
            }
        }

        return listReturn;
    }

    /**
     * ユーザー追加イコライザの配列を取得する。
     * @return ユーザー追加イコライザ用のイコライザリスト
     */
    @Nullable
    public List<EQSetting> getUserEQSettingList() {
        // Copies the user segment without nulls; an empty segment gives an empty list.
        List<EQSetting> listReturn = new ArrayList<>();
        if( mUserEqRange.getLength() > 0 ) {
            int fromIndex = mUserEqRange.getStart();
            int toIndex = mUserEqRange.getEnd();
            List<EQSetting> listEQSetting = mListEQSetting.subList(fromIndex, toIndex);
            if (listEQSetting != null) {
                final int count = listEQSetting.size();
                for (int index = 0; index < count; ++index) {
                    final EQSetting eqSetting = listEQSetting.get(index);

                    if (eqSetting != null) {
                        listReturn.add(eqSetting);
                    }
                }
            }
        }

        return listReturn;
    }
    @NonNull
    public String getUserEqDirPath() {
        // Same directory that createList scans for user files and getNewPresetFileName checks for
        // name collisions.
        return (m_context != null) ? m_context.getFilesDir() + File.separator + PRESET_EQ_DIR : "";
    }

    /**
     * フィーチャードイコライザのファイルを読み込み、フィーチャードイコライザ配列の末尾に追加する。
     * @param path フィーチャードイコライザのファイルパス
     */
    public void insertFeaturedEQSetting(final @Nullable String path) {
        // A null path does nothing. The file's parent directory becomes the directory path,
        // matching the layout createList reads.
        if( path == null ) return;
        EQSetting eqSetting = new EQSetting(m_context, path);

        File file = new File(path);
        eqSetting.setFilePath(path);
        String directory = file.getParent();
        if( directory != null) {
            eqSetting.setDirectoryPath(directory);
        }

        int featuredEndIndex = mFeaturedEqRange.getEnd();
        // The new entry goes at the end of the featured segment without sorting, and no artist
        // image is cached for it here.
        mListEQSetting.add(featuredEndIndex, eqSetting);

        mFeaturedEqRange.incrementLength();

        int presetStartIndex = mPresetEqRange.getStart();
        int presetLength = mPresetEqRange.getLength();
        // Every later segment moves up by one. Example: featured (1,3), preset (4,5), user (9,2)
        // becomes featured (1,4), preset (5,5), user (10,2).
        mPresetEqRange = new Range(presetStartIndex + 1, presetLength);

        int userStartIndex = mUserEqRange.getStart();
        int usesrLength = mUserEqRange.getLength();
        mUserEqRange = new Range(userStartIndex + 1, usesrLength);

    }

    /**
     * 該当のIDを持つフィーチャードイコライザかどうかを判定する。
     * @param eqId 判定対象のIDを持つEQSetting内のEQId
     * @return フィーチャードイコライザならtrue
     */
    public boolean isFeaturedEQSetting(final @Nullable String eqId) {
        // Looked up by list position, so the answer follows the current ranges.
        if( eqId == null || eqId.isEmpty() ) return false;

        int index = indexOf(eqId);
        return mFeaturedEqRange.inRange(index);
    }

    /**
     * 該当のIDを持つプリセットEQかどうかを判定する。
     * @param eqId 判定対象のIDを持つEQSetting内のEQId
     * @return フラットまたはプリセットイコライザならtrue
     */
    public boolean isPresetEQSetting(final @Nullable String eqId) {
        if( eqId == null || eqId.isEmpty() ) return false;

        boolean ret = false;

        int index = indexOf(eqId);
        // Flat counts as a preset here, while user settings do not.
        if( mFlatRange.inRange(index) ||
                mPresetEqRange.inRange(index) ) {
            ret = true;
        }

        return ret;
    }

    /**
     * 該当のIDを持つユーザー追加イコライザかどうかを判定する。
     * @param eqId 判定対象のIDを持つEQSetting内のEQId
     * @return ユーザー追加イコライザならtrue
     */
    public boolean isUserEQSetting(final @Nullable String eqId) {
        // Only entries inside the user segment count.
        if( eqId == null || eqId.isEmpty() ) return false;

        int index = indexOf(eqId);
        return mUserEqRange.inRange(index);
    }

    /**
     * イコライザ配列を作成し、保存された".eq"ファイル（無ければフラット）から
     * 内部状態の{@link #_currentEqSetting}をセットする。
     */
    public void loadEqSetting() {
        // 未選択状態にする
        _currentEqIndex = -1;

        // The ".eq" file in the user directory holds the saved current setting; without it the
        // current setting starts as flat.
        String destFile = m_context.getFilesDir() + File.separator
                + PRESET_EQ_DIR + File.separator + ".eq";
        EQSetting defaultSetting = null;
        // ファイルが存在しない場合はデフォルトを読み込む
        if (new File(destFile).exists()) {
            defaultSetting = new EQSetting(m_context, destFile);
        } else {
            defaultSetting = new EQSetting(m_context);
            defaultSetting.initAsFlatSetting();
        }

        // 配列を作成
        createList();

        // 現在のイコライザ Indexを取得
        String eqId = SettingManager.getSharedManager().getEqualizerEqID();
        int eqType = EQ_TYPE_ELSE;
        if( !eqId.isEmpty() ) {
            int index = indexOf(eqId);
            eqType = getEqTypeAt(index);
            _currentEqIndex = index;
        }

        // The current setting is the one loaded from ".eq", not the list entry, and its ID is the
        // one written to the current ID. Its preset name is kept only when its own ID lies in the
        // user segment; listeners are then notified.
        this.setCurrentEQSetting(
                eqType,
                defaultSetting,
                isStoredPresetNameAt(indexOf(defaultSetting.getEqId())));
    }

    /**
     * イコライザ配列上の該当indexのobjectを取得。
     *
     * @return 該当index場所にあるイコライザ設定データ
     */
    @Nullable
    public EQSetting objectAtIndex(int anIndex) { return mListEQSetting.get(anIndex); }

    /**
     * イコライザ配列の再生成処理
     * @param eqSetting
     */
    public void recreateList(final EQSetting eqSetting) {
        // 再生成に必要なリストを取得
        EQSetting flatSetting = mListEQSetting.get(0);

        // Rebuilds the list as flat, the re-sorted featured entries, then presets and user
        // settings merged and sorted together by display number. Range starts are left as they
        // were and only the user length grows when a setting is added, so positions match the
        // ranges only if that sort keeps every preset ahead of every user entry.
        List<EQSetting> listPresetUser = getPresetUserEQSettingNoFlatList();
        if( listPresetUser == null ) {
            listPresetUser = new ArrayList<>();
        }

        List<EQSetting> listFeatured = getFeaturedEQSettingList();
        if( listFeatured == null ) {
            listFeatured = new ArrayList<>();
        }
        // Featured entries are re-sorted so selection changes reorder authors; the sort copies the
        // view before the main list is replaced.
        List<EQSetting> sortedListFeatured = sortFeatuedEQArray(listFeatured);
        listFeatured = (sortedListFeatured != null) ? sortedListFeatured : listFeatured;


        if( eqSetting != null ) {
            // The added setting joins the merged list before sorting, and the user segment grows
            // by one to hold it.
            listPresetUser.add(eqSetting);

            mUserEqRange.incrementLength();
        }

        // ユーザー追加の追加(保存)でソートし直し
        List<EQSetting> sortedList = sortArray(listPresetUser);
        listPresetUser = (sortedList != null) ? sortedList : listPresetUser;

        // 新しい配列を作成
        List<EQSetting> listAll = new ArrayList<EQSetting>();
        if( flatSetting != null ) {
            listAll.add(flatSetting);
        }
        synchronized( listFeatured ) {
            int count = listFeatured.size();
            for( int index = 0; index < count; ++index ) {
                EQSetting fsetting = listFeatured.get(index);

                if( fsetting != null ) {
                    listAll.add(fsetting);
                }
            }
        }
        synchronized( listPresetUser ) {
            int count = listPresetUser.size();
            for( int index = 0; index < count; ++index ) {
                EQSetting fsetting = listPresetUser.get(index);

                if( fsetting != null ) {
                    listAll.add(fsetting);
                }
            }
        }

        // From here on, the main list is a new plain list; views and references taken before this
        // line still point at the old one.
        mListEQSetting = listAll;

        // 新しく追加されたイコライザを現在のイコライザにする
        if( eqSetting != null ) {
            // The added setting is found by equals, becomes selected, and a clone of it becomes
            // current as a preset, with its preset name stored.
            _currentEqIndex = mListEQSetting.indexOf(eqSetting);
            this.setCurrentEQSetting(EQ_TYPE_PRESET, eqSetting.clone(), true);
        }
        else {
            // 新しく追加されたイコライザではない(フィーチャード選択したとき)
            EQSetting currentEQSetting = getCurrentEqSetting();
            if( currentEQSetting != null ) {
                // The selected index is found again by ID, and setCurrentEqIndex re-selects that
                // entry: the current setting becomes a clone of the list entry and listeners are
                // notified. An ID not found gives -1, which selects flat.
                int index = indexOf(currentEQSetting.getEqId());
                setCurrentEqIndex(index);
            }
        }
    }
	public final void registerListener(OnEQSettingChangeListener listener){
		if (listener == null)
			return;

		final List<OnEQSettingChangeListener> syncList = Collections.synchronizedList(mObservers);

        // WARNING: イテレータを使っているため、スレッドセーフな形でイテレート処理するために同期ブロックが必要
        synchronized (mObservers) {
            // A null listener is ignored and a listener already present is not added twice.
            if( !syncList.contains(listener) ){
                syncList.add(listener);
            }
        }
	}
    public boolean removeObject(@Nullable EQSetting anObject) {
        if(anObject == null) return false;

        // Lookup uses equals, so the first equal entry is removed; an unknown object gives false.
        int index = mListEQSetting.indexOf(anObject);
        if( index < 0 ) return false;

        return removeObjectAtIndex(index);
    }
    public boolean removeObjectAtIndex(int anIndex) {
        boolean ret = false;

        // Segment membership is checked before removal, since the ranges are adjusted afterwards.
        boolean isUserEQSetting = mUserEqRange.inRange(anIndex);

        // Removing the selected entry leaves nothing selected: the current setting's preset name
        // is cleared on the object itself, then a clone is made current as EQ_TYPE_ELSE and
        // listeners are notified.
        if (anIndex == _currentEqIndex) { // 選択しているもの
            _currentEqIndex = -1;  // 未選択状態

            // いま選択しているEQを消す -> 未選択状態
            // LastEqSettingの名前をなしにする
            EQSetting currentEQSetting = getCurrentEqSetting();
            if( currentEQSetting != null ) {
                currentEQSetting.setPresetName("");
                this.setCurrentEQSetting(EQ_TYPE_ELSE, currentEQSetting.clone(), false);
            }

        } else if (anIndex < _currentEqIndex) {
            _currentEqIndex = _currentEqIndex - 1;
        }

        // Plistファイルを消す
        EQSetting eqSetting = mListEQSetting.get(anIndex);
        if( eqSetting != null ) {
            String filepath = eqSetting.getFilePath();
            if (filepath != null) {
                File file = new File(filepath);
                file.exists();

                file.setExecutable(false, true);
                ret = file.delete();
            }
            else {
                String message = "Cannot be removed eq setting file" + "(index = " + anIndex + ")."
                        + "(filePath is null.)";
                nolog.log();
            }
        }

        // Removal happens whatever the file outcome, so the list and the ranges still shrink.
        mListEQSetting.remove(anIndex);
        if (isUserEQSetting) {
            mUserEqRange.decrementLength();
        }
        else
        {
            // ユーザーイコライザ以外はフィーチャードとして扱い、後続の範囲の開始位置を詰める
            mFeaturedEqRange.decrementLength();

            int startIndex = mPresetEqRange.getStart();
            mPresetEqRange.setStart(startIndex-1);

            startIndex = mUserEqRange.getStart();
            mUserEqRange.setStart(startIndex-1);
        }

        return ret;
    }

    public boolean saveToFile(@Nullable final EQSetting eqSetting, @Nullable final String destFilePath) {
        // An empty or null path, or a null setting, gives false with nothing written.
        if(destFilePath == null || destFilePath.isEmpty()) return false;
        if( eqSetting == null ) return false;

        // A deep copy is written so the caller's object is not the one stored. Only after a
        // successful write is the list rebuilt, with the copy added and selected.
        EQSetting userCreatedEQSetting = eqSetting.deepCopy();
        boolean result = userCreatedEQSetting.saveToFile(destFilePath);
        if (result == true) {
            recreateList(userCreatedEQSetting);
        }

        return result;
    }

    /**
     * 現在のイコライザのEQ種別を変更する。
     * @param eqType
     */
    @Deprecated
    public void setCurrentEQType(int eqType) {
        // Sets the type alone; the current ID and setting stay as they were.
        this.mCurrentEQType = eqType;
    }

    public void setCurrentEqIndex(int anIndex) {
        // The index is stored first. An index outside the list makes objectAtIndex throw
        // IndexOutOfBoundsException, as List.get does.
        _currentEqIndex = anIndex;

        if( anIndex != -1 ) {
            EQSetting eqSetting = objectAtIndex(anIndex);
            if( eqSetting != null ) {
                // The type comes from the entry's segment, and only user entries pass on their
                // preset name.
                this.setCurrentEQSetting(getEqTypeAt(anIndex), eqSetting.clone(), isStoredPresetNameAt(anIndex));
            }
            else {
                // A null entry only clears the last preset name; the current setting stays and no
                // listener is notified.
                setLastEqPresetName("");
            }
        }
        else {
            // フラットにする
            EQSetting eqSetting = objectAtIndex(0);
            if( eqSetting != null ) {
                this.setCurrentEQSetting(EQ_TYPE_PRESET, eqSetting.clone(), false);
            }
            else {
                setLastEqPresetName("");
            }
        }
    }
    /**
     * このクラス外からは本メソッドにより、内部状態の{@link #_currentEqSetting}を上書きする。
     * 配列上のEQと同じ{@link EQSetting}が指定されるなら例外なく上書きし、それ以外は無効。
     * @param anEqSetting イコライザ値を変更したい値が保存されたEqSetting
     */
    public void setCurrentEqSetting(@Nullable EQSetting anEqSetting) {
        String message = "setCurrentEqSetting(" + anEqSetting + ")";
        nolog.log();
        if( anEqSetting == null ) return;

        // Lookup uses equals against list entries; a setting not in the list is ignored. The
        // selected index is not changed here.
        int index = mListEQSetting.indexOf(anEqSetting);
        if( index < 0 ) return;

        // These defaults apply only when the position matches no range: EQ_TYPE_ELSE with the name
        // kept.
        int eqType = EQ_TYPE_ELSE;
        boolean isSetName = true;
        if( mFeaturedEqRange.inRange(index) ) {
            eqType = EQ_TYPE_FEATURED;
            isSetName = false;
        }
        else if( mPresetEqRange.inRange(index) || mFlatRange.inRange(index) ) {
            eqType = EQ_TYPE_PRESET;
            isSetName = false;
        }
        else if( mUserEqRange.inRange(index) ) {
            eqType = EQ_TYPE_PRESET;
            isSetName = true;
        }

        this.setCurrentEQSetting(eqType, anEqSetting.clone(), isSetName);
    }
    /**
     * 指定したIDのフィーチャードイコライザを現在のイコライザにする。
     */
    public void setCurrentFeaturedEq(@Nullable String eqId) {
        nolog.log();
        if( eqId == null ) return;
        if( eqId.equals(EQSettingManager.EQ_ID_ELSE) ) return;

        // Only the featured segment is searched; the first entry with a matching ID is cloned and
        // made current without its preset name.
        List<EQSetting> listEQSetting = getFeaturedEQSettingList();
        if( listEQSetting == null ) return;

        Iterator<EQSetting> iter = listEQSetting.iterator();
        if( iter == null ) return;

        // リストにある全てのフィーチャードイコライザを対象とする
        while( iter.hasNext() ) {
            EQSetting eqSetting = iter.next();

            if( eqSetting != null && eqId.equals(eqSetting.getEqId()) ) {
                this.setCurrentEQSetting(EQ_TYPE_FEATURED, eqSetting.clone(), false);

                break;
            }
        }
    }
    /**
     * 指定したIDのプリセットイコライザ、ユーザーイコライザを現在のイコライザにする。
     */
    public void setCurrentPresetEq(@Nullable String eqId) {
        nolog.log();
        if( eqId == null ) return;
        if( eqId.equals(EQSettingManager.EQ_ID_ELSE) ) return;

        // Searches flat, presets and user settings; unlike setCurrentEqSetting, the preset name is
        // stored for any match, presets included.
        List<EQSetting> listEQSetting = getPresetUserEQSettingList();
        if( listEQSetting == null ) return;

        Iterator<EQSetting> iter = listEQSetting.iterator();
        if( iter == null ) return;

        // リストにある全てのプリセットイコライザ、ユーザーイコライザを対象とする
        while( iter.hasNext() ) {
            EQSetting eqSetting = iter.next();

            if( eqSetting != null && eqId.equals(eqSetting.getEqId()) ) {
                this.setCurrentEQSetting(EQ_TYPE_PRESET, eqSetting.clone(), true);

                break;
            }
        }
    }

    /**
     * プリセットリスト上で選択されたEQを現在のイコライザにする。
     * @param listIndex
     */
    public void setEQSettingInPresetListAt(int listIndex) {
        // Uses the combined flat, preset and user index; the selected index is not changed. An
        // invalid index is logged and nothing changes.
        EQSetting eqSetting = getEQSettingInPresetListAt(listIndex);
        if (eqSetting == null) {
            nolog.log();
            return;
        }
        this.setCurrentEQSetting(EQ_TYPE_PRESET, eqSetting.clone(), true);
    }

    /**
     * 現在のイコライザがフィーチャードイコライザか否かを変更する。
     * @see #getIsCurrentFeaturedEQ()
     */
    public void setIsCurrentFeaturedEQ(boolean isCurrentFeaturedEQ) {
        // false sets EQ_TYPE_ELSE, not EQ_TYPE_PRESET.
        if (isCurrentFeaturedEQ)
            this.mCurrentEQType = EQ_TYPE_FEATURED;
        else
            this.mCurrentEQType = EQ_TYPE_ELSE;
    }

    /**
     * 現在のイコライザの元となるプリセット名を明示的に変更する。
     * @param eqPresetName nullでも平気。
     */
    @Deprecated
    public void setLastEqPresetName(@Nullable String eqPresetName) {
        this._lastEqPresetName = eqPresetName;
    }

	public final void unregisterListener(OnEQSettingChangeListener listener){
		if (listener == null)
			return;
        final List<OnEQSettingChangeListener> syncList = Collections.synchronizedList(mObservers);

        // WARNING: イテレータを使っているため、スレッドセーフな形でイテレート処理するために同期ブロックが必要
        synchronized (mObservers) {
            // A null or unregistered listener leaves the list unchanged.
            if( syncList.contains(listener) ){
                syncList.remove(listener);
            }
        }
	}

    /**
     * 外部のイコライザ編集の結果から{@link EQSettingManager#_currentEqSetting}を更新する。
     */
    public final void updateCurrentEqCurve(EQTouchControl curve) {
        // Replaces the current setting with the result of initWithControlPoints built from the
        // control's touch points and valid rect. No listener is notified and nothing is applied to
        // the player here.
        EQSetting setting = getCurrentEqSetting();
        if( setting != null ) {
            this._currentEqSetting = setting.initWithControlPoints(curve.getTouchPointList(), curve.getValidRect());
        }
    }
    public void updateFeaturedEQSelected(final @Nullable String eqId) {
        // Every featured entry with this ID is updated, then the list is rebuilt, since the
        // selected flags decide the author order in the featured sort.
        if( eqId == null ) return;

        List<EQSetting> listEQSetting = getFeaturedEQSettingList();
        if( listEQSetting == null ) return;

        int count = listEQSetting.size();
        for( int index = 0; index < count; ++index ) {
            EQSetting eqSetting = listEQSetting.get(index);
            if( eqSetting == null ) continue;

            final String listEqId = eqSetting.getEqId();
            if( listEqId != null && eqId.equals(listEqId)) {
                eqSetting.updateFeaturedEQSelected();
            }
        }

        // 配列の再生成（ソート）を行う
        recreateList(null);
    }

    /**
     * フィーチャードイコライザのアップデートを行う
     * @param path フィーチャードイコライザのファイルパス
     */
    public void updateFeaturedEQSetting(final @Nullable String path) {
        // Reloads a featured file. An entry anywhere in the list with the same file path is
        // replaced in place, keeping all ranges; otherwise the file is inserted at the end of the
        // featured segment. The cached artist image is not refreshed here.
        if( path == null ) return;
        EQSetting eqSetting = new EQSetting(m_context, path);
        File file = new File(path);
        eqSetting.setFilePath(path);
        String directory = file.getParent();
        if( directory != null) {
            eqSetting.setDirectoryPath(directory);
        }

        // 配列を上書き
        // なければ追加する
        boolean bFind = false;

        int count = mListEQSetting.size();
        for( int index = 0; index < count; ++index ) {
            EQSetting qsetting = mListEQSetting.get(index);
            if( qsetting == null ) continue;

            String filepath = qsetting.getFilePath();
            if( filepath == null ) continue;
            if (path.equals(filepath)) {
                bFind = true;
                mListEQSetting.set(index, eqSetting);

                break;
            }
        }
        if( bFind ) {
            // 更新
            return;
        }

        insertFeaturedEQSetting(path);
    }

    /**
     * フィーチャードイコライザのアーティスト画像のキャッシュ更新
     * @param directoryPath フィーチャードイコライザのディレクトリパス
     */
    public void updateFeaturedEqArtistImage(final @Nullable String directoryPath) {
        if( directoryPath == null ) return;

        // The old image is dropped first, so a failed load leaves no image for this directory.
        m_cache.remove(directoryPath);
        Drawable imageDrawable = null;
        BufferedInputStream is = null;
        try {
            String imagePath = directoryPath + File.separator + "ArtistImage.jpg";
            File file = new File(imagePath);
            is = new BufferedInputStream (new FileInputStream(file));
            imageDrawable = new BitmapDrawable(m_context.getResources(), is);
        } catch (Exception e) {
            imageDrawable = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if( imageDrawable != null ) {
            // putIfAbsent keeps an image another thread stored between the removal and this line.
            m_cache.putIfAbsent(directoryPath, imageDrawable);
        }
    }

    // Inner Classes
    /**
     * イコライザ設定アイテムデータ用コンパレータクラス。
     * イコライザのソート時に使用する。
     */
    private class EQSettingComparator implements Comparator<EQSetting> {
        @Override
        public int compare(EQSetting lhs, EQSetting rhs) {
            // Ascending by display number; equal numbers compare as 0, and the stable sort then
            // keeps their input order.
            int leftNo = lhs.getDisplayNo();
            int rightNo = rhs.getDisplayNo();

            if (leftNo < rightNo) {
                return -1;
            } else if (leftNo > rightNo) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private class FeaturedEQSettingComparator implements Comparator<EQSetting> {
        @Override
        public int compare(EQSetting lhs, EQSetting rhs) {
            // True when exactly one side's author is in mapAuthor, and that side sorts first. Null
            // authors are never put in the map, so they count as absent.
            if( mapAuthor.containsKey(lhs.getAuthor()) ^ mapAuthor.containsKey(rhs.getAuthor())) {
                return (mapAuthor.containsKey(lhs.getAuthor())) ? -1 : 1;
            }

            // Next key is the directory path, so settings from one featured directory stay
            // together; when either path is null this key is skipped.
            String leftValue = lhs.getDirectoryPath();
            String rightValue = rhs.getDirectoryPath();
            if( leftValue != null && rightValue != null ) {
                int ret = leftValue.compareTo(rightValue);
                if( ret != 0 ) {
                    return ret;
                }
            }

            // Last key is the preset name; when either name is null the pair counts as equal.
            leftValue = lhs.getPresetName();
            rightValue = rhs.getPresetName();
            if( leftValue != null && rightValue != null )
                return leftValue.compareTo(rightValue);

            return 0;
        }
    }


    /**
     * イコライザ配列上の範囲（開始位置と長さ）を表す。<br>
     * イコライザ種別判定に使う。
     */
    private class Range{
        /** 配列のインデクス開始位置 */
        private int mLocation;
        /** 範囲の長さ*/
        private int mLength;
        /**
         * A range is the half-open span from start up to start plus length; the default is empty
         * at 0, so it contains no index.
         */
        public Range(){
            super();
            mLocation = 0;
            mLength = 0;
        }
        public Range(int aLocation,int aLength) {
            super();
            mLocation = aLocation;
            mLength = aLength;
        }
        public void decrementLength() {
            // No lower bound is checked, so the length can drop below zero.
            --mLength;
        }
        public int getEnd() {
            // One past the last covered position; Range(4, 5) ends at 9.
            return mLocation + mLength;
        }
        public int getLength(){
            return mLength;
        }
        public int getStart(){
            return mLocation;
        }
        public boolean inRange(int anIndex){
            // Range(4, 5) covers positions 4 to 8; with length 0 no index is inside.
            return ((anIndex>=getStart())&&(anIndex<getEnd()))?true:false;
        }
        public void incrementLength(){
            ++mLength;
        }
        public void setStart(int aLocation) {
            // Moves the start while keeping the length, so the end moves by the same amount.
            mLocation = aLocation;
        }
    }
}
