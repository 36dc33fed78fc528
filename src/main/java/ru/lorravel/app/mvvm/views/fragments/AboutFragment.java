/*
 * Shows the about screen: once the base class has bound the view model, the text of an asset file,
 * whose path comes from a string resource, is run through TextTools markdown handling and placed
 * in the about text view.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentAboutBinding;
import ru.lorravel.app.mvvm.viewmodels.PlainViewModel;
import ru.lorravel.app.utils.FileSystemUtils;
import ru.lorravel.app.utils.TextTools;

/**
 * Фрагмент с информацией об приложении
 */
public class AboutFragment extends AbstractPayControlFragment<FragmentAboutBinding, PlainViewModel> {

    @Override
    protected void initializeViews() {
        mBinding.textAbout
                .setText(TextTools.getTextWithMarkDown(FileSystemUtils
                        .getInstance().readFileFromAssets(getString(
                                R.string.about_config_path))));
    }

    @Override
    protected FragmentAboutBinding getViewBinding
            (LayoutInflater inflater, ViewGroup container) {
        // Passes false for attaching, because the base class returns this root from onCreateView.
        return FragmentAboutBinding
                .inflate(inflater, container, false);
    }
}
