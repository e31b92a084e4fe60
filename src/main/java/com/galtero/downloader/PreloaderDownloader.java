/*
 * Fetches an issue's preloader XML into memory, parses it on a background thread, and stores the
 * parsed result in the "preloader" SQLite table as a cache. If the download or parse fails, it
 * reads the cached copy for the issue instead. It then downloads the resources that result lists
 * as a persistent group and reports to the listener. Control runs from the constructor to
 * XMLDownloadListener, then ParseRunnable, then a PreloaderListenerRunnable posted to the main
 * thread, and finally ResourceDownloadListener. mLoadGroup is shared by all of them: it holds the
 * XML group, then the resource group, then -1. shutdown detaches listeners, drops the active group
 * and interrupts parsing.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.Preloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.SAXException;

public class PreloaderDownloader {
    public static interface IPreloaderStructureListener {
        public void onPreloaderXMLParsed(Preloader result);
        public void onPreloaderDataLoad();
    }
    
    private GalteRoApplication mApp;
    /**
     * Group id of whichever download is in flight (the XML first, the resources later), or -1 when
     * none; both download listeners ignore events from any other group.
     */
    private int mLoadGroup = -1;
    private int mIssueId;
    private Handler mUIHandler;
    private IPreloaderStructureListener mListener;
    private ParallelDownloader mDownloader;
    private XMLDownloadListener mListener1;
    private ResourceDownloadListener mListener2;
    /**
     * Set when the XML download ends, and cleared by ParseRunnable itself once it has posted its
     * result.
     */
    private Thread mParseThread;
    
    public PreloaderDownloader(int issueid, IPreloaderStructureListener listener) {
        mIssueId = issueid;
        mListener = listener;
        mApp = GalteRoApplication.getInstance();
        mUIHandler = new Handler(Looper.getMainLooper());
        mDownloader = GalteRoApplication.getParallelDownloaderInstance();
        Resources rc = mApp.getResources();
        
        // Download the XML data
        String xmlUrl = Config.generateAbsServerURL("").concat(
                String.format(rc.getString(R.string.PRELOADER_URL), -mIssueId));
        mListener1 = new XMLDownloadListener();
        // The listener is registered before the download is queued, and the returned group id is
        // stored so the listener can recognise its own completion.
        mDownloader.addMemoryDownloadListener(mListener1);
        mLoadGroup = mDownloader.downloadToMemory(xmlUrl, null);
        
    }
    
    public void shutdown() {
        if(mListener1 != null) {
            mDownloader.removeMemoryDownloadListener(mListener1);
            mListener1 = null;
        }
        
        if(mListener2 != null) {
            mDownloader.removeListener(mListener2);
            mListener2 = null;
        }
        
        // Removes whichever group is currently recorded in mLoadGroup, the XML group or the
        // resource group, depending on how far loading got.
        if(mLoadGroup > 0) {
            mDownloader.removeGroup(mLoadGroup);
            mLoadGroup = -1;
        }
        
        if(mParseThread != null && mParseThread.isAlive()) {
            // Interrupt only sets a flag; ParseRunnable checks it between its stages and returns
            // without posting any callback.
            mParseThread.interrupt();
            mParseThread = null;
        }
    }
    
    private class PreloaderListenerRunnable implements Runnable {
        private Preloader mResult;
        private boolean mDoResourceCallback;
        
        public PreloaderListenerRunnable(Preloader result, boolean doResourceCallback) {
            mResult = result;
            mDoResourceCallback = doResourceCallback;
        }
        
        /**
         * result may be null when neither the download nor the cache produced a Preloader; the
         * listener receives that null.
         */
        public void run() {
            if(mListener != null) {
                mListener.onPreloaderXMLParsed(mResult);
            }
            // True only when there were no resources to fetch, so both callbacks arrive together;
            // otherwise ResourceDownloadListener fires onPreloaderDataLoad later.
            if(mDoResourceCallback && mListener != null) {
                mListener.onPreloaderDataLoad();
            }
        }
    }
    
    private class ParseRunnable implements Runnable {
        private byte[] mXmlData;
        
        public ParseRunnable(byte[] xmldata) {
            mXmlData = xmldata;
        }
        
        public void run() {
            boolean doCacheLookup;
            Preloader result = null;
            
            // Parse the XML data
            if(mXmlData != null) {
                // Decodes the bytes with the platform default charset.
                String xmlString = new String(mXmlData);
                ByteArrayOutputStream byteOs = null;
                ObjectOutputStream objOs = null;
                try{
                    result = Preloader.parseFromXml(xmlString);
                    // Checked after parsing so an interrupted run writes nothing to the cache.
                    if(Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    
                    // Parsing successful, insert into the database as a cache
                    if(result != null) {
                        SQLiteDatabase db = mApp.getDatabaseHelper().getWritableDB();
                        ContentValues cv = new ContentValues();
                        cv.put("preloader_issueid", mIssueId);
                        byteOs = new ByteArrayOutputStream();
                        // The Preloader is serialised through writeExternal into a byte array and
                        // stored as a blob, which readExternal below restores.
                        objOs = new ObjectOutputStream(byteOs);
                        result.writeExternal(objOs);
                        objOs.flush();
                        byteOs.flush();
                        byte[] resultBin = byteOs.toByteArray();
                        cv.put("preloader_data", resultBin);
                        db.beginTransaction();
                        db.replace("preloader", null, cv);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                    // Reached whenever parsing did not throw, even if it returned null; in that
                    // case no cache row is written and the null result goes straight to the
                    // listener.
                    doCacheLookup = false;
                } catch(SAXException e) {
                    // The XML was malformed
                    doCacheLookup = true;
                } catch(IOException e) {
                    doCacheLookup = true;
                } finally {
                    if(objOs != null) {
                        try {
                            objOs.close();
                        } catch(IOException e) {}
                    }
                    if(byteOs != null) {
                        try {
                            byteOs.close();
                        } catch(IOException e) {}
                    }
                }
            } else {
                // Null data comes from the download-error path, so the cache is the only source.
                doCacheLookup = true;
            }
            if(Thread.currentThread().isInterrupted()) {
                return;
            }
            
            // Lookup in cache
            if(doCacheLookup) {
                SQLiteDatabase db = mApp.getDatabaseHelper().getReadableDB();
                // Looks up the row for this issue by its id; only the first row's blob is read.
                Cursor cr = db.query("preloader", 
                                     new String [] {"preloader_data"}, 
                                     "preloader_issueid=" + mIssueId, null, null, null, null);
                cr.moveToFirst();
                
                if(cr.getCount() != 0) {
                    byte[] resultBin = cr.getBlob(0);
                    if(resultBin != null && resultBin.length > 0) {
                        ByteArrayInputStream byteIs = null;
                        ObjectInputStream objIs = null;
                        try {
                            byteIs = new ByteArrayInputStream(resultBin);
                            objIs = new ObjectInputStream(byteIs);
                            // A fresh Preloader is filled from the stream; any read or class
                            // failure discards it and leaves result null.
                            result = new Preloader();
                            result.readExternal(objIs);
                        } catch(IOException e) {
                            result = null;
                        } catch(ClassNotFoundException e) {
                            result = null;
                        } finally {
                            if(byteIs != null) {
                                try {
                                    byteIs.close();
                                } catch(IOException e) {}
                            }
                            if(objIs != null) {
                                try {
                                    objIs.close();
                                } catch(IOException e) {}
                            }
                        }
                    }
                }
                cr.close();
            }
            if(Thread.currentThread().isInterrupted()) {
                return;
            }
            
            // Start the loading of resources
            boolean doResourceCallback = true;
            if(result != null) {
                List<String> rUrls = result.generateResourceURList();
                if(rUrls != null && rUrls.size() > 0) {
                    doResourceCallback = false;
                    // The listener is added before the group download starts, and mLoadGroup is
                    // reassigned to the resource group so the listener and shutdown act on it.
                    mListener2 = new ResourceDownloadListener(rUrls);
                    mDownloader.addListener(mListener2);
                    mLoadGroup = mDownloader.downloadGroupPersistently(rUrls, mIssueId, null);
                }
            }
            if(Thread.currentThread().isInterrupted()) {
                return;
            }
            
            // Return the parsing result
            mUIHandler.post(new PreloaderListenerRunnable(result, doResourceCallback));
            mParseThread = null;
        }
    }
    
    private class XMLDownloadListener implements IOnDownloadToMemoryCompleteListener {

        public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
            // Handles only its own group; clearing state and unregistering first means a repeat
            // event is ignored and shutdown no longer removes this finished group.
            if(mLoadGroup != -1 && dmi.groupId == mLoadGroup) {
                mListener1 = null;
                mLoadGroup = -1;
                mDownloader.removeMemoryDownloadListener(this);
                
                // Passing null data skips parsing and forces the cache lookup.
                mParseThread = new Thread(new ParseRunnable(null));
                mParseThread.start();
            }
        }

        public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
            if(mLoadGroup != -1 && dmi.groupId == mLoadGroup) {
                mListener1 = null;
                mLoadGroup = -1;
                mDownloader.removeMemoryDownloadListener(this);
                
                mParseThread = new Thread(new ParseRunnable(dmi.data));
                mParseThread.start();
            }
        }
        
    }

    private class ResourceDownloadListener implements IOnDownloadCompleteListener {
        /**
         * URLs still outstanding; the set collapses duplicates, so a list [a, b, a] becomes {a, b}
         * and completes after a and b finish.
         */
        HashSet<String> mResourceUrls;
        
        public ResourceDownloadListener(final List<String> resUrls) {
            mResourceUrls = new HashSet<String>(resUrls);
        }
        
        public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
            // A failed resource counts as finished, so one error does not stop onPreloaderDataLoad
            // from firing.
            onDownloadCompleteListener(dsi);
        }

        public void onNoSDCardListener() {}

        public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
            if(mLoadGroup != -1 && dsi.groupId == mLoadGroup) {
                if(mResourceUrls.contains(dsi.url)) {
                    mResourceUrls.remove(dsi.url);
                }
                // If mListener is null the set can empty without this block running, and the
                // listener and group then stay registered.
                if(mResourceUrls.size() == 0 &&
                        mListener != null) {
                    // Unregistering and resetting mLoadGroup before the callback makes it fire at
                    // most once.
                    mDownloader.removeListener(this);
                    mListener2 = null;
                    mLoadGroup = -1;
                    mListener.onPreloaderDataLoad();
                }
            }
        }
    }
}
