/*
 * Shows a web page in a WebView, loading the URL from the common_config_privacy_policy_url string
 * resource with JavaScript enabled and wide viewport and built-in zoom controls disabled.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentWebViewBinding;
import ru.lorravel.app.mvvm.viewmodels.SettingsViewModel;

public class PrivacyPolicyFragment extends AbstractPayControlFragment<FragmentWebViewBinding, SettingsViewModel> {

  /**
   * Silences the lint warning raised by enabling JavaScript below.
   */
  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void initializeViews() {
    mBinding.webView.getSettings().setJavaScriptEnabled(true);
    mBinding.webView.getSettings().setUseWideViewPort(false);
    mBinding.webView.getSettings().setBuiltInZoomControls(false);
    // Software layer type renders this WebView without hardware acceleration.
    mBinding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    mBinding.webView.loadUrl(getString(R.string.common_config_privacy_policy_url));
  }

  @Override
  protected FragmentWebViewBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
    return FragmentWebViewBinding.inflate(inflater, container, false);
  }

}
