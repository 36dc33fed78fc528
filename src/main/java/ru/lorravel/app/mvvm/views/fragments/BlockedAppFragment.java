/*
 * Shows why the app is blocked, with the reason text taken from the main view model.
 * getCustomizableViews is not overridden, so the base class themes whatever CustomizableViews
 * returns for this fragment.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.databinding.FragmentBlockedAppBinding;
import ru.lorravel.app.mvvm.viewmodels.MainViewModel;

/**
 * Фрагмент, показывающий причину блокировки приложения
 */
public class BlockedAppFragment extends AbstractPayControlFragment
        <FragmentBlockedAppBinding, MainViewModel> {

    @Override
    protected void initializeViews() {
        // Здесь все статично,
        // показывается лишь причина блокировки
        mBinding.labelBlockingMessage.setText(mViewModel.getBlockingReason());
    }

    @NonNull
    @Override
    protected FragmentBlockedAppBinding getViewBinding(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        // No views are attached here; the base class returns this root from onCreateView.
        return FragmentBlockedAppBinding.inflate(inflater, container, false);
    }
}
