/*
 * Forwards text edits to a CreateSupportRequestFragment: only onTextChanged does any work, handing
 * the held fragment and the change range to that fragment's static handleTextChanged.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.text.Editable;

import ru.lorravel.app.utils.interfaces.OnTextChangedListener;

public final class SupportRequestTextWatcher implements OnTextChangedListener {
    /**
     * Receives every text change through the static handler; it is set once in the constructor.
     */
    public final CreateSupportRequestFragment fragment;

    public SupportRequestTextWatcher(CreateSupportRequestFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The before- and after-change callbacks defer to the interface defaults, so only in-place
        // edits reach the fragment.
        OnTextChangedListener.super.afterTextChanged(editable);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        OnTextChangedListener.super.beforeTextChanged(charSequence, start, count, after);
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        CreateSupportRequestFragment.handleTextChanged(this.fragment, charSequence, start, before, count);
    }
}
