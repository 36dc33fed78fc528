/*
 * Binds a layout with an included toolbar and two fragment containers, primary and secondary,
 * under a ConstraintLayout root. bind looks up the toolbar first and hands it to
 * IncludeToolbarBinding.bind, then finds the primary and secondary containers. The binding exists
 * only when all of them are found; if one is missing, bind throws NullPointerException with that
 * view's resource name.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

/**
 * Use the static factory methods to create instances.
 */
public final class ActivityTwoFragmentsWithToolbarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final IncludeToolbarBinding layoutToolbar;

  @NonNull
  public final FrameLayout primaryFragmentContainer;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final FrameLayout secondaryFragmentContainer;

  private ActivityTwoFragmentsWithToolbarBinding(@NonNull ConstraintLayout rootView,
      @NonNull IncludeToolbarBinding layoutToolbar,
      @NonNull FrameLayout primaryFragmentContainer, @NonNull ConstraintLayout rootLayout,
      @NonNull FrameLayout secondaryFragmentContainer) {
    this.rootView = rootView;
    this.layoutToolbar = layoutToolbar;
    this.primaryFragmentContainer = primaryFragmentContainer;
    this.rootLayout = rootLayout;
    this.secondaryFragmentContainer = secondaryFragmentContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTwoFragmentsWithToolbarBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTwoFragmentsWithToolbarBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. The root is added to parent afterwards only when attachToParent
    // is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_two_fragments_with_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTwoFragmentsWithToolbarBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the current lookup. If the toolbar is present but the primary container is
    // missing, id holds the primary container's id when the break reaches the error below.
    missingId: {
      id = R.id.layout_toolbar;
      View layoutToolbar = ViewBindings.findChildViewById(rootView, id);
      if (layoutToolbar == null) {
        break missingId;
      }
      // The nested toolbar binding is built before the containers are checked, so it is created
      // even when a later lookup fails.
      IncludeToolbarBinding binding_layoutToolbar = IncludeToolbarBinding.bind(layoutToolbar);

      id = R.id.primary_fragment_container;
      FrameLayout primaryFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (primaryFragmentContainer == null) {
        break missingId;
      }

      // The root doubles as rootLayout, so it must be a ConstraintLayout, and the two fields hold
      // the same object.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.secondary_fragment_container;
      FrameLayout secondaryFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (secondaryFragmentContainer == null) {
        break missingId;
      }

      return new ActivityTwoFragmentsWithToolbarBinding((ConstraintLayout) rootView,
          binding_layoutToolbar, primaryFragmentContainer, rootLayout, secondaryFragmentContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
