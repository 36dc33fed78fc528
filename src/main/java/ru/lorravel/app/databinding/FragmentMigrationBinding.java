/*
 * Binds the fragment_migration layout. inflate builds the tree and bind collects five required
 * children by ID into final fields, then returns a binding rooted at a LinearLayout. Lookups run
 * in a fixed order and stop at the first missing view, which is reported through a
 * NullPointerException carrying its resource name.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class FragmentMigrationBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView buttonCancel;

  public final Button buttonDoMigration;

  public final TextView labelMigrationEncouragement;

  public final VideoView videoView;

  /**
   * Held as a plain View, so only View members are available without a cast.
   */
  public final View viewPlaceholder;

  private FragmentMigrationBinding(LinearLayout rootView, TextView buttonCancel,
      Button buttonDoMigration, TextView labelMigrationEncouragement,
      VideoView videoView, View viewPlaceholder) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonDoMigration = buttonDoMigration;
    this.labelMigrationEncouragement = labelMigrationEncouragement;
    this.videoView = videoView;
    this.viewPlaceholder = viewPlaceholder;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static FragmentMigrationBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentMigrationBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root that bind expects, not the
    // parent.
    View root = inflater.inflate(R.layout.fragment_migration, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentMigrationBinding bind(View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    // If video_view is missing, the first three lookups succeed and the break leaves id at
    // R.id.video_view, so the message names only that view.
    missingId: {
      id = R.id.button_cancel;
      TextView buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_do_migration;
      Button buttonDoMigration = ViewBindings.findChildViewById(rootView, id);
      if (buttonDoMigration == null) {
        break missingId;
      }

      id = R.id.label_migration_encouragement;
      TextView labelMigrationEncouragement = ViewBindings.findChildViewById(rootView, id);
      if (labelMigrationEncouragement == null) {
        break missingId;
      }

      id = R.id.video_view;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.view_placeholder;
      View viewPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (viewPlaceholder == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if a root other than a LinearLayout is passed to
      // bind directly.
      return new FragmentMigrationBinding((LinearLayout) rootView, buttonCancel, buttonDoMigration,
          labelMigrationEncouragement, videoView, viewPlaceholder);
    }
    // Only reached through a break, so id always holds the ID of a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
