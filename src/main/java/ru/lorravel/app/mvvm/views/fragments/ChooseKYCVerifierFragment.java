/*
 * Shows a panel of verification buttons, one for each KYC verifier the view model offers, and
 * forwards a tap to chooseVerifier with that verifier. Four verifiers are checked in turn, and
 * each button is either made visible with a click listener or set to GONE. When the view model
 * returns no list or an empty one, the whole panel is hidden instead.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.databinding.FragmentChooseKycVerifierBinding;
import ru.lorravel.app.mvvm.viewmodels.KYCViewModel;

import tech.brisavik.kyc.KYCSession;

public class ChooseKYCVerifierFragment extends
        AbstractPayControlFragment<FragmentChooseKycVerifierBinding, KYCViewModel> {
    @Override
    protected void initializeViews() {
        // getVerifiers is called again for every check, so all the checks read the list as it
        // stands while this method runs.
        if(mViewModel.getVerifiers() != null && !mViewModel.getVerifiers().isEmpty()) {
            mBinding.layoutVerifiers.setVisibility(View.VISIBLE);
            // Absent verifiers are set to GONE rather than INVISIBLE, so the remaining buttons
            // close up in the panel.
            if(mViewModel.getVerifiers().contains(KYCSession.Verifier.FNS)) {
                mBinding.actionVerifyWithFns.setVisibility(View.VISIBLE);
                mBinding.actionVerifyWithFns.setOnClickListener(
                        view -> mViewModel.chooseVerifier(KYCSession.Verifier.FNS));
            } else {
                mBinding.actionVerifyWithFns.setVisibility(View.GONE);
            }
            if(mViewModel.getVerifiers().contains(KYCSession.Verifier.ASTRAL_PLATFORM)) {
                // The button named for Smev selects the ASTRAL_PLATFORM verifier.
                mBinding.actionVerifyWithSmev.setVisibility(View.VISIBLE);
                mBinding.actionVerifyWithSmev.setOnClickListener(
                        view -> mViewModel.chooseVerifier(KYCSession.Verifier.ASTRAL_PLATFORM));
            } else {
                mBinding.actionVerifyWithSmev.setVisibility(View.GONE);
            }
            if(mViewModel.getVerifiers().contains(KYCSession.Verifier.ESIA)) {
                mBinding.actionVerifyWithEsia.setVisibility(View.VISIBLE);
                mBinding.actionVerifyWithEsia.setOnClickListener(
                        view -> mViewModel.chooseVerifier(KYCSession.Verifier.ESIA));
            } else {
                mBinding.actionVerifyWithEsia.setVisibility(View.GONE);
            }
            if(mViewModel.getVerifiers().contains(KYCSession.Verifier.SBER_ID)) {
                mBinding.actionVerifyWithSberId.setVisibility(View.VISIBLE);
                mBinding.actionVerifyWithSberId.setOnClickListener(
                        view -> mViewModel.chooseVerifier(KYCSession.Verifier.SBER_ID));
            } else {
                mBinding.actionVerifyWithSberId.setVisibility(View.GONE);
            }
        } else {
            // Only the container is hidden here, and its buttons keep whatever visibility the
            // layout gives them.
            mBinding.layoutVerifiers.setVisibility(View.GONE);
        }
    }

    @Override
    protected FragmentChooseKycVerifierBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        // The parent is passed only for layout parameters, because the fragment framework attaches
        // the returned view itself.
        return FragmentChooseKycVerifierBinding.inflate(inflater, container, false);
    }
}
