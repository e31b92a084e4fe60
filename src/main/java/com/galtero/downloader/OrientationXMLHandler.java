package com.galtero.downloader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the issue orientation answer (ISSUE_ORIENTATION_URL) into the issue it was asked for:
 * <pre>
 * &lt;orientations&gt;&lt;orientation type="landscape" issue_id="1102"/&gt;&lt;/orientations&gt;
 * </pre>
 * An issue with a landscape variant of another id becomes a dual-orientation issue;
 * "&lt;orientations/&gt;" means a single-orientation issue.
 */
public class OrientationXMLHandler extends DefaultHandler {
	private final IssueListPartialDownloader.Magazine.Issue mIssue;
	/**
	 * -1 until a landscape element is read; when there are several, the last one wins.
	 */
	private int mLandscapeIssueId;

	public OrientationXMLHandler(IssueListPartialDownloader.Magazine.Issue issue) {
		mIssue = issue;
		mLandscapeIssueId = -1;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("orientation")) {
			String type = attributes.getValue("type");
			String id = attributes.getValue("issue_id");
			// Other types are ignored. Case and surrounding spaces do not matter, so "LANDSCAPE "
			// matches too.
			if (type != null && id != null && type.trim().equalsIgnoreCase("landscape")) {
				try {
					mLandscapeIssueId = Integer.parseInt(id.trim());
				} catch (NumberFormatException e) {
					throw new SAXException("Invalid orientation issue_id: " + id);
				}
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		// Without an issue, the parse only checks the answer.
		if (mIssue == null) {
			return;
		}
		// Issue 1101 answering issue_id="1102" becomes dual with landscape id 1102. Its own id or
		// a non-positive one means single orientation, and the landscape id is then its own.
		if (mLandscapeIssueId > 0 && mLandscapeIssueId != mIssue.getIssueId()) {
			mIssue.setDualOrientation(true);
			mIssue.setLandscapeIssueId(mLandscapeIssueId);
		} else {
			mIssue.setDualOrientation(false);
			mIssue.setLandscapeIssueId(mIssue.getIssueId());
		}
	}
}
