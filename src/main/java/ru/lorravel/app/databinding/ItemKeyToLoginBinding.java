/*
 * Binds the item_key_to_login row: a LinearLayout root containing a user-name TextView, an inner
 * LinearLayout and a separator. bind looks up those three by ID beneath the root and fails on the
 * first one that is absent. The inflate overloads only create the tree and route it through bind.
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

public final class ItemKeyToLoginBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView labelUserName;

  /**
   * A nested container separate from the root. bind finds it by ID among the root's descendants,
   * because the lookup never matches the root itself.
   */
  @NonNull
  public final LinearLayout layoutUser;

  @NonNull
  public final View separator;

  private ItemKeyToLoginBinding(@NonNull LinearLayout rootView, @NonNull TextView labelUserName,
      @NonNull LinearLayout layoutUser, @NonNull View separator) {
    this.rootView = rootView;
    this.labelUserName = labelUserName;
    this.layoutUser = layoutUser;
    this.separator = separator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKeyToLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKeyToLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_key_to_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKeyToLoginBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The label_user_name ID is also looked up by ItemKeyBinding. IDs need only be unique within
      // one tree, so each binding resolves it in its own row.
      id = R.id.label_user_name;
      TextView labelUserName = ViewBindings.findChildViewById(rootView, id);
      if (labelUserName == null) {
        break missingId;
      }

      id = R.id.layout_user;
      LinearLayout layoutUser = ViewBindings.findChildViewById(rootView, id);
      if (layoutUser == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      return new ItemKeyToLoginBinding((LinearLayout) rootView, labelUserName, layoutUser,
          separator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
