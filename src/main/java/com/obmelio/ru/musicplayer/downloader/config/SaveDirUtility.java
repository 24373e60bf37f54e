/*
 * Records the user's chosen download save folder in a small XML settings file on primary external
 * storage, and walks or creates folder paths under a NativeFileAbstract root. The static
 * changeDLSaveDir methods pick a route by SDK level and by whether the folder's URI is a document
 * URI. They then build an instance, whose constructor fixes the settings file location. Next,
 * updatedSaveDirUri or updatedSaveDirPath splits the folder into a storage type, a root path and a
 * relative path. Last, updateSaveDirConfig serializes them through SaveDirConfig and asks the
 * media scanner to index the file.
 */
package com.obmelio.ru.musicplayer.downloader.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Xml;

import com.obmelio.Utils;
import com.obmelio.Utils.NativeFileAbstract;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.Commons;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

public class SaveDirUtility {
  /**
   * Each method that writes the settings file checks this flag first and returns without writing
   * when it is false.
   */
  private static final boolean SAVE_DIR_CONFIG_ENABLED = true;

  private static final String TAG = SaveDirUtility.class.getSimpleName();

  private static final String STRING_SLASH = File.separator;

  /**
   * On Android this is ":", which separates a document id's volume part from its path, as in
   * "primary:Music".
   */
  private static final String STRING_COLON = File.pathSeparator;

  private static final String INTERNAL_STORAGE_URI_PRIMARY = "primary";

  private static final String INTERNAL_STORAGE_TYPE = "internal";

  private final Context mContext;

  /**
   * Stays null when external storage was not mounted at construction time; every later write is
   * then skipped with a warning.
   */
  private final File mConfigFile;

  private static final String CONFIG_FILE_NAME = "settings.xml";

  private static final String CONFIG_DIR_NAME = "Download";
  private static final String CONFIG_DIR_NAME_OMD = "obmelio music";

  /**
   * The return value comes only from setRootDirectory; writing the settings file is a side effect
   * whose failure is logged, not returned. Below Lollipop the path route is always used; from
   * Lollipop on, document URIs go through updatedSaveDirUri instead.
   */
  public static boolean changeDLSaveDir(Context context, DownloadManager downloadManager,String root) {
    boolean result = false;
    if ((downloadManager == null) || (context == null)) {
      return false;
    }
    result = downloadManager.setRootDirectory(root);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      String selectItemUri = downloadManager.getSaveDirectoryUri();
      if (selectItemUri != null) {
        SaveDirUtility fileUtil =
                new SaveDirUtility(context, SaveDirUtility.CONFIG_DIR_NAME);
        String realPath = Commons.getPath(context, Uri.parse(selectItemUri));
        fileUtil.updatedSaveDirPath(root, realPath);
      }
    } else {
      String selectItemUri = downloadManager.getSaveDirectoryUri();
      if (selectItemUri != null) {
          if (DocumentsContract.isDocumentUri(context, Uri.parse(selectItemUri))) {
            SaveDirUtility fileUtil =
                    new SaveDirUtility(context, SaveDirUtility.CONFIG_DIR_NAME);
            String uriString = null;
            uriString = selectItemUri;
            if (uriString != null) {
              fileUtil.updatedSaveDirUri(Uri.parse(uriString));
            }
          } else {
            SaveDirUtility fileUtil =
                    new SaveDirUtility(context, SaveDirUtility.CONFIG_DIR_NAME);
            String realPath = Commons.getPath(context, Uri.parse(selectItemUri));
            fileUtil.updatedSaveDirPath(root, realPath);
          }
        }
      }
    return result;
    }

  /**
   * Creates an "obmelio music" subfolder under root and records it in a settings file inside that
   * same-named folder on external storage. Returns the new folder, or null when context is null or
   * the folder could not be created.
   */
  public static NativeFileAbstract  changeDLSaveDir_OMD(Context context,String root) {
    if (context == null) {
      return null;
    }
    NativeFileAbstract outputPlace = null;
    outputPlace = Utils.createNativeFile(root);
    outputPlace = outputPlace.createDirectory(SaveDirUtility.CONFIG_DIR_NAME_OMD);
    if(outputPlace == null){
      return  null;
    }
    String selectItemUri = outputPlace.getUri();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      if (selectItemUri != null) {
        SaveDirUtility fileUtil =
                new SaveDirUtility(context, SaveDirUtility.CONFIG_DIR_NAME_OMD);
        String realPath = Commons.getPath(context, Uri.parse(selectItemUri));
        fileUtil.updatedSaveDirPath(root, realPath);
      }
    } else {
      if (selectItemUri != null) {
          if (DocumentsContract.isDocumentUri(context, Uri.parse(selectItemUri))) {
            SaveDirUtility fileUtil =
                    new SaveDirUtility(context, SaveDirUtility.CONFIG_DIR_NAME_OMD);
            String uriString = null;
            uriString = selectItemUri;
            if (uriString != null) {
              fileUtil.updatedSaveDirUri(Uri.parse(uriString));
            }
          } else {
            SaveDirUtility fileUtil =
                    new SaveDirUtility(context, SaveDirUtility.CONFIG_DIR_NAME_OMD);
            String realPath = Commons.getPath(context, Uri.parse(selectItemUri));
            fileUtil.updatedSaveDirPath(root, realPath);
          }
        }
      }
    return outputPlace;
    }

  /**
   * Only ensures that the subfolder exists under path; the resulting folder is discarded and no
   * settings file is written.
   */
  public static void checkSettingsFileSaveDir_OMD(String path) {
    NativeFileAbstract outputPlace = null;
    outputPlace = Utils.createNativeFile(path);
    outputPlace = outputPlace.createDirectory(SaveDirUtility.CONFIG_DIR_NAME_OMD);
    }

  /**
   * When the stored folder differs from root, this cancels download 0 and stores root in the
   * settings, leaving the manager's root untouched. Otherwise it only fills in the manager's root
   * when that root is null or empty.
   */
  public static void changePrefSaveDir(DownloadManager downloadManager, String root) {
    if (downloadManager == null) {
      return;
    }
    if (isChangedSaveDir(root)) {
      if (downloadManager != null) {
        downloadManager.cancel(0);
      }
      SettingManager.getSharedManager().setDownloadSaveFolder(root);
    } else {
      String currentRoot = downloadManager.getRootDirectory();
      if (currentRoot == null || ((currentRoot != null) && (currentRoot.isEmpty()))) {
        downloadManager.setRootDirectory(root);
      }
    }
  }

  /**
   * Returns true when no folder is stored or the stored one differs ignoring case; for example,
   * stored "/storage/Music" against root "/STORAGE/music" gives false.
   */
  private static boolean isChangedSaveDir(String root) {
    boolean result = true;
    SettingManager settingManager = SettingManager.getSharedManager();
    String setDir = settingManager.getDownloadSaveFolder();
    if (setDir == null || !setDir.equalsIgnoreCase(root)) {
      result = true;
    } else {
      result = false;
    }

    return result;
  }


  /**
   * The settings file path becomes <external storage>/<configDirName>/settings.xml, for example
   * ".../Download/settings.xml".
   */
  public SaveDirUtility(Context context, String configDirName) {
    mContext = context;
    mConfigFile = createConfigFile(getPrimaryExternalStorage(), configDirName);
  }

  /**
   * Splits an external-storage document id at the colon; for example, "primary:Music/Rock" gives
   * type "internal", root "<external storage>/" and relative "Music/Rock/". Any other URI kind
   * writes "internal" with an empty root and relative path.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void updatedSaveDirUri(Uri uri) {
    if (!SAVE_DIR_CONFIG_ENABLED) {
      return;
    }

    String storageType = INTERNAL_STORAGE_TYPE;
    String rootPath = "";
    String relativePath = "";

    if (Commons.isExternalStorageDocument(uri)) {
      final String docId = DocumentsContract.getDocumentId(uri);
      final String[] split = docId.split(STRING_COLON);
      final String type = split[0];

      if (INTERNAL_STORAGE_URI_PRIMARY.equalsIgnoreCase(type)) {
        storageType = INTERNAL_STORAGE_TYPE;
        String sotarage_path = Environment.getExternalStorageDirectory().getPath();
        rootPath = sotarage_path + STRING_SLASH;
      } else {
        // the document id prefix is the volume UUID; resolve it to its mount path
        String salt = type;
        String real_salt = null;
        if(salt != null){
          real_salt = Commons.getPathfromUuid(mContext,salt);
          if(real_salt == null){
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("UUID(").append(salt).append(") cannot convert real path.");
            Log.e(TAG, errorMessage.toString());
            // Returning here leaves the existing settings file as it was.
            return;
          }
          String[] mount_spl = real_salt.split(STRING_SLASH);
          if (mount_spl.length > 0) {
            storageType = mount_spl[mount_spl.length - 1];
          }
          rootPath = real_salt + STRING_SLASH;
        }
      }
      // An id without a colon yields an empty relative path, meaning the volume root, and it stays
      // empty with no slash added. Otherwise one leading slash is dropped and a trailing slash is
      // added.
      relativePath = (split.length > 1) ? split[1] : "";
      if (relativePath != null) {
        if (relativePath.length() > 0) {
          if (relativePath.substring(0, 1).equals(STRING_SLASH)) {
            relativePath = relativePath.substring(1);
          }
          relativePath = relativePath + STRING_SLASH;
        }
      }
    }
    updateSaveDirConfig(storageType, rootPath, relativePath);
  }

  /**
   * Only the last name of absolutePath is kept as the relative part. For example, root
   * "/storage/sdcard1" and path "/storage/sdcard1/Music/Rock" give type "sdcard1", root
   * "/storage/sdcard1/" and relative "Rock/".
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void updatedSaveDirPath(String rootPath, String absolutePath) {
    if (!SAVE_DIR_CONFIG_ENABLED) {
      return;
    }
    String storageType = (rootPath.equalsIgnoreCase(Environment.getExternalStorageDirectory()
            .getPath())) ? INTERNAL_STORAGE_TYPE : new File(rootPath).getName();
    updateSaveDirConfig(storageType, rootPath + STRING_SLASH, new File(absolutePath).getName()
            + STRING_SLASH);
  }

  /**
   * Returns null when any folder segment or the file itself is missing.
   */
  public static Uri getSelectFilePathUri(NativeFileAbstract rootDir, String downloadPath,
                                         String fileName) {
    NativeFileAbstract parent = SaveDirUtility.folderExists(rootDir, downloadPath);
    if (parent == null) {
      return null;
    }
    NativeFileAbstract fileObj = parent.findFile(fileName);
    if (fileObj == null) {
      return null;
    }
    String obj_uri = fileObj.getUri();
    Uri select_uri = Uri.parse(obj_uri);
    return select_uri;
  }

  /**
   * Walks downloadPath one "/" segment at a time, reusing each folder found and creating each
   * missing one. For example, "Artist/Album" reuses Artist and creates Album. A failed create
   * returns null, and folders created earlier in the walk are kept.
   */
  public static Utils.NativeFileAbstract createSaveFolder_OMD(NativeFileAbstract rootDir,
                                                              String downloadPath) {
    NativeFileAbstract saveDir = rootDir;
    if (saveDir == null) {
      return null;
    }
    String[] mPath = downloadPath.split("/", 0);
    for (int ii = 0; ii < mPath.length; ii++) {
      NativeFileAbstract tmp = saveDir.findFile(mPath[ii]);
      if (tmp == null) {
        saveDir = saveDir.createDirectory(mPath[ii]);
        if (saveDir == null) {
          return null;
        }
      } else {
        saveDir = tmp;
      }
    }

    return saveDir;
  }

  /**
   * delete()'s own result is not checked, so true means the file was found and deletion was
   * attempted.
   */
  public static boolean deleteSelectFile(NativeFileAbstract rootDir, String downloadPath,
                                         String fileName) {
    boolean isDeleted = false;
    NativeFileAbstract parent = SaveDirUtility.folderExists(rootDir, downloadPath);
    if (parent == null) {
      return isDeleted;
    }
    NativeFileAbstract fileObj = parent.findFile(fileName);
    if (fileObj == null) {
      return isDeleted;
    }
    fileObj.delete();
    isDeleted = true;
    return isDeleted;
  }

  /**
   * Uses the same segment walk as createSaveFolder_OMD but never creates anything, returning null
   * at the first missing segment.
   */
  public static NativeFileAbstract folderExists(NativeFileAbstract rootDir, String downloadPath) {
    NativeFileAbstract saveDir = rootDir;
    if (saveDir == null) {
      return null;
    }
    String[] mPath = downloadPath.split("/", 0);
    for (int ii = 0; ii < mPath.length; ii++) {
      NativeFileAbstract tmp = saveDir.findFile(mPath[ii]);
      if (tmp == null) {
        return tmp;
      }
      saveDir = tmp;
    }

    return saveDir;
  }

  /**
   * Looks only directly inside rootDir, which must be non-null.
   */
  public static NativeFileAbstract fileExists(NativeFileAbstract rootDir, String filename) {
    NativeFileAbstract tmp = rootDir.findFile(filename);
    return tmp;
  }
  //ファイル名の不正な文字列を代替文字に置き換える
  public static String replaceillegalString(String mstring) {
    Pattern illegalchars =
            Pattern.compile("[(\\|/|:|\\*|?|\"|<|>|\\\\|)]");
    Matcher mio = illegalchars.matcher(mstring);
    return mio.replaceAll("_");
  }

  /**
   * Each call replaces the whole file with the three given values. Any Throwable from writing or
   * scanning is logged and swallowed, so callers cannot tell whether the write succeeded.
   */
  private void updateSaveDirConfig(String storageType, String rootPath, String relativePath) {
    if (!SAVE_DIR_CONFIG_ENABLED) {
      return;
    }

    if (mConfigFile == null) {
      Log.w(TAG, "Please check configuration file.");
      return;
    }

    SaveDirConfig config = new SaveDirConfig(storageType, rootPath, relativePath);
    try {
      config.writeToFile(mConfigFile);
      MediaScannerConnection.scanFile(mContext, new String[]{
              mConfigFile.getAbsolutePath()
      }, null, null);
    } catch (Throwable e) {
      StringBuilder errorMessage = new StringBuilder();
      errorMessage.append("failed writing file(")//
              .append(mConfigFile.getAbsolutePath())//
              .append(")");
      Log.e(TAG, errorMessage.toString());
    }
  }

  private File createConfigFile(File storageRoot, String configDirName) {
    File configFile = null;
    if (storageRoot == null) {
      return null;
    }
    StringBuilder path = new StringBuilder();
    path.append(configDirName)//
            .append(File.separator) //
            .append(CONFIG_FILE_NAME);
    configFile = new File(storageRoot, path.toString());
    return configFile;
  }

  /**
   * Any state other than MEDIA_MOUNTED, including read-only mounts, gives null.
   */
  private File getPrimaryExternalStorage() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      File primaryExternalStorage = Environment.getExternalStorageDirectory();
      if (primaryExternalStorage != null) {
        return primaryExternalStorage;
      }
    } else {
      Log.w(TAG, "External storage is not mounted.");
    }
    return null;
  }

  /**
   * Holds the three values written to the file; a null value is written as empty element text.
   */
  private static class SaveDirConfig {

    private static final String NS = "";

    private static final String ROOT_TAG = "settings";

    private static final String VERSTION_ATTR = "version";

    private static final String VERSTION_VAL = "1.0.0.0";

    private static final String DOWNLOAD_TAG = "download";

    private static final String STORAGE_TYPE_TAG = "storageType";

    private static final String ROOT_PATH_TAG = "rootPath";

    private static final String RELATIVE_PATH_TAG = "relativePath";

    private String mStorageType;

    private String mRootPath;

    private String mRelativePath;

    private String getStorageType() {
      return (mStorageType != null) ? mStorageType : "";
    }

    private String getRootPath() {
      return (mRootPath != null) ? mRootPath : "";
    }

    private String getRelativePath() {
      return (mRelativePath != null) ? mRelativePath : "";
    }

    public SaveDirConfig(String storageType, String rootPath, String relativePath) {
      mStorageType = storageType;
      mRootPath = rootPath;
      mRelativePath = relativePath;
    }

    /**
     * The whole document is built in memory before the file is opened, so a serializer error
     * leaves the old file intact. The output shape is settings(version) > download > storageType,
     * rootPath, relativePath.
     */
    public void writeToFile(File writingFile) throws IllegalArgumentException, IllegalStateException,
            IOException {
      XmlSerializer serializer = Xml.newSerializer();
      serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      Writer writer = new StringWriter();
      serializer.setOutput(writer);

      serializer.startDocument("UTF-8", true);
      serializer.startTag(NS, ROOT_TAG);
      serializer.attribute(NS, VERSTION_ATTR, VERSTION_VAL);

      serializer.startTag(NS, DOWNLOAD_TAG);

      serializer.startTag(NS, STORAGE_TYPE_TAG);
      serializer.text(getStorageType());
      serializer.endTag(NS, STORAGE_TYPE_TAG);

      serializer.startTag(NS, ROOT_PATH_TAG);
      serializer.text(getRootPath());
      serializer.endTag(NS, ROOT_PATH_TAG);

      serializer.startTag(NS, RELATIVE_PATH_TAG);
      serializer.text(getRelativePath());
      serializer.endTag(NS, RELATIVE_PATH_TAG);

      serializer.endTag(NS, DOWNLOAD_TAG);

      serializer.endTag(NS, ROOT_TAG);
      serializer.endDocument();

      // FileWriter truncates the existing file; closing it in finally releases the handle even
      // when write throws.
      FileWriter fileWriter = new FileWriter(writingFile);
      try {
        fileWriter.write(writer.toString());
      } finally {
        fileWriter.close();
      }
    }
  }
}
