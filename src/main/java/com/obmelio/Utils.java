/*
 * Provides static helpers that the rest of the library uses for storage access and for saving
 * cover art. createNativeFile picks a DocumentFile backing for a path: either a plain File or a
 * storage-access tree URI. Callers then work through NativeFileAbstract, typically
 * getOutputStream, then repeated setStream_OMD writes, then streamClose_OMD. Art saving decodes an
 * image, applies EXIF orientation and a width cap through a Matrix or a display-width scale, then
 * compresses the result to a path. Most helpers need ObmelioLibrary.getContext() to return a
 * context.
 */
package com.obmelio;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.provider.DocumentFile;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.nolog;

public class Utils {
	
	private static final String TAG = "Utils";
	
	/**
	 * Encoded album art at or above this many bytes is decoded with inSampleSize 2, which halves
	 * each dimension before display-width scaling.
	 */
	private static final int IN_SAMPLE_SIZE_ENABLED_FILE_SIZE = 1048576; // 1024*1024
	/**
	 * Maximum output width in pixels for playlist art, measured after orientation; it is also the
	 * requested width when choosing the decode sample size.
	 */
	private static final int SAVE_BITMAP_WIDTH = 1080;
	
	/**
	 * Wraps a buffered stream and turns every failure into a printed stack trace plus a false or
	 * silent result. Once closed, the field is null, so later writes return false and later closes
	 * do nothing.
	 */
	public static class NativeOutputStream {
		OutputStream mOutputStream;
		
		NativeOutputStream(OutputStream os) {
			// Bytes reach the underlying stream only when the buffer fills or on close, so a
			// caller that never closes can lose the tail of the data.
			mOutputStream = new BufferedOutputStream(os);
		}
		
		final void close() {
			if(mOutputStream != null) {
				try {
					mOutputStream.close();
					// Cleared only after a successful close; if close throws, the stream stays
					// referenced and a later close tries again.
					mOutputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Returns true only when the whole range was accepted into the buffer; a bad offset or
		 * length, a null array or an I/O error yields false.
		 */
		final boolean write(final byte[] b, int off, int len) {
			if(mOutputStream != null) {
				boolean success = false;
				try {
					mOutputStream.write(b, off, len);
					success = true;
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				return success;
			}
			return false;
		}
	}
	
	/**
	 * Builds a matrix that maps the source bitmap into its upright, optionally scaled, form
	 * anchored at the origin. A scale of 0 means no scaling, matching getScalebyOrientation. Null
	 * is returned only when there is nothing to do. Example ROTATE_90 on 200x100: rotating about
	 * (100,50) moves the bounds to left 50, top -50, right 150, bottom 150, and the translate by
	 * (50 left, 50 down) places the 100x200 result at 0,0.
	 */
	private static Matrix createMatrixbyOrientation(float scale, int width, int height, final int orientation) {
		
		if((scale == 0) &&
			((orientation == ExifInterface.ORIENTATION_UNDEFINED) || 
			(orientation == ExifInterface.ORIENTATION_NORMAL))) {
			return null;
		}
		
		// Integer halves serve as pivot; any pivot error only shifts the image, and the translate
		// below removes that shift.
		int px = width / 2;
		int py = height / 2;
		
		Matrix matrix = new Matrix();
		switch(orientation) {
		case ExifInterface.ORIENTATION_UNDEFINED:
		case ExifInterface.ORIENTATION_NORMAL:
		default:
			break;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.postScale(-1.0f, 1.0f, px, py);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.postRotate(180.0f, px, py);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.postScale(1.0f, -1.0f, px, py);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			// post calls append in order, so this is a 270-degree rotation followed by a vertical
			// flip about the same centre.
			matrix.postRotate(270.0f, px, py);
			matrix.postScale(1.0f, -1.0f, px, py);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate(90.0f, px, py);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.postRotate(90.0f, px, py);
			matrix.postScale(1.0f, -1.0f, px, py);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.postRotate(270.0f, px, py);
			break;
		}
		
		// The oriented image is shifted so that its top-left corner sits at the origin.
		RectF bounds = new RectF(0, 0, width, height);
		matrix.mapRect(bounds);
		matrix.postTranslate(-bounds.left, -bounds.top);
		
		// Scaling last, about the origin, keeps the top-left corner at 0,0 so the result fits the
		// scaled output size computed by the caller.
		if(scale != 0) {
			matrix.postScale(scale, scale);
		}
		
		return matrix;
	}
	
	/**
	 * Prefers the app-specific external files directory. It falls back to the shared external
	 * storage root when there is no context, when that directory is null (storage not available),
	 * or when its path is empty.
	 */
	static String getExternalStorageDirectoryPath() {
		Context context = ObmelioLibrary.getContext();
		if(context != null) {
			File file = context.getExternalFilesDir(null);
			if(file != null) {
				String path = file.getPath();
				if(path != null && !path.isEmpty()) {
					return path;
				}
			}
		}
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	/**
	 * File operations keyed by display name; implementations report failure as null, false or -1
	 * rather than throwing.
	 */
	public static abstract class NativeFileAbstract {
		public abstract NativeFileAbstract createDirectory(String strDisplayName);
		public abstract NativeFileAbstract createFile(String strMimeType, String strDisplayName);
		public abstract boolean delete();
		public abstract boolean exists();
		public abstract NativeFileAbstract findFile(String strDisplayName);
		public abstract String getName();
		public abstract NativeOutputStream getOutputStream();
		public abstract long getSize();
		public abstract String getUri();
		public abstract boolean renameTo(String displayName);
	}

	/**
	 * Any of the three fields may stay null when construction fails, and every method checks
	 * mDocFile first.
	 */
	public static class NativeDocumentFile extends NativeFileAbstract {
		private DocumentFile mDocFile;
		private Context mContext;
		private Uri mUri;
		
		/**
		 * mUri is set only for a non-null file; the context is fetched either way.
		 */
		public NativeDocumentFile(final File file) {
			if(file != null) {
				DocumentFile docFile = DocumentFile.fromFile(file);
				if(docFile != null) {
					mDocFile = docFile;
					mUri = mDocFile.getUri();
				}
			}
			mContext = ObmelioLibrary.getContext();
		}
		
		/**
		 * Used for children returned by findFile, createFile and createDirectory; docFile must be
		 * non-null.
		 */
		private NativeDocumentFile(final DocumentFile docFile) {
			mUri = docFile.getUri();
			mContext = ObmelioLibrary.getContext();
			mDocFile = docFile;
    	}
		
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public NativeDocumentFile(final String stringTreeUri, final String stringChildUri) {
			try {
				Uri uri = null;
				if(stringTreeUri != null) {
					Uri treeUri = Uri.parse(stringTreeUri);
					String str = DocumentsContract.getTreeDocumentId(treeUri) + File.separator + stringChildUri;
					uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, str);
				}
				Context context = ObmelioLibrary.getContext();
				if(context != null && uri != null) {
					try {
						mDocFile = DocumentFile.fromSingleUri(context, uri);
					} catch (IllegalArgumentException e) {
						String message = "NativeDocumentFile(final String stringTreeUri, final String stringChildUri): " + e.getMessage();
						nolog.log();
					}
					mUri = uri;
					mContext = context;
				}
			} catch (IllegalArgumentException e) {
				String message = "NativeDocumentFile: " + e.getMessage();
				nolog.log();
			} catch (Exception e) {
				String message = "NativeDocumentFile: " + e.getMessage();
				nolog.log();
			}
		}
		
		/**
		 * Treats the whole string as a tree URI. mUri is assigned before fromTreeUri, so it can be
		 * set even when that call throws and the other fields stay null.
		 */
		public NativeDocumentFile(final String stringUri) {
			try {
				Context context = ObmelioLibrary.getContext();
				if(context != null && stringUri != null) {
					mUri = Uri.parse(stringUri);
					mDocFile = DocumentFile.fromTreeUri(context, mUri);
					mContext = context;
				}
			} catch (IllegalArgumentException e) {
				String message = "NativeDocumentFile: " + e.getMessage();
				nolog.log();
			} catch (Exception e) {
				String message = "NativeDocumentFile: " + e.getMessage();
				nolog.log();
			}
		}
		
		private final DocumentFile getDocumentFile() {
			return mDocFile;
		}
		
		/**
		 * Returns null both when there is no document and when listing throws, and findFile treats
		 * either as not found.
		 */
		private final DocumentFile[] getListFiles() {
			DocumentFile docFile = getDocumentFile();
			DocumentFile[] dfs = null;
			if(docFile != null) {
				try {
					dfs = docFile.listFiles();
				} catch(Throwable e) {
					// a listing failure is treated as no files
				}
			}
			return dfs;
		}
		
		@Override
		public final NativeFileAbstract createDirectory(String strDisplayName) {
			NativeFileAbstract naf = findFile(strDisplayName);
			if(naf != null) {
				return naf;
			}
			DocumentFile docFile = null;
			try {
				docFile = (mDocFile != null) ? mDocFile.createDirectory(strDisplayName) : null;
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			}
			if (docFile != null) {
				naf = new NativeDocumentFile(docFile);
				return naf;
			}
			return null;
		}
		
		@Override
		public final NativeFileAbstract createFile(String strMimeType, String strDisplayName) {
			NativeFileAbstract naf = findFile(strDisplayName);
			if(naf != null) {
				return naf;
			}
			DocumentFile docFile = null;
			try {
				docFile = (mDocFile != null) ? mDocFile.createFile(strMimeType, strDisplayName) : null;
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			}
			if (docFile != null) {
				naf = new NativeDocumentFile(docFile);
				return naf;
			}
			return null;
		}

		@Override
		public final boolean delete() {
			boolean deleted = false;
			DocumentFile file = getDocumentFile();
			if(file != null) {
				deleted = file.delete();
			}
			return deleted;
		}
		
		@Override
		public final boolean exists() {
			boolean success = false;
			DocumentFile fileObject = getDocumentFile();
			if(fileObject != null) {
				try {
					success = fileObject.exists();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return success;
		}
		
		@Override
		public final NativeFileAbstract findFile(String strDisplayName) {
			if(strDisplayName == null) {
				return null;
			}
			
			DocumentFile[] documentFiles = getListFiles();
			if(documentFiles == null) {
				return null;
			}
			
			DocumentFile searchedFile = null;
			for (DocumentFile file : documentFiles) {
				try {
					String fileName = file.getName();
					if(fileName.equalsIgnoreCase(strDisplayName)) {
						searchedFile = file;
						break;
					}
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			if(searchedFile != null) {
				return new NativeDocumentFile(searchedFile);
			}
			return null;
			
		}
		
		@Override
		public final String getName() {
			DocumentFile fileObject = getDocumentFile();
			if(fileObject != null) {
				return fileObject.getName();
			}
			return null;
		}
		
		@Override
		public final NativeOutputStream getOutputStream() {
			OutputStream os = null;

			DocumentFile file = getDocumentFile();
			if(file != null) {
				try {
					os = mContext.getContentResolver().openOutputStream(file.getUri(), "wa");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}
				return new NativeOutputStream(os);
			}
			return null;
		}
		
		@Override
		public final long getSize() {
			DocumentFile fileObject = getDocumentFile();
			if(fileObject != null) {
				return fileObject.length();
			}
			return -1;
		}
		
		@Override
		public final String getUri() {
			DocumentFile fileObject = getDocumentFile();
			if(fileObject != null) {
				return fileObject.getUri().toString();
			}
			return null;
		}

		@Override
		public final boolean renameTo(String displayName) {
			boolean success = false;
			
			if(displayName == null) {
				return false;
			}
			
			try {
				DocumentFile fileObject = getDocumentFile();
				if(fileObject != null) {
					success = fileObject.renameTo(displayName);
				}
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			}
			
			return success;
		}
	}
	
	static String[] getUnmountedPaths() {
		return StorageDeviceManager.getUnmountedPaths();
	}
	
	/**
	 * A path that is not executable (which includes one that does not exist, such as a content URI
	 * string) is parsed as a tree URI on Lollipop and later. Otherwise, and on every earlier
	 * release, it is wrapped as a plain File.
	 */
	public static NativeFileAbstract createNativeFile(final String pathname) {
		int sdkInt = Build.VERSION.SDK_INT;
		File file = new File(pathname);
		if(!file.canExecute() && sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
			return new NativeDocumentFile(pathname);
		} else {
			return new NativeDocumentFile(file);
		}
	}

	/**
	 * Applies the same executable test to the parent. The child is then appended either to the
	 * tree document id or as a File child.
	 */
	public static NativeFileAbstract createNativeFile(final String pathname, final String childName) {
		int sdkInt = Build.VERSION.SDK_INT;
		if(!new File(pathname).canExecute() && sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
			return new NativeDocumentFile(pathname, childName);
		} else {
			return new NativeDocumentFile(new File(pathname, childName));
		}
	}

	/**
	 * First removes any media store row whose _data column equals the path, then deletes the file
	 * itself if it still exists. Both results are ignored, and a null path, context or resolver
	 * makes this a no-op.
	 */
	static void deleteFile(String path) {
		if(path == null) {
			return;
		}
		String message = "deleteFile=" + path;
		nolog.log();
		Context context = ObmelioLibrary.getContext();
		if(context == null) {
			return;
		}
		ContentResolver cr = context.getContentResolver();
		if(cr == null) {
			return;
		}
		Uri del = MediaStore.Files.getContentUri("external");
		final String where = "_data=?";
		cr.delete(del, where, new String[] { path });
		File deleteFile  = new File(path);
        if(!deleteFile.exists()) {
			return;
        }
        deleteFile.delete();
	}
	
	/**
	 * Doubles the sample size while half of each dimension, divided by it, still meets the
	 * request. Example: 4000x3000 with request 1080 by 0 gives halves 2000 and 1500. At size 1 the
	 * test passes (2000 >= 1080), so it becomes 2. At size 2 it fails (1000 < 1080), so the result
	 * is 2. Dimensions already within the request give 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Produces an upright copy, scaled so its width is at most SAVE_BITMAP_WIDTH. Quarter turns
	 * swap width and height. Example ROTATE_90 on 2000x1500: the scale is 1080/1500 = 0.72, giving
	 * 1080x1440. The input itself is returned when no matrix is needed.
	 */
	private static Bitmap resizeBitmap(final Bitmap bitmap, final int orientation) throws Throwable {
		
		Bitmap newBmp = null;
		
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();
		
		float scale = getScalebyOrientation(SAVE_BITMAP_WIDTH, bmpWidth, bmpHeight, orientation);
		Matrix matrix = createMatrixbyOrientation(scale, bmpWidth, bmpHeight, orientation);

		if(matrix != null) {

			boolean quarterTurn = (orientation == ExifInterface.ORIENTATION_TRANSPOSE) ||
				(orientation == ExifInterface.ORIENTATION_ROTATE_90) ||
				(orientation == ExifInterface.ORIENTATION_TRANSVERSE) ||
				(orientation == ExifInterface.ORIENTATION_ROTATE_270);
			int newWidth = quarterTurn ? bmpHeight : bmpWidth;
			int newHeight = quarterTurn ? bmpWidth : bmpHeight;
			
			if(scale != 0) {
				newWidth = (int) (newWidth * scale);
				newHeight = (int) (newHeight * scale);
			}
			
			// Truncating to int can give 0 for very small images, which createBitmap would reject,
			// so null is returned instead.
			if((newWidth == 0) || (newHeight == 0)) {
				IllegalArgumentException e = new IllegalArgumentException();
				nolog.log();
				return null;
			}
			
			newBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(newBmp);
			
			canvas.drawBitmap(bitmap, matrix, null);

		} else {
			newBmp = bitmap;
		}

		return newBmp;
	}

	/**
	 * Shrinks proportionally to the default display's width when the bitmap is wider, and
	 * otherwise returns the same bitmap. Example: display 1080 and bitmap 2160x1440 give scale 0.5
	 * and a 1080x720 result. A missing context throws here, which saveAlbumArt catches.
	 */
	private static Bitmap resizeBitmap(final Bitmap bitmap) throws Throwable {
		Display display = ((WindowManager)ObmelioLibrary.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();

		Bitmap newBmp = null;
		
		if(bmpWidth > width) {
			float scale = width * 1.0f / bmpWidth;
			
			int newWidth = (int) (bmpWidth * scale);
			int newHeight = (int) (bmpHeight * scale);
			
			if((newWidth == 0) || (newHeight == 0)) {
				IllegalArgumentException e = new IllegalArgumentException();
				nolog.log();
				return null;
			}
			
			newBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(newBmp);

			// A null source rectangle draws the whole bitmap, stretched into the destination
			// rectangle.
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, newWidth, newHeight), null);
		} else {
			newBmp = bitmap;
		}

		return newBmp;
	}

	/**
	 * Returns the factor that brings the dimension that becomes the output width down to outWidth,
	 * or 0 when no scaling is needed. Quarter turns test height because height becomes width.
	 * Example ROTATE_270 on 1500x3000: 3000 > 1080, so 0.36.
	 */
	private static float getScalebyOrientation(final int outWidth, int width, int height, final int orientation) {
		
		switch(orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
		case ExifInterface.ORIENTATION_ROTATE_180:
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
		default:
			if(width > outWidth) {
				return outWidth * 1.0f / width; 
			}
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_TRANSVERSE:
		case ExifInterface.ORIENTATION_ROTATE_270:
			if(height > outWidth) {
				return outWidth * 1.0f / height;
			}
			break;
		}
		
		return 0;
	}

	/**
	 * Reads the URI three times: a bounds-only decode, a sampled decode (the first pass consumes
	 * the stream), and an EXIF read. The output is always JPEG at quality 100, whatever the path's
	 * extension. Returns false on I/O errors, out-of-memory, a failed decode, or a failed write.
	 */
	static boolean savePlaylistArt(final String pathName, final String uriString) {
		
		Uri uri = Uri.parse(uriString);
		
		Context context = ObmelioLibrary.getContext();

		BitmapFactory.Options options = null;
		InputStream is = null;
		Bitmap bitmap = null;
		
		try {
			is = context.getContentResolver().openInputStream(uri);
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			// A requested height of 0 lets only the width limit the sample size.
			options.inSampleSize = Utils.calculateInSampleSize(options, Utils.SAVE_BITMAP_WIDTH, 0);
			is.close();
			is = context.getContentResolver().openInputStream(uri);

			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(is, new Rect(), options);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return false;
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(bitmap == null) {
			return false;
		}
		// Oriented or undefined values decide whether the matrix path runs; a missing or
		// unreadable EXIF counts as undefined.
		int orientation = getOrientationExif(context, uri);
		
		Bitmap newBitmap = null;
		if((orientation == ExifInterface.ORIENTATION_UNDEFINED) || 
		  (orientation == ExifInterface.ORIENTATION_NORMAL)) {
			
			newBitmap = bitmap;
		} else {

			try {
				newBitmap = Utils.resizeBitmap(bitmap, orientation);
			} catch (Throwable t) {
				t.printStackTrace();
				if(!bitmap.equals(null)) {
					bitmap.recycle();
				}
				return false;
			}

			// The decoded source is recycled once resizing produced a different bitmap or null,
			// since it is no longer needed.
			if(!bitmap.equals(newBitmap)) {
				bitmap.recycle();
			}
		}
		if(newBitmap == null) {
			return false;
		}
		FileOutputStream out = null;
		
		try {
			out = new FileOutputStream(pathName);
			newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Recycled in finally, so the bitmap is released whether or not writing succeeded.
			newBitmap.recycle();
		}
		
		return true;
	}

	/**
	 * Decodes raw image bytes, caps the width at the display width, and writes the result to
	 * pathName. PNG is chosen when the text after the last dot contains "png" in any case, for
	 * example "cover.PNG". A path without a dot is checked as a whole, because lastIndexOf gives
	 * -1 and substring(0) returns the full string.
	 */
	static boolean saveAlbumArt(final String pathName, final byte[] imageData) {
		if(pathName == null) {
			return false;
		}
		if(imageData == null) {
			return false;
		}
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			if(imageData.length >= IN_SAMPLE_SIZE_ENABLED_FILE_SIZE) {
				options.inSampleSize = 2;
			} else {
				options.inSampleSize = 1;
			}
			
			final String extractedExt = pathName.substring(pathName.lastIndexOf(".") + 1);
			Bitmap.CompressFormat format = null;
			if(extractedExt.toLowerCase().contains("png")) {
				format = Bitmap.CompressFormat.PNG;
			} else {
				format = Bitmap.CompressFormat.JPEG;
			}

			Bitmap srcBmp = null;
			srcBmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			if(srcBmp == null) {
				throw new NullPointerException("Bitmap object is NULL Pointer.");
			}
			
			final Bitmap dstBitmap = resizeBitmap(srcBmp);
			if(dstBitmap == null) {
				throw new NullPointerException("Resized bitmap object is NULL Pointer.");
			}

			boolean closed = true;
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(pathName);
				dstBitmap.compress(format, 100, out);
			} finally {
				if(out != null) {
					try {
						out.close();
						closed = true;
					} catch(Throwable t) {
						throw t;
					}
				}
			}
			if(closed) {
				return true;
			}
		} catch (Throwable e) {
			String message = "Resize error. Path:" + pathName;
			nolog.log();
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Forwards one chunk; the write result is discarded, so failures are silent. The usual order
	 * is getOutputStream, any number of these calls, then streamClose_OMD.
	 */
	public static void setStream_OMD(NativeOutputStream os, byte[] b, int off, int len) {
		os.write(b, off, len);
	}

	public static void streamClose_OMD(NativeOutputStream os) {
		os.close();
	}

	/**
	 * Every failure, as well as a null URI, yields ORIENTATION_UNDEFINED, which savePlaylistArt
	 * treats as needing no transform.
	 */
	private static final int getOrientationExif(final Context context, final Uri uri) {
		if(uri == null) {
			return ExifInterface.ORIENTATION_UNDEFINED;
		}
		
		InputStream is = null;
		int ori = ExifInterface.ORIENTATION_UNDEFINED;
		try {
			is = context.getContentResolver().openInputStream(uri);
			ExifInterface exif = new ExifInterface(is);
			ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ori;
	}
}
