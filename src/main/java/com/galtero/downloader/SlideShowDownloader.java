/*
 * Downloads a slideshow XML description into memory, parses it on a background executor, writes
 * the slideshow and its slides into the database, fills a shared CarouselLink, and then downloads
 * each image and icon it references into a per-page folder. Control passes from start() to a
 * one-shot memory-download listener, then to SlideshowParseTask, whose SAX handler collects
 * resource URLs and, in endDocument(), registers a group-download listener and starts the file
 * download. The outcome comes back as a Handler message on the thread that built this object,
 * where registered IOnSlideShowLinkLoaded listeners learn of success or failure.
 * setSlideShowToFillWithData must be called before start(), because the parser writes into that
 * link.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.galtero.GalteRoApplication;
import com.galtero.origin.AsyncTask;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.links.CarouselLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SlideShowDownloader implements Handler.Callback {

	private final String		LOG_TAG = getClass().getName().toString();

	/**
	 * Slideshow link whose data is filled in while parsing
	 */
	private volatile CarouselLink	slideshowLink;
	private Context				mParent;
	private int					pageId;
	private int					linkId;
	private int					issueId;
	private SQLiteDatabase		db;

	/**
	 * Base prefixes for remote paths: PUBLICATION is put in front of icon attribute values, and
	 * SERVER_NAME in front of slide image paths that start with "/pub".
	 */
	private final String		PUBLICATION = "http://www.digital-editions.example/publication/";
	private final String		SERVER_NAME = "http://www.digital-editions.example/";

	private String				url;
	private ParallelDownloader	mPd = ParallelDownloader.getInstance();
	/**
	 * The Handler is bound to the Looper of the thread running the constructor, so this object
	 * must be built on a thread that has a Looper, and listener callbacks run on that thread.
	 */
	private Handler				mHandler = new Handler(this);
	/**
	 * Shared by the parse handler and the download listener: loadGroupId identifies the resource
	 * group download and is reset to -1 when it ends, resourceNumber counts resources still
	 * outstanding, and error latches the first download failure.
	 */
	private int					loadGroupId;
	private int					loadUrlId;
	private int					resourceNumber;
	private boolean				error = false;

	/**
	 * Message codes for handleMessage; every message posted in this class carries arg1 = 0, which
	 * handleMessage requires before notifying listeners.
	 */
	public final int			MSG_SLIDESHOWDOWNLOADCOMPLETED = 3333333;
	public final int			MSG_SLIDESHOWDOWNLOADFAILED = 3333334;
	private ArrayList<IOnSlideShowLinkLoaded> mListeners = new ArrayList<IOnSlideShowLinkLoaded>();
	
	/**
	 * Once started, this parses the slideshow xml, stores the slide and slideshow items in the database and downloads the resources of that slideshow into the /slide%pageId% dir
	 * 
	 * @param parent
	 * 		parent display context
	 */
	public SlideShowDownloader(Context parent,int issueId,int pageId,int linkId,String slideshowUrl,SQLiteDatabase db) {
		this.pageId = pageId;
		this.issueId = issueId;
		this.linkId = linkId;
		this.db = db;
		this.url = slideshowUrl;
		mParent = parent;
	}


	/**
	 * This is used to start accessing the slide xml link, parsing it and then starting to download the respective files in a different thread
	 * @return id of the download request
	 */
	public int start() {
		mPd.addMemoryDownloadListener(new IOnDownloadToMemoryCompleteListener() {
			@Override
			public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
				// Memory-download listeners are shared across requests, so the group id check
				// filters for this request; the listener then removes itself and resets loadUrlId
				// to -1, so a single outcome is reported.
				if (loadUrlId == dmi.groupId){
					mPd.removeMemoryDownloadListener(this);
					loadUrlId = -1;
					mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED,0,0,null).sendToTarget();
				}
			}
			@Override
			public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
				if (loadUrlId == dmi.groupId) {
					loadUrlId = -1;
					mPd.removeMemoryDownloadListener(this);
                    // Parsing runs off the UI thread on the application's single-task executor,
                    // with dmi carrying the downloaded XML bytes.
                    new SlideshowParseTask().executeOnExecutor(GalteRoApplication.getInstance().getGlobalSingleTaskExecutor(),dmi);
				}
			}
		});
		// The listener is registered before the request starts; the issue's cookies are sent with
		// it, and the returned id is what the listener matches against.
		loadUrlId = mPd.downloadToMemoryWithCookies(url, null, GalteRoApplication.getInstance().getCookieString(issueId));
		return loadUrlId;
	}
	public void addSlideShowListener(IOnSlideShowLinkLoaded l){
		mListeners.add(l);
	}
	public void removeSlideShowListener(IOnSlideShowLinkLoaded l){
		mListeners.remove(l);
	}
	/**
	 * Listeners are copied into an array so that one of them can add or remove listeners during
	 * notification without disturbing the loop; an empty list gives null, which both callers
	 * check.
	 */
	private IOnSlideShowLinkLoaded[] listCopy(ArrayList<IOnSlideShowLinkLoaded> l){
		IOnSlideShowLinkLoaded[] ret = null;
		int j = l.size();
		if (j > 0){
			ret = new IOnSlideShowLinkLoaded[j];
			l.toArray(ret);
		}
		return ret;
	}
	private void callOnSlideShowLinkLoaded(){
		IOnSlideShowLinkLoaded[] current = listCopy(mListeners);
		if (current != null){
			for (int i=0;i<current.length;i++)
				current[i].onSlideShowLinkLoaded();
		}
	}
	private void callOnSlideShowLinkLoadFailed(){
		IOnSlideShowLinkLoaded[] current = listCopy(mListeners);
		if (current != null){
			for (int i=0;i<current.length;i++)
				current[i].onSlideShowLinkLoadFailed();
		}
	}
	/**
	 * Returns true for the two slideshow codes and false otherwise, so the Handler falls back to
	 * its own handleMessage for any other message.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		
		switch(msg.what){
		case MSG_SLIDESHOWDOWNLOADCOMPLETED:
			if (msg.arg1 == 0)
				callOnSlideShowLinkLoaded();
		break;
		case MSG_SLIDESHOWDOWNLOADFAILED:
			if (msg.arg1 == 0)
				callOnSlideShowLinkLoadFailed();
		break;
		default:
			ret = false;
		}
		return ret;
	}
	public void setSlideShowToFillWithData(CarouselLink slideshowLink){
		this.slideshowLink = slideshowLink;
	}
	private class SlideshowParseTask extends AsyncTask<ParallelDownloader.DownloadMemoryInfo, Void, Void>{

		public void postOnUIThread() {
			
		}

		@Override
		public Void doInBackground(ParallelDownloader.DownloadMemoryInfo... params) {
			ParallelDownloader.DownloadMemoryInfo dmi = params[0];
			ByteArrayInputStream is = new ByteArrayInputStream(dmi.data);
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				try {
					// Turning off external general and parameter entities keeps the parser from
					// reading resources named in the document's DOCTYPE.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// parsers without these features still parse the document
				}
				SlideShowLinkHandler handler = new SlideShowLinkHandler(issueId, pageId,db);
				reader.setContentHandler(handler);
				// Any exception raised while parsing ends in a failure message. For example,
				// delay="abc" makes Integer.parseInt throw NumberFormatException, which the last
				// catch takes, and listeners get onSlideShowLinkLoadFailed; an unset slideshowLink
				// fails the same way through a NullPointerException.
				reader.parse(new InputSource(is));
			} catch (ParserConfigurationException e) {
				// report the failure to the listeners
				mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED,0,0,null).sendToTarget();
			} catch (SAXException e) { 
				mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED,0,0,null).sendToTarget();
			} catch (IOException e) {
				mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED,0,0,null).sendToTarget();
			} catch (Exception e) {
				mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED,0,0,null).sendToTarget();
			}
			return null;
		}
		
	}
	/**
	 * SAX handler that mirrors the slideshow element's attributes into cv and each slide's child
	 * elements into slideCv and a CarouselLink.Slide, while queuing the remote URLs whose local
	 * paths it stores.
	 */
	private class SlideShowLinkHandler extends DefaultHandler {

		private boolean buffering;
		private StringBuffer buff = null;
		private ContentValues cv;
		private ContentValues slideCv;
		private CarouselLink.Slide slide;
		private ArrayList<String>	urls;
		private int pageId;
		private int issueId;
		private Random				random = new Random();
		private SQLiteDatabase		db;
		/**
		 * Name of the per-page subfolder, used both in the stored local paths and as the download
		 * destination.
		 */
		private String				pathFragment;

		SlideShowLinkHandler(int issueId, int pageId,SQLiteDatabase db) {
			cv = new ContentValues();
			slideCv = new ContentValues();
			this.issueId = issueId;
			this.pageId = pageId;
			this.db = db;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// Text is collected only while buffering is on, that is, between a start tag and the
			// next end tag.
			if (buffering) {
				buff.append(ch, start, length);
			}
		}
		
		@Override
		public void startDocument() {
			urls = new ArrayList<String>();
			// For pageId 12 this gives "slide12".
			pathFragment = "slide"+pageId;
		}
		
		@Override
		public void endDocument() {
			slideshowLink.getSlideList();
			cv.clear();
			slideCv.clear();
			// Each completed resource of this group decrements resourceNumber, and at zero the
			// listener removes itself and posts success unless an error was latched; the first
			// error removes the listener and posts failure at once.
			mPd.addListener(new IOnDownloadCompleteListener() {
				@Override
				public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
						if (loadGroupId == dsi.groupId){
							error = true;
							mPd.removeListener(this);
							loadGroupId = -1;
							// fail b/c of an error!
							mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED,0,0,null).sendToTarget();
						}
				}
				@Override
				public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
					if (loadGroupId == dsi.groupId) {
						// Example: three queued URLs set resourceNumber to 3, and the third
						// completion brings it to 0 and ends the download.
						resourceNumber--;
						if (resourceNumber == 0) {
							// finished!
							mPd.removeListener(this);
							loadGroupId = -1;
							if (!error){
								// finished successfully!
								mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADCOMPLETED,0,0,null).sendToTarget();
							}
						}
					}
				}

				@Override
				public void onNoSDCardListener() {
				}
			});
			// Starts one group download of all collected URLs for the issue into the
			// "/slide<pageId>" destination; resourceNumber is then set to the list size.
			loadGroupId = mPd.downloadGroupPersistentlyWithLocal(urls,issueId,null,"/"+pathFragment);
			resourceNumber = urls.size();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Each start tag turns buffering on and empties the shared buffer, so at an end tag
			// the buffer holds only the text since the latest start tag, i.e. that of the
			// innermost element.
			buffering = true;
			if (buff == null) {
				buff = new StringBuffer();
			} else {
				buff.setLength(0);
			}
			if (localName.equals("slideshow")) {
				cv.clear();
				// The slideshow row is keyed by issue and page; the attributes below fill the
				// rest.
				cv.put("slideshow_iid",this.issueId);
				cv.put("slideshow_pid",this.pageId);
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
						// The local file name is the last "/" segment, with '?' characters removed
						// and spaces turned into '+'. Example: "icons/left arrow.png" yields
						// "left+arrow.png", stored as <external files>/slide12/left+arrow.png.
						String file = PUBLICATION + attrValue;
						StringBuffer fileNameStr = new StringBuffer();
						StringTokenizer st = new StringTokenizer(file, "/");
						do {
							fileNameStr = new StringBuffer(st.nextToken());
						} while(st.hasMoreTokens());	    				
						for (int z=0;z < fileNameStr.length();z++) {
							if (fileNameStr.charAt(z) == '?') {
								fileNameStr.deleteCharAt(z);
							}				
						}
						String fileName = fileNameStr.toString().replaceAll(" ", "+");
						String content = GalteRoApplication.getExternalFiles()+"/"+pathFragment+"/"+fileName;
						// Only a non-empty value is queued for download and stored in the row, but
						// the link receives the local path in every case.
						if (attrValue != null && !attrValue.equals("")) {
							urls.add(file);						
							cv.put("slideshow_lefticon",content);
						}
						slideshowLink.setLeftIcon(content);
					} else if (attrName.equals("right_Icon")) {
						String file = PUBLICATION + attrValue;
						StringBuffer fileNameStr = new StringBuffer();
						StringTokenizer st = new StringTokenizer(file, "/");
						do {
							fileNameStr = new StringBuffer(st.nextToken());
						} while(st.hasMoreTokens());	    				
						for (int z=0;z < fileNameStr.length();z++) {
							if (fileNameStr.charAt(z) == '?') {
								fileNameStr.deleteCharAt(z);
							}				
						}
						String fileName = fileNameStr.toString().replaceAll(" ", "+");
						String content = GalteRoApplication.getExternalFiles()+"/"+pathFragment+"/"+fileName;
						if (attrValue != null && !attrValue.equals("")) {
							urls.add(file);						
							cv.put("slideshow_righticon",content);
						}
						slideshowLink.setRightIcon(content);
					} else if (attrName.equals("fullscreen_icon")) {
						String file = PUBLICATION + attrValue;
						StringBuffer fileNameStr = new StringBuffer();
						StringTokenizer st = new StringTokenizer(file, "/");
						do {
							fileNameStr = new StringBuffer(st.nextToken());
						} while(st.hasMoreTokens());	    				
						for (int z=0;z < fileNameStr.length();z++) {
							if (fileNameStr.charAt(z) == '?') {
								fileNameStr.deleteCharAt(z);
							}				
						}
						String fileName = fileNameStr.toString().replaceAll(" ", "+");
						String content = GalteRoApplication.getExternalFiles()+"/"+pathFragment+"/"+fileName;
						if (attrValue != null && !attrValue.equals("")) {
							// The fullscreen icon is inserted at the front of the URL list, while
							// the other icons and images are appended.
							urls.add(0,file);						
							cv.put("slideshow_fullscreenicon",content);
						}
						slideshowLink.setFullScreenIcon(content);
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
				// A fresh Slide and slide row start with each slide element; the child end tags
				// below write into them.
				slide = new CarouselLink.Slide();
				slideCv.put("slide_lid", linkId);
			}
			super.startElement(uri, localName, qName, attributes);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {        	
			buffering = false;
			if (localName.equals("slide")) {
				// The slide row is written when the slide closes, after its children have filled
				// slideCv; replace inserts the row or replaces a conflicting one.
				db.replace("slide_table", null, slideCv);
				slideshowLink.addSlide(slide); 
			} else if (localName.equals("id")) {
				String id = buff.toString().trim();
				if (id != null && !id.equals("")) {
					// The row stores the trimmed text and the Slide gets the parsed int;
					// non-numeric text throws and aborts the parse.
					int slideId = Integer.parseInt(id.trim());
					slideCv.put("slide_sid", id);
					slide.setSlideId(slideId);
				}
			} else if (localName.equals("caption")) {
				String caption = buff.toString().trim();
				if (caption != null && !caption.equals("")) {
					slideCv.put("slide_text", caption);
					slide.setSlideText(caption);
				}
			} else if (localName.equals("image")) {
				String image = buff.toString().trim();
				StringBuffer fileNameStr = new StringBuffer();
				StringTokenizer st = new StringTokenizer(image, "/");
				while (st.hasMoreTokens()) {
					fileNameStr = new StringBuffer(st.nextToken());
				}
				for (int i=0;i < fileNameStr.length();i++) {
					if (fileNameStr.charAt(i) == '?') {
						fileNameStr.deleteCharAt(i);
					}				
				}
				String fileName = fileNameStr.toString().replaceAll(" ", "+");
				String content = GalteRoApplication.getExternalFiles()+"/"+pathFragment+"/"+fileName;
				if (image != null && !image.equals("")) {
					// Server-root paths starting with "/pub" get the server base in front; the
					// local path uses the last segment, as for the icons.
					if (image.startsWith("/pub")) {
						image = SERVER_NAME + image;
					}
					slide.setSlideImage(content);
					slideCv.put("slide_source", content);
					urls.add(image);
				}
			} else if (localName.equals("url")) {
				String url = buff.toString().trim();
				if (url != null && !url.equals("")) {
					slideCv.put("slide_url", url);
					slide.setSlideUrl(url);
				}
			} else if (localName.equals("report_url")) {
				String url = buff.toString().trim();
				if (url != null && !url.equals("")) {
					slideCv.put("slide_report_url", url);
					slide.setReportUrl(url);
				}
			} else if (localName.equals("slideshow")) {
				// The slideshow row is written at its closing tag, which follows the rows of the
				// slides it contains.
				db.replace("slide_show_table", null, cv);
			}
			super.endElement(uri, localName, qName);
		}
		
	}
}
