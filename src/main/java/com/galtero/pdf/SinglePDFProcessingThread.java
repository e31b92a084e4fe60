package com.galtero.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galtero.ui.layer.PDFViewLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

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
        /**
         * Slots 0 and 1 only; a higher index throws ArrayIndexOutOfBoundsException.
         */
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
            // The count is the highest slot touched plus one. Touching only slot 1 gives 2, and
            // slot 0 is then empty because its path is null.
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
            // The length is getCount(), so slot indices match the params.
            String[] ret = new String[mCount];
            System.arraycopy(mPDFPaths, 0, ret, 0, mCount);
            return ret;
        }
    }

    private static final String LOG_TAG = "SinglePDFProcessingThread";

    /** How many opened PDF documents are kept for reuse. */
    private static final int MAX_OPEN_DOCUMENTS = 4;

    /** How many released buffer bitmaps are kept for reuse. */
    private static final int MAX_FREE_BUFFERS = 2;

    /**
     * Replaced by getInstance() once the thread has died.
     */
    private static SinglePDFProcessingThread mInstance;

    /** Queued tasks; also guards mCurrentTask and mCloseRequested. */
    private final LinkedList<Task> mQueue = new LinkedList<Task>();

    /**
     * Only read or written while holding mQueue.
     */
    private Task mCurrentTask;

    private boolean mCloseRequested;

    /** Held while a buffer bitmap is drawn into, and while buffers are recycled. */
    private final Object mBufferLock = new Object();

    private final ArrayList<Bitmap> mFreeBuffers = new ArrayList<Bitmap>();

    /** Opened documents by path, least recently used first. Used on the worker thread only. */
    private final LinkedHashMap<String, PdfRenderer> mRenderers = new LinkedHashMap<String, PdfRenderer>(
            MAX_OPEN_DOCUMENTS + 1, 0.75f, true);

    private final Paint mWhitePaint;

    private final Matrix mMatrix = new Matrix();

    private Handler mUIHandler;

    private SinglePDFProcessingThread() {
        super("SinglePDFProcessingThread");
        // A daemon thread does not keep the process alive.
        setDaemon(true);
        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.WHITE);
        mWhitePaint.setStyle(Paint.Style.FILL);
    }

    public static synchronized SinglePDFProcessingThread getInstance() {
        // A dead worker (for example after an interrupt) is replaced by a new one with an empty
        // queue and no open documents.
        if (mInstance == null || !mInstance.isAlive()) {
            mInstance = new SinglePDFProcessingThread();
            mInstance.start();
        }
        return mInstance;
    }

    /** Asynchronously measures page 1 of pdfPath and reports it to cb on the UI thread. */
    public void obtainPDFSize(PDFViewLayout owner, String pdfPath, IOnPDFSizeCallback cb) {
        if (pdfPath == null || cb == null) {
            return;
        }
        // Size requests are not deduplicated; each one is measured and reported.
        enqueue(new SizeTask(owner, pdfPath, cb));
    }

    /** Queues the rendering described by params; cb is called on the UI thread when done. */
    public void renderPDF(String debugName, PDFViewLayout owner, PDFRenderParams params, IOnPDFRenderingCallback cb) {
        if (params == null || params.getBuffer() == null) {
            return;
        }
        RenderTask task = new RenderTask(debugName, owner, params, cb);
        synchronized (mQueue) {
            // a newer rendering of the same layout replaces the queued one
            Iterator<Task> it = mQueue.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                // Only queued renderings of the same layout are replaced; one already running
                // continues unless cancelled.
                if (t instanceof RenderTask && t.mOwner == owner) {
                    t.mCancelled = true;
                    it.remove();
                }
            }
            mQueue.add(task);
            mQueue.notifyAll();
        }
    }

    /** Returns an ARGB_8888 render target of the given size. */
    public Bitmap obtainBufferBitmap(String debugName, int width, int height) {
        // Sizes are clamped to at least 1 px, since Bitmap.createBitmap rejects 0.
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        synchronized (mBufferLock) {
            Iterator<Bitmap> it = mFreeBuffers.iterator();
            while (it.hasNext()) {
                Bitmap bmp = it.next();
                if (bmp.isRecycled()) {
                    it.remove();
                } else if (bmp.getWidth() == w && bmp.getHeight() == h) {
                    it.remove();
                    return bmp;
                }
            }
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    public void releaseBufferBitmap(Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        // nothing may render into the bitmap any more
        synchronized (mQueue) {
            Iterator<Task> it = mQueue.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t instanceof RenderTask && ((RenderTask) t).mParams.getBuffer() == bmp) {
                    t.mCancelled = true;
                    it.remove();
                }
            }
            // The running task is only flagged. It checks the flag under mBufferLock before
            // drawing, and the lock below waits for a draw in progress, so the bitmap is never
            // recycled mid-render.
            if (mCurrentTask instanceof RenderTask
                    && ((RenderTask) mCurrentTask).mParams.getBuffer() == bmp) {
                mCurrentTask.mCancelled = true;
            }
        }
        synchronized (mBufferLock) {
            // Releasing the same bitmap twice is ignored.
            if (bmp.isRecycled() || mFreeBuffers.contains(bmp)) {
                return;
            }
            if (mFreeBuffers.size() < MAX_FREE_BUFFERS) {
                mFreeBuffers.add(bmp);
            } else {
                // Beyond MAX_FREE_BUFFERS the bitmap is recycled, so the caller must not use it
                // after release.
                bmp.recycle();
            }
        }
    }

    public void releaseAllBufferBitmaps() {
        synchronized (mBufferLock) {
            // Only pooled bitmaps are recycled; buffers still held by callers stay untouched.
            for (Bitmap bmp : mFreeBuffers) {
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            mFreeBuffers.clear();
        }
    }

    /** Drops the queued and running work of owner; its callbacks are not called any more. */
    public void cancelTasks(PDFViewLayout owner) {
        synchronized (mQueue) {
            Iterator<Task> it = mQueue.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.mOwner == owner) {
                    t.mCancelled = true;
                    it.remove();
                }
            }
            if (mCurrentTask != null && mCurrentTask.mOwner == owner) {
                // The running task stops between page slots, and postToUI drops its callbacks.
                mCurrentTask.mCancelled = true;
            }
        }
    }

    public void cancelAllTasks() {
        synchronized (mQueue) {
            for (Task t : mQueue) {
                t.mCancelled = true;
            }
            mQueue.clear();
            if (mCurrentTask != null) {
                mCurrentTask.mCancelled = true;
            }
            // the worker closes the opened documents once it is idle
            mCloseRequested = true;
            mQueue.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                Task task;
                boolean close;
                synchronized (mQueue) {
                    // Null while waiting, so cancels during that time flag only queued tasks.
                    mCurrentTask = null;
                    while (mQueue.isEmpty() && !mCloseRequested) {
                        mQueue.wait();
                    }
                    close = mCloseRequested;
                    mCloseRequested = false;
                    // Null when the worker was woken only to close documents.
                    task = mQueue.poll();
                    mCurrentTask = task;
                }
                if (close) {
                    closeAllDocuments();
                }
                if (task != null && !task.mCancelled) {
                    try {
                        // Any failure of a task is logged and the worker goes on with the next
                        // one.
                        task.process();
                    } catch (Throwable e) {
                        Log.e(LOG_TAG, "PDF task failed: " + task, e);
                    }
                }
            }
        } catch (InterruptedException e) {
            // finishing
        } finally {
            // Closing happens here on the worker, which is the only thread using the renderers.
            synchronized (mQueue) {
                mCurrentTask = null;
            }
            closeAllDocuments();
        }
    }

    private void enqueue(Task task) {
        synchronized (mQueue) {
            mQueue.add(task);
            mQueue.notifyAll();
        }
    }

    /** Runs r on the UI thread unless task has been cancelled in the meantime. */
    private void postToUI(final Task task, final Runnable r) {
        Handler h;
        // Created lazily on first use and shared by the worker's tasks.
        synchronized (this) {
            Looper main = Looper.getMainLooper();
            if (mUIHandler == null || mUIHandler.getLooper() != main) {
                mUIHandler = new Handler(main);
            }
            h = mUIHandler;
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, since a cancel can come after the post.
                if (!task.mCancelled) {
                    r.run();
                }
            }
        });
    }

    /** Returns the opened document of path, or null if it cannot be opened. Worker thread only. */
    private PdfRenderer getRenderer(String path) {
        PdfRenderer renderer = mRenderers.get(path);
        if (renderer != null) {
            return renderer;
        }
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            // the renderer owns the descriptor from here on
            renderer = new PdfRenderer(pfd);
            // The renderer owns the descriptor from this point, so the catch below closes only the
            // renderer and does not close the descriptor a second time.
            pfd = null;
            // Every task opens page 0, so a document without pages is rejected here.
            if (renderer.getPageCount() < 1) {
                Log.e(LOG_TAG, "PDF without pages: " + path);
                closeQuietly(renderer);
                return null;
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Cannot open PDF " + path + ": " + e);
            if (renderer != null) {
                closeQuietly(renderer);
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
        mRenderers.put(path, renderer);
        // A fifth distinct path closes the least recently used document.
        if (mRenderers.size() > MAX_OPEN_DOCUMENTS) {
            Iterator<Map.Entry<String, PdfRenderer>> it = mRenderers.entrySet().iterator();
            Map.Entry<String, PdfRenderer> eldest = it.next();
            it.remove();
            closeQuietly(eldest.getValue());
        }
        return renderer;
    }

    private void closeAllDocuments() {
        for (PdfRenderer r : mRenderers.values()) {
            closeQuietly(r);
        }
        mRenderers.clear();
    }

    private static void closeQuietly(PdfRenderer r) {
        try {
            r.close();
        } catch (Throwable e) {
            Log.w(LOG_TAG, "Closing a PDF failed: " + e);
        }
    }

    /** A unit of work of the worker thread, on behalf of a layout. */
    private abstract static class Task {
        final PDFViewLayout mOwner;

        volatile boolean mCancelled;

        Task(PDFViewLayout owner) {
            mOwner = owner;
        }

        abstract void process();
    }

    /** Measures page 1 of a PDF, in PDF units. */
    private class SizeTask extends Task {
        private final String mPath;

        private final IOnPDFSizeCallback mCallback;

        SizeTask(PDFViewLayout owner, String path, IOnPDFSizeCallback cb) {
            super(owner);
            mPath = path;
            mCallback = cb;
        }

        @Override
        void process() {
            PdfRenderer renderer = getRenderer(mPath);
            if (renderer == null) {
                return;
            }
            // PdfRenderer allows one open page at a time, so each page is closed before the next
            // task opens one.
            PdfRenderer.Page page = renderer.openPage(0);
            final PointF size;
            try {
                size = new PointF(page.getWidth(), page.getHeight());
            } finally {
                page.close();
            }
            if (size.x <= 0 || size.y <= 0) {
                Log.e(LOG_TAG, "PDF page without size: " + mPath);
                return;
            }
            postToUI(this, new Runnable() {
                @Override
                public void run() {
                    mCallback.onObtainPDFSize(mPath, size);
                }
            });
        }

        @Override
        public String toString() {
            return "SizeTask(" + mPath + ")";
        }
    }

    /** Renders the visible parts of the pages into the buffer bitmap. */
    private class RenderTask extends Task {
        private final String mDebugName;

        private final PDFRenderParams mParams;

        private final IOnPDFRenderingCallback mCallback;

        RenderTask(String debugName, PDFViewLayout owner, PDFRenderParams params, IOnPDFRenderingCallback cb) {
            super(owner);
            mDebugName = debugName;
            mParams = params;
            mCallback = cb;
        }

        @Override
        void process() {
            final Bitmap buffer = mParams.getBuffer();
            boolean complete = true;
            // Drawing holds the lock for the whole render, so releaseBufferBitmap cannot recycle
            // the buffer meanwhile.
            synchronized (mBufferLock) {
                if (mCancelled || buffer.isRecycled()) {
                    return;
                }
                Canvas canvas = new Canvas(buffer);
                Rect clip = new Rect();
                // A cancel takes effect between page slots.
                for (int i = 0; i < mParams.getCount() && !mCancelled; i++) {
                    if (mParams.isEmpty(i)) {
                        continue;
                    }
                    float scale = mParams.getScale(i);
                    float dx = mParams.getShiftX(i);
                    float dy = mParams.getShiftY(i);
                    clip.set(mParams.getRect(i));
                    // The rectangle is first clipped to the buffer.
                    if (!clip.intersect(0, 0, buffer.getWidth(), buffer.getHeight())) {
                        continue;
                    }
                    PointF size = mParams.getPDFSize(i);
                    // The rectangle is then clipped to the page's extent in buffer pixels. Scale
                    // 2, page 612 x 792, dx 100, dy 0 gives (-100, 0, 1124, 1584).
                    if (size != null && !clip.intersect((int) Math.floor(-dx), (int) Math.floor(-dy),
                            (int) Math.ceil(size.x * scale - dx), (int) Math.ceil(size.y * scale - dy))) {
                        continue;
                    }
                    PdfRenderer renderer = getRenderer(mParams.getPDFPath(i));
                    // A document that cannot be opened, or a non-positive scale, makes the whole
                    // result incomplete; no callback is sent.
                    if (renderer == null || scale <= 0) {
                        complete = false;
                        continue;
                    }
                    PdfRenderer.Page page = renderer.openPage(0);
                    try {
                        // page point p lands on buffer pixel p*scale - (dx, dy)
                        mMatrix.setScale(scale, scale);
                        mMatrix.postTranslate(-dx, -dy);
                        // render() draws over what the buffer holds; the white fill keeps earlier
                        // content of a reused buffer from showing through.
                        canvas.drawRect(clip, mWhitePaint);
                        page.render(buffer, clip, mMatrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    } finally {
                        page.close();
                    }
                }
            }
            if (mCancelled) {
                return;
            }
            if (!complete) {
                // the layout keeps showing its page images
                Log.e(LOG_TAG, "Rendering of " + mDebugName + " incomplete");
                return;
            }
            if (mCallback != null) {
                // The paths are taken on the worker thread; the UI callback gets all slots, empty
                // ones included.
                final String[] paths = mParams.getPDFPaths();
                postToUI(this, new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onPDFRenderingCompleted(paths, buffer);
                    }
                });
            }
        }

        @Override
        public String toString() {
            return "RenderTask(" + mDebugName + ")";
        }
    }
}
