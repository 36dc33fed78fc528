package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import ru.lorravel.app.databinding.FragmentKeysToLoginBinding;
import ru.lorravel.app.mvvm.viewmodels.LoginViewModel;
import ru.lorravel.app.mvvm.views.adapters.KeysToLoginAdapter;

/**
 * Built only once per fragment instance; when views are rebuilt, the existing adapter gets
 * the current list of users to log in and is attached to the new RecyclerView.
 */
public class KeysToLoginFragment extends AbstractPayControlFragment<FragmentKeysToLoginBinding, LoginViewModel> {
    private KeysToLoginAdapter mAdapter;

    @Override
    protected void initializeViews()
    {
        // A new layout manager is set on every call, because each inflated RecyclerView needs its
        // own.
        mBinding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        if (mAdapter == null) {
            mAdapter = new KeysToLoginAdapter(mViewModel.getUsersToLogin(), this);
            mBinding.recyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.updateItems(mViewModel.getUsersToLogin());
            mBinding.recyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    protected FragmentKeysToLoginBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentKeysToLoginBinding.inflate(inflater, container, false);
    }
}
