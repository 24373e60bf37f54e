/*
 * Reports the end of an add-to-playlist operation. When the library calls back, it posts a long
 * toast with the item count and playlist name to the main thread. On success it also tells the
 * library lists that playlists changed.
 */
package com.obmelio.ru.musicplayer.playlist;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.AbsLibraryListFragment;

public class AddPlaylistCompletedMessage
        implements IHDLibraryExecuteCallback {

    //--------------------------------------------------
    // private field

    private String mPlaylistName = null;
    private Context mContext = null;

    //--------------------------------------------------
    // public method

    public AddPlaylistCompletedMessage(Context context, String playlistName) {
        mPlaylistName = playlistName;
        mContext = context;
    }

    @Override
    public void callback(boolean result, final int count) {
        // A toast needs a looper thread, so it is posted to the context's main looper whichever
        // thread calls back. The count and name are read when the toast runs.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                String text = mContext.getString(R.string.str_add_playlist_complete_message,
                        count, mPlaylistName);
                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
            }
        });
        if (result) {
            // playlistの変更を通知する
            AbsLibraryListFragment.notifyUpdatedPlaylist(mContext);
        }
    }

}
