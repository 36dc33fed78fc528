/*
 * Binds fragment_transaction_attachment: a FrameLayout root holding a FrameLayout pane with a
 * gradient view above and below it. inflate creates the tree and passes it to bind, which requires
 * all three children and throws a NullPointerException naming the first absent one.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class FragmentTransactionAttachmentBinding implements ViewBinding {
  private final FrameLayout rootView;

  /**
   * Held as a plain View, so only its View members are reachable without a cast.
   */
  public final View bottomGradient;

  public final FrameLayout layoutPdf;

  public final View topGradient;

  private FragmentTransactionAttachmentBinding(FrameLayout rootView,
      View bottomGradient, FrameLayout layoutPdf, View topGradient) {
    this.rootView = rootView;
    this.bottomGradient = bottomGradient;
    this.layoutPdf = layoutPdf;
    this.topGradient = topGradient;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static FragmentTransactionAttachmentBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentTransactionAttachmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_transaction_attachment, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws after an attach, the root stays in parent.
    return bind(root);
  }

  public static FragmentTransactionAttachmentBinding bind(View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    // If layout_pdf is absent, bottom_gradient passes and the break leaves id at R.id.layout_pdf.
    missingId: {
      id = R.id.bottom_gradient;
      View bottomGradient = ViewBindings.findChildViewById(rootView, id);
      if (bottomGradient == null) {
        break missingId;
      }

      id = R.id.layout_pdf;
      FrameLayout layoutPdf = ViewBindings.findChildViewById(rootView, id);
      if (layoutPdf == null) {
        break missingId;
      }

      id = R.id.top_gradient;
      View topGradient = ViewBindings.findChildViewById(rootView, id);
      if (topGradient == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or the cast throws ClassCastException.
      return new FragmentTransactionAttachmentBinding((FrameLayout) rootView, bottomGradient,
          layoutPdf, topGradient);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
