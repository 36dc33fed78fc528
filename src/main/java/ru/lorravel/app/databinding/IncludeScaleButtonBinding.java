/*
 * Wraps the include_scale_button layout, whose root is a single TextView, in a ViewBinding. Both
 * inflate overloads lead to bind, which only checks for null and casts the root. There are no
 * child lookups, so the binding holds nothing but that one view.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;

public final class IncludeScaleButtonBinding implements ViewBinding {

  @NonNull
  private final TextView rootView;

  private IncludeScaleButtonBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeScaleButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeScaleButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is fixed to false here, so the parent only supplies layout params; attaching
    // happens separately below.
    View root = inflater.inflate(R.layout.include_scale_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeScaleButtonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new IncludeScaleButtonBinding((TextView) rootView);
  }
}
