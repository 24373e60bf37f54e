// Stand-in for the lyrics SDK's SpRestRequest (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

/**
 * The requests the rest client can make, each with its path on the lyrics service.
 */
public enum SpRestRequest {
    LYRICS("/lyrics");

    final String path;

    SpRestRequest(final String path) {
        this.path = path;
    }
}
