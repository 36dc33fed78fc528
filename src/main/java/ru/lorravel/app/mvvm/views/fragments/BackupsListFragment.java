package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentBackupsListBinding;
import ru.lorravel.app.mvvm.viewmodels.BackupsViewModel;
import ru.lorravel.app.mvvm.views.adapters.BackupsAdapter;

/**
 * Фрагмент, отображение список доступных резервных копий
 */
public class BackupsListFragment extends AbstractPayControlFragment
        <FragmentBackupsListBinding, BackupsViewModel> {

    /** Адаптер для взаимодействия со списком резервных копий */
    BackupsAdapter mAdapter;

    @Override
    protected void initializeViews() {
        // In restoration-only mode the title is a plural built from the backup count, so 1 and 5
        // backups pick different forms. Otherwise a fixed title is used.
        if (mViewModel.isRestorationOnly())
            mBinding.labelBackupsTitle.setText(
                    getQuantityString(
                            R.plurals.backups_title_available_backups,
                            mViewModel.getBackups().size()));
        else
            mBinding.labelBackupsTitle.setText(
                    R.string.backups_title_backups_list);
        mBinding.recyclerViewBackups.setLayoutManager(
                new LinearLayoutManager(getActivity()));
        // The adapter lives as long as the fragment, so later calls refresh its items from the
        // view model and hand it to the newly inflated list.
        if (mAdapter == null)
            mAdapter = new BackupsAdapter(mViewModel.getBackups(), this);
        else mAdapter.updateItems(mViewModel.getBackups());
        mBinding.recyclerViewBackups.setAdapter(mAdapter);
    }

    /**
     * Общедоступный метод для обновления всех элементов после
     * манипуляций с моделью-представлением
     */
    public void updateItems() {
        // This does nothing before the adapter exists.
        if (mAdapter != null)
            mAdapter.updateItems(mViewModel.getBackups());
    }

    @NonNull
    @Override
    protected FragmentBackupsListBinding getViewBinding
            (@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentBackupsListBinding.inflate(
                inflater, container, false);
    }
}
