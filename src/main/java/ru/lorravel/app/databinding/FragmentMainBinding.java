/*
 * Binds the views of the fragment_main layout to typed public fields, so callers reach them
 * without repeated lookups. Either inflate overload builds the view tree and hands its root to
 * bind. bind finds each required child by ID, wraps the included toolbar in its own binding and
 * returns a binding whose root is a ConstraintLayout. The fields are final and set once in the
 * private constructor, so a binding exists only when every required view was found. Otherwise bind
 * throws a NullPointerException naming the missing view's resource.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

/**
 * Holds view references only; neither the inflater nor the parent passed to inflate is kept.
 */
public final class FragmentMainBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final TextView actionDeleteKycSession;

  public final AppCompatButton buttonHelp;

  public final Button buttonHomepage;

  public final Button buttonOpenKycSession;

  public final TextView labelKycSession;

  public final TextView labelKycSessionStatus;

  public final LinearLayout layoutKycSession;

  public final SwipeRefreshLayout layoutRefreshableArea;

  /**
   * Not a view but the included toolbar's own binding, built from the view found under
   * layout_tool_bar.
   */
  public final IncludeMainToolbarBinding layoutToolBar;

  public final RecyclerView recyclerViewKeys;

  private FragmentMainBinding(ConstraintLayout rootView,
      TextView actionDeleteKycSession, AppCompatButton buttonHelp,
      Button buttonHomepage, Button buttonOpenKycSession, TextView labelKycSession,
      TextView labelKycSessionStatus, LinearLayout layoutKycSession,
      SwipeRefreshLayout layoutRefreshableArea, IncludeMainToolbarBinding layoutToolBar,
      RecyclerView recyclerViewKeys) {
    this.rootView = rootView;
    this.actionDeleteKycSession = actionDeleteKycSession;
    this.buttonHelp = buttonHelp;
    this.buttonHomepage = buttonHomepage;
    this.buttonOpenKycSession = buttonOpenKycSession;
    this.labelKycSession = labelKycSession;
    this.labelKycSessionStatus = labelKycSessionStatus;
    this.layoutKycSession = layoutKycSession;
    this.layoutRefreshableArea = layoutRefreshableArea;
    this.layoutToolBar = layoutToolBar;
    this.recyclerViewKeys = recyclerViewKeys;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the inflater has no container against which to resolve the root's layout
   * attributes.
   */
  public static FragmentMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentMainBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout root rather than the
    // parent, which is what bind needs; a given parent is still used to build the root's layout
    // params.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception comes after the root is
    // already added to parent.
    return bind(root);
  }

  /**
   * Also accepts a root inflated elsewhere, as long as it is a ConstraintLayout with every
   * required ID beneath it.
   */
  public static FragmentMainBinding bind(View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    // Each lookup sets id first, so a break leaves id naming exactly the view that was null; with
    // button_homepage absent, the first two lookups pass and the third breaks with id equal to
    // R.id.button_homepage.
    missingId: {
      id = R.id.action_delete_kyc_session;
      TextView actionDeleteKycSession = ViewBindings.findChildViewById(rootView, id);
      if (actionDeleteKycSession == null) {
        break missingId;
      }

      id = R.id.button_help;
      AppCompatButton buttonHelp = ViewBindings.findChildViewById(rootView, id);
      if (buttonHelp == null) {
        break missingId;
      }

      id = R.id.button_homepage;
      Button buttonHomepage = ViewBindings.findChildViewById(rootView, id);
      if (buttonHomepage == null) {
        break missingId;
      }

      id = R.id.button_open_kyc_session;
      Button buttonOpenKycSession = ViewBindings.findChildViewById(rootView, id);
      if (buttonOpenKycSession == null) {
        break missingId;
      }

      id = R.id.label_kyc_session;
      TextView labelKycSession = ViewBindings.findChildViewById(rootView, id);
      if (labelKycSession == null) {
        break missingId;
      }

      id = R.id.label_kyc_session_status;
      TextView labelKycSessionStatus = ViewBindings.findChildViewById(rootView, id);
      if (labelKycSessionStatus == null) {
        break missingId;
      }

      id = R.id.layout_kyc_session;
      LinearLayout layoutKycSession = ViewBindings.findChildViewById(rootView, id);
      if (layoutKycSession == null) {
        break missingId;
      }

      id = R.id.layout_refreshable_area;
      SwipeRefreshLayout layoutRefreshableArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutRefreshableArea == null) {
        break missingId;
      }

      id = R.id.layout_tool_bar;
      // Looked up as a plain View because it is handed to the include's own bind rather than
      // stored directly.
      View layoutToolBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutToolBar == null) {
        break missingId;
      }
      // The toolbar binding is built before recycler_view_keys is checked, so it is discarded
      // along with the exception if that later view is missing.
      IncludeMainToolbarBinding binding_layoutToolBar = IncludeMainToolbarBinding.bind(layoutToolBar);

      id = R.id.recycler_view_keys;
      RecyclerView recyclerViewKeys = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewKeys == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, even when every
      // child was found.
      return new FragmentMainBinding((ConstraintLayout) rootView, actionDeleteKycSession,
          buttonHelp, buttonHomepage, buttonOpenKycSession, labelKycSession, labelKycSessionStatus,
          layoutKycSession, layoutRefreshableArea, binding_layoutToolBar, recyclerViewKeys);
    }
    // Reached only through a break; getResourceName turns the numeric ID into a package:type/entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
