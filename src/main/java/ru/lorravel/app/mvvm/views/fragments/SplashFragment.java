/*
 * A splash screen that only inflates FragmentSplashBinding for MainViewModel, adding no view setup
 * or click handling of its own.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.lorravel.app.databinding.FragmentSplashBinding;
import ru.lorravel.app.mvvm.viewmodels.MainViewModel;

public class SplashFragment extends AbstractPayControlFragment<FragmentSplashBinding, MainViewModel> {

  @Override
  protected FragmentSplashBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
    return FragmentSplashBinding.inflate(inflater, container, false);
  }

}
