/*
 * Shows the support request form when the view model posts state 1, sliding the screen in from the
 * right on open and out to the right on back.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.os.Bundle;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.viewmodels.support_request.SupportRequestViewModel;
import ru.lorravel.app.mvvm.views.fragments.CreateSupportRequestFragment;

public class SupportRequestActivity extends AbstractSingleFragmentActivityWithToolbar<SupportRequestViewModel> {

  @Override
  public Class<SupportRequestViewModel> getViewModelClass() {
    return SupportRequestViewModel.class;
  }

  @Override
  protected void onViewModelStateReceived(int state) {
    // Any state other than 1 is ignored.
    switch (state) {
      case 1:
        showFragment(new CreateSupportRequestFragment(), R.anim.slide_in_from_right, 0);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(R.anim.slide_in_from_right, 0);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Set after super.onBackPressed so it applies to the transition that call starts.
    overridePendingTransition(0, R.anim.slide_out_to_right);
  }
}
