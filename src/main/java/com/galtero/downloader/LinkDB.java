/*
 * Caches each page's hotspot links in SQLite and rebuilds them as typed Link objects. Each page
 * has a row in the linksize table holding its expected link count, next to its rows in the links
 * table. clearAllLinks and removeFailedLink keep that count in step with the rows, and checkLinkDB
 * refuses to return a list when the two disagree. checkLinkDB reads the contents database, plus
 * the HTML description and rollover databases for some link types, and returns null when the page
 * is uncached or inconsistent, a slide is unusable, or SQLite throws. Slideshow links with no
 * slide rows can be registered beforehand through setSlideshowLinkFromFactory, whose static map is
 * shared by all calls.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.AuxDB;
import com.galtero.db.DBHelper;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.BRCLink;
import com.galtero.structure.links.CallbackLink;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.structure.links.VideoMP4Link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LinkDB {
    
    private static final String TAG = "LinkDB";
    private static final boolean DEBUGOUTPUT = false;
    
    /**
     * Slideshow links registered through setSlideshowLinkFromFactory, keyed by link id.
     * checkLinkDB falls back to this map for a slideshow link that has no slide_show_table row.
     * Being static, it is shared by every caller. checkLinkDB sets it to null whenever it finds
     * slideshow rows in the database, so registrations made before that are lost until the next
     * call recreates the map.
     */
    private static HashMap<Integer, CarouselLink> carouselLinksFromFactory;
    
    /**
     * Resets a page to "cached with zero links": deletes its links rows and replaces its linksize
     * row with one holding 0. A later checkLinkDB for the page then returns an empty list instead
     * of null. Both changes run in one transaction, so no reader sees the links gone while the old
     * count is still stored.
     */
    public static void clearAllLinks(int issueid, int pageid) {
        
        SQLiteDatabase contentsDB = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
        ContentValues cv = new ContentValues();
        
        contentsDB.beginTransaction();
        contentsDB.delete(
                "links",
                new StringBuilder()
                .append("iid=")
                .append(issueid)
                .append(" AND pageid=")
                .append(pageid)
                .toString(),
                null
                );
        
        // These values are inserted only after the old linksize row for this issue and page is
        // deleted below, so the pair ends up with a single row holding 0.
        cv.put("linksize", 0);
        cv.put("iid", issueid);
        cv.put("pageid", pageid);
        contentsDB.delete("linksize",
                new StringBuilder()
                .append("iid=")
                .append(issueid)
                .append(" AND pageid=")
                .append(pageid)
                .toString(),
                null
                );
        // Delete-then-insert rather than update, so the row is written even when the page never
        // had a linksize row before.
        contentsDB.insert("linksize", null, cv);
        contentsDB.setTransactionSuccessful();
        contentsDB.endTransaction();
    }
    
    /**
     * Drops one link, identified by issue, page and link id, and rewrites the page's stored count
     * to the number of links rows left. This keeps the count check in checkLinkDB satisfied, so
     * the remaining links still load. Example: with a stored count of 5, removing one link stores
     * 4, and checkLinkDB then expects exactly 4 rows. Runs in one transaction.
     */
    public static void removeFailedLink(int issueid, int pageId, int linkId) {
        SQLiteDatabase contentsDB = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
        ContentValues cv = new ContentValues();
        Cursor linkListSizeCursor;
        int linkListSize;

        contentsDB.beginTransaction();
        contentsDB.delete(
                "links",
                new StringBuilder()
                    .append("iid=")
                    .append(issueid)
                    .append(" AND pageid=")
                    .append(pageId)
                    .append(" AND link_id=")
                    .append(linkId)
                    .toString(),
                null
                );
        // The recount runs inside the same transaction, so it already sees the delete above; its
        // filter is pageid alone. count() always yields exactly one row, so column 0 after
        // moveToFirst holds the count, which is 0 when no rows are left.
        linkListSizeCursor = contentsDB.query(
                "links", 
                new String[] { "count()"  }, 
                new StringBuilder()
                .append("pageid=")
                .append(pageId)
                .toString(), 
                null, null, null, null
                );
        linkListSizeCursor.moveToFirst();
        linkListSize = linkListSizeCursor.getInt(0);
        linkListSizeCursor.close();
        cv.put("linksize", linkListSize);
        // This is an update rather than an insert, so nothing is written when the page has no
        // linksize row for this issue.
        contentsDB.update(
                "linksize",
                cv,
                new StringBuilder()
                    .append("iid=")
                    .append(issueid)
                    .append(" AND pageid=")
                    .append(pageId)
                    .toString(),
                    null
                    );
                    
        contentsDB.setTransactionSuccessful();
        contentsDB.endTransaction();
    }
    
    /**
     * Rebuilds the cached links of one page from the links table, dispatching on the type column
     * to build each subclass. Returns null when the page has no linksize row, the number of links
     * rows differs from the stored count, any slideshow slide has an unusable URL, or a
     * SQLiteException occurs. Returns an empty list when the stored count is 0. Rows of an
     * unhandled type, article links whose content fails to load and slideshow links with neither
     * rows nor a registered link are skipped without failing the page.
     */
    public static List<Link> checkLinkDB(int pageId) {
        
        // Each cursor has a flag that is true only while it is open. The finally block uses the
        // flags to close exactly the cursors left open by an exception, an early return or a break
        // out of the loops.
        Cursor linkListSizeCursor = null;
        boolean linkListSizeCursorOpened = false;
        Cursor wishListCheckCursor = null;
        boolean wishListCheckCursorOpened = false;
        Cursor carouselCursor = null;
        boolean carouselCursorOpened = false;
        Cursor slideshowURLCursor = null;
        boolean slideshowURLCursorOpened = false;
        Cursor htmlCursor = null;
        boolean htmlCursorOpened = false;
        
        int linkListSize;
        List<Link> retList = null;
        
        SQLiteDatabase contentsDB = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        
        // Prefix for relative slide image paths, computed once per call.
        String publicationURLPath = Config.generateAbsServerURL("");
        try {
            
            linkListSizeCursor = contentsDB.query(
                    "linksize", // getLinkSize
                    new String[] { "linksize" },
                    "pageid=" + pageId, 
                    null, null, null, null
                    );
            linkListSizeCursorOpened = true;
            // At this point the count is the number of linksize rows, not links. Zero rows means
            // the page was never cached, which ends in the null return of the outer else.
            linkListSize = linkListSizeCursor.getCount();
            linkListSizeCursor.moveToFirst();
            if (linkListSize > 0) {
                // The stored link count replaces the row count, and the cursor is closed before it
                // is reused for the links query.
                linkListSize = linkListSizeCursor.getInt(0);
                linkListSizeCursor.close();
                linkListSizeCursorOpened = false; // closed
                if (linkListSize > 0) {
                    
                    retList = new ArrayList<Link>(linkListSize);
                    // The getters below read columns by position in this projection. The two
                    // unnumbered entries are keeporiginalsize at 30 and non_ad_name at 31.
                    // Inserting or reordering a column shifts every index after it.
                    linkListSizeCursor = contentsDB.query( //getCachedLinks
                            "links", 
                            new String[] { "iid", // 0
                                    "report_url", // 1
                                    "url", //2
                                    "article_id", //3
                                    "link_id", // 4
                                    "advertiser_name", // 5
                                    "advertiser_id", // 6
                                    "popup_size", //7
                                    "popup", //8
                                    "mp4_url", // 9
                                    "preview", // 10
                                    "name", // 11
                                    "autostart", // 12
                                    "closeOnFlip", // 13
                                    "vars", // 14
                                    "callbackTopMessage", // 15
                                    "callbackExtraField1", // 16
                                    "callbackExtraField2", // 17
                                    "target",  // 18
                                    "x1", // 19
                                    "y1", // 20
                                    "x2", // 21
                                    "y2", // 22
                                    "jpeg_url", // 23
                                    "alpha", // 24
                                    "color", // 25
                                    "type", // 26
                                    "rollover_id", // 27
                                    "description",  // 28
                                    "advertiser", // 29
                                    "keeporiginalsize",
                                    "non_ad_name"
                            },
                            "pageid=" + pageId, null,
                            null,
                            null,
                            null
                            );
                    linkListSizeCursorOpened = true;
                    
                    linkListSizeCursor.moveToFirst();
                    
                    // Guards against a partly written cache. Example: if linksize says 5 but only
                    // 4 links rows exist, the whole page is reported as null rather than returned
                    // with a missing link.
                    if (linkListSizeCursor.getCount() == linkListSize) {
                        
                        int linkId = linkListSizeCursor.getInt(4);
                        int tempIssueId;
                        int linkType;
                        // Set when a slideshow slide is rejected. It stops the row loop, and
                        // afterwards it turns the result into null.
                        Boolean fail = false;
                        Link link = null;
                        
                        do {
                            link = null;
                            
                            // linkId is read again for every row because the slideshow queries
                            // below filter on it.
                            tempIssueId = linkListSizeCursor.getInt(0);
                            linkType = linkListSizeCursor.getInt(26);
                            linkId = linkListSizeCursor.getInt(4);
                            
                            // Type codes 1 to 7, 10 to 12, 17 and 19 build links. Any other value
                            // leaves link null, and the row is skipped.
                            switch (linkType) {
                            case 1:
                                RegularLink webLink = new RegularLink(tempIssueId, pageId);
                                webLink.setTarget(linkListSizeCursor.getString(18));
                                webLink.setSmallIconUrl(linkListSizeCursor.getString(23));
                                link = webLink;
                                break;
                                
                            case 2:
                                VideoMP4Link videoLink = new VideoMP4Link(tempIssueId, pageId);
                                videoLink.setUrl(linkListSizeCursor.getString(9));
                                videoLink.setSmallIconUrl(linkListSizeCursor.getString(23));
                                // Non-zero integer columns map to true.
                                videoLink.setAutoPlay(linkListSizeCursor.getInt(12) != 0);
                                videoLink.setPopup(linkListSizeCursor.getInt(8) != 0);
                                link = videoLink;
                                break;
                                
                            case 3:
                                
                                link = new EmailLink(tempIssueId, pageId);
                                break;
                                
                            case 4:
                                link = new PageLink(tempIssueId, pageId);
                                break;
                                
                            case 5:
                                AudioLink audioLink = new AudioLink(tempIssueId, pageId);
                                audioLink.setUrl(linkListSizeCursor.getString(2));
                                audioLink.setSmallIconUrl(linkListSizeCursor.getString(23));
                                link = audioLink;
                                break;
                                
                            case 6:
                                ArticleLink articleLink = new ArticleLink(tempIssueId, pageId);
                                articleLink.setArticleId(linkListSizeCursor.getInt(3));
                                
                                // When the content cannot be loaded, link stays null and only this
                                // row is dropped; the page itself is still returned.
                                Content content = ContentsDownloader.loadContent(tempIssueId, articleLink.getArticleId());
                                
                                if (content != null) {
                                    articleLink.setContent(content);
                                    link = articleLink;
                                }
                                break;
                                
                            case 7:
                                SWFLink swfLink = new SWFLink(tempIssueId, pageId);
                                
                                swfLink.setUrl(linkListSizeCursor.getString(2));
                                // Reads column 30, keeporiginalsize; any positive value enables
                                // it.
                                swfLink.setKeepOriginalSize(linkListSizeCursor.getInt(30) > 0 ? true : false);
                                link = swfLink;
                                break;
                                
                            case 10:
                                BRCLink brcLink = new BRCLink(tempIssueId, pageId);
                                brcLink.setTopMessage(linkListSizeCursor.getString(15));
                                brcLink.setExtraField1(linkListSizeCursor.getString(16));
                                brcLink.setExtraField2(linkListSizeCursor.getString(17));
                                link = brcLink;
                                break;
                                
                            case 11:
                                CallbackLink cbkLink = new CallbackLink(tempIssueId, pageId);
                                cbkLink.setTopMessage(linkListSizeCursor.getString(15));
                                cbkLink.setExtraField1(linkListSizeCursor.getString(16));
                                cbkLink.setExtraField2(linkListSizeCursor.getString(17));
                                link = cbkLink;
                                break;
                                
                            case 12:
                                RolloverLink rolLink = new RolloverLink(tempIssueId, pageId);
                                rolLink.setPageId(pageId);
                                link = rolLink;
                                break;
                                
                            case 17: // slideshow
                                CarouselLink carousel = new CarouselLink(tempIssueId, pageId);
                                
                                // Slideshow settings are keyed by page and link id. If several
                                // rows match, each one overwrites the carousel's settings, so the
                                // last row's values are the ones kept.
                                carouselCursor = contentsDB.query( //getSlideshow
                                        "slide_show_table", 
                                        new String[] { 
                                                "slideshow_iid", // 0
                                                "slideshow_autoslide", //1
                                                "slideshow_delay", //2
                                                "slideshow_fullscreenicon", // 3
                                                "slideshow_jpegheight", // 4
                                                "slideshow_jpegwidth", // 5
                                                "slideshow_lpo", // 6
                                                "slideshow_lefticon", // 7
                                                "slideshow_lid", // 8
                                                "slideshow_righticon"  // 9
                                        },// TODO: look into "*"
                                        "slideshow_pid="+pageId+" and slideshow_lid="+linkId, 
                                        null,
                                        null,
                                        null,
                                        null
                                        );
                                carouselCursorOpened = true;
                                // With database rows, a fresh carousel is built and the factory
                                // map is discarded. Without rows, the carousel registered under
                                // this link id is used instead. If there is none, or the map is
                                // null, link stays null and the row is skipped.
                                if (carouselCursor.moveToFirst()) {
                                    if (carouselLinksFromFactory != null) {
                                        carouselLinksFromFactory.clear();
                                        carouselLinksFromFactory = null;
                                    }
                                    do {
                                        // autoslide is stored as text, and only the exact value
                                        // "true" enables it.
                                        carousel.setAutoSlide(carouselCursor.getString(1).equals("true"));
                                        carousel.setDelay(carouselCursor.getInt(2));
                                        carousel.setFullScreenIcon(carouselCursor.getString(3));
                                        carousel.setJpgHeight(carouselCursor.getInt(4));
                                        carousel.setJpgWidth(carouselCursor.getInt(5));
                                        carousel.setLastPageOption(carouselCursor.getString(6));
                                        carousel.setLeftIcon(carouselCursor.getString(7));
                                        carousel.setRightIcon(carouselCursor.getString(9));
                                        // Slides are selected by link id alone, without the page
                                        // id.
                                        slideshowURLCursor = contentsDB.query( //getSlides
                                                "slide_table", 
                                                new String[] { 
                                                        "slide_source", // 0 
                                                        "slide_text", // 1
                                                        "slide_url", // 2
                                                        "slide_lid", // 3
                                                        "slide_sid", // 4
                                                        "slide_report_url" // 5
                                                }, // TODO: look into "*"
                                                "slide_lid="+linkId, 
                                                null, 
                                                null,
                                                null,
                                                null
                                                );
                                        slideshowURLCursorOpened = true;
                                        if (slideshowURLCursor.moveToFirst()) {

                                            do {
                                                CarouselLink.Slide slide = new CarouselLink.Slide();
                                                String slideImage = slideshowURLCursor.getString(0); // source
                                                // Absolute http or https sources are kept as they
                                                // are. Example: "/img/a.jpg" and "img/a.jpg" both
                                                // become the prefix followed by "img/a.jpg", because
                                                // the leading slash is stripped before the prefix is
                                                // added.
                                                if (slideImage.startsWith("http://") || slideImage.startsWith("https://")) {
                                                    //already full URL
                                                } else {
                                                    if(slideImage.startsWith("/")){
                                                        slideImage = publicationURLPath + slideImage.substring(1);
                                                    }else
                                                        slideImage = publicationURLPath + slideImage;
                                                }
                                                slide.setSlideImage(slideImage); // source
                                                slide.setSlideText(slideshowURLCursor.getString(1)); // text
                                                slide.setSlideUrl(slideshowURLCursor.getString(2)); // url
                                                slide.setSlideId(slideshowURLCursor.getInt(4)); // sid
                                                slide.setReportUrl(slideshowURLCursor.getString(5));
                                                
                                                String sUrl = slide.getSlideUrl();
                                                String sReportUrl = slide.getReportUrl();
                                                
                                                // A slide is accepted in three cases: its url is
                                                // absolute http or https; its report url is
                                                // non-empty; or both url and report url are null or
                                                // empty, which gives a slide with no link. Example:
                                                // url "page3" with an empty report url is rejected,
                                                // while url "page3" with report url "r" is accepted.
                                                if ((sUrl != null && (sUrl.startsWith("http://") || sUrl.startsWith("https://"))) || 
                                                    (sReportUrl != null && sReportUrl.equals("") == false) ||
                                                    ((sUrl == null || sUrl.equals("")) && (sReportUrl == null || sReportUrl.equals("")))) {
                                                    
                                                    //here we prevent broken SlideshowURLs... we check the existings one
                                                    carousel.addSlide(slide);

                                                } else {
                                                    // a slide with an unusable URL invalidates the whole page
                                                    fail = true;
                                                    // This break leaves only the slide loop. fail is
                                                    // checked again after the slide cursor is closed,
                                                    // which ends the settings loop and then the switch.
                                                    break;
                                                }
                                            } while (slideshowURLCursor.moveToNext());
                                        }
                                        slideshowURLCursor.close();
                                        slideshowURLCursorOpened = false;
                                        slideshowURLCursor = null;
                                        if (fail)
                                            break;
                                    } while (carouselCursor.moveToNext());
                                    // Leaves the switch before the carousel cursor is closed
                                    // below. That cursor is then closed by the finally block,
                                    // because its flag is still true.
                                    if (fail)
                                        break;
                                    
                                    link = carousel;
                                
                                } else {
                                    if (carouselLinksFromFactory != null) {
                                        link = carouselLinksFromFactory.get(linkListSizeCursor.getInt(4));
                                    }
                                }
                                carouselCursor.close();
                                carouselCursorOpened = false;
                                carouselCursor = null;
                                break;
                                
                            case 19:
                                HTMLLink htmlLink = new HTMLLink(tempIssueId, pageId);
                                htmlLink.setUrl(linkListSizeCursor.getString(2));
                                
                                // Whether the link is a panel animation is judged on the url
                                // column (2) set just above. Only other HTML links get their
                                // description looked up, in a database separate from contentsDB.
                                if (!htmlLink.isPanelAnimationLink()) {
                                    ArrayList<String> list = new ArrayList<String>();
                                    SQLiteDatabase htmlDescDB = GalteRoApplication.getInstance().getDatabaseHelper().getHTMLDescriptionDB();
                                    htmlCursor = htmlDescDB.query( //getHTMLDescriptionURL
                                            "htmldescroot", 
                                            new String[] { "htmlurl", "htmlrev" }, // TODO: look into "*"
                                            "issueid="+tempIssueId+
                                            " AND pageid="+pageId+
                                            " AND linkid="+linkListSizeCursor.getInt(4), 
                                            null, 
                                            null,
                                            null,
                                            null
                                            );
                                    htmlCursorOpened = true;
                                    // The result of moveToFirst is not checked. The getCount test
                                    // guards the read, so when no row matches, the HTML url and
                                    // revision are left unset.
                                    htmlCursor.moveToFirst();
                                    
                                    if (htmlCursor.getCount() > 0) {
                                        htmlLink.setHTMLUrl(htmlCursor.getString(0));
                                        htmlLink.setRevision(htmlCursor.getInt(1));
                                    }
                                    htmlCursor.close();
                                    htmlCursorOpened = false;
                                    htmlCursor = null;
                                    
                                    htmlCursor = htmlDescDB.query( //getHTMLDescriptionSubFileURL
                                            "htmldescresources", 
                                            new String[] { "resourceurl" }, // TODO: look into "*"
                                            "issueid="+tempIssueId+
                                            " AND pageid="+pageId+
                                            " AND linkid="+linkListSizeCursor.getInt(4),
                                            null, 
                                            null, 
                                            null, 
                                            null
                                            );
                                    htmlCursorOpened = true;
                                    htmlCursor.moveToFirst();
                                    
                                    // Cleared first, so a link with no resource rows carries null
                                    // rather than an empty array.
                                    htmlLink.setResourceUrls(null);
                                    
                                    if (htmlCursor.getCount() > 0) {
                                        do {
                                            list.add(htmlCursor.getString(0));
                                        } while (htmlCursor.moveToNext());
                                        
                                        // Copies the collected resource URLs into an array sized
                                        // to the list.
                                        String[] htmlResourceUrlsArray = new String[list.size()];
                                        list.toArray(htmlResourceUrlsArray);
                                        htmlLink.setResourceUrls(htmlResourceUrlsArray);
                                    }
                                    
                                    htmlCursor.close();
                                    htmlCursorOpened = false;
                                    htmlCursor = null;
                                    
                                }
                                link = htmlLink;
                                break;
                            }
                            
                            // Fields shared by every link type, read from the same links row.
                            if (link != null) {
                                link.setAdvertiserId(linkListSizeCursor.getInt(6));
                                link.setRolloverId(linkListSizeCursor.getInt(27));
                                link.setId(linkListSizeCursor.getInt(4));
                                link.setName(linkListSizeCursor.getString(31)); // non_ad_name
                                link.setX1(linkListSizeCursor.getFloat(19));
                                link.setY1(linkListSizeCursor.getFloat(20));
                                link.setX2(linkListSizeCursor.getFloat(21));
                                link.setY2(linkListSizeCursor.getFloat(22));
                                link.setDescription(linkListSizeCursor.getString(28)); // description
                                link.setAlpha(linkListSizeCursor.getInt(24)); // alpha
                                link.setColor(linkListSizeCursor.getInt(25));
                                link.setAdvertiserOmnitureString(linkListSizeCursor.getString(29)); //advertiser
                                // The popup flag is set here for links reporting type 2 or 17; for
                                // the video type this repeats the value set in the switch.
                                if (link.getType()==2 || link.getType() == 17) {
                                    link.setPopup(linkListSizeCursor.getInt(8) != 0);
                                }
                                
                                // Audio, video and SWF links keep the URL set in the switch. For
                                // every other type, report_url (column 1) takes precedence, with
                                // url (column 2) as the fallback when it is null. For HTML links
                                // this replaces the url that the panel-animation check already
                                // used.
                                if (link != null && link.getType() != 5 && 
                                    link.getType() != 2
                                    && link.getType() != 7) {
                                    String linkUrl = null;
                                    linkUrl = linkListSizeCursor.getString(1);
                                    if (linkUrl != null) {
                                        StringBuilder strUrl = new StringBuilder(linkUrl);
                                        
                                        // strip all spaces from the report url
                                        for (int urlIdx = 0; urlIdx < strUrl.length(); ) {
                                            if (strUrl.charAt(urlIdx) == ' ') {
                                                strUrl.delete(urlIdx, urlIdx + 1);
                                            } else {
                                                ++urlIdx;
                                            }
                                        }
                                        linkUrl = strUrl.toString();
                                        link.setUrl(linkUrl);
                                    } else {
                                        link.setUrl(linkListSizeCursor.getString(2));
                                    }
                                }
                                
                                // Rollover links are first initialised from the rollover database,
                                // then checked against the wishlist table by issue, page and the
                                // link's rollover id. count() returns one row, so any value above
                                // 0 marks the link as added.
                                if (link instanceof RolloverLink) {
                                    
                                    DBHelper dbHelper = GalteRoApplication.getInstance().getDatabaseHelper();
                                    AuxDB.RolloverHelper rdbHelper = dbHelper.getRolloverHelper();
                                    SQLiteDatabase rolloverDB = dbHelper.getRolloverDB();
                                    rdbHelper.initializeRolloverLink(rolloverDB, (RolloverLink)link);
                                    
                                    wishListCheckCursor = contentsDB.query( // checkwishlist
                                                "wishlist", 
                                                new String[] {"count()"},
                                                "wiid="+tempIssueId+
                                                " AND wpid="+pageId+
                                                " AND wrolloverid="+((RolloverLink)link).getRolloverId(),
                                                null, 
                                                null, 
                                                null,
                                                null
                                                );
                                    wishListCheckCursorOpened = true;
                                    
                                    wishListCheckCursor.moveToFirst();
                                    ((RolloverLink)link).setAddedToWishlist(wishListCheckCursor.getInt(0) > 0);
                                    wishListCheckCursor.close();
                                    wishListCheckCursorOpened = false;
                                    wishListCheckCursor = null;
                                }
                                
                            }
                            // A null link adds nothing to the list. This covers an unhandled type,
                            // missing article content, a rejected slideshow, or a slideshow with
                            // neither rows nor a registered link.
                            if (link != null)
                                retList.add(link);
                        } while (fail == false && 
                                 linkListSizeCursor.moveToNext());
                        
                        // Any rejected slide discards the links already built, so a page is
                        // returned either whole or not at all.
                        if (fail) {
                            retList.clear();
                            retList = null;
                        }
                        
                    } else { // bad link table
                        // This early return still runs the finally block, which closes the links
                        // cursor.
                        return null;
                    }
                }
                else // no links
                    retList = new ArrayList<Link>();
            } else {
                return null;
            }
            
        } catch (SQLiteException e) {
            // SQLite errors give the same null result as an uncached page.
            retList = null;
        } finally {
            // Closes only the cursors whose flags show they are still open.
            if (htmlCursorOpened)
                htmlCursor.close();
            if (slideshowURLCursorOpened)
                slideshowURLCursor.close();
            if (carouselCursorOpened)
                carouselCursor.close();
            if (wishListCheckCursorOpened)
                wishListCheckCursor.close();
            if (linkListSizeCursorOpened)
                linkListSizeCursor.close();
        }
        
        return retList;
    }
    
    /**
     * Registers a carousel under its link id, creating the map on first use. A second registration
     * with the same id replaces the first. The map lives only until checkLinkDB next finds
     * slideshow rows in the database, which sets it to null.
     */
    public static void setSlideshowLinkFromFactory(CarouselLink link) {
        if (carouselLinksFromFactory == null)
            carouselLinksFromFactory = new HashMap<Integer, CarouselLink>();
        carouselLinksFromFactory.put(link.getId(), link);
    }
    
}
