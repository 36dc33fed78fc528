/*
 * Binds the item_autosigner_option row: a LinearLayout root with an image, a title TextView and a
 * separator view. inflate builds the tree detached, adds it to the parent if asked, and then hands
 * it to bind. bind resolves the three children in a fixed order and returns a binding that holds
 * direct references to them.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemAutosignerOptionBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView imageAutosignerOption;

  @NonNull
  public final TextView labelAutosignerOptionTitle;

  @NonNull
  public final View separator;

  private ItemAutosignerOptionBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView imageAutosignerOption,
      @NonNull TextView labelAutosignerOptionTitle, @NonNull View separator) {
    this.rootView = rootView;
    this.imageAutosignerOption = imageAutosignerOption;
    this.labelAutosignerOptionTitle = labelAutosignerOptionTitle;
    this.separator = separator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAutosignerOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAutosignerOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching, while the parent still supplies layout
    // params. When attachToParent is true, the parent must be non-null, and addView below appends
    // the row as its last child.
    View root = inflater.inflate(R.layout.item_autosigner_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAutosignerOptionBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order image, title, separator. The first one that returns null skips the
    // rest, so if two views are absent, only the earlier one is named.
    missingId: {
      id = R.id.image_autosigner_option;
      AppCompatImageView imageAutosignerOption = ViewBindings.findChildViewById(rootView, id);
      if (imageAutosignerOption == null) {
        break missingId;
      }

      id = R.id.label_autosigner_option_title;
      TextView labelAutosignerOptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (labelAutosignerOptionTitle == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a LinearLayout; any other type raises
      // ClassCastException here.
      return new ItemAutosignerOptionBinding((LinearLayout) rootView, imageAutosignerOption,
          labelAutosignerOptionTitle, separator);
    }
    // The message carries the resource name, e.g. "ru.lorravel.app:id/separator", not the raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
