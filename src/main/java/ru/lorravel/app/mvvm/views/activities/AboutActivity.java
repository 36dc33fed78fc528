/*
 * Toolbar screen that shows the about content in a single fragment, with a plain view model, a
 * fixed title and a slide-out-to-right exit animation. View model states are ignored.
 */
package ru.lorravel.app.mvvm.views.activities;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.viewmodels.PlainViewModel;
import ru.lorravel.app.mvvm.views.fragments.AboutFragment;

public class AboutActivity extends AbstractSingleFragmentActivityWithToolbar<PlainViewModel> {

    @Override
    protected String initialTitle() {
        return getString(R.string.about_title);
    }

    @Override
    public Class<PlainViewModel> getViewModelClass() {
        return PlainViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        //Not handled
    }

    @Override
    protected void onCreatePayControlActivity(boolean screenIsBeingRecreated) {
        // The base call has to run first because it inflates the layout holding the container that
        // showFragment uses. The fragment is shown on every creation, including recreation.
        super.onCreatePayControlActivity(screenIsBeingRecreated);

        showFragment(new AboutFragment());
    }

    @Override
    protected int exitingAnimation() {
        return R.anim.slide_out_to_right;
    }
}
