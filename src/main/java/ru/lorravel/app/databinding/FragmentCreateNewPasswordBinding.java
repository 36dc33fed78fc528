/*
 * Binds the fragment_create_new_password layout, whose root is a LinearLayout, to six required
 * children. These include the app's KeyBoardView and PinCodeView, a MaterialButton and three
 * TextViews. The inflate overloads produce the tree and delegate to bind. bind resolves every
 * child by id and casts it, and constructs the binding only when all are found. Otherwise it
 * throws a NullPointerException carrying the first missing id's resource name.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

import ru.lorravel.app.R;
import ru.lorravel.app.custom_views.keyboard.KeyBoardView;
import ru.lorravel.app.custom_views.pincode.PinCodeView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentCreateNewPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final KeyBoardView keyboard;

  @NonNull
  public final TextView labelDescription;

  @NonNull
  public final TextView labelTitle;

  @NonNull
  public final MaterialButton next;

  @NonNull
  public final PinCodeView pincode;

  @NonNull
  public final TextView tvError;

  /**
   * Only bind calls this, after every child lookup has succeeded.
   */
  private FragmentCreateNewPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull KeyBoardView keyboard, @NonNull TextView labelDescription,
      @NonNull TextView labelTitle, @NonNull MaterialButton next, @NonNull PinCodeView pincode,
      @NonNull TextView tvError) {
    this.rootView = rootView;
    this.keyboard = keyboard;
    this.labelDescription = labelDescription;
    this.labelTitle = labelTitle;
    this.next = next;
    this.pincode = pincode;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCreateNewPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreateNewPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach forced off returns the layout root itself, which bind casts to
    // LinearLayout. Attaching is done afterwards only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_create_new_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCreateNewPasswordBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a break leaves the failing id in place for the message.
    // With keyboard present but pincode missing, the exception names pincode.
    missingId: {
      id = R.id.keyboard;
      // The cast to KeyBoardView throws ClassCastException, not the missing-view exception, if the
      // keyboard id belongs to a different view class.
      KeyBoardView keyboard = (KeyBoardView) ViewBindings.findChildViewById(rootView, R.id.keyboard);
      if (keyboard == null) {
        break missingId;
      }

      id = R.id.label_description;
      TextView labelDescription = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_description);
      if (labelDescription == null) {
        break missingId;
      }

      id = R.id.label_title;
      TextView labelTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_title);
      if (labelTitle == null) {
        break missingId;
      }

      id = R.id.next;
      MaterialButton next = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.next);
      if (next == null) {
        break missingId;
      }

      id = R.id.pincode;
      PinCodeView pincode = (PinCodeView) ViewBindings.findChildViewById(rootView, R.id.pincode);
      if (pincode == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvError);
      if (tvError == null) {
        break missingId;
      }

      // The LinearLayout cast on the root happens last, after all six children are known to exist.
      return new FragmentCreateNewPasswordBinding((LinearLayout) rootView, keyboard,
          labelDescription, labelTitle, next, pincode, tvError);
    }
    // getResourceName expands the int id to "package:id/name" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
