/*
 * Binds the fragment_backup_restoration layout: a LinearLayout root with a Button, an EditText and
 * a TextView, each resolved by id. The inflate overloads create the tree and hand it to bind. bind
 * looks the three ids up in order and throws a NullPointerException naming the first absent one,
 * so a holder always carries all three views.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentBackupRestorationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonNext;

  @NonNull
  public final EditText editTextEnterValue;

  @NonNull
  public final TextView labelTitle;

  private FragmentBackupRestorationBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonNext, @NonNull EditText editTextEnterValue,
      @NonNull TextView labelTitle) {
    this.rootView = rootView;
    this.buttonNext = buttonNext;
    this.editTextEnterValue = editTextEnterValue;
    this.labelTitle = labelTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBackupRestorationBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, root layout_* attributes are ignored until the root is added to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBackupRestorationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false; any attaching is done below and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_backup_restoration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBackupRestorationBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      id = R.id.button_next;
      Button buttonNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.edit_text_enter_value;
      EditText editTextEnterValue = ViewBindings.findChildViewById(rootView, id);
      if (editTextEnterValue == null) {
        break missingId;
      }

      // label_title is also an id in the alert dialog's layout. Each lookup only searches this
      // rootView's tree, so the shared id causes no clash.
      id = R.id.label_title;
      TextView labelTitle = ViewBindings.findChildViewById(rootView, id);
      if (labelTitle == null) {
        break missingId;
      }

      // Requires a LinearLayout root. Any other type throws ClassCastException after the three
      // lookups succeed.
      return new FragmentBackupRestorationBinding((LinearLayout) rootView, buttonNext,
          editTextEnterValue, labelTitle);
    }
    // Names the first absent id, e.g. "ru.lorravel.app:id/edit_text_enter_value".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
