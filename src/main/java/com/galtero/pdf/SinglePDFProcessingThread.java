package com.galtero.pdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.galtero.ui.layer.PDFViewLayout;

/**
 * The single background worker that measures and renders the page PDFs of the
 * PDF layers. Results are delivered on the UI thread.
 */
public class SinglePDFProcessingThread extends Thread {

    /** Receives the size of page 1 of a PDF, in PDF units. Called on the UI thread. */
    public interface IOnPDFSizeCallback {
        void onObtainPDFSize(String pdfPath, PointF size);
    }

    /** Called on the UI thread once the buffer bitmap holds the rendered pages. */
    public interface IOnPDFRenderingCallback {
        void onPDFRenderingCompleted(String[] pdfPaths, Bitmap bmp);
    }

    /**
     * What to render into the buffer bitmap: for every page slot the PDF file, the visible
     * rectangle in buffer pixels, the scale (buffer pixels per PDF unit) and the shift.
     * A buffer pixel (x, y) inside the rectangle shows the page point ((x+dx)/scale, (y+dy)/scale).
     */
    public static class PDFRenderParams {
        private static final int MAX_PAGES = 2;

        private final Bitmap mBuffer;
        private final String[] mPDFPaths = new String[MAX_PAGES];
        private final Rect[] mRects = new Rect[MAX_PAGES];
        private final PointF[] mPDFSizes = new PointF[MAX_PAGES];
        private final float[] mScales = new float[MAX_PAGES];
        private final float[] mShiftX = new float[MAX_PAGES];
        private final float[] mShiftY = new float[MAX_PAGES];
        private final boolean[] mEmpty = new boolean[MAX_PAGES];
        private int mCount = 0;

        public PDFRenderParams(Bitmap buffer) {
            mBuffer = buffer;
        }

        public void setPDFPathAndIntersectionRect(int i, String pdfPath, Rect rectInBuffer) {
            mPDFPaths[i] = pdfPath;
            mRects[i] = rectInBuffer;
            mEmpty[i] = false;
            touch(i);
        }

        public void setPDFSizeScale(int i, PointF pdfPageSize, float pixelsPerPdfUnit) {
            mPDFSizes[i] = pdfPageSize;
            mScales[i] = pixelsPerPdfUnit;
            touch(i);
        }

        public void setPDFShiftInBufferPixels(int i, float dx, float dy) {
            mShiftX[i] = dx;
            mShiftY[i] = dy;
            touch(i);
        }

        /** The page of slot i is not visible: nothing is rendered for it. */
        public void setEmptyMarkAtIndex(int i) {
            mEmpty[i] = true;
            touch(i);
        }

        private void touch(int i) {
            if (i + 1 > mCount) {
                mCount = i + 1;
            }
        }

        Bitmap getBuffer() {
            return mBuffer;
        }

        int getCount() {
            return mCount;
        }

        boolean isEmpty(int i) {
            return mEmpty[i] || mPDFPaths[i] == null || mRects[i] == null;
        }

        String getPDFPath(int i) {
            return mPDFPaths[i];
        }

        Rect getRect(int i) {
            return mRects[i];
        }

        PointF getPDFSize(int i) {
            return mPDFSizes[i];
        }

        float getScale(int i) {
            return mScales[i];
        }

        float getShiftX(int i) {
            return mShiftX[i];
        }

        float getShiftY(int i) {
            return mShiftY[i];
        }

        /** Paths of all slots, the empty ones included (null when never set). */
        String[] getPDFPaths() {
            String[] ret = new String[mCount];
            System.arraycopy(mPDFPaths, 0, ret, 0, mCount);
            return ret;
        }
    }

    public static SinglePDFProcessingThread getInstance() {
        throw new UnsupportedOperationException("gap");
    }

    /** Asynchronously measures page 1 of pdfPath and reports it to cb on the UI thread. */
    public void obtainPDFSize(PDFViewLayout owner, String pdfPath, IOnPDFSizeCallback cb) {
        throw new UnsupportedOperationException("gap");
    }

    /** Queues the rendering described by params; cb is called on the UI thread when done. */
    public void renderPDF(String debugName, PDFViewLayout owner, PDFRenderParams params, IOnPDFRenderingCallback cb) {
        throw new UnsupportedOperationException("gap");
    }

    /** Returns an ARGB_8888 render target of the given size. */
    public Bitmap obtainBufferBitmap(String debugName, int width, int height) {
        throw new UnsupportedOperationException("gap");
    }

    public void releaseBufferBitmap(Bitmap bmp) {
        throw new UnsupportedOperationException("gap");
    }

    public void releaseAllBufferBitmaps() {
        throw new UnsupportedOperationException("gap");
    }

    /** Drops the queued and running work of owner; its callbacks are not called any more. */
    public void cancelTasks(PDFViewLayout owner) {
        throw new UnsupportedOperationException("gap");
    }

    public void cancelAllTasks() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("gap");
    }
}
