/*
 * Binds the item_system row: a LinearLayout root with an icon and a logo ImageView, a name
 * TextView inside its own LinearLayout, and a RecyclerView. inflate makes the tree detached,
 * attaches it when asked, and then calls bind. bind resolves the five children in order and throws
 * a NullPointerException naming the first absent ID. The binding only holds views; setting an
 * adapter or layout manager on the RecyclerView is left to the caller.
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
import androidx.recyclerview.widget.RecyclerView;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemSystemBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageSystemIcon;

  @NonNull
  public final ImageView imageSystemLogo;

  @NonNull
  public final TextView labelSystemName;

  @NonNull
  public final LinearLayout layoutSystemName;

  /**
   * A list nested in this row. It is found like any other child, and this class gives it no
   * adapter.
   */
  @NonNull
  public final RecyclerView recyclerViewKeys;

  private ItemSystemBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageSystemIcon,
      @NonNull ImageView imageSystemLogo, @NonNull TextView labelSystemName,
      @NonNull LinearLayout layoutSystemName, @NonNull RecyclerView recyclerViewKeys) {
    this.rootView = rootView;
    this.imageSystemIcon = imageSystemIcon;
    this.imageSystemLogo = imageSystemLogo;
    this.labelSystemName = labelSystemName;
    this.layoutSystemName = layoutSystemName;
    this.recyclerViewKeys = recyclerViewKeys;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSystemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSystemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied after inflation, and only then must the parent be non-null.
    View root = inflater.inflate(R.layout.item_system, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSystemBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is icon, logo, name label, name container, keys list. A break at any step
    // skips the rest and leaves id on the ID that failed.
    missingId: {
      id = R.id.image_system_icon;
      ImageView imageSystemIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageSystemIcon == null) {
        break missingId;
      }

      id = R.id.image_system_logo;
      ImageView imageSystemLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageSystemLogo == null) {
        break missingId;
      }

      id = R.id.label_system_name;
      TextView labelSystemName = ViewBindings.findChildViewById(rootView, id);
      if (labelSystemName == null) {
        break missingId;
      }

      id = R.id.layout_system_name;
      LinearLayout layoutSystemName = ViewBindings.findChildViewById(rootView, id);
      if (layoutSystemName == null) {
        break missingId;
      }

      id = R.id.recycler_view_keys;
      RecyclerView recyclerViewKeys = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewKeys == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the item_system root is
      // another view type.
      return new ItemSystemBinding((LinearLayout) rootView, imageSystemIcon, imageSystemLogo,
          labelSystemName, layoutSystemName, recyclerViewKeys);
    }
    // Reports the name, e.g. "ru.lorravel.app:id/recycler_view_keys", rather than the integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
