/*
 * Serves a WebView's requests for an HTML link's page and resources from the local file cache. It
 * does this by translating each requested URL into the resolved URL it redirects to. The
 * constructor loads the known translations for this link and issue from the redirect2 table into
 * memory, and containsKey and get answer from that map. probeUrl handles an unknown URL by
 * following its redirects over the network. If the final URL belongs to the link, it saves the
 * pair in both the table and the map before serving it.
 */
package com.galtero.ui.layer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebResourceResponse;

import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.HTMLLink;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

public class HTMLLinkResourceRedirectionTable
{
    /**
     * Column order matters: the constructor reads index 0 as the source URL and index 1 as the
     * destination.
     */
    private static final String[] URLREDIRECTSDB_URLCOLUMNS = {
        "source_url",
        "resource_url",    
    };
    
    private HTMLLink mLink;
    private Hashtable<String, String> mSourceToDirectURL;
    
    /**
     * Builds a Hash Table that translates the urls used in the HTML page/resource into their direct destinations,
     * loaded from the stored redirections of this link.
     */
    
    public HTMLLinkResourceRedirectionTable(HTMLLink link)
    {
        String [] resourceUrls = link.getResourceUrls();
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        Cursor cr = null;
        
        mLink = link;
        // Checks the size of the HashTable needed by calculating an estimate of the number of resources to be used. 
        int resourceCount = 1 + ((resourceUrls != null) ? resourceUrls.length: 0);
        mSourceToDirectURL = new Hashtable<String, String>(resourceCount);
 
        // Creates the Hash Table containing the corresponding url translations.
        try
        {
            // Rows are limited to this link of this issue. If a source URL appeared in several
            // rows, the last one read would win in the map.
            cr = db.query("redirect2", URLREDIRECTSDB_URLCOLUMNS, "issue_id=" + link.getIssueId() + " AND link_id=" + link.getId(), 
                            null, null, null, "source_url");
            cr.moveToFirst();
            // The count check skips the loop on an empty result, where the cursor has no row to
            // read.
            if (cr.getCount() > 0)
            {
                do 
                {
                    String srcUrl = cr.getString(0);
                    String resUrl = cr.getString(1);
                    mSourceToDirectURL.put(srcUrl, resUrl);
                } while (cr.moveToNext());
            }
        }
        finally
        {
            // Closed in finally so the cursor is released even if the query or a read throws.
            if (cr != null)
                cr.close();                
        }
    }
    
    /**
     * Returns true if this table contains a mapping for the specified resourceURL
     */
    
    public boolean containsKey(String sourceUrl)
    {
        return mSourceToDirectURL.containsKey(sourceUrl);
    }

    /**
     * Returns a WebResourceResponse objet containing all the info needed by the WebView
     * to inflate the HTML content.
     */

    public WebResourceResponse get (String sourceUrl)
    {
        String dstUrl = mSourceToDirectURL.get(sourceUrl);
        String baseUrl = mLink.getHTMLUrl();
        
        FileCache fc = GalteRoApplication.getInstance().getFileCacheInstance();
        // The resolved URL is looked up directly first. When the cache has no entry for it, the
        // first resource URL that contains it as a substring is tried instead; for example, a
        // stored destination img/a.png matches a resource URL ending in /img/a.png.
        FileCache.CachedFileInfo resFileInfo = fc.checkFile(dstUrl);
        if (resFileInfo == null)
        {
            String [] resUrls = mLink.getResourceUrls();
            for (int i = 0; i < resUrls.length; i++)
                if (resUrls [i].indexOf(dstUrl) >= 0)
                {
                    resFileInfo = fc.checkFile(resUrls[i]);
                    break;
                }
        }

        FileInputStream reStream;
        try
        {
            reStream = new FileInputStream (resFileInfo.getFileName());
        }
        catch (FileNotFoundException e)
        {
            // The cache lookup reported the file, so a missing file is turned into an unchecked
            // exception instead of being handed to the WebView.
            throw new IllegalStateException("Error when creating FileInputStream on existing cached file");
        }
        
        String mimeType = resFileInfo.hasMimeType()? resFileInfo.getMimetype() : null; 
        // The link's main page is always served as text/html. Other resources use the cached MIME
        // type, or null when none was stored.
        String responseMimeType = dstUrl.equals(baseUrl)? "text/html" : mimeType; 
        WebResourceResponse ret = new WebResourceResponse (responseMimeType, "identity",  reStream);
        return ret;
    }
    
    /**
     * Returns whether the table holds at least as many distinct destinations as the link has resources (including the main page).
     */
    
    public boolean hasAllRedirectionSettle()
    {
        Collection<String> valueCollection = mSourceToDirectURL.values();
        HashSet<String> valueSet = new HashSet<String>(valueCollection);
        
        int reSize = 1;
        String [] resUrls = mLink.getResourceUrls();
        if (resUrls != null)
            reSize += resUrls.length;
        
        // Distinct destinations are counted, so two sources redirecting to the same file count
        // once. For example, 2 resource URLs need at least 3 distinct destinations.
        return reSize <= valueSet.size();
    }
    
    public WebResourceResponse probeUrl(String url)
    {
        WebResourceResponse ret = null;
        String directUrl = followRedirects(url);
        // Returns null when, after redirects, the URL is neither the main page nor one of the
        // resources, so nothing is stored for URLs outside the link.
        if (directUrl != null && urlInResourceList(directUrl))
        {
            placeInTable(url, directUrl);
            ret = get(url);
        }
        return ret;
    }
    
    // Follows "Location" headers until a response without one (or an error) is reached.
    private String followRedirects(String initialUrl)
    {
        String retUrl = initialUrl;
        boolean hasLocationHeader = true;
        
        do
        {
            try
            {
                URL probeUrl = new URL(retUrl);
                URLConnection rawProbeConn = probeUrl.openConnection();
                if (rawProbeConn instanceof HttpURLConnection)
                {
                    HttpURLConnection httProbeConn = (HttpURLConnection)rawProbeConn;
                    httProbeConn.setRequestMethod("GET");
                    // Automatic following is turned off so each hop's Location header is read
                    // here, and the loop takes one redirect per pass.
                    httProbeConn.setInstanceFollowRedirects(false);
                    httProbeConn.connect();
                    String nextUrl = httProbeConn.getHeaderField("Location");
                    if (nextUrl != null)
                        retUrl = nextUrl;
                    else 
                        hasLocationHeader = false;
                    httProbeConn.disconnect();
                }
                else
                    hasLocationHeader = false;
            }
            catch (IOException e)
            {
                // An I/O failure, including a Location value that URL cannot parse
                // (MalformedURLException), ends the loop and returns the last URL reached.
                hasLocationHeader = false;
            }
        }
        while (hasLocationHeader);
        return retUrl;
    }
    
    private void placeInTable(String sourceUrl, String directUrl)
    {
            SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
         
            ContentValues cv = new ContentValues();   
            cv.put("issue_id", mLink.getIssueId());
            cv.put("link_id", mLink.getId());
            cv.put("source_url", sourceUrl);
            cv.put("resource_url", directUrl);
            // Performs an insert-or-replace of the row. The map is updated as well, so containsKey
            // and get see the new pair at once.
            db.replace("redirect2", null, cv);

            mSourceToDirectURL.put(sourceUrl, directUrl);
    }
    
    private boolean urlInResourceList(String resourceDirectUrl)
    {
        String mainPageUrl = mLink.getHTMLUrl();
        String [] resourceUrls = mLink.getResourceUrls();
        
        boolean ret = resourceDirectUrl.equals(mainPageUrl);
        
        if (ret == false && resourceUrls != null)
        {
            for (int i = 0; i < resourceUrls.length; i++)
            {
                // The match is exact after trimming the resource URL, unlike the substring
                // fallback in get.
                if (resourceDirectUrl.equals(resourceUrls[i].trim()))
                {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
}
