// Stand-in for the lyrics SDK's SpNetworkError (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

/**
 * The service could not be reached or the answer could not be read (code -1).
 */
public class SpNetworkError {
    public final int code;
    private final String mMessage;

    SpNetworkError(final int code, final String message) {
        this.code = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "SpNetworkError(" + code + "): " + mMessage;
    }
}
