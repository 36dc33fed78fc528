/*
 * Single-container activity base without a toolbar. It inflates a plain single-fragment layout
 * after the parent setup and shows extended errors through showExtendedMessage rather than an
 * error fragment.
 */
package ru.lorravel.app.mvvm.views.activities;

import ru.lorravel.app.databinding.ActivitySingleFragmentBinding;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;

public abstract class AbstractSingleFragmentActivityWithoutToolbar<VIEW_MODEL extends AbstractPayControlViewModel> extends AbstractSingleFragmentActivity<ActivitySingleFragmentBinding, VIEW_MODEL> {

    @Override
    protected void onCreatePayControlActivity(boolean screenIsBeingRecreated) {
        super.onCreatePayControlActivity(screenIsBeingRecreated);

        mBinding = ActivitySingleFragmentBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
    }

    @Override
    protected void showExtendedError() {
        showExtendedMessage();
    }
}
