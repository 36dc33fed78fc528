/*
 * Shows a single text-entry step whose title, description, button text, input type, default value
 * and hint all come from the view model. Next hides the soft keyboard and passes the field's raw
 * text to checkValue. Error text from the view model switches the error label and the field
 * background between its normal and error drawables. While the screen is set up it starts
 * listening for SMS user consent through Google Play services. setSmsCodeIntoTextEnterValue lets a
 * caller that holds the fragment put a received code into the field and onto the clipboard.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentEnterValueBinding;
import ru.lorravel.app.mvvm.viewmodels.AbstractViewModelWithCheckValue;
import ru.lorravel.app.utils.ViewEditor;

public class EnterValueFragment extends AbstractPayControlFragment<FragmentEnterValueBinding, AbstractViewModelWithCheckValue> {

    @Override
    public View[] getCustomizableViews() {
        // The field, the error label and the next button are handed to the base class for
        // customization.
        return new View[]{
                mBinding.editTextEnterValue,
                mBinding.labelEnterValueError,
                mBinding.buttonNext
        };
    }

    @Override
    protected void initializeViews() {
        mBinding.labelTitle.setText(mViewModel.getTitle());
        mBinding.labelDescription.setText(mViewModel.getDescription());
        mBinding.buttonNext.setText(mViewModel.getButtonText());

        mBinding.buttonNext.setOnClickListener(v -> {
            ViewEditor.getInstance().registerClick(v, "Button \"Next\" after entering value");
            getHostActivity().hideSoftKeyboard();
            // The text goes to checkValue exactly as typed, without trimming.
            mViewModel.checkValue(mBinding.editTextEnterValue.getText().toString());
        });


        mBinding.editTextEnterValue.setInputType(mViewModel.getInputType());

        // Masking is added when the type's variation is the text password variation.
        if ((mViewModel.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            // A numeric password type (variation bits 0x10) does not match the text password
            // variation 0x80, so it gets no masking here.
            mBinding.editTextEnterValue.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // A default value takes priority over the hint and enables the button at once; with
        // neither, the button keeps whatever enabled state the layout gives it.
        if (mViewModel.getDefaultValue() != null) {
            mBinding.editTextEnterValue.setText(mViewModel.getDefaultValue());
            mBinding.buttonNext.setEnabled(true);

        } else if (mViewModel.getHint() != null) {
            mBinding.editTextEnterValue.setHint(mViewModel.getHint());
            mBinding.buttonNext.setEnabled(false);
        }

        // The watcher is added after the default text is set, so that setText does not fire it and
        // the initial enabled state comes from the branch above.
        mBinding.editTextEnterValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s == null ? "" : s.toString();
                // The button is enabled exactly when the field is non-empty, so a field holding
                // only spaces still counts as filled.
                mBinding.buttonNext.setEnabled(!text.isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        getHostActivity().openSoftKeyboard(mBinding.editTextEnterValue);

        // The current error is applied at once, so the field shows the right state before the
        // observer delivers its first value.
        handleError(mViewModel.getErrorText().getValue());
        mViewModel.getErrorText().observe(getViewLifecycleOwner(), this::handleError);


        // создаем экземпляр клиента Consent, позволяют использовать Google Play Services
        SmsRetrieverClient client = SmsRetriever.getClient(getHostActivity().getApplicationContext());
        // запускаем слушателя
        client.startSmsUserConsent(null);


    }

    public void handleError(String error) {

        // A null or empty error hides the label and puts back the active background; any other
        // text shows the label and the error background.
        if (error == null || error.isEmpty()) {
            mBinding.labelEnterValueError.setVisibility(View.GONE);
            mBinding.editTextEnterValue.setBackgroundResource(R.drawable.edittext_active);

        } else {
            mBinding.labelEnterValueError.setVisibility(View.VISIBLE);
            mBinding.labelEnterValueError.setText(error);
            mBinding.editTextEnterValue.setBackgroundResource(R.drawable.edittext_error);
        }
    }

    @Override
    protected FragmentEnterValueBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentEnterValueBinding.inflate(inflater, container, false);
    }


    public void setSmsCodeIntoTextEnterValue(String smsCode) {
        // The steps run in order: hide the keyboard, set the text, copy it to the clipboard with
        // an empty label, reopen the keyboard, then move the cursor to the end of the code.
        getHostActivity().hideSoftKeyboard();
        mBinding.editTextEnterValue.setText(smsCode);
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", smsCode);
        clipboardManager.setPrimaryClip(clip);
        getHostActivity().openSoftKeyboard(mBinding.editTextEnterValue);
        mBinding.editTextEnterValue.setSelection(mBinding.editTextEnterValue.getText().length());

    }

}
