// Stand-in for the lyrics SDK's SpServerError (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

/**
 * The service failed: a status other than 2xx and 4xx (code).
 */
public class SpServerError {
    public final int code;
    private final String mMessage;

    SpServerError(final int code, final String message) {
        this.code = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "SpServerError(" + code + "): " + mMessage;
    }
}
