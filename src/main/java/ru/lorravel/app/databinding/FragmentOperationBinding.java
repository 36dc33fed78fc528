/*
 * Binds the fragment_operation layout under a RelativeLayout root: a button, two text labels, two
 * LinearLayout panes and a RecyclerView, all required. inflate builds the tree without attaching
 * it, optionally adds it to the parent, then calls bind, which looks each view up by ID in a fixed
 * order. The binding is built only after every lookup succeeds, so its fields are never null. The
 * first missing view instead ends bind with a NullPointerException naming its resource.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class FragmentOperationBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final Button buttonProcessOperation;

  public final TextView labelOperationDescriptionText;

  public final TextView labelOperationDescriptionTitle;

  public final LinearLayout layoutBottomPane;

  public final LinearLayout layoutOperationDescription;

  public final RecyclerView recyclerViewTransactionsInOperation;

  /**
   * Private, so instances come only from bind, which passes only non-null views.
   */
  private FragmentOperationBinding(RelativeLayout rootView, Button buttonProcessOperation,
      TextView labelOperationDescriptionText,
      TextView labelOperationDescriptionTitle, LinearLayout layoutBottomPane,
      LinearLayout layoutOperationDescription,
      RecyclerView recyclerViewTransactionsInOperation) {
    this.rootView = rootView;
    this.buttonProcessOperation = buttonProcessOperation;
    this.labelOperationDescriptionText = labelOperationDescriptionText;
    this.labelOperationDescriptionTitle = labelOperationDescriptionTitle;
    this.layoutBottomPane = layoutBottomPane;
    this.layoutOperationDescription = layoutOperationDescription;
    this.recyclerViewTransactionsInOperation = recyclerViewTransactionsInOperation;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as passing a null parent and false: nothing is attached.
   */
  public static FragmentOperationBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentOperationBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // false keeps attachment under this method's control, so the inflater returns the root that
    // bind needs.
    View root = inflater.inflate(R.layout.fragment_operation, parent, false);
    // A true flag with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws here after an attach, the root stays added to parent.
    return bind(root);
  }

  public static FragmentOperationBinding bind(View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    // With layout_bottom_pane missing, three lookups pass and id is left at
    // R.id.layout_bottom_pane when the block breaks.
    missingId: {
      id = R.id.button_process_operation;
      Button buttonProcessOperation = ViewBindings.findChildViewById(rootView, id);
      if (buttonProcessOperation == null) {
        break missingId;
      }

      id = R.id.label_operation_description_text;
      TextView labelOperationDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (labelOperationDescriptionText == null) {
        break missingId;
      }

      id = R.id.label_operation_description_title;
      TextView labelOperationDescriptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (labelOperationDescriptionTitle == null) {
        break missingId;
      }

      id = R.id.layout_bottom_pane;
      LinearLayout layoutBottomPane = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottomPane == null) {
        break missingId;
      }

      id = R.id.layout_operation_description;
      LinearLayout layoutOperationDescription = ViewBindings.findChildViewById(rootView, id);
      if (layoutOperationDescription == null) {
        break missingId;
      }

      id = R.id.recycler_view_transactions_in_operation;
      RecyclerView recyclerViewTransactionsInOperation = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewTransactionsInOperation == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new FragmentOperationBinding((RelativeLayout) rootView, buttonProcessOperation,
          labelOperationDescriptionText, labelOperationDescriptionTitle, layoutBottomPane,
          layoutOperationDescription, recyclerViewTransactionsInOperation);
    }
    // Only reached through a break, so id always holds the ID of a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
