/*
 * Shows the current transaction's binary file as a PDF inside layoutPdf and overlays a scale
 * button that toggles a fullscreen zoom mode. The button's tag holds the mode, "0" for normal and
 * "1" for zoomed. Each click flips the mode and then, from the new mode, hides or shows the host
 * toolbar and secondary_fragment_container, enables or disables zoom, and sets the PDF margin.
 * getScaleButton exposes the button.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentTransactionAttachmentBinding;
import ru.lorravel.app.mvvm.viewmodels.TransactionViewModel;
import ru.lorravel.app.utils.ViewEditor;
import ru.lorravel.app.utils.pdf.PDFView;
import ru.lorravel.app.utils.pdf.PdfSettings;

public class TransactionAttachmentFragment extends AbstractPayControlFragment<FragmentTransactionAttachmentBinding, TransactionViewModel> {

  /**
   * Set in initializeViews; stays null if PDF setup throws before the button is inflated.
   */
  private TextView scaleButton;

  public TextView getScaleButton() {
    return scaleButton;
  }

  /**
   * Resources.getColor(int) without a theme is deprecated, and inflating with a null root triggers
   * the InflateParams lint warning.
   */
  @SuppressWarnings("deprecation")
  @SuppressLint("InflateParams")
  @Override
  protected void initializeViews() {
    // Any failure while building the PDF view or the button leaves the screen by pressing back on
    // the host, once the fragment transaction that shows this screen has ended.
    try {
      // Each PdfSettings setter returns a settings object, which is reassigned step by step.
      PdfSettings pdfSettings = new PdfSettings().setSplitColor(getHostActivity().getResources().getColor(R.color.colorBackground));
      int margin = (int) getDimension(R.dimen.margin_medium);
      pdfSettings = pdfSettings.setMargin(margin);
      pdfSettings = pdfSettings.setShadowColor(getHostActivity().getResources().getColor(R.color.colorBackgroundSemiTransparent));
      // pdfView is captured by the click lambda below, so the same view is toggled on every click.
      PDFView pdfView = PDFView.showPDF(mViewModel.getTransaction().getBinaryFile(), mBinding.layoutPdf, pdfSettings);
      // With a null root, layout params from the XML are dropped, so explicit params are set
      // below.
      scaleButton = (TextView) getLayoutInflater().inflate(R.layout.include_scale_button, null);
      scaleButton.setText("+");
      // The button starts in normal mode, labelled "+" with tag "0".
      scaleButton.setTag("0");

      FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // Places the button at the end edge, centred vertically over the PDF.
      buttonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
      mBinding.layoutPdf.addView(scaleButton, buttonParams);

      // Toggles fullscreen zoom mode of the PDF view
      scaleButton.setOnClickListener(v -> {
        ViewEditor.getInstance().registerClick(v,"Scaling PDF");
        // True means the click enters zoom mode. Example: on the first click the tag is "0", so
        // the text becomes "-", the toolbar is hidden, the tag becomes "1", zoom is enabled and
        // the margin is 0.
        boolean isZoomButtonClicked = scaleButton.getTag().toString().equalsIgnoreCase("0");
        scaleButton.setText(isZoomButtonClicked ?  "-" : "+");
        if (getHostActivity().getToolbar() != null) {
          if (isZoomButtonClicked) {
            getHostActivity().getToolbar().setVisibility(View.GONE);
          } else {
            getHostActivity().getToolbar().setVisibility(View.VISIBLE);
          }
        }
        scaleButton.setTag(isZoomButtonClicked ? "1" : "0" );
        pdfView.setZoomEnable(isZoomButtonClicked);
        // Leaving zoom restores the same margin_medium dimension used at setup.
        pdfView.setMargin(isZoomButtonClicked ? 0 : (int) getDimension(R.dimen.margin_medium));
        if (!isZoomButtonClicked) {
          // Leaving zoom also resets the zoom with an animation, posted 150 ms later on the view's
          // queue.
          pdfView.postDelayed(pdfView::resetZoomWithAnimation, 150);
        }
        try {
          // findViewById returns null if the host has no such id. The resulting exception is
          // caught and logged, after all the other toggles have already been applied.
          getHostActivity().findViewById(R.id.secondary_fragment_container).setVisibility(isZoomButtonClicked ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
          e("Handling of set/unset PDF view to fullscreen mode is misused", e);
        }
      });
    } catch (Exception e) {
      e("Unexpected exception while initializing PDF layout", e);
      mBinding.getRoot().post(() -> getHostActivity().onBackPressed());
    }
  }

  @Override
  protected FragmentTransactionAttachmentBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
    return FragmentTransactionAttachmentBinding.inflate(inflater, container, false);
  }

}
