/*
 * Drives a PIN-style password entry with a custom keypad and a dot indicator, both rendered from
 * view model LiveData. Keypad digits go to addPinCode and the right button to crossClicked. The
 * view model then publishes new states, which this fragment renders. Next becomes enabled once the
 * dots are filled. Tapping it switches the pin type to ENTER and posts a state number that depends
 * on the concrete view model class.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.R;
import ru.lorravel.app.custom_views.keyboard.KeyboardViewState;
import ru.lorravel.app.custom_views.pincode.PinCodeViewState;
import ru.lorravel.app.databinding.FragmentCreateNewPasswordBinding;
import ru.lorravel.app.mvvm.models.PinCodeType;
import ru.lorravel.app.mvvm.viewmodels.AbstractViewModelCustomViewValue;
import ru.lorravel.app.mvvm.viewmodels.KeyInfoViewModel;
import ru.lorravel.app.mvvm.viewmodels.RegistrationViewModel;

public class CreatePasswordFragment extends
        AbstractPayControlFragment<FragmentCreateNewPasswordBinding, AbstractViewModelCustomViewValue> {

    @Override
    public View[] getCustomizableViews() {
        return new View[] {
                mBinding.keyboard,
        };
    }
    private void handleKeyBoardViewState(KeyboardViewState s) {
        mBinding.keyboard.render(s);
    }

    /**
     * The pin code state also controls Next, so the button follows isFilledDots on every emission.
     */
    private void handlePinCodeViewState(PinCodeViewState s) {
        mBinding.pincode.render(s);
        mBinding.next.setEnabled(s.isFilledDots());
    }

    public void disablePrompt() {

    }

    @Override
    protected void initializeViews() {
        // The custom view state is cleared before the observers below are attached.
        mViewModel.clearCustomViewsState();
        mBinding.labelTitle.setText(mViewModel.getTitle());
        mBinding.labelDescription.setText(R.string.common_message_password_policy_weak);
        mBinding.keyboard.setOnKeypadButtonClicked(s -> mViewModel.addPinCode(s));
        mBinding.keyboard.setOnRightButtonClicked(() -> mViewModel.crossClicked());
        // Observers are bound to the view lifecycle owner, so they stop when this fragment's view
        // is destroyed.
        mViewModel.pinCodeViewState.observe(getViewLifecycleOwner(), s -> handlePinCodeViewState(s));
        mViewModel
                .keyboardViewState
                .observe(getViewLifecycleOwner(), s -> handleKeyBoardViewState(s));
        mBinding.next.setOnClickListener(v -> {
            mViewModel.setPinCodeType(PinCodeType.ENTER);
            // A view model of any other type only gets its pin type changed, and no state is
            // posted.
            if (mViewModel instanceof RegistrationViewModel) {
                mViewModel.postState(18);
            } else if (mViewModel instanceof KeyInfoViewModel) {
                mViewModel.postState(10);
            }
        });
    }

    @Override
    protected FragmentCreateNewPasswordBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentCreateNewPasswordBinding.inflate(inflater, container, false);
    }
}
