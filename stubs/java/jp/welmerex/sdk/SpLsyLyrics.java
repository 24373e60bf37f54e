// Stand-in for the lyrics SDK's SpLsyLyrics (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

/**
 * Line-synced lyrics: times[i] is the start of lines[i] in milliseconds.
 */
public class SpLsyLyrics extends SpLyrics {
    public int[] times;

    public SpLsyLyrics() {
        type = SpLyricsType.LSY;
    }
}
