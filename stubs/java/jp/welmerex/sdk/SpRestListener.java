// Stand-in for the lyrics SDK's SpRestListener (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

/**
 * Answer of one SpRestClient.execute, called on the main thread. Exactly one method is called
 * per request.
 */
public interface SpRestListener {
    /**
     * @param object the SpSongList found (maybe empty)
     */
    void onCompleted(Object object);

    void onDataError(SpDataError error);

    void onNetworkError(SpNetworkError error);

    void onServerError(SpServerError error);

    void onCancelled();
}
