/*
 * Binds include_main_toolbar: a ConstraintLayout root with two AppCompatImageView buttons, scan
 * and settings. inflate builds the tree and bind resolves both ids in order. bind throws a
 * NullPointerException naming button_scan if that view is absent, or button_settings if only that
 * one is absent.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class IncludeMainToolbarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView buttonScan;

  @NonNull
  public final AppCompatImageView buttonSettings;

  private IncludeMainToolbarBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView buttonScan, @NonNull AppCompatImageView buttonSettings) {
    this.rootView = rootView;
    this.buttonScan = buttonScan;
    this.buttonSettings = buttonSettings;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeMainToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not applied until the caller
    // adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeMainToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the toolbar's own root, which bind casts to
    // ConstraintLayout.
    View root = inflater.inflate(R.layout.include_main_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeMainToolbarBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error below.
    int id;
    missingId: {
      id = R.id.button_scan;
      AppCompatImageView buttonScan = ViewBindings.findChildViewById(rootView, id);
      if (buttonScan == null) {
        break missingId;
      }

      id = R.id.button_settings;
      AppCompatImageView buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      // The cast expects the view passed to bind to be a ConstraintLayout; another root type
      // throws ClassCastException instead of the missing-view error.
      return new IncludeMainToolbarBinding((ConstraintLayout) rootView, buttonScan, buttonSettings);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
