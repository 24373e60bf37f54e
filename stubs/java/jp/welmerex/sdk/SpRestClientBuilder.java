// Stand-in for the lyrics SDK's SpRestClientBuilder (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

import android.content.Context;

/**
 * Collects what an SpRestClient needs: the context whose main thread gets the answers, the
 * request kind, and the view that shows the lyrics found.
 */
public class SpRestClientBuilder {
    private Context mContext;
    private SpRestRequest mRequest = SpRestRequest.LYRICS;
    private SpLyricsView mLyricsView;

    public SpRestClientBuilder setContext(final Context context) {
        mContext = context;
        return this;
    }

    public SpRestClientBuilder setRequest(final SpRestRequest request) {
        mRequest = request;
        return this;
    }

    public SpRestClientBuilder setLyricsView(final SpLyricsView lyricsView) {
        mLyricsView = lyricsView;
        return this;
    }

    public SpRestClient create() {
        return new SpRestClient(mContext, mRequest, mLyricsView);
    }
}
