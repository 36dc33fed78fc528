/*
 * Shows one step of a flow whose title, description and button text come from KYCViewModel. The
 * button's behaviour is chosen once while the views are set up. In state 2 without camera
 * permission, a click asks for that permission; in every other case it runs the view model's
 * action.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.Manifest;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.databinding.FragmentKycStepBinding;
import ru.lorravel.app.mvvm.viewmodels.KYCViewModel;
import ru.lorravel.app.utils.ViewEditor;

public class KYCStepFragment extends AbstractPayControlFragment<FragmentKycStepBinding, KYCViewModel> {

    @Override
    public View[] getCustomizableViews() {
        return new View[]{mBinding.buttonAction};
    }

    @Override
    protected void initializeViews() {
        mBinding.labelTitle.setText(mViewModel.getTitle());
        mBinding.labelDescription.setText(mViewModel.getDescription());
        mBinding.buttonAction.setText(mViewModel.getActionText());

        // The null check comes first because comparing the Integer with 2 unboxes it. Since the
        // branch is chosen only here, a permission granted later does not rebind the button until
        // initializeViews runs again.
        if (mViewModel.getState().getValue() != null && mViewModel.getState().getValue() == 2 && !getHostActivity().isPermissionGranted(Manifest.permission.CAMERA)) {
            mBinding.buttonAction.setOnClickListener(v -> {
                ViewEditor.getInstance().registerClick(v, "Requesting permission for camera for KYC");
                getHostActivity().requestPermission(Manifest.permission.CAMERA);
            });
        } else {
            mBinding.buttonAction.setOnClickListener(v -> {
                ViewEditor.getInstance().registerClick(v, "Next step for KYC");
                mViewModel.getAction().run();
            });
        }
    }

    @Override
    protected FragmentKycStepBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentKycStepBinding.inflate(inflater, container, false);
    }

}
