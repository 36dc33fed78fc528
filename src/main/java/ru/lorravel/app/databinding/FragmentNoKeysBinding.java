/*
 * Binds the fragment_no_keys layout. bind resolves one optional button and four required views,
 * wraps the included toolbar in its own binding, and returns a binding whose root stays a plain
 * View. A missing required view stops binding with a NullPointerException naming it, while an
 * absent help button simply leaves that field null.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class FragmentNoKeysBinding implements ViewBinding {
  /**
   * Typed as View, so bind accepts a root of any view type without a cast and getRoot returns
   * View.
   */
  private final View rootView;

  /**
   * May be null when the layout lacks button_help; callers must check before use.
   */
  public final AppCompatButton buttonHelp;

  public final AppCompatButton buttonBackups;

  public final TextView labelHello;

  public final TextView labelStart;

  public final IncludeMainToolbarBinding layoutToolBar;

  private FragmentNoKeysBinding(View rootView, AppCompatButton buttonHelp,
      AppCompatButton buttonBackups, TextView labelHello, TextView labelStart,
      IncludeMainToolbarBinding layoutToolBar) {
    this.rootView = rootView;
    this.buttonHelp = buttonHelp;
    this.buttonBackups = buttonBackups;
    this.labelHello = labelHello;
    this.labelStart = labelStart;
    this.layoutToolBar = layoutToolBar;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  public static FragmentNoKeysBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentNoKeysBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so bind receives the layout root; a non-null parent must be
    // given if attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_no_keys, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentNoKeysBinding bind(View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    // buttonHelp never sets id, so an error can only name one of the four views checked after it.
    missingId: {
      // button_help may be absent from the layout, so it is not required.
      AppCompatButton buttonHelp = ViewBindings.findChildViewById(rootView, R.id.button_help);

      id = R.id.button_backups;
      AppCompatButton buttonBackups = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackups == null) {
        break missingId;
      }

      id = R.id.label_hello;
      TextView labelHello = ViewBindings.findChildViewById(rootView, id);
      if (labelHello == null) {
        break missingId;
      }

      id = R.id.label_start;
      TextView labelStart = ViewBindings.findChildViewById(rootView, id);
      if (labelStart == null) {
        break missingId;
      }

      id = R.id.layout_tool_bar;
      View layoutToolBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutToolBar == null) {
        break missingId;
      }
      // The included view is handed to the toolbar binding's own bind, and anything that call
      // throws passes straight out of this method.
      IncludeMainToolbarBinding binding_layoutToolBar = IncludeMainToolbarBinding.bind(layoutToolBar);

      // No cast is applied to the root, so only the child lookups can make binding fail.
      return new FragmentNoKeysBinding(rootView, buttonHelp, buttonBackups, labelHello, labelStart,
          binding_layoutToolBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
