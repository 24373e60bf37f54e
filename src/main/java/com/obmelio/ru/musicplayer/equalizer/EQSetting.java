/*
 * Wraps an EQSettingData record for one equalizer preset and gives it defaults, conversions and
 * persistence. The constructors either start a new preset with a random id or load one through
 * PlistManager, and fall back to a two-point flat curve if loading fails. Getters return empty
 * strings, false or Integer.MAX_VALUE for absent fields. Curve points are [frequency, gain] pairs.
 * initWithControlPoints maps on-screen points in a rectangle onto a log frequency axis spanning 10
 * octaves up to 32000 and a linear gain axis of ±12, using the paired conversion methods.
 * saveToFile and updateFeaturedEQSelected write the record back through PlistManager.
 */
package com.obmelio.ru.musicplayer.equalizer;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.nolog;

/**
 * Equalizer設定データクラス
 */
public class EQSetting {
    private static final String TAG = EQSetting.class.getSimpleName();
    /**
     * Backing record; every accessor reads or writes it directly.
     */
    private EQSettingData   m_data;
    private Context         m_context;

    public EQSetting(Context context) {
        m_context = context;
        m_data = new EQSettingData();
        // Each new preset gets a random UUID, so clone has to copy the original id back after
        // deepCopy goes through this constructor.
        m_data.eqId = stringWithUUID();
    }

    public EQSetting(Context context, String filePath){
        m_context       = context;
        m_data          = new EQSettingData();

        PlistManager manager= PlistManager.getSharedManager(m_context);
        try{
            // If loading throws, the catch only replaces the points with the flat curve; no eqId
            // is generated and other fields are not reset.
            manager.loadPlist(filePath, m_data);
        }
        catch (Throwable e){
            // 読み込みに失敗した場合はフラット設定で初期化
            setEqPointsForFlat();
        }
    }

    /**
     * Name-based UUID from the bytes of "Flat", so every call yields the same id, and so does
     * every preset set up by initAsFlatSetting.
     */
    public static String getFlatSettingUUID(){
        final String flatString = "Flat";

        byte[] bytes = flatString.getBytes();
        UUID uuid = UUID.nameUUIDFromBytes(bytes);
        return uuid.toString();
    }

    @Nullable
    public String getDirectoryPath(){
        return m_data.directoryPath;
    }
    public void setDirectoryPath(@NonNull String path){
        m_data.directoryPath = path;
    }

    @NonNull
    public String getAuthor(){
        // Absent text fields read as empty strings rather than null.
        if(m_data.author == null){
            return "";
        }
        return m_data.author;
    }

    @NonNull
    public String getCategory(){
        if(m_data.category == null){
            return "";
        }

        return m_data.category;
    }

    public int getDisplayNo(){
        if(m_data.displayNo == null){
            // A missing display number reads as Integer.MAX_VALUE, which no stored number exceeds.
            return Integer.MAX_VALUE;
        }
        return m_data.displayNo;
    }

    @NonNull
    public String comment(){
        if(m_data.comment == null){
            return "";
        }
        return m_data.comment;
    }

    public Boolean getHtmlDe(){
        if(m_data.htmlDe != null){
            return m_data.htmlDe;
        }
        return false;
    }

    public boolean getHtmlEn(){
        if(m_data.htmlEn != null){
            return m_data.htmlEn;
        }
        return false;
    }

    public Boolean getHtmlFr(){
        if(m_data.htmlFr != null){
            return m_data.htmlFr;
        }
        return false;
    }

    public Boolean getHtmlJa(){
        if(m_data.htmlJa != null){
            return m_data.htmlJa;
        }
        return false;
    }

    public Boolean getHtmlZhHans(){
        if(m_data.htmlZhHans != null){
            return m_data.htmlZhHans;
        }
        return false;
    }

    public Boolean getHtmlZhHant(){
        if(m_data.htmlZhHant != null){
            return m_data.htmlZhHant;
        }
        return false;
    }

    @Nullable
    public String getFeaturedEQArtistImagePath(){
        // For directory "/a/b" this gives "/a/b/ArtistImage.jpg"; with no directory it is null.
        String path = getDirectoryPath();
        if(path != null){
            return path + File.separator + "ArtistImage.jpg";
        }
        return null;
    }

    @NonNull
    public String getPresetName(){
        if(m_data.presetName == null){
            nolog.noLoggingOut();
            return "";
        }
        return m_data.presetName;
    }
    public void setPresetName(@NonNull String presetName){
        m_data.presetName = presetName;
    }

    @NonNull
    public String getEqId(){
        if(m_data.eqId == null){
            nolog.noLoggingOut();
            return "";
        }
        return m_data.eqId;
    }
    @Nullable
    public Float getOffsetGain() {
        if(m_data.offsetGain != null){
            // The gain is kept as text: setOffsetGain(1.5f) stores "1.5" and this returns 1.5,
            // while an absent value gives null.
            return Float.parseFloat(m_data.offsetGain);
        }
        return null;
    }
    public void setOffsetGain(float gain){
        m_data.offsetGain = String.valueOf(gain);
    }

    @Nullable
    public Integer getNumPoints(){
        return m_data.numPoints;
    }

    @Nullable
    public List<List<Float>> getPoints(){
        return m_data.points;
    }

    @Nullable
    public String getFilePath() {
        return m_data.filePath;
    }
    public void setFilePath(@Nullable String filePath) {
        m_data.filePath = filePath;
    }

    @Deprecated
    @Nullable
    public Integer getEqType() {
        return m_data.eqType;
    }
    public void setEqType(int eqType) {
        m_data.eqType = eqType;
    }

    @Nullable
    public Boolean getSelected(){
        return m_data.selected;
    }
    public void setSelected(@Nullable Boolean selected){ m_data.selected = selected; }

    private String stringWithUUID(){
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    @Override
    public final EQSetting clone(){
        // deepCopy builds through the one-argument constructor, which assigns a fresh random id,
        // so the id is copied back here to keep the clone the same preset.
        EQSetting copy = this.deepCopy();

        copy.m_data.eqId = m_data.eqId; // deepCopyにてeqId生成してしまうため。

        return copy;
    }
    public EQSetting deepCopy(){
        EQSetting copy = new EQSetting(m_context);

        // Copies every field except eqId, which stays the new random one, and numPoints, which is
        // recomputed from the copied points below.
        copy.m_data.author       = this.m_data.author;
        copy.m_data.category     = this.m_data.category;
        copy.m_data.comment      = this.m_data.comment;
        copy.m_data.directoryPath= this.m_data.directoryPath;
        copy.m_data.displayNo    = this.m_data.displayNo;
        copy.m_data.eqType       = this.m_data.eqType;
        copy.m_data.filePath     = this.m_data.filePath;
        copy.m_data.htmlDe       = this.m_data.htmlDe;
        copy.m_data.htmlEn       = this.m_data.htmlEn;
        copy.m_data.htmlFr       = this.m_data.htmlFr;
        copy.m_data.htmlJa       = this.m_data.htmlJa;
        copy.m_data.htmlZhHans   = this.m_data.htmlZhHans;
        copy.m_data.htmlZhHant   = this.m_data.htmlZhHant;
        copy.m_data.offsetGain   = this.m_data.offsetGain;
        copy.m_data.presetName   = this.m_data.presetName;
        copy.m_data.selected     = this.m_data.selected;

        List<List<Float>> points = this.m_data.points;

        // Each point is rebuilt as a new two-element list of its first two values, frequency then
        // gain, so edits to the copy leave this setting's lists untouched.
        if(points != null){
            int num = points.size();
            List<List<Float>> cpy = new ArrayList<>();
            for(int i = 0; i < num; ++i){
                List<Float> p = points.get(i);
                float freq = p.get(0);
                float gain = p.get(1);
                List<Float> ptCpy= new ArrayList<>();
                ptCpy.add(freq);
                ptCpy.add(gain);
                cpy.add(ptCpy);
            }

            copy.m_data.numPoints = cpy.size();
            copy.m_data.points    = cpy;
        }
        else{
            // Without points the copy gets the two-point flat curve rather than null.
            copy.setEqPointsForFlat();
        }

        return copy;
    }

    /**
     * ControlPointの位置を示すx,y座標を元に、EQSettingを初期化します。
     */
    public final EQSetting initWithControlPoints(List<ControlPoint> controlPoints, RectF rect) {
        // copy
        final EQSetting   setting = clone();
        List<List<Float>> points = new ArrayList<>();
        int numPoints = controlPoints.size();

        float sF= 32000.0f;
        float maxGain = 12.0f;

        for(int i = 0; i < numPoints; ++i){
            ControlPoint point = controlPoints.get(i);
            // Location is normalized to 0..1 within rect, x from the left and y from the top; a
            // point at the horizontal center on the top edge gives x 0.5 and y 0.
            final float normalizedX = (point.getLocation().x - rect.left) / rect.width();
            final float normalizedY = (point.getLocation().y - rect.top) / rect.height();

                // convert normalized value to freq
            final float freq = getFreqFromNormalizedValue(normalizedX, sF, 10);
            // Continuing that example, x 0.5 maps to 32000*2^(-5) = 1000 and y 0 to gain +12; the
            // bottom edge would give -12.
            final float eqgain = getEqgainFromNormalizedValue(normalizedY, maxGain);

            List<Float> p = new ArrayList<>();
            p.add(freq);
            p.add(eqgain);

            points.add(p);
        }

        // Only points and numPoints change; the clone keeps this setting's id and all other
        // fields.
        setting.m_data.points    = points;
        setting.m_data.numPoints = points.size();

        return setting;
    }

    public float getFreqFromNormalizedValue(float value, float sF, int octave)
    {
        // Exponential mapping over octave doublings ending at sF: with sF 32000 and 10 octaves, 0
        // gives 31.25, 0.5 gives 1000 and 1 gives 32000.
        return sF*(float)Math.pow(2, (value-1.f)*octave);
    }

    public float getNormalizedValueFromFreq(float freq, float sF, int octave) {
        // Inverse of getFreqFromNormalizedValue; 1.442695 is 1/ln 2, turning the natural log into
        // log2, so 1000 with sF 32000 gives log2(1/32)/10 + 1 = 0.5.
        return 1.f/octave*(float)Math.log( freq/sF )*1.442695f+1.f;
    }

    public float getEqgainFromNormalizedValue(float value, float maxGain) {
        // Linear: 0 (top) gives +maxGain, 0.5 gives 0 and 1 (bottom) gives -maxGain.
        float gain = (1.f-2.0f*value)*maxGain;
        return gain;
    }

    public float getNormalizedValueFromEqgain(float gain, float maxGain) {
        // Inverse of getEqgainFromNormalizedValue: gain 0 gives 0.5, +maxGain gives 0 and -maxGain
        // gives 1.
        float normalized_value = 1.0f - 0.5f*(gain/maxGain+1.0f);
        return normalized_value;
    }

    public boolean saveToFile(String path)
    {
        // A curve is only saved when it has at least two points.
        if(getNumPoints() < 2){
            nolog.noLoggingOut();
            return false;
        }
        try {
            {
                String filePath = path;

                // A name without a known extension gets ".plist". Unless it already contains the
                // app's files directory path, it is then placed under Preset_EQ there, so "rock"
                // becomes filesDir/Preset_EQ/rock.plist.
                if(!filePath.endsWith(".eq") && !filePath.endsWith(".plist")){
                    filePath = filePath + ".plist";
                }

                if(!filePath.contains(m_context.getFilesDir().getPath())){
                    String parentPath = m_context.getFilesDir().getPath() + File.separator + "Preset_EQ";
                    filePath = parentPath + File.separator + filePath;
                }

                // The stored filePath and numPoints are refreshed before writing so the saved
                // record matches the final path and point list.
                m_data.filePath     = filePath;
                m_data.numPoints    = m_data.points.size();
                // An empty offset is written as "0" so getOffsetGain can parse it later.
                m_data.offsetGain   = "".equals(m_data.offsetGain) ? "0" : m_data.offsetGain;

                PlistManager manager = PlistManager.getSharedManager(m_context);
                manager.savePlist(filePath, m_data);
            }

            return true;
        } catch (Exception e) {
            String showMsg = EQSetting.this.getClass().getSimpleName() + " SaveToFile Error:" + e.getMessage();
            nolog.noLoggingOut();
            return false;
        }
    }


    public boolean updateFeaturedEQSelected(){
        try{
            {
                // Writes this record back to its own file with selected cleared and filePath left
                // out of the saved data; selected stays null afterwards.
                String featuredFilePath = getFilePath();
                setSelected(null);
                String filePath = getFilePath();
                setFilePath(null);

                PlistManager manager = PlistManager.getSharedManager(m_context);
                try {
                    manager.savePlist(featuredFilePath, m_data);
                } finally {
                    // The in-memory path is restored even when the save throws.
                    setFilePath(filePath);
                }
            }

            return true;
        } catch (Exception e) {
            String showMsg = EQSetting.this.getClass().getSimpleName() + " SaveToFile Error:" + e.getMessage();
            nolog.noLoggingOut();
            return false;
        }
    }

    protected void setEqPointsForFlat()
    {
        // Flat curve: two points at gain 0 spanning the whole range, at 31.25 and 32000.
        final   float sF = 32000.f;
        final float freq1 = getFreqFromNormalizedValue(0.f, sF, 10);
        final float freq2 = getFreqFromNormalizedValue(1.f, sF, 10);

        List<Float> p0 = new ArrayList<Float>();
        p0.add(freq1);
        p0.add(0.0f);
        List<Float> p1 = new ArrayList<Float>();
        p1.add(freq2);
        p1.add(0.0f);

        List<List<Float>> points = new ArrayList<>();
        points.add(p0);
        points.add(p1);

        m_data.points = points;
        m_data.numPoints = points.size();
    }

    public void initAsFlatSetting(){
        // Uses the fixed id from getFlatSettingUUID instead of a random one.
        m_data.eqId         = EQSetting.getFlatSettingUUID();
        m_data.presetName   = "Flat";
        m_data.offsetGain   = "0";

        setEqPointsForFlat();
    }

    public void setEqSettingData(@NonNull EQSettingData data)
    {
        // The given object is used directly, not copied, so later changes through either reference
        // are visible to both.
        m_data = data;
    }
}
