/*
 * SAX handler for one link's HTML overlay description. The html element's trimmed text becomes the
 * link's HTML URL and a row in the html_link table of the given database. Each resource element
 * becomes a row in htmldescresources in the HTML-description database. At the end of the
 * HTML5Overlays root, a header row with revision and URL goes into htmldescroot, and the link
 * receives its resource array. Every collected URL is also gathered for download through
 * getResourceURList. Text is buffered only inside html and resource elements.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.structure.links.HTMLLink;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HTMLLinkHandler extends DefaultHandler {

	private static final boolean RESOURCEURL_AS_NETWORK = true;
	
	/**
	 * buff is cleared when an html or resource element starts. It collects text only while
	 * buffering is true, and buffering is switched off at every end tag.
	 */
	private StringBuffer buff;
	private boolean buffering;
	/**
	 * cv is the html_link row, headerCv the htmldescroot row and resCv one htmldescresources row;
	 * each is cleared before reuse.
	 */
	private ContentValues cv = new ContentValues();
	private ContentValues headerCv=new ContentValues();
	private ContentValues resCv=new ContentValues();
	private HTMLLink link;
	private int issueId,pageId,linkId;
	private SQLiteDatabase db,mHTMLDescWDB;
	/**
	 * mResourceURLs holds the HTML URL plus every resource, while mAltResourceUrls holds only
	 * resource elements and feeds link.setResourceUrls.
	 */
	private ArrayList<String> mResourceURLs = new ArrayList<String>();
	private ArrayList<String> mAltResourceUrls = new ArrayList<String>();
	
	public HTMLLinkHandler(HTMLLink link, int issueId, int pageId, SQLiteDatabase db) {
		super();
		this.buff = new StringBuffer();
		this.pageId = pageId;
		this.issueId = issueId;
		this.link = link;
		this.db = db;
		mHTMLDescWDB = GalteRoApplication.getInstance().getDatabaseHelper().getHTMLDescriptionWritableDB();
	}
	
	/**
	 * Returns the live list, so its contents depend on how far parsing has gone.
	 */
	public List<String> getResourceURList() {
		return mResourceURLs;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		if (buffering) {
			buff.append(ch, start, length);
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("HTML5Overlays")){
			headerCv.clear();
			headerCv.put("issueid", link.getIssueId());
			headerCv.put("pageid", link.getPageId());
			headerCv.put("linkid", link.getId());
			// The revision defaults to 0 and is replaced when a rev attribute is present. A
			// non-numeric rev throws NumberFormatException from parseInt, which this method does
			// not catch.
			headerCv.put("htmlrev",0);
			for (int i = 0; i < attributes.getLength(); i++) {
				String attName = attributes.getLocalName(i);
				String attValue = attributes.getValue(i).trim();
				if (attName.equals("rev")){
					int rev=Integer.parseInt(attValue);
					link.setRevision(rev);
					headerCv.put("htmlrev",rev);
				}			
			}
		}else if (localName.equals("html")) {
			buff.setLength(0);
			buffering = true;
			linkId = link.getId();
			cv.clear();
			// issueId and pageId come from the constructor arguments, while the header and
			// resource rows take their ids from the link itself.
			cv.put("hiid", issueId);
			cv.put("hpid", pageId);
			cv.put("hlink_id", linkId);
		}
		else if (localName.equals("resource")) {
			buff.setLength(0);
			buffering = true;
		}
		super.startElement(uri, localName, qName, attributes);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Buffering stops at any end tag, so text following a nested child's end tag inside html
		// or resource is not collected.
		buffering = false;
		if (localName.equals("html")) {
			String url = buff.toString().trim();
			headerCv.put("htmlurl", url);
			link.setHTMLUrl(url);
			mResourceURLs.add(url);
			cv.put("html_resourse", url);
			try {
				db.insert("html_link", null, cv);
			} catch (Exception e) {
				// A failed insert is only logged; parsing and the other tables are unaffected.
				Log.e("HTMLLinkHandler", "Error inserting link into database; issueId " + issueId + "  pageId " + pageId);
			}
		} else if (localName.equals("resource")) {
			String content = buff.toString();
			mResourceURLs.add(content);
			mAltResourceUrls.add(content);
			resCv.clear();
			resCv.put("resourceurl", content);
			resCv.put("issueid",link.getIssueId());
			resCv.put("pageid",link.getPageId());
			resCv.put("linkid",link.getId());
			// replace inserts the row, or overwrites an existing row that conflicts on a unique
			// key.
			mHTMLDescWDB.replace("htmldescresources", null, resCv);
		} else if (localName.equals("HTML5Overlays")) {
			// The header row is written only at the end of the root element, after htmlurl has
			// been added. The link's resources are reset to null and stay null when no resource
			// elements were seen.
			mHTMLDescWDB.replace("htmldescroot", null, headerCv);
			link.setResourceUrls(null);
			if (mAltResourceUrls.size() > 0) {
				String[] resUrls = new String[mAltResourceUrls.size()];
				mAltResourceUrls.toArray(resUrls);
				link.setResourceUrls(resUrls);
			}
			
		}
		super.endElement(uri, localName, qName);
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
}
