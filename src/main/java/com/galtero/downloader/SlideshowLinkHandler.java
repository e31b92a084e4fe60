/*
 * A SAX handler that parses a slideshow XML document into a caller-supplied CarouselLink and rows
 * in slide_show_table and slide_table, collecting each distinct image and icon as an absolute
 * server URL without downloading anything. The caller passes it to a SAX reader and reads
 * getSlideshowResourceUrls() after parsing; slide rows are written as each slide closes and the
 * slideshow row when the slideshow element closes.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.Config;
import com.galtero.structure.links.CarouselLink;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SlideshowLinkHandler extends DefaultHandler {

	private ContentValues cv, slideCv;
	private int pageId;
	private int issueId;
	private SQLiteDatabase db;
	private ArrayList<String> mResourceURLs;
	private CarouselLink slideshowLink;
	private CarouselLink.Slide slide;
	private boolean buffering;
	private StringBuilder mBuff;
	/**
	 * Base prefix for relative paths, taken from Config.generateAbsServerURL with an empty path.
	 */
	private String mPublicationPath;

	public SlideshowLinkHandler(int issueId, int pageId, CarouselLink link, SQLiteDatabase db) {
		cv = new ContentValues();
		slideCv = new ContentValues();
		mBuff = new StringBuilder();
		this.issueId = issueId;
		this.pageId = pageId;
		this.db = db;
		slideshowLink = link;
		mPublicationPath = Config.generateAbsServerURL("");
	}

	/**
	 * Null until startDocument runs; afterwards holds distinct URLs in the order they were first
	 * seen.
	 */
	public List<String> getSlideshowResourceUrls() {
		return mResourceURLs;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (buffering) {
			mBuff.append(ch, start, length);
		}
	}

	@Override
	public void startDocument() {
		mResourceURLs = new ArrayList<String>();
	}

	@Override
	public void endDocument() {
		cv.clear();
		slideCv.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("slideshow")) {
			cv.clear();
			cv.put("slideshow_iid", this.issueId);
			cv.put("slideshow_pid", this.pageId);
			// Rows are tied to the link through slideshowLink.getId(), which also fills slide_lid
			// for each slide.
			cv.put("slideshow_lid", slideshowLink.getId());
			for (int i=0; i < attributes.getLength(); i++) {
				String attrName = attributes.getLocalName(i);
				String attrValue = attributes.getValue(i);

				if (attrName.equals("autoslide")) {
					cv.put("slideshow_autoslide", attrValue);
					slideshowLink.setAutoSlide((attrValue.equalsIgnoreCase("true")?true:false));
				} else if (attrName.equals("delay")) {
					int delay = Integer.parseInt(attrValue.trim());
					cv.put("slideshow_delay", delay);
					slideshowLink.setDelay(delay);
				} else if (attrName.equals("LastPage_Option")) {
					cv.put("slideshow_lpo", attrValue);
					slideshowLink.setLastPageOption(attrValue);
				} else if (attrName.equals("left_Icon")) {
					// Icon values are appended to the base, and the contains check keeps repeats
					// out: a file used for both left and right icons is listed once. Empty values
					// leave the row, the link and the list untouched.
					String url = mPublicationPath.concat(attrValue);
					if (attrValue != null && !attrValue.equals("")) {
						if (!mResourceURLs.contains(url)) {
							mResourceURLs.add(url);
						}
						cv.put("slideshow_lefticon", url);
						slideshowLink.setLeftIcon(url);
					}
				} else if (attrName.equals("right_Icon")) {
					String url = mPublicationPath.concat(attrValue);
					if (attrValue != null && !attrValue.equals("")) {
						if (!mResourceURLs.contains(url)) {
							mResourceURLs.add(url);
						}
						cv.put("slideshow_righticon", url);
						slideshowLink.setRightIcon(url);
					}
				} else if (attrName.equals("fullscreen_icon")) {
					String url = mPublicationPath.concat(attrValue);
					if (attrValue != null && !attrValue.equals("")) {
						if (!mResourceURLs.contains(url)) {
							mResourceURLs.add(url);
						}
						cv.put("slideshow_fullscreenicon", url);
						slideshowLink.setFullScreenIcon(url);
					}
				} else if (attrName.equals("jpeg_width")) {
					int jpgwidth = Integer.parseInt(attrValue.trim());
					cv.put("slideshow_jpegwidth", jpgwidth);
					slideshowLink.setJpgWidth(jpgwidth);
				} else if (attrName.equals("jpeg_height")) {
					int jpgheight = Integer.parseInt(attrValue.trim());
					cv.put("slideshow_jpegheight", jpgheight);
					slideshowLink.setJpgHeight(jpgheight);
				}
			}
		} else if (localName.equals("slide")) {
			slideCv.clear();
			slide = new CarouselLink.Slide();
			slideCv.put("slide_lid", slideshowLink.getId());
		} else if (localName.equals("id") || localName.equals("image") || localName.equals("caption") || localName.equals("url") || localName.equals("report_url")) {
			buffering = true;
			mBuff.setLength(0);
		}
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Buffering stops at every end tag, so text after a child element is not added to the
		// previous element's value.
		buffering = false;
		if (localName.equals("slide")) {
			db.replace("slide_table", null, slideCv);
			slideshowLink.addSlide(slide);
		} else if (localName.equals("id")) {
			String id = mBuff.toString().trim();
			if (id != null && !id.equals("")) {
				// A non-numeric id throws NumberFormatException out of the parse.
				int slideId = Integer.parseInt(id.trim());
				slideCv.put("slide_sid", id);
				slide.setSlideId(slideId);
			}
		} else if (localName.equals("caption")) {
			String caption = mBuff.toString().trim();
			if (caption != null && !caption.equals("")) {
				slideCv.put("slide_text", caption);
				slide.setSlideText(caption);
			}
		} else if (localName.equals("image")) {
			String url;
			String relativePath = mBuff.toString().trim();
			// Image paths resolve in three ways: an http or https address is kept as is,
			// "/img/a.jpg" loses its leading slash and becomes base + "img/a.jpg", and "img/a.jpg"
			// becomes the same.
			if (relativePath.startsWith("http://") || relativePath.startsWith("https://")) {
				url = relativePath; 
			} else if (relativePath.startsWith("/")) {
				url = mPublicationPath.concat(relativePath.substring(1)); 
			} else {
				url = mPublicationPath.concat(relativePath); 
			}
			if (relativePath != null && !relativePath.equals("")) {
				slide.setSlideImage(url);
				slideCv.put("slide_source", url);
				if (!mResourceURLs.contains(url)) {
					mResourceURLs.add(url);
				}
			}
		} else if (localName.equals("url")) {
			String url = mBuff.toString().trim();
			if (url != null && !url.equals("")) {
				slideCv.put("slide_url", url);
				slide.setSlideUrl(url);
			}
		} else if (localName.equals("report_url")) {
			String url = mBuff.toString().trim();
			if (url != null && !url.equals("")) {
				slideCv.put("slide_report_url", url);
				slide.setReportUrl(url);
			}
		} else if (localName.equals("slideshow")) {
			// Written at the closing tag, so the row holds every attribute read at the opening
			// tag.
			db.replace("slide_show_table", null, cv);
		}
		super.endElement(uri, localName, qName);
	}

}
