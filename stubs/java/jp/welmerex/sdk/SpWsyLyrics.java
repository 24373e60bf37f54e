// Stand-in for the lyrics SDK's SpWsyLyrics (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

/**
 * Word-synced lyrics: tokens[i] are the timed pieces of line i, times[i] its start in
 * milliseconds, and lines[i] its whole text.
 */
public class SpWsyLyrics extends SpLyrics {

    /**
     * A piece of a line, shown from start to end (milliseconds).
     */
    public static class Token {
        public String token;
        public int start;
        public int end;
    }

    public int[] times;
    public Token[][] tokens;

    public SpWsyLyrics() {
        type = SpLyricsType.WSY;
    }
}
