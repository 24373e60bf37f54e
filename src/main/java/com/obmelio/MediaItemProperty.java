/*
 * Integer keys that name properties of a media item, plus four marker annotations for tagging a
 * key by the type of value it holds. Most keys come in small families with adjacent values, such
 * as Id, name, Key and Section for artist, album, genre, composer, title and playlist, while the
 * rest stand alone. Callers pass these numbers to typed getters, as MediaItemUtils does with
 * MimeType and FilePath.
 */
package com.obmelio;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public class MediaItemProperty {

    /**
     * Source retention means the compiler drops these four annotations, so they mark int keys for
     * readers and lint tools only and have no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface INT_KEY_TYPE {
    }


    @Retention(RetentionPolicy.SOURCE)
    public @interface LONG_KEY_TYPE {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface STRING_KEY_TYPE {
    }



    @Retention(RetentionPolicy.SOURCE)
    public @interface RAWDATA_KEY_TYPE {
    }


    /**
     * Artist family: 0x3C to 0x3F, one step apart, in the order Id, name, Key, Section; the album,
     * genre, composer, title and playlist families follow the same order.
     */
    public static final int ArtistId = 0x003C;
    public static final int Artist = 0x003D;
    public static final int ArtistKey = 0x003E;
    public static final int ArtistSection = 0x003F;

    public static final int AlbumId = 0x0046;
    public static final int Album = 0x0047;
    public static final int AlbumKey = 0x0048;
    public static final int AlbumSection = 0x0049;
    public static final int AlbumArtist = 0x008C;
    /**
     * Same value as AlbumArtist, so both names address one property and cannot both appear as case
     * labels in one switch.
     */
    public static final int AlbumArtistName = 0x008C;
    public static final int AlbumArtistKey = 0x0096;
    public static final int AlbumArtistSection = 0x0097;
    public static final int AlbumArtistId = 0x0095;

    public static final int GenreId = 0x0050;
    public static final int Genre = 0x0051;
    public static final int GenreKey = 0x0052;
    public static final int GenreSection = 0x0053;

    public static final int ComposerId = 0x005A;
    public static final int Composer = 0x005B;
    public static final int ComposerKey = 0x005C;
    public static final int ComposerSection = 0x005D;

    public static final int ContentID = 0x0032;
    public static final int ContentTitle = 0x0033;
    public static final int ContentTitleKey = 0x0034;
    public static final int ContentTitleSection = 0x0035;

    public static final int PlaylistID = 0x006E;
    public static final int Playlist = 0x006F;
    public static final int PlaylistKey = 0x0070;
    public static final int PlaylistSection = 0x0071;
    public static final int PlaylistCreateDate = 0x0072;
    /**
     * Shares the value 0x0092 with MediaProviderAlbumArtContentUri below.
     */
    public static final int PlaylistCreateDateInt64 = 0x0092;
    public static final int PlaylistModifiedDate = 0x0073;
    public static final int PlaylistModifiedDateInt64 = 0x0093;
    public static final int PlaylistArtID = 0x008F;
    public static final int PlaylistArtFilePath = 0x0090;
    public static final int PlaylistType = 0x0094;

    public static final int MimeType = 0x0065;
    public static final int MimeTypeKey = 0x0066;
    public static final int MimeTypeSection = 0x0067;
    public static final int FormatID = 0x0064;
    public static final int Duration = 0x0078;
    public static final int Track = 0x007E;
    public static final int FileSize = 0x0089;
    public static final int IsAndroidPlaylist = 0x008B;
    public static final int AlbumArtImageData = 0x008E;
    public static final int Year = 0x007F;
    public static final int CompilationFlag = 0x007B;
    public static final int AlbumArtFilePath = 0x007C;
    public static final int AlbumArtFileSize = 0x007D;

    public static final int NumberOfContents = 0x0079;
    public static final int NumberOfAlbums = 0x007A;

    public static final int SectionIndex = 0x008A;
    public static final int FilePath = 0x0088;
    public static final int PlayOrder = 0x008D;

    public static final int Lyrics = 0x0080;

    public static final int PlaylistContentsID = 0x0082;
    public static final int LibraryType = 0x0083;
    public static final int Alias = 0x0084;
    public static final int Comment = 0x0085;
    public static final int StartTime = 0x0086;
    public static final int StopTime = 0x0087;

    /**
     * These four are values stored under the PlaylistType key, not keys themselves; they form a
     * separate set and do not index properties.
     */
    public static final int PlaylistTypeInternal = 0;
    public static final int PlaylistTypeIOS = 1;
    public static final int PlaylistTypeAndroid = 2;
    public static final int PlaylistTypeExternal = 3;

    public static final int MediaProviderAlbumArtContentUri = 0x0092;
    public static final int MediaProviderAlbumArtFilePath = 0x0091;

}
