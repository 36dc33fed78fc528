/*
 * Wraps the item_transaction_in_operation layout in typed fields for its labels, attachment rows,
 * action containers and a trailing margin view. inflate builds the layout and hands its root to
 * bind, which resolves ten children in a fixed order before calling the private constructor. One
 * of those children, the actions pane, is not kept as a raw view. It is bound again through
 * IncludeActionsPaneBinding.bind, so the nested include's own views are reached through that
 * second binding. A missing view ends binding with a NullPointerException that names its resource.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class ItemTransactionInOperationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView labelAttachment;

  @NonNull
  public final TextView labelSingleAttachment;

  @NonNull
  public final TextView labelTransactionText;

  @NonNull
  public final LinearLayout layoutAttachment;

  @NonNull
  public final LinearLayout layoutOperationActions;

  @NonNull
  public final LinearLayout layoutSingleAttachment;

  /**
   * A nested binding rather than a view; the pane's individual widgets are reached through its
   * fields, and its root is available from its getRoot.
   */
  @NonNull
  public final IncludeActionsPaneBinding layoutTransactionActionsPane;

  @NonNull
  public final ConstraintLayout layoutTransactionAndActions;

  @NonNull
  public final LinearLayout layoutTransactionData;

  @NonNull
  public final View viewLastItemMargin;

  /**
   * Only bind calls this, after every lookup, including the nested pane binding, has succeeded.
   */
  private ItemTransactionInOperationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView labelAttachment, @NonNull TextView labelSingleAttachment,
      @NonNull TextView labelTransactionText, @NonNull LinearLayout layoutAttachment,
      @NonNull LinearLayout layoutOperationActions, @NonNull LinearLayout layoutSingleAttachment,
      @NonNull IncludeActionsPaneBinding layoutTransactionActionsPane,
      @NonNull ConstraintLayout layoutTransactionAndActions,
      @NonNull LinearLayout layoutTransactionData, @NonNull View viewLastItemMargin) {
    this.rootView = rootView;
    this.labelAttachment = labelAttachment;
    this.labelSingleAttachment = labelSingleAttachment;
    this.labelTransactionText = labelTransactionText;
    this.layoutAttachment = layoutAttachment;
    this.layoutOperationActions = layoutOperationActions;
    this.layoutSingleAttachment = layoutSingleAttachment;
    this.layoutTransactionActionsPane = layoutTransactionActionsPane;
    this.layoutTransactionAndActions = layoutTransactionAndActions;
    this.layoutTransactionData = layoutTransactionData;
    this.viewLastItemMargin = viewLastItemMargin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTransactionInOperationBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the item without a container, so the caller is responsible for attaching it and
    // supplying layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTransactionInOperationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that the returned view is the item root, which bind expects to be a
    // LinearLayout.
    View root = inflater.inflate(R.layout.item_transaction_in_operation, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTransactionInOperationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Every lookup below breaks to the shared error path with id still holding the id that failed,
    // so the first absent view in this order is the one reported.
    missingId: {
      id = R.id.label_attachment;
      TextView labelAttachment = ViewBindings.findChildViewById(rootView, id);
      if (labelAttachment == null) {
        break missingId;
      }

      id = R.id.label_single_attachment;
      TextView labelSingleAttachment = ViewBindings.findChildViewById(rootView, id);
      if (labelSingleAttachment == null) {
        break missingId;
      }

      id = R.id.label_transaction_text;
      TextView labelTransactionText = ViewBindings.findChildViewById(rootView, id);
      if (labelTransactionText == null) {
        break missingId;
      }

      id = R.id.layout_attachment;
      LinearLayout layoutAttachment = ViewBindings.findChildViewById(rootView, id);
      if (layoutAttachment == null) {
        break missingId;
      }

      id = R.id.layout_operation_actions;
      LinearLayout layoutOperationActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutOperationActions == null) {
        break missingId;
      }

      id = R.id.layout_single_attachment;
      LinearLayout layoutSingleAttachment = ViewBindings.findChildViewById(rootView, id);
      if (layoutSingleAttachment == null) {
        break missingId;
      }

      id = R.id.layout_transaction_actions_pane;
      // Fetched as a plain View because its concrete type is handled by the nested binding, not by
      // this class.
      View layoutTransactionActionsPane = ViewBindings.findChildViewById(rootView, id);
      if (layoutTransactionActionsPane == null) {
        break missingId;
      }
      // The nested bind runs before the remaining three lookups here. If it throws for one of its
      // own missing views, that exception names the inner id, and the later lookups in this method
      // never run.
      IncludeActionsPaneBinding binding_layoutTransactionActionsPane = IncludeActionsPaneBinding.bind(layoutTransactionActionsPane);

      id = R.id.layout_transaction_and_actions;
      ConstraintLayout layoutTransactionAndActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutTransactionAndActions == null) {
        break missingId;
      }

      id = R.id.layout_transaction_data;
      LinearLayout layoutTransactionData = ViewBindings.findChildViewById(rootView, id);
      if (layoutTransactionData == null) {
        break missingId;
      }

      id = R.id.view_last_item_margin;
      View viewLastItemMargin = ViewBindings.findChildViewById(rootView, id);
      if (viewLastItemMargin == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a view of another type fails here with
      // ClassCastException.
      return new ItemTransactionInOperationBinding((LinearLayout) rootView, labelAttachment,
          labelSingleAttachment, labelTransactionText, layoutAttachment, layoutOperationActions,
          layoutSingleAttachment, binding_layoutTransactionActionsPane, layoutTransactionAndActions,
          layoutTransactionData, viewLastItemMargin);
    }
    // For example, if view_last_item_margin is the only missing view, the nine earlier lookups and
    // the nested bind succeed, and the message names view_last_item_margin.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
