/*
 * Binds the fragment_plain_loader layout, whose only required child is a progress bar under a
 * LinearLayout root; inflate builds the tree and passes it to bind, which either returns the
 * binding or throws a NullPointerException naming the missing ID.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class FragmentPlainLoaderBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ProgressBar progressBar;

  private FragmentPlainLoaderBinding(LinearLayout rootView, ProgressBar progressBar) {
    this.rootView = rootView;
    this.progressBar = progressBar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static FragmentPlainLoaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentPlainLoaderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_plain_loader, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentPlainLoaderBinding bind(View rootView) {
    // A single lookup needs no labeled block, so the failure is handled in place.
    int id = R.id.progress_bar;
    ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
    if (progressBar == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root must be a LinearLayout, or the cast throws ClassCastException.
    return new FragmentPlainLoaderBinding((LinearLayout) rootView, progressBar);
  }
}
