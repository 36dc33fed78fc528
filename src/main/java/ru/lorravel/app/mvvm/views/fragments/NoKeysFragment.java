/*
 * Fills a welcome screen and wires its three buttons. Settings and backups clicks are logged
 * through ViewEditor.registerClick and then handed to the host activity cast to MainActivity. Help
 * goes straight to MainViewModel.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentNoKeysBinding;
import ru.lorravel.app.mvvm.viewmodels.MainViewModel;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.utils.ViewEditor;

/**
 * Screen with a welcome label, a settings button and the way to restore keys from backups; the
 * toolbar's scan action is hidden here.
 */
public class NoKeysFragment extends AbstractPayControlFragment<FragmentNoKeysBinding, MainViewModel> {

  @Override
  protected void initializeViews() {
    mBinding.labelHello.setText(getString(R.string.main_label_welcome_akey));
    mBinding.layoutToolBar.buttonScan.setVisibility(View.GONE);
    // The host must be a MainActivity, or the cast throws ClassCastException on click.
    mBinding.layoutToolBar.buttonSettings.setOnClickListener(v -> {
      ViewEditor.getInstance().registerClick(v, "Opening settings");
      ((MainActivity)getHostActivity()).openSettings();
    });
    // View binding leaves a field null when the view exists only in some layout variants, so the
    // listener is attached only where the button was inflated.
    if (mBinding.buttonHelp != null) {
      mBinding.buttonHelp.setOnClickListener(v -> {
        mViewModel.showSupportHelpDialog();
      });
    }
    mBinding.buttonBackups.setOnClickListener(v -> {
      ViewEditor.getInstance().registerClick(v, "Opening backups");
      ((MainActivity)getHostActivity()).openBackups();
    });
  }

  @Override
  protected FragmentNoKeysBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
    // Passing false inflates the layout without adding its root to container.
    return FragmentNoKeysBinding.inflate(inflater, container, false);
  }

}
