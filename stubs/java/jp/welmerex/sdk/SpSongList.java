// Stand-in for the lyrics SDK's SpSongList (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

import java.util.ArrayList;

/**
 * The songs of one answer of the lyrics service, best match first.
 */
public class SpSongList extends ArrayList<SpSong> {
}
