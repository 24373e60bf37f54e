/*
 * Reports the end of a playlist copy. On success it posts a long completion toast to the main
 * thread and tells the library lists that playlists changed. On failure nothing is shown.
 */
package com.obmelio.ru.musicplayer.playlist;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.AbsLibraryListFragment;

import unnamed.nolog;

public class CopyPlaylistCompletedMessage
        implements IHDLibraryExecuteCallback {

    private static final String TAG = "CopyPlaylistCompletedMessage";
    private Context mContext = null;

    public CopyPlaylistCompletedMessage(Context context) {
        mContext = context;
    }

    @Override
    public void callback(boolean result, int count) {
        // A failure returns here, so the success check further down is always true when it is
        // reached.
        if (!result) {
            if (nolog.isLoggingEnabled()) {
            }
            return;
        }
        // Posted through the main looper so the toast is shown on that thread whichever thread
        // calls back.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext,
                        mContext.getString(R.string.ONKMessagePlaylistCopyComplete),
                        Toast.LENGTH_LONG).show();
            }
        });

        if (result) {
            // プレイリストの変更を通知する
            AbsLibraryListFragment.notifyUpdatedPlaylist(mContext);
        }
    }
}
