/*
 * Drives a four-digit PIN entry screen. Keypad calls such as addPinCode and crossClicked edit a
 * per-type code held in pinCodeCache, and pinCodeProcess then republishes the code length,
 * keyboard state and next-step flags through LiveData. The current PinCodeType picks which cache
 * entry is edited, so setPinCodeType must run before any digit is added. Codes are read back with
 * a padding suffix appended, and a created code counts as confirmed when it equals the ENTER
 * entry. A mismatch or an incorrect password locks the keyboard, then a background thread unlocks
 * it after one second and clears the entry on the main thread.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import ru.lorravel.app.custom_views.keyboard.KeyboardViewState;
import ru.lorravel.app.custom_views.pincode.PinCodeViewState;
import ru.lorravel.app.mvvm.models.PinCodeType;

public abstract class AbstractViewModelCustomViewValue extends AbstractViewModelWithCheckValue {

    /**
     * Appended to every code the getters return, so a complete four-digit code reads back six
     * characters long.
     */
    private final String PIN_CODE_PADDING_SYMBOL = "00";
    private final int PIN_CODE_LENGTH = 4;
    private final String currentPinCode = "";
    private PinCodeType mPinCodeType;
    /**
     * Holds the codes being typed, one per PinCodeType; addPinCode and crossClicked edit only the
     * entry for mPinCodeType.
     */
    private final Map<PinCodeType, String> pinCodeCache = new HashMap<>();

    private final MutableLiveData<PinCodeViewState> mPinCodeState = new MutableLiveData<>(new PinCodeViewState(0));
    public LiveData<PinCodeViewState> pinCodeViewState = mPinCodeState;

    private final MutableLiveData<String> mIncorrectPasswordError = new MutableLiveData<>("");
    public LiveData<String> incorrectPasswordError = mIncorrectPasswordError;
    private final MutableLiveData<Boolean> mIsPinCodeMismatch = new MutableLiveData<>(false);
    public LiveData<Boolean> isPinCodeMismatch = mIsPinCodeMismatch;

    private final MutableLiveData<KeyboardViewState> mKeyboardViewState = new MutableLiveData<>(new KeyboardViewState());
    public LiveData<KeyboardViewState> keyboardViewState = mKeyboardViewState;

    protected final MutableLiveData<Boolean> mNextState = new MutableLiveData<>(false);
    public LiveData<Boolean> nextState = mNextState;

    private final MutableLiveData<Boolean> mCredentialCodeState = new MutableLiveData<>(false);
    public LiveData<Boolean> credentialCodeState = mCredentialCodeState;

    /**
     * The first element is true for a complete ENTER_CREDENTIALS code; the second is the same
     * confirmed-code flag that mNextState carries.
     */
    private final MutableLiveData<Pair<Boolean, Boolean>> mCombineNextState = new MutableLiveData<>(new Pair<>(false, false));
    public LiveData<Pair<Boolean, Boolean>> combineNextState = mCombineNextState;


    /**
     * Posts the message, then locks input through the mismatch cycle, which also clears the
     * current entry after the delay.
     */
    public void onIncorrectPasswordProvided(String errorMsg) {
        mIncorrectPasswordError.postValue(errorMsg);
        toggleMismatchPinCodeState();
    }

    public String getCredentialsPinCode() {
        return getPinCodeByType(PinCodeType.ENTER_CREDENTIALS);
    }

    public String getCreatedPinCode() {
        return getPinCodeByType(PinCodeType.CREATE);
    }

    public String getEnteredPinCode() {
        return getPinCodeByType(PinCodeType.ENTER);
    }

    /**
     * A type with no entry reads as the padding alone; for example, cache {CREATE: "1234"} gives
     * "123400".
     */
    private String getPinCodeByType(PinCodeType pinCodeType) {
        return pinCodeCache.getOrDefault(pinCodeType, "")
                .concat(PIN_CODE_PADDING_SYMBOL);
    }

    private void setCombineNextState(PinCodeType pinCodeType) {
        final boolean nextState;
        // Credentials pin code is complete when it has 4 digits plus the 2-symbol padding
        boolean credentialPinCodeState = pinCodeType == PinCodeType.ENTER_CREDENTIALS && getCredentialsPinCode().length() == 6;
        // True only when the created code has four digits, equals the ENTER code and the current
        // type is not ENTER_CREDENTIALS; for example, CREATE "1234" with ENTER "1234" gives true.
        nextState = createdEqualsRepeated() && (mPinCodeType != PinCodeType.ENTER_CREDENTIALS)
                && pinCodeCache.getOrDefault(PinCodeType.CREATE, "").length() == PIN_CODE_LENGTH;
        mNextState.postValue(nextState);
        // setValue must run on the main thread, so this method and pinCodeProcess must be called
        // there.
        mCombineNextState.setValue(new Pair<>(credentialPinCodeState, nextState));
    }

    private void pinCodeProcess(String currentPinCode) {
        // The code is cached first because setCombineNextState and createdEqualsRepeated read the
        // cache, not the argument.
        pinCodeCache.put(mPinCodeType, currentPinCode);

        PinCodeViewState pinCodeViewState = new PinCodeViewState(currentPinCode.length());
        // The third keyboard flag is on only when at least one digit is entered.
        mKeyboardViewState.setValue(new KeyboardViewState(true, false, !currentPinCode.isEmpty()));
        mPinCodeState.setValue(pinCodeViewState);

        // A full-length credentials code clears any earlier incorrect-password message, before the
        // code is checked (the check may post a new one).
        boolean clearErrorState = mPinCodeType == PinCodeType.ENTER_CREDENTIALS
                && currentPinCode.length() == PIN_CODE_LENGTH;

        if (clearErrorState) {
            mIncorrectPasswordError.postValue("");
        }

        setCombineNextState(mPinCodeType);

        // Fires when the fourth digit of the repeat entry makes it differ, as with CREATE "1234"
        // and ENTER "1235"; the created code stays cached.
        boolean mismatchState = mPinCodeType == PinCodeType.ENTER && currentPinCode.length() == PIN_CODE_LENGTH
                && !createdEqualsRepeated();

        if (mismatchState) {
            toggleMismatchPinCodeState();
        }
    }

    private Boolean createdEqualsRepeated() {
        // Both sides carry the same padding, so this compares the raw codes.
        return getCreatedPinCode().equals(getEnteredPinCode());
    }

    /**
     * Toggle the state to reflect that the pin code is mismatched.
     */
    private void toggleMismatchPinCodeState() {
        // A new trigger does nothing while the flag already reads true.
        if (Boolean.TRUE.equals(mIsPinCodeMismatch.getValue())) {
            return;
        }
        mKeyboardViewState.postValue(new KeyboardViewState(false, false, false));
        mIsPinCodeMismatch.postValue(true);

        Thread pinCodeResetThread = new Thread(() -> {

            try {
                // Keeps the locked keyboard and the mismatch flag visible for one second; the
                // finally block restores them even if the sleep is interrupted.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e("Thread was interrupted", e);
            } finally {
                mIsPinCodeMismatch.postValue(false);
                mKeyboardViewState.postValue(new KeyboardViewState(true, false, true));
                // pinCodeProcess uses setValue, so it is posted to the main looper instead of
                // running on this worker thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = () -> pinCodeProcess("");
                mainHandler.post(myRunnable);
            }
        });

        pinCodeResetThread.start();
    }

    public void addPinCode(String pin) {
        d("added code digit");
        // Appends the digit only while fewer than four are stored; a full code is passed back
        // unchanged, so extra taps just refresh the views.
        String newPinCode = Optional
                .ofNullable(pinCodeCache.get(mPinCodeType))
                .filter(p -> p.length() < PIN_CODE_LENGTH)
                .map(p -> p.concat(pin))
                .orElse(pinCodeCache.get(mPinCodeType));
        pinCodeProcess(newPinCode);
    }

    public void crossClicked() {
        // Drops the last digit; an empty code stays empty.
        String newPinCode = Optional
                .ofNullable(pinCodeCache.get(mPinCodeType))
                .filter(p -> p.length() != 0)
                .map(p -> p.substring(0, p.length() - 1))
                .orElse(pinCodeCache.get(mPinCodeType));
        pinCodeProcess(newPinCode);
    }

    /**
     * Resets only the new type's entry, so a CREATE code survives a switch to ENTER.
     */
    public void setPinCodeType(PinCodeType pinCodeType) {
        d("change pin code type to : " + pinCodeType);
        mPinCodeType = pinCodeType;
        mPinCodeState.postValue(new PinCodeViewState(0));
        pinCodeCache.put(pinCodeType, "");
    }

    /**
     * Empties the current type's entry and restores the default view states; setValue means this
     * must run on the main thread.
     */
    public void clearCustomViewsState() {
        pinCodeCache.put(mPinCodeType, "");
        mPinCodeState.setValue(new PinCodeViewState(0));
        mKeyboardViewState.setValue(new KeyboardViewState());
    }

}
