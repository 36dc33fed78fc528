package ru.lorravel.app.mvvm.viewmodels;

import androidx.lifecycle.MutableLiveData;

/**
 * Class with functionality for validating values for some operations.
 * Create a subclass for your entity and override the method checkValue.
 * When implementing the method, keep in mind that an error can be pushed over the MutableLiveData mErrorText,
 * however, you can display an error separately. You can also use the mButtonText field, mDescription, etc.
 */
public abstract class AbstractViewModelWithCheckValue extends AbstractViewModelWithUser {

    protected String mButtonText;
    protected String mTitle;
    protected String mDescription;
    protected String mHint;
    protected String mDefaultValue;
    protected int mInputType;

    protected MutableLiveData<String> mErrorText;

    public AbstractViewModelWithCheckValue() {
    }

    public abstract void checkValue(String value);

    public String getButtonText() {
        return mButtonText;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getHint() {
        return mHint;
    }

    public int getInputType() {
        return mInputType;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Created on first call, so subclasses can post errors without setting mErrorText; later calls
     * return the same instance.
     */
    public MutableLiveData<String> getErrorText() {
        if (mErrorText == null) {
            mErrorText = new MutableLiveData<>();
        }
        return mErrorText;
    }

    /**
     * Reads mUser, which must be set before this or getPasswordPolicy is called.
     */
    public boolean canContinueWithoutPassword() {
        return mUser.getFlagsValue() == 0;
    }

    public void continueWithoutPassword() {
        // Only logs a warning; subclasses that allow skipping the password override this.
        w("Default implementation of continueWithoutPassword() does nothing");
    }

    public int getPasswordPolicy() {
        return mUser.getFlagsValue();
    }
}
