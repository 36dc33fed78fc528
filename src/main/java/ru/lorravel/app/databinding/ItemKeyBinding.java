/*
 * Binds the item_key row: a LinearLayout root with a Button, an info ImageView and four TextViews.
 * Both inflate overloads create the tree detached and pass it to bind. bind finds each child by ID
 * and either returns a binding exposing them as final fields or throws when one is absent. The
 * fields are set once in the private constructor, so a binding stays tied to the tree it was made
 * from.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemKeyBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as Button, so a view of an unrelated class carrying this ID fails with
   * ClassCastException in bind.
   */
  @NonNull
  public final Button buttonOpenTransactions;

  @NonNull
  public final ImageView iconInfo;

  @NonNull
  public final TextView labelUserExtra;

  @NonNull
  public final TextView labelUserName;

  @NonNull
  public final TextView labelUserStatus;

  @NonNull
  public final TextView labelUserTransactions;

  private ItemKeyBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonOpenTransactions, @NonNull ImageView iconInfo,
      @NonNull TextView labelUserExtra, @NonNull TextView labelUserName,
      @NonNull TextView labelUserStatus, @NonNull TextView labelUserTransactions) {
    this.rootView = rootView;
    this.buttonOpenTransactions = buttonOpenTransactions;
    this.iconInfo = iconInfo;
    this.labelUserExtra = labelUserExtra;
    this.labelUserName = labelUserName;
    this.labelUserStatus = labelUserStatus;
    this.labelUserTransactions = labelUserTransactions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKeyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKeyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_key, parent, false);
    if (attachToParent) {
      // A non-null parent is required when attachToParent is true. The row is added at the end of
      // the parent's children, with the layout params the inflater built for it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKeyBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go button, icon, then the four labels. findChildViewById searches the children of
    // rootView and their subtrees, but never the root itself.
    missingId: {
      id = R.id.button_open_transactions;
      Button buttonOpenTransactions = ViewBindings.findChildViewById(rootView, id);
      if (buttonOpenTransactions == null) {
        break missingId;
      }

      id = R.id.icon_info;
      ImageView iconInfo = ViewBindings.findChildViewById(rootView, id);
      if (iconInfo == null) {
        break missingId;
      }

      id = R.id.label_user_extra;
      TextView labelUserExtra = ViewBindings.findChildViewById(rootView, id);
      if (labelUserExtra == null) {
        break missingId;
      }

      id = R.id.label_user_name;
      TextView labelUserName = ViewBindings.findChildViewById(rootView, id);
      if (labelUserName == null) {
        break missingId;
      }

      id = R.id.label_user_status;
      TextView labelUserStatus = ViewBindings.findChildViewById(rootView, id);
      if (labelUserStatus == null) {
        break missingId;
      }

      id = R.id.label_user_transactions;
      TextView labelUserTransactions = ViewBindings.findChildViewById(rootView, id);
      if (labelUserTransactions == null) {
        break missingId;
      }

      return new ItemKeyBinding((LinearLayout) rootView, buttonOpenTransactions, iconInfo,
          labelUserExtra, labelUserName, labelUserStatus, labelUserTransactions);
    }
    // Reports the resource name, e.g. "ru.lorravel.app:id/icon_info", rather than the integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
