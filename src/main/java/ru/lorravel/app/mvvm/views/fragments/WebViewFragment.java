/*
 * Shows the help page from HelpViewModel.getHelpURI in a WebView with JavaScript on, zoom off and
 * a software layer, and forces dark mode off where supported. A WebViewClient intercepts mailto:
 * links. When the WebView's current page shares scheme and authority with the help URI, the
 * address part goes to sendLogs; mailto links are consumed either way. Two client variants cover
 * the request-object callback from API 24 on and the older string callback.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import ru.lorravel.app.databinding.FragmentWebViewBinding;
import ru.lorravel.app.mvvm.viewmodels.HelpViewModel;

public class WebViewFragment extends AbstractPayControlFragment<FragmentWebViewBinding, HelpViewModel> {
    @Override
    protected FragmentWebViewBinding getViewBinding(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return FragmentWebViewBinding.inflate(layoutInflater, viewGroup, false);
    }


    @SuppressLint({"SetJavaScriptEnabled", "RequiresFeature"})
    @Override
    protected void initializeViews() {
        mBinding.webView.getSettings().setJavaScriptEnabled(true);
        mBinding.webView.getSettings().setUseWideViewPort(false);
        mBinding.webView.getSettings().setBuiltInZoomControls(false);
        mBinding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // setForceDark is called only when the WebView reports FORCE_DARK support; otherwise the
        // WebView's default applies.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(mBinding.webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
        }
        d("help uri: " + mViewModel.getHelpURI());
        mBinding.webView.loadUrl(mViewModel.getHelpURI());
        // mailto: links on the help pages send the logs to the address after the scheme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBinding.webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // For a URL made of "mailto:" and an address, substring(7) drops exactly the
                    // seven characters of that prefix and passes the rest to sendLogs.
                    String data = request.getUrl().toString();
                    i("Url request: " + data);
                    if (data.startsWith("mailto:")) {
                        if (isOnHelpPage(view)) {
                            mViewModel.sendLogs(requireActivity(), data.substring(7));
                        }
                        // Returning true marks the URL as handled, so a mailto link never
                        // navigates, even off the help page. Other URLs get the default handling.
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
        } else {
            // Below Android N only the String overload is called, so the same mailto handling is
            // repeated there.
            mBinding.webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    i("Url request: " + url);
                    if (url.startsWith("mailto:")) {
                        if (isOnHelpPage(view)) {
                            mViewModel.sendLogs(requireActivity(), url.substring(7));
                        }
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
        }
    }

    /**
     * Compares the current page's scheme and authority (host and any port) with the help URI; path
     * and query are ignored. A null current URL or help URI gives false.
     */
    private boolean isOnHelpPage(WebView view) {
        String current = view.getUrl();
        String helpUri = mViewModel.getHelpURI();
        if (current == null || helpUri == null) {
            return false;
        }
        Uri page = Uri.parse(current);
        Uri help = Uri.parse(helpUri);
        return sameIgnoreCase(page.getScheme(), help.getScheme())
                && sameIgnoreCase(page.getAuthority(), help.getAuthority());
    }

    /**
     * Null-safe, case-insensitive equality: two nulls match, and a single null never does.
     */
    private static boolean sameIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
