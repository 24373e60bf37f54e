// Stand-in for the lyrics SDK's SpLyricsType (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

/**
 * Kind of lyrics, in rising order of timing detail: plain text, line-synced, word-synced.
 * The service names them by code 1, 2 and 3.
 */
public enum SpLyricsType {
    TXT,
    LSY,
    WSY;

    /**
     * The type for a service code (1 TXT, 2 LSY, 3 WSY), or null for any other code.
     */
    static SpLyricsType fromCode(final int code) {
        final SpLyricsType[] types = values();
        return (code >= 1 && code <= types.length) ? types[code - 1] : null;
    }
}
