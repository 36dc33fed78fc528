/*
 * Binds the item_transaction row, a LinearLayout holding a MaterialCheckBox, three TextViews,
 * three nested layouts and a trailing margin view. inflate builds the tree detached, adds it to
 * the parent on request, and hands it to bind. bind resolves all eight children by ID, in the
 * order the fields are declared. It either returns a binding whose fields are all non-null or
 * throws a NullPointerException that names the first missing resource.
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

import com.google.android.material.checkbox.MaterialCheckBox;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemTransactionBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  /**
   * A Material Components checkbox; a plain CheckBox with this ID would fail the cast to
   * MaterialCheckBox in bind.
   */
  @NonNull
  public final MaterialCheckBox checkbox;

  @NonNull
  public final TextView labelAttachment;

  @NonNull
  public final TextView labelSingleAttachment;

  @NonNull
  public final TextView labelTransactionText;

  @NonNull
  public final LinearLayout layoutAttachment;

  @NonNull
  public final LinearLayout layoutSingleAttachment;

  /**
   * Found by lookup, so unlike the root it must be a descendant with the layout_transaction ID: a
   * ConstraintLayout nested inside the LinearLayout root.
   */
  @NonNull
  public final ConstraintLayout layoutTransaction;

  @NonNull
  public final View viewLastItemMargin;

  private ItemTransactionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCheckBox checkbox, @NonNull TextView labelAttachment,
      @NonNull TextView labelSingleAttachment, @NonNull TextView labelTransactionText,
      @NonNull LinearLayout layoutAttachment, @NonNull LinearLayout layoutSingleAttachment,
      @NonNull ConstraintLayout layoutTransaction, @NonNull View viewLastItemMargin) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.labelAttachment = labelAttachment;
    this.labelSingleAttachment = labelSingleAttachment;
    this.labelTransactionText = labelTransactionText;
    this.layoutAttachment = layoutAttachment;
    this.layoutSingleAttachment = layoutSingleAttachment;
    this.layoutTransaction = layoutTransaction;
    this.viewLastItemMargin = viewLastItemMargin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTransactionBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflate with no parent and no attaching. The row then lacks parent-derived
    // layout params until something adds it to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTransactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the row root, which bind needs. If true were
    // passed, inflate would return the parent, and the root cast would then fail.
    View root = inflater.inflate(R.layout.item_transaction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTransactionBinding bind(@NonNull View rootView) {
    int id;
    // Eight lookups in a row share one exit: a null at any step breaks to the error path with id
    // still set. For example, id is layout_single_attachment if the checkbox and the four views
    // after it were found.
    missingId: {
      id = R.id.checkbox;
      MaterialCheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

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

      id = R.id.layout_single_attachment;
      LinearLayout layoutSingleAttachment = ViewBindings.findChildViewById(rootView, id);
      if (layoutSingleAttachment == null) {
        break missingId;
      }

      id = R.id.layout_transaction;
      ConstraintLayout layoutTransaction = ViewBindings.findChildViewById(rootView, id);
      if (layoutTransaction == null) {
        break missingId;
      }

      id = R.id.view_last_item_margin;
      View viewLastItemMargin = ViewBindings.findChildViewById(rootView, id);
      if (viewLastItemMargin == null) {
        break missingId;
      }

      // Every argument is non-null here, because each null lookup has already branched away.
      return new ItemTransactionBinding((LinearLayout) rootView, checkbox, labelAttachment,
          labelSingleAttachment, labelTransactionText, layoutAttachment, layoutSingleAttachment,
          layoutTransaction, viewLastItemMargin);
    }
    // Produces a name such as "ru.lorravel.app:id/checkbox" for the message, not the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
