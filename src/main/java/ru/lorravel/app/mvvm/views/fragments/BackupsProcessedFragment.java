/*
 * Completion screen for processed backups. It shows the message kept by the backups view model and
 * turns the all-done layout's button into a close button. That button records the click and sends
 * the host activity a back press.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentAllDoneBinding;
import ru.lorravel.app.mvvm.viewmodels.BackupsViewModel;
import ru.lorravel.app.utils.ViewEditor;

/**
 * Фрагмент Backups Processed
 */
public class BackupsProcessedFragment extends AbstractPayControlFragment
        <FragmentAllDoneBinding, BackupsViewModel> {

    @NonNull
    @Override
    public View[] getCustomizableViews() {
        return new View[] { mBinding.buttonFinish };
    }

    @Override
    protected void initializeViews() {
        mBinding.labelAllDone.setText(mViewModel.getDoneMessage());
        // The button label is set in code, replacing whatever text the all-done layout defines.
        mBinding.buttonFinish.setText(R.string.common_action_close);
        mBinding.buttonFinish.setOnClickListener(view -> {
            ViewEditor.getInstance()
                    .registerClick(view,
                            "Button \"Finish\" for processed list of backups");
            // Leaving goes through the host's back handling rather than a direct finish.
            getHostActivity().onBackPressed();
        });
    }

    @NonNull
    @Override
    protected FragmentAllDoneBinding getViewBinding
            (@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentAllDoneBinding.inflate(
                inflater, container, false);
    }
}
