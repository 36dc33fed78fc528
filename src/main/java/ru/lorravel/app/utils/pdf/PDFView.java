/*
 * Renders every page of a PDF file into a bitmap and stacks the pages in a vertical scrolling
 * column. showPDF creates the view, attaches it to the container and renders the pages. Each page
 * becomes a white bitmap at screen width, inside an ImageView framed by the shadow colour, and
 * then the margins are applied. mScale is shared by the pinch listener and resetZoomWithAnimation.
 */
package ru.lorravel.app.utils.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;

/**
 * Shows a PDF file's pages one under another, each rendered to a bitmap of the screen's width
 * by {@link PdfRenderer}. While zoom is enabled, a pinch scales the pages.
 */
public class PDFView extends ScrollView {
    /**
     * This is the padding in pixels on each side of a page image, through which the shadow-colour
     * background shows as a border.
     */
    private static final int PAGE_EDGE = 2;

    private final LinearLayout mPages;
    private final ScaleGestureDetector mScaleDetector;
    private boolean mZoomEnabled;
    private float mScale = 1f;

    public PDFView(Context context, PdfSettings settings) {
        super(context);
        mPages = new LinearLayout(context);
        mPages.setOrientation(LinearLayout.VERTICAL);
        // The split colour shows through the gaps that the page margins leave between pages.
        mPages.setBackgroundColor(settings.getSplitColor());
        addView(mPages, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each gesture step multiplies the scale, which is clamped to 1..5. Pinching out
                // from 4.0 by 1.5 gives 5.0, and pinching in never shrinks pages below their
                // rendered size.
                mScale = Math.max(1f, Math.min(mScale * detector.getScaleFactor(), 5f));
                mPages.setScaleX(mScale);
                mPages.setScaleY(mScale);
                return true;
            }
        });
    }

    /** Renders the document into a new view that fills the container. */
    public static PDFView showPDF(File document, FrameLayout container, PdfSettings settings) throws IOException {
        PDFView view = new PDFView(container.getContext(), settings);
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.render(document, settings);
        return view;
    }

    private void render(File document, PdfSettings settings) throws IOException {
        int width = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio at screen width, using integer
                    // division: a 612x792 page on a 1080-pixel screen gives 1080*792/612 = 1397.
                    // The max(1, ...) guards keep a zero page width from dividing by zero and keep
                    // the bitmap height at least 1.
                    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
                    // Filling the bitmap with white first gives a white background to any area the
                    // page leaves transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(getContext());
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    image.setBackgroundColor(settings.getShadowColor());
                    image.setPadding(PAGE_EDGE, PAGE_EDGE, PAGE_EDGE, PAGE_EDGE);
                    mPages.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        setMargin(settings.getMargin());
    }

    public void setZoomEnable(boolean enabled) {
        mZoomEnabled = enabled;
    }

    /** The space around each page. */
    public void setMargin(int margin) {
        for (int i = 0; i < mPages.getChildCount(); i++) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPages.getChildAt(i).getLayoutParams();
            // Only the last page gets a bottom margin, so adjacent pages are separated by one
            // margin, the next page's top, rather than two.
            params.setMargins(margin, margin, margin, i == mPages.getChildCount() - 1 ? margin : 0);
            mPages.getChildAt(i).setLayoutParams(params);
        }
    }

    public void resetZoomWithAnimation() {
        mScale = 1f;
        // mScale resets at once, so a pinch that starts during the animation scales from 1 rather
        // than from the animated value.
        mPages.animate().scaleX(1f).scaleY(1f).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // mZoomEnabled starts false, so pinch zoom needs setZoomEnable(true) first.
        if (mZoomEnabled) {
            mScaleDetector.onTouchEvent(event);
            // While a pinch is in progress the event is consumed, so the ScrollView does not
            // scroll at the same time.
            if (mScaleDetector.isInProgress()) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
