/*
 * Binds MediaItem properties into list row views for the library screens: songs, albums, artists,
 * album artists, album tracks and their header, playlists, playlist contents, and storage or
 * folder rows. The row methods look up child views by id and mostly skip those the layout lacks.
 * They set text, icons, enabled state and visibility, and most finish by binding the more button
 * and, where the row has one, the checkbox, using the host's answers for that position. The same
 * object is the click listener for those views and for the add-all and delete-all buttons, and it
 * forwards taps to the ILibraryListUtility given at construction. Methods that total a
 * MediaItemList read it under its read lock and release it in finally.
 */
package com.obmelio.ru.musicplayer.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Display;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.MediaItemUtils;
import com.obmelio.StorageDeviceManager;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtManager;
import com.obmelio.ru.musicplayer.app.MimeTypeManager;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import java.io.File;
import java.util.Locale;

/**
 * 画面毎のリストの表示や加工を実装するクラス
 */
public class LibraryListUtility implements View.OnClickListener {
    private static final String TAG = LibraryListUtility.class.getSimpleName();

    /**
     * Host callbacks supplied at construction. This may be null: clicks are then dropped, and the
     * menu-visibility and checked-state queries answer false.
     */
    private final ILibraryListUtility mLibraryListUtilityImpl;

    /**
     * Contract the host screen implements. isMenuVisble and isItemChecked are queried per row
     * position while rows are bound, and the four click callbacks are invoked from onClick when
     * the matching child view is tapped.
     */
    public interface ILibraryListUtility {
        void onMenuClick(View view);

        void onAllDeleteClick(View view);

        void onAllAddClick(View view);

        void onItemChecked(View v, boolean isChecked);

        boolean isMenuVisble(int postion);

        boolean isItemChecked(int postion);
    }

    public interface IOnPopFragmentByFlingListener {
        public void onPopFragmentByFling();
    }

    /**
     * The impl is stored as given with no null check here; the private perform and query helpers
     * guard against null instead.
     */
    public LibraryListUtility(ILibraryListUtility impl) {
        mLibraryListUtilityImpl = impl;
    }

    /**
     * Shows str in the common text view if the layout has one; the layout argument is not read
     * here.
     */
    public final void setCommonListRow(View view, String str, int layout) {
        TextView commonText = view.findViewById(R.id.text_view_common_text);
        if (commonText != null) {
            String displayStr = str;
            commonText.setText(displayStr);
            commonText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the text first, then the more button and checkbox, passing layout on as the position
     * for the host's menu-visibility and checked-state queries.
     */
    public final void setCommonListWithMenuRow(View target, String str, int layout) {
        setCommonListRow(target, str, layout);
        setMenuButtonClickListener(target, isMenuVisble(layout));
        setCheckbox(target, layout);

    }

    private void setArtistName(@NonNull MediaItem item, boolean isAlbum, View target) {
        TextView artistName = target.findViewById(R.id.text_view_artist_name);
        if (artistName != null) {
            /* check album_artist key */
            int artist_key = isAlbum ? 140 : 61;
            if (isAlbum) {
                String album_artist = item.getString(MediaItemProperty.AlbumArtist);
                if (album_artist == null || album_artist.isEmpty()) {
                    artist_key = 61;
                }
            }
            // The chosen key's string goes through Commons.emptyToUnknown with the view's context
            // before display.
            String displayArtistName = Commons.emptyToUnknown(artistName.getContext(), item.getString(artist_key));
            artistName.setText(displayArtistName);
            artistName.setVisibility(View.VISIBLE);
        }
    }

    private void setAlbumTitle(@NonNull MediaItem item, View target) {
        TextView albumTitle = target.findViewById(R.id.text_view_album_title);
        if (albumTitle != null) {
            String displayTitle = Commons.emptyToUnknown(albumTitle.getContext(), item.getString(MediaItemProperty.Album));
            albumTitle.setText(displayTitle);
            albumTitle.setVisibility(View.VISIBLE);
        }
    }

    // アルバムアート-----------------------------------------------------------------------------------
    private void setAlbumArt(@NonNull MediaItem item, View target, int type) {
        // Does nothing when the layout has no art view. The path comes from getAlbumArtFilePath,
        // so the item's own art path wins over the media-provider one. type is passed to
        // AlbumArtManager unchanged: row binders pass 0 and the track-list header passes 1.
        ImageView albumArt = target.findViewById(R.id.image_view_art_work);
        if (albumArt != null) {
            String path = getAlbumArtFilePath(item);
            Drawable drawable = AlbumArtManager.getAlbumArt(target, path, type);
            albumArt.setImageDrawable(drawable);
        }
    }

    /**
     * Returns the AlbumArtFilePath string, or MediaProviderAlbumArtFilePath when that is null or
     * empty; the result can still be null or empty if neither is set.
     */
    public static String getAlbumArtFilePath(MediaItem item) {
        String path = item.getString(MediaItemProperty.AlbumArtFilePath);
        if (path == null || path.isEmpty()) {
            path = item.getString(MediaItemProperty.MediaProviderAlbumArtFilePath);
        }
        return path;
    }

    // ストレージ/フォルダアイコン-----------------------------------------------------------------

    private void setStorageIcon(@NonNull MediaItem item, View target) {
        // Precondition: the layout must contain image_view_folder_icon, because the view is used
        // without a null check. The item's FilePath is what gets matched against volume paths.
        ImageView storageicon = target.findViewById(R.id.image_view_folder_icon);
        String path = item.getString(MediaItemProperty.FilePath);
        int resourceId = getStorageIconResource(target.getContext(), path);
        storageicon.setImageResource(resourceId);
        storageicon.setVisibility(View.VISIBLE);
    }

    public int getStorageIconResource(Context context, String fPath) {
        // Returns 0 when context or fPath is null, before any volume lookup. A volume matches only
        // when fPath equals its path exactly, so a file below a volume root does not match and
        // falls to the internal icon.
        int resId = 0;
        boolean isExternal = false;
        boolean isUsb = false;

        if (context == null || fPath == null) {
            return resId;
        }
        StorageDeviceManager.Volume[] volumes = StorageDeviceManager.getVolumes(context);
        if (volumes != null && fPath != null) {
            for (int i = 0; i < volumes.length; i++) {
                if (fPath.equals(volumes[i].getPath())) {
                    isExternal = volumes[i].isRemovable();
                    isUsb = volumes[i].isUsbHost();
                    break;
                }
            }
        }
        // The FolderList attributes come from the current theme. Each lookup falls back to the
        // given drawable when the theme does not set that attribute, and the TypedArray is
        // recycled once the id is read.
        TypedArray ta = context.obtainStyledAttributes(R.styleable.FolderList);
        // Removable USB-host volumes get the USB icon and other removable volumes the removable
        // icon. Everything else, including the no-match case, gets the internal icon.
        if (isExternal) {
            if (isUsb) {
                resId = ta.getResourceId(R.styleable.FolderList_folderListUsbStorageIcon,
                        R.drawable.seek_bar_thumb);
            } else {
                resId = ta.getResourceId(R.styleable.FolderList_folderListRemovableStorageIcon,
                        R.drawable.seek_bar_thumb);
            }
        } else {
            resId = ta.getResourceId(R.styleable.FolderList_folderListInternalStorageIcon,
                    R.drawable.seek_bar_thumb);
        }
        ta.recycle();
        return resId;
    }

    private void setFolderListIcon(@NonNull MediaItem item, View target) {
        ImageView folderIcon = target.findViewById(R.id.image_view_folder_icon);
        if (folderIcon != null) {
            int resId;
            TypedArray ta = folderIcon.getContext().obtainStyledAttributes(
                    R.styleable.FolderList);
            CheckedTextView checkbox = target.findViewById(android.R.id.checkbox);
            // Folders, playlists and other items each get their own themed icon. The checkbox is
            // hidden for folders and playlists and shown only for other items, so only songs can
            // be checked.
            if (MediaItemUtils.isDirectory(item)) {
                resId = ta.getResourceId(R.styleable.FolderList_folderListFolderIcon,
                        R.drawable.seek_bar_thumb);
                if (checkbox != null) {
                    checkbox.setVisibility(View.GONE);
                }
            } else if (MediaItemUtils.isPlaylist(item)) {
                resId = ta.getResourceId(R.styleable.FolderList_folderListPlaylistIcon,
                        R.drawable.btn_status_play_normal);
                if (checkbox != null) {
                    checkbox.setVisibility(View.GONE);
                }
            } else {
                resId = ta.getResourceId(R.styleable.FolderList_folderListSongIcon,
                        R.drawable.btn_status_play_normal);
                if (checkbox != null) {
                    checkbox.setVisibility(View.VISIBLE);
                }
            }
            folderIcon.setImageResource(resId);
            folderIcon.setVisibility(View.VISIBLE);
            ta.recycle();
        }
    }

    // プレイリストアート-----------------------------------------------------------------------------------

    public ImageView getPlaylistImageView(String first_path, View target, int view_id, int type) {
        // Looks up view_id rather than a fixed id, so callers can target any image view. When
        // AlbumArtManager returns null the view keeps whatever image it already had. The view is
        // returned, possibly null.
        ImageView playlistArt = target.findViewById(view_id);
        if (playlistArt != null) {

            Context context = target.getContext();
            Drawable drawable = AlbumArtManager.getAlbumArtExtension(context, first_path, type);
            if (drawable != null) {
                playlistArt.setImageDrawable(drawable);
            }
        }
        return playlistArt;
    }

    /**
     * Default form: the checkbox is enabled, shows the host's checked state and routes clicks to
     * onClick.
     */
    private void setCheckbox(View target, int position) {
        setCheckbox(target, position, true);

    }

    private void setCheckbox(View target, int position, boolean isEnable) {
        Checkable checkbox = (Checkable) target.findViewById(android.R.id.checkbox);
        if (checkbox != null) {
            // When isEnable is false the box is forced unchecked and its click listener removed,
            // so a disabled row cannot be toggled whatever the host reports. The cast requires the
            // view with android.R.id.checkbox to implement Checkable.
            checkbox.setChecked(isItemChecked(position) && isEnable);
            ((View) checkbox).setOnClickListener(isEnable ? this : null);
        }
    }

    // プレイリスト----------------------------------------------------------------------------------
    private void setPlaylistName(@NonNull MediaItem item, View target) {
        TextView playlistName = target.findViewById(R.id.text_view_playlist_title);
        if (playlistName != null) {
            // The playlist name is shown as stored, without the emptyToUnknown substitution used
            // for other titles.
            playlistName.setText(item.getString(MediaItemProperty.Playlist));
            playlistName.setVisibility(View.VISIBLE);
        }
    }

    private void setModifiedDate(@NonNull MediaItem item, View target) {
        TextView playlistDate = target.findViewById(R.id.text_view_playlist_create_date);
        if (playlistDate != null) {
            // Both this and setCreateDate write into the same create-date view, so whichever runs
            // last decides its content. A null or empty date hides the view instead of showing
            // blank text.
            String date = item.getString(MediaItemProperty.PlaylistModifiedDate);
            if (date == null || date.isEmpty()) {
                playlistDate.setVisibility(View.GONE);
            } else {
                playlistDate.setText(date);
                playlistDate.setVisibility(View.VISIBLE);
            }
        }

    }

    private void setCreateDate(@NonNull MediaItem item, View target) {
        TextView playlistDate = target.findViewById(R.id.text_view_playlist_create_date);
        if (playlistDate != null) {
            // Same rule as setModifiedDate but reads PlaylistCreateDate: an empty value hides the
            // shared view.
            String date = item.getString(MediaItemProperty.PlaylistCreateDate);
            if (date == null || date.isEmpty()) {
                playlistDate.setVisibility(View.GONE);
            } else {
                playlistDate.setText(date);
                playlistDate.setVisibility(View.VISIBLE);
            }
        }

    }

    private void setContentsCount(@NonNull MediaItem item, View target) {
        TextView playlistCount = target.findViewById(R.id.text_view_playlist_song_count);
        if (playlistCount != null) {
            long tracks = item.getLong(MediaItemProperty.NumberOfContents);
            // A count of 0 or less hides the view. One track uses the singular resource and more
            // than one the plural; e.g. 3 gives "3" followed directly by the
            // ONKStringAlbumTracksNumber text, with no separator.
            if (tracks > 0) {
                int resId = R.string.ONKStringAlbumTrackNumber;
                if (tracks > 1) {
                    resId = R.string.ONKStringAlbumTracksNumber;
                }
                playlistCount.setText(tracks + target.getContext().getString(resId));
                playlistCount.setVisibility(View.VISIBLE);
            } else {
                playlistCount.setVisibility(View.GONE);
            }
        }
    }

    // プレイヤーの下部の情報----------------------------------------------------------------------------------
    private void setTrackListBottomInfo(@NonNull MediaItemList items, View target) {
        TextView playtimetext = (TextView) target.findViewById(R.id.text_view_track_num_and_total_duration);
        TextView year = (TextView) target.findViewById(R.id.text_view_release_year);
        // Both the count/duration view and the year view must exist; if either is missing nothing
        // is bound and the list lock is never taken.
        if ((playtimetext == null) || (year == null)) {
            return;
        }

        long tmpDur = 0;
        long tmpYear = 0;
        long numOfTracks = items.getLength();

        String tmpString;
        String countStr = "";
        // The plural resource is the default and only exactly one track switches to singular, so
        // an empty list also uses the plural form.
        int resIdTitle = R.string.ONKStringAlbumTracksNumber;

        /* 再生時間、名称を決める */
        if (numOfTracks == 1) {
            resIdTitle = R.string.ONKStringAlbumTrackNumber;
        }

        countStr = target.getContext().getResources().getString(resIdTitle);
        // Items are read under the list's read lock, which is released in finally even if a getter
        // throws. Null entries are skipped and add nothing to the total.
        items.rdLock();
        try {
            for (int i = 0; i < numOfTracks; i++) {
                MediaItem item = items.get(i);
                if (item != null) {
                    tmpDur = tmpDur + item.getLong(MediaItemProperty.Duration);
                }
            }
            /* get first track item */
            MediaItem item = items.get(0);
            if (item != null) {
                tmpYear = item.getLong(MediaItemProperty.Year);
            }

        } finally {
            items.unlock();
        }
        // e.g. 12 tracks totalling 2,700,000 ms give "12" + the plural count text + "/" +
        // PlayerCommon.changeDurationToTime(2700000).
        tmpString = numOfTracks + countStr + "/"
                + PlayerCommon.changeDurationToTime(tmpDur);
        playtimetext.setText(tmpString);
        playtimetext.setVisibility(View.VISIBLE);

        // A year of zero or less shows as empty text, but the year view is still made visible.
        if (tmpYear <= 0) {
            year.setText(tmpYear <= 0 ? "" : "" + tmpYear);
        } else {
            year.setText(tmpYear + "");
        }
        year.setVisibility(View.VISIBLE);

    }

    // 汎用のリスト-----------------------------------------------------------------------------------

    private void setFormat(@NonNull MediaItem item, View target) {
        String mime = item.getString(MediaItemProperty.MimeType);
        TextView styleView = (TextView) target.findViewById(R.id.text_view_format);
        ImageView mqaView = (ImageView) target.findViewById(R.id.image_view_mqa_icon);

        // MQA content shows only the MQA icon. Any other MIME type shows the text from
        // MimeTypeManager.getFormat and hides the icon; each of the two views is optional.
        if (MimeTypeManager.isMqa(mime)) {
            if (styleView != null) {
                styleView.setVisibility(View.GONE);
            }
            if (mqaView != null) {
                mqaView.setVisibility(View.VISIBLE);
            }
        } else {
            if (styleView != null) {
                String style = MimeTypeManager.getFormat(mime);
                styleView.setText(style);
                styleView.setVisibility(View.VISIBLE);
            }
            if (mqaView != null) {
                mqaView.setVisibility(View.GONE);
            }
        }
    }

    private void setTitle(MediaItem item, View target, int isVisbled, boolean isEnable) {
        // Resolves ContentTitle through Commons.emptyToUnknown, then delegates to the string
        // overload.
        String displayTitle = Commons.emptyToUnknown(target.getContext(), item.getString(MediaItemProperty.ContentTitle));
        setTitle(displayTitle, target, isVisbled, isEnable);
    }

    private void setTitle(String title, View target, int isVisbled, boolean isEnable) {
        TextView titleView = (TextView) target.findViewById(R.id.text_view_title);
        if (titleView != null) {
            // When the requested visibility is anything but VISIBLE the text is cleared too, so a
            // hidden or invisible view holds no title. Enabled state and visibility are applied
            // either way.
            if (isVisbled != View.VISIBLE) {
                title = "";
            }
            titleView.setText(title);
            titleView.setEnabled(isEnable);
            titleView.setVisibility(isVisbled);
        }
    }

    private void setAlbumTitleAndArtistName(@NonNull MediaItem item, View target, int isVisbled, boolean isEnable) {
        TextView artistAndAlbumText = target.findViewById(R.id.text_view_album_title_and_artist_name);
        if (artistAndAlbumText != null) {
            // The text is "album / artist", each part passed through emptyToUnknown; e.g. album
            // "A" and artist "B" give "A / B". End ellipsis keeps the album part visible when the
            // line is too long.
            if (isVisbled == View.VISIBLE) {
                String albumTitle = Commons.emptyToUnknown(artistAndAlbumText.getContext(), item.getString(MediaItemProperty.Album));
                String artistName = Commons.emptyToUnknown(artistAndAlbumText.getContext(), item.getString(MediaItemProperty.Artist));
                artistName = albumTitle + " / " + artistName;
                artistAndAlbumText.setText(artistName);
            } else {
                artistAndAlbumText.setText("");
            }
            artistAndAlbumText.setEnabled(isEnable);
            artistAndAlbumText.setVisibility(isVisbled);
            artistAndAlbumText.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private void setAlias(MediaItem item, View target, int isVisbled, boolean isEnable) {
        TextView artistAndAlbumText = target.findViewById(R.id.text_view_title);
        if (artistAndAlbumText != null) {
            // Writes into the title view. The order is ContentTitle if non-empty, else Alias if
            // non-empty, else the still-empty ContentTitle passed through Commons.emptyToUnknown.
            if (isVisbled == View.VISIBLE) {
                String artistName = item.getString(MediaItemProperty.ContentTitle);
                if (artistName == null || artistName.isEmpty()) {
                    artistName = item.getString(MediaItemProperty.Alias);
                    if (artistName == null || artistName.isEmpty()) {
                        artistName = Commons.emptyToUnknown(artistAndAlbumText.getContext(), item.getString(MediaItemProperty.ContentTitle));
                    }
                }
                artistAndAlbumText.setText(artistName);
            } else {
                artistAndAlbumText.setText("");
            }
            artistAndAlbumText.setEnabled(isEnable);
            artistAndAlbumText.setVisibility(isVisbled);
        }

    }

    private void setTrackNumber(@NonNull MediaItem item, View target) {
        TextView trackNo = target.findViewById(R.id.text_view_track_number);
        if (trackNo != null) {
            String displayTrackNum;
            long track = item.getLong(MediaItemProperty.Track);
            // Only the low 16 bits of Track are kept, so anything stored above them is dropped;
            // e.g. 0x00010005 becomes 5.
            track = track & 0x0000FFFF;
            // Zero shows as "1" and values below 1000 print as they are. Values of 1000 and above
            // print only the last three digits, zero-padded: e.g. 1005 gives "005" and 2012 gives
            // "012".
            if (track == 0) {
                displayTrackNum = "1";
            } else {
                if (track < 1000) {
                    displayTrackNum = String.format(Locale.getDefault(), "%d", track);
                } else {
                    displayTrackNum = String.format(Locale.getDefault(), "%03d", track % 1000);
                }
            }

            trackNo.setText(displayTrackNum);
            trackNo.setVisibility(View.VISIBLE);
        }
    }

    private void setDuration(@NonNull MediaItem item, View target, int isVisbled, boolean isEnable) {
        TextView duration = target.findViewById(R.id.text_view_duration);
        if (duration != null) {
            long msec = item.getLong(MediaItemProperty.Duration);
            // As in setTitle, a non-VISIBLE request clears the text; the duration is read either
            // way but only formatted when visible.
            if (isVisbled == View.VISIBLE) {
                duration.setText(PlayerCommon.changeDurationToTime(msec));
            } else {
                duration.setText("");
            }
            duration.setEnabled(isEnable);
            duration.setVisibility(isVisbled);
        }
    }

    private void setDurationAndArtistName(@NonNull MediaItem item, View target) {
        TextView duration = target.findViewById(R.id.text_view_duration);
        if (duration != null) {
            long msec = item.getLong(MediaItemProperty.Duration);
            String artistName = Commons.emptyToUnknown(duration.getContext(), item.getString(MediaItemProperty.Artist));
            // Used for popup-menu track rows: one view holds changeDurationToTime(msec), a space,
            // then the artist or its emptyToUnknown substitute.
            String dispText = PlayerCommon.changeDurationToTime(msec) + " " + artistName;
            duration.setText(dispText);
            duration.setVisibility(View.VISIBLE);
        }
    }

    // ライブラリ共通-----------------------------------------------------------------------------------
    private void setNumberOfContent(@NonNull MediaItem artist_item, View target) {
        TextView numberOfContent = target.findViewById(R.id.text_view_number_of_content);
        if (numberOfContent != null) {
            long album_nums = artist_item.getLong(MediaItemProperty.NumberOfAlbums);
            long track_nums = artist_item.getLong(MediaItemProperty.NumberOfContents);

            // The album and track counts pick singular or plural strings independently. Only
            // values above 1 are plural, so 0 uses the singular form; e.g. 2 albums and 1 track
            // give "2" + albums text + " / " + "1" + track text.
            int album_res_id = (album_nums > 1) ?
                    R.string.ONKStringAlbumsNumber :
                    R.string.ONKStringAlbumNumber;
            int track_res_id = (track_nums > 1) ?
                    R.string.ONKStringAlbumTracksNumber :
                    R.string.ONKStringAlbumTrackNumber;

            String result = album_nums + target.getContext().getString(album_res_id);
            result += " / ";
            result += track_nums + target.getContext().getString(track_res_id);
            numberOfContent.setText(result);
            numberOfContent.setVisibility(View.VISIBLE);
        }

    }

    // 機器------------------------------------------------------------------------------------------
    private void setStorageName(@NonNull MediaItem item, View target) {
        TextView storageName = target.findViewById(R.id.text_view_starage_name);
        if (storageName != null) {
            // The storage name comes from ContentTitle and is shown without emptyToUnknown
            // substitution.
            String displayStorageName = item.getString(MediaItemProperty.ContentTitle);
            storageName.setText(displayStorageName);
            storageName.setVisibility(View.VISIBLE);
        }
    }

    // 表示--------------------------------------------------------------------------------------------
    private void setViewVisibity(View target, int itemId, int state) {
        // Ids the layout does not contain are skipped without error.
        View item = (View) target.findViewById(itemId);
        if (item != null) {
            item.setVisibility(state);
        }
    }

    public final void setSongListRow(View target, MediaItem item, int position) {
        // A null item returns without touching the row. Otherwise the order is art, title,
        // album/artist line, format, then the menu button and checkbox for this position.
        if (item == null) {
            return;
        }
        setAlbumArt(item, target, 0);
        setTitle(item, target, View.VISIBLE, true);
        setAlbumTitleAndArtistName(item, target, View.VISIBLE, true);
        setFormat(item, target);
        setMenuButtonClickListener(target, isMenuVisble(position));
        setCheckbox(target, position);
    }

    /**
     * Same count and total-duration text as setTrackListBottomInfo, but without the year. Returns
     * before taking the lock when the view is absent.
     */
    public void setPlayListContentInfoRow(@NonNull MediaItemList items, View target) {
        TextView playtimetext = (TextView) target.findViewById(R.id.text_view_track_num_and_total_duration);
        if (playtimetext == null) {
            return;
        }
        long tmpDur = 0;
        long numOfTracks = items.getLength();
        String tmpString;
        String countStr = "";
        int resIdTitle = R.string.ONKStringAlbumTracksNumber;

        /* 再生時間、名称を決める */
        if (numOfTracks == 1) {
            resIdTitle = R.string.ONKStringAlbumTrackNumber;
        }

        countStr = target.getContext().getResources().getString(resIdTitle);

        items.rdLock();
        try {
            for (int i = 0; i < numOfTracks; i++) {
                MediaItem item = items.get(i);
                if (item != null) {
                    tmpDur = tmpDur + item.getLong(MediaItemProperty.Duration);
                }
            }
        } finally {
            items.unlock();
        }
        tmpString = numOfTracks + countStr + "/"
                + PlayerCommon.changeDurationToTime(tmpDur);
        playtimetext.setText(tmpString);
        playtimetext.setVisibility(View.VISIBLE);
    }

    /**
     * Album-artist rows show the name from AlbumArtist, then the album and track counts.
     */
    public final void setAlbumArtistListRow(View target, MediaItem item, int position) {
        if (item == null) {
            return;
        }
        setAlbumArtistName(item, target);
        setNumberOfContent(item, target);
        setMenuButtonClickListener(target, isMenuVisble(position));
        setCheckbox(target, position);
    }

    public final void setAlbumListRow(View target, @Nullable MediaItem item, int position) {
        if (item == null) {
            return;
        }

        setAlbumArt(item, target, 0);
        setAlbumTitle(item, target);
        // Compilations show AlbumArtist alone and hide the artist view when it is empty, rather
        // than showing a placeholder. Other albums go through setArtistName with the album flag,
        // which has its own fallback for an empty AlbumArtist.
        if (item.getBoolean(MediaItemProperty.CompilationFlag)) {
            String artistName = item.getString(MediaItemProperty.AlbumArtist);
            if (artistName == null || artistName.isEmpty()) {
                setViewVisibity(target, R.id.text_view_artist_name, View.GONE);
            } else {
                TextView artistNameTV = target.findViewById(R.id.text_view_artist_name);
                if (artistNameTV != null) {
                    setViewVisibity(target, R.id.text_view_artist_name, View.VISIBLE);
                    artistNameTV.setText(artistName);
                }
            }
        } else {
            setArtistName(item, true, target);
        }
        setMenuButtonClickListener(target, isMenuVisble(position));
        setCheckbox(target, position);
    }

    public final void setArtistListRow(View target, MediaItem item, int position) {
        if (item == null) {
            return;
        }
        // Artist rows use the non-album key of setArtistName plus the same counts as album-artist
        // rows.
        setArtistName(item, false, target);
        setNumberOfContent(item, target);
        setMenuButtonClickListener(target, isMenuVisble(position));
        setCheckbox(target, position);
    }

    private void changeMoreButtonTouchDelegate(final View target, final ImageButton moreImgButton, final boolean isVisbled) {
        // Posting defers the work until after the current binding returns, so the hit rectangle is
        // read later rather than from the button's state during binding.
        target.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                // getHitRect gives the rectangle in the button's parent coordinates, and
                // TouchDelegate reads it in target coordinates. This therefore requires the button
                // to sit directly inside target.
                moreImgButton.getHitRect(rect);
                int padding = (int) target.getResources().
                        getDimension(R.dimen.more_button_touch_delegate_padding_left);
                int width = getScreenWidth(target);
                // When visible, the hit area is widened leftward by the padding dimension and
                // extended right to the screen width; e.g. a hit rect from 900 to 980 with padding
                // 48 and width 1080 becomes 852 to 1080. When hidden, left and right are both 0, a
                // zero-width area that takes no touches.
                if (isVisbled) {
                    rect.left = rect.left - padding;
                    rect.right = width;
                } else {
                    rect.left = 0;
                    rect.right = 0;
                }
                // Each call replaces the target's previous delegate, so only the most recently run
                // posted state remains in effect.
                target.setTouchDelegate(new TouchDelegate(rect, moreImgButton));
            }
        });
    }

    private int getScreenWidth(View v) {

        // Returns the width in pixels of the default display of the view context's window manager.
        Display display = ((WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        return p.x;
    }

    private void setMenuButtonClickListener(View target, boolean isVisble) {
        ImageButton menuButton = target.findViewById(R.id.image_button_more);
        if (menuButton != null) {
            // The listener is attached only while the button is visible and removed otherwise. The
            // touch delegate is rebuilt in both cases so that a hidden button's enlarged area
            // stops catching touches.
            if (isVisble) {
                menuButton.setOnClickListener(this);
                menuButton.setVisibility(View.VISIBLE);
            } else {
                menuButton.setOnClickListener(null);
                menuButton.setVisibility(View.GONE);
            }

            changeMoreButtonTouchDelegate(target, menuButton, isVisble);
        }

    }

    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view's id. This listener is installed on the more button, the
        // add-all and delete-all buttons and the checkbox; any other id falls to default and is
        // ignored.
        switch (v.getId()) {
            case R.id.image_button_more:
                performMenuClick(v);
                break;

            case R.id.image_view_add_delete: {
                performAllDeleteClick(v);
                break;
            }

            case R.id.image_view_add_all: {
                performAllAddClick(v);
                break;
            }

            case android.R.id.checkbox: {
                ((Checkable) v).toggle();
                // Runs after the toggle above, so the host's onItemChecked receives the new
                // checked state.
                performCheckboxClick(v);
                break;
            }
            default:
                break;
        }
    }

    private void performCheckboxClick(View view) {
        if (mLibraryListUtilityImpl != null) {
            // The checked state is read back from the view itself; without a host nothing happens.
            mLibraryListUtilityImpl.onItemChecked(view, ((Checkable) view).isChecked());
        }
    }

    private void performAllAddClick(View view) {
        if (mLibraryListUtilityImpl != null) {
            mLibraryListUtilityImpl.onAllAddClick(view);
        }
    }

    private void performMenuClick(View view) {
        if (mLibraryListUtilityImpl != null) {
            mLibraryListUtilityImpl.onMenuClick(view);
        }
    }

    private void performAllDeleteClick(View view) {
        if (mLibraryListUtilityImpl != null) {
            mLibraryListUtilityImpl.onAllDeleteClick(view);
        }
    }

    /**
     * Without a host this and isItemChecked answer false, so rows show no menu button and no
     * checked boxes.
     */
    private boolean isMenuVisble(int position) {
        if (mLibraryListUtilityImpl != null) {
            return mLibraryListUtilityImpl.isMenuVisble(position);
        }
        return false;
    }

    private boolean isItemChecked(int position) {
        if (mLibraryListUtilityImpl != null) {
            return mLibraryListUtilityImpl.isItemChecked(position);
        }
        return false;
    }

    public final void setTrackListTrackRow(View target, MediaItem item, boolean isPopupMenu, int position) {
        if (item == null) {
            return;
        }

        setTrackNumber(item, target);
        setTitle(item, target, View.VISIBLE, true);
        // isPopupMenu switches the second line from the duration alone to the duration plus artist
        // in one view.
        if (isPopupMenu) {
            setDurationAndArtistName(item, target);
        } else {
            setDuration(item, target, View.VISIBLE, true);
        }
        setFormat(item, target);
        setMenuButtonClickListener(target, isMenuVisble(position));
        setCheckbox(target, position);
    }

    public final void setTrackListAlbumRow(View target, MediaItemList items) {
        if (items == null) {
            return;
        }

        // The first item is read, and the header art, artist and album title are bound, while the
        // read lock is held. The lock is released before setTrackListBottomInfo, which takes it
        // again itself.
        items.rdLock();

        try {
            /* get first track item */
            MediaItem item = items.get(0);
            if (item != null) {
                setAlbumArt(item, target, 1);
                // Compilation albums use the non-album key of setArtistName and other albums the
                // album flag starting from key 140. Art is requested with type 1 here, unlike list
                // rows.
                if (item.getBoolean(MediaItemProperty.CompilationFlag)) {
                    setArtistName(item, false, target);
                } else {
                    setArtistName(item, true, target);
                }
                setAlbumTitle(item, target);
            }
        } finally {
            items.unlock();
        }

        setTrackListBottomInfo(items, target);
    }

    private void setAlbumArtistName(@NonNull MediaItem artist_item, View target) {
        TextView album_artist_name = target.findViewById(R.id.text_view_artist_name);
        if (album_artist_name != null) {
            // Shows AlbumArtist through Commons.emptyToUnknown.
            String string = Commons.emptyToUnknown(
                    album_artist_name.getContext(),
                    artist_item.getString(MediaItemProperty.AlbumArtist)
            );
            album_artist_name.setText(string);
            album_artist_name.setVisibility(View.VISIBLE);
        }

    }

    public final void setStorageListRow(View target, MediaItem item, int position, boolean isRoot) {
        if (item == null) {
            return;
        }
        // Root screens show only the storage icon for the item's path. Child screens choose a
        // folder, playlist or song icon and set the checkbox and bulk buttons by item type. The
        // storage name and menu button are bound in both cases.
        if (isRoot) {
            setStorageIcon(item, target); // Root画面
        } else {
            setFolderListIcon(item, target); // 子画面

            if (MediaItemUtils.isDirectory(item)) {
                // フォルダの場合
                setCheckboxVisibility(target, View.GONE);
                //　全て削除、全て追加ボタン表示
                setAllProcButtonVisibility(target, View.VISIBLE);

            } else if (MediaItemUtils.isPlaylist(item)) {
                // プレイリストの場合
                setCheckboxVisibility(target, View.GONE);
                //　全て削除、全て追加ボタン表示
                setAllProcButtonVisibility(target, View.VISIBLE);
            } else {
                // Only items that are neither folders nor playlists get a visible checkbox bound
                // to the host state and hidden bulk add/delete buttons.
                setCheckboxVisibility(target, View.VISIBLE);
                setCheckbox(target, position);
                //　全て削除、全て追加ボタン非表示
                setAllProcButtonVisibility(target, View.GONE);
            }
        }
        setStorageName(item, target); // ストレージ名
        setMenuButtonClickListener(target, isMenuVisble(position));

    }

    private void setCheckboxVisibility(View target, int visibility) {
        View vw = target.findViewById(android.R.id.checkbox);
        if (vw != null) {
            vw.setVisibility(visibility);
        }
    }

    public void setAllProcButtonVisibility(View target, int visibility) {
        // The visibility applies to the add-all button, the delete-all button and the spacer
        // alike. Click listeners are attached only for VISIBLE, so INVISIBLE or GONE buttons never
        // reach onClick.
        View addAllbutton = target.findViewById(R.id.image_view_add_all);
        if (addAllbutton != null) {
            addAllbutton.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                addAllbutton.setOnClickListener(this);
            } else {
                addAllbutton.setOnClickListener(null);
            }
        }

        View deleteAllbutton = target.findViewById(R.id.image_view_add_delete);
        if (deleteAllbutton != null) {
            deleteAllbutton.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                deleteAllbutton.setOnClickListener(this);
            } else {
                deleteAllbutton.setOnClickListener(null);
            }
        }
        View spaceView = target.findViewById(R.id.space);
        if (spaceView != null) {
            spaceView.setVisibility(visibility);
        }
    }


    public final void setPlaylistContentsListRow(View target, MediaItem item, int position, boolean isEnable) {
        if (item == null) {
            return;
        }
        String path = item.getString(MediaItemProperty.FilePath);
        // Paths matching isVendorFileScheme show the file name as title and the parent path on the
        // second line, with the duration hidden. Other items show the alias-based title, the
        // album/artist line and the duration.
        if (path != null && MediaItemUtils.isVendorFileScheme(path)) {
            // getFilePath strips the scheme prefix before the File is built; e.g. a path ending in
            // "://music/a.flac" gives the name "a.flac" and the parent "music".
            File file = new File(LibraryListUtility.getFilePath(item));
            setTitle(file.getName(), target, View.VISIBLE, isEnable);
            TextView folder = target.findViewById(R.id.text_view_album_title_and_artist_name);
            if (folder != null) {
                folder.setText(file.getParent());
                // Start ellipsis keeps the deepest folder names visible when the parent path is
                // too long.
                folder.setEllipsize(TextUtils.TruncateAt.START);
                folder.setEnabled(isEnable);
                folder.setVisibility(View.VISIBLE);
            }
            setDuration(item, target, View.GONE, isEnable);
        } else {
            setAlias(item, target, View.VISIBLE, isEnable);
            setAlbumTitleAndArtistName(item, target, View.VISIBLE, isEnable);
            setDuration(item, target, View.VISIBLE, isEnable);
        }
        setMenuButtonClickListener(target, isMenuVisble(position));
        setAlbumArt(item, target, 0);
        // isEnable is passed to the checkbox as well, so disabled rows are forced unchecked and
        // cannot be clicked.
        setCheckbox(target, position, isEnable);
    }

    public final void setPlaylistListRow(View target, MediaItem mediaItem, int position) {
        // Playlist rows bind no checkbox; only the name, modified date, count and menu button are
        // set.
        if (mediaItem == null) {
            return;
        }
        setPlaylistName(mediaItem, target); // プレイリスト名
        setModifiedDate(mediaItem, target);    // プレイリスト更新日
        setContentsCount(mediaItem, target);   // プレイリストのコンテンツ数
        setMenuButtonClickListener(target, isMenuVisble(position));
    }

    public static String getFilePath(MediaItem mediaItem) {
        // A null item gives null. A null path, or one that isVendorFileScheme rejects, is returned
        // unchanged.
        if (mediaItem == null) {
            return null;
        }
        String filePath = mediaItem.getString(MediaItemProperty.FilePath);
        if (filePath == null || !MediaItemUtils.isVendorFileScheme(filePath)) {
            return filePath;
        }
        // The part after the first "://" is returned. If the path holds a second "://", only the
        // text between the two is returned. A path with nothing after the separator is returned
        // whole, because split drops the trailing empty part and leaves one element.
        String[] info = filePath.split("://");
        if (info != null && 1 < info.length) {
            return info[1];
        }
        return filePath;
    }

}
