/*
 * Binds the pdf_header layout, which exposes one TextView label and the root LinearLayout. inflate
 * creates the layout and passes its root to bind. bind looks up the label by id, reuses the root
 * as the header container, and throws a NullPointerException naming the label's resource if the
 * label is missing.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class PdfHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView labelPdfHeader;

  /**
   * Refers to the same object as rootView, because bind fills both from the root.
   */
  @NonNull
  public final LinearLayout layoutPdfHeader;

  private PdfHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView labelPdfHeader,
      @NonNull LinearLayout layoutPdfHeader) {
    this.rootView = rootView;
    this.labelPdfHeader = labelPdfHeader;
    this.layoutPdfHeader = layoutPdfHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept detached so the returned view is the header root itself; attachment, when asked for,
    // happens separately below.
    View root = inflater.inflate(R.layout.pdf_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfHeaderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.label_pdf_header;
      TextView labelPdfHeader = ViewBindings.findChildViewById(rootView, id);
      if (labelPdfHeader == null) {
        break missingId;
      }

      // The container is the layout's own root, so it is taken directly instead of being looked
      // up; findChildViewById searches only below the root and would not find it.
      LinearLayout layoutPdfHeader = (LinearLayout) rootView;

      return new PdfHeaderBinding((LinearLayout) rootView, labelPdfHeader, layoutPdfHeader);
    }
    // Only the label lookup can break out of the block, so id here is always
    // R.id.label_pdf_header.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
