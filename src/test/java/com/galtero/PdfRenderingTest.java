package com.galtero;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.galtero.pdf.SinglePDFProcessingThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The PDF renderer's rules up to the renderer itself (Robolectric cannot render PDF; the app ships with
 * enablePdfRendering 0): render buffers are pooled by size and at most two are kept free.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfRenderingTest {

    @Test
    public void renderBuffersAreReusedBySizeAndAtMostTwoKeptFree() {
        SinglePDFProcessingThread pdf = SinglePDFProcessingThread.getInstance();
        // Empties the pool first, so free buffers left by earlier tests cannot be handed out here.
        pdf.releaseAllBufferBitmaps();

        Bitmap page = pdf.obtainBufferBitmap("page", 120, 160);
        pdf.releaseBufferBitmap(page);
        // 160x120 has the same pixel count as 120x160 but is not reused: buffers are matched by
        // width and height.
        assertNotSame(page, pdf.obtainBufferBitmap("other size", 160, 120));
        assertSame(page, pdf.obtainBufferBitmap("same size", 120, 160));
        // The reused buffer is still taken, so a second request of the same size gets a new
        // bitmap.
        assertNotSame(page, pdf.obtainBufferBitmap("taken", 120, 160));

        Bitmap b1 = pdf.obtainBufferBitmap("1", 10, 10);
        Bitmap b2 = pdf.obtainBufferBitmap("2", 10, 10);
        Bitmap b3 = pdf.obtainBufferBitmap("3", 10, 10);
        pdf.releaseBufferBitmap(b1);
        pdf.releaseBufferBitmap(b2);
        pdf.releaseBufferBitmap(b3);
        assertFalse(b1.isRecycled());
        assertFalse(b2.isRecycled());
        // Two buffers are already free, so the third one released is recycled instead of pooled.
        assertTrue(b3.isRecycled());

        pdf.releaseAllBufferBitmaps();
        // Releasing everything recycles the free buffers as well.
        assertTrue(b1.isRecycled());
        assertTrue(b2.isRecycled());
    }
}
