/*
 * Holds one page of releases, each with its release details and its list of tracks, and turns
 * format ids into display names, file extensions and download file names. Callers build it step by
 * step: AddReleaseDataList appends an empty entry, getmRelease().setReleaseDetails fills in the
 * release, and addTrackList followed by setTrackDetails adds each track. The classes for entries,
 * releases and tracks are inner classes, so each instance belongs to an enclosing SDILocker and
 * can read the shared static format map. setPageDetails records paging numbers as strings.
 */
package uk.co.braratra.android.sdk.api.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SDILocker {

    // Known format ids mapped to their display names.
    private static HashMap<Integer, String> m7DigitalFormatMap = new HashMap<Integer, String>() {
        {
            put(9, "iPod Vid");
            put(17, "MP3 320");
            put(21, "MPEG 4 large vid");
            put(33, "AAC 320");
            put(48, "MP3 256");
            put(45, "Flac 16-bit 44.1Khz");
            put(52, "Flac 24-bit 44.1Khz");
            put(57, "Flac 24-bit 48Khz");
            put(58, "Flac 24-bit 88.2Khz");
            put(60, "Flac 24-bit 96Khz");
            put(61, "Flac 24-bit 176.4Khz");
            put(62, "Flac 24-bit 192Khz");
            put(72, "Flac 16-bit 44.1kHz MQA");
            put(73, "Flac 24-bit 44.1kHz MQA");
            put(74, "Flac 24-bit 48kHz MQA");
            put(75, "Flac 24-bit 88.2kHz MQA");
            put(76, "Flac 24-bit 96kHz MQA");
            put(77, "Flac 24-bit 176.4kHz MQA");
            put(78, "Flac 24-bit 192kHz MQA");
            put(79, "Flac 24-bit 352.8kHz MQA");
            put(80, "Flac 16-bit 44.1kHz MQA Studio");
            put(81, "Flac 24-bit 44.1kHz MQA Studio");
            put(82, "Flac 24-bit 48kHz MQA Studio");
            put(83, "Flac 24-bit 88.2kHz MQA Studio");
            put(84, "Flac 24-bit 96kHz MQA Studio");
            put(85, "Flac 24-bit 176.4kHz MQA Studio");
            put(86, "Flac 24-bit 192kHz MQA Studio");
            put(87, "Flac 24-bit 352.8kHz MQA Studio");
        }
    };

    /**
     * True only for ids that are keys in the format map; a null id gives false because the map
     * holds no null key.
     */
    public static boolean isMusicFile( Integer formatID) {

        return m7DigitalFormatMap.containsKey(formatID);

    }


    /**
     * These three stay null until setPageDetails is called.
     */
    private String mPage = null;
    private String mPageSize = null;
    private String mTotalItems = null;
    private List<lockerReleaseData> mReleaseDataList = new ArrayList<lockerReleaseData>();

    /**
     * Appends a new empty entry, keeping insertion order, and returns it so the caller can fill in
     * its release and tracks.
     */
    public lockerReleaseData AddReleaseDataList() {
        lockerReleaseData ld = new lockerReleaseData();
        mReleaseDataList.add(ld);
        return ld;
    }

    /**
     * Returns the live list, so changes made through it change this locker.
     */
    public List<lockerReleaseData> getReleaseDataList(){
        return mReleaseDataList;
    }

    public String getmPage() {
        return mPage;
    }

    public String getmPageSize() {
        return mPageSize;
    }

    public String getmTotalItems() {
        return mTotalItems;
    }

    /**
     * Stores the numbers as decimal strings, so setPageDetails(2, 50, 120) makes the getters
     * return "2", "50" and "120".
     */
    public void setPageDetails(int pg, int pgSz, int totalItems){
        mPage = String.valueOf(pg);
        mPageSize = String.valueOf(pgSz);
        mTotalItems = String.valueOf(totalItems);
    }


    /**
     * Instances are created through lockerReleaseData.addTrackList and stay empty until
     * setTrackDetails is called.
     */
    public class lockerTrack{
        String mTrackId;
        String mTitle;
        String mDownloadUrl;
        long mArtistId;
        String mArtistName;
        String mArtistAppearsAs;
        String mArtistUrl;
        String mArtistSlug;
        long mTrackNumber;
        long mDuration;
        String mIsrc;
        String mUrl;
        long mDiscNumber;
        long mNumber;
        long mRemainingDownloads;
        long mPurchaseId;
        java.util.Date mPurchaseDate;
        boolean mCompleteAlbumPurchase;
        long mFormatId;
        long mBitRate;
        boolean mDrmFree;

        public String getRemainingNum() {
            return String.valueOf(mRemainingDownloads);
        }

        public long getRemaningNumLong() {
            return mRemainingDownloads;
        }

        public String getTrackArtist() {
            return  mArtistName;
        }

        public String getTrackNum() {
            return String.valueOf(mTrackNumber);
        }

        public String getTrackTitle() {
            return mTitle;
        }

        public String getmDownloadUrl() {
           return mDownloadUrl;
        }

        // File extension for the format id; anything not AAC or MP3 is treated as FLAC.
        public String getmFileFormat(){

            String fileExt = ".flac";
            // 0x21 is 33 ("AAC 320") and gives ".aac"; 0x11 is 17 and 0x30 is 48 (the MP3 entries)
            // and give ".mp3"; any other id, for example 45, gives ".flac".
            if (mFormatId==0x21) {
                fileExt=".aac";
            } else if (mFormatId==0x11 || mFormatId==0x30) {
                fileExt=".mp3";
            }

            return fileExt;
        }

        public String getmFormatId(){
            return String.valueOf(mFormatId);
        }

        public String getmIsrc() {
            return mIsrc;
        }

        public String getmTrackId() {
            return mTrackId;
        }

        public void setTrackDetails(String TrackId, String Title, String ArtistId, String ArtistName, String ArtistAppearsAs, String ArtistUrl,
                                    String ArtistSlug, long TrackNumber, long Duration, String isrc, String url, long DiscNumber,
                                    long number, long RemainingDownloads, long PurchaseId, java.util.Date PurchaseDate, boolean CompleteAlbumPurchase,
                                    String downloadUrl, long FormatId, long BitRate, boolean DrmFree){
            // Long.parseLong throws NumberFormatException when ArtistId is null or not numeric,
            // and by then mTrackId and mTitle have already been overwritten.
            mTrackId = TrackId; mTitle= Title;mArtistId = Long.parseLong(ArtistId); mArtistName=ArtistName; mArtistAppearsAs = ArtistAppearsAs;
            mArtistUrl=ArtistUrl; mArtistSlug=ArtistSlug; mTrackNumber=TrackNumber; mDuration= Duration; mIsrc=isrc; mUrl= url;
            mDiscNumber= DiscNumber; mNumber=number; mRemainingDownloads = RemainingDownloads;mPurchaseId=PurchaseId;
            mPurchaseDate=PurchaseDate;
            mCompleteAlbumPurchase= CompleteAlbumPurchase;
            mDownloadUrl = downloadUrl;
            mFormatId=FormatId;
            mBitRate=BitRate;
            mDrmFree=DrmFree;
        }
    }

    public class lockerRelease{
            String mReleaseId;
        String mTitle;
        String mType;
        String mBarcode;
        long mArtistId;
        String mArtistName;
        String mArtistAppearsAs;
        String mArtistUrl;
        String mArtistSlug;
        String mUrl;
        String mSlug;
        String mImage;
        java.util.Date mReleaseDate;
        long mLabelId;
        String mLabelName;
        long mLicensorId;
        String mLicensorName;

        public void setReleaseDetails(String ReleaseId, String Title, String Type, String Barcode, String ArtistId, String ArtistName, String ArtistAppearsAs,
                                      String ArtistUrl, String ArtistSlug, String Url, String Slug, String image, java.util.Date ReleaseDate, long LabelId,
                                      String LabelName, long LicensorId, String LicensorName ){

            // As with tracks, a non-numeric or null ArtistId throws NumberFormatException after
            // the first four fields are already set.
            mReleaseId = ReleaseId; mTitle = Title; mType = Type; mBarcode=Barcode;mArtistId = Long.parseLong(ArtistId); mArtistName=ArtistName;
            mArtistAppearsAs=ArtistAppearsAs; mArtistUrl=ArtistUrl;mArtistSlug=ArtistSlug; mUrl= Url;mSlug=Slug;mImage=image;mReleaseDate = ReleaseDate;
            mLabelId=LabelId;mLabelName=LabelName;mLicensorId=LicensorId; mLicensorName = LicensorName;
        }
    }

    public class lockerReleaseData{

        lockerRelease mRelease;

        public lockerRelease getmRelease(){
            return mRelease;
        }

        List<lockerTrack> mTrackList;
        boolean mAvailable;

        /**
         * Package-private, so entries come from AddReleaseDataList; the release and track list
         * start empty, and the album getters return null until setReleaseDetails is called on
         * getmRelease().
         */
        lockerReleaseData(){
            mRelease = new lockerRelease();
            mTrackList = new ArrayList<lockerTrack>();
        }

        public lockerTrack addTrackList() {
            lockerTrack lt = new lockerTrack();
            mTrackList.add(lt);
            return lt;
        }


        // One entry per track: ISRC, download URL, title, track number and target file name.
        public List<List<String>> getAlbumDownloadDataList() {


            // Each inner list always has five strings in this order: ISRC, download URL, title,
            // track number and file name.
            List<List<String>> tdList = new ArrayList<List<String>>();

            for (int i =0; i< mTrackList.size(); i++){
                lockerTrack lt = mTrackList.get(i);
                List<String> ldt = new ArrayList<String>();
                ldt.add(lt.getmIsrc());
                ldt.add(lt.getmDownloadUrl());
                ldt.add(lt.getTrackTitle());
                ldt.add(lt.getTrackNum());
                // The track number is zero-padded to at least three digits, so track 7 titled
                // "Intro" with format 17 gives "007. Intro.mp3", while 1234 stays "1234"; a track
                // number outside the int range makes parseInt throw.
                ldt.add(String.format(Locale.US,"%03d",Integer.parseInt(lt.getTrackNum())) + ". " + lt.getTrackTitle() + lt.getmFileFormat() );
                tdList.add(ldt);
            }

            return tdList;
        }


        public String getAlbumArtist(){
            return mRelease.mArtistName;
        }

        public String getAlbumTitle(){
            return mRelease.mTitle;
        }

        public String getArtworkUrl() {
            return mRelease.mImage;
        }

        public String getTrackNumString(){
            // Counts tracks added so far, for example "12 tracks".
            return String.valueOf(mTrackList.size()) + " tracks";
        }

        public String getAlbumFormat() {

            String result = "";

            if (mTrackList!=null && mTrackList.size()>0) {

                // Only the first track's format is used. The long is cast to int and boxed as an
                // Integer because a Long key would never equal the map's Integer keys.
                Integer formatID = (int) mTrackList.get(0).mFormatId;

                if (m7DigitalFormatMap.containsKey(formatID)){
                    result =m7DigitalFormatMap.get(formatID);
                }
            }


            // Empty when there are no tracks or the first track's id is not in the map.
            return result;
        }


        public String getReleaseId() {
            return mRelease.mReleaseId;
        }

        public void setAvailable(boolean available) {
            mAvailable=available;
        }

        /**
         * Returns the live list, so tracks added through it are included in later download lists
         * and counts.
         */
        public List<lockerTrack> getTrackList() {
            return mTrackList;
        }
    }



}
