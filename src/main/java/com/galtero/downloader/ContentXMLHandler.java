package com.galtero.downloader;

import com.galtero.origin.ContentServerPresentation;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the contents (articles) answer of CONTENTS_URL:
 * <pre>
 * &lt;contents&gt;
 *   &lt;content article_id="9001" page="3" title="Editorial" author="A. Writer" url="/a/9001"&gt;Body text&lt;/content&gt;
 * &lt;/contents&gt;
 * </pre>
 * page is the sequential page number of the article, url its text URL (relative to the
 * shared-URL prefix) and the element text its body. The parse can be interrupted.
 */
public class ContentXMLHandler extends AbstractInterruptibleXMLHandler {
	private final int mIssueId;
	private final ContentServerPresentation mContent = new ContentServerPresentation();

	private boolean mInContent = false;
	private final StringBuilder mText = new StringBuilder();
	private int mArticleId;
	private int mPage;
	private String mTitle;
	private String mAuthor;
	private String mUrl;

	/**
	 * @param issueId the issue the contents belong to
	 */
	public ContentXMLHandler(int issueId) {
		mIssueId = issueId;
	}

	/** @return the parsed contents (empty when the answer has no article) */
	public ContentServerPresentation getContent() {
		return mContent;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("content")) {
			mInContent = true;
			// Reset for each content, so bodies of consecutive articles do not run together. Text
			// outside content is never collected.
			mText.setLength(0);
			// A missing or blank article_id or page becomes 0. A non-numeric one aborts the whole
			// parse.
			mArticleId = parseInt(attributes.getValue("article_id"), 0);
			mPage = parseInt(attributes.getValue("page"), 0);
			mTitle = attributes.getValue("title");
			mAuthor = attributes.getValue("author");
			mUrl = attributes.getValue("url");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// mInContent makes each start tag add at most one article. A second end tag without a new
		// start is ignored.
		if (localName.equals("content") && mInContent) {
			mInContent = false;
			// Null attributes become empty strings. url and the body are trimmed; title and author
			// are kept as sent.
			mContent.addContent(new ContentServerPresentation.Content(mArticleId,
					mUrl == null ? "" : mUrl.trim(),
					mTitle == null ? "" : mTitle,
					mAuthor == null ? "" : mAuthor,
					mPage,
					mText.toString().trim()));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if (mInContent) {
			// SAX may deliver one text in several chunks, so the chunks are appended.
			mText.append(ch, start, length);
		}
	}

	private int parseInt(String value, int defaultValue) throws SAXException {
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			// Turned into a SAXException so the parse stops, with the issue id in the message.
			throw new SAXException("Invalid number in contents of issue " + mIssueId + ": " + value);
		}
	}
}
