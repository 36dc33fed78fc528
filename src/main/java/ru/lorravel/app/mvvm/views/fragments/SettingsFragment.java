/*
 * Fills the settings screen with app and SDK version labels and wires its four actions, each
 * logged first through ViewEditor.registerClick. About and help start WebActivity through
 * openWebActivity with a WebViewType extra. The privacy policy action only sets SettingsViewModel
 * state to 2, and backups starts BackupsActivity.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentSettingsBinding;
import ru.lorravel.app.mvvm.viewmodels.SettingsViewModel;
import ru.lorravel.app.mvvm.views.activities.BackupsActivity;
import ru.lorravel.app.mvvm.views.activities.WebActivity;
import ru.lorravel.app.utils.ViewEditor;

import tech.brisavik.sdk.core.PayControlSdk;

public class SettingsFragment extends AbstractPayControlFragment<FragmentSettingsBinding, SettingsViewModel> {


  @Override
  public View[] getCustomizableViews() {
    // An empty array: no views on this screen are offered for customization.
    return new View[0];
  }

  @Override
  protected void initializeViews() {
    // The app version is a literal and does not follow the build. The SDK version is read at
    // runtime from PayControlSdk.getVersion().
    mBinding.labelAppVersion.setText(getString(R.string.settings_label_app_version, "1.3.166"));
    mBinding.labelSdkVersion.setText(getString(R.string.settings_label_sdk_version,PayControlSdk.getVersion()));
    // The app_name string is substituted into the about-action label format.
    mBinding.actionAboutApp.setText(getString(R.string.settings_action_about,getString(R.string.app_name)));
    mBinding.actionAboutApp.setOnClickListener(v -> openWebActivity(v, "Opening \"About\"",WebActivity.WebViewType.ABOUT));
    mBinding.actionHelp.setOnClickListener(v -> openWebActivity(v, "Opening help",WebActivity.WebViewType.HELP));
    mBinding.actionPrivacyPolicy.setOnClickListener(v -> {
      ViewEditor.getInstance().registerClick(v,"Opening privacy policy");
      // Unlike the other actions, this starts nothing here and only changes view model state.
      mViewModel.setState(2);
    });
    // The backups in full: restore or delete each, while keys exist (the no-keys screen only restores)
    mBinding.actionBackups.setOnClickListener(v -> {
      ViewEditor.getInstance().registerClick(v, "Opening backups");
      startActivity(new Intent(requireActivity(), BackupsActivity.class));
    });
  }

  @Override
  protected FragmentSettingsBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
    return FragmentSettingsBinding.inflate(inflater, container, false);
  }

  /**
   * Logs the click and then starts WebActivity with the given type as an extra under
   * "data_web_view_type".
   */
  private void openWebActivity(View v, String message, WebActivity.WebViewType type) {
    ViewEditor.getInstance().registerClick(v,message);
    Intent deviceIntent = new Intent(requireActivity(), WebActivity.class);
    deviceIntent.putExtra("data_web_view_type", type);
    // CLEAR_TOP is added to the existing flags, so activities above an existing WebActivity in the
    // task are closed instead of a second copy being stacked.
    deviceIntent.setFlags(deviceIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(deviceIntent);
    // Called right after startActivity, so it applies to this launch: the new screen slides in
    // from the right, and 0 means no exit animation.
    requireActivity().overridePendingTransition(R.anim.slide_in_from_right, 0);
  }
}
