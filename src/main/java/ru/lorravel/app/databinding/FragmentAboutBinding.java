/*
 * Binds the fragment_about layout: a LinearLayout root holding a ScrollView and a TextView, each
 * found by id. The inflate overloads create the tree and pass it to bind. bind returns a holder
 * only if both ids resolve; otherwise it throws a NullPointerException naming the first missing
 * id.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView scroller;

  @NonNull
  public final TextView textAbout;

  private FragmentAboutBinding(@NonNull LinearLayout rootView, @NonNull ScrollView scroller,
      @NonNull TextView textAbout) {
    this.rootView = rootView;
    // scroller and textAbout are both looked up from the root, so their nesting in the layout does
    // not matter to the binding.
    this.scroller = scroller;
    this.textAbout = textAbout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false; a given parent only provides LayoutParams, and attaching needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAboutBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      // scroller is checked first, so if both views are absent, the error names scroller.
      id = R.id.scroller;
      ScrollView scroller = ViewBindings.findChildViewById(rootView, id);
      if (scroller == null) {
        break missingId;
      }

      id = R.id.text_about;
      TextView textAbout = ViewBindings.findChildViewById(rootView, id);
      if (textAbout == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new FragmentAboutBinding((LinearLayout) rootView, scroller, textAbout);
    }
    // Names the missing id, e.g. "ru.lorravel.app:id/text_about".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
