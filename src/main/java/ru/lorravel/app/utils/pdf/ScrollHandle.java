/*
 * Package-private contract for a scroll indicator attached to a PDFView, covering layout,
 * position, page number and visibility.
 */
package ru.lorravel.app.utils.pdf;

interface ScrollHandle {
    void setupLayout(PDFView pdfView);

    void destroyLayout();

    void setScroll(float position);

    void hide();

    void hideDelayed();

    void setPageNum(int pageNum);

    void show();

    boolean shown();
}
