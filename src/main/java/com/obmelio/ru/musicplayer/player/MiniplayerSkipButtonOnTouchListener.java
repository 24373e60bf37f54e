/*
 * Lets the skip-button touch handling run only while the player's current queue has items.
 * Otherwise each touch event shows a short empty-playlist toast and is not consumed.
 */
package com.obmelio.ru.musicplayer.player;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;

/**
 * The MiniplayerSkipButtonOnTouchListener인 skip button에 EmptyQueue인 경우에 toast보여주기를 추가한 inherit class.
 */
public class MiniplayerSkipButtonOnTouchListener extends SkipButtonOnTouchListener {
    private Context mContext;
    private IPlaylistPlayer mBinder;
    /**
     * Created on first use and then reused, so repeated touches update one toast instead of
     * stacking new ones.
     */
    private Toast mToast;

    public MiniplayerSkipButtonOnTouchListener(Context context, MusicPlayer player, boolean isForward, IPlaylistPlayer binder) {
        super(context, player, isForward);

        mContext = context;
        mBinder = binder;
    }

    private void showToast() {
        // With no context nothing is shown and mToast stays null, so the next call tries to create
        // it again.
        if (mToast == null) {
            if (mContext != null) {
                mToast = Toast.makeText(mContext, R.string.ONKEmptyPlaylistMessage, Toast.LENGTH_SHORT);
                mToast.show();
            }
        }
        else {
            mToast.setText(R.string.ONKEmptyPlaylistMessage);
            mToast.show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A null binder is handled the same way as an empty queue.
        if (mBinder != null && !mBinder.isCurrentQueueEmpty()) {
            return super.onTouch(v, event);
        }
        else {
            //Toast를 보여주고 skip button의 정상적인 동작을 막기 위해서 false를 return한다.
            showToast();
        }

        return false;
    }
}
