package ru.lorravel.app.utils.pdf;

/**
 * How {@link PDFView} lays out the pages: the colour between them, the margin around each page and
 * the colour of the page's edge.
 */
public class PdfSettings {
    private int mSplitColor;
    private int mMargin;
    private int mShadowColor;

    public PdfSettings setSplitColor(int color) {
        mSplitColor = color;
        return this;
    }

    public PdfSettings setMargin(int margin) {
        mMargin = margin;
        return this;
    }

    public PdfSettings setShadowColor(int color) {
        mShadowColor = color;
        return this;
    }

    public int getSplitColor() {
        return mSplitColor;
    }

    public int getMargin() {
        return mMargin;
    }

    public int getShadowColor() {
        return mShadowColor;
    }
}
