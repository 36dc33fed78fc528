/*
 * Hosts a web view screen backed by HelpViewModel, taking its title from the view model and
 * showing the web fragment on state 1.
 */
package ru.lorravel.app.mvvm.views.activities;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.viewmodels.HelpViewModel;
import ru.lorravel.app.mvvm.views.fragments.WebViewFragment;

public class WebActivity extends AbstractSingleFragmentActivityWithToolbar<HelpViewModel> {

  public enum WebViewType { ABOUT, HELP }

  @Override
  public Class<HelpViewModel> getViewModelClass() {
    return HelpViewModel.class;
  }

  @Override
  protected String initialTitle() {
    return mViewModel.getWebViewTitle();
  }

  @Override
  protected void onViewModelStateReceived(int state) {
    // States other than 1 show nothing.
    if(state == 1)
      showFragment(new WebViewFragment());
  }

  @Override
  protected int exitingAnimation() {
      return R.anim.slide_out_to_right;
  }

  @Override
  protected void onBeforeFinishPayControlActivity() {
    super.onBeforeFinishPayControlActivity();
    // The temporary logs archive is deleted after the base finishing step.
    mViewModel.deleteTempLogsArchive();
  }
}
