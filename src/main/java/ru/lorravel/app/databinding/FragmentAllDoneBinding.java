/*
 * Binds the fragment_all_done layout: a LinearLayout root with a Button and a TextView found by
 * id. The inflate overloads build the tree and call bind, which checks the two ids in order. If
 * either is missing, bind throws a NullPointerException naming it; otherwise it returns a holder
 * whose fields are all non-null.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentAllDoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonFinish;

  @NonNull
  public final TextView labelAllDone;

  private FragmentAllDoneBinding(@NonNull LinearLayout rootView, @NonNull Button buttonFinish,
      @NonNull TextView labelAllDone) {
    this.rootView = rootView;
    this.buttonFinish = buttonFinish;
    this.labelAllDone = labelAllDone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAllDoneBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so root layout_* attributes have no effect until the view is
    // added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAllDoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes LayoutParams here. A true attachToParent with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.fragment_all_done, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAllDoneBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      // button_finish is checked first, so it is the id reported when both views are missing.
      id = R.id.button_finish;
      Button buttonFinish = ViewBindings.findChildViewById(rootView, id);
      if (buttonFinish == null) {
        break missingId;
      }

      id = R.id.label_all_done;
      TextView labelAllDone = ViewBindings.findChildViewById(rootView, id);
      if (labelAllDone == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException at this cast.
      return new FragmentAllDoneBinding((LinearLayout) rootView, buttonFinish, labelAllDone);
    }
    // Names the missing id, e.g. "ru.lorravel.app:id/button_finish".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
