/*
 * Asks for the password of one chosen backup and hands it to the shared backups view model for
 * restoration. The title names the user of the backup at the view model's current index. The Next
 * button stays disabled until the field holds at least one character. A click hides the keyboard
 * and passes the typed text to tryRestoreKeyWithPassword.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentBackupRestorationBinding;
import ru.lorravel.app.mvvm.viewmodels.BackupsViewModel;
import ru.lorravel.app.utils.ViewEditor;

/**
 * Представление, предоставляющее доступ к восстановлению резервной копии
 */
public class BackupRestorationFragment extends AbstractPayControlFragment
        <FragmentBackupRestorationBinding, BackupsViewModel> {

    @NonNull
    @Override
    public View[] getCustomizableViews() {
        // Only these two views get the theme pass that the base class posts after initializeViews
        // and repeats on each reapply event.
        return new View[] {
                mBinding.editTextEnterValue,
                mBinding.buttonNext
        };
    }

    @Override
    protected void initializeViews() {
        mBinding.labelTitle
                .setText(getString(
                        R.string.backups_title_enter_password,
                        mViewModel.getBackups()
                                .get(mViewModel.getCurrentBackupInfoIndex())
                                .getBackupData().getUserName()));
        // Plain text with the password variation, and the transformation below masks each typed
        // character.
        mBinding.editTextEnterValue.setInputType(
                EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        mBinding.editTextEnterValue.setTransformationMethod(
                PasswordTransformationMethod.getInstance());
        mBinding.editTextEnterValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                final String text = charSequence == null ? "" : charSequence.toString();
                // Enables Next for any non-empty text, for example "a"; clearing the field back to
                // "" disables it again.
                mBinding.buttonNext.setEnabled(!text.isEmpty());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Disabled at start because the watcher only reacts to later edits and the field starts
        // empty.
        mBinding.buttonNext.setEnabled(false);
        mBinding.buttonNext.setOnClickListener(view -> {
            ViewEditor.getInstance()
                    .registerClick(
                            view,
                            "Restoring backup after password is entered");
            getHostActivity().hideSoftKeyboard();
            mViewModel.tryRestoreKeyWithPassword(
                    mBinding.editTextEnterValue.getText().toString());
        });
        // Focuses the password field with the keyboard open as soon as the screen is set up.
        getHostActivity()
                .openSoftKeyboard(mBinding.editTextEnterValue);
    }

    @NonNull
    @Override
    protected FragmentBackupRestorationBinding getViewBinding
            (LayoutInflater inflater, ViewGroup container) {
        return FragmentBackupRestorationBinding.inflate(
                inflater, container, false);
    }
}
