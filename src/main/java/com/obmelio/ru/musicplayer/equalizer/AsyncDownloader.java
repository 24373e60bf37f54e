/*
 * Downloads equalizer preset files listed in a server manifest and applies them to the app's files
 * directory. The shared AsyncDownloader starts an AsyncDownloadTask, which works in the
 * background. It fetches and parses the manifest into entries newer than the stored revision,
 * sorts and prunes them, downloads each non-delete entry into a temp directory, then moves, keeps
 * or deletes files according to each entry's flag. On the main thread afterwards, it clears the
 * temp directory, tells EQSettingManager about every touched .plist file, saves the highest
 * applied revision and reports success or failure to the listener.
 */
package com.obmelio.ru.musicplayer.equalizer;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.obmelio.ru.musicplayer.app.SettingManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.util.FileSystemUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.nolog;

/**
 * Holds at most one running task at a time; a request made while a task runs is answered with a
 * failure callback instead of a second download.
 */
public class AsyncDownloader {
    /**
     * Lazily created singleton; every caller shares the same listener and task.
     */
    private static AsyncDownloader mInstance = null;
    private final String SERVER_URL = "https://eq-presets.download.example/";
    private final String MANAGER_FILE_NAME = "manager.xml";
    /**
     * Application context, so the singleton does not keep an Activity alive.
     */
    private Context mContext;
    private AsyncDownloadTask mAsyncTask;
    /**
     * Receives exactly one onDownloadFinish call per start request: false when busy, cancelled or
     * failed, true after onPostExecute.
     */
    private OnDownloadListener mListener = null;

    /**
     * Keeps only the application context of the argument.
     */
    private AsyncDownloader(Context contest) {
        mContext = contest.getApplicationContext();
    }

    /**
     * Which element the parser is currently inside, so that TEXT events are routed to the right
     * variable.
     */
    private enum TAG_TYPE {
        FEATURED_EQ,
        REVISION,
        ITEM,
        PATH,
        FLAG,
        ELSE
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static AsyncDownloader getSharedInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AsyncDownloader(context);
        }
        return mInstance;
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        mListener = listener;
    }

    /**
     * An AsyncTask can be executed only once, so each new run needs a fresh AsyncDownloadTask; the
     * old one is reused only to check whether it is still running.
     */
    public void start() {
        if (mAsyncTask == null) {
            mAsyncTask = new AsyncDownloadTask();
            mAsyncTask.start();
        } else if (mAsyncTask.isRunning()){
            if (mListener != null) {
                mListener.onDownloadFinish(false);
            }
        } else {
            mAsyncTask = new AsyncDownloadTask();
            mAsyncTask.start();
        }
    }

    /**
     * Runs the whole sync in doInBackground. Any error calls cancel(true), and each stage checks
     * isCancelled() before continuing, so one failure stops the remaining steps. With the task
     * cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the true value
     * doInBackground returns is not delivered.
     */
    private class AsyncDownloadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * URLConnection timeouts are in milliseconds: 10 s to wait for data and 30 s to connect.
         */
        private final int TIMEOUT_READ = 10000;
        private final int TIMEOUT_CONNECT = 30000;
        /**
         * Highest revision among the entries applied in copyToAppFileDir; it stays 0 if the list
         * is empty.
         */
        private int mNewRevisionNumber;
        /**
         * Temp directory that downloadFile writes into; set in start() before execute().
         */
        private File outputDirectory;
        /**
         * The two stream fields are shared by connect, downloadFile and closeStreams, so only one
         * file is transferred at a time.
         */
        private BufferedInputStream bufferedInputStream;
        private FileOutputStream fileOutputStream;
        /**
         * Maps an app-directory path to the upper-case flag applied to it; a later put for the
         * same path overwrites the earlier flag.
         */
        private Map<String, String> mMapForEQList = new HashMap<>();
        /**
         * Manifest entries that passed the revision and path checks, with at most one entry per
         * path.
         */
        private List<XmlData> mXmlDataList = new ArrayList<>();

        /**
         * Orders entries by revision, highest first. Collections.sort is stable, so entries with
         * equal revisions keep their manifest order.
         */
        private class DownloadListDescComparator implements Comparator<XmlData> {
            @Override
            public int compare(XmlData lhs, XmlData rhs) {
                int l = lhs.getRevisionNo();
                int r = rhs.getRevisionNo();
                // A lower revision on the left sorts after the right, giving descending order, for
                // example 7, 5, 3.
                if (l < r) {
                    return 1;
                }
                if (l > r) {
                    return -1;
                }
                return 0;
            }
        }

        /**
         * Orders entries by revision, lowest first, so older changes are applied before newer ones
         * to the same path.
         */
        private class DownloadListAscComparator implements Comparator<XmlData> {
            @Override
            public int compare(XmlData lhs, XmlData rhs) {
                int l = lhs.getRevisionNo();
                int r = rhs.getRevisionNo();
                if (l < r) {
                    return -1;
                }
                if (l > r) {
                    return 1;
                }
                return 0;
            }
        }

        /**
         * One manifest ITEM: its revision, a path relative to both the temp and the app
         * directories, and a flag such as "D" or "U".
         */
        private class XmlData {
            private int revisionNo = 0;
            private String path = "";
            private String flag = "";

            public XmlData(int revision, int no, String path, String flag) {
                super();
                this.revisionNo = revision;
                this.path = path;
                this.flag = flag;
            }

            public String getFlag() {
                return flag;
            }

            @Nullable
            public String getPath() {
                return path;
            }

            public int getRevisionNo() {
                return revisionNo;
            }
        }

        /**
         * Removes the temp directory and all downloads in it; a failure is swallowed, because this
         * runs after the result is already decided.
         */
        private void clearDownloadTempDir() {
            try {
                String outputDirPath = getDownloadTempDir();
                FileSystemUtils.deleteRecursively(new File(outputDirPath));
            } catch (Exception e) {
                getClass().getSimpleName();
                String message = "clearDownloadTempDir: " + e.toString();
                nolog.isLoggingEnabled();
            }
        }

        /**
         * Opens the connection and creates the output file. On success, both stream fields are
         * ready for downloadFile to copy and close.
         */
        private void connect(String url, @Nullable File outputFile) throws Exception {
            // Cleared first so that if opening fails, closeStreams sees null and does not touch
            // the streams of an earlier download.
            bufferedInputStream = null;
            fileOutputStream = null;
            if (outputFile == null) {
                throw new Exception("outputFile is null");
            }
            URL _url = new URL(url);
            URLConnection connection = _url.openConnection();
            connection.setReadTimeout(TIMEOUT_READ);
            connection.setConnectTimeout(TIMEOUT_CONNECT);
            InputStream inputStream = connection.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream);
            fileOutputStream = new FileOutputStream(outputFile);
        }

        /**
         * Closes the streams independently, so a failure to close one still lets the other be
         * closed.
         */
        private void closeStreams() {
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
            }
            try {
                if (bufferedInputStream != null) bufferedInputStream.close();
            } catch (IOException e) {
            }
        }

        /**
         * Applies the downloaded entries in ascending revision order. A failed delete, mkdir or
         * rename throws, cancels the task and leaves the remaining entries unapplied.
         */
        private void copyToAppFileDir() {
            try {
                String outputDirPath = getDownloadTempDir();
                String appDirPath = getEqFileDir();

                int xmlDataCount = mXmlDataList.size();
                for (int i=0; i<xmlDataCount; i++) {
                    XmlData xmlData = mXmlDataList.get(i);
                    if (xmlData == null) {
                        continue;
                    }
                    // Tracks the maximum revision seen, for example 3, 5, 7 leaves 7, which
                    // onPostExecute may save as the new downloaded revision.
                    int rev = xmlData.getRevisionNo();
                    if (mNewRevisionNumber < rev) {
                        mNewRevisionNumber = rev;
                    }
                    String path = xmlData.getPath();
                    String upperFlag = xmlData.getFlag().toUpperCase(Locale.getDefault());
                    // Flags are compared upper-cased, so "d" and "D" both delete; "D" entries were
                    // never downloaded, so only the app-directory copy is touched.
                    if (upperFlag.equals("D")) {
                        // for mark entry on plist table
                        String appPath_ = appDirPath + File.separator + path;
                        // delete from appDir
                        File file = new File(appPath_);
                        // deleteDir returns true when the target is already absent, so deleting a
                        // missing path does not fail the run.
                        boolean isDeleted = deleteDir(file);
                        if (!isDeleted) {
                            throw new Exception("file/dir can't delete");
                        }
                        // Recorded so that onPostExecute deletes the matching setting when this
                        // path is a .plist file.
                        mMapForEQList.put(appPath_, upperFlag);
                    } else if (upperFlag.equals("U")) {
                        String outputPath = outputDirPath + File.separator + path;
                        String appPath = appDirPath + File.separator + path;
                        File fileForOutput = new File(outputPath);
                        File fileForApp = new File(appPath);
                        File dirForApp = new File(fileForApp.getParent());
                        boolean isDirCreated = true;
                        if (!dirForApp.exists()) {
                            isDirCreated = dirForApp.mkdirs();
                        }
                        if (!isDirCreated) {
                            throw new Exception("mkdir error");
                        }
                        // renameTo moves the downloaded file into place in one step, with no byte
                        // copy, and the temp copy is gone afterwards.
                        boolean isCopied = fileForOutput.renameTo(fileForApp);
                        if (!isCopied) {
                            throw new Exception("file can't rename");
                        }

                        mMapForEQList.put(appPath, upperFlag);
                        // For an artist image, the setting manager gets the directory that holds
                        // it, not the file path itself.
                        if (appPath.contains("ArtistImage.jpg")) {
                            String artistImagePath = dirForApp.getAbsolutePath();
                            EQSettingManager manager = EQSettingManager.getSharedManager();
                            manager.updateFeaturedEqArtistImage(artistImagePath);
                        }
                    } else {
                        // any other flag: only copy files that are not present yet
                        String appPath = appDirPath + File.separator + path;
                        File fileForApp = new File(appPath);
                        // An existing file is left as it is and is not recorded in the map, so no
                        // insert is reported for it.
                        if (fileForApp.exists()) {
                            continue;
                        }
                        String outputPath = outputDirPath + File.separator + path;
                        File fileForOutput = new File(outputPath);
                        File dirForApp = new File(fileForApp.getParent());
                        boolean isDirCreated = true;
                        if (!dirForApp.exists()) {
                            isDirCreated = dirForApp.mkdirs();
                        }
                        if (!isDirCreated) {
                            throw new Exception("mkdir error");
                        }
                        boolean isCopied = fileForOutput.renameTo(fileForApp);
                        if (!isCopied) {
                            throw new Exception("file can't rename");
                        }
                        mMapForEQList.put(appPath, upperFlag);
                    }
                }
            } catch (Exception e) {
                getClass().getSimpleName();
                String message = "downloadFile: " + e.toString();
                nolog.isLoggingEnabled();
                this.cancel(true);
            }
        }

        /**
         * Recursively deletes a file or directory tree. It keeps deleting siblings after a failure
         * and returns false if any part could not be removed.
         */
        private boolean deleteDir(File source) {
            // Nothing to delete counts as success.
            if (!source.exists()) {
                return true;
            }
            boolean isSuccess = true;
            if(source.isFile()){
                isSuccess = source.delete();
                String filePath = source.getAbsolutePath();
                // Each .plist file removed, even deep inside a deleted directory, is recorded as
                // "D" so its setting is removed too.
                if(isSuccess && source.getName().contains(".plist")){
                    mMapForEQList.put(filePath, "D");
                }
            } else if (source.isDirectory()) {
                // Children are deleted first, because File.delete() fails on a non-empty
                // directory.
                isSuccess = true;
                File [] nested = source.listFiles();
                int nestedCount = nested.length;
                for (int i=0; i<nestedCount; i++) {
                    File file = nested[i];
                    if (!deleteDir(file)) {
                        isSuccess = false;
                        // deleted plist files are recorded in the recursive call
                    }
                }
                if (!source.delete()) {
                    isSuccess = false;
                }
            }
            return isSuccess;
        }

        /**
         * Drops entries that would be undone by a directory deletion. It expects the list sorted
         * by revision, highest first. Only entries that come after a "D" directory entry are
         * dropped, meaning the same or lower revision. For example, "D presets/old" at revision 4
         * removes "presets/old/a.plist" at revision 3, but keeps it at revision 5.
         */
        private void deleteRowByDirectoryDelete() {
            List<String> deleteDirList = new ArrayList<>();
            List<XmlData> removeList = new ArrayList<>();
            int xmlDataCount = mXmlDataList.size();
            for (int i=0; i<xmlDataCount; i++) {
                XmlData xmlData = mXmlDataList.get(i);
                if (xmlData == null) {
                    continue;
                }
                String flag = xmlData.getFlag();
                if (flag == null) {
                    continue;
                }
                String path = xmlData.getPath();
                if (path != null) {
                    // Here the flag is compared exactly, not upper-cased as in copyToAppFileDir.
                    if (flag.equals("D")) {
                        // A path with no dot anywhere counts as a directory, for example
                        // "presets/old"; "presets/old/a.plist" counts as a file and is not
                        // collected.
                        Boolean isFile = isFilePath(path);
                        if (isFile != null && !isFile) {
                            deleteDirList.add(path);
                        }
                    } else {
                        // Matching is a plain string prefix test against every directory collected
                        // so far.
                        boolean isTarget = false;
                        Iterator iterator = deleteDirList.iterator();
                        while (iterator.hasNext()) {
                            String dirPath = (String) iterator.next();
                            if (path.startsWith(dirPath)) {
                                isTarget = true;
                                break;
                            }
                        }
                        if (isTarget) {
                            removeList.add(xmlData);
                        }
                    }
                }
            }
            // Removal happens after the scan, so the list is not changed while it is being
            // indexed.
            int removeListCount = removeList.size();
            for (int i=0; i<removeListCount; i++) {
                XmlData xmlData = removeList.get(i);
                if (xmlData == null) {
                    continue;
                }
                mXmlDataList.remove(xmlData);
            }
        }

        /**
         * Downloads one relative path from the server into the temp directory. Each stage cancels
         * the task on error and checks isCancelled() before the next stage, so it returns false as
         * soon as anything has failed or the task was cancelled from outside.
         */
        private boolean downloadFile(@Nullable String filename) {
            boolean isSuccess = true;
            String url = "";
            File outputFile = null;

            try{
                if (filename == null) {
                    throw new Exception("filename is null");
                }
                url = SERVER_URL + filename;
                // Only spaces are escaped, for example "Rock Eq/a.plist" becomes
                // "Rock%20Eq/a.plist"; other characters pass through unchanged.
                url = url.replace(" ", "%20");
                // The local copy mirrors the server path under the temp directory, so
                // copyToAppFileDir can find it by the same relative path.
                outputFile = new File(outputDirectory, filename);
                String parent = outputFile.getParent();
                File dir = new File(parent);
                boolean isDirCreated = true;
                if (!dir.exists()) {
                    isDirCreated = dir.mkdirs();
                }
                if (!isDirCreated) {
                    throw new Exception("mkdir error");
                }
            } catch (Exception e) {
                getClass().getSimpleName();
                String message = "downloadFile: " + e.toString();
                nolog.isLoggingEnabled();
                this.cancel(true);
            }

            // Stops here if building the URL or the directory failed.
            if (isCancelled()) return false;

            try {
                if (url.equals("")) {
                    throw new Exception("url is null");
                }
                if (outputFile != null) {
                    connect(url, outputFile);
                }
            } catch (Exception e) {
                getClass().getSimpleName();
                String message = "downloadFile: " + e.toString();
                nolog.isLoggingEnabled();
                this.cancel(true);
            }

            if (isCancelled()) return false;

            try {
                if (bufferedInputStream != null) {
                    // available() only gives a starting size; the buffer is at least 8192 bytes,
                    // and read() returns -1 at end of stream.
                    int readBufferSize = bufferedInputStream.available();
                    // available() may be 0 before data arrives; fall back to a fixed size
                    byte[] readBytes = new byte[Math.max(readBufferSize, 8192)];
                    while (true) {
                        int num = bufferedInputStream.read(readBytes);
                        if (num == -1) {
                            break;
                        }
                        fileOutputStream.write(readBytes, 0, num);

                        // Checked after each chunk, so an outside cancel stops a long transfer
                        // quickly.
                        if (isCancelled()) break;
                    }
                } else {
                    this.cancel(true);
                }
            } catch (Exception e) {
                getClass().getSimpleName();
                String message = "downloadFile: " + e.toString();
                nolog.isLoggingEnabled();
                this.cancel(true);
            }

            // A cancelled transfer closes its streams here and leaves the partial file for
            // clearDownloadTempDir to remove.
            if (isCancelled()) {
                closeStreams();
                return false;
            }

            // Flushed and closed only on the success path; if closing fails, the task is
            // cancelled.
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
                bufferedInputStream.close();
            } catch (Exception e) {
                getClass().getSimpleName();
                String message = "downloadFile: " + e.toString();
                nolog.isLoggingEnabled();
                this.cancel(true);
            }

            // The result reflects cancellation, not only this file, so any earlier failure in the
            // run also makes it false.
            isSuccess = !isCancelled();

            return isSuccess;
        }

        /**
         * Downloads one entry unless it is a delete entry. The return value of downloadFile is
         * ignored; doInBackground sees a failure through isCancelled().
         */
        private void execDownloads(@Nullable XmlData xmlData) {
            if (xmlData == null) {
                return;
            }

            try {
                String dirPath = getDownloadTempDir();
                String flag = xmlData.getFlag();
                String upperFlag = flag.toUpperCase(Locale.getDefault());
                File targetFile = new File(dirPath + File.separator + xmlData.getPath());
                if (!upperFlag.equals("D")) {
                    // Removes any leftover temp copy before fetching a fresh one; the result of
                    // delete() is not needed, since the file may not exist.
                    targetFile.delete();
                    String downloadFilename = xmlData.path;
                    downloadFile(downloadFilename);
                }
            } catch (Exception e) {
                getClass().getSimpleName();
                String message = "execDownloads: " + e.toString();
                nolog.isLoggingEnabled();
                this.cancel(true);
            }
        }

        /**
         * Appends "TempDir" with no separator, so "/data/data/pkg/files" gives
         * "/data/data/pkg/filesTempDir", a sibling of the files directory rather than a folder
         * inside it.
         */
        private String getDownloadTempDir() {
            return mContext.getFilesDir().getPath() + "TempDir";
        }

        private String getEqFileDir() {
            return mContext.getFilesDir().getPath();
        }

        /**
         * Accepts a manifest path only if, once resolved and canonicalized, it stays strictly
         * below both the app files directory and the temp directory. For example, "../x" fails,
         * and an empty path also fails, because it resolves to the base directory itself.
         */
        private boolean isInsideEqDirs(@Nullable String path) {
            if (path == null) return false;
            try {
                for (String base : new String[] {getEqFileDir(), getDownloadTempDir()}) {
                    File baseDir = new File(base).getCanonicalFile();
                    File target = new File(baseDir, path).getCanonicalFile();
                    // The trailing separator makes this a strict-descendant test, so the base
                    // directory itself, or a sibling whose name merely starts with the same text,
                    // does not match.
                    if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
                        return false;
                    }
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Nullable
        private InputStream getManageXml() {
            try {
                String url = SERVER_URL + MANAGER_FILE_NAME;
                url = url.replace(" ", "%20");
                URL _url = new URL(url);
                URLConnection connection = _url.openConnection();
                connection.setReadTimeout(TIMEOUT_READ);
                connection.setConnectTimeout(TIMEOUT_CONNECT);
                return connection.getInputStream();
            } catch (Exception e) {
                getClass().getSimpleName();
                String message = "getManageXml: " + e.toString();
                nolog.isLoggingEnabled();
                this.cancel(true);
                return null;
            }
        }

        /**
         * Returns null only for a null path; otherwise it reports whether any dot appears anywhere
         * in the path, directory names included.
         */
        @Nullable
        private Boolean isFilePath(String path) {
            if (path == null) return null;
            int dotLastIndex = path.lastIndexOf(".");
            return dotLastIndex != -1;
        }

        /**
         * True only while doInBackground is executing; a finished or cancelled task reports
         * another status.
         */
        private boolean isRunning() {
            return this.getStatus() ==  Status.RUNNING;
        }

        /**
         * Pull-parses the manifest into mXmlDataList. REVSION sets the revision from attribute
         * "r", ITEM sets "no", and PATH and FLAG text fill the current item; the closing ITEM tag
         * commits it. A malformed document or a non-numeric attribute throws, which cancels the
         * task.
         */
        private void parseXml(@Nullable InputStream inputStream) {
            try {
                if (inputStream == null) {
                    this.cancel(true);
                    return;
                }
                boolean isDeleted = false;
                boolean isValidXml = false;
                // These values are not reset between items, so an item that lacks a PATH or FLAG
                // element keeps the value from the previous item.
                String path = "";
                String flag = "";
                TAG_TYPE type = TAG_TYPE.FEATURED_EQ;

                // Baseline revision: items at or below it are skipped, so only changes newer than
                // the last successful run are fetched.
                int currentEqMuscanRev = SettingManager.getSharedManager().getFeaturedEQDownloadedRevision();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(inputStream, "UTF-8");

                int eventType = parser.getEventType();
                int rev = 0;
                int no = 0;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // Tag names are upper-cased before comparison, so element names match
                            // regardless of case.
                            String tag = parser.getName().toUpperCase(Locale.getDefault());
                            if (tag.equals("FEATURED_EQ")){
                                type = TAG_TYPE.FEATURED_EQ;
                            } else if (tag.equals("REVSION")){
                                type = TAG_TYPE.REVISION;
                                int attribCount = parser.getAttributeCount();
                                if (attribCount > 0) {
                                    for(int i=0; i<attribCount; i++){
                                        String key = parser.getAttributeName(i);
                                        String value = parser.getAttributeValue(i);

                                        // Only the first attribute named "r" is used; the break
                                        // skips any later attributes.
                                        if(key.equals("r")){
                                            rev = Integer.parseInt(value);
                                            break;
                                        }
                                    }
                                }
                            } else if (tag.equals("ITEM")){
                                type = TAG_TYPE.ITEM;
                                int attribCount = parser.getAttributeCount();
                                if (attribCount > 0) {
                                    for(int i=0; i<attribCount; i++){
                                        String key = parser.getAttributeName(i);
                                        String value = parser.getAttributeValue(i);

                                        if(key.equals("no")){
                                            no = Integer.parseInt(value);
                                            break;
                                        }
                                    }
                                }
                            } else if (tag.equals("PATH")){
                                type = TAG_TYPE.PATH;
                            } else if (tag.equals("FLAG")){
                                type = TAG_TYPE.FLAG;
                            }
                            break;
                        // Text is stored only right after a PATH or FLAG start tag; whitespace
                        // between elements arrives after an END_TAG, when the type is ELSE, and is
                        // ignored.
                        case XmlPullParser.TEXT:
                            String text = parser.getText();
                            if (type == TAG_TYPE.PATH) {
                                path = text;
                            } else if (type == TAG_TYPE.FLAG) {
                                flag = text;
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            String tag2 = parser.getName().toUpperCase(Locale.getDefault());
                            // Commits an item only if its revision is newer than the stored one
                            // and its path passes isInsideEqDirs; otherwise it is dropped.
                            if (tag2.equals("ITEM") && currentEqMuscanRev < rev && isInsideEqDirs(path)) {
                                isValidXml = false;
                                int existCurrent = -1;
                                int arCount = mXmlDataList.size();
                                // look for an existing entry with the same path
                                for (int i=0; i<arCount; i++) {
                                    XmlData xmlData = mXmlDataList.get(i);
                                    if (xmlData == null) {
                                        continue;
                                    }
                                    String value = xmlData.getPath();
                                    if (value == null) continue;
                                    if (value.equals(path)) {
                                        isValidXml = true;
                                        existCurrent = i;
                                        break;
                                    }
                                }
                                if (!isValidXml) {
                                    // update with add entry
                                    XmlData entry = new XmlData(rev, no, path, flag);
                                    mXmlDataList.add(entry);
                                } else {
                                    // check for revision version
                                    if (existCurrent != -1) {
                                        // An existing entry with a higher revision wins. Otherwise
                                        // the new item replaces it: existing revision 5 and new 3
                                        // keep the old entry, while a new 5 or 7 replaces it.
                                        isDeleted = mXmlDataList.get(existCurrent).getRevisionNo() > rev;
                                        if (!isDeleted) {
                                            // replace entry
                                            XmlData entry = new XmlData(rev, no, path, flag);
                                            mXmlDataList.set(existCurrent, entry);
                                        }
                                    }
                                }
                            }
                            // Reset on every closing tag, so text outside PATH and FLAG is not
                            // mistaken for their values.
                            type = TAG_TYPE.ELSE;
                            break;
                        default:
                            break;
                    }

                    eventType = parser.next();
                }

                inputStream.close();
            } catch (Exception e) {
                getClass().getSimpleName();
                String message = "parseXml: " + e.toString();
                nolog.isLoggingEnabled();
                this.cancel(true);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Nullable
        private List<XmlData> sortArray(List<XmlData> ar, boolean isAsc) {
            if (isAsc) {
                Collections.sort(ar, new DownloadListAscComparator());
            } else {
                Collections.sort(ar, new DownloadListDescComparator());
            }
            return ar;
        }

        /**
         * Order: fetch manifest, parse, sort descending, drop entries under deleted directories,
         * sort ascending, download, then apply. The descending sort must come before
         * deleteRowByDirectoryDelete, and the ascending one before copyToAppFileDir.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            InputStream inputStream = getManageXml();
            if (inputStream == null) {
                this.cancel(true);
            }

            // A cancelled task still returns a value, but AsyncTask routes it to onCancelled,
            // which reports failure.
            if (isCancelled()) return true;

            parseXml(inputStream);

            if (isCancelled()) return true;

            // Highest revision first, so a directory delete is seen before the older entries
            // inside it.
            List<XmlData> _list = sortArray(mXmlDataList, false);
            if (_list != null) {
                mXmlDataList = _list;
            }

            // Entries removed here are neither downloaded nor applied.
            deleteRowByDirectoryDelete();

            // Lowest revision first, so newer changes are applied last and their flags win in
            // mMapForEQList.
            _list = sortArray(mXmlDataList, true);
            if (_list != null) {
                mXmlDataList = _list;
            }

            // Everything is downloaded before anything is moved, so a failed download leaves the
            // app directory unchanged.
            int xmlDataCount = mXmlDataList.size();
            for (int i=0; i<xmlDataCount; i++) {
                XmlData xmlData = mXmlDataList.get(i);
                if (xmlData == null) {
                    continue;
                }
                execDownloads(xmlData);
                if (isCancelled()) {
                    break;
                }
            }

            // Skips applying files if any download failed.
            if (isCancelled()) return true;

            copyToAppFileDir();

            if (isCancelled()) return true;

            return true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            clearDownloadTempDir();
            if (mListener != null) {
                mListener.onDownloadFinish(false);
            }
            getClass().getSimpleName();
            nolog.isLoggingEnabled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            getClass().getSimpleName();
            nolog.isLoggingEnabled();

            // The temp directory is no longer needed, because every applied file was moved out by
            // renameTo.
            clearDownloadTempDir();

            // Only .plist paths update settings: "D" deletes, "U" updates, and any other flag
            // inserts the setting.
            Set<String> eqMuscanKeys = mMapForEQList.keySet();
            for (String key : eqMuscanKeys) {
                String value = mMapForEQList.get(key);
                File plistFile = new File(key);
                boolean isPlistFile = plistFile.getName().contains(".plist");

                if (isPlistFile) {
                    if (value.equals("D")) {
                        EQSettingManager.getSharedManager().deleteFeaturedEQSetting(key);
                    } else if (value.equals("U")){
                        EQSettingManager.getSharedManager().updateFeaturedEQSetting(key);
                    } else {
                        EQSettingManager.getSharedManager().insertFeaturedEQSetting(key);
                    }
                }
            }

            // Rebuilt once, after all individual inserts, updates and deletes.
            EQSettingManager.getSharedManager().recreateList(null);

            SettingManager sharedSettingManager = SettingManager.getSharedManager();
            int downloadRevision = sharedSettingManager.getFeaturedEQDownloadedRevision();
            // The stored revision only moves forward; a run that applied nothing leaves it at its
            // previous value.
            if (downloadRevision < mNewRevisionNumber) {
                sharedSettingManager.setFeaturedEQDownloadedRevision(mNewRevisionNumber);
            }

            if (mListener != null) {
                mListener.onDownloadFinish(true);
            }
            getClass().getSimpleName();
            nolog.isLoggingEnabled();
        }

        /**
         * Sets the temp directory before execute(), because downloadFile builds its output paths
         * from outputDirectory.
         */
        public void start() {
            if (isRunning()) {
                if (mListener != null) {
                    mListener.onDownloadFinish(false);
                }
                return;
            }
            String outputDirPath = getDownloadTempDir();
            outputDirectory = new File(outputDirPath);
            execute();
        }
    }

    /**
     * Called on the main thread once per start request, with true only after a run that was not
     * cancelled.
     */
    public interface OnDownloadListener {
        void onDownloadFinish(boolean isSuccess);
    }
}
