/*
 * Binds the fragment_autosigner_attaching layout, whose root view is itself the RecyclerView.
 * There are no id lookups, so bind cannot fail on a missing child. It only null-checks the root
 * and casts it, and the same object fills both the root and the list field.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;

public final class FragmentAutosignerAttachingBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerViewAutosignerOptions;

  private FragmentAutosignerAttachingBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView recyclerViewAutosignerOptions) {
    this.rootView = rootView;
    this.recyclerViewAutosignerOptions = recyclerViewAutosignerOptions;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAutosignerAttachingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAutosignerAttachingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_autosigner_attaching, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAutosignerAttachingBinding bind(@NonNull View rootView) {
    // This explicit check is the only failure path for a missing view here, and its message names
    // the parameter, not a resource id.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No id search happens: the list is the root itself, so a root that is not a RecyclerView
    // throws ClassCastException here.
    RecyclerView recyclerViewAutosignerOptions = (RecyclerView) rootView;

    // Both constructor arguments are the same object, so getRoot() and
    // recyclerViewAutosignerOptions always return an identical reference.
    return new FragmentAutosignerAttachingBinding((RecyclerView) rootView,
        recyclerViewAutosignerOptions);
  }
}
