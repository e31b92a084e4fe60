package com.galtero.downloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.structure.links.Link;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Turns the page-links answer (PAGE_URL?id=&lt;pageId&gt;&amp;id_issue=-&lt;issueId&gt;) into typed
 * Link objects and stores them (tables links and linksize) in the caller's transaction.
 * LinkDB is its database-to-object counterpart.
 */
public class LinkFactory {

	/**
	 * Parses the links XML of a page and stores the links in db.
	 *
	 * @return the links of the page
	 */
	public static List<Link> parse(Context ctx, int issueId, int pageId, InputStream is, SQLiteDatabase db)
			throws ParserConfigurationException, SAXException, IOException {
		throw new UnsupportedOperationException("gap");
	}
}
