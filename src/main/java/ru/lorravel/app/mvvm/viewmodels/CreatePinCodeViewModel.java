/*
 * Holds the state of a PIN entry screen capped at four characters. addPinCode appends a digit and
 * crossClicked removes the last one. Both route through pinCodeProcess, which republishes the
 * code, the keyboard state and the count of filled positions to LiveData observers. currentCode is
 * the single source of these values, and initCustomViewsState returns the indicator and keyboard
 * to their initial state.
 */
package ru.lorravel.app.mvvm.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Optional;

import ru.lorravel.app.custom_views.keyboard.KeyboardViewState;
import ru.lorravel.app.custom_views.pincode.PinCodeViewState;

public class CreatePinCodeViewModel extends AbstractPayControlViewModel {

    private final MutableLiveData<PinCodeViewState> _pinCodeViewState = new MutableLiveData<>(new PinCodeViewState(0));
    public LiveData<PinCodeViewState> pinCodeViewState =_pinCodeViewState;

    private final MutableLiveData<KeyboardViewState> _keyboardViewState = new MutableLiveData<>(new KeyboardViewState());
    public LiveData<KeyboardViewState> keyboardViewState =_keyboardViewState;

    private final MutableLiveData<String> _currentCodeHolder = new MutableLiveData<>("");
    public LiveData<String> currentCodeHolder =_currentCodeHolder;

    private String currentCode = "";

    /**
     * setValue must run on the main thread. The keyboard's third flag follows whether any digit
     * has been entered.
     */
    private void pinCodeProcess(String currentCode) {
        _currentCodeHolder.setValue(currentCode);
        _keyboardViewState.setValue(new KeyboardViewState(
                true,
                false,
                !currentCode.isEmpty()
        ));
        _pinCodeViewState.setValue(new PinCodeViewState(currentCode.length()));
    }

    /**
     * Input is ignored once four characters are present: "123" plus "4" gives "1234", and a
     * further "5" leaves "1234".
     */
    public void addPinCode(String number) {
        currentCode =
                Optional.of(currentCode).filter(code -> code.length() < 4).map(code -> code.concat(number)).orElse(currentCode);
        pinCodeProcess(currentCode);
    }

    /**
     * On an empty code nothing is removed, but observers are still updated.
     */
    public void crossClicked() {
        currentCode =
                Optional.of(currentCode).filter(code -> code.length() != 0).map(code -> code.substring(0, code.length() - 1)).orElse(currentCode);
        pinCodeProcess(currentCode);
    }

    public void initCustomViewsState() {
        currentCode = "";
        _pinCodeViewState.setValue(new PinCodeViewState(0));
        _keyboardViewState.setValue(new KeyboardViewState());
    }
}
