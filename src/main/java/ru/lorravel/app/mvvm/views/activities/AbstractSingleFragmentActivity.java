/*
 * Base for activities whose fragments all live in one container, R.id.fragment_container. It
 * forwards show and remove requests to the parent's container-aware helpers. It also ties the view
 * model's loader state to a PlainLoaderFragment stacked over the current fragment. The overloads
 * without animation ids pass 0 for both.
 */
package ru.lorravel.app.mvvm.views.activities;

import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;
import ru.lorravel.app.mvvm.views.fragments.PlainLoaderFragment;

public abstract class AbstractSingleFragmentActivity<BINDING extends ViewBinding, VIEW_MODEL extends AbstractPayControlViewModel> extends AbstractPayControlActivity<BINDING, VIEW_MODEL> {

    public Fragment getCurrentFragment() {
        return getCurrentFragment(R.id.fragment_container);
    }

    @Override
    protected void onCreatePayControlActivity(boolean screenIsBeingRecreated) {
        super.onCreatePayControlActivity(screenIsBeingRecreated);

        // The observer is bound to this activity's lifecycle, so it receives loader states only
        // while the activity is started.
        mViewModel.getPlainLoaderState().observe(this, loadingState -> {
            i("Observed state of plain loader: " + loadingState);

            boolean currentFragmentIsLoader = getCurrentFragment() instanceof PlainLoaderFragment;

            // A loader is added above the current fragment only if none is on top. A false state
            // with the loader on top removes it.
            if (loadingState && !currentFragmentIsLoader) {
                showFragmentAboveExisting(new PlainLoaderFragment());
            } else if (!loadingState && currentFragmentIsLoader) {
                removeCurrentFragment();
            }
        });
    }

    public void showFragment(Fragment fragment, int enterAnimationId, int exitAnimationId) {
        // The final true is the only difference from showFragmentAboveExisting, which passes
        // false. The loader observer uses that false variant.
        showFragment(fragment, R.id.fragment_container, enterAnimationId, exitAnimationId, true);
    }

    public void showFragment(Fragment fragment) {
        showFragment(fragment, 0, 0);
    }

    public void showFragmentAboveExisting(Fragment fragment, int enterAnimationId, int exitAnimationId) {
        showFragment(fragment, R.id.fragment_container, enterAnimationId, exitAnimationId, false);
    }

    public void showFragmentAboveExisting(Fragment fragment) {
        showFragmentAboveExisting(fragment, 0, 0);
    }

    /**
     * Removes whatever fragment tops the container, so calling it with no loader on top removes a
     * regular fragment. The loader observer checks the top fragment before calling it.
     */
    public void removeCurrentFragment() {
        removeCurrentFragment(R.id.fragment_container);
    }

    public void removeCurrentFragment(int enterAnimationId, int exitAnimationId) {
        removeCurrentFragment(R.id.fragment_container, enterAnimationId, exitAnimationId);
    }
}
