package com.galtero.ui.layer;

import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Background loader that turns the PDF URLs of a PDF layer into local, readable PDF files
 * (same order and length) and reports them on the UI thread.
 * <p>
 * A PDF already in the file cache (e.g. stored by the full issue download) is used as it is;
 * any other one is downloaded into the temporary cache through the ParallelDownloader.
 * If one of the PDFs cannot be had, the listener is not called: the layout keeps its page images.
 */
public class PDFLoader extends Thread {

    private static final String LOG_TAG = "PDFLoader";

    /**
     * First four bytes every accepted file must start with; whatever else is stored under a URL is
     * rejected.
     */
    private static final byte[] PDF_SIGNATURE = { '%', 'P', 'D', 'F' };

    /** Called on the UI thread with the local PDF paths. */
    public interface OnPDFLoaderListener {
        void onPDFLoadCompleted(String[] decodedSources);
    }

    private final PDFViewLayout mOwner;

    private final String[] mPDFUrls;

    private volatile OnPDFLoaderListener mListener;

    public PDFLoader(PDFViewLayout owner, String[] pdfUrls) {
        super("PDFLoader");
        mOwner = owner;
        // Copied so later changes to the caller's array do not reach the thread. A null array
        // becomes empty, and then run() posts an empty path array to the listener.
        mPDFUrls = (pdfUrls != null) ? pdfUrls.clone() : new String[0];
    }

    /** Sets the listener; null stops any further callback. */
    public void setLoaderListener(OnPDFLoaderListener l) {
        mListener = l;
    }

    @Override
    public void run() {
        final String[] paths = new String[mPDFUrls.length];
        try {
            for (int i = 0; i < mPDFUrls.length; i++) {
                // Checked before each file, so clearing the listener or interrupting stops the
                // work before the next download starts.
                if (isInterrupted() || mListener == null) {
                    return;
                }
                paths[i] = obtainLocalFile(mPDFUrls[i]);
                if (paths[i] == null) {
                    Log.w(LOG_TAG, "No readable PDF for " + mPDFUrls[i]);
                    // A single missing PDF abandons the whole set: the listener is never called.
                    return;
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait ends quietly; download() has already removed its download group.
            return;
        }
        if (isInterrupted() || mListener == null) {
            return;
        }
        // Delivered through the owner view's queue so the listener runs on the UI thread. The
        // listener is read again there because it may have been cleared while the post was
        // pending.
        mOwner.post(new Runnable() {
            @Override
            public void run() {
                OnPDFLoaderListener l = mListener;
                if (l != null) {
                    l.onPDFLoadCompleted(paths);
                }
            }
        });
    }

    /**
     * Returns the local file of url, downloading it when it is not cached, or null.
     */
    private String obtainLocalFile(String url) throws InterruptedException {
        if (url == null || url.length() == 0) {
            return null;
        }
        String local = null;
        try {
            FileCache cache = GalteRoApplication.getInstance().getFileCacheInstance();
            FileCache.CachedFileInfo fi = cache.checkFile(url);
            if (fi != null) {
                local = fi.getFileName();
            }
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "File cache lookup failed for " + url + ": " + e);
        }
        // A cached file is checked as well; one that does not look like a PDF is downloaded again.
        if (local != null && isPDFFile(local)) {
            return local;
        }
        local = download(url);
        return (local != null && isPDFFile(local)) ? local : null;
    }

    /** Downloads url into the temporary cache and waits for it; null on failure. */
    private String download(String url) throws InterruptedException {
        ParallelDownloader pd = GalteRoApplication.getParallelDownloaderInstance();
        if (pd == null) {
            return null;
        }
        PendingDownload pending = new PendingDownload();
        // Registered before the download starts, so no callback of this group can arrive before
        // the listener is in place.
        pd.addListener(pending);
        int group = pd.download(url, true, -1, pending);
        try {
            // Blocks the loader thread with no timeout until one of the callbacks counts down.
            pending.mDone.await();
        } catch (InterruptedException e) {
            // Cancels the group before rethrowing, so run() stops and nothing is left downloading.
            pd.removeGroup(group);
            throw e;
        } finally {
            pd.removeListener(pending);
        }
        return pending.mLocal;
    }

    /** True if path is a readable file that starts like a PDF. */
    private static boolean isPDFFile(String path) {
        File f = new File(path);
        // Files shorter than the signature are rejected without being opened.
        if (!f.isFile() || !f.canRead() || f.length() < PDF_SIGNATURE.length) {
            return false;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            byte[] head = new byte[PDF_SIGNATURE.length];
            int read = 0;
            // read() may return fewer bytes than asked, so it loops until all bytes are read or
            // the stream ends.
            while (read < head.length) {
                int n = is.read(head, read, head.length - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            }
            for (int i = 0; i < head.length; i++) {
                if (head[i] != PDF_SIGNATURE[i]) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * One download waited for by the loader thread; it is also the user object of its download
     * group, which tells its callbacks (on the ParallelDownloader's handler) from the others.
     */
    private static class PendingDownload implements IOnDownloadCompleteListener {
        final CountDownLatch mDone = new CountDownLatch(1);

        volatile String mLocal;

        @Override
        public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
            // Every registered listener receives the callbacks of every group, so the user object
            // is compared by identity.
            if (dsi.user == this) {
                mLocal = dsi.local;
                mDone.countDown();
            }
        }

        @Override
        public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
            if (dsi.user == this) {
                mLocal = null;
                mDone.countDown();
            }
        }

        @Override
        public void onNoSDCardListener() {
            // This callback belongs to no group, so every pending download ends with null.
            mLocal = null;
            mDone.countDown();
        }
    }
}
