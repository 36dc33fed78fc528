/*
 * Hosts the settings screen and the privacy policy screen in one fragment container, driven by
 * integer states from SettingsViewModel. State 1 shows or returns to settings, and state 2 stacks
 * the privacy policy above it. A back press on the privacy policy posts state 1 instead of
 * leaving, so the return goes through the same handler that resets the title, menu and close icon.
 * The toolbar item with id 1000 toggles day/night mode.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.mvvm.viewmodels.SettingsViewModel;
import ru.lorravel.app.mvvm.views.fragments.PrivacyPolicyFragment;
import ru.lorravel.app.mvvm.views.fragments.SettingsFragment;

public class SettingsActivity extends AbstractSingleFragmentActivityWithToolbar<SettingsViewModel> {

  /**
   * Compared against the selected item's id in onOptionsItemSelected.
   */
  private static final int APPEARANCE_MODE_SWITCHER_ID = 1000;

  @Override
  public Class<SettingsViewModel> getViewModelClass() {
    return SettingsViewModel.class;
  }

  @Override
  protected String initialTitle() {
    // The title follows whichever fragment is current rather than being fixed, so it matches when
    // the privacy policy is already on top.
    return getCurrentFragment() instanceof PrivacyPolicyFragment? getString(R.string.settings_action_privacy_policy): getString(R.string.settings_title);
  }

  @Override
  protected void onViewModelStateReceived(int state) {
    Fragment currentFragment = getCurrentFragment();
      switch (state) {
        case 1:
          // Null means nothing is shown yet, so settings is shown first; if settings is already
          // current, nothing happens and no duplicate is added.
          if (currentFragment == null) {
            showFragment(new SettingsFragment());
          } else if (!(currentFragment instanceof SettingsFragment)) {
            // The privacy policy on top is removed to uncover settings, then the title, menu and
            // home icon are put back to undo what state 2 changed.
            removeCurrentFragment(R.anim.nothing, R.anim.slide_out_to_right);
            setTitle(R.string.settings_title);
            invalidateOptionsMenu();
            setHomeButton(R.drawable.icon_toolbar_close);
          }
          break;
        case 2:
          // Stacked above rather than replacing, so settings stays underneath for the removal in
          // state 1.
          showFragmentAboveExisting(new PrivacyPolicyFragment(), R.anim.slide_in_from_right, 0);
          setTitle(R.string.settings_action_privacy_policy);
          invalidateOptionsMenu();
          setHomeButton(R.drawable.icon_back);
          break;
      }
  }

  @Override
  public void onBackPressed() {
    // Back from the privacy policy goes through state 1, so the toolbar is restored along with the
    // fragment.
    if (getCurrentFragment() instanceof PrivacyPolicyFragment)
      mViewModel.postState(1);
    else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == APPEARANCE_MODE_SWITCHER_ID) {
      i("Switching of appearance mode requested");
      ThemesManager.getInstance().switchDayNightMode(this, false);
      return false;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected int exitingAnimation() {
      return R.anim.slide_out_to_right;
  }

  @Override
  protected int getActionBarBackActionDrawable() {
    return R.drawable.icon_toolbar_close;
  }
}
