/*
 * Binds the item_backup row, a LinearLayout holding three ImageViews, two TextViews and two margin
 * views. inflate creates the tree without attaching it, adds it to the parent when asked, and
 * passes it to bind. bind resolves all seven children by ID in declaration order. It either
 * returns a binding with every field set or throws a NullPointerException naming the first missing
 * ID.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemBackupBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView actionOpenBackupMenu;

  @NonNull
  public final ImageView actionRestore;

  @NonNull
  public final ImageView imageViewKeyRestored;

  @NonNull
  public final TextView labelKeyName;

  @NonNull
  public final TextView labelStatus;

  /**
   * Typed only as View, so a view of any class with this ID satisfies the lookup without a cast
   * failure.
   */
  @NonNull
  public final View viewFirstItemMargin;

  @NonNull
  public final View viewLastItemMargin;

  private ItemBackupBinding(@NonNull LinearLayout rootView, @NonNull ImageView actionOpenBackupMenu,
      @NonNull ImageView actionRestore, @NonNull ImageView imageViewKeyRestored,
      @NonNull TextView labelKeyName, @NonNull TextView labelStatus,
      @NonNull View viewFirstItemMargin, @NonNull View viewLastItemMargin) {
    this.rootView = rootView;
    this.actionOpenBackupMenu = actionOpenBackupMenu;
    this.actionRestore = actionRestore;
    this.imageViewKeyRestored = imageViewKeyRestored;
    this.labelKeyName = labelKeyName;
    this.labelStatus = labelStatus;
    this.viewFirstItemMargin = viewFirstItemMargin;
    this.viewLastItemMargin = viewLastItemMargin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBackupBinding inflate(@NonNull LayoutInflater inflater) {
    // This form has no parent, so the root gets no parent-derived layout params and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of this call so that the returned view is the row root that bind
    // expects. Inflating with attach set to true would return the parent instead.
    View root = inflater.inflate(R.layout.item_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBackupBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before it searches, so after a break the variable holds exactly the ID
    // that failed. For example, it holds label_status when the first four lookups succeeded but
    // the status label was not found.
    missingId: {
      id = R.id.action_open_backup_menu;
      ImageView actionOpenBackupMenu = ViewBindings.findChildViewById(rootView, id);
      if (actionOpenBackupMenu == null) {
        break missingId;
      }

      id = R.id.action_restore;
      ImageView actionRestore = ViewBindings.findChildViewById(rootView, id);
      if (actionRestore == null) {
        break missingId;
      }

      id = R.id.image_view_key_restored;
      ImageView imageViewKeyRestored = ViewBindings.findChildViewById(rootView, id);
      if (imageViewKeyRestored == null) {
        break missingId;
      }

      id = R.id.label_key_name;
      TextView labelKeyName = ViewBindings.findChildViewById(rootView, id);
      if (labelKeyName == null) {
        break missingId;
      }

      id = R.id.label_status;
      TextView labelStatus = ViewBindings.findChildViewById(rootView, id);
      if (labelStatus == null) {
        break missingId;
      }

      id = R.id.view_first_item_margin;
      View viewFirstItemMargin = ViewBindings.findChildViewById(rootView, id);
      if (viewFirstItemMargin == null) {
        break missingId;
      }

      id = R.id.view_last_item_margin;
      View viewLastItemMargin = ViewBindings.findChildViewById(rootView, id);
      if (viewLastItemMargin == null) {
        break missingId;
      }

      return new ItemBackupBinding((LinearLayout) rootView, actionOpenBackupMenu, actionRestore,
          imageViewKeyRestored, labelKeyName, labelStatus, viewFirstItemMargin, viewLastItemMargin);
    }
    // Turns the failing ID into a name like "ru.lorravel.app:id/label_status" so the error points at
    // the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
