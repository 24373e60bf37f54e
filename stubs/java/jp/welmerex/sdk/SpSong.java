// Stand-in for the lyrics SDK's SpSong (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

/**
 * A song found by the lyrics service: its lyrics id and its lyrics.
 */
public class SpSong {
    private final String mLyricsId;
    private final SpLyrics mLyrics;

    SpSong(final String lyricsId, final SpLyrics lyrics) {
        mLyricsId = lyricsId;
        mLyrics = lyrics;
    }

    public String getLyricsId() {
        return mLyricsId;
    }

    public SpLyrics getLyrics() {
        return mLyrics;
    }
}
