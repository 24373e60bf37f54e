// Stand-in for the lyrics SDK's SpLyrics (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

/**
 * Lyrics as plain text lines (TXT), and the base of the timed kinds.
 */
public class SpLyrics {
    public SpLyricsType type;

    /**
     * One entry per line of the lyrics.
     */
    public String[] lines;

    public SpLyrics() {
        type = SpLyricsType.TXT;
    }
}
