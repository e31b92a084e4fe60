/*
 * Models the presentation data for one link, which is kept as a single JSON string in the
 * jspresentation column of the panim table, and moves it between that table, the file cache and
 * memory. The JSON constructor and asJSON mirror each other key by key. The inner classes
 * ScreenshotGalleryImage, ImpulseScrollTOC (with its Hotspot) and SwipeGallery each parse and emit
 * their own sub-objects, using the shared getRect and putRect helpers for rectangles. getResources
 * reads one row, parses it and decodes the referenced images through decodeBitmapFromFilecache,
 * returning null when a required image fails. updateResources stores asJSON with replace, and
 * deleteResources removes the cached files named in the JSON and then the row. Player video and
 * playlist objects and all decoded bitmaps live only in memory and are never written to the JSON.
 */
package com.galtero.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.brightcove.player.model.Playlist;
import com.brightcove.player.model.Video;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for storing panel animation coordinates and screenshot gallery as well as other info
 * of a link. It is stored as JSON in the panim table.
 * JSON structure:
 * vid is video id.
 * pid is playlist id.
 * iid is inline video id.
 * sc is screen coordinates. Stored as x1,y1,x2,y2 of coordinates for a rectangle.
 * mc is movie player coordinates. Stored as x1,y1,x2,y2 of coordinates for a rectangle.
 * pc is purchase button coords. Stored as x1,y1,x2,y2 of coordinates for a rectangle.
 * ic is inline coordinates. Stored as x1,y1,x2,y2 of coordinates for a rectangle.
 * istc is set of coordinates for impulse scroll toc.
 * istp is "padding" for impulse scroll TOC, array indexes are 0=top, 1=right, 2=bottom, 3=left.
 * istu is TOC content URL. The image is loaded from the file cache.
 * istw is TOC content width.
 * ista is array of impulse scroll TOC entries.
 * ImpulseScrollTOC array element consists of:
 * sr is sensitive_rail (boolean)
 * tb is touch_behaviour (boolean)
 * dcz is double_click_zoom (boolean)
 * gz is gesture_zoom (boolean)
 * ahm is autohide_mode (boolean)
 * ha is hardware_acceleration (boolean)
 * bs is bounce_scroll (boolean)
 * ss is scroll_speed (int)
 * cc is cursor_color (string)
 * cb is cursor border (string)
 * hsa is the array of hotspots
 * A hotspot element is an object of following form:
 * c for coordinates (rect struct)
 * p for page ref
 * sgc is swipe gallery coordinates.
 * sga is array of swipe galleries (ta is tab align, t is tab URL, ims is array of image URLs).
 * g is array of screenshot gallery. Each element has form
 * f is URL of full-sized screenshot
 * t is URL of thumbnail
 * c is caption
 */
public class PanelAnimation {
    /**
     * Log tag, used only by updateResources when serialisation or the table replace fails.
     */
    private static final String TAG = "PanelAnimation";
    /**
     * Top-level JSON keys. The constructor reads each one only when it is present, and asJSON
     * writes it back under the same name, so the two must be changed together.
     */
    private static final String JSON_VIDEOID = "vid";
    private static final String JSON_PLAYLISTID = "pid";
    private static final String JSON_INLINEID = "iid";
    private static final String JSON_SCREENCOORDS = "sc";
    private static final String JSON_MOVIECOORDS = "mc";
    private static final String JSON_PURCHASECOORDS = "pc";
    private static final String JSON_INLINECOORDS = "ic";
    private static final String JSON_GALLERY = "g";
    private static final String JSON_RAWIMPULSESCROLLTOCCOORDS ="istc";
    private static final String JSON_IMPULSESCROLLTOC_CONTENTURL="istu";
    private static final String JSON_IMPULSESCROLLTOC_PADDINGS = "istp";
    private static final String JSON_IMPULSESCROLLTOC_WIDTH = "istw";
    private static final String JSON_IMPULSESCROLLTOC_ARRAY = "ista";
    private static final String JSON_SWIPEGALLERYCOORDS="sgc";
    private static final String JSON_SWIPEGALLERY_ARRAY = "sga";

    /*A coordinate set for a rect is set of numbers of form:
     *x1,y1,x2,y2
     *Where x1,y1 are top left corner, x2,y2 are bottom right corner
     */
    private static final String JSON_X1 = "x1";
    private static final String JSON_Y1 = "y1";
    private static final String JSON_X2 = "x2";
    private static final String JSON_Y2 = "y2";
    /**
     * Player identifiers kept exactly as read from vid, pid and iid. asJSON writes them with
     * putOpt, so a null id produces no key.
     */
    private String mBrightCoveVideoId;
    private String mBrightCovePlaylistId;
    private String mBrightCoveInlineVideoId;
    /**
     * Rectangles built by getRect, or null when their key was absent. putRect writes no
     * coordinates for a null or empty rectangle, so an empty rectangle does not survive a save and
     * reload as coordinates.
     */
    private Rect mRawScreenCoords;
    private Rect mRawMovieCoords;
    private Rect mRawPurchaseCoords;
    private Rect mInlineCoords;
    private Rect mRawImpulseTOCCoords;
    private Rect mRawSwipeGalleryCoords;
    /**
     * Decoded from mImpulseTOCContentURL by getResources and never serialised. hasImpulseScrollTOC
     * needs it to be loaded and not recycled.
     */
    private Bitmap mImpulseTOCContentBitmap;
    private String mImpulseTOCContentURL;
    private int mImpulseTOCWidth;    
    /**
     * Always four slots, indexed top=0, right=1, bottom=2, left=3 to match the four side getters.
     * The slots stay zero until they are parsed or set. The array is never replaced, so its length
     * stays four, and asJSON writes all four values every time.
     */
    private int[] mImpulseTOCPaddings = new int[4];
    /**
     * Null until parsed from sga or created by addSwipeGallery. Its order is the order the
     * galleries are saved, loaded and deleted in.
     */
    private ArrayList<SwipeGallery> mSwipeGalleries;
    private ArrayList<ImpulseScrollTOC> mImpulseScrollTOCs;
    /**
     * Null until parsed or first added. An empty g array leaves it null, and
     * clearScreenshotGallery leaves it empty but non-null.
     */
    private Vector<ScreenshotGalleryImage> mScreenshotGallery;
	/**
	 * The inline video, the playlist and the gallery derived from the playlist. Only their setters
	 * fill them, and asJSON ignores them.
	 */
	private Video mSingleVideo;
	private Playlist mVideoList;
	private Vector<VideoGalleryImage> mVideoGallery;
    
    /**Holds single gallery image*/
    public class ScreenshotGalleryImage {
        /**
         * Keys for the full-image URL (f), the thumbnail URL (t) and the caption (c) inside one g
         * element.
         */
        private static final String JSON_CAPTION = "c";
        private static final String JSON_THUMB = "t";
        private static final String JSON_FILENAME = "f";
        private String mCaption;
        private Bitmap mScreenshot;
        private Bitmap mThumb;
        /**
         * True only after verifyAndLoadBitmaps has decoded both bitmaps. Parsing and the default
         * constructor leave it false.
         */
        private boolean mIsImageValid;
        private String mFilenameURL;
        private String mThumbURL;
        
        public ScreenshotGalleryImage() {
            mIsImageValid = false;
        }
        
        /**
         * A missing key leaves its field null. No bitmap is decoded here, so isImageValid stays
         * false until verifyAndLoadBitmaps runs.
         */
        public ScreenshotGalleryImage(JSONObject js) throws JSONException {
            if (js.has(JSON_FILENAME))
                mFilenameURL = js.getString(JSON_FILENAME);
            if (js.has(JSON_THUMB))
                mThumbURL = js.getString(JSON_THUMB);
            if (js.has(JSON_CAPTION))
                mCaption = js.getString(JSON_CAPTION);
        }
        
        public void setFilenameURL(String fnUrl) {
            mFilenameURL = fnUrl;
        }
        
        public void setThumbURL(String thumbUrl) {
            mThumbURL = thumbUrl;
        }
        
        public String getFilenameURL() {
            return mFilenameURL;
        }
        
        public String getThumbURL() {
            return mThumbURL;
        }

        public boolean isImageValid() {
            return mIsImageValid;
        }
        
        public String getCaption() {
            return mCaption;
        }
        
        public void setCaption(String caption) {
            mCaption = caption;
        }
        
        public Bitmap getFilenameBitmap() {
            return mScreenshot;
        }
        
        public Bitmap getThumbBitmap() {
            return mThumb;
        }
        
        /**
         * Clears the previous state first, so a failed reload never keeps old bitmaps or a stale
         * valid flag. The thumbnail is decoded only after the full image succeeds. A missing
         * thumbnail also drops the full image, so the two bitmaps and the flag are either all set
         * or all cleared. Example: the full image decodes but the thumbnail is not cached, so both
         * bitmaps end up null and the flag is false.
         */
        public void verifyAndLoadBitmaps() {
            mIsImageValid = false;
        	mScreenshot = null;
        	mThumb = null;
            mScreenshot = decodeBitmapFromFilecache(mFilenameURL);
            if (mScreenshot != null) {
                mThumb = decodeBitmapFromFilecache(mThumbURL);
                if (mThumb == null) {
                    mScreenshot = null;
                } else
                    mIsImageValid = true;
            }
        }
        
        /**
         * putOpt skips null values, so unset URLs or caption produce no key. The bitmaps and the
         * valid flag are not saved.
         */
        public JSONObject asJSON() throws JSONException {
            JSONObject ret = new JSONObject();
            ret.putOpt(JSON_FILENAME, mFilenameURL);
            ret.putOpt(JSON_THUMB, mThumbURL);
            ret.putOpt(JSON_CAPTION, mCaption);
            return ret;
        }
    }
    
    
    /**
     * One element of the ista array: viewer flags, scroll speed, cursor strings and an optional
     * list of hotspots. Each is stored under the short keys below.
     */
    public class ImpulseScrollTOC {
        private static final String JSON_SENSITIVERAIL = "sr";
        private static final String JSON_TOUCHBEHAVIOUR="tb";
        private static final String JSON_DOUBLECLICKZOOM="dcz";
        private static final String JSON_GESTUREZOOM="gz";
        private static final String JSON_AUTOHIDEMODE="ahm";
        private static final String JSON_HARDWAREACCELERATION="ha";
        private static final String JSON_BOUNCESCROLL="bs";
        private static final String JSON_SCROLLSPEED="ss";
        private static final String JSON_CURSORCOLOR="cc";
        private static final String JSON_CURSORBORDER="cb";
        private static final String JSON_HOTSPOTARRAY = "hsa";
        /**
         * When a key is missing from the JSON, the flags and scroll speed keep their defaults of
         * false and 0.
         */
        private boolean mIsSensitiveRail;
        private boolean mIsTouchBehaviour;
        private boolean mIsDoubleClickZoom;
        private boolean mIsGestureZoom;
        private boolean mIsAutohideMode;
        private boolean mIsHardwareAccelerated;
        private boolean mIsBounceScroll;
        private int mScrollSpeed;
        private String mCursorColor;
        private String mCursorBorder;
        /**
         * Null until hsa is parsed or addHotspot is first called. asJSON writes hsa only when the
         * list exists, so a parsed empty array is saved back as an empty array, while a TOC that
         * never had one gets no key.
         */
        private ArrayList<Hotspot> mHotspots;
        
        /**
         * A rectangle on the TOC content tied to a page reference. It reads and writes its
         * rectangle through the outer PanelAnimation's getRect and putRect.
         */
        public  class Hotspot {
            private static final String JSON_COORDS="c";
            private static final String JSON_PAGEREF="p";
            private Rect mCoords;
            private String mPageRef;
            
            public Hotspot()
            {}
            
            /**
             * A present c object must hold all four integer keys, or getRect throws JSONException
             * and the whole parse fails. p is stored as read, without the page: prefix handling
             * that setPageRef applies.
             */
            protected Hotspot(JSONObject js) throws JSONException
            {
                if (js.has(JSON_COORDS))
                    mCoords = PanelAnimation.this.getRect(js.getJSONObject(JSON_COORDS));
                if (js.has(JSON_PAGEREF))
                    mPageRef = js.getString(JSON_PAGEREF);
            }
            
            /**
             * Leaves out c for a null or empty rectangle and p for a blank page reference, so a
             * hotspot with neither set saves as an empty object.
             */
            protected JSONObject asJSON() throws JSONException
            {
                JSONObject ret = new JSONObject();
                if (mCoords != null && !mCoords.isEmpty())
                    PanelAnimation.this.putRect(ret, JSON_COORDS, mCoords);
                if (mPageRef != null && !mPageRef.trim().equals(""))
                    ret.put(JSON_PAGEREF, mPageRef);
                return ret;
            }
            
            /**
             * @param coords the coords to set
             */
            public void setCoords(Rect coords) {
                // Empty rectangles are stored as null. For example, Rect(5,5,5,20) has zero width,
                // so isEmpty is true and the field becomes null.
                mCoords = (coords != null && !coords.isEmpty())? coords : null;
            }
            /**
             * @return the coords
             */
            public Rect getCoords() {
                return mCoords;
            }
            /**
             * @param pageRef the pageRef to set
             */
            public void setPageRef(String pageRef) {
                // pageRef must be non-null because trim is called on it directly. Only a value
                // with the page: prefix is kept, minus the prefix. For example, " page:12 " trims
                // to "page:12" and stores "12", while "12" on its own clears the field to null.
                String s = pageRef.trim();
                mPageRef = null;
                if (s.startsWith("page:"))
                    mPageRef = s.substring("page:".length());
            }
            /**
             * @return the pageRef
             */
            public String getPageRef() {
                return mPageRef;
            }
        }
        
        public ImpulseScrollTOC(){}
        
        /**
         * Reads each key only when present, so a partial object keeps the defaults for everything
         * it omits. Any hotspot that fails to parse aborts the whole TOC with JSONException.
         */
        protected ImpulseScrollTOC(JSONObject js) throws JSONException {
            if (js.has(JSON_SENSITIVERAIL))
                mIsSensitiveRail = js.getBoolean(JSON_SENSITIVERAIL);
            if (js.has(JSON_TOUCHBEHAVIOUR))
                mIsTouchBehaviour = js.getBoolean(JSON_TOUCHBEHAVIOUR);
            if (js.has(JSON_DOUBLECLICKZOOM))
                mIsDoubleClickZoom = js.getBoolean(JSON_DOUBLECLICKZOOM);
            if (js.has(JSON_GESTUREZOOM))
                mIsGestureZoom = js.getBoolean(JSON_GESTUREZOOM);
            if (js.has(JSON_AUTOHIDEMODE))
                mIsAutohideMode = js.getBoolean(JSON_AUTOHIDEMODE);
            if (js.has(JSON_HARDWAREACCELERATION))
                mIsHardwareAccelerated = js.getBoolean(JSON_HARDWAREACCELERATION);
            if (js.has(JSON_BOUNCESCROLL))
                mIsBounceScroll = js.getBoolean(JSON_BOUNCESCROLL);
            if (js.has(JSON_SCROLLSPEED))
                mScrollSpeed = js.getInt(JSON_SCROLLSPEED);
            if (js.has(JSON_CURSORCOLOR))
                mCursorColor = js.getString(JSON_CURSORCOLOR);
            if (js.has(JSON_CURSORBORDER))
                mCursorBorder = js.getString(JSON_CURSORBORDER);
            // Hotspots keep the array order. The list is sized to the array length, and an empty
            // array gives an empty list rather than null.
            if (js.has(JSON_HOTSPOTARRAY)) {
                JSONArray hotspots = js.getJSONArray(JSON_HOTSPOTARRAY);
                int n = hotspots.length();
                mHotspots = new ArrayList<Hotspot>(n);
                for (int i = 0; i < n; ++i)
                    mHotspots.add(new Hotspot(hotspots.getJSONObject(i)));
            }
        }
        
        /**
         * Flags and speed are always written, even at their defaults. The cursor strings are
         * written only when non-blank, and hotspots only when the list exists.
         */
        protected JSONObject asJSON() throws JSONException {
            JSONObject ret = new JSONObject();
            ret.put(JSON_SENSITIVERAIL, mIsSensitiveRail);
            ret.put(JSON_TOUCHBEHAVIOUR, mIsTouchBehaviour);
            ret.put(JSON_DOUBLECLICKZOOM, mIsDoubleClickZoom);
            ret.put(JSON_GESTUREZOOM, mIsGestureZoom);
            ret.put(JSON_AUTOHIDEMODE, mIsAutohideMode);
            ret.put(JSON_HARDWAREACCELERATION, mIsHardwareAccelerated);
            ret.put(JSON_BOUNCESCROLL, mIsBounceScroll);
            ret.put(JSON_SCROLLSPEED, mScrollSpeed);
            if (mCursorColor != null && !mCursorColor.trim().equals(""))
                ret.put(JSON_CURSORCOLOR, mCursorColor);
            if (mCursorBorder != null && !mCursorBorder.trim().equals(""))
                ret.put(JSON_CURSORBORDER, mCursorBorder);
            if (mHotspots != null) {
                JSONArray hotspots = new JSONArray();
                int n = mHotspots.size();
                for (int i = 0; i < n; ++i)
                    hotspots.put(mHotspots.get(i).asJSON());
                ret.put(JSON_HOTSPOTARRAY, hotspots);
            }
            return ret;
        }
        
        /**
         * @param isSensitiveRail the isSensitiveRail to set
         */
        public void setSensitiveRail(boolean isSensitiveRail) {
            mIsSensitiveRail = isSensitiveRail;
        }

        /**
         * @return the isSensitiveRail
         */
        public boolean isSensitiveRail() {
            return mIsSensitiveRail;
        }

        /**
         * @param scrollSpeed the scrollSpeed to set
         */
        public void setScrollSpeed(int scrollSpeed) {
            mScrollSpeed = scrollSpeed;
        }

        /**
         * @return the scrollSpeed
         */
        public int getScrollSpeed() {
            return mScrollSpeed;
        }

        /**
         * @param cursorColor the cursorColor to set
         */
        public void setCursorColor(String cursorColor) {
            mCursorColor = cursorColor;
        }

        /**
         * @return the cursorColor
         */
        public String getCursorColor() {
            return mCursorColor;
        }

        /**
         * @param cursorBorder the cursorBorder to set
         */
        public void setCursorBorder(String cursorBorder) {
            mCursorBorder = cursorBorder;
        }

        /**
         * @return the cursorBorder
         */
        public String getCursorBorder() {
            return mCursorBorder;
        }

        /**
         * @param isTouchBehaviour the isTouchBehaviour to set
         */
        public void setTouchBehaviour(boolean isTouchBehaviour) {
            mIsTouchBehaviour = isTouchBehaviour;
        }

        /**
         * @return the isTouchBehaviour
         */
        public boolean isTouchBehaviour() {
            return mIsTouchBehaviour;
        }

        /**
         * @param isDoubleClickZoom the isDoubleClickZoom to set
         */
        public void setDoubleClickZoom(boolean isDoubleClickZoom) {
            mIsDoubleClickZoom = isDoubleClickZoom;
        }

        /**
         * @return the isDoubleClickZoom
         */
        public boolean isDoubleClickZoom() {
            return mIsDoubleClickZoom;
        }

        /**
         * @param isGestureZoom the isGestureZoom to set
         */
        public void setGestureZoom(boolean isGestureZoom) {
            mIsGestureZoom = isGestureZoom;
        }

        /**
         * @return the isGestureZoom
         */
        public boolean isGestureZoom() {
            return mIsGestureZoom;
        }

        /**
         * @param isAutohideMode the isAutohideMode to set
         */
        public void setAutohideMode(boolean isAutohideMode) {
            mIsAutohideMode = isAutohideMode;
        }

        /**
         * @return the isAutoHideMode
         */
        public boolean isAutohideMode() {
            return mIsAutohideMode;
        }

        /**
         * @param isHardwareAccelerated the isHardwareAccelerated to set
         */
        public void setHardwareAcceleration(boolean isHardwareAccelerated) {
            mIsHardwareAccelerated = isHardwareAccelerated;
        }

        /**
         * @return the isHardwareAccelerated
         */
        public boolean isHardwareAccelerated() {
            return mIsHardwareAccelerated;
        }

        /**
         * @param isBounceScroll the isBounceScroll to set
         */
        public void setBounceScroll(boolean isBounceScroll) {
            mIsBounceScroll = isBounceScroll;
        }

        /**
         * @return the isBounceScroll
         */
        public boolean isBounceScroll(){
            return mIsBounceScroll;
        }
        
        /**
         * Creates the list on first use, so a TOC built in code has no hsa key until a hotspot is
         * added.
         */
        public void addHotspot(Hotspot hsp) {
            if (mHotspots == null)
                mHotspots = new ArrayList<Hotspot>();
            mHotspots.add(hsp);
        }
        
        public int getHotspotListSize() {
            return (mHotspots == null)? 0 : mHotspots.size();
        }
        
        /**
         * Check getHotspotListSize first. With no hotspots the list is null and this call throws.
         */
        public Hotspot getHotspot(int index) {
            return mHotspots.get(index);
        }
    }

    /** class for swipegallery*/
    public class SwipeGallery
    {
        /**
         * Keys for tab alignment (ta), tab image URL (t) and the array of image URLs (ims) inside
         * one sga element.
         */
        private static final String TABALIGN="ta";
        private static final String TABURL="t";
        private static final String IMAGEURL="ims";
        private String mTabAlign;
        private String mTabURL;
        /**
         * Null until parsed or first added. Its order decides the order of mBitmaps and of
         * generateResourceURList.
         */
        private ArrayList<String> mImageURLs;
        private Bitmap mTabBitmap;
        /**
         * Filled by verifyAndLoadImages in the same order as mImageURLs, and only up to the first
         * image that fails to decode.
         */
        private ArrayList<Bitmap> mBitmaps;

        /**
    	 * @param tabAlign the tabAlign to set
    	 */
    	public void setTabAlign(String tabAlign) {
    		mTabAlign = tabAlign;
    	}

    	/**
    	 * @return the mTabAlign
    	 */
    	public String getTabAlign() {
    		return mTabAlign;
    	}

		/**
		 * @param tabURL the tabURL to set
		 */
		public void setTabURL(String tabURL) {
			// Blank or null input is stored as null, which asJSON and verifyAndLoadImages then
			// treat as having no tab image.
			if (tabURL!=null && !tabURL.trim().equals(""))
				mTabURL = tabURL;
			else
				mTabURL = null;
		}

		/**
		 * @return the tabURL
		 */
		public String getTabURL() {
			return mTabURL;
		}

		/**
		 * Null or blank URLs are ignored. The list is created on the first accepted URL, so
		 * getImageURListSize reports 0 until then.
		 */
		public void addImageURL(String imageURL)
		{
			if (imageURL!=null&&!imageURL.trim().equals(""))
			{
				if (mImageURLs==null)
					mImageURLs=new ArrayList<String>();
				mImageURLs.add(imageURL);
			}
		}

		public int getImageURListSize()
		{
			return (mImageURLs==null)? 0 : mImageURLs.size();
		}
		
		/**
		 * Check getImageURListSize first. Without any URLs the list is null and this call throws.
		 */
		public String getImageURL(int index)
		{
			return mImageURLs.get(index);
		}

		public SwipeGallery()
        {
        }
        
		/**
		 * Unlike setTabURL and addImageURL, values are taken exactly as read, so a blank tab URL
		 * or image URL from the JSON is kept.
		 */
		protected SwipeGallery(JSONObject js) throws JSONException 
		{
			if (js.has(TABALIGN))
				mTabAlign = js.getString(TABALIGN);
			if (js.has(TABURL))
				mTabURL = js.getString(TABURL);
			if (js.has(IMAGEURL))
			{
				JSONArray urls = js.getJSONArray(IMAGEURL);
				int n = urls.length();
				mImageURLs = new ArrayList<String>(n);
				for (int i = 0; i < n; ++i)
				{
					mImageURLs.add(urls.getString(i));
				}
			}
		}

		/**
		 * ta is always passed to put, t is written only when a tab URL is set, and ims only when
		 * the URL list exists.
		 */
		protected JSONObject asJSON() throws JSONException 
		{
			JSONObject ret = new JSONObject();
			
			ret.put(TABALIGN, mTabAlign);
			if (mTabURL!=null)
				ret.put(TABURL,mTabURL);

			if (mImageURLs!=null)
			{
				JSONArray imageURLs = new JSONArray();
				int n = mImageURLs.size();
			
				for (int i = 0; i<n; ++i)
				{
					imageURLs.put(mImageURLs.get(i));
				}

				ret.put(IMAGEURL, imageURLs);
			}
			return ret;
		}
		
		/**
		 * Returns false at the first bitmap that fails. The tab image is checked first (skipped
		 * when there is no tab URL), then each image URL in order. Example: with three image URLs
		 * where the second is not cached, mBitmaps holds only the first bitmap, the loop stops,
		 * and the method returns false. A failed tab image skips all image decoding.
		 */
		public boolean verifyAndLoadImages()
		{
            boolean ret=true;

			if (mTabURL!=null && !mTabURL.trim().equals(""))
			{
                mTabBitmap = decodeBitmapFromFilecache(mTabURL);
                ret=ret&&mTabBitmap!=null;
			}
            
            if (ret && mImageURLs != null)
            {
                int j = mImageURLs.size();
                
                for (int i=0; i<j; ++i)
                {
                    String imageURL=mImageURLs.get(i);
                    
                    Bitmap tmpBmp = decodeBitmapFromFilecache(imageURL);
                    ret = ret && tmpBmp != null;

                    if (!ret) break;
                    
                    if (mBitmaps == null)
                        mBitmaps = new ArrayList<Bitmap>(j);
                    
                    mBitmaps.add(tmpBmp);
                }
            }
            
            return ret;
		}
		
	    /**
	     * Valid only after verifyAndLoadImages. Indexes match mImageURLs only for the images that
	     * loaded, and the list is null before any load.
	     */
	    public Bitmap getBitmapAt(int index)
	    {
	        return mBitmaps.get(index);
	    }
	    
	    public Bitmap getTabBitmap()
	    {
	    	return mTabBitmap;
	    }
    }
    
	/**
	 * Pairs a player Video with its still-image URL and an optional thumbnail bitmap. There is no
	 * setter for the URL, so setPanelAnimationVideoPlaylist writes that field directly.
	 */
	public class VideoGalleryImage {
		private Video mVideo;
		private String mThumbURL;
		private Bitmap mThumb;
		
		public VideoGalleryImage()
		{
			
		}
		
		public void setVideo(Video video)
		{
			mVideo = video;
		}
		
		public void setThumb(Bitmap thumb)
		{
			mThumb = thumb;
		}
		
		public Video getVideo()
		{
			return mVideo;
		}
		
		public String getThumbURL()
		{
			return mThumbURL;
		}
		
		public Bitmap getThumb()
		{
			return mThumb;
		}
	}

    /**Constructor from JSON*/
    public PanelAnimation(JSONObject js) throws JSONException {
    	// The default constructor adds nothing beyond the field initialisers, so the four-slot
    	// padding array already exists before istp is read.
    	this();
    	
        if (js.has(JSON_VIDEOID))
            mBrightCoveVideoId = js.getString(JSON_VIDEOID);
        if (js.has(JSON_PLAYLISTID))
            mBrightCovePlaylistId = js.getString(JSON_PLAYLISTID);
        if (js.has(JSON_INLINEID))
            mBrightCoveInlineVideoId = js.getString(JSON_INLINEID);
        
        if (js.has(JSON_SCREENCOORDS))
            mRawScreenCoords = getRect(js.getJSONObject(JSON_SCREENCOORDS));
        if (js.has(JSON_MOVIECOORDS))
            mRawMovieCoords = getRect(js.getJSONObject(JSON_MOVIECOORDS));
        if (js.has(JSON_PURCHASECOORDS))
            mRawPurchaseCoords = getRect(js.getJSONObject(JSON_PURCHASECOORDS));
        if (js.has(JSON_INLINECOORDS))
        	mInlineCoords = getRect(js.getJSONObject(JSON_INLINECOORDS));
        // Screenshot elements keep their array order. An empty g array leaves the gallery null,
        // which the size getter reports as 0.
        if (js.has(JSON_GALLERY)) {
            final JSONArray gallery = js.getJSONArray(JSON_GALLERY);
            if (gallery != null) {
                final int s = gallery.length();
                if (s > 0) {
                    mScreenshotGallery = new Vector<PanelAnimation.ScreenshotGalleryImage>();
                    for (int i = 0; i < s; ++i)
                        mScreenshotGallery.add(new ScreenshotGalleryImage(gallery.getJSONObject(i)));
                }
            }
        }
        if (js.has(JSON_SWIPEGALLERYCOORDS))
        	mRawSwipeGalleryCoords = getRect((js.getJSONObject(JSON_SWIPEGALLERYCOORDS)));
        // Each sga element becomes one SwipeGallery, in order. A malformed element aborts the
        // whole constructor with JSONException.
        if (js.has(JSON_SWIPEGALLERY_ARRAY))
        {
        	JSONArray swipesRaw = js.getJSONArray(JSON_SWIPEGALLERY_ARRAY);
        	
        	int s=swipesRaw.length();
        	mSwipeGalleries = new ArrayList<SwipeGallery> (s);
        	
        	for (int i=0;i<s;++i)
        	{
        		JSONObject nextSwipeGallery = swipesRaw.getJSONObject(i);
        		mSwipeGalleries.add(new SwipeGallery(nextSwipeGallery));
        	}
        }
        if (js.has(JSON_RAWIMPULSESCROLLTOCCOORDS))
            mRawImpulseTOCCoords = getRect(js.getJSONObject(JSON_RAWIMPULSESCROLLTOCCOORDS));
        if (js.has(JSON_IMPULSESCROLLTOC_CONTENTURL))
            mImpulseTOCContentURL = js.getString(JSON_IMPULSESCROLLTOC_CONTENTURL);
        if (js.has(JSON_IMPULSESCROLLTOC_WIDTH))
            mImpulseTOCWidth = js.getInt(JSON_IMPULSESCROLLTOC_WIDTH);
        // Exactly four values are read. An istp array with fewer than four entries throws
        // JSONException and aborts parsing, and entries beyond the fourth are ignored.
        if (js.has(JSON_IMPULSESCROLLTOC_PADDINGS)) {
            JSONArray paddings = js.getJSONArray(JSON_IMPULSESCROLLTOC_PADDINGS);
            for (int k = 0; k < mImpulseTOCPaddings.length; ++k)
                mImpulseTOCPaddings[k] = paddings.getInt(k);
        }
        // Each ista element becomes one ImpulseScrollTOC, in order. The list is created even for
        // an empty array, so that case saves back as an empty array.
        if (js.has(JSON_IMPULSESCROLLTOC_ARRAY)) {
            JSONArray impTOCRaw = js.getJSONArray(JSON_IMPULSESCROLLTOC_ARRAY);
            int s = impTOCRaw.length();
            mImpulseScrollTOCs = new ArrayList<ImpulseScrollTOC>(s);
            for (int i = 0; i < s; ++i) {
                JSONObject nextImpulseTOC = impTOCRaw.getJSONObject(i);
                mImpulseScrollTOCs.add(new ImpulseScrollTOC(nextImpulseTOC));
            }
        }
    }
        
    /**Default constructor.*/
    public PanelAnimation() {
    }
    
    /**
     * asJSON is called on save-to-db op
     */
    public JSONObject asJSON() throws JSONException {
        // Builds the object stored by updateResources. Its keys mirror what the JSON constructor
        // reads, so output from this method parses back into equal fields. The exceptions are
        // empty rectangles, which go back without coordinates, and the in-memory bitmaps and video
        // objects, which are not saved.
        final JSONObject ret = new JSONObject();
        
        ret.putOpt(JSON_VIDEOID, mBrightCoveVideoId);
        ret.putOpt(JSON_PLAYLISTID, mBrightCovePlaylistId);
        ret.putOpt(JSON_INLINEID, mBrightCoveInlineVideoId);
        
        // putRect is called for each of these rectangles even when it is null or empty. It decides
        // on its own whether coordinates are written.
        putRect(ret, JSON_SCREENCOORDS, mRawScreenCoords);
        putRect(ret, JSON_MOVIECOORDS, mRawMovieCoords);
        putRect(ret, JSON_PURCHASECOORDS, mRawPurchaseCoords);
        putRect(ret, JSON_INLINECOORDS, mInlineCoords);

        // The gallery is written only when it has at least one element, which matches the
        // constructor leaving an empty g array unparsed.
        if (mScreenshotGallery != null) {
            final int s = mScreenshotGallery.size();
            if (s > 0) {
                final JSONArray gallery = new JSONArray();
                for (int i =0; i < s; ++i)
                    gallery.put(mScreenshotGallery.elementAt(i).asJSON());
                ret.put(JSON_GALLERY, gallery);
            }
        }
        
        putRect(ret, JSON_SWIPEGALLERYCOORDS, mRawSwipeGalleryCoords);
        
        // Every swipe gallery is written, including empty ones, in list order.
        if (mSwipeGalleries != null)
        {
        	JSONArray rawGalleries=new JSONArray();
        	
        	final int s = mSwipeGalleries.size();
        	
        	for (int i=0; i<s; ++i)
        	{
        		SwipeGallery nextGallery=mSwipeGalleries.get(i);
        		
        		rawGalleries.put(nextGallery.asJSON());
        	}
        	
        	ret.put(JSON_SWIPEGALLERY_ARRAY, rawGalleries);
        }
        
        // The TOC rectangle is written only when it is non-empty. Otherwise its key is not handed
        // to putRect at all.
        if (mRawImpulseTOCCoords != null && !mRawImpulseTOCCoords.isEmpty())
            putRect(ret, JSON_RAWIMPULSESCROLLTOCCOORDS, mRawImpulseTOCCoords);
        
        if (mImpulseTOCPaddings != null) {
            JSONArray paddings = new JSONArray();
            for (int k = 0; k < mImpulseTOCPaddings.length; ++k)
                paddings.put(mImpulseTOCPaddings[k]);
            ret.put(JSON_IMPULSESCROLLTOC_PADDINGS, paddings);
        }
        
        if (mImpulseTOCContentURL != null && !mImpulseTOCContentURL.trim().equals(""))
            ret.put(JSON_IMPULSESCROLLTOC_CONTENTURL, mImpulseTOCContentURL);

        // The width is always written, so an unset width saves as 0. The constructor then reads 0,
        // the same as the default.
        ret.put(JSON_IMPULSESCROLLTOC_WIDTH, mImpulseTOCWidth);
        
        if (mImpulseScrollTOCs != null) {
            JSONArray rawTOCs = new JSONArray();
            int s = mImpulseScrollTOCs.size();
            for (int i = 0; i < s; ++i) {
                ImpulseScrollTOC nextScrollImpulseTOC = mImpulseScrollTOCs.get(i);
                rawTOCs.put(nextScrollImpulseTOC.asJSON());
            }
            ret.put(JSON_IMPULSESCROLLTOC_ARRAY, rawTOCs);
        }
        return ret;
    }
    
    /**Function for adding a Rect element to the JSONObject passed.
     * An empty or null rect puts null under the key.
     */
    private void putRect(JSONObject obj, String key, Rect rect) 
    throws JSONException {
        // Rect.isEmpty is true when right <= left or bottom <= top. For example, (0,0,0,10) has
        // zero width and gets no coordinate object.
        if (rect != null && rect.isEmpty() == false) {
            final JSONObject rectObj = new JSONObject();
            rectObj.put(JSON_X1, rect.left);
            rectObj.put(JSON_Y1, rect.top);
            rectObj.put(JSON_X2, rect.right);
            rectObj.put(JSON_Y2, rect.bottom);
            obj.put(key, rectObj);
        } else
            obj.put(key, null);
    }
    
    /**Function for reading a Rect element from the JSONObject passed.
     */
    private Rect getRect(JSONObject rectObj) throws JSONException {
        // All four keys are required, and a missing one makes getInt throw JSONException. The
        // values are not reordered, so reversed corners such as x1=50, x2=10 are returned as read
        // and then count as empty.
        Rect ret = new Rect();
        ret.left = rectObj.getInt(JSON_X1);
        ret.top  = rectObj.getInt(JSON_Y1);
        ret.right= rectObj.getInt(JSON_X2);
        ret.bottom=rectObj.getInt(JSON_Y2);
        return ret;
    }
    
    /**
     * @return the mBrightCoveVideoId
     */
    public String getBrightCoveVideoId() {
        return mBrightCoveVideoId;
    }

    /**
     * @param mBrightCoveVideoId the mBrightCoveVideoId to set
     */
    public void setBrightCoveVideoId(String mBrightCoveVideoId) {
        this.mBrightCoveVideoId = mBrightCoveVideoId;
    }

    /**
     * @return the mBrightCovePlaylistId
     */
    public String getBrightCovePlaylistId() {
        return mBrightCovePlaylistId;
    }

    /**
     * @param mBrightCovePlaylistId the mBrightCovePlaylistId to set
     */
    public void setBrightCovePlaylistId(String mBrightCovePlaylistId) {
        this.mBrightCovePlaylistId = mBrightCovePlaylistId;
    }

    /**
     * @return the mBrightCoveInlineVideoId
     */
    public String getBrightCoveInlineVideoId() {
        return mBrightCoveInlineVideoId;
    }

    /**
     * @param mBrightCoveInlineVideoId the mBrightCoveInlineVideoId to set
     */
    public void setBrightCoveInlineVideoId(String mBrightCoveInlineVideoId) {
        this.mBrightCoveInlineVideoId = mBrightCoveInlineVideoId;
    }

    /**
     * @return the mRawScreenCoords
     */
    public Rect getRawScreenCoords() {
        return mRawScreenCoords;
    }

    /**
     * @param mRawScreenCoords the mRawScreenCoords to set
     */
    public void setRawScreenCoords(Rect mRawScreenCoords) {
        this.mRawScreenCoords = mRawScreenCoords;
    }

    /**
     * @return the mRawMovieCoords
     */
    public Rect getRawMovieCoords() {
        return mRawMovieCoords;
    }

    /**
     * @param mRawMovieCoords the mRawMovieCoords to set
     */
    public void setRawMovieCoords(Rect mRawMovieCoords) {
        this.mRawMovieCoords = mRawMovieCoords;
    }

    /**
     * @return the mRawPurchaseCoords
     */
    public Rect getRawPurchaseCoords() {
        return mRawPurchaseCoords;
    }

    /**
     * @param mRawPurchaseCoords the mRawPurchaseCoords to set
     */
    public void setRawPurchaseCoords(Rect mRawPurchaseCoords) {
        this.mRawPurchaseCoords = mRawPurchaseCoords;
    }
    
    /**
     * @return the inline video coordinates
     */
    public Rect getRawInlineVideoCoords() {
    	return mInlineCoords;
    }
    
    /**
     * @param inlineCoords the inlineCoords to set
     */
    public void setInlineVideoCoords(Rect inlineCoords) {
    	mInlineCoords = inlineCoords;
    }
    
    /**
     * Safe to call at any time. The gallery is null until something is parsed or added, and this
     * returns 0 for that case.
     */
    public int getScreenshotGallerySize() {
        return (mScreenshotGallery != null)? mScreenshotGallery.size() : 0;
    }
    
    /**
     * Check getScreenshotGallerySize first. A null gallery or an out-of-range index throws.
     */
    public ScreenshotGalleryImage getScreenshotGalleryElement(int i) {
        return mScreenshotGallery.elementAt(i);
    }
    
    /**
     * Always leaves an empty, non-null gallery. asJSON then writes no g key, because it skips
     * empty galleries.
     */
    public void clearScreenshotGallery() {
        if (mScreenshotGallery != null)
            mScreenshotGallery.clear();
        else
            mScreenshotGallery = new Vector<ScreenshotGalleryImage>();
    }
    
    /**
     * Creates the gallery on first use. The image is added as given, with no bitmap loading or
     * validation.
     */
    public void addScreenshotImage(ScreenshotGalleryImage img) {
        if (mScreenshotGallery == null)
            mScreenshotGallery = new Vector<ScreenshotGalleryImage>();
        mScreenshotGallery.add(img);
    }
    
    /**Generate URL list of image and thumbnail URLs for app to load*/
    public List<String> generateResourceURList() {
        // Returns null, not an empty list, when there is no screenshot gallery, no swipe gallery
        // and no TOC content URL. Callers must handle both null and a list.
        List<String> result = null;
        if ((mScreenshotGallery == null || mScreenshotGallery.size() == 0)
        		&& (mSwipeGalleries == null || mSwipeGalleries.size() == 0)
        		&& (mImpulseTOCContentURL == null || mImpulseTOCContentURL.trim().equals("")))
            return null;
        
        result = new ArrayList<String>();
        
        // Screenshot URLs are checked against the list built so far, so a URL used as both
        // thumbnail and full image appears once. The thumbnail is added before the full image.
        if (mScreenshotGallery!=null && mScreenshotGallery.size()>0) 
        {
        	for (int i=0; i<mScreenshotGallery.size(); ++i) {
        		final ScreenshotGalleryImage el = mScreenshotGallery.elementAt(i);
        		final String thumb = el.getThumbURL();
        		final String image = el.getFilenameURL();
        		if (!result.contains(thumb))
        			result.add(thumb);
        		if (!result.contains(image))
        			result.add(image);
        	}
        }
        
        // The TOC URL and the swipe gallery URLs are appended without the duplicate check, so one
        // of them can repeat a screenshot URL.
        if (mImpulseTOCContentURL != null && !mImpulseTOCContentURL.trim().equals(""))
            result.add(mImpulseTOCContentURL);
        
        if (mSwipeGalleries!=null && mSwipeGalleries.size()>0)
        {
        	// For each swipe gallery, its image URLs are listed in order, followed by its tab URL
        	// when that is non-blank.
        	for (int i=0; i<mSwipeGalleries.size(); ++i) {
            	SwipeGallery nextSWG=mSwipeGalleries.get(i);
            	int k=nextSWG.getImageURListSize();
            	for (int j=0; j<k; ++j)
            	{
            		result.add(nextSWG.getImageURL(j));
            	}
            	String tabURL=nextSWG.getTabURL();
				if (tabURL!=null&&!tabURL.trim().equals(""))
					result.add(tabURL);
            }
        }
        
        
        return result;
    }
    
	public void setPanelAnimationInlineVideo(Video singleVideo)
	{
		mSingleVideo = singleVideo;
	}
	
	public Video getPanelAnimationInlineVideo()
	{
		return mSingleVideo;
	}
	
	/**
	 * Rebuilds mVideoGallery from scratch on every call. A null playlist leaves an empty, non-null
	 * gallery. Each video's thumbnail URL comes from its stillImageUri property cast to URI, and
	 * is null when the property is missing. Thumbnail bitmaps are left null for the caller to fill
	 * with setThumb.
	 */
	public void setPanelAnimationVideoPlaylist(Playlist playlist)
	{
		mVideoList = playlist;
		if (mVideoGallery == null)
			mVideoGallery = new Vector<VideoGalleryImage>();
		else
			mVideoGallery.clear();
		if (mVideoList != null)
		{
			final List<Video> vl = playlist.getVideos();
			int s = vl.size();
			for (int i = 0; i < s; ++i)
			{
				VideoGalleryImage nextGalleryElement = new VideoGalleryImage();
				nextGalleryElement.mVideo = vl.get(i);
				URI stillURI = (URI) nextGalleryElement.mVideo.getProperties().get("stillImageUri");
				nextGalleryElement.mThumbURL = (stillURI != null) ? stillURI.toString() : null;
				nextGalleryElement.mThumb=null;
				mVideoGallery.add(nextGalleryElement);
			}
		}
	}
	
	public Playlist getPanelAnimationVideoPlaylist()
	{
		return mVideoList;
	}
	
	public List<VideoGalleryImage> getPanelAnimationVideoGallery()
	{
		return mVideoGallery;
	}
	
	/**
	 * True only when the coordinates are non-empty, the content URL is non-blank, the content
	 * bitmap is loaded and not recycled, and there is at least one TOC entry. Within this class
	 * only getResources sets the bitmap, so a freshly parsed object returns false.
	 */
	public boolean hasImpulseScrollTOC()
	{
		return mRawImpulseTOCCoords != null && !mRawImpulseTOCCoords.isEmpty()
				&& mImpulseTOCContentURL != null && !mImpulseTOCContentURL.trim().equals("")
				&& mImpulseTOCContentBitmap != null && !mImpulseTOCContentBitmap.isRecycled()
				&& mImpulseScrollTOCs != null && mImpulseScrollTOCs.size() > 0;
	}
	
	/**
	 * Checks only coordinates and the gallery list. It does not require verifyAndLoadImages to
	 * have loaded any bitmaps.
	 */
	public boolean hasSwipeGallery()
	{
		return mRawSwipeGalleryCoords != null && !mRawSwipeGalleryCoords.isEmpty()
				&& mSwipeGalleries != null && mSwipeGalleries.size() > 0;
	}
	
	public void setRawScrollImpulseTOCCoords(Rect coords)
	{
		mRawImpulseTOCCoords=coords;
	}
	
	public Rect getRawScrollImpulseTOCCoords()
	{
		return mRawImpulseTOCCoords;
	}
	
	public void setScrollImpulseTOCContentURL(String url)
	{
		mImpulseTOCContentURL=url;
	}
	
	public String getScrollImpulseTOCContentURL()
	{
		return mImpulseTOCContentURL;
	}
	
	public void setScrollImpulseTOCWidth(int width)
	{
		mImpulseTOCWidth=width;
	}
	
	public int getScrollImpulseTOCWidth()
	{
		return mImpulseTOCWidth;
	}
	
	/**
	 * Copies into the fixed four-slot array. More than four values throws
	 * ArrayIndexOutOfBoundsException, and fewer than four leave the remaining slots unchanged.
	 */
	public void setScrollImpulseTOCPadding(int[] paddings)
	{
		System.arraycopy(paddings, 0, mImpulseTOCPaddings, 0, paddings.length);
	}
	
	public int getScrollImpulseTOCLeftPadding()
	{
		return mImpulseTOCPaddings[3];
	}
	
	public int getScrollImpulseTOCTopPadding()
	{
		return mImpulseTOCPaddings[0];
	}
	
	public int getScrollImpulseTOCRightPadding()
	{
		return mImpulseTOCPaddings[1];
	}
	
	public int getScrollImpulseTOCBottomPadding()
	{
		return mImpulseTOCPaddings[2];
	}
	
	/**
	 * Returns the internal array itself, so writing into it changes this object's paddings and
	 * what asJSON saves.
	 */
	public int[] getScrollImpulseTOCPadding()
	{
		return mImpulseTOCPaddings;
	}
	
	public void setRawSwipeGalleryCoords(Rect coords)
	{
		mRawSwipeGalleryCoords=coords;
	}

	public Rect getRawSwipeGalleryCoords()
	{
		return mRawSwipeGalleryCoords;
	}
	
	/**
	 * Creates the list on first use. The gallery is added as given, without any check on its URLs.
	 */
	public void addSwipeGallery(SwipeGallery nextSwipeGallery)
	{
		if (mSwipeGalleries == null)
			mSwipeGalleries = new ArrayList<SwipeGallery>();
		mSwipeGalleries.add(nextSwipeGallery);
	}
	
	public int getSwipeGalleryListSize()
	{
		return mSwipeGalleries==null ? 0 : mSwipeGalleries.size();
	}
	
	/**
	 * Check getSwipeGalleryListSize first. A null list or a bad index throws.
	 */
	public SwipeGallery getSwipeGalleryAt(int index)
	{
		return mSwipeGalleries.get(index);
	}

    /**
     * Creates the list on first use. hasImpulseScrollTOC needs at least one entry here.
     */
    public void addImpulseScrollTOCs(ImpulseScrollTOC nextImpulseScrollTOC) {
        if (mImpulseScrollTOCs == null)
            mImpulseScrollTOCs = new ArrayList<ImpulseScrollTOC>();
        mImpulseScrollTOCs.add(nextImpulseScrollTOC);
    }
    
    public int getImpulseScrollTOCListSize() {
        return mImpulseScrollTOCs == null ? 0 : mImpulseScrollTOCs.size();
    }
    
    /**
     * Check getImpulseScrollTOCListSize first. A null list or a bad index throws.
     */
    public ImpulseScrollTOC getImpulseScrollTOCAt(int index) {
        return mImpulseScrollTOCs.get(index); 
    }
    
    /**
     * Called by getResources after decoding the TOC content. hasImpulseScrollTOC depends on this
     * value.
     */
    protected void setImpulseTOCContentBitmap(Bitmap bmp) {
        mImpulseTOCContentBitmap = bmp;
    }
    
    public Bitmap getImpulseTOCContentBitmap() {
        return mImpulseTOCContentBitmap;
    }
    
    /**
     * Loads resources of one link, destroys if something wrong with them
     * @param failOnInvalidScreenshots Set this to true when compiling resource list 
     * upon content update, that will kill anim if one of image failed to load/validate.
     * Set to false when viewing article, that will not kill panim if some images didn't load.
     */
	public static PanelAnimation getResources(int linkId, boolean failOnInvalidScreenshots) {
	    // Returns null when the row is missing, the JSON does not parse, a required image fails,
	    // or the query throws SQLiteException. The checks run in a fixed order: screenshots, then
	    // the TOC content, then swipe galleries, and each later stage is skipped once result is
	    // null.
	    PanelAnimation result = null;
        final GalteRoApplication app = GalteRoApplication.getInstance();
        final SQLiteDatabase db = app.getDatabaseHelper().getReadableDB();
        Cursor cr = null;
        String jsonStr;
        try {
            // Only the first matching row is read. getCount guards the case of no row, where
            // moveToFirst finds nothing.
            cr = db.query("panim", new String[] {"jspresentation"},
                    "link_id=" + linkId, null, null, null, null);
            cr.moveToFirst();
            if (cr.getCount() > 0) {
                jsonStr = cr.getString(0);
                // Malformed JSON is swallowed, leaving result null exactly as if no row existed.
                try {
                    JSONObject jso = new JSONObject(jsonStr);
                    result = new PanelAnimation(jso);
                } catch (JSONException ex) {
                }
            }
            
            // When failOnInvalidScreenshots is false, every screenshot is still decoded. Failed
            // ones stay flagged invalid with null bitmaps instead of discarding the result.
            if (result != null) {
            	int gs = result.getScreenshotGallerySize();
            	if (gs > 0)
	        		for (int i = 0; i < gs; ++i) {
	        			ScreenshotGalleryImage img = result.getScreenshotGalleryElement(i);
	        			img.verifyAndLoadBitmaps();
	        			if (failOnInvalidScreenshots && !img.isImageValid()) {
	        				result = null;
	        				break;
	        			}
	        		}
            }
            
            // A TOC URL whose image cannot be decoded discards the whole result, regardless of
            // failOnInvalidScreenshots. A blank TOC URL skips this step.
            if (result != null) {
                String tocURL = result.getScrollImpulseTOCContentURL();
                if (!TextUtils.isEmpty(tocURL)) {
                    result.setImpulseTOCContentBitmap(decodeBitmapFromFilecache(tocURL));
                    if (result.getImpulseTOCContentBitmap() == null)
                        result = null;
                }
            }

            // Any swipe gallery with a missing tab image or gallery image discards the whole
            // result, regardless of failOnInvalidScreenshots.
            if (result!=null)
            {
            	int gs = result.getSwipeGalleryListSize();
                if (gs>0)
                {
                	for (int i=0; i<gs; ++i) {
                    	if (!result.getSwipeGalleryAt(i).verifyAndLoadImages()) {
    	    				result = null;
    	    				break;
                    	}
                	}
                }
            }
        } catch (SQLiteException ex) {
            result = null;
        } finally {
            if (cr != null)
                cr.close();
        }
        
        return result;
	}
	
    /**
     * Parses the stored row the same way as getResources to learn which cached files to delete,
     * and then deletes the row. If the row is missing or its JSON does not parse, no files are
     * touched but the row delete still runs.
     */
    public static void deleteResources(int linkId) {
        final GalteRoApplication app = GalteRoApplication.getInstance();
        final SQLiteDatabase db = app.getDatabaseHelper().getWritableDB();
        // Paired with releaseReference after the row delete, so the database stays referenced
        // while the files and the row are removed.
        db.acquireReference();
        Cursor cr = null;
        String jsonStr;
        PanelAnimation pa = null;
        final FileCache fc = app.getFileCacheInstance();
        try {
            cr = db.query("panim", new String[] {"jspresentation"},
                    "link_id=" + linkId, null, null, null, null);
            cr.moveToFirst();
            if (cr.getCount() > 0) {
                jsonStr = cr.getString(0);
                try {
                    JSONObject jso = new JSONObject(jsonStr);
                    pa = new PanelAnimation(jso);
                } catch (JSONException ex) {
                }
            }
        } catch (SQLiteException ex) {
            pa = null;
        } finally {
            if (cr != null)
                cr.close();
        }
        // Both the full image and the thumbnail of every screenshot are deleted. deleteFile
        // ignores null or blank URLs.
        if (pa != null) {
            final int gs = pa.getScreenshotGallerySize();
            if (gs > 0)
                for (int i = 0; i < gs; ++i) {
                    ScreenshotGalleryImage img = pa.getScreenshotGalleryElement(i);
                    deleteFile(fc, img.getFilenameURL());
                    deleteFile(fc, img.getThumbURL());
                }
        }
        
        // The TOC content file and every swipe gallery image and tab file are deleted, in list
        // order.
        if (pa != null) {
            String tmpURL = pa.getScrollImpulseTOCContentURL();
        	if (tmpURL != null && !tmpURL.trim().equals(""))
            	deleteFile(fc, tmpURL);
            int gs = pa.getSwipeGalleryListSize();
            if (gs > 0)
            {
            	for (int i = 0; i < gs; ++i) {
        			SwipeGallery nextGallery = pa.getSwipeGalleryAt(i);
        			int k = nextGallery.getImageURListSize();
        			for (int j = 0; j < k; ++j)
	                {
            			tmpURL = nextGallery.getImageURL(j);
            			deleteFile(fc, tmpURL);
	                }
        			tmpURL=nextGallery.getTabURL();
        			if (tmpURL != null && !tmpURL.trim().equals(""))
                		deleteFile(fc, tmpURL);
            	}
            }
        }
        // The row is deleted after the files, because the file URLs are only known from the parsed
        // row.
        db.delete("panim", "link_id=" + linkId, null);
        db.releaseReference();
    }
    
    private static void deleteFile(FileCache fc, String url) {
		// Blank or null URLs are ignored. A URL the cache does not know gives a null entry and
		// nothing is deleted.
		if (url!=null&&!url.trim().equals("")) {
	    	FileCache.CachedFileInfo cfi = fc.checkFile(url);
	    	if (cfi!=null)
	    	{
	    		File f=new File(cfi.getFileName());
	    		// The cache entry is dropped whatever File.delete returns.
	    		f.delete();
	    		if (cfi != null)
	    			fc.drop(cfi);
	    	}
		}
    }
    
    /**
     * Stores pa as one JSON string under linkId. If serialisation fails, the error is logged and
     * the database is not touched.
     */
    public static void updateResources(int linkId, PanelAnimation pa) {
        final GalteRoApplication app = GalteRoApplication.getInstance();
        final SQLiteDatabase db = app.getDatabaseHelper().getWritableDB();
        final ContentValues cv = new ContentValues();
        JSONObject jsobj;
        try {
            jsobj = pa.asJSON();
        } catch (JSONException ex) {
            Log.e(TAG, "Link id " + linkId + ": error when conveting PanelAnimation to JSON");
            return;
        }
        // Taken only after serialisation succeeds, and released after the replace whatever its
        // outcome.
        db.acquireReference();
        String jsonStr = jsobj.toString();
        cv.put("link_id", linkId);
        cv.put("jspresentation", jsonStr);
        // replace returns a negative row id on failure. That failure is only logged and not
        // reported to the caller.
        if (db.replace("panim", null, cv) < 0) {
            Log.e(TAG, "Link id " + linkId + " panel animation replace error in table");
        }
        db.releaseReference();
    }
    
    /**
     * Returns null for a malformed URL, a URL missing from the file cache, a read error, or data
     * BitmapFactory cannot decode. Callers use null as the signal that an image failed.
     */
    private static Bitmap decodeBitmapFromFilecache(String url) {
        Bitmap ret = null;
        final GalteRoApplication app = GalteRoApplication.getInstance();
        final FileCache fc = app.getFileCacheInstance();
        final BitmapFactory.Options bitmapDecodeOpts = new BitmapFactory.Options();
        RandomAccessFile rFile = null;
        try {
        	// This line only checks that the URL has valid syntax. The object is discarded, and a
        	// MalformedURLException returns null before the cache is consulted.
        	new URL(url);
        }
        catch (MalformedURLException ex) { return ret; }
        FileCache.CachedFileInfo cfi = fc.checkFile(url);
        if (cfi != null) {
            // Asks for an immutable bitmap whose pixel memory the system may purge, with shareable
            // input.
            bitmapDecodeOpts.inMutable = false;
            bitmapDecodeOpts.inInputShareable = true;
            bitmapDecodeOpts.inPurgeable=true;
            try {
                // Decodes through the file descriptor of a read-only RandomAccessFile. An
                // IOException yields null, and the finally block closes the file on every path.
                rFile = new RandomAccessFile(cfi.getFileName(), "r");
                ret = BitmapFactory.decodeFileDescriptor(rFile.getFD(), null, bitmapDecodeOpts);
            } catch (IOException ex) {
                ret = null;
            } finally {
                if (rFile != null)
                    try {
                        rFile.close();
                    } catch (IOException e1) {
                    }
            }
        }
        return ret;
    }

}
