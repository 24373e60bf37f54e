package com.obmelio.ru.musicplayer.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.StorageDeviceManager;
import com.obmelio.UsbHost;
import com.obmelio.reborn.DeviceInfo;
import com.obmelio.ru.musicplayer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.nolog;

/**
 * Static helpers shared by the screens and services: display size set once by the Application,
 * track texts, file and document paths, locale and device checks, and browser links.
 */
public class Commons {
    private static final String TAG = "Commons";

    /**
     * Language codes of getSystemLanguage, as the featured-EQ info pages are named by them.
     */
    private static final int LANGUAGE_ENGLISH = 1;
    private static final int LANGUAGE_JAPANESE = 2;
    private static final int LANGUAGE_FRENCH = 3;
    private static final int LANGUAGE_GERMAN = 4;
    private static final int LANGUAGE_CHINESE_SIMPLIFIED = 5;
    private static final int LANGUAGE_CHINESE_TRADITIONAL = 6;

    private static final String EXTERNAL_STORAGE_DOCUMENT_AUTHORITY = "com.android.externalstorage.documents";
    private static final String PRIMARY_STORAGE_TYPE = "primary";
    private static final String APP_DATA_DIRECTORY = "/Android/data/";

    /**
     * Set by the Application at start-up (initWindowInfo) and not refreshed afterwards.
     */
    private static int mDisplayWidth = 0;
    private static int mDisplayHeight = 0;
    private static float mScaledDensity = 1.0f;

    /**
     * True while a fragment transition animation runs.
     */
    private static boolean mIsAnimationNow = false;

    public static void setDisplayWidth(int width) {
        mDisplayWidth = width;
    }

    public static void setDisplayHeight(int height) {
        mDisplayHeight = height;
    }

    public static void setScaledDensity(float scaledDensity) {
        mScaledDensity = scaledDensity;
    }

    public static int getDisplayWidth() {
        return mDisplayWidth;
    }

    public static int getDisplayHeight() {
        return mDisplayHeight;
    }

    /**
     * Scales a size in sp to pixels: 30 at a scaled density of 2.0 gives 60.
     */
    public static int getScaledSize(int size) {
        return (int) (size * mScaledDensity);
    }

    public static void setAnimationNow(boolean isAnimationNow) {
        mIsAnimationNow = isAnimationNow;
    }

    /**
     * The manifest's versionCode, or 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            nolog.e();
            return 0;
        }
    }

    /**
     * A null or empty text is shown as the "unknown" string; any other text is returned as is.
     */
    public static String emptyToUnknown(Context context, String text) {
        if (text == null || text.isEmpty()) {
            return context.getString(R.string.ONKStringUnknown);
        }
        return text;
    }

    /**
     * Title (key 51), or "unknown" when the item or its title is missing.
     */
    public static String getMediaItemTitle(Context context, MediaItem item) {
        return emptyToUnknown(context, (item != null) ? item.getString(MediaItemProperty.ContentTitle) : null);
    }

    /**
     * Artist (key 61), or "unknown" when the item or its artist is missing.
     */
    public static String getMediaItemArtistName(Context context, MediaItem item) {
        return emptyToUnknown(context, (item != null) ? item.getString(MediaItemProperty.Artist) : null);
    }

    /**
     * Album (key 71), or "unknown" when the item or its album is missing.
     */
    public static String getMediaItemAlbumTitle(Context context, MediaItem item) {
        return emptyToUnknown(context, (item != null) ? item.getString(MediaItemProperty.Album) : null);
    }

    /**
     * Turns a file, document, tree or content Uri into a file path. A Uri without scheme is taken
     * as a path. Returns null when the Uri is null or cannot be resolved.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }
        if (isExternalStorageDocument(uri)) {
            String docId = getDocumentId(uri);
            if (docId == null) {
                return null;
            }
            return getPathFromDocumentId(context, docId);
        }
        return getDataColumn(context, uri);
    }

    /**
     * Mount path of the storage volume with the given UUID, or null when no volume has it.
     */
    public static String getPathfromUuid(Context context, String uuid) {
        if (context == null || uuid == null) {
            return null;
        }
        for (StorageDeviceManager.Volume volume : StorageDeviceManager.getVolumes(context)) {
            if (uuid.equalsIgnoreCase(volume.getUuid())) {
                return volume.getPath();
            }
        }
        return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return EXTERNAL_STORAGE_DOCUMENT_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * Keeps read and write access to a folder picked with ACTION_OPEN_DOCUMENT_TREE across
     * restarts. Plain paths and null are left alone.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void takePersistableUriPermission(Context context, String uriString) {
        if (context == null || uriString == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Uri uri = Uri.parse(uriString);
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return;
        }
        try {
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            // the grant was lost, e.g. the volume was removed
            nolog.e();
        }
    }

    /**
     * Storage volumes that hold this package's external files: primary storage first, then each
     * secondary volume's root.
     */
    public static String[] getStorageDirectories(Context context) {
        ArrayList<String> directories = new ArrayList<>();
        directories.add(Environment.getExternalStorageDirectory().getPath());
        for (File filesDir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (filesDir == null) {
                continue;
            }
            String path = filesDir.getPath();
            int index = path.indexOf(APP_DATA_DIRECTORY);
            if (index > 0) {
                String root = path.substring(0, index);
                if (!directories.contains(root)) {
                    directories.add(root);
                }
            }
        }
        return directories.toArray(new String[0]);
    }

    /**
     * The storage volume paths a download folder can be chosen from. Empty without a context.
     */
    public static ArrayList<String> getExternalDirectory(Context context) {
        if (context == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(StorageUtility.getStorageDirectories(context)));
    }

    /**
     * Writes the bitmap as PNG. False when the file cannot be written.
     */
    public static boolean bitmapSaveToFile(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            nolog.e();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    nolog.e();
                }
            }
        }
    }

    public static boolean isJapanese() {
        return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }

    /**
     * 1 English (also every other language), 2 Japanese, 3 French, 4 German, 5 Simplified
     * Chinese, 6 Traditional Chinese (script Hant, or Taiwan, Hong Kong and Macao).
     */
    public static int getSystemLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if ("ja".equals(language)) {
            return LANGUAGE_JAPANESE;
        } else if ("fr".equals(language)) {
            return LANGUAGE_FRENCH;
        } else if ("de".equals(language)) {
            return LANGUAGE_GERMAN;
        } else if ("zh".equals(language)) {
            String script = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? locale.getScript() : "";
            String country = locale.getCountry();
            if ("Hant".equals(script)
                    || (script.isEmpty() && ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)))) {
                return LANGUAGE_CHINESE_TRADITIONAL;
            }
            return LANGUAGE_CHINESE_SIMPLIFIED;
        }
        return LANGUAGE_ENGLISH;
    }

    /**
     * True on the Fujitsu models that DeviceInfo recognises.
     */
    public static boolean isFujitsuModel() {
        DeviceInfo info = DeviceInfo.getInstance();
        return (info != null) && (info.getModelCode() == DeviceInfo.ModelCodeFujitsu);
    }

    /**
     * True while a USB DAC is open through the app's USB driver, which can take DSD as DoP.
     */
    public static boolean isUsbDeviceSupportedDop() {
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        return (player != null) && (player.getUsbState() == UsbHost.OpenUsbAudio);
    }

    public static void startBrowserActivity(Context context, int urlResId) {
        startBrowserActivity(context, context.getString(urlResId));
    }

    /**
     * Opens the URL with ACTION_VIEW. Nothing happens when no app can open it.
     */
    public static void startBrowserActivity(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            nolog.e();
        }
    }

    /**
     * Byte count with a unit, base 1024 and two decimals: 1536 gives "1.50KB", 5,500,000 gives
     * "5.25MB", 1023 gives "1023B".
     */
    public static String changeFileSizeUnit(long size) {
        if (size < 1024L) {
            return size + "B";
        } else if (size < 1024L * 1024L) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024L * 1024L * 1024L) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024.0));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024.0 * 1024.0));
    }

    public static SpannableString getUnderlineText(Context context, int resId) {
        SpannableString text = new SpannableString(context.getString(resId));
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        return text;
    }

    /**
     * True when the text holds a character beyond Latin-1 (kana, kanji, full-width forms), which
     * the view then shows in the Japanese font.
     */
    public static boolean is2biteStr(TextView textView, String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Document id of a document Uri (".../document/<id>", also under a tree), or of the folder of a
     * tree Uri (".../tree/<id>"). Null for any other form.
     */
    private static String getDocumentId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 4 && "tree".equals(segments.get(0)) && "document".equals(segments.get(2))) {
            return segments.get(3);
        }
        if (segments.size() >= 2 && ("tree".equals(segments.get(0)) || "document".equals(segments.get(0)))) {
            return segments.get(1);
        }
        return null;
    }

    /**
     * "primary:Music/a.flac" gives "<primary storage>/Music/a.flac"; "1234-ABCD:Music" gives the
     * mount path of volume 1234-ABCD followed by "/Music".
     */
    private static String getPathFromDocumentId(Context context, String docId) {
        String[] split = docId.split(":", 2);
        String type = split[0];
        String relativePath = (split.length > 1) ? split[1] : "";
        String root;
        if (PRIMARY_STORAGE_TYPE.equalsIgnoreCase(type)) {
            root = Environment.getExternalStorageDirectory().getPath();
        } else {
            root = getPathfromUuid(context, type);
        }
        if (root == null) {
            return null;
        }
        if (relativePath.isEmpty()) {
            return root;
        }
        return root + File.separator + relativePath;
    }

    /**
     * The _data column of a content Uri (media store entries), or null.
     */
    private static String getDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            nolog.e();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
