/*
 * Builds one PanelAnimation from a panel-animation XML document as a SAX handler. The screens
 * element creates the result and copies its attributes, mostly coordinate rectangles. Nested
 * image, swipeGallery, scroll and hotspot elements build child objects that join the result when
 * their end tags arrive. Element text collects in one shared buffer that start tags reset, and
 * relative file names are prefixed with the constructor's base path. Malformed numbers or
 * coordinate strings raise NumberFormatException or IllegalStateException out of the parse.
 */
package com.galtero.downloader;

import android.graphics.Rect;

import com.galtero.structure.PanelAnimation;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PanelAnimationXMLHandler extends DefaultHandler {

  /**
   * Joined to relative names by plain concatenation, with no separator added.
   */
  private String mBasePath;	 
  private PanelAnimation mResult;
  /**
   * Only start tags reset this buffer, so text between elements also collects until the next
   * reset.
   */
  private StringBuilder mBuffer = new StringBuilder();
  /**
   * True between swipeGallery start and end tags. It decides whether an image is a screenshot
   * entry with child tags or a gallery image whose own text is the file name.
   */
  private boolean mIsSwipeGalleryProcessed;
  private PanelAnimation.ScreenshotGalleryImage mImage; 
  private PanelAnimation.SwipeGallery mSwipeGallery;
  private PanelAnimation.ImpulseScrollTOC mImpulseScrollTOC;
  
  public PanelAnimationXMLHandler(String basePath) {
	  mBasePath = basePath;
  }
  
  /**
   * Null until a screens element has been seen.
   */
  public PanelAnimation getResult() {
	  return mResult;
  }
  
  public void startElement(String uri, String localName,
          String qName, Attributes attributes)
          throws SAXException {
	  
	  // Each screens element creates a new result, so a second one discards everything built
	  // before it.
	  if (localName.equals("screens")) {
		  mResult = new PanelAnimation();
		  int j = attributes.getLength();
		  String attrName;
		  String attrValue;
		  for(int i = 0; i<j; i++) {
			  attrName = attributes.getLocalName(i);
			  attrValue = attributes.getValue(i);
			  
			  if (attrName.equals("VideoID")) {
				  mResult.setBrightCoveVideoId(attrValue.trim());
			  } else if (attrName.equals("playlistID")) {
				  mResult.setBrightCovePlaylistId(attrValue.trim());
			  } else if (attrName.equals("inlineID")) {
				  mResult.setBrightCoveInlineVideoId(attrValue.trim());
			  } else if (attrName.equals("inlineCoords")) {
				  mResult.setInlineVideoCoords(parseRect(attrValue.trim()));
			  } else if(attrName.equals("screensCoords")) {
				  mResult.setRawScreenCoords(parseRect(attrValue.trim()));
			  } else if(attrName.equals("moviesCoords")) {
				  mResult.setRawMovieCoords(parseRect(attrValue.trim()));
			  } else if(attrName.equals("purchaseCoords")) {
				  mResult.setRawPurchaseCoords(parseRect(attrValue.trim()));
			  } else if(attrName.equals("scrollCoords")) {
				  mResult.setRawScrollImpulseTOCCoords(parseRect(attrValue.trim()));
			  } else if(attrName.equals("scrollContent")) {
				  String impulseTOCContentURL = attrValue.trim();
				  if ( !(impulseTOCContentURL.startsWith("http") || impulseTOCContentURL.startsWith("https")) ) {
					  if(impulseTOCContentURL.startsWith("//")) {
						  impulseTOCContentURL = "http:".concat(impulseTOCContentURL);
					  } else {
						  impulseTOCContentURL = mBasePath.concat(impulseTOCContentURL);
					  }
				  }
				  mResult.setScrollImpulseTOCContentURL(impulseTOCContentURL);
			  } else if(attrName.equals("scrollWidth")) {
				  // A non-integer width throws NumberFormatException, which the caller treats as
				  // invalid XML data.
				  mResult.setScrollImpulseTOCWidth(Integer.parseInt(attrValue.trim()));
			  } else if(attrName.equals("scrollPadding")) {
				  int[] paddings = parsePaddings(attrValue.trim());
				  mResult.setScrollImpulseTOCPadding(paddings);
			  } else if(attrName.equals("swipeCoords")) {
				  mResult.setRawSwipeGalleryCoords(parseRect(attrValue.trim()));
			  }
		  }
	  } else if (localName.equals("image")) {
		  // Inside a swipe gallery an image only resets the buffer, because its text is the file
		  // name. Outside a gallery it starts a screenshot image, which its filename, thumb and
		  // caption children fill in.
		  if (!mIsSwipeGalleryProcessed) {
			  mImage = mResult.new ScreenshotGalleryImage();
		  } else {
			  mBuffer.setLength(0);
		  }
	  } else if (localName.equals("filename")) {
		  mBuffer.setLength(0);
	  } else if (localName.equals("thumb")) {
		  mBuffer.setLength(0);
	  } else if (localName.equals("caption")) {
		  mBuffer.setLength(0);
	  } else if (localName.equals("swipeGallery")) {
		  mSwipeGallery = mResult.new SwipeGallery();
		  mIsSwipeGalleryProcessed = true;
		  int j = attributes.getLength();
		  String attrName;
		  String attrValue;
		  for(int i = 0; i<j; i++) {
			  attrName = attributes.getLocalName(i);
			  attrValue = attributes.getValue(i);
			  
			  if (attrName.equals("tabalign")) {
				  mSwipeGallery.setTabAlign(attrValue.trim());
			  }
		  }
	  } else if (localName.equals("tab")) {
		  mBuffer.setLength(0);
	  } else if (localName.equals("scroll")) {
		  mImpulseScrollTOC = mResult.new ImpulseScrollTOC();
		  int j = attributes.getLength();
		  String attrName;
		  String attrValue;
		  for(int i = 0; i<j; i++) {
			  attrName = attributes.getLocalName(i);
			  attrValue = attributes.getValue(i);
			  
			  if (attrName.equals("sensitiverail")) {
				  mImpulseScrollTOC.setSensitiveRail(Boolean.parseBoolean(attrValue.trim()));
			  } else if (attrName.equals("scrollspeed")) {
				  mImpulseScrollTOC.setScrollSpeed(Integer.parseInt(attrValue.trim()));
			  } else if (attrName.equals("cursorcolor")) {
				  mImpulseScrollTOC.setCursorColor(attrValue.trim());
			  } else if (attrName.equals("cursorborder")) {
				  mImpulseScrollTOC.setCursorBorder(attrValue.trim());
			  } else if (attrName.equals("touchbehavior")) {
				  mImpulseScrollTOC.setTouchBehaviour(Boolean.parseBoolean(attrValue.trim()));
			  } else if (attrName.equals("dblclickzoom")) {
				  mImpulseScrollTOC.setDoubleClickZoom(Boolean.parseBoolean(attrValue.trim()));
			  } else if (attrName.equals("gesturezoom")) {
				  mImpulseScrollTOC.setGestureZoom(Boolean.parseBoolean(attrValue.trim()));
			  } else if (attrName.equals("autohidemode")) {
				  mImpulseScrollTOC.setAutohideMode(Boolean.parseBoolean(attrValue.trim()));
			  } else if (attrName.equals("hwacceleration")) {
				  mImpulseScrollTOC.setHardwareAcceleration(Boolean.parseBoolean(attrValue.trim()));
			  } else if (attrName.equals("bouncescroll")) {
				  mImpulseScrollTOC.setBounceScroll(Boolean.parseBoolean(attrValue.trim()));
			  }
		  }
	  } else if (localName.equals("hotspot")) {
		  // A hotspot attaches to the most recently opened scroll element; its coords and href are
		  // copied before it is added.
		  PanelAnimation.ImpulseScrollTOC.Hotspot impulseScrollTOCHotspot = mImpulseScrollTOC.new Hotspot();
		  int j = attributes.getLength();
		  String attrName;
		  String attrValue;
		  for(int i = 0; i<j; i++) {
			  attrName = attributes.getLocalName(i);
			  attrValue = attributes.getValue(i);
			  if (attrName.equals("coords")) {
				  impulseScrollTOCHotspot.setCoords(parseRect(attrValue.trim()));
			  } else if (attrName.equals("href")) {
				  impulseScrollTOCHotspot.setPageRef(attrValue.trim());
			  }
		  }
		  mImpulseScrollTOC.addHotspot(impulseScrollTOCHotspot);
	  }
	  super.startElement(uri, localName, qName, attributes); 
	  
	  
  }
  
  public void endElement(String uri,
	    String localName,
	    String qName)
	    throws SAXException{
	  // File names and thumbs are prefixed with the base path; captions are stored as trimmed text
	  // only.
	  if (localName.equals("filename")) {
		  String str = mBasePath.concat(mBuffer.toString().trim());
		  mImage.setFilenameURL(str);
	  } else if (localName.equals("thumb")) {
		  String str = mBasePath.concat(mBuffer.toString().trim());
		  mImage.setThumbURL(str);
	  } else if (localName.equals("caption")) {
		  String str = mBuffer.toString().trim();
		  mImage.setCaption(str);
	  } else if (localName.equals("image")) {
		  if (!mIsSwipeGalleryProcessed) {
			  mResult.addScreenshotImage(mImage);
			  mImage = null;
		  } else {
			  String str = mBasePath.concat(mBuffer.toString().trim());
			  mSwipeGallery.addImageURL(str);
		  }
	  } else if (localName.equals("swipeGallery")) {
		  // Leaves gallery mode before handing the gallery to the result, so later images count as
		  // screenshots again.
		  mIsSwipeGalleryProcessed = false;
		  mResult.addSwipeGallery(mSwipeGallery);
		  mSwipeGallery = null;
	  } else if (localName.equals("tab")) {
		  String str = mBasePath.concat(mBuffer.toString().trim());
		  mSwipeGallery.setTabURL(str);
	  } else if (localName.equals("scroll")) {
		  mResult.addImpulseScrollTOCs(mImpulseScrollTOC);
		  mImpulseScrollTOC = null;
	  }
	  super.endElement(uri, localName, qName); 
  }
  
  /**
   * SAX may split one text node across several calls, so the chunks are appended rather than
   * replaced.
   */
  public void characters(char[] ch,
			int start,
			int length)
			throws SAXException{
	  mBuffer.append(ch, start, length);
	  super.characters(ch, start, length);
  }
  
  /**
   * Expects four integers joined by '~' in left, top, right, bottom order; '10~20~110~220' gives a
   * rect from (10,20) to (110,220). Null or blank input returns null, another part count throws
   * IllegalStateException, and non-integer parts throw NumberFormatException.
   */
  private Rect parseRect(String rectCoords) {
		if(rectCoords != null && !rectCoords.trim().equals("")) {
			String[] coordStrs = rectCoords.split("~");
			if(coordStrs != null && coordStrs.length == 4) {
				Rect ret = new Rect();
				ret.left = Integer.parseInt(coordStrs[0]);
				ret.top = Integer.parseInt(coordStrs[1]);
				ret.right = Integer.parseInt(coordStrs[2]);
				ret.bottom = Integer.parseInt(coordStrs[3]);
				return ret;
			} else {
				throw new IllegalStateException("Invalid coords string '" + rectCoords + '\'');
			}
		}
		return null;
	}

  /**
   * Takes four space-separated values, each with an optional 'px' suffix, so '5px 10px 5 0' gives
   * {5, 10, 5, 0}. A run of several spaces splits into extra empty parts and fails the count
   * check.
   */
  private int[] parsePaddings(String paddingValues) {
	  if(paddingValues != null && !paddingValues.trim().equals("")) {
		  String[] coordStrs = paddingValues.trim().split(" ");
		  if(coordStrs != null && coordStrs.length == 4) {
			  String coordStr;
			  for(int i=0; i<4; i++) {
				  coordStr = coordStrs[i];
				  if(coordStr.endsWith("px")) {
					  coordStrs[i] = coordStr.substring(0, coordStr.length() - 2);
				  }
			  }
			  int[] ret = new int[4];
			  ret[0] = Integer.parseInt(coordStrs[0]);
			  ret[1] = Integer.parseInt(coordStrs[1]);
			  ret[2] = Integer.parseInt(coordStrs[2]);
			  ret[3] = Integer.parseInt(coordStrs[3]);
			  return ret;
		  } else {
			  throw new IllegalStateException("Invalid padding string '" + paddingValues + '\'');
		  }
	  }
	  return null;
  }
}
