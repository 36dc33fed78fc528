/*
 * Shows a PIN entry screen built on the create-new-password layout, with the view model owning the
 * PIN while the fragment only forwards input and renders state. Keypad presses and the right-hand
 * button go straight to the view model. Its LiveData streams then drive the PIN indicator, the
 * keyboard, whether the next button is enabled, the inline error, snackbar errors and the
 * description label. The combineNextState stream decides what the next button does and can trigger
 * a check of the stored credentials PIN on its own.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;

import ru.lorravel.app.R;
import ru.lorravel.app.custom_views.keyboard.KeyboardViewState;
import ru.lorravel.app.custom_views.pincode.PinCodeViewState;
import ru.lorravel.app.databinding.FragmentCreateNewPasswordBinding;
import ru.lorravel.app.mvvm.viewmodels.AbstractViewModelCustomViewValue;

public class EnterPasswordFragment extends AbstractPayControlFragment<FragmentCreateNewPasswordBinding, AbstractViewModelCustomViewValue> {

    @Override
    protected void initializeViews() {
        mBinding.labelTitle.setText(mViewModel.getTitle());

        // Each key code is handed to addPinCode unchanged; the fragment keeps no digits of its
        // own, so the entered PIN is read back only through the view model.
        mBinding.keyboard.setOnKeypadButtonClicked(keyCode -> mViewModel.addPinCode(keyCode));
        mBinding.keyboard.setOnRightButtonClicked(() -> mViewModel.crossClicked());

        // Observers are tied to the view lifecycle owner, so they are dropped when the view is
        // destroyed and registered afresh when it is recreated, without piling up duplicates.
        mViewModel.pinCodeViewState.observe(getViewLifecycleOwner(), this::handlePinCodeViewState);
        mViewModel.keyboardViewState.observe(getViewLifecycleOwner(), this::handleKeyBoardViewState);
        mViewModel.nextState.observe(getViewLifecycleOwner(), this::handleNextState);
        mViewModel.incorrectPasswordError.observe(getViewLifecycleOwner(), this::handleIncorrectPasswordError);
        mViewModel.isPinCodeMismatch.observe(getViewLifecycleOwner(), this::handlePinCodeMismatch);
        mViewModel.getErrorText().observe(getViewLifecycleOwner(), this::handleError);
        // Every emission replaces the next button's click listener, so a click always acts on the
        // latest pair; when pair.first is true the stored credentials PIN is checked at once,
        // before any click.
        mViewModel.combineNextState.observe(getViewLifecycleOwner(), pair -> {
            if (pair.first) {
                mViewModel.checkValue(mViewModel.getCredentialsPinCode());
            }

            mBinding.next.setOnClickListener(v -> {
                if (pair.first) {
                    // With pair.first true, a click posts state 2 rather than checking again,
                    // because the check already ran when the pair arrived.
                    mViewModel.postState(2);
                } else {
                    mViewModel.checkValue(mViewModel.getEnteredPinCode());
                }
            });
        });
    }

    private void handleError(String error) {
        // A null or empty error shows nothing; nothing is hidden here because the snackbar goes
        // away by itself.
        if (error != null && !error.isEmpty()) {
            getHostActivity().showSnackBar(error);
        }
    }

    @Override
    public View[] getCustomizableViews() {
        // An empty array leaves no view of this screen open to customization.
        return new View[0];
    }

    @Override
    protected FragmentCreateNewPasswordBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentCreateNewPasswordBinding.inflate(inflater, container, false);
    }

    private void handlePinCodeViewState(PinCodeViewState pinCodeViewState) {
        mBinding.pincode.render(pinCodeViewState);
    }

    private void handleKeyBoardViewState(KeyboardViewState keyboardViewState) {
        mBinding.keyboard.render(keyboardViewState);
    }

    private void handleNextState(Boolean nextState) {
        mBinding.next.setEnabled(nextState);
    }

    /**
     * Обрабатываем изменения состояния ошибок
     *
     * @param value текст ошибки
     */
    private void handleIncorrectPasswordError(String value) {
        // GONE makes an empty message take no space; the value must not be null, since isEmpty is
        // called on it.
        mBinding.tvError.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        mBinding.tvError.setText(value);
    }


    /**
     * Если пин коды не совпали, показываем
     *
     * @param state состояние совпадения пин кодов
     */
    private void handlePinCodeMismatch(Boolean state) {
        // The same label carries both the mismatch warning and the policy hint, so each branch
        // sets its own text colour to undo the other.
        if (state) {
            mBinding.labelDescription.setText(R.string.common_message_password_mismatch);
            mBinding.labelDescription.setTextColor(getResources().getColor(R.color.colorError));
        } else {
            @StringRes int text = 0;
            // Policy 0 and 1 share the weak message, 2 gives fair and 3 gives strong.
            switch (mViewModel.getPasswordPolicy()) {
                case 0:
                case 1:
                    text = R.string.common_message_password_policy_weak;
                    break;
                case 2:
                    text = R.string.common_message_password_policy_fair;
                    break;
                case 3:
                    text = R.string.common_message_password_policy_strong;
            }
            mBinding.labelDescription.setText(text);
            mBinding.labelDescription.setTextColor(getResources().getColor(R.color.colorOnBackground));
        }
    }

}
