/*
 * Binds the fragment_backups_introduction layout. Two views are required and one image view is
 * optional; the root is kept as a plain View. The inflate overloads create the tree and call bind.
 * bind throws a NullPointerException naming a missing required id, but accepts an absent image and
 * stores null for it.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentBackupsIntroductionBinding implements ViewBinding {
  /**
   * Typed as View, with no cast in bind, so any root type is accepted.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Button buttonRestoreKeys;

  /**
   * The only field that may be null. Callers must check it before use.
   */
  @Nullable
  public final ImageView imageBackupRestoration;

  @NonNull
  public final TextView labelIntroduction;

  private FragmentBackupsIntroductionBinding(@NonNull View rootView,
      @NonNull Button buttonRestoreKeys, @Nullable ImageView imageBackupRestoration,
      @NonNull TextView labelIntroduction) {
    this.rootView = rootView;
    this.buttonRestoreKeys = buttonRestoreKeys;
    this.imageBackupRestoration = imageBackupRestoration;
    this.labelIntroduction = labelIntroduction;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBackupsIntroductionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBackupsIntroductionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_backups_introduction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBackupsIntroductionBinding bind(@NonNull View rootView) {
    // Stops at the first missing required view; id then names it in the error.
    int id;
    missingId: {
      // button_restore_keys is checked first. If both required views are missing, the error names
      // it and not label_introduction.
      id = R.id.button_restore_keys;
      Button buttonRestoreKeys = ViewBindings.findChildViewById(rootView, id);
      if (buttonRestoreKeys == null) {
        break missingId;
      }

      // Optional view: absent in some layout variants.
      ImageView imageBackupRestoration =
          ViewBindings.findChildViewById(rootView, R.id.image_backup_restoration);

      id = R.id.label_introduction;
      TextView labelIntroduction = ViewBindings.findChildViewById(rootView, id);
      if (labelIntroduction == null) {
        break missingId;
      }

      // rootView is passed through as is, so unlike the LinearLayout bindings, this one cannot
      // throw ClassCastException.
      return new FragmentBackupsIntroductionBinding(rootView, buttonRestoreKeys,
          imageBackupRestoration, labelIntroduction);
    }
    // id still holds the last required id that was tried; the optional lookup never assigns it, so
    // the image can never be named here.
    String missingId = rootView.getResources().getResourceName(id);
    // Names the missing required id, e.g. "ru.lorravel.app:id/label_introduction".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
