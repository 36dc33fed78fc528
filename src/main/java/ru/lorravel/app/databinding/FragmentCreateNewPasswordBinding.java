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

import y0.a_2;
import y0.b_2;

/**
 * Binding for R.layout.fragment_create_new_password with a LinearLayout root. keyboard and pincode
 * use the app's own view classes, so their casts in bind throw if the layout declares other types
 * under those IDs.
 */
public final class FragmentCreateNewPasswordBinding implements a_2 {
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
    // Same as the overload with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreateNewPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout's root, the view bind needs.
    View root = inflater.inflate(R.layout.fragment_create_new_password, parent, false);
    // parent must be non-null when this is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCreateNewPasswordBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up. The exception below names the first missing view in the order
    // keyboard, labelDescription, labelTitle, next, pincode, tvError.
    int id;
    missingId: {
      id = R.ViewIds.keyboard;
      KeyBoardView keyboard = (KeyBoardView) b_2.a(rootView, R.ViewIds.keyboard);
      if (keyboard == null) {
        break missingId;
      }

      id = R.ViewIds.label_description;
      TextView labelDescription = (TextView) b_2.a(rootView, R.ViewIds.label_description);
      if (labelDescription == null) {
        break missingId;
      }

      id = R.ViewIds.label_title;
      TextView labelTitle = (TextView) b_2.a(rootView, R.ViewIds.label_title);
      if (labelTitle == null) {
        break missingId;
      }

      id = R.ViewIds.next;
      MaterialButton next = (MaterialButton) b_2.a(rootView, R.ViewIds.next);
      if (next == null) {
        break missingId;
      }

      id = R.ViewIds.pincode;
      PinCodeView pincode = (PinCodeView) b_2.a(rootView, R.ViewIds.pincode);
      if (pincode == null) {
        break missingId;
      }

      id = R.ViewIds.tvError;
      TextView tvError = (TextView) b_2.a(rootView, R.ViewIds.tvError);
      if (tvError == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when the layout's top view is not a LinearLayout.
      return new FragmentCreateNewPasswordBinding((LinearLayout) rootView, keyboard,
          labelDescription, labelTitle, next, pincode, tvError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
