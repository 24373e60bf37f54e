/*
 * Every call looks up the shared Editor by its context handle. A selection is run as a CONTENT_ID
 * query only if it is a chain of "COLUMN = ?" terms. Commit takes both sets under the editor's
 * lock and empties them before writing, so the next commit starts empty.
 */
package com.obmelio.shadows;

import com.obmelio.MediaItemProperty;
import com.obmelio.jp.library.hdlibrary.PlaylistEditor;
import com.obmelio.shadows.ShadowMediaItem.Item;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the native playlist editor of the multi-picker: it gathers the contents picked by
 * selection ("ALBUM_ID = ? AND GENRE_ID = ?" with its arguments) or by file, in picking order, and
 * commit adds them to a playlist.
 */
@Implements(PlaylistEditor.class)
public class ShadowPlaylistEditor {

    /** The editor of one library context. */
    static final class Editor {
        final ShadowHDLibrary.Lib mLib;
        final Set<Long> mIds = new LinkedHashSet<>();
        final Set<String> mPaths = new LinkedHashSet<>();

        Editor(ShadowHDLibrary.Lib lib) {
            mLib = lib;
        }

        synchronized List<Long> select(String selection, String[] args) {
            // Any other selection, or a library with no database, gives no ids: put and remove
            // then return 0, and nativeAreAllMusicContained gives false.
            if (mLib.mDb == null || selection == null
                    || !selection.matches("[A-Z_]+ = \\?( AND [A-Z_]+ = \\?)*")) {
                return new ArrayList<>();
            }
            return mLib.mDb.ids("SELECT CONTENT_ID FROM CONTENTS WHERE " + selection, args);
        }
    }

    private static Editor editor(long context) {
        return Handles.get(context);
    }

    @Implementation
    protected void nativeInit(long context) {
        Editor e = editor(context);
        synchronized (e) {
            e.mIds.clear();
            e.mPaths.clear();
        }
    }

    @Implementation
    protected void nativeRelease(long context) {
        nativeInit(context);
    }

    @Implementation
    protected int nativePut(long context, int srcType, String selection, String order, String[] args) {
        Editor e = editor(context);
        List<Long> ids = e.select(selection, args);
        synchronized (e) {
            e.mIds.addAll(ids);
        }
        return ids.size();
    }

    @Implementation
    protected int nativeRemove(long context, int srcType, String selection, String[] args) {
        Editor e = editor(context);
        List<Long> ids = e.select(selection, args);
        synchronized (e) {
            e.mIds.removeAll(ids);
        }
        return ids.size();
    }

    @Implementation
    protected boolean nativeAreAllMusicContained(long context, String selection, String[] args) {
        Editor e = editor(context);
        List<Long> ids = e.select(selection, args);
        synchronized (e) {
            return !ids.isEmpty() && e.mIds.containsAll(ids);
        }
    }

    @Implementation
    protected int nativePutFilePath(long context, long trackId, String path) {
        Editor e = editor(context);
        synchronized (e) {
            e.mPaths.add(path);
        }
        return 1;
    }

    @Implementation
    protected int nativeRemoveFilePath(long context, long trackId, String path) {
        Editor e = editor(context);
        synchronized (e) {
            e.mPaths.remove(path);
            e.mIds.remove(trackId);
        }
        return 1;
    }

    @Implementation
    protected boolean nativeIsFileChecked(long context, String path) {
        Editor e = editor(context);
        synchronized (e) {
            return e.mPaths.contains(path);
        }
    }

    /** Adds the picked contents, then the picked files, to the playlist; returns how many. */
    @Implementation
    protected int nativeCommit(long context, long playlistId) {
        Editor e = editor(context);
        LibraryDatabase db = e.mLib.mDb;
        if (db == null) return 0;
        List<Item> items = new ArrayList<>();
        synchronized (e) {
            for (Long id : e.mIds) items.add(new Item().set(MediaItemProperty.ContentID, id));
            for (String path : e.mPaths) items.add(new Item().set(MediaItemProperty.FilePath, path));
            e.mIds.clear();
            e.mPaths.clear();
        }
        return db.addItems(playlistId, items);
    }
}
