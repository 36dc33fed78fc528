/*
 * Fragment with no behaviour of its own: it inflates the empty layout, binds MainViewModel and
 * leaves all else to AbstractPayControlFragment.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.lorravel.app.databinding.FragmentEmptyBinding;
import ru.lorravel.app.mvvm.viewmodels.MainViewModel;

public class EmptyFragment extends AbstractPayControlFragment<FragmentEmptyBinding, MainViewModel> {
    @Override
    protected FragmentEmptyBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentEmptyBinding.inflate(inflater, container, false);
    }
}
