package com.galtero.ui.layer;

/**
 * Background loader that turns the PDF URLs of a PDF layer into local, readable PDF files
 * (same order and length) and reports them on the UI thread.
 */
public class PDFLoader extends Thread {

    /** Called on the UI thread with the local PDF paths. */
    public interface OnPDFLoaderListener {
        void onPDFLoadCompleted(String[] decodedSources);
    }

    public PDFLoader(PDFViewLayout owner, String[] pdfUrls) {
        throw new UnsupportedOperationException("gap");
    }

    /** Sets the listener; null stops any further callback. */
    public void setLoaderListener(OnPDFLoaderListener l) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("gap");
    }
}
