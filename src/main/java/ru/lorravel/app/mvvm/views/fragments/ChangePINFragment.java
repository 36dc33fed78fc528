/*
 * Lets the user enter a new PIN twice and submit it to the key-info view model. Both fields take
 * digits and mask them, and one shared watcher enables Next only while both are non-empty. A click
 * compares the two values: a match goes to checkValue and a mismatch becomes error text. Error
 * text held in the view model drives handleError, once during setup and then on every change while
 * the view lives.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentChangePinBinding;
import ru.lorravel.app.mvvm.viewmodels.KeyInfoViewModel;
import ru.lorravel.app.utils.ViewEditor;

/**
 * Фрагмент изменения ПИН-кода, используемого в приложении
 */
public class ChangePINFragment extends AbstractPayControlFragment
        <FragmentChangePinBinding, KeyInfoViewModel> {

    /**
     * Freezes the form by disabling both fields and Next; this class never re-enables the fields.
     */
    public void disablePrompt() {

        mBinding.editTextEnterValue.setEnabled(false);
        mBinding.editTextRepeatValue.setEnabled(false);
        mBinding.buttonNext.setEnabled(false);
    }

    @NonNull
    @Override
    public View[] getCustomizableViews() {
        // The error label is themed along with the fields and Next.
        return new View[] {
                mBinding.editTextEnterValue,
                mBinding.editTextRepeatValue,
                mBinding.labelEnterValueError,
                mBinding.buttonNext };
    }

    /**
     * Обработчик настройки формы ошибки
     * @param text Текст
     */
    public void handleError(String text) {
        // Null and empty both mean no error: the label is removed from layout and both fields go
        // back to the active background.
        if (text == null || text.isEmpty()) {
            mBinding.labelEnterValueError.setVisibility(View.GONE);
            mBinding.editTextEnterValue.setBackgroundResource(R.drawable.edittext_active);
            mBinding.editTextRepeatValue.setBackgroundResource(R.drawable.edittext_active);
        } else {
            // Any other text is shown in the label, and both fields switch to the error background
            // together.
            mBinding.labelEnterValueError.setVisibility(View.VISIBLE);
            mBinding.labelEnterValueError.setText(text);
            mBinding.editTextEnterValue.setBackgroundResource(R.drawable.edittext_error);
            mBinding.editTextRepeatValue.setBackgroundResource(R.drawable.edittext_error);
        }
    }

    @Override
    protected void initializeViews() {
        // One watcher serves both fields, so an edit in either re-evaluates the pair.
        final var textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String value_1 = null;
                String value_2 = null;
                try {
                    value_1 = mBinding
                            .editTextEnterValue.getText().toString();
                    value_2 = mBinding
                            .editTextRepeatValue.getText().toString();
                } catch (Exception exception) {
                    // On failure a value stays null and Next is disabled below.
                    e("Unexpected exception while getting values of EditTexts");
                }
                // Аккуратно проверяем,
                // чтобы не завалить приложение на ровном месте
                mBinding.buttonNext.setEnabled(
                        value_1 != null && value_2 != null
                        && !value_1.isEmpty() && !value_2.isEmpty());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        };
        // The number input class brings up a numeric keyboard; masking comes from the
        // transformation method set afterwards.
        mBinding.editTextEnterValue
                .setInputType(InputType.TYPE_CLASS_NUMBER);
        mBinding.editTextRepeatValue
                .setInputType(InputType.TYPE_CLASS_NUMBER);
        mBinding.editTextEnterValue.setTransformationMethod(
                PasswordTransformationMethod.getInstance());
        mBinding.editTextRepeatValue.setTransformationMethod(
                PasswordTransformationMethod.getInstance());
        mBinding.editTextEnterValue.addTextChangedListener(textWatcher);
        mBinding.editTextRepeatValue.addTextChangedListener(textWatcher);
        mBinding.buttonNext.setOnClickListener(view -> {
            ViewEditor.getInstance()
                    .registerClick(view, "Button \"Next\" when creating password");
            getHostActivity().hideSoftKeyboard();
            final var value = mBinding.editTextEnterValue.getText().toString();
            // Next is enabled without checking equality, so the match test happens here. For
            // example, "1234" and "1235" fail and post the mismatch text, while "1234" twice goes
            // to checkValue.
            if (mBinding.editTextRepeatValue.getText().toString().equals(value)) {
                // A match hides the label with INVISIBLE, keeping its space, unlike the GONE used
                // by handleError.
                mBinding.labelEnterValueError.setVisibility(View.INVISIBLE);
                mViewModel.checkValue(value);
            }
            else {
                // The label shows at once, but its text arrives through the observer after
                // postValue delivers it on the main thread.
                mBinding.labelEnterValueError.setVisibility(View.VISIBLE);
                mViewModel.getErrorText()
                        .postValue(getString(R.string.key_info_error_pins_do_not_match));
            }
        });
        // Applies the current error state immediately, so the form matches it before the observer
        // below is registered.
        handleError(mViewModel.getErrorText().getValue());
        // Все стандартно: подпись на изменение
        // основной модели представления
        mViewModel.getErrorText()
                .observe(getViewLifecycleOwner(), this::handleError);
    }

    @NonNull
    @Override
    protected FragmentChangePinBinding getViewBinding(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentChangePinBinding.inflate(inflater, container, false);
    }
}
