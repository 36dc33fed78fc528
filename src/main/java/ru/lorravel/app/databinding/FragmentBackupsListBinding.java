/*
 * Binds the fragment_backups_list layout: a LinearLayout root with a title TextView, a
 * RecyclerView and two plain Views, each found by id. The inflate overloads build the tree and
 * forward it to bind. bind returns a holder only when all four ids resolve; otherwise it throws a
 * NullPointerException with the first missing id's name.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentBackupsListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a plain View, so only presence by id is required, not any particular subclass.
   */
  @NonNull
  public final View bottomGradient;

  @NonNull
  public final TextView labelBackupsTitle;

  @NonNull
  public final RecyclerView recyclerViewBackups;

  /**
   * Required just like bottomGradient. A layout without it fails in bind even if the list itself
   * is present.
   */
  @NonNull
  public final View topGradient;

  private FragmentBackupsListBinding(@NonNull LinearLayout rootView,
      @NonNull View bottomGradient, @NonNull TextView labelBackupsTitle,
      @NonNull RecyclerView recyclerViewBackups, @NonNull View topGradient) {
    this.rootView = rootView;
    this.bottomGradient = bottomGradient;
    this.labelBackupsTitle = labelBackupsTitle;
    this.recyclerViewBackups = recyclerViewBackups;
    this.topGradient = topGradient;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBackupsListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent leaves root layout_* attributes unused until the root is added to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBackupsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams, because attachToRoot is false. Attaching happens
    // separately and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_backups_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBackupsListBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      // The lookup order decides the reported id. With bottom_gradient and top_gradient both
      // absent, the error names bottom_gradient.
      id = R.id.bottom_gradient;
      View bottomGradient = ViewBindings.findChildViewById(rootView, id);
      if (bottomGradient == null) {
        break missingId;
      }

      id = R.id.label_backups_title;
      TextView labelBackupsTitle = ViewBindings.findChildViewById(rootView, id);
      if (labelBackupsTitle == null) {
        break missingId;
      }

      id = R.id.recycler_view_backups;
      RecyclerView recyclerViewBackups = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewBackups == null) {
        break missingId;
      }

      id = R.id.top_gradient;
      View topGradient = ViewBindings.findChildViewById(rootView, id);
      if (topGradient == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all four lookups
      // have succeeded.
      return new FragmentBackupsListBinding((LinearLayout) rootView, bottomGradient,
          labelBackupsTitle, recyclerViewBackups, topGradient);
    }
    // For example, "ru.lorravel.app:id/recycler_view_backups" when the list is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
