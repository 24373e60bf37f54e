/*
 * Keeps in-memory bookkeeping for track downloads in a single shared instance. The inner
 * DownloadBaseData holds a track's URL, metadata, view and progress values. DownloadingData pairs
 * one with an untyped task object and forwards size and view calls to it. The instance holds an
 * ordered wait list, a resume map, an active-download map and a counter. These are returned live,
 * so callers move entries between them directly. Both inner classes are non-static and are built
 * through the factory methods on the instance.
 */
package com.obmelio;

import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloaderServiceOMD {

    /**
     * Progress and view calls delegate to the shared DownloadBaseData, so anyone holding the same
     * base data sees updates made through setParam.
     */
    public class DownloadingData {

        public DownloadBaseData mBaseData;
        /**
         * Typed as Object; callers must cast it back to their own task type.
         */
        Object mMusicDonloadAsync = null;

        DownloadingData(DownloadBaseData baseData, Object async) {
            mBaseData = baseData;
            mMusicDonloadAsync = async;
        }

        public Object getDownloadTask() {
            return mMusicDonloadAsync;
        }

        public View getView() {
            return mBaseData.getmView();
        }

        public DownloadBaseData getmBaseData() {
            return mBaseData;
        }

        public long getmMaxSize() {
            return mBaseData.getmMaxSize();
        }

        public long getmNowDownloadSize() {
            return mBaseData.getmNowDownloadSize();
        }

        public String getmSizeText() {
            return mBaseData.getmSizeText();
        }

        public void setParam(long maxSize, long nowDownloadSize, String sizeText) {
            mBaseData.setDownloadSizeParam(maxSize, nowDownloadSize, sizeText);
        }

        public void setView(View view) {
            mBaseData.setmView(view);
        }

    }

    /**
     * Stores raw strings; the track title and save file name are sanitized only when read through
     * their getters.
     */
    public class DownloadBaseData {

        String mISRC; // ISRC
        String mDownloadUrl; // ダウンロードするコンテンツのURL
        View mView;
        String mAlbumArtist;
        String mAlbumTitle;
        String mSaveFileName;
        String mTrackTitle;
        String mTrackNum;
        long mMaxSize;
        long mNowDownloadSize;
        String mSizeText;

        public DownloadBaseData(String isrc, String urlData, View view, String trackTitle, String albumTitle, String albumArtist, String trackNum, String saveFileName) {
            mISRC = isrc;
            mDownloadUrl = urlData;
            mView = view;
            // -1 marks sizes not yet known, and mSizeText stays null until the first
            // setDownloadSizeParam call.
            mMaxSize = -1;
            mNowDownloadSize = -1;
            mSizeText = null;
            mTrackTitle = trackTitle;
            mAlbumTitle = albumTitle;
            mAlbumArtist = albumArtist;
            mTrackNum = trackNum;
            mSaveFileName = saveFileName;
        }

        public String getmAlbumArtist() {
            return mAlbumArtist;
        }

        public String getmAlbumTitle() {
            return mAlbumTitle;
        }

        public String getmISRC() {
            return mISRC;
        }

        public long getmMaxSize() {
            return mMaxSize;
        }

        public long getmNowDownloadSize() {
            return mNowDownloadSize;
        }

        public String getmSaveFileName() {
            // Sanitized on every read from the stored raw name, for example "A/B: C?" becomes
            // "A_B_ C_".
            return replaceillegalString(mSaveFileName);
        }

        public String getmSizeText() {
            return mSizeText;
        }

        public String getmTrackTitle() {
            return replaceillegalString(mTrackTitle);
        }

        public View getmView() {
            return mView;
        }

        /**
         * Package-private; outside callers update progress through DownloadingData.setParam.
         */
        void setDownloadSizeParam(long maxSize, long nowDownloadSize, String sizeText) {
            mMaxSize = maxSize;
            mNowDownloadSize = nowDownloadSize;
            mSizeText = sizeText;
        }

        public void setmView(View mView) {
            this.mView = mView;
        }
    }

    /**
     * Null until globalInitialize runs; a second call replaces it and discards all lists.
     */
    private static DownloaderServiceOMD mStatic = null;

    /**
     * A list of key/data pairs, so insertion order is kept and the same key may appear more than
     * once, unlike the two maps below.
     */
    private List<Pair<String, DownloadBaseData>> mDownloadWaitList = new ArrayList<Pair<String, DownloadBaseData>>();
    /**
     * Keyed maps: putting an existing key replaces its entry.
     */
    private HashMap<String, DownloadBaseData> mResumeWaitList = new HashMap<String, DownloadBaseData>();
    private HashMap<String, DownloadingData> mDownloadingList = new HashMap<String, DownloadingData>();

    /**
     * Only addTaskCount changes it, and only upward, one per call.
     */
    private int mTaskCount = 0;

    public void addTaskCount() {
        mTaskCount++;
    }

    public DownloadBaseData createDownloadBaseData(String isrc, String urlData, View view, String trackTitle, String albumTitle, String albumArtist, String trackNum,
            String saveFileName) {
        return new DownloadBaseData(isrc, urlData, view, trackTitle, albumTitle, albumArtist, trackNum, saveFileName);
    }

    public DownloadingData createDownloadingData(DownloadBaseData data, Object downloadtask) {
        return new DownloadingData(data, downloadtask);
    }

    /**
     * 静的な唯一のインスタンスを取得する
     */
    public static final DownloaderServiceOMD getService() {
        return mStatic;
    }

    /**
     * 静的な唯一のインスタンスを生成する
     *
     * @note アプリケーションからの生成は禁止されている
     */
    protected static final void globalInitialize() {
        // A new instance starts with empty collections and a task count of 0.
        mStatic = new DownloaderServiceOMD();
    }

    /**
     * Returns the live list rather than a copy, so callers' additions and removals change the
     * service's state.
     */
    public List<Pair<String, DownloadBaseData>> getDownloadWaitList() {
        return mDownloadWaitList;
    }

    public HashMap<String, DownloadingData> getDownloadingList() {
        return mDownloadingList;
    }

    public HashMap<String, DownloadBaseData> getResumeWaitList() {
        return mResumeWaitList;
    }

    public int getTaskCount() {
        return mTaskCount;
    }

    private static String replaceillegalString(String str) {
        // () , \ , * , ? , " , < , >, / ,(/) ,: をすべて_に変換する
        Pattern pattern = Pattern.compile("[(\\|/|:|\\*|?|\"|<|>|\\\\|)]");
        Matcher matcher = pattern.matcher(str);
        String result = matcher.replaceAll("_");
        return result;
    }
}
