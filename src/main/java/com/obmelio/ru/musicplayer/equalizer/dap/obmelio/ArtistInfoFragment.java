/*
 * Shows a language-specific HTML page from a local directory in a WebView with JavaScript enabled.
 * onCreateView reads the directory and language code from the fragment arguments and hides the
 * black layout; onViewCreated builds the file URL from them and starts the load. When the page
 * finishes, the inner client reveals the layout and zooms the WebView in, and each link the page
 * tries to follow goes to a browser instead.
 */
package com.obmelio.ru.musicplayer.equalizer.dap.obmelio;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.util.Commons;

import java.io.File;

public class ArtistInfoFragment extends Fragment {
    private WebView mWebView;
    private RelativeLayout mLayout;
    private String mDirectory;
    /**
     * Stays 0 when there are no arguments, which selects the English page.
     */
    private int mLanguage;

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mDirectory = bundle.getString("Directory");
            mLanguage = bundle.getInt("Language");
        }

        View view = inflater.inflate(R.layout.fragment_featured_eq_artist_info, container, false);

        mLayout = view.findViewById(R.id.layout_artist_info);
        // Hidden until onPageFinished, so the page appears only after it has loaded.
        mLayout.setVisibility(View.INVISIBLE);
        mLayout.setBackgroundColor(Color.argb(255, 0, 0, 0));

        mWebView = view.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.argb(255, 0, 0, 0));

        // The found layout, not the inflated root, becomes the fragment's view.
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Language codes: 2 ja, 3 fr, 4 de, 5 zh-Hans, 6 zh-Hant, otherwise en
        String path;
        if (mLanguage == 4) {
            path = "file://" + mDirectory + File.separator + "Index_de.html";
        } else if (mLanguage == 3) {
            path = "file://" + mDirectory + File.separator + "Index_fr.html";
        } else if (mLanguage == 2) {
            path = "file://" + mDirectory + File.separator + "Index_ja.html";
        } else if (mLanguage == 5) {
            path = "file://" + mDirectory + File.separator + "Index_zhhans.html";
        } else if (mLanguage == 6) {
            path = "file://" + mDirectory + File.separator + "Index_zhhant.html";
        } else {
            path = "file://" + mDirectory + File.separator + "Index_en.html";
        }

        mWebView.loadUrl(path);
        mWebView.setWebViewClient(new FeaturedEqInfoWebViewClient());

        super.onViewCreated(view, savedInstanceState);
    }

    private class FeaturedEqInfoWebViewClient extends WebViewClient {
        public FeaturedEqInfoWebViewClient() {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mLayout != null) {
                mLayout.setVisibility(View.VISIBLE);
            }

            // getActivity() returns null once the fragment is detached, so the animation is
            // skipped then.
            FragmentActivity activity = getActivity();

            if (mWebView != null && activity != null) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.zoom_in_enter);
                mWebView.startAnimation(animation);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            FragmentActivity activity = getActivity();
            if (activity != null && url != null) {
                Commons.startBrowserActivity(activity, url);
            }

            // Returning true keeps the WebView from loading any requested URL itself, even when
            // nothing opens because the activity or URL is null.
            return true;
        }
    }
}
