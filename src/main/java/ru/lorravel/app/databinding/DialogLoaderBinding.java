/*
 * Wraps the dialog_loader layout, which has a LinearLayout root and five views found by id: a
 * progress bar, an image, two text views and an inner layout. The inflate overloads create the
 * tree and hand it to bind. bind checks the ids in order and throws a NullPointerException naming
 * the first absent one; only a complete set produces a holder.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DialogLoaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressDialogLayout;

  @NonNull
  public final AppCompatImageView progressSuccessImage;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextView statusText;

  /**
   * Private, so bind is the only place an instance is created. That keeps each field non-null.
   */
  private DialogLoaderBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressDialogLayout, @NonNull AppCompatImageView progressSuccessImage,
      @NonNull TextView progressText, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.progressDialogLayout = progressDialogLayout;
    this.progressSuccessImage = progressSuccessImage;
    this.progressText = progressText;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Always the same root object, typed as LinearLayout because of the cast in bind.
    return rootView;
  }

  @NonNull
  public static DialogLoaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, root layout_* attributes go unused until the view is placed in a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so a given parent only shapes the LayoutParams. Attaching happens
    // next, and only on request.
    View root = inflater.inflate(R.layout.dialog_loader, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent set to true fails at addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoaderBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_dialog_layout;
      LinearLayout progressDialogLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressDialogLayout == null) {
        break missingId;
      }

      id = R.id.progress_success_image;
      AppCompatImageView progressSuccessImage = ViewBindings.findChildViewById(rootView, id);
      if (progressSuccessImage == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root. Any other root type throws ClassCastException after
      // the five lookups have passed.
      return new DialogLoaderBinding((LinearLayout) rootView, progressBar, progressDialogLayout,
          progressSuccessImage, progressText, statusText);
    }
    // With status_text absent, for example, the message ends in "ru.lorravel.app:id/status_text".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
