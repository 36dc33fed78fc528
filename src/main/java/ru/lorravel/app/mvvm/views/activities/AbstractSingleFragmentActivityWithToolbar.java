/*
 * Single-container activity base that inflates a layout with a toolbar, makes the toolbar the
 * action bar and tints its icons with the theme's bar button colour. After the parent setup, it
 * lets toolbar titles span more than one line. It re-tints the icons on a theme reapply event and
 * clears the current fragment on a screen-clear event. The home button goes either to an error
 * fragment's toolbar action or to back navigation, and extended errors appear as an ErrorFragment
 * in the single container.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.Theme;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.databinding.ActivitySingleFragmentWithToolbarBinding;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;
import ru.lorravel.app.mvvm.views.fragments.ErrorFragment;

public abstract class AbstractSingleFragmentActivityWithToolbar<VIEW_MODEL extends AbstractPayControlViewModel> extends AbstractSingleFragmentActivity<ActivitySingleFragmentWithToolbarBinding, VIEW_MODEL> {

    @Override
    protected void onCreatePayControlActivity(boolean screenIsBeingRecreated) {
        // The parent registers the loader observer before this layout is inflated. That observer
        // fires only once the activity is started, by which time the container exists.
        super.onCreatePayControlActivity(screenIsBeingRecreated);

        mBinding = ActivitySingleFragmentWithToolbarBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.layoutToolbar.toolbar);
        // The icon id comes from an overridable method, so subclasses can use a different back
        // icon.
        setHomeButton(getActionBarBackActionDrawable());

        // The overflow icon may be null, and tinting is skipped in that case.
        Drawable overflowIcon = mBinding.layoutToolbar.toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            overflowIcon.setColorFilter(ThemesManager.getInstance().getColor(AbstractSingleFragmentActivityWithToolbar.this, Theme.Colours.barButton), PorterDuff.Mode.SRC_IN);
        }

        /* Toolbar title inside 2 lines */
        try {
            // Child views are walked to find the title TextView. Any failure is logged and the
            // rest of the setup continues.
            for (int toolbarIndex = 0; toolbarIndex < mBinding.layoutToolbar.toolbar.getChildCount(); toolbarIndex++) {
                View view = mBinding.layoutToolbar.toolbar.getChildAt(toolbarIndex);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setSingleLine(false);

                    // With no existing bottom padding, 8 dp is used. The product is cast to int after
                    // multiplying, so density 2.75 gives 22 px.
                    int paddingBottom = (textView.getPaddingBottom() == 0) ? (int) (getResources().getDisplayMetrics().density * 8) : textView.getPaddingBottom();
                    textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), paddingBottom);
                }
            }
        } catch (Exception e) {
            e("Failed to adjust toolbar title", e);
        }

        // On ThemeMustBeReapplied, the navigation and overflow icons are each re-tinted with the
        // current bar button colour, but only if present.
        mViewModel.getAppEvent().observe(this, event -> {
            if (event == AppEvent.ThemeMustBeReapplied) {
                Drawable navigationIcon = mBinding.layoutToolbar.toolbar.getNavigationIcon();
                if (navigationIcon != null) {
                    navigationIcon.setColorFilter(ThemesManager.getInstance().getColor(AbstractSingleFragmentActivityWithToolbar.this, Theme.Colours.barButton), PorterDuff.Mode.SRC_IN);
                }

                Drawable overflowIconN = mBinding.layoutToolbar.toolbar.getOverflowIcon();
                if (overflowIconN != null) {
                    overflowIconN.setColorFilter(ThemesManager.getInstance().getColor(AbstractSingleFragmentActivityWithToolbar.this, Theme.Colours.barButton), PorterDuff.Mode.SRC_IN);
                }

            } else if (event == AppEvent.ScreenToBeCleared) {
                // ScreenToBeCleared removes the top fragment of the single container.
                removeCurrentFragment();
            }
        });
    }

    protected int getActionBarBackActionDrawable() {
        return R.drawable.icon_back;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When an ErrorFragment is on top, the toolbar action from the view model's extended
            // error is posted to the handler instead of going back. Without the info or the
            // action, back navigation is used. The item is consumed in every case.
            if (getCurrentFragment() instanceof ErrorFragment) {
                ExtendedInfo info = mViewModel.getExtendedError().getValue();
                if (info != null && info.getToolbarAction() != null) {
                    getHandler().post(info.getToolbarAction());
                } else {
                    onBackPressed();
                }
            } else {
                onBackPressed();
            }

            return true;
        }
        // Items other than home return false and are left unhandled here.
        return false;
    }

    @Override
    protected void showExtendedError() {
        showFragment(new ErrorFragment());
    }
}
