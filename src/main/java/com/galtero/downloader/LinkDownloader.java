/*
 * Loads the links of one page of an issue, together with everything those links need, and then
 * hands the finished list to registered listeners. start first tries the local link database and
 * file cache, and checks panel animation resources in the background. If anything is missing, it
 * downloads the page's link XML through the shared ParallelDownloader, parses it into the
 * database, and then starts separate batches: article contents, media files, icons, HTML link XMLs
 * and their resources, one rollover XML with its resources, slideshow XMLs with their resources,
 * and panel animations. Each batch keeps its own counter, map or list, and every completion or
 * error callback shrinks it. When isEveryLinkLoaded sees all of them empty, callLoadComplete
 * notifies the listeners once on the main thread. Download callbacks are told apart by the group
 * id each request returned, with -1 meaning no request is active.
 */
package com.galtero.downloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.AuxDB;
import com.galtero.origin.AsyncTask;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Content;
import com.galtero.structure.PanelAnimation;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RolloverLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Acts as the listener for stream downloads, memory downloads, article contents and HTML
 * resources, so every asynchronous step reports back into this object. Its state therefore belongs
 * to one page load at a time, the page given to the latest start call.
 */
public class LinkDownloader implements IOnDownloadCompleteListener, IOnDownloadToMemoryCompleteListener, ContentsDownloader.IContentsListener, HTMLLinkResourceLoader.IOnHTMLLinkResourceLoadListener
{
    private static final String LOG_TAG                     = "LinkDownloader";

    /**
     * Values for mediaProcessingMode. With NONE, media links are neither checked nor queued. With
     * PERMANENTLYLOAD, a media file missing from the file cache makes the cached links count as
     * incomplete, and the parse step queues the media URLs for persistent download.
     */
    public static final int     MEDIA_PROCESSING_NONE       = 0;
    public static final int     MEDIA_PROCESSING_PERMANENTLYLOAD = 2;

    /**
     * The page's links as parsed from the server. Articles, media links, HTML links, rollover
     * links and slideshow links that fail are removed from it while loading, and this same list is
     * what listeners receive on completion.
     */
    private List<Link>          mAllLinks;
    /**
     * Number of articles whose content is still being fetched; onContentLoadCompleted and
     * onContentLoadFailed each decrement it once.
     */
    private int                 mArticleCount;
    /**
     * Articles found by the parse step; those whose content is already stored are removed before
     * mArticleCount is taken from the size.
     */
    private ArrayList<ArticleLink> mArticleLinks;
    /**
     * Registered listeners, or null once the last one is removed; every access goes through
     * mListenerSyncObject.
     */
    private List<ILinkLoadListener> listeners;
    /**
     * Posts listener callbacks to the main looper, so listeners are always called on the main
     * thread whatever thread finished the load.
     */
    private Handler             callbackHandler;
    /**
     * Shared downloader, assigned only in initiateLinkLoad; the parse tasks and download callbacks
     * that use it run only after the network path has started.
     */
    private ParallelDownloader  multiLoader;
    /**
     * Group ids returned by the downloader for this object's requests. Callbacks compare their
     * group id against these, so a callback for any other group matches no branch and changes
     * nothing; -1 marks that no such request is running.
     */
    private int                 linkLoadGroup               = -1;
    private int                 mediaLoadGroup              = -1;
    private int                 iconLoadGroup               = -1;
    private int                 pageId;
    private int                 issueId;
    /**
     * Maps the absolute URL of each queued media file to its link, so a failed download can be
     * traced back to the link to drop. An entry is removed when its download completes or fails,
     * and an empty map counts as media done.
     */
    private Hashtable<String, Link>         mediaUrls;
    /**
     * Absolute icon URLs of every parsed link that has a small icon.
     */
    private List<String>        mIconUrls;
    /**
     * Icon downloads still outstanding. Both success and error callbacks decrement it, so a failed
     * icon never removes its link.
     */
    private int                 mMediaIconCount;
    /**
     * One of the MEDIA_PROCESSING values, fixed at construction.
     */
    private int                 mediaProcessingMode;
    /**
     * Context passed to LinkFactory.parse.
     */
    private Context             parent;

    /**
     * Group id of the batch of HTML link XML downloads; its callbacks carry an
     * HTMLLinkParseIntermediate as the user object.
     */
    private int                 mHTMLLinkXMLGroup           = -1;
    /**
     * Group id of the single rollover XML request that covers all rollover links of the page.
     */
    private int                 mRolloverLinkXMLGroup       = -1;
    /**
     * Group id and remaining count of rollover resource file downloads; the count reaching zero
     * ends the rollover batch.
     */
    private int                 mRolloverResourceGroup      = -1;
    private int                 mRolloverResourceCount;
    /**
     * Group id of the slideshow XML downloads; its callbacks carry a
     * SlideshowLinkParseIntermediate.
     */
    private int                 mSlideshowLinkXMLGroup      = -1;

    /**
     * Group id and remaining count of slideshow resource downloads; errors and successes both
     * decrement the count.
     */
    private int                 mSlideShowResourceGroup     = -1;
    private int                 mSlideShowResourceCount;

    /**
     * Pending batches per link kind. Each list is cleared as a whole when its batch finishes, and
     * isEveryLinkLoaded reads an empty list as that kind being done.
     */
    private ArrayList<RolloverLink> mRolloverLinks;
    private ArrayList<CarouselLink> mSlideshowLinks;

    private ArrayList<HTMLLink> mHTMLLinks;
    /**
     * Panel animation links are kept apart from ordinary HTML links because
     * PanelAnimationLinksDownloader loads them rather than the HTML XML path.
     */
    private ArrayList<HTMLLink> mPanelAnimationLinks;

    private PanelAnimationLinksDownloader mPanelAnimationLinksLoader;

    /**
     * Loader for the HTML resources that listeners asked for; it reports back through
     * onHTMLLinkResourcesLoad.
     */
    private HTMLLinkResourceLoader  mPageHTMLResourceLoader     = null;
    private boolean                 mCallLoadFailsAlreadyCalled = false;
    /**
     * Guards callLoadComplete so listeners receive at most one completion per start call, even
     * though several callbacks on different threads can each see the load as finished.
     */
    private boolean                 mCallLoadCompleteAlreadyCalled = false;
    /**
     * Lock for the listener list and for testing and setting the completion flag.
     */
    private Object                  mListenerSyncObject         = new Object();
    /**
     * Executor taken from the application; the background tasks of this class run on it.
     */
    private Executor                mExecutorService;

    public LinkDownloader(Context parent, int issueId, int mediaProcessingMode)
    {
        super();
        linkLoadGroup = -1;
        this.mediaLoadGroup = -1;
        this.iconLoadGroup = -1;
        this.mHTMLLinkXMLGroup = -1;
        this.mRolloverLinkXMLGroup = -1;
        this.mRolloverResourceGroup = -1;
        this.mSlideshowLinkXMLGroup = -1;
        this.mSlideShowResourceGroup = -1;
        this.mRolloverLinks = new ArrayList<RolloverLink>();
        this.mSlideshowLinks = new ArrayList<CarouselLink>();
        this.mHTMLLinks = new ArrayList<HTMLLink>();
        this.mPanelAnimationLinks = new ArrayList<HTMLLink>();

        this.mArticleLinks = new ArrayList<ArticleLink>();
        this.mediaUrls = new Hashtable<String, Link>();
        this.mIconUrls = new ArrayList<String>();
        this.issueId = issueId;
        this.mediaProcessingMode = mediaProcessingMode;
        this.parent = parent;

        // Background work here, such as parsing and database cleanup, is submitted to this
        // executor rather than run on the callback thread.
        mExecutorService = GalteRoApplication.getInstance().getGlobalSingleTaskExecutor();

        // Binding to the main looper makes every listener callback run on the main thread.
        callbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the page request URL. For example, issueId 42 and pageId 7 give the server's page URL
     * followed by ?id=7&id_issue=-42, because a '-' is appended before the issue id.
     */
    public static String generateUrlFrom(int issueId, int pageId)
    {
        StringBuffer url = new StringBuffer();
        url.append(Config.generateAbsServerURL(R.string.PAGE_URL));
        url.append("?id=");
        url.append(pageId + "");
        url.append("&id_issue=");
        url.append('-');
        url.append(issueId + "");

        return (url.toString());
    }

    /**
     * Delivers the links of the page from the link database, or loads them from the server
     * when they or their media files are missing.
     */
    public void start(int pageId)
    {
        // A non-null result means the link database already holds links for this page; they are
        // only used if mediaFilesLoad also finds all their files cached.
        List<Link> links = LinkDB.checkLinkDB(pageId);

        this.pageId = pageId;
        // The completion flag is reset per start, so the same downloader can deliver a completion
        // again for a later page.
        mCallLoadCompleteAlreadyCalled = false;

        // Both the stored links and every file they depend on must be present; otherwise the whole
        // page is downloaded again from the server.
        if (links != null && mediaFilesLoad(issueId, links, this.mediaProcessingMode))
        {

            if (links != null)
            {
                List<HTMLLink> paLinks = extractPanelAnimationLinkList(links);
                // With no panel animation links there is nothing left to check, so the cached list
                // is delivered at once.
                if ( paLinks == null )
                {
                    this.callLoadComplete(pageId, links, "start");
                }
                else
                {
                    // Panel animation resources are looked up on the executor; a missing one sends
                    // the page back to the network path through initiateLinkLoad.
                    new CheckPanelAnimationLinkTask().executeOnExecutor(mExecutorService, new CheckPanelAnimationLinkTaskData(paLinks, pageId, links));
                }
            }
        }
        else
        {
            // Missing links or files lead to a full reload of the page's link XML.
            this.initiateLinkLoad(pageId);
        }
    }

    /**
     * Registers this object for both stream and memory callbacks on the shared downloader, then
     * requests the page XML with the issue's cookies. The returned group id is what
     * onDownloadToMemoryCompletionListener and onDownloadToMemoryErrorListener use to recognise
     * the reply.
     */
    private void initiateLinkLoad(int pageId)
    {
        multiLoader = ParallelDownloader.getInstance();
        multiLoader.addMemoryDownloadListener(this);
        multiLoader.addListener(this);

        linkLoadGroup = multiLoader.downloadToMemoryWithCookies(LinkDownloader.generateUrlFrom(this.issueId, pageId), null, GalteRoApplication.getInstance().getCookieString(this.issueId));
    }

    /**
     * Returns only the type 19 links whose HTMLLink reports a panel animation, or null rather than
     * an empty list when there are none, which is the case start tests for.
     */
    public static List<HTMLLink> extractPanelAnimationLinkList(List<Link> links)
    {
        ArrayList<HTMLLink> ret = null;

        if(links != null && links.size() > 0)
        {
            for(Link e : links)
            {
                if(e.getType() == 19 && ((HTMLLink)e).isPanelAnimationLink() )
                {
                    if (ret == null)
                    {
                        ret = new ArrayList<HTMLLink>();
                    }
                    ret.add((HTMLLink)e);
                }
            }
        }

        return ret;
    }

    /**
     * Reports whether every file a cached link list needs is already on disk. Type 6 needs stored
     * article content. Types 5 and 2 need their icon, and in PERMANENTLYLOAD mode also the media
     * file. Type 17 needs every slide image, type 12 needs verifyResourceURLs to return nothing,
     * and type 19 HTML links need the main HTML and every resource URL. Panel animation links pass
     * here and are checked later in start. Any gap yields false, and an HTML link with neither an
     * HTML URL nor resource URLs returns false at once.
     */
    public static boolean mediaFilesLoad(int issueId, List<Link> lst, int mode)
    {
        boolean ret = true;
        FileCache psCache = GalteRoApplication.getInstance().getFileCacheInstance();

        for(Link e : lst)
        {
            if(e.getType() == 6)
            {
                ArticleLink al = (ArticleLink)e;

                if (ContentsDownloader.loadContent(issueId, al.getArticleId()) != null )
                {
                    // content is already stored, just continue
                }
                else
                {
                    // exit the loop with FALSE
                    ret=false;
                    break;
                }
            }
            else if(e.getType() == 5 || e.getType() == 2)
            {
                // Media and icon URLs are stored relative to the issue, so they are made absolute
                // before the cache lookup.
                String aurl = Config.formAbsoluteUrl(issueId, e.getUrl());
                String iconUrl = e.getSmallIconUrl();
                if (iconUrl != null) iconUrl = Config.formAbsoluteUrl(issueId, iconUrl);

                // A missing icon fails the check in every mode. The media file itself only matters
                // when mode is PERMANENTLYLOAD: for example, in mode NONE an uncached media file
                // with a cached icon still passes.
                if (iconUrl != null && psCache.checkFile(iconUrl) == null)
                {
                    // exit the loop with FALSE
                    ret = false;
                    break;
                }
                else if (psCache.checkFile(aurl) != null || mode != MEDIA_PROCESSING_PERMANENTLYLOAD)
                {
                    // just continue;
                }
                else
                {
                    // exit the loop with FALSE
                    ret=false;
                    break;
                }
            }
            else if (e.getType() == 17)
            {
                CarouselLink slideLink = (CarouselLink) e;
                ArrayList<CarouselLink.Slide> slideList = slideLink.getSlideList();
                if (slideList != null && slideList.size() > 0)
                {
                    // This break leaves only the slide loop; the outer loop carries on over the
                    // remaining links, but ret stays false, so the method still returns false.
                    for (CarouselLink.Slide slide : slideList)
                    {
                        String slideImageUrl = slide.getSlideImage();

                        if (psCache.checkFile(slideImageUrl) == null)
                        {
                            // there is no file on disk, so the downloader
                            // has not been used
                            ret = false;
                            break;
                        }

                    }
                }
            }
            else if (e.getType() == 12)
            {
                RolloverLink rl = (RolloverLink)e;

                // verifyResourceURLs is taken here as the list of rollover resources still to
                // fetch, so any entry means the cached state is incomplete.
                List<String> resURLList = rl.verifyResourceURLs();
                if ( resURLList != null && resURLList.size() > 0 )
                {
                    // we have some resources to load
                    // exit the loop with FALSE
                    ret = false;
                    break;
                }
            }
            else if (e.getType() == 19)
            {
                HTMLLink hl = (HTMLLink)e;
                String htmlUrl = hl.getHTMLUrl();
                String[] resUrls = hl.getResourceUrls();

                if ( hl.isPanelAnimationLink() )
                {
                    // just continue
                }
                else
                {
                    if ( htmlUrl == null && resUrls == null )
                    {
                        // empty HTML link
                        return false;
                    }
                    else
                    {
                        // A null or blank HTML URL counts as present, so a link made only of
                        // resource files is judged by those resources alone.
                        if ( htmlUrl == null || htmlUrl.trim().equals("") || psCache.checkFile(htmlUrl) != null )
                        {
                            // Main HTML file is here, so continue

                            if (resUrls == null || resUrls.length <= 0)
                            {
                                // no additional resources are needed,
                                // just continue
                            }
                            else
                            {
                                for(int c=0;c<resUrls.length;c++)
                                {
                                    if ( psCache.checkFile(resUrls[c]) != null )
                                    {
                                        // this file is there
                                    }
                                    else
                                    {
                                        ret = false;
                                        break;
                                    }
                                }

                            }
                        }
                        else
                        {
                            // exit the loop with FALSE
                            ret = false;
                            break;
                        }
                    }
                }

                // The resource loop's break only leaves that inner loop, so a false ret is turned
                // into a break of the outer link loop here.
                if ( ret )
                {
                    // all is okay
                }
                else
                {
                    // exit the loop with FALSE
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Adds the listener once, creating the list on first use; registering the same listener twice
     * has no effect.
     */
    public void addListener(ILinkLoadListener listener)
    {
        synchronized(mListenerSyncObject)
        {
            if (listeners == null)
            {
                listeners = new ArrayList<LinkDownloader.ILinkLoadListener>();
            }
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    /**
     * The list is set back to null when emptied, which is the state the notify methods test for.
     */
    public void removeListener(ILinkLoadListener listener)
    {
        synchronized(mListenerSyncObject)
        {
            if (listeners != null)
            {
                listeners.remove(listener);
                if (listeners.size() == 0) listeners = null;
            }
        }
    }

    /**
     * Asks listeners in order whether the resources of a link should be downloaded. Once one of
     * them answers true, the rest are not asked and the result is true; with no listeners, or all
     * answering false, it is false.
     */
    private boolean callResourceCheck(int pageId, Link link, List<String> resourceFileUrls)
    {
       boolean ret = false;

       synchronized(mListenerSyncObject)
       {
           if (listeners != null)
           {
              for(int i=0; i < listeners.size(); i++)
              {
                  if ( !ret && !listeners.get(i).checkLoadResources(pageId, link, resourceFileUrls) )
                  {
                      ret = false;
                  }
                  else
                  {
                      ret = true;
                  }
              }
           }
       }
       return ret;
    }

    /**
     * Reports failure for the page by deregistering from the application's downloader and posting
     * onLinksLoadFails to every current listener on the main thread. Unlike callLoadComplete, it
     * does not stop repeated calls.
     */
    public void callLoadFails(int pageId, String fromWhere)
    {
        if ( !mCallLoadFailsAlreadyCalled )
        {
            mCallLoadFailsAlreadyCalled = true;
        }

        // Deregistering first keeps late download callbacks of this load from reaching this object
        // after failure is reported.
        GalteRoApplication.getParallelDownloaderInstance().removeListener(this);
        GalteRoApplication.getParallelDownloaderInstance().removeMemoryDownloadListener(this);

        synchronized(mListenerSyncObject)
        {
            if (listeners != null)
            {
            for(int i=0; i < listeners.size(); i++)
            {
                callbackHandler.post(new LinkLoadFailRunnable(listeners.get(i), pageId));
            }
        }
    }
    }

    /**
     * Delivers the loaded list to every listener once per start. The flag is tested and set under
     * the lock, so of several threads finishing different batches at the same moment only the
     * first proceeds.
     */
    public void callLoadComplete(int pageId, List<Link> links, String fromWhere)
    {
        synchronized(mListenerSyncObject)
        {
            if ( mCallLoadCompleteAlreadyCalled )
            {
                return;
            }
            mCallLoadCompleteAlreadyCalled = true;
        }

        // Deregisters from the application's downloader before notifying, so later callbacks for
        // leftover groups are no longer routed here.
        GalteRoApplication.getParallelDownloaderInstance().removeListener(this);
        GalteRoApplication.getParallelDownloaderInstance().removeMemoryDownloadListener(this);

        synchronized(mListenerSyncObject)
        {
            if (listeners != null)
            {
            for(int i=0; i < listeners.size(); i++)
            {
                // Each listener gets its own runnable on the main looper; the list is read under
                // the lock, so listeners added after this point are not notified.
                callbackHandler.post(new LinkLoadRunnable(listeners.get(i), pageId, links));
            }
        }
    }
    }

    /**
     * Marks the whole HTML batch as finished and completes the page if no other batch is pending.
     * The same pattern follows for rollover, slideshow and panel animation links.
     */
    private void removeHTMLLinksAndTestCompletion()
    {
        mHTMLLinks.clear();

        if (isEveryLinkLoaded())
        {
            callLoadComplete(pageId, mAllLinks, "removeHTMLLinksAndTestCompletion()");
        }
    }
    private void removeRolloverLinksAndTestCompletion()
    {
        mRolloverLinks.clear();
        if (isEveryLinkLoaded())
        {
            callLoadComplete(pageId, mAllLinks, "removeRolloverLinksAndTestCompletion()");
        }
    }
    private void removeSlideshowLinksAndTestCompletion()
    {
        mSlideshowLinks.clear();
        if (isEveryLinkLoaded())
        {
            callLoadComplete(pageId, mAllLinks, "removeSlideshowLinksAndTestCompletion()");
        }
    }
    private void removePanelAnimationLinksAndTestCompletion()
    {
        mPanelAnimationLinks.clear();

        if (isEveryLinkLoaded())
        {
            callLoadComplete(pageId, mAllLinks, "removePanelAnimationLinksAndTestCompletion()");
        }
    }

    /** True when no article, media file, icon or HTML, rollover, slideshow or panel animation link is still loading. */
    private boolean isEveryLinkLoaded()
    {
        // The counters only reach zero through their callbacks, and the lists only empty when a
        // whole batch is cleared, so this holds exactly when every started batch has reported
        // back.
        return mArticleCount == 0 && mMediaIconCount == 0 && mediaUrls.size() == 0 && mHTMLLinks.size() == 0
                && mRolloverLinks.size() == 0 && mSlideshowLinks.size() == 0 && mPanelAnimationLinks.size() == 0;
    }

    @Override
    public void onHTMLLinkResourcesLoad(SparseArray<List<String>> htmlResources, Object userObject)
    {
        // Called once the resource loader started by HTMLLinkParseTask has finished; the resource
        // lists it passes are not needed here.
        removeHTMLLinksAndTestCompletion();
    }

    @Override
    public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi)
    {
        if (linkLoadGroup == dmi.groupId)
        {
            // The page XML failed, so the stored links of the page are discarded on the executor,
            // keeping database work off this callback, and failure is reported.
            multiLoader.removeMemoryDownloadListener(this);
            linkLoadGroup = -1;

            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    LinkDB.clearAllLinks(issueId, pageId);
                    callLoadFails(pageId, "onDownloadToMemoryErrorListener()");

                    return null;
                }
            }.executeOnExecutor(mExecutorService, new Void[] { null });

        }
        else if (mHTMLLinkXMLGroup != -1 && mHTMLLinkXMLGroup == dmi.groupId)
        {
            // error loading some HTML link XML files

            @SuppressWarnings("unchecked")
            HTMLLinkParseIntermediate struct = (HTMLLinkParseIntermediate)dmi.user;

            // The whole URL entry is dropped, even if several HTML links share that URL. Once no
            // URL is waiting, the XMLs collected so far are parsed, so one failed file does not
            // stall the batch.
            struct.mMapUrlToLink.remove(dmi.url);

            if ( struct.mMapUrlToLink.size() == 0 )
            {
                new HTMLLinkParseTask().executeOnExecutor(mExecutorService,
                        new HTMLLinkParseTaskData(struct.mMapLinkToXMLString));
            }
        }
        else if ( mRolloverLinkXMLGroup != -1 && mRolloverLinkXMLGroup == dmi.groupId )
        {
            // There is only one rollover request, so its failure ends the rollover batch without
            // any rollover XML.
            mRolloverLinkXMLGroup = -1;

            removeRolloverLinksAndTestCompletion();
        }
        else if ( mSlideshowLinkXMLGroup != -1 && mSlideshowLinkXMLGroup == dmi.groupId )
        {
            @SuppressWarnings("unchecked")
            SlideshowLinkParseIntermediate struct = (SlideshowLinkParseIntermediate)dmi.user;

            // As with HTML links, a failed slideshow XML only removes its URL, and parsing starts
            // once every URL has either loaded or failed.
            struct.mMapUrlToLink.remove(dmi.url);

            if ( struct.mMapUrlToLink.size() == 0 )
            {
                new SlideshowLinkParseTask().executeOnExecutor(mExecutorService, new SlideshowLinkParseTaskData(struct.mMapLinkToXMLString));
            }
        }
    }

    @Override
    public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi)
    {
        if (linkLoadGroup != -1 && linkLoadGroup == dmi.groupId)
        {
            linkLoadGroup = -1;
            // Only the memory listener is removed here; the stream listener stays registered for
            // the icon and media batches the parse step may start.
            multiLoader.removeMemoryDownloadListener(this);

            new LinkXMLParseTask().executeOnExecutor(mExecutorService, new LinkXMLParseTaskData(dmi.data));
        }
        else if ( mHTMLLinkXMLGroup != -1 && mHTMLLinkXMLGroup == dmi.groupId )
        {
            boolean deleteUrlToLinkEntry = false;
            int nFilledSimilarLinks = 0;

            // HTML Link Part

            @SuppressWarnings("unchecked")
            HTMLLinkParseIntermediate struct = (HTMLLinkParseIntermediate)dmi.user;

            // Empty data is treated like a failure and drops the whole URL entry.
            if ( dmi.data == null || dmi.data.length == 0 )
            {
                // something has gone wrong
                deleteUrlToLinkEntry = true;
            }
            else
            {
                String xmlString = new String( dmi.data );

                // Several links may share this URL, and one download was requested per link. Each
                // arriving copy is therefore given to the first link of the list that has no XML
                // yet. For example, links A and B on the same URL: the first reply fills A, with
                // nFilledSimilarLinks 1 of 2, so the entry stays; the second skips A, fills B,
                // with 2 of 2, and the entry is removed.
                List<HTMLLink> htmlLinks = struct.mMapUrlToLink.get(dmi.url);
                Iterator<HTMLLink> htmlIt = htmlLinks.iterator();

                // find unassigned place in MapLinkToXMLString table
                // we need to walk from 1st HTML link in mMapUrlToLink table
                // to guarantee, that all layouts will be assigned to the
                // specific html links

                while ( htmlIt.hasNext() )
                {
                    HTMLLink nextLink = htmlIt.next();

                    ++nFilledSimilarLinks;

                    if ( !struct.mMapLinkToXMLString.containsKey(nextLink) )
                    {
                        struct.mMapLinkToXMLString.put(nextLink, xmlString);
                        break;
                    }
                }

                // The counter counts links visited up to and including the one filled, so it
                // equals the list size only when the last link has just been filled.
                if ( nFilledSimilarLinks == htmlLinks.size() )
                {
                    deleteUrlToLinkEntry = true;
                }
            }

            if ( deleteUrlToLinkEntry )
            {
                struct.mMapUrlToLink.remove(dmi.url);
            }

            // An empty map means every HTML XML has either arrived or failed, so the parse runs
            // exactly once for the batch.
            if ( struct.mMapUrlToLink.size() == 0 )
            {
                new HTMLLinkParseTask().executeOnExecutor(mExecutorService, new HTMLLinkParseTaskData(struct.mMapLinkToXMLString));
            }
        }
        else if ( mRolloverLinkXMLGroup != -1 && mRolloverLinkXMLGroup == dmi.groupId )
        {
            mRolloverLinkXMLGroup = -1;

            // With no data the rollover batch ends at once; otherwise the XML is parsed on the
            // executor.
            if ( dmi.data == null || dmi.data.length == 0 )
            {
                // something has gone wrong
                removeRolloverLinksAndTestCompletion();
            }
            else
            {
                String xmlString = new String( dmi.data );
                new RolloverLinkParseTask().executeOnExecutor(mExecutorService, new RolloverLinkParseTaskData(xmlString));
            }
        }
        else if ( mSlideshowLinkXMLGroup != -1 && mSlideshowLinkXMLGroup == dmi.groupId )
        {
            // Slideshow XML Link Part

            @SuppressWarnings("unchecked")
            SlideshowLinkParseIntermediate struct = (SlideshowLinkParseIntermediate)dmi.user;

            // An empty reply leaves its link with no XML, so that link is not parsed, but its URL
            // is still removed so the batch can finish.
            if ( dmi.data == null || dmi.data.length == 0 )
            {
                // something has gone wrong
            }
            else
            {
                String xmlString = new String( dmi.data );

                // Each slideshow URL maps to a single link, unlike the list kept for HTML links.
                CarouselLink slideLink = struct.mMapUrlToLink.get(dmi.url);

                struct.mMapLinkToXMLString.put(slideLink, xmlString);
            }

            struct.mMapUrlToLink.remove(dmi.url);

            if ( struct.mMapUrlToLink.size() == 0 )
            {
                new SlideshowLinkParseTask().executeOnExecutor(mExecutorService, new SlideshowLinkParseTaskData(struct.mMapLinkToXMLString));
            }
        }

    }

    @Override
    public void onErrorDownloadListener(final ParallelDownloader.DownloadStreamInfo dsi)
    {
        if (mediaLoadGroup == dsi.groupId)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    // The failed URL is traced to its link, which is removed from the delivered
                    // list and from the link database, so later checks of the cached page do not
                    // expect that media file.
                    Link l = mediaUrls.remove(dsi.url);

                    if (l != null)
                    {
                        mAllLinks.remove(l);
                        LinkDB.removeFailedLink(issueId, l.getPageId(), l.getId());
                    }

                    // This runs on the executor, so the completion test can come from another
                    // thread than the success path; callLoadComplete's guard keeps delivery to
                    // one.
                    if (isEveryLinkLoaded())
                    {
                        multiLoader.removeListener(LinkDownloader.this);
                        mediaLoadGroup = -1;

                        callLoadComplete(pageId, mAllLinks, "onErrorDownloadListener(...)->mediaLoadGroup");
                    }

                    return null;
                }
            }.executeOnExecutor(mExecutorService, new Void[] { null });

        }
        else if (iconLoadGroup == dsi.groupId)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    // An icon error only decrements the counter; the link stays in the list.
                    mMediaIconCount--;

                    if (mMediaIconCount == 0)
                    {
                        iconLoadGroup = -1;
                        if (isEveryLinkLoaded())
                        {
                            multiLoader.removeListener(LinkDownloader.this);
                            callLoadComplete(pageId, mAllLinks, "onErrorDownloadListener(...)->iconLoadGroup");
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(mExecutorService, new Void[] { null });
        }
        else if ( mRolloverResourceGroup != -1 && mRolloverResourceGroup == dsi.groupId )
        {
            // in case of error let's just continue
            --mRolloverResourceCount;

            if ( mRolloverResourceCount == 0 )
            {
                mRolloverResourceGroup = -1;
                removeRolloverLinksAndTestCompletion();
            }
        }
        else if ( mSlideShowResourceGroup != -1 && mSlideShowResourceGroup == dsi.groupId )
        {
            // in case of error let's just continue
            --mSlideShowResourceCount;

            if ( mSlideShowResourceCount == 0 )
            {
                mSlideShowResourceGroup = -1;
                removeSlideshowLinksAndTestCompletion();
            }
        }
    }

    @Override
    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi)
    {
        if (mediaLoadGroup == dsi.groupId)
        {
            // mediaUrls is a Hashtable, so this removal is synchronized with the removal done by
            // the error path on the executor.
            mediaUrls.remove(dsi.url);

            if (isEveryLinkLoaded())
            {
                mediaLoadGroup = -1;
                multiLoader.removeListener(this);
                callLoadComplete(pageId, mAllLinks, "onDownloadCompleteListener(...)->mediaLoadGroup");
            }

        }
        else if (iconLoadGroup == dsi.groupId)
        {
            mMediaIconCount--;
            // The completion test only runs once the last icon is in, because isEveryLinkLoaded
            // would fail earlier anyway.
            if (mMediaIconCount == 0)
            {
                iconLoadGroup = -1;
                if (isEveryLinkLoaded())
                {
                    multiLoader.removeListener(this);
                    callLoadComplete(pageId, mAllLinks, "onDownloadCompleteListener(...)->iconLoadGroup");
                }
            }
        }
        else if ( mRolloverResourceGroup != -1 && mRolloverResourceGroup == dsi.groupId )
        {
            --mRolloverResourceCount;

            if ( mRolloverResourceCount == 0 )
            {
                mRolloverResourceGroup = -1;
                removeRolloverLinksAndTestCompletion();
            }
        }
        else if ( mSlideShowResourceGroup != -1 && mSlideShowResourceGroup == dsi.groupId )
        {
            --mSlideShowResourceCount;

            if ( mSlideShowResourceCount == 0 )
            {
                mSlideShowResourceGroup = -1;
                removeSlideshowLinksAndTestCompletion();
            }
        }
    }

    @Override
    public void onNoSDCardListener()
    {
        multiLoader.removeListener(this);
        multiLoader.removeMemoryDownloadListener(this);
    }

    @Override
    public void onContentLoadCompleted(ArticleLink src, Content ct)
    {
        if (ct != null)
        {
            src.setContent(ct);
        }
        else
        {
            mAllLinks.remove(src);
            LinkDB.removeFailedLink(issueId, src.getPageId(), src.getId());
        }

        // The counter is decremented on both outcomes, so the article batch always ends after one
        // callback per article.
        mArticleCount --;
        if (isEveryLinkLoaded())
        {
            callLoadComplete(pageId, mAllLinks, "onContentLoadCompleted()");
        }
    }

    @Override
    public void onContentLoadFailed(ArticleLink l)
    {
        mArticleCount--;

        mAllLinks.remove(l);
        LinkDB.removeFailedLink(issueId, l.getPageId(), l.getId());

        if (isEveryLinkLoaded())
        {
            callLoadComplete(pageId, mAllLinks, "onContentLoadFailed()");
        }
    }

    /*******************************************/
    /* Listener */
    /*******************************************/
    public interface ILinkLoadListener
    {
        /**
         * Receives the final link list; LinkDownloader calls it on the main thread.
         */
        void onLinksLoaded(int pageId, List<Link> links);

        /**
         * Called on the main thread when the page XML failed to download or parse.
         */
        void onLinksLoadFails(int pageId);

        /**
         * Called by LinkDownloader to check if the listeners are interested in resources needed by
         * other data (HTML, etc)
         * 
         * @param pageId
         *            - HTML/other data resource link pageId
         * @param link
         *            - Link itself, that has requested for HTML/other data
         * @param resourceFileUrls
         *            - url of HTML/other data resources needed
         * @return If any of the implementers return true, the other resource files are going to be
         *         loaded in background
         */
        boolean checkLoadResources(int pageId, Link link, List<String> resourceFileUrls);
    }

    /********************************************/
    /* Runnables */
    /********************************************/

    private class LinkLoadRunnable implements Runnable
    {
        private ILinkLoadListener callback;
        private int               pageId;
        private List<Link>        links;

        public LinkLoadRunnable(ILinkLoadListener callback, int pageId, List<Link> links)
        {
            this.callback = callback;
            this.pageId = pageId;
            this.links = links;
        }

        @Override
        public void run()
        {
            if (callback != null)
                callback.onLinksLoaded(pageId, links);
        }
    }

    /**
     * Carries one listener's failure notice onto the main looper.
     */
    private class LinkLoadFailRunnable implements Runnable
    {
        private ILinkLoadListener callback;
        private int               pageId;

        public LinkLoadFailRunnable(ILinkLoadListener callback, int pageId)
        {
            this.callback = callback;
            this.pageId = pageId;
        }

        @Override
        public void run()
        {
            if (callback != null)
                callback.onLinksLoadFails(pageId);
        }
    }

    public interface ILinkGroupLoadListener extends ILinkLoadListener
    {
        void onLinkGroupLoadFinished();
    }

    // =========================================================================
    // Extensions

    private class LinkXMLParseTaskData
    {
        public byte[]        mData;

        public LinkXMLParseTaskData(byte[] data)
        {
            mData = data;
        }
    }

    private class LinkXMLParseTask extends AsyncTask<LinkXMLParseTaskData, Void, Void>
    {

        @Override
        public Void doInBackground(LinkXMLParseTaskData... params)
        {
            LinkXMLParseTaskData data = params[0];

            ByteArrayInputStream is = new ByteArrayInputStream(data.mData);

            SQLiteDatabase db = null;

            List<Link> links = null;

            boolean linkParseFailed = false;
            boolean inTransaction = false;

            try
            {
                // The per-kind lists are cleared so the batches hold only links of this parse.
                mArticleLinks.clear();
                mHTMLLinks.clear();
                mPanelAnimationLinks.clear();
                mRolloverLinks.clear();
                mSlideshowLinks.clear();

                db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

                // Parsing writes the links inside one transaction, committed only if
                // LinkFactory.parse returns normally.
                db.beginTransaction();

                // inTransaction tells the finally block whether an exception interrupted an open
                // transaction; ending it there without setTransactionSuccessful rolls the writes
                // back.
                inTransaction = true;

                links = LinkFactory.parse(parent, issueId, pageId, is,
                        db);

                db.setTransactionSuccessful();
                db.endTransaction();

                inTransaction = false;

                mAllLinks = links;

                if (links != null)
                {
                    // Every link with an icon queues its icon. Type 6 links go to the article
                    // batch, types 5, 2 and 7 to media when the mode allows, type 19 to HTML or
                    // panel animation, type 12 to rollover and type 17 to slideshow. In mode NONE,
                    // types 5, 2 and 7 match no later branch and are not queued.
                    for (Link e : links)
                    {
                        String relUrl = e.getUrl();
                        int linkType = e.getType();
                        String iconUrl = e.getSmallIconUrl();

                        if (iconUrl != null)
                        {
                            mIconUrls.add(Config.formAbsoluteUrl(issueId, iconUrl));
                        }
                        if (linkType == 6)
                        {

                            mArticleLinks.add((ArticleLink) e);
                        }
                        else if (mediaProcessingMode != MEDIA_PROCESSING_NONE && (linkType == 5 || linkType == 2 || linkType == 7) )
                        {
                            // Media files are queued only in PERMANENTLYLOAD; any other non-NONE
                            // mode enters the branch but queues nothing.
                            if ( mediaProcessingMode == MEDIA_PROCESSING_PERMANENTLYLOAD)
                            {
                                if (mediaUrls == null)
                                {
                                    mediaUrls = new Hashtable<String, Link>();
                                }

                                mediaUrls.put(Config.formAbsoluteUrl(issueId, relUrl), e);
                            }
                        }
                        else if ( linkType == 19 )
                        {
                            HTMLLink hl = (HTMLLink)e;

                            if ( hl.isPanelAnimationLink() )
                            {
                                mPanelAnimationLinks.add(hl);
                            }
                            else
                            {
                                mHTMLLinks.add(hl);
                            }
                        }
                        else if ( linkType == 12 )
                        {
                            mRolloverLinks.add((RolloverLink)e);
                        }
                        else if (linkType == 17)
                        {
                            mSlideshowLinks.add((CarouselLink) e);
                        }
                    }

                    // The icon counter is set before the download starts, so the first callback
                    // decrements the full count.
                    mMediaIconCount = mIconUrls.size();
                    if (mMediaIconCount > 0)
                    {
                        multiLoader.addListener(LinkDownloader.this);
                        iconLoadGroup = multiLoader.downloadGroupPersistently(mIconUrls, issueId, null);
                    }

                    if (mArticleLinks.size() > 0)
                    {
                        // Articles whose content is already stored need no download and are
                        // dropped before counting.
                        for (Iterator<ArticleLink> iterator = mArticleLinks.iterator(); iterator.hasNext();)
                        {
                            ArticleLink link = iterator.next();

                            if (ContentsDownloader.loadContent(issueId, link.getArticleId()) != null)
                            {
                                iterator.remove();
                            }
                        }

                        // mArticleCount is set before any ContentsDownloader is created, so their
                        // callbacks decrement the final count.
                        mArticleCount = mArticleLinks.size();
                        for (ArticleLink a : mArticleLinks)
                        {
                            // Each downloader reports back through onContentLoadCompleted or
                            // onContentLoadFailed on this object.
                            new ContentsDownloader(a, LinkDownloader.this);
                        }
                    }

                    // Media downloads go into the file cache persistently; their URLs are the
                    // absolute keys of mediaUrls, so the callbacks can look links up by dsi.url.
                    if (mediaUrls.size() > 0 && mediaProcessingMode != MEDIA_PROCESSING_NONE && mediaProcessingMode == MEDIA_PROCESSING_PERMANENTLYLOAD)
                    {
                        multiLoader.addListener(LinkDownloader.this);
                        mediaLoadGroup = multiLoader.downloadGroupPersistently(new ArrayList<String>(mediaUrls.keySet()), issueId, null);
                    }

                    if ( mHTMLLinks.size() > 0 )
                    {
                        // launch the group download for all HTML Link XMLs here
                        //
                        // Several HTML links may refer to the same XML url, so the url
                        // is requested once per link. mMapUrlToLink maps every url to the
                        // list of HTML links using it, and each loaded XML is assigned in
                        // mMapLinkToXMLString to the first link of that list which has
                        // no XML yet.

                        List<String> urls = new ArrayList<String>();
                        // The intermediate structure travels as the download's user object, so
                        // each HTML XML callback can reach its URL-to-link and link-to-XML maps.
                        HTMLLinkParseIntermediate struct = new HTMLLinkParseIntermediate();

                        for ( HTMLLink nextLink : mHTMLLinks )
                        {
                            String urlXmLink = nextLink.getUrl();
                            urls.add(urlXmLink);

                            List<HTMLLink> nextLinkList;
                            // A URL already seen gets the link appended to its list, which fixes
                            // the order in which repeated replies are given to links.
                            if ( struct.mMapUrlToLink.containsKey(urlXmLink) )
                            {
                                nextLinkList = struct.mMapUrlToLink.get(urlXmLink);
                            }
                            else
                            {
                                nextLinkList = new ArrayList<HTMLLink>();
                                struct.mMapUrlToLink.put(urlXmLink, nextLinkList);
                            }
                            nextLinkList.add(nextLink);
                        }

                        // HTML XMLs are fetched into memory with the issue's cookies, one request
                        // per link even when URLs repeat.
                        multiLoader.addMemoryDownloadListener(LinkDownloader.this);

                        mHTMLLinkXMLGroup = multiLoader
                                .downloadGroupToMemoryWithCookies(urls, struct,
                                        GalteRoApplication.getInstance().getCookieString(issueId));

                    }

                    if ( mPanelAnimationLinks.size() > 0 )
                    {
                        // Both outcomes of the panel animation load end the panel animation batch;
                        // erroneous links are not removed from the list here.
                        mPanelAnimationLinksLoader = new PanelAnimationLinksDownloader(mPanelAnimationLinks, new PanelAnimationLinksDownloader.IOnPanelAnimationLoadListener()
                        {
                            @Override
                            public void onPanelAnimationLoadComplete()
                            {
                                removePanelAnimationLinksAndTestCompletion();
                            }
                            @Override
                            public void onPanelAnimationLoadError(List<Link> erroneousLinks)
                            {
                                removePanelAnimationLinksAndTestCompletion();
                            }
                        });
                        mPanelAnimationLinksLoader.start();
                    }

                    if ( mRolloverLinks.size() > 0 )
                    {
                        // One request covers all rollover links: the server URL for rollover
                        // requests with the page id appended.
                        String urlXmLink = Config.generateAbsServerURL(R.string.ROLLOVER_REQUEST) + pageId;

                        multiLoader.addMemoryDownloadListener(LinkDownloader.this);

                        mRolloverLinkXMLGroup = multiLoader
                                .downloadToMemoryWithCookies(urlXmLink, null, GalteRoApplication
                                        .getInstance().getCookieString(issueId));

                    }

                    if ( mSlideshowLinks.size() > 0 )
                    {
                        // launch the group download for all Slideshow Link XMLs here

                        List<String> urls = new ArrayList<String>();
                        // Slideshow XMLs keep one link per URL in the intermediate structure
                        // passed as the user object.
                        SlideshowLinkParseIntermediate struct = new SlideshowLinkParseIntermediate();

                        for ( CarouselLink nextLink : mSlideshowLinks )
                        {
                            String urlXmLink = nextLink.getUrl();
                            urls.add(urlXmLink);

                            struct.mMapUrlToLink.put(urlXmLink, nextLink);
                        }

                        multiLoader.addMemoryDownloadListener(LinkDownloader.this);

                        mSlideshowLinkXMLGroup = multiLoader
                                .downloadGroupToMemoryWithCookies(urls, struct,
                                        GalteRoApplication.getInstance().getCookieString(issueId));

                    }
                }

                // free resourses immediately after they have been processed
                is.close();

                // When no batch was started, nothing will call back, so the page is completed here
                // and both listeners are dropped from the downloader.
                if (mArticleCount == 0 && mediaUrls.size() == 0  && mIconUrls.size() == 0)
                {
                    if ( mHTMLLinks.size() == 0 && mRolloverLinks.size() == 0 && mSlideshowLinks.size() == 0 && mPanelAnimationLinks.size() == 0 )
                    {
                        multiLoader.removeMemoryDownloadListener(LinkDownloader.this);
                        multiLoader.removeListener(LinkDownloader.this);

                        callLoadComplete(pageId, mAllLinks, "LinkXMLParseTask.run()");
                    }
                }

            }
            catch (ParserConfigurationException e)
            {
                Log.e(LOG_TAG, "Can't load links1. ERROR: " + e.getMessage());

                linkParseFailed = true;
            }
            catch (SAXException e)
            {
                Log.e(LOG_TAG, "Can't load links2. ERROR: " + e.getMessage());

                linkParseFailed = true;
            }
            catch (IOException ex)
            {
                Log.e(LOG_TAG, "Can't load links3. ERROR: " + ex.getMessage());

                linkParseFailed = true;
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, "Can't load links4. ERROR: " + ex.getMessage(), ex);

                linkParseFailed = true;
            }
            finally
            {
                // This runs after any exception, including after a partial parse, and leaves the
                // database without an open transaction.
                if (db != null)
                {
                    if ( inTransaction )
                    {
                        db.endTransaction();

                    }
                }
            }

            // Any failure clears whatever links of this page are stored and tells listeners the
            // page failed.
            if (linkParseFailed)
            {
                LinkDB.clearAllLinks(issueId, pageId);
                callLoadFails(pageId, "LinkXMLParseTask.run()");
            }

            return null;
        }

        @Override
        public String toString()
        {
            return ("LinkXMLParseTask(" + pageId + ")");
        }

    }

    /**
     * Input and result of the panel animation check: the links to check, the page and its cached
     * list, and whether a server reload is needed.
     */
    private class CheckPanelAnimationLinkTaskData
    {
        public List<HTMLLink> mPALinks;
        public int            mPageId;
        public List<Link>     mPageLinkList;

        public boolean        mReloadLinks;

        public CheckPanelAnimationLinkTaskData(List<HTMLLink> paLinks, int pageId, List<Link> pageLinkList)
        {
            super();
            mPALinks = paLinks;
            mPageId = pageId;
            mPageLinkList = pageLinkList;
            mReloadLinks = false;
        }
    }

    private class CheckPanelAnimationLinkTask extends AsyncTask<CheckPanelAnimationLinkTaskData, Void, CheckPanelAnimationLinkTaskData>
    {

        @Override
        protected CheckPanelAnimationLinkTaskData doInBackground(CheckPanelAnimationLinkTaskData... params)
        {
            CheckPanelAnimationLinkTaskData args = params[0];

            Boolean b = Boolean.valueOf(false);

            Iterator<HTMLLink> it = args.mPALinks.iterator();
            while ( it.hasNext() ) {
                HTMLLink link = it.next();
                // A null result means the animation's resources are incomplete; one such link is
                // enough to reload the whole page, so the loop stops there.
                PanelAnimation pa = PanelAnimation.getResources(link.getId(), true);

                if ( pa == null )
                {
                    // this panel animation link is missing something
                    // so we have to load it from server
                    args.mReloadLinks = true;
                    break;
                }
                else
                {
                    link.setPanelAnimation(pa);
                }
            }

            return args;
        }

        @Override
        protected void onPostExecute(CheckPanelAnimationLinkTaskData result)
        {
            // All animations were found, so the cached list is delivered without touching the
            // network.
            if ( !result.mReloadLinks )
            {
                callLoadComplete(result.mPageId,
                                 result.mPageLinkList, "CheckPanelAnimationLinkTask.postOnUIThread()");
            }
            else
            {
                initiateLinkLoad(result.mPageId);
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Input and result of HTML parsing: each link with its XML in, and, for links whose resources
     * listeners want, resource lists and main HTML URLs keyed by link id.
     */
    private class HTMLLinkParseTaskData
    {
        private SparseArray<List<String>>  mPageHTMLResources;
        private SparseArray<String>        mPageMainURLs;
        private boolean                    mIsPageHTMLResourcesLoad;
        public Map<HTMLLink, String>       mSource;

        public HTMLLinkParseTaskData(Map<HTMLLink, String> xmls)
        {
            mSource = xmls;
            mIsPageHTMLResourcesLoad = false;
        }
    }

    /**
     * mMapUrlToLink holds the URLs still awaited with the links sharing each one;
     * mMapLinkToXMLString collects the XML given to each link.
     */
    private class HTMLLinkParseIntermediate
    {
        private Map<String, List<HTMLLink>>     mMapUrlToLink = new HashMap<String, List<HTMLLink>>();
        private Map<HTMLLink, String>    mMapLinkToXMLString = new HashMap<HTMLLink, String>();
    }

    private class HTMLLinkParseTask extends AsyncTask<HTMLLinkParseTaskData, Void, HTMLLinkParseTaskData>
    {
        @Override
        protected HTMLLinkParseTaskData doInBackground(HTMLLinkParseTaskData... params)
        {
            HTMLLinkParseTaskData data = params[0];
            Set<HTMLLink> sourceSet = data.mSource.keySet();
            Iterator<HTMLLink> sourceIt = sourceSet.iterator();

            HTMLLink nextLink;
            String xmlString;

            SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

            // Cancellation stops the loop, leaving the remaining links unparsed.
            while ( sourceIt.hasNext() && !isCancelled() ) {
                nextLink = sourceIt.next();
                xmlString = data.mSource.get(nextLink);

                HTMLLinkHandler nextLinkHandler = new HTMLLinkHandler(nextLink,
                        issueId,
                        pageId,
                        db);

                try
                {
                    // A link whose XML fails to parse is dropped from the delivered list and
                    // skipped.
                    Xml.parse(xmlString, nextLinkHandler);
                }
                catch ( SAXException e )
                {
                    // ignore failed pages
                    mAllLinks.remove(nextLink);
                    continue;
                }

                List<String> linkResourceList = nextLinkHandler.getResourceURList();
                // Resources are only gathered when a listener agrees through callResourceCheck;
                // otherwise the link counts as done without them.
                if ( linkResourceList != null &&
                     linkResourceList.size() > 0 &&
                     callResourceCheck(pageId, nextLink, linkResourceList))
                {
                    data.mIsPageHTMLResourcesLoad = true;

                    if ( data.mPageHTMLResources == null )
                    {
                        data.mPageHTMLResources = new SparseArray<List<String>>();
                    }

                    if ( data.mPageMainURLs == null )
                    {
                        data.mPageMainURLs = new SparseArray<String>();
                    }

                    // Both arrays are keyed by link id, so the resource loader can pair each
                    // resource list with its main HTML URL.
                    data.mPageHTMLResources.put(nextLink.getId(), linkResourceList);
                    data.mPageMainURLs.put(nextLink.getId(), nextLink.getHTMLUrl());
                }
            }

            return data;
        }

        @Override
        protected void onPostExecute(HTMLLinkParseTaskData data)
        {
            // With requested resources, the batch stays open until the loader calls
            // onHTMLLinkResourcesLoad; otherwise it ends now.
            if (data.mIsPageHTMLResourcesLoad && data.mPageHTMLResources != null && data.mPageHTMLResources.size() > 0)
            {
                mPageHTMLResourceLoader = new HTMLLinkResourceLoader(issueId, data.mPageMainURLs, data.mPageHTMLResources, LinkDownloader.this, null);
                mPageHTMLResourceLoader.start();
            }
            else
            {
                removeHTMLLinksAndTestCompletion();
            }

            super.onPostExecute(data);
        }
    }

    /**
     * Input and result of rollover parsing: the single rollover XML, and the deduplicated resource
     * URLs to download.
     */
    private class RolloverLinkParseTaskData
    {
        private String                  mSource;
        private List<String>            mLinkResourceList;

        public RolloverLinkParseTaskData(String xmls)
        {
            mSource = xmls;
        }
    }

    public class RolloverLinkParseTask extends AsyncTask<RolloverLinkParseTaskData, Void, RolloverLinkParseTaskData>
    {

        @Override
        public RolloverLinkParseTaskData doInBackground(RolloverLinkParseTaskData... params)
        {
            RolloverLinkParseTaskData data = params[0];
            AuxDB.RolloverHelper.RolloverXMLHandler nextLinkHandler = new AuxDB.RolloverHelper.RolloverXMLHandler(issueId,
                                                                        pageId,
                                                                        mRolloverLinks);

            try
            {
                // The handler receives the whole mRolloverLinks list, so one parse fills every
                // rollover link of the page.
                Xml.parse(data.mSource, nextLinkHandler);
            }
            catch ( SAXException e )
            {
                // ignore failed pages
                mAllLinks.removeAll(mRolloverLinks);
                removeRolloverLinksAndTestCompletion();
                return (data);
            }

            Iterator<RolloverLink> sourceIt = mRolloverLinks.iterator();
            data.mLinkResourceList = new ArrayList<String>();

            while ( sourceIt.hasNext() )
            {
                RolloverLink nextLink = sourceIt.next();

                List<String> nextLinkResList = nextLink.verifyResourceURLs();

                if (nextLinkResList != null &&
                    nextLinkResList.size() > 0 &&
                    callResourceCheck(pageId, nextLink, nextLinkResList) )
                {
                    Iterator<String> urlIt = nextLinkResList.iterator();
                    while ( urlIt.hasNext() )
                    {
                        String resUrl = urlIt.next();

                        // URLs are deduplicated so each file is downloaded once and the count
                        // matches the callbacks. For example, links needing [a, b] and [b, c] give
                        // [a, b, c] and a count of 3.
                        if (!data.mLinkResourceList.contains(resUrl))
                            data.mLinkResourceList.add(resUrl);
                    }
                }
            }

            return data;
        }

        @Override
        public void onPostExecute(RolloverLinkParseTaskData data)
        {
            if ( data.mLinkResourceList != null && data.mLinkResourceList.size() > 0 )
            {
                // The count is set before the download starts, so each callback decrements from
                // the full size.
                mRolloverResourceCount=data.mLinkResourceList.size();
                multiLoader.addListener(LinkDownloader.this);
                mRolloverResourceGroup = multiLoader.downloadGroupPersistently(data.mLinkResourceList,issueId,null);
            }
            else
            {
                removeRolloverLinksAndTestCompletion();
            }
        }
    }

    /**
     * Input and result of slideshow parsing: each link with its XML, and the deduplicated
     * resources to download.
     */
    private class SlideshowLinkParseTaskData
    {
        private ArrayList<String>                mPageSlideshowResources;
        private boolean                          mIsPageSlideshowResourceLoad;
        private Map<CarouselLink, String> mSource;

        public SlideshowLinkParseTaskData(Map<CarouselLink, String> slideXMLs)
        {
            mSource = slideXMLs;
        }
    }

    /**
     * Slideshow variant of the HTML intermediate: one link per URL, plus the XML collected for
     * each link.
     */
    private class SlideshowLinkParseIntermediate
    {
        private Map<String, CarouselLink>     mMapUrlToLink = new HashMap<String, CarouselLink>();
        private Map<CarouselLink, String>    mMapLinkToXMLString = new HashMap<CarouselLink, String>();
    }

    private class SlideshowLinkParseTask extends AsyncTask<SlideshowLinkParseTaskData, Void, SlideshowLinkParseTaskData>
    {

        @Override
        public SlideshowLinkParseTaskData doInBackground(SlideshowLinkParseTaskData... params)
        {
            SlideshowLinkParseTaskData data = params[0];
            Set<CarouselLink> sourceSet = data.mSource.keySet();
            Iterator<CarouselLink> sourceIt = sourceSet.iterator();

            CarouselLink nextLink;
            String xmlString;

            SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

            while ( sourceIt.hasNext() && !isCancelled() )
            {
                nextLink = sourceIt.next();
                xmlString = data.mSource.get(nextLink);

                SlideshowLinkHandler nextLinkHandler = new SlideshowLinkHandler(issueId,
                                                                       pageId,
                                                                       nextLink,
                                                                       db);

                try
                {
                    // As for HTML links, a parse failure removes only that slideshow link from the
                    // delivered list.
                    Xml.parse(xmlString, nextLinkHandler);
                }
                catch ( SAXException e )
                {
                    // ignore failed pages
                    mAllLinks.remove(nextLink);
                    continue;
                }

                List<String> linkResourceList = nextLinkHandler.getSlideshowResourceUrls();

                if (linkResourceList != null &&
                    linkResourceList.size() > 0 &&
                    callResourceCheck(pageId, nextLink, linkResourceList) )
                {
                    data.mIsPageSlideshowResourceLoad = true;

                    if ( data.mPageSlideshowResources == null )
                    {
                        data.mPageSlideshowResources = new ArrayList<String>();
                    }

                    Iterator<String> linkResourceIt = linkResourceList.iterator();
                    while ( linkResourceIt.hasNext() )
                    {
                        String linkResource = linkResourceIt.next();

                        // A resource shared by several slides or links is listed once, keeping
                        // mSlideShowResourceCount equal to the number of downloads.
                        if ( !data.mPageSlideshowResources.contains(linkResource) )
                        {
                            data.mPageSlideshowResources.add(linkResource);
                        }
                    }
                }
            }

            return data;
        }

        @Override
        public void onPostExecute(SlideshowLinkParseTaskData data)
        {
            // With resources to fetch, the batch ends when all downloads have reported; otherwise
            // it ends now.
            if ( data.mIsPageSlideshowResourceLoad &&
                 data.mPageSlideshowResources != null &&
                 data.mPageSlideshowResources.size() > 0 )
            {
                mSlideShowResourceCount=data.mPageSlideshowResources.size();
                multiLoader.addListener(LinkDownloader.this);
                mSlideShowResourceGroup = multiLoader.downloadGroupPersistently(data.mPageSlideshowResources, issueId, null);
            }
            else
            {
                removeSlideshowLinksAndTestCompletion();
            }
        }
    }
}
