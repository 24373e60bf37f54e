/*
 * Decodes images from a byte array, a file path, a content URI, an app resource, an asset or an
 * input stream into Bitmaps sized near a requested width and height. Each decoder first reads only
 * the image bounds, turns them into a power-of-two sample size with calculateInSampleSize, and
 * then decodes for real. The file, content URI and asset paths then pass the result through
 * getScaledBitmap for a final aspect-preserving shrink. Several decoders retry after
 * OutOfMemoryError with a doubled sample size, and the failures caught here end in a null return
 * rather than an exception. getCopiedBitmap instead redraws a BitmapDrawable onto a fresh Bitmap.
 */
package com.obmelio.ru.musicplayer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import unnamed.nolog;

public class ProcessBitmap {
    // デバッグ用タグ
    private static final String TAG = "ProcessBitmap";
    // ログ出力フラグ
    private static final boolean DEBUG = false;

    /**
     * Bitmapデコードを行う際の縮小率を演算.<br>
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return 縮小率
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // イメージ情報取得
        final int height = options.outHeight;
        // outWidth and outHeight only hold the image size after a decode with inJustDecodeBounds
        // set, so every caller runs that bounds pass before calling this method.
        final int width = options.outWidth;
        // This stays 1, meaning no sampling, when either requested side is zero or negative,
        // because the loop below is then skipped.
        int inSampleSize = 1;
        // 縦横ともに指定がある場合
        if (0 < reqWidth && 0 < reqHeight) {
            // 高さ、幅が必要な幅と高さより大きい場合縮小率を演算
            while ((height / inSampleSize > reqHeight) || (width / inSampleSize > reqWidth)) {
                // Doubling keeps the result a power of two, and the loop stops at the first value
                // where both sampled sides fit the request. For a 4000x3000 image and a 500x500
                // request, the height goes 3000, 1500, 750, 375 and the width reaches 500 at a
                // sample size of 8, so 8 is returned.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    /**
     * Sampledされたバイト配列から縮小したBitmapイメージ型を作成.<br>
     * @param data
     * @param reqWidth
     * @param reqHeight
     * @return Bitmap
     */
    public static Bitmap decodeBitmap(byte[] data, int reqWidth, int reqHeight, Bitmap.Config inPreferredConfig) {
        // A null array gives null. Unlike the file and content paths, the sampled result of this
        // method is not passed through getScaledBitmap.
        if(null == data) {
            return null;
        }
        // Bitmap作成変数初期化
        Bitmap bitmap = null;
        // Bitmapの読み取りオプションを作成
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // サイズのみ読み取り
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns no pixels; it only fills outWidth and
        // outHeight for the sample-size calculation.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // 縮小率計算
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // 読み取り
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = inPreferredConfig;
        // Bitmapを読み取り、イメージを縮小する
        do {
            // Each OutOfMemoryError doubles the sample size and retries. The loop test runs after
            // the attempt, so at least one decode is made even when the first sample size is
            // already 32 or more. Starting from 8, tries are made at 8 and 16; after that, 32 ends
            // the loop and null is returned.
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                break;
            } catch (OutOfMemoryError e) {
                options.inSampleSize *= 2;
            }
        } while(options.inSampleSize < 32);
        // The result is null when the bytes cannot be decoded or every retry ran out of memory.
        return bitmap;
    }
    /**
     * ContentResolver経由で縮小したBitmapイメージを作成.<br>
     * @param resourcePath
     * @param reqWidth
     * @param reqHeight
     * @return Bitmap
     */
    private static Bitmap decodeBitmapFromContentResolver(Context context, String resourcePath, int reqWidth, int reqHeight, Bitmap.Config inPreferredConfig) {
        Bitmap bitmap = null;
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = Uri.parse(resourcePath);
        // If the target is missing or cannot be opened, openFileDescriptor throws
        // FileNotFoundException. That leaves bitmap null and goes straight to closing.
        if (uri != null) {
            // Bitmapの読み取りオプションを作成
            BitmapFactory.Options options = new BitmapFactory.Options();
            ParcelFileDescriptor pfDescriptor = null;
            // サイズのみ読み取り
            options.inJustDecodeBounds = true;
            // ファイルディスクリプタを取得
            try {
                // One descriptor serves both the bounds pass and the full decode, and the finally
                // block closes it whatever happens.
                pfDescriptor = cr.openFileDescriptor(uri, "r");
                BitmapFactory.decodeFileDescriptor(pfDescriptor.getFileDescriptor(), null, options);
                // 縮小率計算
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                // 読み取り
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = inPreferredConfig;
                // Bitmapを読み取り、イメージを縮小する
                do {
                    try {
                        bitmap = BitmapFactory.decodeFileDescriptor(pfDescriptor.getFileDescriptor(), null, options);
                        break;
                    } catch (OutOfMemoryError e) {
                        // This uses the same doubling retry as decodeBitmap, with attempts only
                        // while the sample size is below 32.
                        options.inSampleSize *= 2;
                    }
                } while(options.inSampleSize < 32);
            } catch (FileNotFoundException e) {
                // ファイルが存在しない場合はnullを返す
            } finally {
                try {
                    if(pfDescriptor != null) {
                        pfDescriptor.close();
                    }
                } catch (IOException e) {
                    e.toString();
                    nolog.a();
                }
            }
        }
        // getScaledBitmap passes null through, so a failed open or decode still returns null.
        return getScaledBitmap(bitmap, reqWidth, reqHeight);
    }
    /**
     * ファイルから縮小したBitmapイメージを作成.<br>
     * @param resourcePath
     * @param reqWidth
     * @param reqHeight
     * @return Bitmap
     */
    private static Bitmap decodeBitmapFromFile(String resourcePath, int reqWidth, int reqHeight, Bitmap.Config inPreferredConfig) {
        Bitmap bitmap = null;
        // Bitmapの読み取りオプションを作成
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // サイズのみ読み取り
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resourcePath, options);
        // 縮小率計算
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // 読み取り
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = inPreferredConfig;
        // Bitmapを読み取り、イメージを縮小する
        do {
            try {
                bitmap = BitmapFactory.decodeFile(resourcePath, options);
                break;
            } catch (OutOfMemoryError e) {
                options.inSampleSize *= 2;
            }
        } while(options.inSampleSize < 32);
        // Unlike decodeBitmap, the sampled result gets a final aspect-preserving shrink from
        // getScaledBitmap.
        return getScaledBitmap(bitmap, reqWidth, reqHeight);
    }
    /**
     * リソースからサンプリングされたBitmapをデコードする.<br>
     * @param res
     * @param resId
     * @param reqWidth
     * @param reqHeight
     * @return bitmap(Unscalable)
     */
    public static Bitmap decodeDefaultBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // ファイルをロードせずにイメージサイズを取得
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // 縮小率計算
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Bitmapイメージを取得
        options.inJustDecodeBounds = false;
        // After the bounds pass, inDensity holds the resource's density. Using it as the target
        // density stops BitmapFactory from rescaling for the screen density, so the pixel size is
        // only the resource size divided by inSampleSize.
        options.inTargetDensity = options.inDensity;
        return BitmapFactory.decodeResource(res, resId, options);
    }
    /**
     * アセットから縮小したBitmapイメージを作成.<br>
     * @param assets
     * @param assetPath
     * @param reqWidth
     * @param reqHeight
     * @return Bitmap
     */
    public static Bitmap decodeSampledBitmapFromAsset(AssetManager assets, String assetPath, int reqWidth, int reqHeight) {
        // Bitmapの読み取りオプションを作成
        InputStream stream = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The asset is opened twice because the bounds pass consumes the first stream. Each
            // stream is closed in its own finally block before the next step.
            stream = new BufferedInputStream(assets.open(assetPath));
            // サイズのみ読み取り
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            e.toString();
            nolog.a();
        } finally {
            try {
                if(stream != null) {  
                    stream.close();
                }
            } catch (IOException e) {
            }
            stream = null;
        }
        // 縮小率計算(サイズの読み取り)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // 読み取り
        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        try {
            // Bitmapを読み取り、イメージを縮小する
            stream = new BufferedInputStream(assets.open(assetPath));
            // An OutOfMemoryError here is caught and leaves bitmap null. Unlike the byte array,
            // file and content URI decoders, this one makes no retry with a larger sample size.
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            e.toString();
            nolog.a();
        } catch (OutOfMemoryError e) {
            e.toString();
            nolog.a();
        } finally {
            try {
                if(stream != null) {  
                    stream.close();
                }
            } catch (IOException e) {
                e.toString();
                nolog.a();
            }
            stream = null;
        }
        if(bitmap != null) {
            return getScaledBitmap(bitmap, reqWidth, reqHeight);
        } else {
            return bitmap;
        }
    }
    /**
     * Decodes a stream in two passes over a single BufferedInputStream: the mark before the bounds
     * pass and the reset after it rewind to the start, so the same bytes can be decoded in full.
     * The sampled result is returned without getScaledBitmap and with the default config, and the
     * stream is not closed here. A failed reset or an OutOfMemoryError yields null.
     */
    public static Bitmap getBitmapFromInputStream(
            InputStream stream, int reqWidth, int reqHeight) {
        if(stream == null) {
            return null;
        }
        Bitmap bitmap = null;
        // Bitmapの読み取りオプションを作成
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // イメージサイズ読み取り
        try {
            stream = new BufferedInputStream(stream);
            // A read limit of Integer.MAX_VALUE keeps the mark valid however many bytes the bounds
            // pass reads, at the cost of buffering all of them in memory.
            stream.mark(Integer.MAX_VALUE);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.reset();
            // 縮小率計算
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // イメージ読み込み
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch(IOException e) {
            e.toString();
            nolog.a();
        } catch(OutOfMemoryError e) {
            e.toString();
            nolog.a();
        }
        return bitmap;
    }
    /**
     * パスからBitmapをデコードする.<br>
     * 参照宣言されている ファイルパスからBitmapに変換を行う。
     * @param String resourcePath : ファイルの格納ディクトリ
     * @return Bitmap : イメージ
     */
    public static Bitmap getBitmapFromPath(Context context, String resourcePath,
                                           int reqWidth, int reqHeight,
                                           Bitmap.Config inPreferredConfig) {
        if(null == resourcePath || resourcePath.isEmpty()) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if(resourcePath.startsWith("content://")) {
                bitmap = decodeBitmapFromContentResolver(context, resourcePath, reqWidth, reqHeight, inPreferredConfig);
            } else {
                bitmap = decodeBitmapFromFile(resourcePath, reqWidth, reqHeight, inPreferredConfig);
            }
            if(bitmap == null) {
                bitmap = Bitmap.createBitmap(0, 0, inPreferredConfig);
            } else if(bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                // A decoded Bitmap with zero width or height is discarded, so the caller gets
                // null.
                bitmap = null;
            }
        } catch (Exception e) {
            e.toString();
            nolog.a();
        }
        return bitmap;
    }
    /**
     * Bitmapから、同じイメージを持つ新しいBitmapを作成する.<br>
     * @param bitmapDrawable
     * @param targetDensity
     * @param inPreferredConfig
     * @return bitmap(Unscalable)
     */
    public static Bitmap getCopiedBitmap(BitmapDrawable bitmapDrawable, int targetDensity, Bitmap.Config inPreferredConfig) {
        // The copy is made by drawing rather than by copying pixels. A Bitmap of the source's
        // pixel size is created in inPreferredConfig, and the drawable is drawn onto it through a
        // Canvas.
        Bitmap usingBitmap = bitmapDrawable.getBitmap();
        if(usingBitmap == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // 拡大縮小は行わない
            final int bitmapWidth = usingBitmap.getWidth();
            final int bitmapHeight = usingBitmap.getHeight();
            // A source with zero width or height yields null instead of a Bitmap.
            if (bitmapWidth != 0 && bitmapHeight != 0 ) {
                // bitmapを作成
                Bitmap copiedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, inPreferredConfig);
                // bitmapdrawableにlocationを指定
                bitmapDrawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
                // bitmapdrawableからCanvasに描画
                Canvas canvas = new Canvas(copiedBitmap);
                // The setBounds call above changes the caller's drawable, which keeps those bounds
                // after this method returns.
                bitmapDrawable.draw(canvas);
                bitmap = copiedBitmap;
            } else {
                String errMessage = "could not create bitmap(w=" + bitmapWidth + ", h=" + bitmapHeight + ").";
                nolog.a();
            }
        } catch(OutOfMemoryError e) {
            e.toString();
            nolog.a();
        }
        // The result is also null when creating or drawing the copy runs out of memory.
        return bitmap;
    }
    /**
     * サイズの合ったBitmapに向けてBitmapをスケーリングする.<br>
     * Bitmapファイルをスケーリングする際に、同じ縦横比率を維持する
     * @param bitmap : Bitmapファイル
     * @param reqWidth : 指定Width
     * @param reqHeight : 指定Height
     * @return bitmap(Scalable)
     */
    private static Bitmap getScaledBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        if(null == bitmap) {
            return null;
        }
        final float width = bitmap.getWidth();
        final float height = bitmap.getHeight();
        // 拡大縮小が必要な場合のみ処理(指定の2の平方根以上の大きさのため)
        if(width > reqWidth * 1.414f || height > reqHeight * 1.414f) {
            // 縦横の縮小率を計算
            final float widthRatio = reqWidth / width;
            // Taking the smaller ratio makes both sides fit the request while keeping the aspect
            // ratio. For a 1000x800 Bitmap and a 500x500 request, 1000 exceeds 707, the ratios are
            // 0.5 and 0.625, and the result is 500x400.
            final float heightRatio = reqHeight / height;
            try {
                // 適当な縮小率を決める
                float ratio = Math.min(widthRatio, heightRatio);
                // Ratios at or below 0.1 leave the Bitmap unchanged, as does a zero or negative
                // request. For example, 5000x5000 against 400x400 gives 0.08, and no scaling is
                // done.
                if(0.1f < ratio && ratio < 1.0f) {
                    // 縮小率に従って拡大縮小を行う
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                                                                    (int) (width  * ratio),
                                                                    (int) (height * ratio),
                                                                    true);
                    // createScaledBitmap can return the same object when the size is unchanged, so
                    // the source is recycled only when a new Bitmap was made. Callers must not
                    // keep using the Bitmap they passed in.
                    if(!bitmap.equals(scaledBitmap)) {
                        bitmap.recycle();
                        bitmap = scaledBitmap;
                    }
                }
            } catch(OutOfMemoryError e) {
            }
        }
        // An OutOfMemoryError during scaling is swallowed, and the unscaled Bitmap is returned.
        return bitmap;
    }
}
//EOF
