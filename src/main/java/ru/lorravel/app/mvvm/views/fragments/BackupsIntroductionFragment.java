/*
 * Introduces backup management. The message is formatted with the app name. The restore-keys
 * button records the click and posts state 2 to the shared backups view model, without switching
 * screens itself.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentBackupsIntroductionBinding;
import ru.lorravel.app.mvvm.viewmodels.BackupsViewModel;
import ru.lorravel.app.utils.ViewEditor;

/**
 * Представление, отвечающее за отображение экрана, где
 * указывается краткая информация об управлении резервными копиями
 */
public class BackupsIntroductionFragment extends AbstractPayControlFragment
        <FragmentBackupsIntroductionBinding, BackupsViewModel> {

    @NonNull
    @Override
    public View[] getCustomizableViews() {
        // The illustration and the restore button are the views themed by the base class, first
        // after setup and again on each reapply event.
        return new View[] {
                mBinding.imageBackupRestoration,
                mBinding.buttonRestoreKeys
        };
    }

    @Override
    protected void initializeViews() {
        mBinding.labelIntroduction
                .setText(getString(R.string.backups_message_introduction,
                        getString(R.string.app_name)));
        mBinding.buttonRestoreKeys.setOnClickListener(view -> {
            ViewEditor.getInstance()
                    .registerClick(
                            view,
                            "Button \"Next\" when viewing introduction about backups");
            mViewModel.postState(2);
        });
    }

    @NonNull
    @Override
    protected FragmentBackupsIntroductionBinding getViewBinding
            (@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        // The parent is given for layout parameters only; the fragment machinery attaches the
        // returned root.
        return FragmentBackupsIntroductionBinding.inflate(
                inflater, container, false);
    }
}
