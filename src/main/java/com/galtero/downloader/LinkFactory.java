package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns the page-links answer (PAGE_URL?id=&lt;pageId&gt;&amp;id_issue=-&lt;issueId&gt;) into typed
 * Link objects and stores them (tables links and linksize) in the caller's transaction.
 * LinkDB is its database-to-object counterpart.
 * <p>
 * Format: the root element is <code>&lt;links&gt;</code>; every link is an empty
 * <code>&lt;link/&gt;</code> child whose attributes are named after the columns of the links table:
 * <pre>
 * &lt;links&gt;
 *   &lt;link link_id="1" type="1" x1="100" y1="200" x2="300" y2="260" url="http://publisher.example/" color="255" alpha="0.5"/&gt;
 *   &lt;link link_id="2" type="4" x1="10" y1="10" x2="60" y2="40" url="5"/&gt;
 * &lt;/links&gt;
 * </pre>
 * A page without links is <code>&lt;links/&gt;</code>.
 * <ul>
 * <li>Required: <code>link_id</code> (int, unique within the page), <code>type</code> (int: 1 web,
 * 2 MP4 video, 3 e-mail, 4 go-to-page, 5 audio, 6 article, 7 SWF, 10 BRC, 11 callback, 12 rollover,
 * 17 slideshow, 19 HTML overlay / panel animation; links of other types are skipped).</li>
 * <li>Float, default 0: <code>x1 y1 x2 y2</code> (page coordinates; x2 = y2 = 0 is the whole page),
 * <code>alpha</code>.</li>
 * <li>Int: <code>color</code> (decimal RGB, default 0), <code>advertiser_id</code>,
 * <code>article_id</code>, <code>rollover_id</code> (default -1).</li>
 * <li>Flags, "1"/"true" or "0"/"false", default 0: <code>popup autostart closeOnFlip keeporiginalsize</code>.</li>
 * <li>Text, empty = absent: <code>url report_url mp4_url jpeg_url description name non_ad_name advertiser
 * advertiser_name popup_size target preview vars callbackTopMessage callbackExtraField1
 * callbackExtraField2</code>.</li>
 * </ul>
 * As in LinkDB: the link URL is <code>report_url</code> (spaces removed) when present, else
 * <code>url</code>, except for types 2, 5 and 7, which use their media URL (type 2:
 * <code>mp4_url</code>, or <code>url</code> when that is absent). <code>jpeg_url</code> is the icon
 * of types 1, 2 and 5; the link name is <code>non_ad_name</code>. The slideshow links (17) are also
 * handed to LinkDB until their slideshow XML has been stored.
 */
public class LinkFactory {

	private static final String LOG_TAG = "LinkFactory";

	private static final String ELEMENT_ROOT = "links";
	private static final String ELEMENT_LINK = "link";

	/**
	 * Parses the links XML of a page and stores the links in db.
	 *
	 * @return the links of the page
	 */
	public static List<Link> parse(Context ctx, int issueId, int pageId, InputStream is, SQLiteDatabase db)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// With namespaces on, localName is filled; the handler falls back to qName when it is
		// empty.
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		try {
			// External entities are switched off when the parser supports it; otherwise parsing
			// goes ahead with its defaults.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException featureEx) {
			// parser does not support switching these features
		}
		LinksXMLHandler h = new LinksXMLHandler(issueId, pageId);
		xr.setContentHandler(h);
		// The whole document is parsed before the database is touched, so malformed XML leaves the
		// stored links of the page as they were.
		xr.parse(new InputSource(is));

		List<Link> links = h.getLinks();
		List<ContentValues> rows = h.getRows();

		// replace the stored links of the page
		String where = "iid=" + issueId + " AND pageid=" + pageId;
		// The old rows are deleted before inserting; insertOrThrow makes a failed insert end
		// parse() with an exception instead of being skipped.
		db.delete("links", where, null);
		db.delete("linksize", where, null);
		for (ContentValues cv : rows) {
			db.insertOrThrow("links", null, cv);
		}
		ContentValues size = new ContentValues();
		size.put("iid", issueId);
		size.put("pageid", pageId);
		// Counts only the links of known types; skipped types have no row.
		size.put("linksize", rows.size());
		db.insertOrThrow("linksize", null, size);

		// Runs after the rows are written; the cast holds because type 17 always builds a
		// CarouselLink.
		for (Link link : links) {
			if (link.getType() == 17) {
				LinkDB.setSlideshowLinkFromFactory((CarouselLink) link);
			}
		}
		return links;
	}

	/**
	 * Builds the Link of one link element and fills cv with its links row.
	 *
	 * @return the link, or null when its type is not one the app knows
	 */
	private static Link createLink(int issueId, int pageId, Attributes a, ContentValues cv) throws SAXException {
		// MIN_VALUE marks an absent attribute, so an explicit value of MIN_VALUE is rejected as
		// well.
		int linkId = intValue(a, "link_id", Integer.MIN_VALUE);
		int type = intValue(a, "type", Integer.MIN_VALUE);
		if (linkId == Integer.MIN_VALUE || type == Integer.MIN_VALUE) {
			throw new SAXException("link without link_id or type");
		}

		String url = text(a, "url");
		String reportUrl = text(a, "report_url");
		String mp4Url = text(a, "mp4_url");
		String iconUrl = text(a, "jpeg_url");
		String nonAdName = text(a, "non_ad_name");
		String description = text(a, "description");
		String advertiser = text(a, "advertiser");
		float x1 = floatValue(a, "x1", 0f);
		float y1 = floatValue(a, "y1", 0f);
		float x2 = floatValue(a, "x2", 0f);
		float y2 = floatValue(a, "y2", 0f);
		float alpha = floatValue(a, "alpha", 0f);
		int color = intValue(a, "color", 0);
		int advertiserId = intValue(a, "advertiser_id", -1);
		int articleId = intValue(a, "article_id", -1);
		int rolloverId = intValue(a, "rollover_id", -1);
		boolean popup = flag(a, "popup");
		boolean autostart = flag(a, "autostart");
		boolean keepOriginalSize = flag(a, "keeporiginalsize");

		Link link;
		switch (type) {
		case 1:
			RegularLink webLink = new RegularLink(issueId, pageId);
			webLink.setTarget(text(a, "target"));
			webLink.setSmallIconUrl(iconUrl);
			link = webLink;
			break;

		case 2:
			// The fallback also goes into the stored mp4_url column.
			if (mp4Url == null) {
				mp4Url = url;
			}
			VideoMP4Link videoLink = new VideoMP4Link(issueId, pageId);
			videoLink.setUrl(mp4Url);
			videoLink.setSmallIconUrl(iconUrl);
			videoLink.setAutoPlay(autostart);
			videoLink.setPopup(popup);
			link = videoLink;
			break;

		case 3:
			link = new EmailLink(issueId, pageId);
			break;

		case 4:
			link = new PageLink(issueId, pageId);
			break;

		case 5:
			AudioLink audioLink = new AudioLink(issueId, pageId);
			audioLink.setUrl(url);
			audioLink.setSmallIconUrl(iconUrl);
			link = audioLink;
			break;

		case 6:
			ArticleLink articleLink = new ArticleLink(issueId, pageId);
			articleLink.setArticleId(articleId);
			// a stored article is attached now; LinkDownloader loads the others
			Content content = ContentsDownloader.loadContent(issueId, articleId);
			if (content != null) {
				articleLink.setContent(content);
			}
			link = articleLink;
			break;

		case 7:
			SWFLink swfLink = new SWFLink(issueId, pageId);
			swfLink.setUrl(url);
			swfLink.setKeepOriginalSize(keepOriginalSize);
			link = swfLink;
			break;

		case 10:
			BRCLink brcLink = new BRCLink(issueId, pageId);
			brcLink.setTopMessage(text(a, "callbackTopMessage"));
			brcLink.setExtraField1(text(a, "callbackExtraField1"));
			brcLink.setExtraField2(text(a, "callbackExtraField2"));
			link = brcLink;
			break;

		case 11:
			CallbackLink cbkLink = new CallbackLink(issueId, pageId);
			cbkLink.setTopMessage(text(a, "callbackTopMessage"));
			cbkLink.setExtraField1(text(a, "callbackExtraField1"));
			cbkLink.setExtraField2(text(a, "callbackExtraField2"));
			link = cbkLink;
			break;

		case 12:
			RolloverLink rolLink = new RolloverLink(issueId, pageId);
			rolLink.setPageId(pageId);
			link = rolLink;
			break;

		case 17:
			link = new CarouselLink(issueId, pageId);
			break;

		case 19:
			HTMLLink htmlLink = new HTMLLink(issueId, pageId);
			htmlLink.setUrl(url);
			link = htmlLink;
			break;

		default:
			Log.w(LOG_TAG, "Link " + linkId + " of page " + pageId + " has unknown type " + type + ", skipped");
			return null;
		}

		link.setAdvertiserId(advertiserId);
		link.setRolloverId(rolloverId);
		link.setId(linkId);
		link.setName(nonAdName);
		link.setX1(x1);
		link.setY1(y1);
		link.setX2(x2);
		link.setY2(y2);
		link.setDescription(description);
		// the column is REAL, LinkDB reads it back as an int
		link.setAlpha((int) alpha);
		link.setColor(color);
		link.setAdvertiserOmnitureString(advertiser);
		// Only video and slideshow links take the popup flag; for the other types it is just
		// stored in the row.
		if (type == 2 || type == 17) {
			link.setPopup(popup);
		}
		// Video, audio and SWF keep the media URL set above. For the others, report_url "a b.html"
		// becomes "ab.html".
		if (type != 2 && type != 5 && type != 7) {
			link.setUrl(reportUrl != null ? removeSpaces(reportUrl) : url);
		}

		cv.put("iid", issueId);
		cv.put("pageid", pageId);
		cv.put("link_id", linkId);
		cv.put("type", type);
		cv.put("x1", x1);
		cv.put("y1", y1);
		cv.put("x2", x2);
		cv.put("y2", y2);
		cv.put("alpha", alpha);
		cv.put("color", color);
		cv.put("advertiser_id", advertiserId);
		cv.put("article_id", articleId);
		cv.put("rollover_id", rolloverId);
		cv.put("popup", popup ? 1 : 0);
		cv.put("autostart", autostart ? 1 : 0);
		cv.put("closeOnFlip", flag(a, "closeOnFlip") ? 1 : 0);
		cv.put("keeporiginalsize", keepOriginalSize ? 1 : 0);
		cv.put("url", url);
		cv.put("report_url", reportUrl);
		cv.put("mp4_url", mp4Url);
		cv.put("jpeg_url", iconUrl);
		cv.put("description", description);
		cv.put("name", text(a, "name"));
		cv.put("non_ad_name", nonAdName);
		cv.put("advertiser", advertiser);
		cv.put("advertiser_name", text(a, "advertiser_name"));
		cv.put("popup_size", text(a, "popup_size"));
		cv.put("target", text(a, "target"));
		cv.put("preview", text(a, "preview"));
		cv.put("vars", text(a, "vars"));
		cv.put("callbackTopMessage", text(a, "callbackTopMessage"));
		cv.put("callbackExtraField1", text(a, "callbackExtraField1"));
		cv.put("callbackExtraField2", text(a, "callbackExtraField2"));
		return link;
	}

	/** Value of the attribute, null when it is absent or empty. */
	private static String text(Attributes a, String name) {
		String v = a.getValue(name);
		if (v == null) {
			return null;
		}
		// Surrounding whitespace is ignored, so a blank attribute counts as absent.
		v = v.trim();
		return (v.length() == 0) ? null : v;
	}

	private static int intValue(Attributes a, String name, int def) throws SAXException {
		String v = text(a, name);
		if (v == null) {
			return def;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			// One malformed number rejects the whole page, not just the link.
			throw new SAXException("bad " + name + " '" + v + "'");
		}
	}

	private static float floatValue(Attributes a, String name, float def) throws SAXException {
		String v = text(a, name);
		if (v == null) {
			return def;
		}
		try {
			return Float.parseFloat(v);
		} catch (NumberFormatException e) {
			throw new SAXException("bad " + name + " '" + v + "'");
		}
	}

	private static boolean flag(Attributes a, String name) throws SAXException {
		String v = text(a, name);
		// "true"/"false" in any case; otherwise a number, nonzero meaning set. "2" is true, and
		// "yes" throws a SAXException.
		if (v == null || v.equalsIgnoreCase("false")) {
			return false;
		}
		if (v.equalsIgnoreCase("true")) {
			return true;
		}
		return intValue(a, name, 0) != 0;
	}

	private static String removeSpaces(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != ' ') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Collects the links and their rows; the root element must be links. */
	private static class LinksXMLHandler extends DefaultHandler {
		private final int mIssueId;
		private final int mPageId;
		private final List<Link> mLinks = new ArrayList<Link>();
		private final List<ContentValues> mRows = new ArrayList<ContentValues>();
		private final HashSet<Integer> mIds = new HashSet<Integer>();
		private int mDepth = 0;
		private boolean mRootSeen = false;

		LinksXMLHandler(int issueId, int pageId) {
			mIssueId = issueId;
			mPageId = pageId;
		}

		List<Link> getLinks() {
			return mLinks;
		}

		List<ContentValues> getRows() {
			return mRows;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			String name = (localName != null && localName.length() > 0) ? localName : qName;
			// Depth 0 is the document element. Below it, any link element is read, nested ones
			// included; other elements are ignored.
			if (mDepth == 0) {
				if (!ELEMENT_ROOT.equals(name)) {
					throw new SAXException("unexpected root element " + name);
				}
				mRootSeen = true;
			} else if (ELEMENT_LINK.equals(name)) {
				ContentValues cv = new ContentValues();
				Link link = createLink(mIssueId, mPageId, attributes, cv);
				if (link != null) {
					// A link_id may occur only once per page; duplicates among skipped unknown
					// types are not checked.
					if (!mIds.add(link.getId())) {
						throw new SAXException("duplicate link_id " + link.getId());
					}
					mLinks.add(link);
					mRows.add(cv);
				}
			}
			mDepth++;
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			mDepth--;
		}

		@Override
		public void endDocument() throws SAXException {
			// Fails the parse when no links element was seen, so nothing is stored for the page.
			if (!mRootSeen) {
				throw new SAXException("no links element");
			}
		}
	}
}
