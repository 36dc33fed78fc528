/*
 * A loading screen holding only a progress bar, which it offers for customization; it works with
 * any AbstractPayControlViewModel.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.databinding.FragmentPlainLoaderBinding;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;

public class PlainLoaderFragment extends AbstractPayControlFragment<FragmentPlainLoaderBinding, AbstractPayControlViewModel> {

  @Override
  public View[] getCustomizableViews() {
    return new View[]{mBinding.progressBar};
  }

  @Override
  protected FragmentPlainLoaderBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
    return FragmentPlainLoaderBinding.inflate(inflater, container, false);
  }
}
