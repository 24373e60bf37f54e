/*
 * Debug activity that drives the player library through a view tree built in code. It has a row of
 * transport buttons, a row of tools (memory popup, library load, database init and sync) and a
 * list for browsing storage. Every user action first calls initObmelioLibrary, which starts the
 * library and registers a player callback; that callback updates the play button and posts a
 * now-playing notification. Browsing goes through loadList, which asks HDLibrary for a directory
 * and fills the adapter in updateList. Tapping a file plays the shown directory from that item.
 * Long-pressing an entry plays everything the library returns for that path.
 */
package com.obmelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import unnamed.nolog;

public class ObmelioLibraryTest extends Activity {

    private static final String TAG = "ObmelioLibraryTest";

    /**
     * Null until initObmelioLibrary runs; onDestroy and the guard in initObmelioLibrary both use
     * this to tell whether the callback was registered.
     */
    private MusicPlayer mPlayer = null;
    private IMusicPlayerCallback mPlayerCallback = null;
    private ListView mList = null;
    private Button mPlayAndPauseButton = null;
    private ArrayAdapter<String> mAdapter = null;
    /**
     * The list behind the adapter; click handlers map an adapter position straight to an index
     * here, so the two must stay aligned.
     */
    private MediaItemList mCurrentList;
    /**
     * Set only when a real path is listed, never cleared, so Back from the storage roots lists the
     * roots again.
     */
    private File mCurrentPath;
    private PopupWindow mPopupWindow;


    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called here, so Back only moves up the directory tree and
        // never finishes the activity.
        if (mCurrentPath == null) {
            return;
        }
        // At a top-level entry getParent returns null, and loadList(null) then shows the storage
        // roots.
        loadList(mCurrentPath.getParent());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout base = new LinearLayout(this);
        base.setOrientation(LinearLayout.VERTICAL);
        setContentView(base);

        LinearLayout panel = new LinearLayout(this);
        panel.setGravity(Gravity.CENTER);
        panel.addView(makeSkipPrevButton());
        mPlayAndPauseButton = makePlayOrPauseButton();
        panel.addView(mPlayAndPauseButton);
        panel.addView(makeSkipNextButton());
        base.addView(panel);

        LinearLayout panel2 = new LinearLayout(this);
        panel2.setGravity(Gravity.CENTER);
        panel2.addView(makeMemInfoButton());
        panel2.addView(makeLoadLibraryButton());
        panel2.addView(makeDBButton());
        base.addView(panel2);

        mList = new ListView(this);
        mAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);
        mList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The library is started first because the handlers below use the shared HDLibrary
                // and MusicPlayer.
                initObmelioLibrary();

                MediaItemList currentList = mCurrentList;
                if (currentList == null) {
                    nolog.log();
                    return;
                }

                // Directories are opened in place, while any other item starts playback of the
                // whole shown list from the tapped position.
                if (MediaItemUtils.isDirectory(currentList.get(position))) {
                    // Directory selection.
                    loadList(getDirectoryPath(mCurrentList, position));
                } else {
                    // Content selection.
                    playCurrentDirectory(currentList, position);
                }
            }
        });
        mList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                MediaItemList currentList = mCurrentList;
                if (currentList == null) {
                    nolog.log();
                    return true;
                }

                playAllSubDirectories(currentList, position);

                return true;
            }

        });
        mList.setAdapter(mAdapter);

        base.addView(mList);
    }

    @SuppressLint("DefaultLocale")
    private String getMemoryInfoText() {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Only this process's pid is passed, so the result has exactly one entry.
        android.os.Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
        // All values are in kilobytes.
        String ret = String.format(" dalvikPss: %dkB\n nativePss:%dkB\n otherPss:%dkB\n\nTotalPrivate:%dkB\nTotalPss:%dkB\nTotalShared:%dkB\n",
                mi[0].dalvikPss, mi[0].nativePss, mi[0].otherPss,
                mi[0].getTotalPrivateDirty(), mi[0].getTotalPss(),
                mi[0].getTotalSharedDirty());
        return ret;
    }

    @Override
    protected void onDestroy() {
        // The shared player outlives this activity, so the callback that points at it is removed.
        if (mPlayer != null) {
            mPlayer.removeCallback(mPlayerCallback);
        }
        super.onDestroy();
    }

    /**
     * The mPlayer guard keeps the callback and remote control from being registered twice.
     * initialize returns at once when the Application has already run it. If it throws, nothing is
     * registered and the next action tries again.
     */
    private void initObmelioLibrary() {
        if (mPlayer != null) {
            return;
        }

        ObmelioLibrary.initialize(this);
        mPlayer = MusicPlayer.getSharedPlayer();

        mPlayerCallback = new IMusicPlayerCallback() {
            MusicPlayer player = mPlayer;
            ObmelioLibraryTest mParent = ObmelioLibraryTest.this;

            @Override
            public void callback(MusicPlayer sender, int what) {
                // Event 0 refreshes the play button and event 1 reacts to a new track. Both post
                // to the UI thread because views may only be changed there.
                switch (what) {
                case 0:
                    mParent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A state of 1 shows the pause label; any other state shows the play
                            // triangle.
                            if (player.getPlaybackState() != 1) {
                                mPlayAndPauseButton.setText("\u25b7");
                            } else {
                                mPlayAndPauseButton.setText("||");
                            }
                        }
                    });
                    break;
                case 1:
                    mParent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AudioTrackInfo info = player.getLatestAudioTrackInfo();
                            if (info == null) {
                                return;
                            }

                            String path = info.getItem().getString(MediaItemProperty.FilePath);
                            String pathMessage = "FilePath=" + path;
                            nolog.log();
                            // Only paths with the vendor file scheme get a notification; other
                            // tracks leave the previous one in place.
                            if (!MediaItemUtils.isVendorFileScheme(path)) {
                                return;
                            }
                            // A fresh MediaItem is built from the path to read its title, album,
                            // artist and artwork.
                            MediaItem item = MediaItem.createMediaItemFromPath(path);

                            String title = item.getString(MediaItemProperty.ContentTitle);
                            String album = item.getString(MediaItemProperty.Album);
                            String artist = item.getString(MediaItemProperty.Artist);
                            byte[] image = item.getImageData(MediaItemProperty.AlbumArtImageData);
                            Notification.Builder builder = new Notification.Builder(getApplicationContext());
                            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                            builder.setContentTitle(title)
                                   .setContentText(artist + "/" + album);
                            int android_ic_maps = android.R.drawable.ic_media_play; // dummy icon.
                            builder.setSmallIcon(android_ic_maps);
                            // Artwork is decoded only when bytes are present; an empty array
                            // leaves the notification without a large icon.
                            if (image.length > 0) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                                builder.setLargeIcon(bitmap);
                            }
                            Notification n = builder.build();
                            int NOTIFICATION_ID_1 = 1; // dummy id
                            // The id is fixed, so each new track replaces the previous
                            // notification instead of adding another.
                            manager.notify(NOTIFICATION_ID_1, n);
                        }
                    });
                    break;
                }
            }
        };
        mPlayer.addCallback(mPlayerCallback);

        mPlayer.setupRemoteControl(this);
    }

    private Button makePlayOrPauseButton() {
        Button btn = new Button(this);
        btn.setText("\u25b7");
        btn.setWidth(100);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initObmelioLibrary();
                mPlayer.playToggle();
            }
        });

        return btn;
    }

    private Button makeSkipPrevButton() {
        Button btn = new Button(this);
        btn.setText("<<");
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initObmelioLibrary();
                mPlayer.skipToPrevious();
            }
        });

        return btn;
    }

    private Button makeSkipNextButton() {
        Button btn = new Button(this);
        btn.setText(">>");
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initObmelioLibrary();
                mPlayer.skipToNext();
            }
        });

        return btn;
    }

    private Button makeLoadLibraryButton() {
        Button btn = new Button(this);
        btn.setText("Load Library");
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                initObmelioLibrary();
            }
        });

        return btn;
    }

    private Button makeDBButton() {
        final Button btn = new Button(this);
        btn.setText("DB Init & Sync");
        // One task queue is created per button, so every click pushes onto the same queue.
        final AsyncTasks tasks = new AsyncTasks();
        final IHDLibraryExecuteCallback mTask_sync = new IHDLibraryExecuteCallback() {
            @Override
            public void callback(boolean result, int changes) {
                String syncMessage = "synchronizeContentsAsync callback(isSuccess=" + result + ", changes=" + changes;
                nolog.log();
            }
        };
        // Runs once the database is ready and starts a scan of the public Music folder; both
        // results are only logged.
        final IHDLibraryInitializeCallback mTask1 = new IHDLibraryInitializeCallback() {

            @Override
            public void callback(int result, boolean upgraded, int changes) {
                String initMessage = "bbbb initializeDatabaseAsync callback(error=" + result + ", upgraded=" + upgraded + ", changes" + changes;
                nolog.log();

                nolog.log();
                String dirPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC).getAbsolutePath();
                String dirMessage = "dirPath=" + dirPath;
                nolog.log();
                HDLibrary.getSharedLibrary().synchronizeContentsAsync(new String[] {
                        dirPath
                }, true, new IHDLibraryExecuteCallback() {
                    @Override
                    public void callback(boolean result, int changes) {
                    }
                });
            }
        };

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initObmelioLibrary();

                HDLibrary library = HDLibrary.getSharedLibrary();
                // The database lives in the app's external files directory; the returned task is
                // queued so the thread below can wait for it.
                tasks.push(library.initializeDatabaseAsync(getExternalFilesDir(null).getPath(), mTask1));
                // waitForLast blocks, so it runs on a separate thread and the list refresh is
                // posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        tasks.waitForLast();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Lists the first entry of the current list; before any browsing
                                // mCurrentList is null, the path is null, and the storage roots
                                // are shown.
                                loadList(getDirectoryPath(mCurrentList, 0));
                            }
                        });
                    }
                }).start();

                nolog.log();
            }
        });

        return btn;
    }

    private Button makeMemInfoButton() {
        final Button btn = new Button(this);
        btn.setText("Get MemInfo");
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow = new PopupWindow(ObmelioLibraryTest.this);

                LinearLayout layout = new LinearLayout(ObmelioLibraryTest.this);
                layout.setOrientation(LinearLayout.VERTICAL);

                TextView memText = new TextView(ObmelioLibraryTest.this);
                memText.setText(getMemoryInfoText());
                layout.addView(memText);

                mPopupWindow.setContentView(layout);
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.setFocusable(true);

                // Converts 300 dp to pixels for this screen, e.g. 600 px at a density of 2.0.
                float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                        getResources().getDisplayMetrics());

                mPopupWindow.setWindowLayoutMode((int)width, ViewGroup.LayoutParams.WRAP_CONTENT);
                mPopupWindow.setWidth((int)width);
                mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                // The popup is centred on the window holding the button; with outside touch
                // enabled, a tap elsewhere dismisses it.
                mPopupWindow.showAtLocation(btn, Gravity.CENTER, 0, 0);
            }
        });

        return btn;
    }

    /**
     * Lists a path asynchronously, or the storage roots when path is null. Both cases end in the
     * same callback, which hands a non-null list to updateList on the UI thread.
     */
    private void loadList(String path) {
        final HDLibrary library = HDLibrary.getSharedLibrary();

        final IHDLibraryCallback mTask = new IHDLibraryCallback() {
            @Override
            public void callback(int result, final MediaItemList list) {
                String sizeMessage = "getAlbumsAsync callback(list size = " + (list != null ? list.getLength() : 0) + ")";
                nolog.log();

                String playerMessage = "mPlayer : " + mPlayer;
                nolog.log();

                if (list != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateList(list);
                        }
                    });
                }
            }
        };

        if (path == null) {
            // The roots are fetched synchronously and passed straight to the callback;
            // mCurrentPath is left as it was.
            mTask.callback(0, MediaItemListUtils.getStorageItems());
        } else {
            // The path is recorded before the async read, so Back works from it even if the read
            // returns nothing.
            mCurrentPath = new File(path);
            library.readDirectoryAsync(path, 2, mTask);
        }
    }

    private void updateList(MediaItemList list) {
        int length = list.getLength();
        ArrayAdapter<String> adapter = mAdapter;

        // The adapter is rebuilt from scratch; each entry gets its position from its index in the
        // list.
        adapter.clear();
        for (int i = 0; i < length; ++i) {
            MediaItem item = list.get(i);
            if (item == null) {
                // A null item still adds an empty row so that later rows keep their indices.
                adapter.add("");
                continue;
            }
            String title = item.getString(MediaItemProperty.ContentTitle);
            String titleMessage = "title=" + title;
            nolog.log();
            adapter.add(title);
        }

        // Stored only after the adapter is filled, so clicks resolve against the list that is
        // shown.
        mCurrentList = list;
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the FilePath of the item at index, or null when the list or that item is null.
     */
    private static String getDirectoryPath(MediaItemList list, int index) {
        if (list == null) {
            return null;
        }

        String path = null;
        MediaItem item = list.get(index);
        if (item != null) {
            path = item.getString(MediaItemProperty.FilePath);
        }

        return path;
    }

    private void playCurrentDirectory(MediaItemList list, int startIndex) {
        if (list == null) {
            return;
        }

        MusicPlayer player = MusicPlayer.getSharedPlayer();
        // Queues the whole list and starts from the tapped item, e.g. tapping row 3 plays item 3
        // and then the rest of the list.
        player.setPlaylistEx(list, startIndex, 1);
        player.play();
    }

    private void playAllSubDirectories(MediaItemList list, int index) {
        if (list == null) {
            return;
        }

        String path = getDirectoryPath(list, index);
        if (path == null) {
            return;
        }

        // The callback's list parameter shadows the outer one, so playback uses what the library
        // returned and always starts at its first item.
        HDLibrary.getSharedLibrary().readDirectoryAsync(path,
                1, new IHDLibraryCallback() {
                    @Override
                    public void callback(int result, MediaItemList list) {
                        MusicPlayer player = MusicPlayer.getSharedPlayer();
                        player.setPlaylist(list, 0);
                        player.play();
                    }
                });
    }

}
