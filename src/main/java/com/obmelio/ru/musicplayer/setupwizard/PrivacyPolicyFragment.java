/*
 * Analytics consent screen of the setup wizard. A WebView loads the consent page from a URL string
 * resource. If the main-frame load of that URL fails, it loads a bundled asset copy chosen by the
 * device language instead. The page stays hidden while it loads and is shown only when it finishes
 * without such an error. Links to the privacy page open in an external browser. Both buttons go
 * through doClick, which stores version 1 under the policy key, saves the analytics choice and
 * notifies the host.
 */
package com.obmelio.ru.musicplayer.setupwizard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.Commons;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 *プライバシーポリシー同意画面
 */
public class PrivacyPolicyFragment extends AbsSetupWizardFragment {
    private static final  String TAG = "PrivacyPolicyFragment";
    /**
     * デフォルトversion
     */
    public static final int VERSION_DEF_VALUE = 0;

    /**
     * プライバシーポリシーのキーを取得する
     * @return プライバシーポリシーのキー
     */
    private String getKey() {
        // The key comes from the attached activity's resources; when detached, it logs and returns
        // an empty string instead.
        Activity activity = getActivity();
        if (activity == null) {
            debugLog(TAG, "getKey()", "activity is null.");
            return "";
        }
        return activity.getResources().getString(R.string.key_setting_etc_privacy_policy);
    }

    private String getConsentUrl(@NonNull Context context) {
        // Remote consent URL from resources; onReceivedError matches failing request URLs against
        // it by prefix.
        return Uri.parse(context.getString(R.string.ONKStringAnalyticsConsentURL)).toString();
    }

    private String getConsentUrl(@NonNull Context context, @NonNull AssetManager assetManager) {
        Locale locale;
        // API levels above N read the first configured locale, while N and older read the single
        // locale field.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        String language = locale.getLanguage();
        // Chinese needs the country to tell script variants apart, so for example language zh with
        // country TW gives the folder name zh-rTW; other languages use only the language code,
        // such as ja.
        if (language.equals("zh")) {
            language = language + "-r" + locale.getCountry();
        }
        // The path starts at the asset folder AnalyticsConsent, and a language subfolder is
        // inserted only if that folder lists it.
        Uri.Builder builder = new Uri.Builder()
                .scheme("file")
                .appendPath("android_asset").appendPath("AnalyticsConsent");
        try {
            debugLog(TAG, null, Arrays.toString(assetManager.list("AnalyticsConsent")));
            // If no entry matches, for example de with no de folder, the path goes straight to the
            // top-level consentform.html.
            if (Arrays.asList(assetManager.list("AnalyticsConsent")).contains(language)) {
                builder.appendPath(language);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the file name is appended even when listing the assets throws,
            // which gives the top-level page.
            builder.appendPath("consentform.html");
        }
        return builder.build().toString();
    }

    /**
     * SharedPreferencesを取得する
     * @return SharedPreferences
     */
    private SharedPreferences getSharedPreferences() {
        // Null when the fragment has no activity; doClick then skips the preference write.
        SharedPreferences pref = null;
        Activity activity = getActivity();
        if (activity != null) {
            pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        }
        debugLog(TAG, "getSharedPreferences()", "pref[" + pref + "]");
        return pref;
    }

    /**
     * Shared by both buttons: OK passes accept as true and cancel as false. Either way the policy
     * key gets version 1, analytics is set to the choice and the host is notified.
     */
    protected void doClick(View v, boolean accept) {
        SharedPreferences pref = getSharedPreferences();
        if (pref != null) {

            //これまでの値を取得
            int version = pref.getInt(
                    getResources().getString(R.string.key_setting_etc_privacy_policy),
                    VERSION_DEF_VALUE);
            if (version != VERSION_DEF_VALUE) {
                debugLog(TAG, "onClick","privacy policy version is no set.");
            }

            //プライバシーポリシーのバージョンを設定に保存する
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt(
                        getKey(),
                        1);
                // apply updates the preferences in memory at once and writes to disk in the
                // background, so the host callback below does not wait for storage.
                editor.apply();
            }
        }
        // Runs whether or not preferences were available, so the analytics choice reaches
        // SettingManager in both cases.
        SettingManager.getSharedManager().setIsAnalyticsEnabled(accept);
        super.onClickOKButton();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        //OKボタン押下時
        Button okButton = (Button) v.findViewById(R.id.button_privacypolicy_ok);
        // Each button gets its listener only if the layout contains it.
        if ( okButton != null ) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClick(v, true);
                }
            });
        }

        //キャンセルボタン押下時
        Button cancelButton = (Button) v.findViewById(R.id.button_privacypolicy_cancel);
        if ( cancelButton != null ) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClick(v, false);
                }
            });
        }
        WebView webView = (WebView) v.findViewById(R.id.web_view);
        webView.loadUrl(getConsentUrl(webView.getContext()));
        webView.setWebViewClient(new WebViewClient() {
            // Per-client flag, set when the remote page fails and the asset fallback is loaded,
            // and cleared at every page start. Trace: the remote load fails, the flag is set, and
            // the failed page finishes hidden; the fallback then starts, clears the flag and is
            // shown when it finishes.
            boolean mPageLoadError = false;
            @Override
            public void onPageFinished(WebView view, String url) {
                debugLog(TAG, "onPageFinished",
                        "onPageFinished(" + view + ", " + url + ')');
                super.onPageFinished(view, url);
                if (!mPageLoadError) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                debugLog(TAG, "onPageStarted",
                        "onPageStarted(" + view + ", " + url + ')');
                super.onPageStarted(view, url, favicon);
                // Hidden at each start so that a failed remote load is not displayed before the
                // fallback replaces it.
                view.setVisibility(View.GONE);
                mPageLoadError = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                debugLog(TAG, "onReceivedError",
                        "onReceivedError(" + view + ", " + request + ", " + error + ')');
                // Only main-frame failures of the consent URL trigger the fallback; subresource
                // errors and other URLs get default handling.
                if (request.isForMainFrame()) {
                    debugLog(TAG, "onReceivedError", "request(" + request.getUrl()
                            .toString() + ") is for main frame.");
                    final Context context = view.getContext();
                    // Prefix matching also covers the consent URL with extra path or query parts
                    // added.
                    if (context != null && request.getUrl().toString()
                            .startsWith(getConsentUrl(context))) {
                        mPageLoadError = true;
                        view.loadUrl(getConsentUrl(context, context.getResources().getAssets()));
                        return;
                    }
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                debugLog(TAG, "onPageFinished", "onReceivedHttpError(" + view + ", " + request
                        + ", " + errorResponse + ')');
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri privacyUrl = Uri.parse("https://www.privacy-host.example/privacy/");
                // A tap on the privacy page link opens the default browser instead of navigating
                // this view; other URLs load as usual.
                if (privacyUrl.equals(request.getUrl())) {
                    Commons.startBrowserActivity(view.getContext(), privacyUrl.toString());
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            @Deprecated
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // String-based variant for older platforms; it compares the parsed link's string
                // form with the tapped URL.
                Uri privacyUrl = Uri.parse("https://www.privacy-host.example/privacy/");
                if (privacyUrl.toString().equals(url)) {
                    Commons.startBrowserActivity(view.getContext(), url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Dark gray background behind the page content.
        webView.setBackgroundColor(Color.rgb(30, 30, 30));
    }
}
