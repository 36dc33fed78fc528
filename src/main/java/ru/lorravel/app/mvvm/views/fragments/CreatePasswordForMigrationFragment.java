/*
 * Collects a new password and its repeat during migration and hands a valid password to the view
 * model's tryStoreKeysWithNewPassword. The view model's maximal password policy picks the
 * description text, and the same policy is later passed to TextTools.isPasswordValid. A shared
 * text watcher enables Next only while both fields hold text. On click the input is checked for
 * emptiness, then for a match, then against the policy, and the first failure is shown through
 * handleError.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentCreatePasswordBinding;
import ru.lorravel.app.mvvm.viewmodels.MigrationViewModel;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

public class CreatePasswordForMigrationFragment extends
        AbstractPayControlFragment<FragmentCreatePasswordBinding, MigrationViewModel> {

    @Override
    public View[] getCustomizableViews() {
        return new View[] {
                mBinding.editTextEnterValue,
                mBinding.editTextRepeatValue,
                mBinding.labelEnterValueError,
                mBinding.buttonNext
        };
    }

    /**
     * A null or empty message clears the error state, and any other message is shown in the label.
     * Both fields switch background together, because a mismatch or policy failure concerns the
     * pair.
     */
    public void handleError(String errorMessage) {
        if (errorMessage == null || errorMessage.isEmpty()) {
            mBinding.labelEnterValueError.setVisibility(View.GONE);

            mBinding.editTextEnterValue.setBackgroundResource(R.drawable.edittext_active);
            mBinding.editTextRepeatValue.setBackgroundResource(R.drawable.edittext_active);
        } else {
            mBinding.labelEnterValueError.setVisibility(View.VISIBLE);
            mBinding.labelEnterValueError.setText(errorMessage);

            mBinding.editTextEnterValue.setBackgroundResource(R.drawable.edittext_error);
            mBinding.editTextRepeatValue.setBackgroundResource(R.drawable.edittext_error);
        }
    }

    @Override
    protected void initializeViews() {
        // The policy is read once and captured by the Next click handler, so the validation there
        // uses the same level as the description.
        int passwordPolicy = mViewModel.getMaximalPasswordPolicy();
        int warningText;
        switch (passwordPolicy) {
            // Levels 0 and 1 share the weak message, 2 maps to fair and 3 maps to strong.
            case 0:
            case 1:
                warningText = R.string.common_message_password_policy_weak;
                break;
            case 2:
                warningText = R.string.common_message_password_policy_fair;
                break;
            case 3:
                warningText = R.string.common_message_password_policy_strong;
                break;
            default:
                warningText = 0;
                break;
        }

        mBinding.labelDescription.setText(warningText);

        // Next starts disabled and only the text watcher below enables it.
        mBinding.buttonNext.setEnabled(false);
        // One watcher is added to both fields and rereads both on every change, so an edit in
        // either field re-evaluates the button. For example "abc" with an empty repeat keeps it
        // disabled, while "abc" with "x" enables it, because the match is checked only on click.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = null;
                String passwordRepeat = null;
                // If reading either field throws, the values stay null and the button is disabled.
                try {
                    password = mBinding.editTextEnterValue.getText().toString();
                    passwordRepeat = mBinding.editTextRepeatValue.getText().toString();
                } catch (Exception e) {
                    e("Unexpected exception while getting values of EditTexts");
                }

                mBinding.buttonNext.setEnabled(password != null && passwordRepeat != null
                        && !password.isEmpty() && !passwordRepeat.isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        // The password input type and the transformation method are both set, so the typed
        // characters are masked in both fields.
        mBinding.editTextEnterValue.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mBinding.editTextRepeatValue.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mBinding.editTextEnterValue.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mBinding.editTextRepeatValue.setTransformationMethod(PasswordTransformationMethod.getInstance());

        mBinding.editTextEnterValue.addTextChangedListener(textWatcher);
        mBinding.editTextRepeatValue.addTextChangedListener(textWatcher);

        getHostActivity().openSoftKeyboard(mBinding.editTextEnterValue);

        mBinding.buttonNext.setOnClickListener(view -> {
            ViewEditor.getInstance().registerClick(view,
                    "Button \"Next\" when creating password for migration");
            try {
                getHostActivity().hideSoftKeyboard();
                String password = mBinding.editTextEnterValue.getText().toString();
                String passwordRepeat = mBinding.editTextRepeatValue.getText().toString();

                // The checks run in this order, so an empty field is reported before a mismatch
                // and a mismatch before a policy failure.
                if(password.isEmpty() || passwordRepeat.isEmpty()) {
                    handleError(getString(R.string.common_error_password_required));
                } else if(!password.equals(passwordRepeat)) {
                    handleError(getString(R.string.common_error_passwords_do_not_match));
                } else {
                    if (!TextTools.isPasswordValid(password, passwordPolicy)) {
                        // A policy failure always shows the weak-policy message, whatever level
                        // was chosen.
                        handleError(getString(R.string.common_message_password_policy_weak));
                    } else {
                        mBinding.labelEnterValueError.setVisibility(View.GONE);
                        // Next is disabled before storing, so repeated taps cannot call the store
                        // again until a field edit re-enables it.
                        mBinding.buttonNext.setEnabled(false);
                        mViewModel.tryStoreKeysWithNewPassword(password);
                    }
                }
            } catch (Exception e) {
                // A failure here is only logged, and no error is shown to the user.
                e("Cannot get data from EditText", e);
            }
        });

        getHostActivity().openSoftKeyboard(mBinding.editTextEnterValue);
    }

    @Override
    protected FragmentCreatePasswordBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentCreatePasswordBinding.inflate(inflater, container, false);
    }
}
