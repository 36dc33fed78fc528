/*
 * Builds an error screen from the ExtendedInfo held by the view model. The value is read once
 * while the views are set up, so later changes to it do not redraw the screen. Each part (title,
 * description, primary button, alternative button) is shown only when its data is present and
 * hidden otherwise. The primary button runs the supplied action, or goes back when no action is
 * given. Each click is recorded before the action runs.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.databinding.FragmentErrorBinding;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;
import ru.lorravel.app.utils.ViewEditor;

public class ErrorFragment extends AbstractPayControlFragment<FragmentErrorBinding, AbstractPayControlViewModel> {

    @Override
    protected void initializeViews() {
        // getValue takes a snapshot once; this fragment does not observe the LiveData.
        ExtendedInfo extendedInfo = mViewModel.getExtendedError().getValue();
        if (extendedInfo == null) {
            // With no info every view keeps the visibility it was inflated with.
            return;
        }
        if (extendedInfo.getTitle() != null) {
            mBinding.labelErrorTitle.setVisibility(View.VISIBLE);
            mBinding.labelErrorTitle.setText(extendedInfo.getTitle());
        } else {
            mBinding.labelErrorTitle.setVisibility(View.GONE);
        }

        if (extendedInfo.getDescription() != null) {
            mBinding.labelErrorDescription.setVisibility(View.VISIBLE);
            mBinding.labelErrorDescription.setText(extendedInfo.getDescription());
            // Alignment is only applied when a description is present; left alignment uses START,
            // otherwise the text is centred.
            if (extendedInfo.isAlignTextLeft()) {
                mBinding.labelErrorDescription.setGravity(Gravity.START);
            } else {
                mBinding.labelErrorDescription.setGravity(Gravity.CENTER);
            }
        } else {
            mBinding.labelErrorDescription.setVisibility(View.GONE);
        }

        if (extendedInfo.getActionText() != null) {
            mBinding.buttonAction.setVisibility(View.VISIBLE);
            mBinding.buttonAction.setText(extendedInfo.getActionText());
            // Only the text is required to show the primary button; without an action a click acts
            // like the back button.
            if (extendedInfo.getAction() != null) {
                mBinding.buttonAction.setOnClickListener(v -> {
                    ViewEditor.getInstance().registerClick(v, "Primary action when viewing error");
                    // The action is fetched from extendedInfo at the moment of the click.
                    extendedInfo.getAction().run();
                });
            } else {
                mBinding.buttonAction.setOnClickListener(v -> {
                    ViewEditor.getInstance().registerClick(v, "Primary action when viewing error");
                    getHostActivity().onBackPressed();
                });
            }
        } else {
            mBinding.buttonAction.setVisibility(View.GONE);
        }

        // The alternative button needs both an action and a text; with only one of them it stays
        // hidden.
        if (extendedInfo.getAlternativeAction() != null && extendedInfo.getAlternativeActionText() != null) {
            mBinding.buttonAlternativeAction.setVisibility(View.VISIBLE);
            mBinding.buttonAlternativeAction.setOnClickListener(v -> {
                ViewEditor.getInstance().registerClick(v, "Alternative action when viewing error");
                extendedInfo.getAlternativeAction().run();
            });
            mBinding.buttonAlternativeAction.setText(extendedInfo.getAlternativeActionText());
        } else {
            mBinding.buttonAlternativeAction.setVisibility(View.GONE);
        }

    }

    @Override
    public View[] getCustomizableViews() {
        // Only the primary button is offered for customization.
        return new View[]{mBinding.buttonAction};
    }

    @Override
    protected FragmentErrorBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentErrorBinding.inflate(inflater, container, false);
    }

}
