/*
 * Binds the fragment_blocked_app layout: a LinearLayout root with one TextView found by id. The
 * inflate overloads build the tree and call bind. bind throws a NullPointerException naming the id
 * if the text view is absent; otherwise it returns a holder with both fields set.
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

public final class FragmentBlockedAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView labelBlockingMessage;

  private FragmentBlockedAppBinding(@NonNull LinearLayout rootView,
      @NonNull TextView labelBlockingMessage) {
    this.rootView = rootView;
    this.labelBlockingMessage = labelBlockingMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBlockedAppBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_* attributes are not applied until the view is placed
    // in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBlockedAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false. Passing attachToParent as true requires a non-null parent, and if
    // bind then throws, the root stays attached.
    View root = inflater.inflate(R.layout.fragment_blocked_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBlockedAppBinding bind(@NonNull View rootView) {
    // There is only one lookup, so the error is thrown directly with no labeled block, e.g. naming
    // "ru.lorravel.app:id/label_blocking_message".
    int id = R.id.label_blocking_message;
    TextView labelBlockingMessage = ViewBindings.findChildViewById(rootView, id);
    if (labelBlockingMessage == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a LinearLayout, or this cast throws ClassCastException even though the
    // label was found.
    return new FragmentBlockedAppBinding((LinearLayout) rootView, labelBlockingMessage);
  }
}
