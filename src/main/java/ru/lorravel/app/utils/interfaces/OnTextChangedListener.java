package ru.lorravel.app.utils.interfaces;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose implementers only need to handle the change itself.
 */
public interface OnTextChangedListener extends TextWatcher {
    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void afterTextChanged(Editable s) {
    }
}
