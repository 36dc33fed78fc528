/*
 * Binds fragment_keys_to_login, a LinearLayout holding a title label, a RecyclerView and a
 * separator view. Both inflate overloads create the tree and defer to bind, which finds the three
 * children in turn and builds the binding only when all exist; otherwise it throws a
 * NullPointerException with the missing view's resource name.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentKeysToLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView labelTitle;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Typed as plain View, so this lookup accepts whatever view type the layout places under the
   * separator id.
   */
  @NonNull
  public final View separator;

  private FragmentKeysToLoginBinding(@NonNull LinearLayout rootView, @NonNull TextView labelTitle,
      @NonNull RecyclerView recyclerView, @NonNull View separator) {
    this.rootView = rootView;
    this.labelTitle = labelTitle;
    this.recyclerView = recyclerView;
    this.separator = separator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentKeysToLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, leaving the root detached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentKeysToLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attachToParent true makes the next line add
    // the root, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_keys_to_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentKeysToLoginBinding bind(@NonNull View rootView) {
    int id;
    // The order is label_title, recycler_view, separator; if the title is missing, the method
    // never looks for the other two and reports label_title.
    missingId: {
      id = R.id.label_title;
      TextView labelTitle = ViewBindings.findChildViewById(rootView, id);
      if (labelTitle == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      // The cast needs the inflated root to be a LinearLayout.
      return new FragmentKeysToLoginBinding((LinearLayout) rootView, labelTitle, recyclerView,
          separator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
