/*
 * Loads equalizer presets stored as XML property lists, and copies bundled asset files into the
 * app's private files directory. One shared instance keeps the context and its asset manager.
 * loadPresetEqSetting resets the preset list, then walks the "Preset_EQ" asset folder through
 * readPreset, which parses each file with loadPlist into an EQSettingData wrapped in an EQSetting.
 * Asset paths are told apart by getDirectory: a path that opens is a file, and one whose open
 * fails with FileNotFoundException is listed as a folder. savePlist serializes an EQSettingData to
 * a UTF-8 plist file, replacing any existing file.
 */
package com.obmelio.ru.musicplayer.equalizer;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.Real;
import com.longevitysoft.android.xml.plist.domain.True;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.maciejwalkowiak.plist.PlistSerializerImpl;

import unnamed.nolog;

public class PlistManager
{
    private static final String    TAG         = "PlistManager";
    /**
     * Used to build each EQSetting and to find the files directory; set once, from the first
     * getSharedManager call.
     */
    private Context context = null;
    /**
     * Null until loadPresetEqSetting runs; readPreset appends to it, so the list must be created
     * before any preset is read.
     */
    private CopyOnWriteArrayList<EQSetting> mPresetList = null;
    /**
     * Chunk size, in bytes, for each read in writeData.
     */
    private static final int       BUFFER_SIZE = 1024;
    
    private final AssetManager assetManager;
    private static PlistManager instance = null;
    
    private PlistManager(Context context)
    {
        this.context = context;
        
        assetManager = context.getResources().getAssets();
    }

    

    /**
     * Wraps the source in a buffered stream and hands it to writeData, which also closes dest. The
     * finally block closes the source even when the copy fails, and it swallows close errors so
     * the caller gets the copy's own exception.
     */
    private void copyData(final InputStream is, final OutputStream dest)
            throws IOException
    {
        final BufferedInputStream bufferInputStream = new BufferedInputStream(is);
        try
        {
            writeData(bufferInputStream, dest);
        }
        finally
        {
            try
            {
                bufferInputStream.close();
            }
            catch (final IOException ex)
            {
                // ignore
            }
        }
    }

    /**
     * Copies an asset path recursively into dest. For a folder it creates dest and recurses for
     * each child, with dest extended by the child's name. For a file, dest's parent plus fileName
     * points back at dest itself. Any exception is caught and ends only the current call, so a
     * failing child does not stop its siblings.
     */
    private void copyFiles(final String libsPath, final String fileName,
            final File dest) throws IOException
    {
        try
        {
            // With no parent path the name alone is the asset path; otherwise the two are joined,
            // e.g. "Preset_EQ" and "rock.plist" give "Preset_EQ/rock.plist".
            final String filePath = (libsPath == null ? fileName : libsPath
                    + File.separator + fileName);

            final String[] files = getDirectory(filePath);

            // Check input is directory.
            if (files != null)
            {
                // Create directory, if it isn't exist.
                if (!dest.exists())
                {
                    dest.mkdirs();
                }

                /*
                 * Call copyFiles() recursively until fileName is not directory.
                 */
                for (final String file : files)
                {
                    copyFiles(filePath, file, new File(dest, file));
                }
            }
            else
            {
                /*
                 * Call copy file, this fileName is not directory!
                 */
                final File destFile = new File(dest.getParentFile(), fileName);
                // Files already present are kept as they are, so a repeated copy never overwrites
                // what is in the files directory.
                if (!destFile.exists())
                {
                    final InputStream in = assetManager.open(filePath);
                    final FileOutputStream out = new FileOutputStream(destFile);
                    try
                    {
                        copyData(in, out);
                    }
                    catch (final IOException ex)
                    {
                        // Removes the partly written file so that a later call, which skips
                        // existing files, retries it instead of keeping a truncated copy.
                        destFile.delete();
                        throw ex;
                    }
                }
            }
        }
        catch (final Exception ex)
        {
            return;
        }
    }

    /**
     * Returns null when the path opens as a file, and the folder's entry names when open throws
     * FileNotFoundException. Any other failure is printed and also yields null, so callers then
     * treat the path as a file.
     */
    private String[] getDirectory(final String filePath) throws IOException
    {
        InputStream inputStream = null;
        try
        {
            inputStream = assetManager.open(filePath);
            if (inputStream != null)
            {
                return null;
            }
        }
        catch (final FileNotFoundException fe)
        {
            // An IOException thrown by list is declared and passes on to the caller.
            return assetManager.list(filePath);
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // The stream is non-null only when the path opened as a file; only the null or
            // non-null result matters, so the stream is closed straight away.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (final IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return null;
    }
    /**
     * Lazily creates the single instance; a context passed on any later call is ignored.
     */
    public static PlistManager getSharedManager(Context context)
    {
        if(instance==null)
        {
            instance = new PlistManager(context);
        }
        return instance;
    }
    
    /**
     * Visits every file below path depth-first, descending into each subdirectory it meets.
     */
    private void log(String path)
    {
        final File[] files = new File(path).listFiles();
        for (final File file : files)
        {
            if (file.isDirectory())
            {
                log(file.getPath());
            }
            else
            {
                file.getPath();
                nolog.isLoggingEnabled();
            }
        }
    }

    /**
     * Follows the same recursion as copyFiles, but for each file reached it appends one EQSetting
     * to mPresetList instead of copying. Files are added in listing order within each folder.
     */
    private void readPreset(final String libsPath, final String fileName) {
        InputStream is = null;
        try {
            final String filePath = (libsPath == null ? fileName : libsPath
                    + File.separator + fileName);

            final String[] files = getDirectory(filePath);

            // Check input is directory.
            if (files != null)
            {
                /*
                 * Call readPreset() recursively until fileName is not directory.
                 */
                for (final String file : files)
                {
                    readPreset(filePath, file);
                }
            }
            else
            {
                // Both objects are built before the asset is opened, so a failure to open skips
                // the file entirely rather than adding a flat preset.
                final EQSetting eq = new EQSetting(context);
                final EQSettingData data = new EQSettingData();
                is = assetManager.open(filePath);
                try
                {
                    loadPlist(is, data);
                    eq.setEqSettingData(data);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    eq.setEqPointsForFlat();
                }

                mPresetList.add(eq);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            // is belongs only to this call's file; each recursive call closes its own stream.
            if (is != null) {
                try {
                    is.close();
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    
    /**
     * Copies until read returns -1 at end of stream, or 0, then flushes. Closing the buffered
     * wrapper in the finally block also closes dest, so callers must not reuse it.
     */
    private void writeData(final InputStream is, final OutputStream dest)
            throws IOException
    {
        BufferedOutputStream bufferOutputStream = null;

        try
        {
            bufferOutputStream = new BufferedOutputStream(dest);
            final byte[] buf = new byte[BUFFER_SIZE];
            int len = 0;
            while ((len = is.read(buf, 0, buf.length)) > 0)
            {
                bufferOutputStream.write(buf, 0, len);
            }

            bufferOutputStream.flush();
        }
        finally
        {
            if (bufferOutputStream != null)
            {
                try
                {
                    bufferOutputStream.close();
                }
                catch (final IOException ex)
                {

                }
            }
        }
    }
    
    /**
     * Copies an asset file or folder to the same relative path under the app's files directory,
     * e.g. "Preset_EQ" goes to filesDir/Preset_EQ. Errors are swallowed, and files already present
     * are left unchanged.
     */
    public void copyAssetsFileToFilesDir(String fileName)
    {
        try
        {
            //  一応、フォルダ毎にそのままコピーする。
            final String filesPath = context.getFilesDir().getPath() + File.separator + fileName;
            copyFiles(null, fileName, new File(filesPath));
        }
        catch (final Exception ex)
        {
            return;
        }
    }
    
    /**
     * Opens fileName as a path on the device's file system, not as an asset, and delegates to the
     * stream overload. The file is closed afterwards, and any failure is printed and rethrown.
     */
    public void loadPlist(String fileName, EQSettingData data) throws Throwable
    {
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(fileName);
            loadPlist(fis,data);
        }
        catch (final Throwable t)
        {
            t.printStackTrace();
            throw t;
        }
        finally
        {
            if(fis!=null)
            {
                try
                {
                    fis.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses a plist from fis and copies the known keys into data. The root must be a dict, or an
     * array whose first element is taken as the dict; any other root returns without touching
     * data. Each missing key becomes null. data's fields are written only after every key has been
     * read, so a key of an unexpected type throws ClassCastException and leaves data unchanged.
     */
    public void loadPlist(InputStream fis, EQSettingData data) throws Throwable
    {
        try
        {
            final PListXMLHandler handler = new PListXMLHandler();
            final PListXMLParser parser = new PListXMLParser();

            parser.setHandler(handler);
            parser.parse(fis);
            final PListObject rootObj = ((PListXMLHandler) parser.getHandler())
                    .getPlist().getRootElement();

            Dict dict = null;

            if (rootObj instanceof Dict)
            {
                dict = (Dict) rootObj;
            }
            else if (rootObj instanceof Array)
            {
                dict = (Dict) ((Array) rootObj).get(0);
            }

            if (dict == null)
            {
                return;
            }

            final Map<String, PListObject> configMap = dict.getConfigMap();

            final String eqId = (configMap.get("eqId") != null ? ((com.longevitysoft.android.xml.plist.domain.String) configMap
                    .get("eqId")).getValue() : null);
            // eqType may be stored as an integer node or as a string, which Integer.valueOf
            // parses, e.g. "2" gives 2; a non-numeric string throws NumberFormatException.
            final Integer eqType = (configMap.get("eqType") != null ? (configMap
                    .get("eqType") instanceof com.longevitysoft.android.xml.plist.domain.Integer ? ((com.longevitysoft.android.xml.plist.domain.Integer) configMap
                    .get("eqType")).getValue() : Integer
                    .valueOf(((com.longevitysoft.android.xml.plist.domain.String) configMap
                            .get("eqType")).getValue())) : null);
            final Integer numPoints = (configMap.get("numPoints") != null ? ((com.longevitysoft.android.xml.plist.domain.Integer) configMap
                    .get("numPoints")).getValue() : null);


            // points stays null when the key is absent. Otherwise each inner array of reals
            // becomes one list of floats, e.g. [[31.0, 0.5], [63.0, -1.0]] gives two two-element
            // lists.
            List<List<Float>> points = null;
            if (configMap.get("points") != null)
            {
                points = new ArrayList<List<Float>>();
                final Array array = (Array) configMap.get("points");
                for (int i = 0; i < array.size(); ++i)
                {
                    final Array inArray = (Array) array.get(i);
                    final List<Float> pointList = new ArrayList<Float>();
                    for (int j = 0; j < inArray.size(); ++j)
                    {
                        pointList.add(((Real) inArray.get(j)).getValue());
                    }

                    points.add(pointList);
                }
            }


            final String presetName = (configMap.get("presetName") != null ? ((com.longevitysoft.android.xml.plist.domain.String) configMap
                    .get("presetName")).getValue() : null);
            final String author = (configMap.get("author") != null ? ((com.longevitysoft.android.xml.plist.domain.String) configMap
                    .get("author")).getValue() : null);
            final String category = (configMap.get("category") != null ? ((com.longevitysoft.android.xml.plist.domain.String) configMap
                    .get("category")).getValue() : null);
            // A true node gives TRUE, any other node under the key (such as false) gives FALSE,
            // and an absent key gives null. The other html flags and selected follow the same
            // rule.
            final Boolean htmlEn = (configMap.get("htmlEn") != null ? (configMap
                    .get("htmlEn") instanceof True ? Boolean.TRUE
                    : Boolean.FALSE) : null);

            final Boolean htmlJa = (configMap.get("htmlJa") != null ? (configMap
                    .get("htmlJa") instanceof True ? Boolean.TRUE
                    : Boolean.FALSE) : null);

            final Boolean htmlDe = (configMap.get("htmlDe") != null ? (configMap
                    .get("htmlDe") instanceof True ? Boolean.TRUE
                    : Boolean.FALSE) : null);

            final Boolean htmlFr = (configMap.get("htmlFr") != null ? (configMap
                    .get("htmlFr") instanceof True ? Boolean.TRUE
                    : Boolean.FALSE) : null);

            final Boolean htmlZhHans = (configMap.get("htmlZhHans") != null ? (configMap
                    .get("htmlZhHans") instanceof True ? Boolean.TRUE
                    : Boolean.FALSE) : null);

            final Boolean htmlZhHant = (configMap.get("htmlZhHant") != null ? (configMap
                    .get("htmlZhHant") instanceof True ? Boolean.TRUE
                    : Boolean.FALSE) : null);

            final String offsetGain = (configMap.get("offsetGain") != null ? ((com.longevitysoft.android.xml.plist.domain.String) configMap
                    .get("offsetGain")).getValue() : null);
            final String filePath = (configMap.get("filePath") != null ? ((com.longevitysoft.android.xml.plist.domain.String) configMap
                    .get("filePath")).getValue() : null);
            final String comment = (configMap.get("comment") != null ? ((com.longevitysoft.android.xml.plist.domain.String) configMap
                    .get("comment")).getValue() : null);
            final String directoryPath = (configMap.get("directoryPath") != null ? ((com.longevitysoft.android.xml.plist.domain.String) configMap
                    .get("directoryPath")).getValue() : null);
            final Boolean selected = (configMap.get("selected") != null ? (configMap
                    .get("selected") instanceof True ? Boolean.TRUE
                    : Boolean.FALSE) : null);

                // displayNo accepts an integer node or a real, which is truncated toward zero,
                // e.g. 3.9 gives 3. A node of any other type gives null rather than throwing.
                final Integer displayNo = (configMap.get("displayNo") != null ? (configMap.get("displayNo") instanceof com.longevitysoft.android.xml.plist.domain.Integer ? ((com.longevitysoft.android.xml.plist.domain.Integer) configMap.get("displayNo"))
                        .getValue() : configMap.get("displayNo") instanceof Real ? ((Real) configMap.get("displayNo")).getValue().intValue() : null) : null);


            data.eqId = eqId ;
            data.eqType = eqType ;
            data.numPoints = numPoints ;

            data.points =  points;

            data.presetName = presetName ;
            data.author = author ;
            data.category = category;

            data.htmlEn = htmlEn;
            data.htmlJa = htmlJa;
            data.htmlZhHans = htmlZhHans ;
            data.htmlZhHant = htmlZhHant ;
            data.htmlDe = htmlDe ;
            data.htmlFr = htmlFr ;
            data.offsetGain = offsetGain ;
            data.filePath = filePath ;
            data.comment = comment ;
            data.directoryPath = directoryPath ;

            data.selected = selected;
            data.displayNo = displayNo;

        }
        catch (final Throwable t)
        {
            t.printStackTrace();
            throw t;
        }
    }

    
    /**
     * Replaces mPresetList with a new empty list on every call, then fills it from the "Preset_EQ"
     * asset folder. readPreset catches its own errors, so the returned list holds whatever presets
     * were reached, possibly none. The returned object is the field itself.
     */
    public CopyOnWriteArrayList<EQSetting> loadPresetEqSetting()
    {
        try
        {
            mPresetList = new CopyOnWriteArrayList<EQSetting>();
            readPreset(null, "Preset_EQ");

        }
        catch (final Exception ex)
        {
            return mPresetList;
        }
        
        return mPresetList;
    }
    
    /**
     * Writes data as a plist to fileFullPath, replacing any existing file. The preset name is
     * HTML-encoded only while serializing and is put back on data straight afterwards, so the
     * caller's object keeps its plain name.
     */
    public void savePlist(String fileFullPath, EQSettingData data) throws Exception
    {
        BufferedWriter bufWriter = null;
        OutputStreamWriter outStreamWriter = null;
        FileOutputStream fos = null;

        try
        {
            // HTMLタグをエンコードする。
            String preName = data.presetName;
            // The name is HTML-encoded only for the file, so "R&B" is written as "R&amp;B". An
            // encoded result that is null or empty leaves the name as it was.
            String htmlPresetName = preName != null ? TextUtils.htmlEncode(preName) : null;

            if (htmlPresetName != null && !htmlPresetName.isEmpty())
            {
                data.presetName = htmlPresetName;
            }

            String xmlText = new PlistSerializerImpl().toXmlPlist(data
                    );

            data.presetName = preName;

            File f = new File(fileFullPath);
            // mkdir creates only one missing level, so the parent's own parent must already exist.
            if (!f.getParentFile().exists())
            {
                f.getParentFile().mkdir();
            }

            fos = new FileOutputStream(f, false);
            // The charset is UTF-8 explicitly, so the output does not depend on the device's
            // default charset.
            outStreamWriter = new OutputStreamWriter(fos, "UTF-8");

            bufWriter = new BufferedWriter(outStreamWriter);

            bufWriter.write(xmlText);
            bufWriter.flush();

            // Also closed in the finally block; closing the writer a second time has no effect.
            bufWriter.close();

            f.setExecutable(true);
        }
        catch (Exception e)
        {
            // The exception is printed and rethrown, so the caller still sees the failure.
            e.getLocalizedMessage();
            nolog.isLoggingEnabled();
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (bufWriter != null)
                {
                    bufWriter.close();
                }
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (Exception e)
            {
                e.getLocalizedMessage();
                nolog.isLoggingEnabled();
                e.printStackTrace();
                throw e;
            }
        }
    }
    
    /**
     * Makes sure the files directory exists before log walks it; any exception ends the call
     * quietly.
     */
    public void writeLog()
    {
        try
        {
            final String filesPath = context.getFilesDir().getPath();
            new File(filesPath).mkdirs();
            log(filesPath);
        }
        catch (final Exception ex)
        {
            return;
        }
    }
}
