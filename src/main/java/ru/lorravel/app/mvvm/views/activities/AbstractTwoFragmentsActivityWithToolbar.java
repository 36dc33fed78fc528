/*
 * Activity base with a toolbar and two fragment containers, primary and secondary. It inflates the
 * layout, sets the toolbar as the action bar with a back icon, and stacks a PlainLoaderFragment
 * over the primary container while the view model's loader state is true. The primary and
 * secondary helpers forward to the parent's container-aware show and remove methods. Extended
 * errors hide the secondary container and replace the primary fragment with an ErrorFragment.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.ActivityTwoFragmentsWithToolbarBinding;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;
import ru.lorravel.app.mvvm.views.fragments.ErrorFragment;
import ru.lorravel.app.mvvm.views.fragments.PlainLoaderFragment;

public abstract class AbstractTwoFragmentsActivityWithToolbar<VIEW_MODEL extends AbstractPayControlViewModel> extends AbstractPayControlActivity<ActivityTwoFragmentsWithToolbarBinding, VIEW_MODEL> {

    @Override
    protected void onCreatePayControlActivity(boolean screenIsBeingRecreated) {
        // Unlike the single-container bases, this method makes no call to the parent
        // onCreatePayControlActivity, so whatever that parent method sets up does not run here.
        mBinding = ActivityTwoFragmentsWithToolbarBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.layoutToolbar.toolbar);
        setHomeButton(getActionBarBackActionDrawable());

        mViewModel.getPlainLoaderState().observe(this, loadingState -> {
            i("Observed state of plain loader: " + loadingState);

            // A loader is added only if none tops the primary container. A false state with the
            // loader on top removes it.
            boolean currentFragmentIsLoader = getCurrentPrimaryFragment() instanceof PlainLoaderFragment;

            if (loadingState && !currentFragmentIsLoader) {
                // Passes false, the same mode the single-container base uses for its loader, with
                // 0 for both animations.
                showFragment(new PlainLoaderFragment(), R.id.primary_fragment_container, 0, 0, false);
            } else if (!loadingState && currentFragmentIsLoader) {
                removeCurrentPrimaryFragment();
            }
        });
    }

    protected int getActionBarBackActionDrawable() {
        return R.drawable.icon_back;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is consumed, always as back navigation. Unlike the single-container
        // toolbar base, there is no check for an error fragment.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void showExtendedError() {
        // The secondary container is hidden before the error is shown, and nothing in this class
        // makes it visible again.
        mBinding.secondaryFragmentContainer.setVisibility(View.GONE);
        showPrimaryFragment(new ErrorFragment());
    }

    /**
     * Each getter reads the top fragment of its container through the parent's container-aware
     * lookup.
     */
    public Fragment getCurrentPrimaryFragment() {
        return getCurrentFragment(R.id.primary_fragment_container);
    }

    public Fragment getCurrentSecondaryFragment() {
        return getCurrentFragment(R.id.secondary_fragment_container);
    }

    public void showPrimaryFragment(Fragment fragment, int enterAnimationId, int exitAnimationId) {
        showFragment(fragment, R.id.primary_fragment_container, enterAnimationId, exitAnimationId, true);
    }

    /**
     * Overloads without animation ids pass 0 for both, and the show methods for both containers
     * pass true.
     */
    public void showPrimaryFragment(Fragment fragment) {
        showPrimaryFragment(fragment, 0, 0);
    }

    public void showSecondaryFragment(Fragment fragment, int enterAnimationId, int exitAnimationId) {
        showFragment(fragment, R.id.secondary_fragment_container, enterAnimationId, exitAnimationId, true);
    }

    public void showSecondaryFragment(Fragment fragment) {
        showSecondaryFragment(fragment, 0, 0);
    }

    public void removeCurrentPrimaryFragment() {
        removeCurrentFragment(R.id.primary_fragment_container);
    }

    public void removeCurrentPrimaryFragment(int enterAnimationId, int exitAnimationId) {
        removeCurrentFragment(R.id.primary_fragment_container, enterAnimationId, exitAnimationId);
    }

    public void removeCurrentSecondaryFragment() {
        removeCurrentFragment(R.id.secondary_fragment_container);
    }

    public void removeCurrentSecondaryFragment(int enterAnimationId, int exitAnimationId) {
        removeCurrentFragment(R.id.secondary_fragment_container, enterAnimationId, exitAnimationId);
    }
}
