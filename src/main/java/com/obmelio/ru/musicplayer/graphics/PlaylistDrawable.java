/*
 * Loads a playlist's picture off the UI thread into a PlaylistImageContainer, while a placeholder
 * bitmap drawable holds a weak link to the loading task. WorkerTask picks its path from the item's
 * PlaylistArtFilePath. A non-empty path loads that file. Otherwise it stacks the album art of the
 * playlist's contents and falls back to one shared default image. A finished drawable is added to
 * PlaylistDrawableCache under the playlist ID. The result is applied only if the container still
 * shows the placeholder tied to this same task, so a container that has started a newer load keeps
 * that newer load's placeholder.
 */
package com.obmelio.ru.musicplayer.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;

import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtManager;
import com.obmelio.ru.musicplayer.util.PlaylistDrawableCache;
import com.obmelio.ru.musicplayer.view.PlaylistImageContainer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.nolog;

public class PlaylistDrawable extends BitmapDrawable{
    private final WeakReference<WorkerTask> mWorkerTaskReference;
    /**
     * Alpha step per stacked artwork layer: layer i gets a black mask of alpha i * 64, so the
     * first item is unshaded, the second gets 64 and the third 128.
     */
    private static final int ARTWORK_MASK_ALPHA = 64;

    private static final String TAG = PlaylistDrawable.class.getSimpleName();
    /**
     * Decoded on the first fallback and then shared by every task, so the default bitmap is not
     * decoded again for each playlist.
     */
    private static Drawable sDefaultPlaylistDrawable = null;

    public PlaylistDrawable(Resources res, Bitmap bitmap, WorkerTask workerTask) {
        super(res, bitmap);
        // Weak so the drawable shown in the container does not keep a finished or abandoned task
        // alive; getWorkerTask() returns null once the task has been collected.
        mWorkerTaskReference = new WeakReference<WorkerTask>(workerTask);
    }

    /**
     * Returns the task behind the container's current placeholder, or null when the container is
     * null, shows some other kind of drawable, or its task was collected.
     */
    static WorkerTask getWorkerTask(PlaylistImageContainer imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getImageDrawable();
            if (drawable instanceof PlaylistDrawable) {
                final PlaylistDrawable downloadedDrawable = (PlaylistDrawable)drawable;
                return downloadedDrawable.getWorkerTask();
            }
        }
        return null;
    }

    public WorkerTask getWorkerTask() {
        return mWorkerTaskReference.get();
    }

    /**
     * mData and mType record which playlist was loaded and which path was taken. doInBackground
     * sets them, so equalsTask can tell whether a new request matches this one.
     */
    public static class WorkerTask extends AsyncTask<MediaItem, Void, Drawable> {
        private final WeakReference<PlaylistImageContainer> mContainerReference;
        private long mData = 0;
        private int mType = 0;
        private static final int PLAYLIST_IMAGE_TASK_TYPE = 0;
        private static final int ART_WORK_IMAGE_TASK_TYPE = 1;

        public WorkerTask(PlaylistImageContainer container) {
            mContainerReference = new WeakReference<PlaylistImageContainer>(container);
        }

        /**
         * Prefers AlbumArtFilePath and falls back to MediaProviderAlbumArtFilePath only when the
         * first is null or empty; the fallback value may itself be null.
         */
        private String getAlbumArtFilePath(MediaItem item) {
            String path = item.getString(MediaItemProperty.AlbumArtFilePath);
            if ((path!=null) && !path.isEmpty()) {
                String message = "dbFilePath = " + path;
                nolog.log();
                return path;
            }
            path = item.getString(MediaItemProperty.MediaProviderAlbumArtFilePath);
            String message = "providerFilePath = " + path;
            nolog.log();
            return path;
        }

        /**
         * Mirrors the path choice in doInBackground so that equalsTask compares like with like; a
         * null item counts as the artwork type.
         */
        private int getTaskType(MediaItem item) {
            if (item == null) {
                return ART_WORK_IMAGE_TASK_TYPE;
            }
            final String playlistArt = item.getString(MediaItemProperty.PlaylistArtFilePath);
            if ((playlistArt != null) && !playlistArt.isEmpty()) {
                return PLAYLIST_IMAGE_TASK_TYPE;
            } else {
                return ART_WORK_IMAGE_TASK_TYPE;
            }
        }

        private Drawable createArtWorkDrawables(final long playlistId, final Context context) {
            if (context == null) {
                nolog.log();
                return null;
            }
            // Filled from the library callback and read only after waitForCompletion() returns, so
            // the result is built from every item the callback added.
            final List<Drawable> albumArtDrawables = new ArrayList<Drawable>();

            HDLibrary.getSharedLibrary().getPlaylistContentsArtWork(playlistId, 4, new IHDLibraryCallback() {
                @Override public void callback(int result, MediaItemList mediaItemList) {
                    int itemCount = mediaItemList.getLength();
                    for (int i = 0; i < itemCount; i++) {
                        MediaItem mediaItem = mediaItemList.get(i);
                        if (mediaItem != null) {
                            String filePath = getAlbumArtFilePath(mediaItem);
                            Drawable albumArtDrawable = AlbumArtManager.getAlbumArtExtension(context,
                                    filePath, 5);
                            Drawable maskDrawable = new ColorDrawable(Color.argb(i * ARTWORK_MASK_ALPHA, 0, 0, 0));
                            albumArtDrawables.add(new LayerDrawable(new Drawable[]{albumArtDrawable, maskDrawable}));
                        }
                    }
                }
            }).waitForCompletion();

            if (albumArtDrawables.isEmpty()) {
                return null;
            }
            // LayerDrawable draws later layers on top, so the last item with artwork ends up
            // uppermost. An empty list returns null so that the caller falls back to the default
            // image.
            return new LayerDrawable(albumArtDrawables.toArray(new Drawable[0]));
        }

        /**
         * Once the default exists it is returned even for a null context; before that, a null
         * context yields null and nothing is cached.
         */
        private synchronized Drawable createDefaultPlaylistDrawable(Context context) {
            if (sDefaultPlaylistDrawable!=null) {
                return sDefaultPlaylistDrawable;
            }
            if (context == null){
                nolog.log();
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.playlist_default_image);
            sDefaultPlaylistDrawable = new BitmapDrawable(context.getResources(), bitmap);
            return sDefaultPlaylistDrawable;
        }

        private Drawable createPlaylistDrawable(final String playlistArt, final Context context) {
            if (context == null) {
                nolog.log();
                return null;
            }
            File file = new File(playlistArt);
            // A missing file yields null, and unlike the artwork path there is no fallback to the
            // default image, so the placeholder stays in view.
            if (!file.exists()) {
                return null;
            }
            return AlbumArtManager
                    .getAlbumArtExtension(context, playlistArt, 5);
        }

        @Override
        protected Drawable doInBackground(MediaItem... mediaItems) {
            // Only the first item is used, and it must be non-null because its PlaylistID is read
            // before any check.
            final MediaItem mediaItem = mediaItems[0];
            mData = mediaItem.getLong(MediaItemProperty.PlaylistID);
            String playlistArtPath = mediaItem.getString(MediaItemProperty.PlaylistArtFilePath);

            Drawable ret = null;

            final PlaylistImageContainer playlistImageContainer = mContainerReference.get();
            // If the container was collected, ret stays null and nothing is loaded for a view that
            // no longer exists.
            if (playlistImageContainer != null) {
                if ((playlistArtPath != null) && !playlistArtPath.isEmpty()) {
                    mType = PLAYLIST_IMAGE_TASK_TYPE;
                    ret = createPlaylistDrawable(playlistArtPath,
                            playlistImageContainer.getContext());
                }
                else {
                    mType = ART_WORK_IMAGE_TASK_TYPE;
                    ret = createArtWorkDrawables(mData, playlistImageContainer.getContext());
                    if (ret == null) {
                        ret = createDefaultPlaylistDrawable(playlistImageContainer.getContext());
                    }
                }
            }
            if (ret!=null) {
                PlaylistDrawableCache.addDrawableToMemoryCache(mData, ret);
            } else {
                // Clearing mData means a failed task can only match later requests for playlist ID
                // 0 in equalsTask.
                mData = 0;
            }
            return ret;
        }

        /**
         * True when the item has the same playlist ID and would take the same path as this load. A
         * null item never matches.
         */
        public boolean equalsTask(final MediaItem mediaItem) {
            if (mediaItem == null) {
                return false;
            }

            long id = mediaItem.getLong(MediaItemProperty.PlaylistID);
            if (mData != id) {
                return false;
            }
            int type = getTaskType(mediaItem);
            return mType == type;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // Discards the result of a cancelled task so it is neither applied nor shown.
            if (isCancelled()) {
                nolog.log();
                drawable = null;
            }

            if (mContainerReference != null && drawable != null) {
                final PlaylistImageContainer songImageContainer = mContainerReference.get();
                final WorkerTask bitmapWorkerTask = getWorkerTask(songImageContainer);
                // Applies the image only if the container's current placeholder still points at
                // this task. A container reused for another playlist keeps its newer placeholder.
                if (this == bitmapWorkerTask && songImageContainer != null) {
                    songImageContainer.setImageDrawable(drawable);
                }
            }
        }
    }
}
