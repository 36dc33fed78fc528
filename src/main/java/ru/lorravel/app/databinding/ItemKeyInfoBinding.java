/*
 * Binds the item_key_info row, a LinearLayout with a separator view and a title/value pair of
 * TextViews. inflate builds the tree, attaches it only on request, and defers to bind. bind
 * resolves the three children and wraps them together with the root.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemKeyInfoBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View separatorKeyInfo;

  @NonNull
  public final TextView titleKeyInfo;

  @NonNull
  public final TextView valueKeyInfo;

  /**
   * The constructor is private, so instances come only from bind after every child was found; the
   * fields are never null.
   */
  private ItemKeyInfoBinding(@NonNull LinearLayout rootView, @NonNull View separatorKeyInfo,
      @NonNull TextView titleKeyInfo, @NonNull TextView valueKeyInfo) {
    this.rootView = rootView;
    this.separatorKeyInfo = separatorKeyInfo;
    this.titleKeyInfo = titleKeyInfo;
    this.valueKeyInfo = valueKeyInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKeyInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKeyInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_key_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKeyInfoBinding bind(@NonNull View rootView) {
    int id;
    // The order is separator, title, value. A row missing both the title and the value reports
    // only title_key_info.
    missingId: {
      id = R.id.separator_key_info;
      View separatorKeyInfo = ViewBindings.findChildViewById(rootView, id);
      if (separatorKeyInfo == null) {
        break missingId;
      }

      id = R.id.title_key_info;
      TextView titleKeyInfo = ViewBindings.findChildViewById(rootView, id);
      if (titleKeyInfo == null) {
        break missingId;
      }

      id = R.id.value_key_info;
      TextView valueKeyInfo = ViewBindings.findChildViewById(rootView, id);
      if (valueKeyInfo == null) {
        break missingId;
      }

      return new ItemKeyInfoBinding((LinearLayout) rootView, separatorKeyInfo, titleKeyInfo,
          valueKeyInfo);
    }
    // getResourceName gives the package:type/entry form, e.g. "ru.lorravel.app:id/value_key_info".
    // It throws Resources.NotFoundException if these resources do not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
