/*
 * Loads album art for media items, file paths or content URIs, shrinks it toward a pixel size
 * chosen by a size-type constant, and returns it as a Drawable or as a copied Bitmap. A request
 * resolves a path or embedded image bytes, checks a shared LRU memory cache for small and playlist
 * sizes, and decodes in two passes: bounds first, then a sampled decode. If nothing can be decoded
 * it falls back to default artwork. The result then goes through a global IDrawableConvert, or
 * through an optional per-call IDefaultDrawableConvert when it is the default artwork. All state
 * is static: the cache, the converter and two AtomicReference slots that hold default playlist
 * artwork.
 */
package com.obmelio.ru.musicplayer.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.util.TypedValue;
import android.view.View;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.graphics.DrawableConvert;
import com.obmelio.ru.musicplayer.util.DefaultArtWorkCache;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.nolog;

/**
 * Every field and method is static, so callers use the class directly and all of them share one
 * cache and one converter.
 */
public class AlbumArtManager {

    /**
     *
     */
    public interface IDrawableConvert {
        /**
         * @param originDrawable アルバムアート画像
         * @param sizeType       画像サイズ
         * @return 変換がある場合：変換したDrawable. 変換が必要ない場合：originDrawable と同じ
         */
        Drawable onConvert(Drawable originDrawable, int sizeType);
    }

    /**
     * getConvertedDrawable calls this only when the bitmap matches the default artwork for the
     * size type. The Bitmap it returns is wrapped in a new BitmapDrawable without further
     * conversion.
     */
    public interface IDefaultDrawableConvert {
        /**
         * @param defaultArtWork デフォルトアートワーク
         * @param sizeType       画像サイズ
         * @return 変換後のアルバムアート
         */
        Bitmap onConvert(@Nullable Bitmap defaultArtWork, int sizeType);
    }

    private static final String TAG = "AlbumArtManager";
    private static final boolean DEBUG = false;

    // 画像サイズ定義
    public static final int SmallSize = 0;
    /**
     * getSize maps each size-type constant to pixel dimensions, and getCache maps it to a cache. A
     * value outside 0..6 makes getSize throw InvalidParameterException.
     */
    public static final int MediumSize = 1;
    public static final int LargeSize = 2;
    /**
     * Its size comes from the dap_background_album_art dimension resource, and results of this
     * type are never cached.
     */
    public static final int ART_WORK_BG_SINE = 3;
    public static final int ART_WORK_ACTION_BAR_SIZE = 4; // サイズは SmallSize / ART_WORK_PLAYLIST_SIZE と同じ.
    /**
     * getSize gives this type the same square size as SmallSize, and getCache gives it the same
     * cache. It is one of only two types that are cached, and one of the two types that have a
     * default-artwork slot.
     */
    public static final int ART_WORK_PLAYLIST_SIZE = 5;   // プレイリスト.
    /**
     * This is the only type with separate width and height, read from two dimension resources. The
     * Extension loaders use that height, while getAlbumArt decodes it as a square at the width.
     */
    public static final int ART_WORK_PLAYLIST_CONTENTS_SIZE = 6;   // プレイリストの内容.

    /**
     * Cache keyed by the image path or URI string. Its capacity and sizeOf are both in kilobytes.
     * SmallSize and ART_WORK_PLAYLIST_SIZE share it, so the same path requested at both sizes gets
     * a single entry.
     */
    private static LruCache<String, Bitmap> mMemoryCacheForSmallSize;
    /**
     * Set once in the static initializer and applied in getConvertedDrawable to every bitmap that
     * is not the default artwork.
     */
    private static IDrawableConvert mDrawableConvert;

    /**
     * Holds the default artwork for ART_WORK_PLAYLIST_SIZE. getAlbumArtDefaultBitmap fills it
     * lazily, and isDefaultBitmap compares against it by reference.
     */
    private static AtomicReference<Bitmap> m_default_playlist_album_art = new AtomicReference<Bitmap>();

    /**
     * Same as the slot above, but for ART_WORK_PLAYLIST_CONTENTS_SIZE.
     */
    private static AtomicReference<Bitmap> m_default_playlist_contents_album_art = new AtomicReference<Bitmap>();
    
    static {
        // The cache budget is one eighth of the maximum heap, in KB. For example, a 256 MB heap
        // gives maxMemory 262144 KB and cacheSize 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        String message = "MAX MEMORY = " + maxMemory + "KB";
        nolog.log();
        message = "CACHE SIZE = " + cacheSize + "KB";
        nolog.log();

        // sizeOf must use the same unit as the constructor's maxSize, otherwise eviction would
        // trigger at the wrong point. A 200x200 RGB_565 bitmap takes 80000 bytes, so it counts as
        // 78 KB.
        mMemoryCacheForSmallSize = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Kbyte単位でサイズをカウントする.
                return value.getByteCount() / 1024;
            }
        };

        mDrawableConvert = DrawableConvert.getInstance();
    }

    /**
     * Does nothing for size types without a cache. If the key already maps to a bitmap, that entry
     * is kept and the new one is dropped.
     */
    private static void addBitmapToCache(int sizeType, String key, Bitmap bitmap) {
        LruCache<String, Bitmap> cache = getCache(sizeType);

        if (cache == null) {
            return;
        }

        // まだキャッシュされていない場合のみ追加する.
        if (cache.get(key) == null) {
            cache.put(key, bitmap);
        }
    }

    /**
     * Needs options.outWidth and outHeight from a bounds-only decode. It doubles the scale until
     * both sides fit within the request. Example: raw 1000x800 with a 300x300 request goes 1, 2,
     * 4; at 4 the result is 250x200, so it returns 4. If either requested side is 0, it returns 1
     * and the image is decoded at full size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int scale = 1;

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Only calculate when a required size is given
        if (reqWidth != 0 && reqHeight != 0) {
            // Calculate exact power-of-2
            while ((height / scale) > reqHeight || (width / scale) > reqWidth) {
                // increase scale by power of two
                scale *= 2;
            }
        } else {
            scale = 1;
        }

        return scale;
    }

    /**
     * Unlike calculateInSampleSize, this keeps the decoded image at least as large as the request.
     * Example: raw 1000x800 with a 300x300 request gives halves 500x400; scale 1 passes and scale
     * 2 fails (250 < 300), so it returns 2 and the decode is 500x400. An image that already fits
     * gets 1.
     */
    private static int calculateInSampleSizeExtension(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;

        // See if size is larger than required
        if (rawHeight > reqHeight || rawWidth > reqWidth) {
            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;

            int scale = 1;

            // Calculate exact power-of-2
            while ((halfHeight / scale) >= reqHeight && (halfWidth / scale) >= reqWidth) {
                // increase scale by power of two
                scale *= 2;
            }

            return scale;
        } else {
            return 1;
        }
    }

    /**
     * Of these three types, only SmallSize maps to a cache. This call therefore empties the one
     * shared cache, which also removes ART_WORK_PLAYLIST_SIZE entries.
     */
    public static void clearCache() {
        clearCache(SmallSize);
        clearCache(MediumSize);
        clearCache(LargeSize);
    }

    /**
     * Size types with no cache are silently ignored.
     */
    public static void clearCache(int SizeType) {
        LruCache<String, Bitmap> cache = getCache(SizeType);

        if (cache != null) {
            cache.evictAll();
        }
    }

    // Debug用です.
    public static void debugBitmapOptions(Bitmap bmp, BitmapFactory.Options opt) {
        String message;

        if (bmp != null) {
            message = "bmp allocation size = " + bmp.getAllocationByteCount();
            nolog.log();
        }

        if (opt == null) {
            nolog.log();
            return;
        }

        nolog.log();
        message = "inBitmap                 = " + opt.inBitmap;
        nolog.log();
        message = "inDensity                = " + opt.inDensity;
        nolog.log();
        message = "inDither                 = " + opt.inDither;
        nolog.log();
        message = "inInputShareable         = " + opt.inInputShareable;
        nolog.log();
        message = "inJustDecodeBounds       = " + opt.inJustDecodeBounds;
        nolog.log();
        message = "inMutable                = " + opt.inMutable;
        nolog.log();
        message = "inPreferQualityOverSpeed = " + opt.inPreferQualityOverSpeed;
        nolog.log();
        message = "inPreferredConfig        = " + opt.inPreferredConfig;
        nolog.log();
        message = "inPremultiplied          = " + opt.inPremultiplied;
        nolog.log();
        message = "inPurgeable              = " + opt.inPremultiplied;
        nolog.log();
        message = "inSampleSize             = " + opt.inSampleSize;
        nolog.log();
        message = "inScaled                 = " + opt.inScaled;
        nolog.log();
        message = "inScreenDensity          = " + opt.inScreenDensity;
        nolog.log();
        message = "inTargetDensity          = " + opt.inTargetDensity;
        nolog.log();
        message = "inTempStorage            = " + opt.inTargetDensity;
        nolog.log();
        message = "mCancel                  = " + opt.mCancel;
        nolog.log();
        message = "outHeight                = " + opt.outHeight;
        nolog.log();
        message = "outMimeType              = " + opt.outMimeType;
        nolog.log();
        message = "outWidth                 = " + opt.outWidth;
        nolog.log();
    }

    /**
     * Decodes embedded art bytes: a bounds pass, then a sampled decode in RGB_565, which uses 2
     * bytes per pixel instead of 4. Null data throws, so getAlbumArt checks for non-empty data
     * first. The result is not passed through getScaledBitmap.
     */
    private static Bitmap decodeBitmap(byte[] data, int width, int height) {
        if (data == null) {
            throw new IllegalArgumentException("cannot decode.");
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitamp = null;
        // Each OutOfMemoryError doubles inSampleSize and retries. Starting from 2, the attempts
        // run at 2, 4, 8 and 16; reaching 32 exits with bitamp still null.
        while (true) {
            try {
                bitamp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                break;
            } catch (OutOfMemoryError outMemory) {
                options.inSampleSize = options.inSampleSize * 2;
                if (options.inSampleSize >= 32) {
                    // 32倍に縮小しても、まだOutOfMemoryError が発生する場合は、さすがにおかしいのでダメにする.
                    break;
                }
            }
        }

        return bitamp;
    }

    /**
     * An asset stream cannot be rewound after the bounds pass consumes it, so the asset is opened
     * a second time for the real decode. No preferred config is set here, so the decode uses
     * BitmapFactory's default rather than RGB_565. The decoded bitmap is then passed to
     * getScaledBitmap.
     */
    private static Bitmap decodeSampledBitmapFromAsset(AssetManager mgr, String fileName, int targetWidth, int targetHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();

        InputStream is = null;
        try {
            is = new BufferedInputStream(mgr.open(fileName));
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        is = null;

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

        // Decode bitmap with inSampleSize set
        Bitmap bitmap = null;
        // Second open of the asset, this time for the pixel decode with the computed inSampleSize.
        try {
            is = new BufferedInputStream(mgr.open(fileName));
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            if (is == null) {
                return getScaledBitmap(bitmap, targetWidth, targetHeight);
            }
        } catch (OutOfMemoryError outMemory) {
            if (is == null) {
                return getScaledBitmap(bitmap, targetWidth, targetHeight);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return getScaledBitmap(bitmap, targetWidth, targetHeight);
    }

    /**
     * Opens the URI read-only through the ContentResolver. Both decode passes reuse the same
     * descriptor, because decodeFileDescriptor leaves the descriptor's position unchanged. A
     * FileNotFoundException leaves bitmap null, and the finally block closes the descriptor on
     * every path.
     */
    private static Bitmap decodeSampledBitmapFromContentResolver(Context context, String imagePathUri, int targetWidth, int targetHeight) {
        ContentResolver cr = context.getContentResolver();

        Uri uri = Uri.parse(imagePathUri);
        Bitmap bitmap = null;

        if (uri != null) {
            ParcelFileDescriptor pfd = null;

            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                pfd = cr.openFileDescriptor(uri, "r");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                // Same retry scheme as decodeBitmap: each OutOfMemoryError halves the resolution
                // again, and the loop gives up once inSampleSize reaches 32.
                while (true) {
                    try {
                        bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
                        break;
                    } catch (OutOfMemoryError outMemory) {
                        options.inSampleSize = options.inSampleSize * 2;

                        if (options.inSampleSize >= 32) {
                            // 32倍に縮小しても、まだOutOfMemoryError が発生する場合は、さすがにおかしいのでダメにする.
                            break;
                        }
                    }
                }

            } catch (FileNotFoundException e) {
            } finally {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // getScaledBitmap returns null for null input. Otherwise it may shrink the bitmap further
        // toward the target.
        return getScaledBitmap(bitmap, targetWidth, targetHeight);
    }

    /**
     * Same as decodeSampledBitmapFromContentResolver, but it uses the non-square target and
     * calculateInSampleSizeExtension, and it skips getScaledBitmap. The result can therefore be up
     * to about twice the target per side; for example, a 300x300 target gives 500x400 from a
     * 1000x800 source.
     */
    private static Bitmap decodeSampledBitmapFromContentResolverExtension(Context context, String imagePathUri, int targetWidth, int targetHeight) {
        ContentResolver cr = context.getContentResolver();

        Uri uri = Uri.parse(imagePathUri);
        Bitmap bitmap = null;

        if (uri != null) {
            ParcelFileDescriptor pfd = null;

            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                pfd = cr.openFileDescriptor(uri, "r");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSizeExtension(options, targetWidth, targetHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                while (true) {
                    try {
                        bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
                        break;
                    } catch (OutOfMemoryError outMemory) {
                        options.inSampleSize = options.inSampleSize * 2;

                        if (options.inSampleSize >= 32) {
                            // 32倍に縮小しても、まだOutOfMemoryError が発生する場合は、さすがにおかしいのでダメにする.
                            break;
                        }
                    }
                }

            } catch (FileNotFoundException e) {
            } finally {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * decodeFile opens the path anew on each call, so the bounds pass and each retry read the file
     * independently.
     */
    private static Bitmap decodeSampledBitmapFromFile(String pathName, int targetWidth, int targetHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = null;

        while (true) {
            try {
                bitmap = BitmapFactory.decodeFile(pathName, options);
                break;
            } catch (OutOfMemoryError outMemory) {
                options.inSampleSize = options.inSampleSize * 2;

                if (options.inSampleSize >= 32) {
                    // 32倍に縮小しても、まだOutOfMemoryError が発生する場合は、さすがにおかしいのでダメにする.
                    break;
                }
            }
        }

        return getScaledBitmap(bitmap, targetWidth, targetHeight);
    }

    /**
     * File counterpart of decodeSampledBitmapFromContentResolverExtension: sampling that keeps the
     * image at least as large as the target, and no final scaling.
     */
    private static Bitmap decodeSampledBitmapFromFileExtension(String pathName, int targetWidth, int targetHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSizeExtension(options, targetWidth, targetHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = null;

        while (true) {
            try {
                bitmap = BitmapFactory.decodeFile(pathName, options);
                break;
            } catch (OutOfMemoryError outMemory) {
                options.inSampleSize = options.inSampleSize * 2;

                if (options.inSampleSize >= 32) {
                    // 32倍に縮小しても、まだOutOfMemoryError が発生する場合は、さすがにおかしいのでダメにする.
                    break;
                }
            }
        }

        return bitmap;
    }

    /**
     * There is no OutOfMemoryError retry here. Errors propagate to getAlbumArtDefaultBitmap, which
     * catches OutOfMemoryError.
     */
    private static Bitmap decodeSampledBitmapFromResource(Resources resources, int resId, int targetWidth, int targetHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The bounds pass fills inDensity with the resource's density. Setting the target density
        // to match turns off density scaling, so only inSampleSize shrinks the image.
        options.inTargetDensity = options.inDensity;

        return BitmapFactory.decodeResource(resources, resId, options);
    }

    public static Drawable getAlbumArt(Context context, MediaItem item, int sizeType) {
        return getAlbumArt(context, item, sizeType, null);
    }

    /**
     * A null item is routed as an empty path, so it ends at the default artwork. An art file path
     * takes precedence over embedded image bytes. Embedded bytes are decoded at the size type's
     * width in both dimensions and are never cached.
     */
    public static Drawable getAlbumArt(Context context, MediaItem item, int sizeType, IDefaultDrawableConvert defaultDrawableConvert) {
        if (item == null) {
            return getAlbumArt(context, "", sizeType, defaultDrawableConvert);
        }

        Bitmap bitmap = null;

        String albumArtFilePath = getAlbumArtFilePath(item);

        if (albumArtFilePath != null && !albumArtFilePath.isEmpty()) {
            return getAlbumArt(context, albumArtFilePath, sizeType, defaultDrawableConvert);
        }

        byte[] data = getImageData(item);

        // getImageData also returns null when reading the bytes runs out of memory, so that case
        // falls to the default branch too.
        if (data != null && data.length > 0) {
            int size = getWidth(context, sizeType);
            // This result is not passed through getScaledBitmap; when it is null the default
            // artwork is used.
            bitmap = decodeBitmap(data, size, size);
            if (bitmap == null) {
                bitmap = DefaultArtWorkCache.getBitmap(context, sizeType);
            }
        } else {
            bitmap = DefaultArtWorkCache.getBitmap(context, sizeType);
        }

        return getConvertedDrawable(context, bitmap, sizeType, defaultDrawableConvert);
    }

    public static Drawable getAlbumArt(Context context, String imagePathUri, int sizeType) {
        return getAlbumArt(context, imagePathUri, sizeType, null);
    }

    /**
     * Switches to the application context before decoding, so the resources and ContentResolver
     * used do not depend on the caller's context.
     */
    private static Drawable getAlbumArt(Context context, String imagePathUri, int sizeType, IDefaultDrawableConvert defaultDrawableConvert) {
        Context appContext = context.getApplicationContext();
        Bitmap bitmap = getBitmapFromPath(appContext, imagePathUri, sizeType);
        return getConvertedDrawable(appContext, bitmap, sizeType, defaultDrawableConvert);
    }

    public static Drawable getAlbumArt(View view, String imagePathUri, int sizeType) {
        return getAlbumArt(view.getContext(), imagePathUri, sizeType);
    }

    /**
     * The cast requires that both converters produce a BitmapDrawable; any other Drawable type
     * makes this throw ClassCastException.
     */
    public static Bitmap getAlbumArtBitmap(Context context, MediaItem item, int sizeType) {
        return getCopiedBitmap((BitmapDrawable) getAlbumArt(context, item, sizeType), sizeType);
    }

    public static Bitmap getAlbumArtBitmap(Context context, String imagePathUri, int sizeType) {
        return getCopiedBitmap((BitmapDrawable) getAlbumArt(context, imagePathUri, sizeType), sizeType);
    }

    public static Bitmap getAlbumArtBitmapExtension(Context context, String imagePathUri, int sizeType) {
        return getCopiedBitmap((BitmapDrawable) getAlbumArtExtension(context, imagePathUri, sizeType), sizeType);
    }

    // アルバムアートが取得できない場合に、アプリで用意したデフォルトアートワークを返す
    private static Bitmap getAlbumArtDefaultBitmap(Context context, int sizeType) {
        // Only the two playlist size types have a slot here, and getDefaultArtWork supports only
        // those two types. A cached bitmap is reused until it is recycled, after which it is
        // decoded again.
        AtomicReference<Bitmap> _default_artwork = getCacheOfDefaultAlbumArt(sizeType);
        Bitmap bitmap = _default_artwork.get();

        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }

        if (context != null) {
            int desireSize = getWidth(context, sizeType);
            try {
                // A zero resource id ends up in the NotFoundException branch, which decodes from
                // an asset path instead. An OutOfMemoryError leaves bitmap null.
                bitmap = getDefaultArtWork(context, sizeType, desireSize, desireSize);
            } catch (Resources.NotFoundException e) {
                // アセットから取得
                nolog.log();

                String filePath = SkinManager.getPathForAssert(context, "jct_blank_album_art_930");
                bitmap = decodeSampledBitmapFromAsset(context.getResources().getAssets(), filePath, desireSize, desireSize);
            } catch (OutOfMemoryError e) {
                e.toString();
                nolog.log();
            }

        }

        // Only successful loads are stored, so a failed load is tried again on the next call.
        if (bitmap != null) {
            _default_artwork.set(bitmap);
        }

        return bitmap;
    }

    public static Drawable getAlbumArtExtension(Context context, String imagePathUri, int sizeType) {
        return getAlbumArtExtension(context, imagePathUri, sizeType, null);
    }

    private static Drawable getAlbumArtExtension(Context context, String imagePathUri, int sizeType, IDefaultDrawableConvert defaultDrawableConvert) {
        Context appContext = context.getApplicationContext();
        Bitmap bitmap = getBitmapFromPathExtension(appContext, imagePathUri, sizeType);
        return getConvertedDrawable(appContext, bitmap, sizeType, defaultDrawableConvert);
    }

    /**
     * Falls back to MediaProviderAlbumArtFilePath when AlbumArtFilePath is null or empty. The
     * fallback may itself be null or empty, and the caller checks for that.
     */
    private static String getAlbumArtFilePath(MediaItem item) {
        String albumArtFilePath = item.getString(MediaItemProperty.AlbumArtFilePath);

        if (albumArtFilePath != null && !albumArtFilePath.isEmpty()) {
            return albumArtFilePath;
        }

        String oldVersionPath = item.getString(MediaItemProperty.MediaProviderAlbumArtFilePath);
        return oldVersionPath;
    }

    private static Bitmap getBitmapFromCache(int sizeType, String key) {
        LruCache<String, Bitmap> cache = getCache(sizeType);

        if (cache == null) {
            return null;
        }

        return cache.get(key);
    }

    /**
     * Returns the cached bitmap when it is present, not recycled and non-empty; otherwise it
     * decodes and caches. Any exception, including InvalidParameterException from getSize for an
     * unknown size type, sets bitmap to null. A null or empty path, a failed decode and a cached
     * zero-sized bitmap all end at DefaultArtWorkCache.getBitmap.
     */
    private static Bitmap getBitmapFromPath(Context context, String imagePathUri, int sizeType) {
        Bitmap bitmap = null;
        if (imagePathUri != null && !imagePathUri.isEmpty()) {
            try {
                bitmap = getBitmapFromCache(sizeType, imagePathUri);

                if (bitmap == null || bitmap.isRecycled()) {
                    int desireSize = getWidth(context, sizeType);

                    if (imagePathUri.startsWith("content://")) {
                        bitmap = decodeSampledBitmapFromContentResolver(context, imagePathUri, desireSize, desireSize);
                    } else {
                        bitmap = decodeSampledBitmapFromFile(imagePathUri, desireSize, desireSize);
                    }

                    if (bitmap == null) {
                        bitmap = Bitmap.createBitmap(0, 0, Bitmap.Config.ARGB_8888);
                    }

                    addBitmapToCache(sizeType, imagePathUri, bitmap);
                } else if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                    bitmap = null;
                }
            } catch (Exception e) {
                bitmap = null;
            }
        }
        if (bitmap == null) {
            bitmap = DefaultArtWorkCache.getBitmap(context, sizeType);
        }
        return bitmap;
    }

    /**
     * Differs from getBitmapFromPath in three ways: it uses the separate height for the size type,
     * it uses the Extension decoders, and its default comes from getAlbumArtDefaultBitmap rather
     * than DefaultArtWorkCache.
     */
    private static Bitmap getBitmapFromPathExtension(Context context, String imagePathUri, int sizeType) {
        Bitmap bitmap = null;

        if (imagePathUri != null && !imagePathUri.isEmpty()) {
            try {
                bitmap = getBitmapFromCache(sizeType, imagePathUri);

                if (bitmap == null || bitmap.isRecycled()) {
                    int desireSize = getWidth(context, sizeType);
                    int desireHeight = getHeight(context, sizeType);

                    if (imagePathUri.startsWith("content://")) {
                        bitmap = decodeSampledBitmapFromContentResolverExtension(context, imagePathUri, desireSize, desireHeight);
                    } else {
                        bitmap = decodeSampledBitmapFromFileExtension(imagePathUri, desireSize, desireHeight);
                    }

                    if (bitmap == null) {
                        bitmap = Bitmap.createBitmap(0, 0, Bitmap.Config.ARGB_8888);
                    }

                    addBitmapToCache(sizeType, imagePathUri, bitmap);
                } else if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                    bitmap = null;
                }
            } catch (Exception e) {
                bitmap = null;
            }
        }

        if (bitmap == null) {
            bitmap = getAlbumArtDefaultBitmap(context, sizeType);
        }

        return bitmap;
    }

    /**
     * Only SmallSize and ART_WORK_PLAYLIST_SIZE get a cache; every other size type gets null, and
     * callers then skip caching.
     */
    private static LruCache<String, Bitmap> getCache(int sizeType) {
        LruCache<String, Bitmap> cache = null;

        if (sizeType == SmallSize || sizeType == ART_WORK_PLAYLIST_SIZE) {
            cache = mMemoryCacheForSmallSize;
        }
        return cache;
    }

    /**
     * Returns null for any size type other than the two playlist types.
     */
    private static AtomicReference<Bitmap> getCacheOfDefaultAlbumArt(int sizeType) {
        AtomicReference<Bitmap> cacheOfDefaultBitmap = null;
        switch (sizeType) {
            case ART_WORK_PLAYLIST_SIZE:
                cacheOfDefaultBitmap = m_default_playlist_album_art;
                break;
            case ART_WORK_PLAYLIST_CONTENTS_SIZE:
                cacheOfDefaultBitmap = m_default_playlist_contents_album_art;
                break;
            default:
                break;
        }

        return cacheOfDefaultBitmap;
    }

    /**
     * Non-default art goes through the global converter. Default art goes through the per-call
     * converter when one is given. Everything else is wrapped unchanged. Default art never reaches
     * the global converter, and non-default art never reaches the per-call converter.
     */
    private static Drawable getConvertedDrawable(Context context, Bitmap card, int sizeType, IDefaultDrawableConvert defaultDrawableConvert) {
        boolean isDefaultBitmap = DefaultArtWorkCache.equals(card, sizeType);

        if (mDrawableConvert != null && !isDefaultBitmap) {
            // デフォルトアルバムアート以外の場合は変換する.
            return mDrawableConvert.onConvert(new BitmapDrawable(context.getResources(), card), sizeType);
        } else if (defaultDrawableConvert != null && isDefaultBitmap) {
            // 各部品でデフォルトアルバムアートを変更したい場合は この Listener も チェックする
            return new BitmapDrawable(context.getResources(), defaultDrawableConvert.onConvert(card, sizeType));
        } else {
            return new BitmapDrawable(context.getResources(), card);
        }
    }

    /**
     * Draws the drawable into a new ARGB_8888 bitmap of the source bitmap's size, so the caller
     * gets its own bitmap rather than the instance held in the cache. Default artwork is returned
     * as the shared instance. A zero-sized source or an OutOfMemoryError returns null.
     */
    private static Bitmap getCopiedBitmap(BitmapDrawable drawable, int sizeType) {
        Bitmap card = drawable.getBitmap();
        Bitmap newBitmap = null;

        if (card == null) {
            return null;
        }

        boolean defaultArtwork = DefaultArtWorkCache.equals(card, sizeType);

        if (defaultArtwork) {
            // デフォルトアートワークはコピーせずにそのまま返す.
            return card;
        }

        try {
            int w = card.getWidth();
            int h = card.getHeight();

            if (w == 0 || h == 0) {
                String message = "could not create bitmap(w=" + w + ", h=" + h + ").";
                new IllegalArgumentException();
                nolog.log();
            } else {
                newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, w, h);
                Canvas canvas = new Canvas(newBitmap);
                drawable.draw(canvas);
            }

        } catch (OutOfMemoryError e) {
            e.toString();
            nolog.log();
        }

        return newBitmap;
    }

    /**
     * Reads the drawable resource's raw value with resolveRefs false; for a reference,
     * TypedValue.data then holds the id it points to. Unsupported size types throw
     * InvalidParameterException, and a zero id throws NotFoundException so that
     * getAlbumArtDefaultBitmap falls back to the asset.
     */
    private static Bitmap getDefaultArtWork(@NonNull Context context, int sizeType, int desireSize, int desireHeight) {
        Resources resources = context.getResources();
        TypedValue typedValue = new TypedValue();
        int resourceId;

        switch (sizeType) {
            case ART_WORK_PLAYLIST_SIZE:
                resources.getValue(R.drawable.default_art_work_playlist, typedValue, false);
                resourceId = typedValue.data;
                break;
            case ART_WORK_PLAYLIST_CONTENTS_SIZE:
                resources.getValue(R.drawable.default_art_work_playlist_contens, typedValue, false);
                resourceId = typedValue.data;
                break;
            default:
                throw new InvalidParameterException("unsupport size type(" + sizeType + ")");
        }

        if (resourceId == 0) {
            throw new Resources.NotFoundException("resource id is zero.");
        }
        return decodeSampledBitmapFromResource(resources, resourceId, desireSize, desireHeight);
    }

    /**
     * Allocates a fresh two-element array on every call and returns the height slot filled by
     * getSize.
     */
    private static int getHeight(Context context, int sizeType) {
        int[] size = new int[2];
        getSize(context, sizeType, size);
        return size[1];
    }

    /**
     * An OutOfMemoryError while reading the bytes is swallowed and returned as null, which callers
     * treat like missing art.
     */
    private static byte[] getImageData(MediaItem item) {
        if (item == null) {
            return null;
        }
        byte[] data = null;
        try {
            data = item.getImageData(MediaItemProperty.AlbumArtImageData);
        } catch (java.lang.OutOfMemoryError e) {
        }
        return data;
    }

    /**
     * Shrinks only when a side exceeds the target by more than a factor of 1.414, keeping the
     * aspect ratio. With a 200 target the threshold is 282.8: a 600x400 image gives ratios 0.333
     * and 0.5, so it becomes 200x133, while a 280-wide image stays as it is. The original is
     * recycled, so callers must pass a bitmap nothing else holds.
     */
    private static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        final float originalWidth = bitmap.getWidth();
        final float originalHeight = bitmap.getHeight();

        if (originalWidth > width * 1.414f || originalHeight > height * 1.414f) {

            float widthRatio = (float) width / originalWidth;
            float heightRatio = (float) height / originalHeight;

            try {
                // アスペクト比を保持して縮小します.
                final float finalRatio = Math.min(widthRatio, heightRatio);

                // Ratios of 0.1 or less are left unscaled. For example, a 3000x3000 image with a
                // 200 target gives a ratio of 0.067 and keeps its full size.
                if (finalRatio > 0.1f && finalRatio < 1.f) {
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (originalWidth * finalRatio), (int) (originalHeight * finalRatio), true);

                    bitmap.recycle();
                    bitmap = newBitmap;
                }
            } catch (java.lang.OutOfMemoryError e) {
            }
        }

        return bitmap;
    }

    /**
     * Writes width into size[0] and height into size[1]. The array must have at least two
     * elements. Every type except ART_WORK_PLAYLIST_CONTENTS_SIZE is square, and unknown types
     * throw InvalidParameterException.
     */
    private static void getSize(Context context, int sizeType, int[] size) {
        if (size == null || size.length < 2) {
            throw new IllegalArgumentException("size is null. or size.length < 2");
        }

        Resources resources = context.getResources();
        switch (sizeType) {
            case SmallSize:
            case ART_WORK_PLAYLIST_SIZE:
                size[0] = SkinManager.getAlbumArtSizeSmall(context);
                size[1] = size[0];
                break;
            case MediumSize:
                size[0] = SkinManager.getAlbumArtSizeMedium(context);
                size[1] = size[0];
                break;
            case LargeSize:
                size[0] = SkinManager.getAlbumArtSizeLarge();
                size[1] = size[0];
                break;
            case ART_WORK_BG_SINE:
                size[0] = resources.getDimensionPixelSize(R.dimen.dap_background_album_art);
                size[1] = size[0];
                break;
            case ART_WORK_ACTION_BAR_SIZE:
                size[0] = SkinManager.getAlbumArtSizeSmall(context);
                size[1] = size[0];
                break;
            case ART_WORK_PLAYLIST_CONTENTS_SIZE:
                size[0] = resources.getDimensionPixelSize(R.dimen.image_size_playlist_contens_view_width);
                size[1] = resources.getDimensionPixelSize(R.dimen.image_size_playlist_contens_view_height);
                break;
            default:
                throw new InvalidParameterException("unsupport size type(" + sizeType + ")");
        }
    }

    /**
     * Allocates a fresh two-element array on every call and returns the width slot filled by
     * getSize.
     */
    private static int getWidth(Context context, int sizeType) {
        int[] size = new int[2];
        getSize(context, sizeType, size);
        return size[0];
    }

    /**
     * Compares by reference against the slots that getAlbumArtDefaultBitmap fills. While a slot is
     * still empty, passing a null bitmap returns true. Every other size type returns false.
     */
    public static boolean isDefaultBitmap(Bitmap bitmap, int sizeType) {
        switch (sizeType) {
            case ART_WORK_PLAYLIST_SIZE:
                return m_default_playlist_album_art.get() == bitmap;
            case ART_WORK_PLAYLIST_CONTENTS_SIZE:
                return m_default_playlist_contents_album_art.get() == bitmap;
            default:
                return false;
        }
    }

}
