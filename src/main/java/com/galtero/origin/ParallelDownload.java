package com.galtero.origin;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.db.LocalPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Downloading thread
 * 
 */
class ParallelDownload extends Thread {
    private static final String LOG_TAG = "ParallelDownload";

    private static final int HTTPCONNECTIONTIMEOUT = 40000;
    private static final int HTTPREADTIMEOUT = 40000;
    private static final int HTTPREADBUFFERSIZE = 65536;

    private static final int CONNECTION_ATTEMPTS = 3;

    private LinkedBlockingQueue<Group> mGroups; // Queue of resources' groups for download 
    /**
     * One 64 KB buffer per thread, reused for every read. It is released only when run ends.
     */
    private byte[] mHttpReadBuffer;
    private Handler mParentHandler;
    private ParallelDownloader mParent;
    private Group mCurGroup;
    private boolean mCancelCurrentUrl = false;

    /** Up to two URLs whose downloaded files get the ".html" extension */
    private String urlToCompare[] = new String[2];

    /** Flag if the downloaded URLs are checked against the array 'urlToCompare' */
    private boolean urlsComparable = false;

    /**
     * Constructor
     * 
     * @param parent Manager of downloading threads
     * @param groupList Groups of download resources
     */
    public ParallelDownload(ParallelDownloader parent,
            LinkedBlockingQueue<Group> groupList) {
        mGroups = groupList;
        mParentHandler = parent.getLocalHandler();
        mParent = parent;
        mCurGroup = null;
        mHttpReadBuffer = new byte[HTTPREADBUFFERSIZE];
    }

    /**
     * Remembers a URL to compare downloaded URLs against. At most two URLs are kept;
     * when both slots are used, the next URL starts a new pair.
     * 
     * @param url The URL to compare against
     */
    void setAdditionalInformation(String url) {

        // Slot filling works like this: A gives [A, null], B gives [A, B], and C then gives [C,
        // null]. A third URL always starts a new pair.
        if (urlToCompare[1] != null) {

            urlToCompare[0] = url;
            urlToCompare[1] = null;

        } else {

            if (urlToCompare[0] == null) {
                urlToCompare[0] = url;
            } else {
                urlToCompare[1] = url;
            }
        }
    }

    /**
     * Sets the flag whether downloaded URLs are compared against the remembered URLs.
     * 
     * @param value Is urls compareable
     * @see setAdditionalInformation
     */
    void setUrlsComparable(boolean value) {
        urlsComparable = value;
    }

    /**
     * Cancels the current download if it belongs to the given group.
     * 
     * @param groupId Group id for cancel
     */
    public void checkGroupAndCancel(int groupId) {
        // The group reference is read again under its own lock so the id check and the flag write
        // refer to the same group. The run loop reads mCancelCurrentUrl at several points and
        // resets it when a new group is taken.
        if (mCurGroup != null) {
            synchronized (mCurGroup) {
                if (mCurGroup.getId() == groupId) {
                    mCancelCurrentUrl = true;
                }
            }
        }
    }

    /**
     * Logic of downloading thread
     */
    public void run() {

        StringBuilder debugLog = new StringBuilder();

        String url = null;
        InputStream httpStream = null;
        int contentLength = -1;
        FileCache cache = GalteRoApplication.getInstance().getFileCacheInstance();
        FileCache.CachedFileInfo cacheInfo = null;
        LocalPreferences prefs = LocalPreferences.getInstance();
        boolean storeOnSD = prefs.isSDCardUsed();
        byte[] memoryData = null;

        HashMap<String, CountDownLatch> urlLockingTable = mParent.getUrlLockingTable();

        BitmapFactory.Options testImageOptions = new BitmapFactory.Options();

        mainloop: while (!isInterrupted()) { // Main loop (one loop iteration - for one resource's group)
            try {
                mCurGroup = mGroups.take(); // Next resource in queue, thread is blocked if queue is empty
            } catch (InterruptedException e1) { // Exit if thread was interrupted
                break;
            }
            mCancelCurrentUrl = false;
            url = mCurGroup.getNextUrl(); // Get URL from group or null if group is empty
            List<HttpCookie> cookies = mCurGroup.getCookieString(); // Get cookie of group if exists
            if (url == null) {
                continue; // Check next resource in queue
            } else {
                try {
                    // Returning the group to the back of the queue before downloading lets other
                    // threads take the group's next URLs in parallel. A group whose getNextUrl
                    // returns null is never put back, so it leaves the queue.
                    mGroups.put(mCurGroup); // Return group to queue
                } catch (InterruptedException e) { // Exit if thread was interrupted 
                    break;
                }
            }

            // If the SD card is configured but not mounted, the whole application is finished and
            // this thread exits.
            if (!isExternalStoragePresent() && storeOnSD) { // Check if SDCard is present
                if (mParentHandler != null) { // Notification to UI
                    mParentHandler.obtainMessage(ParallelDownloader.MSG_ERROR_NOSDCARD, 0, 0, null)
                            .sendToTarget();
                }

                GalteRoApplication.getInstance().finishAll(-1); // Exit
                break;
            }

            boolean inheritor = false; // True if the URL is already being downloaded by another thread
            CountDownLatch urLatch;
            // The first thread to ask for a URL creates a latch and owns it. Any other thread that
            // gets the same URL waits on that latch, then goes on to the cache check below. It
            // usually finds the file already cached there. Only the owner ever counts the latch
            // down and removes it from the table.
            synchronized (urlLockingTable) {
                urLatch = urlLockingTable.get(url);
                if (urLatch != null) { // Latch exists, it is locked until the URL downloading ends
                    inheritor = true;
                } else {
                    urLatch = new CountDownLatch(1);
                    urlLockingTable.put(url, urLatch);
                }
            }
            // An inheritor never counts the latch down. Every exit path below checks "!inheritor"
            // before releasing, so waiting threads are woken exactly once.
            if (inheritor) {
                try {
                    // Wait until downloading for the URL ends
                    urLatch.await();

                } catch (InterruptedException e) {
                    break;
                }
            } // End if - URL is downloaded by another thread

            String local = null;
            boolean storeFile = false;
            boolean hasError = false;
            boolean streamOpened;
            HttpURLConnection httpURLConn = null;
            int totalRead;
            int attempts;
            // This is the number of passes through attemptsloop. It is 3 below Lollipop and 9 from
            // Lollipop on. Each finished pass subtracts one at the end of the loop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                attempts = CONNECTION_ATTEMPTS;
            } else {
                attempts = CONNECTION_ATTEMPTS * 3;
            }
            boolean makenewloop = false;
            boolean breakAll = false;
            String contentType = null;
            String encodingHeader = null;

            if (mCurGroup.isLoadToMemory()) {
                cacheInfo = null;
            } else {

                cacheInfo = cache.checkFile(url); // Get cached file information if exists
            }

            // A cached copy without the persistent flag is discarded when the group is cacheable
            // and not temporary. This forces a fresh download.
            if ((cacheInfo != null) && !cacheInfo.getPersistentCacheFlag()
                    && mCurGroup.isCacheable() && !mCurGroup.isTemporaryCached()) {
                cache.drop(cacheInfo);
                cacheInfo = null;
            }

            boolean outputError = false;
            if (cacheInfo == null) { // Resource is not cached, download it
                attemptsloop: do {
                    outputError = false;

                    hasError = false;
                    streamOpened = false;
                    contentLength = -1;
                    totalRead = 0;
                    RandomAccessFile outFile = null;

                    // When there is no connection, the pass is marked as failed unless the
                    // resource integer equals 1. The response handling below overwrites hasError
                    // once a request completes.
                    if (!mParent.getConnectivityMonitor().isConnected()) {
                        WifiManager wifi = (WifiManager) mParent.getParentContext()
                                .getSystemService(Context.WIFI_SERVICE);
                        if (mParent.getParentContext().getResources()
                                .getInteger(R.integer.znook_compatibility) != 1) {
                            hasError = true;
                        }
                    }
                    httpURLConn = null;
                    boolean replacedSpacesToPluses = false; // Flag says that URL have been treated according with spaces processing

                    boolean isResumed = false;

                    // This loop ends either with an open stream (break) or with hasError set. A
                    // malformed URL or an IOException gets one retry with spaces replaced by '+'.
                    // A second failure is final.
                    urlLoop: do { // Cycle of getting link to file - connection with server and get details (headers) for downloading

                        String tmpURL;
                        if (replacedSpacesToPluses) { // URL have to be processed according with spaces processing
                            tmpURL = url.replaceAll(" ", "+").trim(); // If space symbols replaced in prev loop
                        } else {
                            tmpURL = url.trim();
                        }

                        URL u = null;
                        try {
                            u = new URL(tmpURL); // Get object according with given URL
                        } catch (MalformedURLException e1) {
                            if (!replacedSpacesToPluses) { // Replace space symbols on '+'
                                replacedSpacesToPluses = true;
                            } else {
                                hasError = true;
                                break;
                            }
                            // In a do-while, continue jumps to the "!hasError" condition. If
                            // hasError is already true at that point, the space-replacement retry
                            // is skipped.
                            continue;
                        }
                        int retCode;

                        isResumed = false;
                        // The group's cookies go into the process-wide default CookieStore, so
                        // they are sent with requests to this URL. This requires the default
                        // handler to be a CookieManager.
                        if (cookies != null) { // Cookie for access used by group according to given URL
                            CookieStore cookieStore = ((CookieManager) CookieHandler.getDefault())
                                    .getCookieStore();
                            Iterator<HttpCookie> iterCookie = cookies.iterator();
                            try {
                                URI uri = u.toURI();
                                while (iterCookie.hasNext()) {
                                    HttpCookie cookie = iterCookie.next();
                                    cookieStore.add(uri, cookie);
                                }
                            } catch (URISyntaxException e) {
                            }
                        }

                        if (!mCurGroup.isLoadToMemory()) { // If content should be placed into memory do not check resume information
                            if (cache.isResumeDownloadInfoExists(url)) { // Check if there is resume download for given URL
                                try {
                                    httpURLConn = (HttpURLConnection) u.openConnection(); // Establish link

                                    httpURLConn.setAllowUserInteraction(false);
                                    httpURLConn.setConnectTimeout(HTTPCONNECTIONTIMEOUT);
                                    httpURLConn.setReadTimeout(HTTPREADTIMEOUT);
                                    httpURLConn.setDoInput(false);
                                    httpURLConn.setDoOutput(false);
                                    httpURLConn.setRequestProperty("Accept-Encoding",
                                            "gzip, deflate");
                                    // A HEAD request carrying the cache's validation headers asks
                                    // whether the partial file is still current. Only a 304 keeps
                                    // the resume data. Any other code, or an IOException, leads to
                                    // a full download.
                                    httpURLConn.setRequestMethod("HEAD"); // Get response headers (without content body)
                                    cache.setExpirationHeadersOnRequest(url, httpURLConn); // Detect detail connection information for resuming of downloading
                                    // The authorization User-Agent replaces the default
                                    // completely. The other option only appends to an existing
                                    // default and does nothing when there is none.
                                    if (mCurGroup.isChangeOfUserAgentRequiredForAuthorization()) {
                                        String new_header = mParent
                                                .getAmazonAuthorizationAgentString();
                                        httpURLConn.setRequestProperty("User-Agent", new_header);
                                    } else if (mCurGroup.isUserAgentChangeRequired()) {
                                        String original_header = httpURLConn
                                                .getRequestProperty("User-Agent");
                                        String new_header;
                                        if (original_header != null) {
                                            new_header = original_header
                                                    + " "
                                                    + mParent.getUserAgentAdditionalString();
                                            httpURLConn.setRequestProperty("User-Agent", new_header);
                                        }

                                    }
                                    httpURLConn.connect(); // Make request and get params
                                    retCode = httpURLConn.getResponseCode();

                                    if (retCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                        isResumed = true; // Resume download information is correct
                                    } else { // Resume download information is incorrect
                                        isResumed = false;
                                    }
                                    if (!isResumed) { // Remove resume download information for given URL
                                        cache.removeResumeDownloadInfo(url);
                                    }
                                    httpURLConn.disconnect();
                                } catch (IOException e) {
                                }
                            }

                        } // End if - content placed to file system

                        try {
                            httpURLConn = (HttpURLConnection) u.openConnection(); // Establish link

                            httpURLConn.setAllowUserInteraction(false);
                            httpURLConn.setConnectTimeout(HTTPCONNECTIONTIMEOUT);
                            httpURLConn.setReadTimeout(HTTPREADTIMEOUT);
                            httpURLConn.setDoInput(true);
                            httpURLConn.setDoOutput(false);
                            httpURLConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                            httpURLConn.setRequestMethod("GET");

                            if (isResumed) {
                                cache.setResumeDownloadHeadersOnRequest(url, httpURLConn); // Add headers for partial content receiving 

                            }

                            if (mCurGroup.isChangeOfUserAgentRequiredForAuthorization()) {
                                String new_header = mParent.getAmazonAuthorizationAgentString();
                                httpURLConn.setRequestProperty("User-Agent", new_header);
                            } else if (mCurGroup.isUserAgentChangeRequired()) {
                                String original_header = httpURLConn.getRequestProperty("User-Agent");
                                String new_header;
                                if (original_header != null) {
                                    new_header = original_header + " "
                                            + mParent.getUserAgentAdditionalString();
                                    httpURLConn.setRequestProperty("User-Agent", new_header);

                                }
                            }

                            httpURLConn.connect(); // Get response with data
                            retCode = httpURLConn.getResponseCode();

                            try {
                                // Cookies are read back for the final URL, which may differ after
                                // redirects. They replace the group's list and are passed on in
                                // the completion message.
                                URI uri = translateURLToURI(httpURLConn.getURL());

                                cookies = ((CookieManager) CookieHandler.getDefault()).getCookieStore()
                                        .get(uri);
                            } catch (IllegalStateException e) {
                                // URL can not be converted to URI, keep current cookies
                            }

                            if (retCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                                hasError = true;
                            } else {
                                hasError = false;
                            }

                            contentType = httpURLConn.getContentType();
                            encodingHeader = httpURLConn.getContentEncoding();

                            if (!hasError) {
                                boolean wasResumed = isResumed;
                                // This may reject a resume the HEAD request approved. Comparing
                                // with wasResumed catches a server that answered the range GET
                                // with full content.
                                isResumed = cache.proceedHTTPResponse(url, httpURLConn); // Prepare parameters for resumed downloads

                                if (wasResumed && !isResumed) { // Server does not support partial content downloading
                                    hasError = true;
                                    storeFile = false;
                                    // The server ignored the range request, so the partial file
                                    // cannot be extended. The increment cancels the decrement at
                                    // the end of the pass, so the full-download retry does not use
                                    // up an attempt. Removing the resume info makes the next pass
                                    // a plain GET.
                                    attempts++;
                                    cache.removeResumeDownloadInfo(url);
                                } else {
                                    streamOpened = true;
                                    contentLength = httpURLConn.getContentLength();
                                    encodingHeader = httpURLConn.getContentEncoding();
                                    if (encodingHeader != null && !encodingHeader.equals("")) {
                                        if (encodingHeader.equals("gzip")) {
                                            // Wrap the stream in a GZIPInputStream
                                            httpStream = new GZIPInputStream(httpURLConn
                                                    .getInputStream());
                                            // The Content-Length header gives the compressed size,
                                            // but totalRead counts decompressed bytes. Setting -1
                                            // skips the length check and the free-space check for
                                            // this response.
                                            contentLength = -1;
                                        } else if (encodingHeader.equals("deflate")) {
                                            // Wrap the stream in an InflaterInputStream
                                            httpStream = new InflaterInputStream(httpURLConn
                                                    .getInputStream());
                                            contentLength = -1;
                                        } else {
                                            // Other encoding, read the stream as is
                                            httpStream = httpURLConn.getInputStream();
                                        }
                                    } else
                                    // no encoding
                                    {
                                        httpStream = httpURLConn.getInputStream();
                                    } // Making InputStream for receiving data, determine total content length

                                    streamOpened = true;
                                    break;

                                } // End else - server support partial content downloading or process normally
                            }
                        } catch (IOException exc) {
                            // Retry once with space symbols replaced on '+'
                            if (!replacedSpacesToPluses) {
                                replacedSpacesToPluses = true;
                            } else {
                                hasError = true;
                                break;
                            }

                        }
                    } while (!hasError); // End urlLoop do-while

                    if (hasError) {
                        if (httpStream != null) { // Release resources
                            try {
                                httpStream.close();
                                httpStream = null;
                            } catch (IOException e) {
                            }
                        }
                        if (httpURLConn != null) {
                            httpURLConn.disconnect();
                            httpURLConn = null;
                        }
                        streamOpened = false;
                    } // End if - hasError == true (while link detecting)

                    // Cancellation is checked right after the connection is set up, and again
                    // after the free-space check. checkGroupAndCancel can set the flag from
                    // another thread at any time.
                    if (mCancelCurrentUrl) { // Cancellation of URL downloading
                        mCancelCurrentUrl = false;
                        if (httpStream != null) { // Release all resources
                            try {
                                httpStream.close();
                                httpStream = null;
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            if (httpURLConn != null) {
                                httpURLConn.disconnect();
                            }
                        }
                        if (!inheritor) {
                            urLatch.countDown();
                            synchronized (urlLockingTable) {
                                urlLockingTable.remove(url);
                            }
                        }
                        makenewloop = true;
                    } else if ((contentLength > 0)
                            && !cache.isFreeSpaceOnStorage(contentLength, !mCurGroup.isTemporaryCached())) { // Not enough space on storage
                        try { // Release resources
                            httpStream.close();
                            httpStream = null;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (httpURLConn != null) {
                            httpURLConn.disconnect();
                        }
                        // Running out of storage stops this thread entirely (breakAll), not just
                        // this URL.
                        mParentHandler.obtainMessage(ParallelDownloader.MSG_INSUFFICIENTSTORAGE).sendToTarget(); // No space

                        if (!inheritor) {
                            urLatch.countDown();
                            synchronized (urlLockingTable) {
                                urlLockingTable.remove(url);
                            }
                        }
                        breakAll = true;
                    } else if (mCancelCurrentUrl) { // Cancellation of URL downloading
                        mCancelCurrentUrl = false;
                        try { // Release all resources
                            httpStream.close();
                            httpStream = null;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (httpURLConn != null) {
                            httpURLConn.disconnect();
                        }

                        if (!inheritor) {
                            urLatch.countDown();
                            synchronized (urlLockingTable) {
                                urlLockingTable.remove(url);
                            }
                        }
                        makenewloop = true;
                    } else {
                        // storeFile stays false after a rejected resume or a connection error.
                        // Nothing is read in that case, and the pass only counts toward the
                        // retries.
                        if (!hasError) {
                            storeFile = true;
                        }
                        if (storeFile) {
                            if (mCurGroup.isLoadToMemory()) { // Content will be placed into memory
                                debugLog.append("Content will be placed into RAM\n");
                                ByteArrayOutputStream memoryOutStream;

                                // When the length is unknown or the response is compressed, the
                                // buffer grows as needed. Otherwise it is sized to Content-Length
                                // up front.
                                if (contentLength <= 0) {
                                    memoryOutStream = new ByteArrayOutputStream();
                                } else {
                                    memoryOutStream = new ByteArrayOutputStream(contentLength);
                                }

                                int read = 0;
                                memreadloop: while (!hasError && !isInterrupted() // Get data from InputStream and write to memory
                                        && !mCancelCurrentUrl) {

                                    int bufread = -1;

                                    try {
                                        // The buffer is filled in place. A read starts at offset
                                        // "read" and is given only the remaining room. Data is
                                        // written out only when all 65536 bytes are filled or the
                                        // stream ends. For example, reads of 40000 and then 25536
                                        // bytes fill the buffer, which is then written and reset
                                        // to offset 0.
                                        bufread = httpStream.read(mHttpReadBuffer, read,
                                                HTTPREADBUFFERSIZE - read); // Read chunk from data stream
                                    } catch (IOException e) {
                                        hasError = true; // Read failure, data is incomplete
                                    } catch (NullPointerException npe) {
                                        // No stream, treated as end of stream
                                    }
                                    if ((bufread < 0) || isInterrupted()) {
                                        if (read > 0) { // Write remaining data to memory
                                            memoryOutStream.write(mHttpReadBuffer, 0, read);
                                        }
                                        break;
                                    } else {
                                        read += bufread; // Count data in buffer
                                        totalRead += bufread;
                                        if (read == HTTPREADBUFFERSIZE) { // Buffer is full
                                            try {
                                                memoryOutStream.write(mHttpReadBuffer); // Write buffer to memory
                                            } catch (IOException e) {
                                                hasError = true;
                                                break;
                                            }
                                            read = 0;
                                        }
                                    }
                                } // End while - reading from data stream

                                // After an error, no partial data is handed on. memoryData becomes
                                // null and the failure message carries null.
                                if (!hasError) {
                                    memoryData = memoryOutStream.toByteArray();
                                } else {
                                    memoryData = null;
                                }

                                try {
                                    memoryOutStream.close();
                                } catch (IOException e) {
                                }

                            } else {
                                outputError = false; // Write content to file
                                long partialLength = 0;
                                String dbArticleID = null;

                                // The remembered URLs are matched only in a run starting from when
                                // comparing is switched on. The first URL that does not match
                                // turns comparing off until setUrlsComparable is called again. A
                                // match gives the stored file the ".html" extension.
                                if (urlsComparable) { // Does the current URL match?
                                    if (((urlToCompare[0] != null) && urlToCompare[0].equals(url))
                                            || ((urlToCompare[1] != null) && urlToCompare[1]
                                                    .equals(url))) {

                                        dbArticleID = new String(".html");

                                    } else {

                                        urlsComparable = false; // Stop comparing after the first URL that does not match
                                    }

                                }

                                cacheInfo = cache.new CachedFileInfo(mCurGroup.getIssueId(),
                                        !mCurGroup.isTemporaryCached(), url, dbArticleID,
                                        mCurGroup.getLocalPathFragment(), mCurGroup.isUUID());
                                cacheInfo.setContentType(contentType);
                                cacheInfo.setContentEncoding(encodingHeader);
                                local = cacheInfo.getFileName();

                                File outF = new File(local);

                                // When not resuming, an old file is deleted first. Otherwise "rw"
                                // mode would keep stale bytes past the end of the new content.
                                if (outF.exists() && !isResumed) {
                                    outF.delete();
                                }
                                try { // Open file for writing
                                    outFile = new RandomAccessFile(outF, "rw"); // Create new empty file, or get exist file
                                    // When resuming, writing starts at the stored partial length,
                                    // so the bytes received now are appended after the data
                                    // already saved.
                                    if (isResumed) {
                                        partialLength = cache.getPartialLength(url);
                                        outFile.seek(partialLength);
                                    }
                                } catch (IOException e) {
                                    hasError = true;
                                    outputError = true;
                                }

                                int read = 0;
                                readloop: while (!hasError && !isInterrupted() // Get data from InputStream and write to file
                                        && !mCancelCurrentUrl) {

                                    int bufread = -1;

                                    try {
                                        // This works the same way as the memory loop: partial
                                        // reads build up in mHttpReadBuffer until it is full. Any
                                        // read exception, not only an IOException, ends the
                                        // download as an error.
                                        bufread = httpStream.read(mHttpReadBuffer, read,
                                                HTTPREADBUFFERSIZE - read); // Read chunk from data stream
                                    } catch (Exception e) {
                                        e.printStackTrace(); // Read failure, data is incomplete
                                        hasError = true;
                                    }

                                    if ((bufread < 0) || isInterrupted()) {
                                        if (read > 0) { // Write remaining data to file
                                            try {
                                                outFile.write(mHttpReadBuffer, 0, read);
                                            } catch (IOException e) {
                                                hasError = true;
                                                outputError = true;
                                            }
                                        }
                                        break;
                                    } else {
                                        read += bufread; // Count data in buffer
                                        totalRead += bufread;
                                        if (read == HTTPREADBUFFERSIZE) { // Buffer is full
                                            try {
                                                outFile.write(mHttpReadBuffer); // Write buffer to file
                                            } catch (IOException e) {
                                                hasError = true;
                                                outputError = true;

                                                break;
                                            }
                                            read = 0;
                                        }
                                    }
                                } // End while - reading from data stream

                                if (outFile != null) {
                                    try {
                                        outFile.close();
                                    } catch (Exception e1) {
                                        hasError = true;
                                        outputError = true;
                                    }
                                } // Release resources

                                // totalRead counts only this pass. A known length that does not
                                // match means the stream ended early. A cancel that arrived during
                                // the read also counts as a failure here.
                                if (((contentLength >= 0) && (contentLength != totalRead))
                                        || mCancelCurrentUrl) {
                                    hasError = true;
                                }
                                if (!hasError) {
                                    String mimetype = cacheInfo.getMimetype();
                                    if (mimetype != null && mimetype.startsWith("image")) {
                                        // Only the image bounds are decoded, without allocating
                                        // pixels. Negative dimensions or a null MIME type mean the
                                        // file is unreadable. The fields are reset first so values
                                        // from an earlier file cannot hide a failure.
                                        testImageOptions.inJustDecodeBounds = true;
                                        testImageOptions.outWidth = -1;
                                        testImageOptions.outHeight = -1;
                                        testImageOptions.outMimeType = null;
                                        BitmapFactory.decodeFile(local, testImageOptions);
                                        if (testImageOptions.outHeight < 0
                                                || testImageOptions.outWidth < 0
                                                || testImageOptions.outMimeType == null) {
                                            Log.e(LOG_TAG, "Corrupted image file: URL '" + url
                                                    + "',\nLocal '" + local + "'");
                                            hasError = true;
                                            cache.removeResumeDownloadInfo(url);
                                            cache.drop(cacheInfo);
                                            outF.delete();
                                            // This increment offsets the decrement at the end of
                                            // the pass, so retrying a corrupt image does not
                                            // reduce the remaining attempts.
                                            attempts++;

                                        }
                                    }
                                }
                                if (hasError) {
                                    // On failure the partial file's length is recorded, so a later
                                    // pass or download can resume from it.
                                    cache.updatePartialLength(url, local); // Update file length
                                } else {

                                    cacheInfo.updateFileSize();
                                    if (!mCurGroup.isTemporaryCached()) { // If content is not temporary, set issueid from current group
                                        cacheInfo.setIssueId(mCurGroup.getIssueId());
                                    }
                                    // The file enters the cache index, and its resume record is
                                    // dropped, only for cacheable groups. Otherwise the file stays
                                    // on disk untracked.
                                    if (mCurGroup.isCacheable()) { // Add current file to cache and remove information for resume download
                                        cache.storeFileInCache(cacheInfo);

                                        cache.removeResumeDownloadInfo(url);
                                    }
                                }
                            } // End else - write to file system
                        } // End if - write to file system or moved into memory

                        // If the thread was interrupted, resources are not released here and no
                        // retry happens. The break below leaves attemptsloop.
                        if (!isInterrupted()) { // Release all resources
                            if (streamOpened) {
                                try {
                                    httpStream.close();
                                    httpStream = null;
                                } catch (IOException e) {
                                }
                                if (httpURLConn != null) {
                                    httpURLConn.disconnect();
                                }
                            }

                            attempts--;
                            // The retry restarts from the connectivity check with fresh
                            // per-attempt state. When no attempts remain, the last hasError value
                            // is the one reported to the UI.
                            if (hasError && (attempts > 0)) // If error happened and attempts number is not exhausted then continue
                            {
                                continue attemptsloop;
                            }
                        }
                    } // End else - no errors
                    break;
                } while (true); // End attemptsloop do-while
            } else {
                local = cacheInfo.getFileName(); // Use cached file
            }

            if (makenewloop) {
                continue mainloop;
            } else if (breakAll) {
                break;
            }

            // A write or close failure on the output file stops this thread. The free-space check
            // decides whether it is reported as lack of storage or as a generic IO error.
            if (outputError) {
                if ((contentLength > 0) && !cache.isFreeSpaceOnStorage(contentLength, !mCurGroup.isTemporaryCached())) {
                    mParentHandler.obtainMessage(ParallelDownloader.MSG_INSUFFICIENTSTORAGE).sendToTarget(); // No space
                } else {
                    mParentHandler.obtainMessage(ParallelDownloader.MSG_UNKNOWNIOERROR).sendToTarget(); // Output error
                }

                if (!inheritor) {
                    urLatch.countDown();
                    synchronized (urlLockingTable) {
                        urlLockingTable.remove(url);
                    }
                }
                break;
            }
            // A cancelled URL sends no completion message. On failure, arg1 is 1 and local or data
            // is null.
            if (mParentHandler != null && !mCancelCurrentUrl) { // Notify UI about downloading completed
                if (!mCurGroup.isLoadToMemory()) {
                    ParallelDownloader.DownloadStreamInfo dsi = new ParallelDownloader.DownloadStreamInfo();
                    dsi.url = url;
                    dsi.groupId = mCurGroup.getId();
                    dsi.user = mCurGroup.getUserObject();
                    dsi.cookies = cookies;
                    if (!hasError) {
                        dsi.local = local; // Downloading completed successful
                        mParentHandler.obtainMessage(ParallelDownloader.MSG_DOWNLOADCOMPLETED, 0, 0, dsi)
                                .sendToTarget();
                    } else {
                        dsi.local = null; // Error happened while downloading
                        mParentHandler.obtainMessage(ParallelDownloader.MSG_ERROR_DOWNLOAD, 1, 0, dsi)
                                .sendToTarget();
                    }
                } else {
                    ParallelDownloader.DownloadMemoryInfo dmi = new ParallelDownloader.DownloadMemoryInfo();
                    dmi.url = url;
                    dmi.groupId = mCurGroup.getId();
                    dmi.user = mCurGroup.getUserObject();
                    dmi.cookies = cookies;
                    if (!hasError) {
                        dmi.data = memoryData; // Downloading completed successful
                        mParentHandler.obtainMessage(ParallelDownloader.MSG_DOWNLOADTOMEMORYCOMPLETED, 0, 0, dmi)
                                .sendToTarget();
                    } else {
                        dmi.data = null; // Error happened while downloading
                        mParentHandler.obtainMessage(ParallelDownloader.MSG_DOWNLOADTOMEMORYFAILED, 1, 0, dmi)
                                .sendToTarget();
                    }
                }
            }
            // The group and the cancel flag are cleared before the latch is released, so a later
            // cancel cannot hit a finished group.
            mCurGroup = null; // Clean object
            mCancelCurrentUrl = false;
            if (!inheritor) { // Allow to start iterations which are waiting for current downloading end
                urLatch.countDown();
                synchronized (urlLockingTable) {
                    urlLockingTable.remove(url);
                }
            }

        } // End mainloop
        // The buffer is released when the loop ends, so a thread cannot run again after its main
        // loop has exited.
        debugLog = null;
        mHttpReadBuffer = null;
    }

    /**
     * Builds a URI from the given URL, escaping spaces and square brackets in the path.
     * Cookie manager uses URI class for authorization.
     */
    private java.net.URI translateURLToURI(java.net.URL url) {
        // Splitting on "/" drops empty segments. Doubled slashes collapse, and a trailing slash is
        // lost: "/dir/" becomes "/dir". Spaces and square brackets in each segment are escaped, so
        // "/a b/[x]" becomes "/a%20b/%5Bx%5D". getFile includes the query, so it is processed here
        // as part of the last segment.
        String path = null;
        String query = null;

        StringBuilder resultBuf = new StringBuilder();
        if (url == null) {
            throw new IllegalStateException("Null URL!");
        }
        String schema = url.getProtocol();
        String authority = url.getHost();
        String userData = url.getUserInfo();
        int port = url.getPort();
        String file = url.getFile();
        String ref = url.getRef();

        // ------ process file
        if (!TextUtils.isEmpty(file)) {
            String[] s_file = file.split("/");
            if (s_file != null) {
                if (s_file.length != 0) {
                    path = "";
                    for (int i = 0; i < s_file.length; i++) {
                        if (!TextUtils.isEmpty(s_file[i])) {
                            path = path.concat("/").concat(s_file[i].replace(" ", "%20")
                                    .replace("[", "%5B")).replace("]", "%5D");
                        }
                    }
                } else {
                    path = file;
                }
            } else {
                path = file;
            }
        }
        // ----- process reference
        if (!TextUtils.isEmpty(ref)) {
            // The fragment is form-encoded, so spaces become '+', and it is appended after '#'.
            query = java.net.URLEncoder.encode(ref);
        }
        // ---- build buffer
        resultBuf.append(schema);
        resultBuf.append("://");
        if (!TextUtils.isEmpty(userData)) {
            resultBuf.append(userData);
            resultBuf.append("@");
        }
        resultBuf.append(authority);
        // The port is written only when it was given explicitly and differs from the scheme
        // default. For example, 8080 on http is kept, and 80 on http is left out.
        if ((port >= 0) && (port != url.getDefaultPort())) // Port is -1 (PORT_NONE) indicates no port set explicitly
        {

            resultBuf.append(':');
            resultBuf.append(port);
        }
        if (!TextUtils.isEmpty(path)) {
            resultBuf.append(path);
        }
        if (!TextUtils.isEmpty(query)) {
            resultBuf.append('#');
            resultBuf.append(query);
        }
        // ---- generate URI

        try {
            java.net.URI uri = new java.net.URI(resultBuf.toString());

            return uri;
        } catch (java.net.URISyntaxException e) {
            Log.e(LOG_TAG, "Exception on convert URL '" + url.toString() + "'", e);
            // Callers catch IllegalStateException and keep the cookies they already have.
            throw new IllegalStateException();
        }
    }

    /**
     * Check if SDCard is present
     * 
     * @return SDCard is present. true on success, false if not found
     */
    private boolean isExternalStoragePresent() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
