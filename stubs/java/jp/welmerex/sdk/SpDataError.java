// Stand-in for the lyrics SDK's SpDataError (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

/**
 * The service's answer could not be used: a 4xx status (code) or an unreadable body (code -1).
 */
public class SpDataError {
    public final int code;
    private final String mMessage;

    SpDataError(final int code, final String message) {
        this.code = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "SpDataError(" + code + "): " + mMessage;
    }
}
