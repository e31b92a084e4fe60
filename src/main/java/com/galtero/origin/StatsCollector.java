/*
 * Collects reader-activity events for the viewer app and posts them to a statistics server in the
 * background. Each public report method rebuilds one shared query builder, starting with
 * setupEventCode, adds the common fields from setupHalfPersistentParameters and its own event
 * fields, then puts the form-encoded string on a bounded queue. The run loop, started by
 * getInstance, takes strings off that queue and POSTs each one to the configured URL with retries.
 * Location callbacks registered in the constructor keep the last coordinates and the set of
 * available providers, which decide whether the m19 field is written. Issue downloads also fire a
 * separate HTTPS GET through an inner thread.
 */
package com.galtero.origin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.db.LocalPreferences;
import com.galtero.structure.Page;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.Link;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs as its own thread that drains the queue, and is also the LocationListener for every
 * provider the constructor registers; getInstance keeps a single static instance.
 */
public class StatsCollector extends Thread implements LocationListener {

	// Event Sources constants list
	public static final String EVENTSOURCE_MENU = "menu";
	/**
	 * Values written after m14= to tag where an event came from; callers may also pass their own
	 * names through the rootElem parameters.
	 */
	public static final String EVENTSOURCE_PAGE = "page";

	// Events list
	private static final int EVENT_ADVERTISERMENUCLICK = 1;	
	private static final int EVENT_ARCHIVEVIEW = 2;
	private static final int EVENT_ARTICLEVIEW = 3;
	private static final int EVENT_AUDIOPAUSE = 4;
	private static final int EVENT_AUDIOPLAY = 5;
	private static final int EVENT_CLICK = 7;
	private static final int EVENT_CONTENTSMENUCLICK = 8;
	private static final int EVENT_EMAILCLICK = 11;
	private static final int EVENT_FAVORITEADDED = 12;
	private static final int EVENT_HELPVIEW = 14;
	private static final int EVENT_FULLISSUEDOWNLOAD = 15;
	private static final int EVENT_FULLISSUEREMOVE = 16;
	private static final int EVENT_NOTEADDED = 19;
	private static final int EVENT_PAGETOPAGECLICK = 20;
	private static final int EVENT_PAGEVIEW = 21;
	private static final int EVENT_REGISTRATIONSUBSCRIPTION_CLICK = 24;
	private static final int EVENT_SEARCH = 25;
	private static final int EVENT_SHARETOEMAILSOCIALNETWORK = 27;
	private static final int EVENT_SINGLEDUALPAGE = 28;
	private static final int EVENT_PHONECALL = 29;
	private static final int EVENT_THUMBMENUCLICK = 30;
	private static final int EVENT_TOOLBARLINKCLICK	= 31;
	private static final int EVENT_VIDEOPAUSE = 32;
	private static final int EVENT_VIDEOPLAY = 33;
	private static final int EVENT_ZOOMIN = 35;
	private static final int EVENT_ZOOMOUT = 36;
	private static final int EVENT_ADMENU_EMAILCLICK = 37;
	private static final int EVENT_ADMENU_PAGELINKCLICK = 38;
	private static final int EVENT_SLIDESHOW_PLAY= 40;
	private static final int EVENT_SLIDE_CLICK= 41;
	
	
	
	/**
	 * Maximum attempts per stats post in run and per GET in AdditionalDownloadReporThread; the
	 * loop stops early only on an HTTP 200 answer.
	 */
	private static final int THERMOSTATS_SEND_RETRIES = 5;
	/**
	 * URL-encoded into m16 on every event.
	 */
	private static final String mHost = "Android";

	/**
	 * Set by getInstance and cleared by shutdown, so a later getInstance builds and starts a fresh
	 * collector.
	 */
	private static StatsCollector mInstance = null;
	private final String LOG_TAG = "StatsCollector";

	/**
	 * Hand-off between the report methods and run; its capacity of 32 makes put block the caller
	 * while 32 posts are still waiting to be sent.
	 */
	private LinkedBlockingQueue<String> mStatsQueue;
	/**
	 * Scratch buffer reused by every report method; setupEventCode empties it, so each event's
	 * string must be taken with toString before the next report starts.
	 */
	private StringBuilder mEventQueryBuilder = new StringBuilder();

	// Stats build- parameters
	private int mPrinterId = -1;
	/**
	 * A negative value here or in mPrinterId leaves m2 or m1 out of setupHalfPersistentParameters.
	 */
	private int mPublisherId = -1;
	private int mPublicationId = -1;
	/**
	 * Minutes from UTC, set once in the constructor.
	 */
	private int mTZOffset = 0;
	/**
	 * -1 until setIssueId; while negative the shared parameters send no m18.
	 */
	private int mIssueId = -1;
	/**
	 * Current page, used as m22 by the reports that take no page argument; -1 leaves m22 out.
	 */
	private int pageId = -1;
	/**
	 * Last fix stored as floats; while either coordinate is exactly 0, as before any fix, no m19
	 * is written.
	 */
	private float mLatitude = 0;
	private float mLongitude = 0;
	
	/**
	 * -1 until an orientation is set, then 1 for single page or 2 for spread; sent as m29.
	 */
	private int mSinglePageOrSpread = -1;
	/**
	 * Static default replaced in the constructor by the viewerversion integer resource; sent as
	 * m31.
	 */
	private static int mViewerVersion = 7;
	/**
	 * Package versionName, or "Not Found" when the package lookup fails; URL-encoded into m32.
	 */
	private String mViewerVersionCode = "0.0";
	
	/**
	 * Both lists exist only when location is supported; the LocationListener callbacks add and
	 * remove provider names.
	 */
	private ArrayList<String> mGPSProviderEnabledByUser;
	private ArrayList<String> mGPSProviderAvailable;
	private LocationManager mGPSManager;
	
	/**
	 * True only when the coarse location permission is granted and the LocationManager lists at
	 * least one provider; it guards every use of the provider lists.
	 */
	private boolean isLocationSupported;
	/**
	 * Sent as uniqueness: a hash of ANDROID_ID, Integer.MAX_VALUE when that id is null, or a
	 * reader id after setUniquenessToReaderId.
	 */
	private int uniqueness;
	
	private StatsCollector() {	
		mStatsQueue = new LinkedBlockingQueue<String>(32);
		
		GalteRoApplication app = GalteRoApplication.getInstance();
		PackageManager pm = app.getPackageManager();
		String pkgName = app.getPackageName();
		
		mViewerVersion = app.getResources().getInteger(R.integer.viewerversion);
		
		TimeZone tz = TimeZone.getDefault();
		// getRawOffset is in milliseconds and leaves out daylight saving; for example 7200000 ms
		// divided by 60000 gives 120.
		mTZOffset = tz.getRawOffset() / 60000;

		isLocationSupported = false;		
		if ( pm != null ) {
			// Location is wired up only when ACCESS_COARSE_LOCATION is granted; otherwise
			// isLocationSupported stays false and no m19 is ever added.
			if ( pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, pkgName) == PackageManager.PERMISSION_GRANTED ) {
				//	get location providers
				mGPSManager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
				
				if ( mGPSManager != null ) {
					// Passing false asks for every provider, including ones the user has disabled.
					List<String> providers = mGPSManager.getProviders(false);
					if ( providers != null && providers.size() > 0 ) {
						Iterator<String> provsIt = providers.iterator();
						// providers enabled by user, initially empty
						mGPSProviderEnabledByUser = new ArrayList<String>();
						// create list of available providers empty
						mGPSProviderAvailable = new ArrayList<String>();
						
						// The lists are created before any listener is registered, so the
						// callbacks never find them null.
						isLocationSupported = true;		
						
						while( provsIt.hasNext() ) {
							String provName = provsIt.next();
							// try to register location listener
							mGPSManager.requestLocationUpdates(provName, 60000, 1000, this);
						}						
					}				
				}
			}
		}
		
		try {	
			mViewerVersionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mViewerVersionCode = "Not Found";
		}	
		
		// Starts from the ANDROID_ID-based value; setUniquenessToReaderId may replace it later.
		resetUniqueness();
		
		// The magazine_id string resource must hold a decimal integer, or parseInt throws and
		// construction fails.
		mPublicationId = Integer.parseInt(app.getResources().getString(R.string.magazine_id));
	}
	
	/**
	 * Creates and starts the collector on first use; later calls return the same running instance
	 * until shutdown clears it.
	 */
	public static StatsCollector getInstance() {
		if (mInstance == null) {
			mInstance = new StatsCollector();
			mInstance.start();
		}

		return mInstance;
	}

	public void shutdown() {
		GalteRoApplication app = GalteRoApplication.getInstance();
		String thermStatsURL = app.getResources().getString(R.string.THERMSTATS_URL);
		
		try {
			new URL(thermStatsURL);
		}
		catch (MalformedURLException ex) {
		}
		
		// The interrupt makes run's take throw, which ends its loop; posts still queued at that
		// point are not sent.
		mInstance.interrupt();
		
		if ( isLocationSupported )
			mGPSManager.removeUpdates(this);
		
		try {
			// Waits for run to return before the instance is cleared.
			mInstance.join();
		}
		catch (InterruptedException ex) {
		}

		mInstance = null;
	}
	
	/**
	 * Derives uniqueness from the hash of the device's ANDROID_ID, passed through Math.abs; a
	 * missing id falls back to Integer.MAX_VALUE.
	 */
	public void resetUniqueness() {
		GalteRoApplication app = GalteRoApplication.getInstance();
		String androidDeviceId;
		
		androidDeviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID); 
		
		if ( androidDeviceId != null )
			uniqueness = Math.abs(androidDeviceId.hashCode());
		else
			uniqueness = Integer.MAX_VALUE;		
	}
	
	/**
	 * rid must be a decimal integer string; anything else makes parseInt throw
	 * NumberFormatException and leaves uniqueness unchanged.
	 */
	public void setUniquenessToReaderId(String rid) {
		uniqueness = Integer.parseInt(rid);
	}
	
	/**
	 * Maps an orientation constant to m29: ORIENTATION_LANDSCAPE gives 2, and every other value,
	 * including portrait, square and undefined, gives 1.
	 */
	public void setSinglePageOrSpread(int mode) { 
		if ( mode == Configuration.ORIENTATION_LANDSCAPE ) {
			mSinglePageOrSpread = 2; // mSpreadView;
		} else {
			mSinglePageOrSpread = 1; // mSinglePageView
		}
	}
	
	public void setPrinterId(int id) { 
		mPrinterId = id;
	}

	public void setPublisherId(int id) { 
		mPublisherId = id;
	}

	/**
	 * When the configuration reports no orientation, it compares the display's width and height;
	 * for example an 800 by 1280 display resolves to portrait and so to mode 1, and equal sides
	 * resolve to square, also mode 1.
	 */
	public void setSinglePageOrSpreadByCurrentActivity(Activity a) {
		Display display = a.getWindowManager().getDefaultDisplay();
	    int orientation = a.getResources().getConfiguration().orientation;
	    // Sometimes you may get undefined orientation Value is 0
	    // simple logic solves the problem compare the screen
	    // X,Y Co-ordinates and determine the Orientation in such cases
	    if(orientation==Configuration.ORIENTATION_UNDEFINED){
	 
	        Configuration config = a.getResources().getConfiguration();
	        orientation = config.orientation;
	        
	        if(orientation==Configuration.ORIENTATION_UNDEFINED){
	            // if height and width of screen are equal then
	            // it is square orientation
	            if(display.getWidth()==display.getHeight()) {
	                orientation = Configuration.ORIENTATION_SQUARE;
	            } else { 
	                //if width is less than height than it is portrait
	                if(display.getWidth()<display.getHeight()){
	                    orientation = Configuration.ORIENTATION_PORTRAIT;
	                }else{
	                    orientation = Configuration.ORIENTATION_LANDSCAPE;
	                }
	            }
	        }
	    }
	    
	   setSinglePageOrSpread(orientation); 
	}
	
	public void setIssueId(int id) { 
		mIssueId = id;
	}
	
	/**
	 * Later events leave m18 out.
	 */
	public void resetIssueId() {
		mIssueId = -1;
	}
	
	/**
	 * Consumer loop: blocks on take, drops the post when ConnectivityMon reports no connection,
	 * and otherwise POSTs it up to THERMOSTATS_SEND_RETRIES times until the server answers 200.
	 */
	public void run() {
		String post = null;
		boolean isSent;
		GalteRoApplication app = GalteRoApplication.getInstance();
		String thermStatsURL = app.getResources().getString(R.string.THERMSTATS_URL);
		HttpURLConnection cn = null;
		OutputStream hos = null;

		while (true) {
			try {
				post = mStatsQueue.take();
			}
			catch (InterruptedException ex) {
				break;
			}

			// A post taken while offline is discarded, not re-queued.
			if (!ConnectivityMon.getInstance().isConnected())
				continue;

			isSent = false;			
			
			for (int i = 0; i < THERMOSTATS_SEND_RETRIES; ++i) {
				if (isSent)
					break;
								
				try {					
					// A new connection is opened for every attempt, so a failed one is never
					// reused.
					URL url = new URL(thermStatsURL);
					cn = (HttpURLConnection) url.openConnection();					
					cn.setRequestMethod("POST");

					cn.setDoInput(true);
					cn.setDoOutput(true);
					
					// Only the connect phase is limited, to 1000 ms; reads use the default
					// timeout.
					cn.setConnectTimeout(1000);
					
					cn.connect();

					hos = cn.getOutputStream();
					// The query string is the request body, encoded with the platform default
					// charset by getBytes.
					hos.write(post.getBytes());
					hos.close();

					int httpC = cn.getResponseCode();
					cn.disconnect();

					if (httpC == HttpURLConnection.HTTP_OK)
						isSent = true;
				}
				catch (Throwable w) {
					// Any failure, including a thrown Error, is logged and the next attempt
					// follows at once, with no delay.
					Log.e(LOG_TAG, "run()", w);
				}
			}
		}
	}
		
	/**
	 * Event 7 for a link leaving the page: page, link, source and encoded destination, plus m6 and
	 * m38 only when the link's advertiser or rollover id is zero or more.
	 */
	public void reportExternalLinkClick(Link l, String rootElem) {
		setupEventCode(EVENT_CLICK);
		setupHalfPersistentParameters();
		setupPageId(l.getPageId());
		setupLinkId(l.getId());
		setupEventSource(rootElem);
		setupDestUrl(l.getUrl());
		
		if ( l.getAdvertiserId() >= 0 ) {
			mEventQueryBuilder.append("&m6="); 
			mEventQueryBuilder.append(l.getAdvertiserId());	
		}
		
		if ( l.getRolloverId() >= 0 ) {
			mEventQueryBuilder.append("&m38="); 
			mEventQueryBuilder.append(l.getRolloverId());	
		}
		
		try {
			// put waits while the queue is full, so a stalled sender can block the calling thread;
			// an interrupt there drops the event. Every report method ends this way.
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportEmailLinkClick(EmailLink l) {
		setupEventCode(EVENT_EMAILCLICK);
		setupHalfPersistentParameters();
		setupPageId(l.getPageId());
		setupLinkId(l.getId());
		// Unlike setupDestUrl, the link's URL goes into m12 without URL encoding.
		mEventQueryBuilder.append("&m12="); 
		mEventQueryBuilder.append(l.getUrl());

		setupEventSource(EVENTSOURCE_PAGE);
				
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportAdMenuEmailLinkClick(Link l, int advertiserId) {
		setupEventCode(EVENT_ADMENU_EMAILCLICK);
		setupHalfPersistentParameters();
		setupPageId(l.getPageId());
		setupLinkId(l.getId());
		// The m12 value gets a mailto: prefix and is not URL encoded.
		mEventQueryBuilder.append("&m12=mailto:"); 
		mEventQueryBuilder.append(l.getUrl());

		setupEventSource(EVENTSOURCE_MENU);
		mEventQueryBuilder.append("&m6="); 
		mEventQueryBuilder.append(l.getAdvertiserId());	
				
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
		
	public void reportPageLinkClick(int rp, String rootElem, int sourcePageId) {
		setupEventCode(EVENT_PAGETOPAGECLICK);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		setupEventSource(rootElem);
		// The destination is p: plus the target page number, then URL encoded, so page 12 goes out
		// as p%3A12.
		setupDestUrl("p:" + rp);

		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	/**
	 * Same p: destination as reportPageLinkClick, with the source fixed to menu and the advertiser
	 * id in m6.
	 */
	public void reportAdMenuPageLinkClick(int sourcePageId, int rp, int advertiserId ) {
		setupEventCode(EVENT_ADMENU_PAGELINKCLICK);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		setupEventSource(EVENTSOURCE_MENU);
		setupDestUrl("p:" + rp);
		mEventQueryBuilder.append("&m6="); 
		mEventQueryBuilder.append(advertiserId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportArticleView(int ai, String rootElem, int sourcePageId) {
		setupEventCode(EVENT_ARTICLEVIEW);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		setupEventSource(rootElem);
		// m36 carries the article id.
		mEventQueryBuilder.append("&m36=");		
		mEventQueryBuilder.append(ai);
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportPageAddToFavorites(int sourcePageId) {
		setupEventCode(EVENT_FAVORITEADDED);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportAdvertisersMenuOpen(int sourcePageId) {
		setupEventCode(EVENT_ADVERTISERMENUCLICK);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportContentsMenuOpen(int sourcePageId) {
		setupEventCode(EVENT_CONTENTSMENUCLICK);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	/**
	 * Writes one m7[] entry per distinct advertiser id among the page's links, in first-seen order
	 * and skipping negative ids; advertiser ids 5, -1, 5, 9 give &m7[]=5&m7[]=9. Keys go to buf
	 * and values to mEventQueryBuilder, so buf must be that builder, as both callers pass.
	 */
	private void formMetric7(StringBuilder buf, Page p) {
		ArrayList<Integer> ret = null;
		
		int linksCount = p.getLinksSize();
		
		if ( linksCount > 0 ) {
		
			for ( int linksPos = 0; linksPos < linksCount; linksPos++ ) {
				Link l = p.getLinkAt(linksPos);
				
				int al = l.getAdvertiserId();
			
				if ( al >= 0 ) {
					// A list keeps the first-seen order while contains filters out repeats.
					if ( ret == null ) {
						ret = new ArrayList<Integer>();
						ret.add(al);
					} else {
						// add only if not exist
						if ( !ret.contains(al) )
							ret.add(al);
					}
				} 
			}
		}
		
		// form metric 7
		if ( ret != null ) {
			
			Iterator<Integer> retIt = ret.iterator();

			while ( retIt.hasNext() ){
				buf.append("&m7[]="); 
				mEventQueryBuilder.append(retIt.next().intValue());	
			}
		}
	}
	
	/**
	 * m13 is 1 only for an interstitial when LocalPreferences says the gallery was opened from the
	 * issue list; m17=0 marks this as a normal page view.
	 */
	public void reportPageView(Page p, boolean isInterstitial) {
		// add page view
		setupEventCode(EVENT_PAGEVIEW);
		setupHalfPersistentParameters();
		setupPageId(p.getId());
		LocalPreferences pfs = LocalPreferences.getInstance();
		
		// Content type part
		String ct = p.getContentType();

		formMetric7(mEventQueryBuilder, p);
		
		// The content type is trimmed and split on colons into repeated m11[] keys, so ad:video
		// gives &m11[]=ad&m11[]=video; a null or blank type adds nothing.
		if (ct != null && !ct.trim().equals("")) {
			ct = ct.trim();
			String[] tmp = ct.split(":");

			for (int i = 0; i < tmp.length; ++i) {
				mEventQueryBuilder.append("&m11[]="); 
				mEventQueryBuilder.append(tmp[i]);	
			}
		}
		
		mEventQueryBuilder.append("&m13=");
		
		// Flag is it first page of session and from list or cover
		if ( isInterstitial && pfs.isGalleryOpenFromIssueList() ) {			
			mEventQueryBuilder.append('1');
		} else {
			mEventQueryBuilder.append('0');
		}
		
		mEventQueryBuilder.append("&m17=0");
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	/**
	 * Uses the same page-view code 21 as reportPageView but fixes m13 at 0 and m17 at 1.
	 */
	public void reportInterstitial(Page p) {
		// add interstitial view
		setupEventCode(EVENT_PAGEVIEW);
		setupHalfPersistentParameters();
		setupPageId(p.getId());

		// Content type part
		String ct = p.getContentType();

		formMetric7(mEventQueryBuilder, p);
		
		if (ct != null && !ct.trim().equals("")) {
			ct = ct.trim();
			String[] tmp = ct.split(":");

			for (int i = 0; i < tmp.length; ++i) {
				mEventQueryBuilder.append("&m11[]="); 
				mEventQueryBuilder.append(tmp[i]);	
			}
		}
		
		mEventQueryBuilder.append("&m13=0");
		
		mEventQueryBuilder.append("&m17=1");
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	/**
	 * Writes the common fields itself, taking printer, publisher and issue from the arguments, not
	 * from the stored ids, and sends no m29.
	 */
	public void reportIssueRemove(int idPrinter, int idPublisher, int idIssue) {
		setupEventCode(EVENT_FULLISSUEREMOVE);
		mEventQueryBuilder.append("&m1=");
		mEventQueryBuilder.append(idPrinter);
		mEventQueryBuilder.append("&m2=");
		mEventQueryBuilder.append(idPublisher);
		mEventQueryBuilder.append("&m4=");
		mEventQueryBuilder.append(mPublicationId);
		mEventQueryBuilder.append("&m10=");
		mEventQueryBuilder.append(mTZOffset);
		
		try {
			String he = java.net.URLEncoder.encode(mHost, "UTF-8");
			mEventQueryBuilder.append("&m16="); 
			mEventQueryBuilder.append(he);
		}
		catch(Exception ex) {
		}
		
		mEventQueryBuilder.append("&m18="); 
		mEventQueryBuilder.append(idIssue);
		
		if ( isLocationSupported ) {		
			if ( isActiveGPSProviders() ) {
				// Float.MIN_VALUE is the smallest positive float, so this skips only a coordinate
				// that is exactly zero.
				if (Math.abs(mLatitude) > Float.MIN_VALUE && Math.abs(mLongitude) > Float.MIN_VALUE) {
					mEventQueryBuilder.append("&m19=");
					mEventQueryBuilder.append(mLatitude);
					mEventQueryBuilder.append(',');
					mEventQueryBuilder.append(mLongitude);
				}
			}
		}
		
		mEventQueryBuilder.append("&m31=");
		mEventQueryBuilder.append(mViewerVersion);
		
		try {
			String he = java.net.URLEncoder.encode(mViewerVersionCode, "UTF-8");
			mEventQueryBuilder.append("&m32="); 
			mEventQueryBuilder.append(he);
		}
		catch(Exception ex) {
		}
				
		mEventQueryBuilder.append("&uniqueness="); 
		mEventQueryBuilder.append(uniqueness);
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	/**
	 * Builds the same fields as reportIssueRemove plus perPageDist as m21, then starts a separate
	 * GET report for the same issue.
	 */
	public void reportDownloadIssue(int idPrinter, int idPublisher, int idIssue, int perPageDist) {
		setupEventCode(EVENT_FULLISSUEDOWNLOAD);
		mEventQueryBuilder.append("&m1=");
		mEventQueryBuilder.append(idPrinter);
		mEventQueryBuilder.append("&m2=");
		mEventQueryBuilder.append(idPublisher);
		mEventQueryBuilder.append("&m4=");
		mEventQueryBuilder.append(mPublicationId);
		mEventQueryBuilder.append("&m10=");
		mEventQueryBuilder.append(mTZOffset);

		try {
			String he = java.net.URLEncoder.encode(mHost, "UTF-8");
			mEventQueryBuilder.append("&m16="); 
			mEventQueryBuilder.append(he);
		}
		catch(Exception ex) {
		}

		mEventQueryBuilder.append("&m18="); 
		mEventQueryBuilder.append(idIssue);
		
		if ( isLocationSupported ) {		
			if ( isActiveGPSProviders() ) {
				if (Math.abs(mLatitude) > Float.MIN_VALUE && Math.abs(mLongitude) > Float.MIN_VALUE) {
					mEventQueryBuilder.append("&m19=");
					mEventQueryBuilder.append(mLatitude);
					mEventQueryBuilder.append(',');
					mEventQueryBuilder.append(mLongitude);
				}
			}
		}

		mEventQueryBuilder.append("&m21=");
		mEventQueryBuilder.append(perPageDist);
		mEventQueryBuilder.append("&m31=");
		mEventQueryBuilder.append(mViewerVersion);
		
		try {
			String he = java.net.URLEncoder.encode(mViewerVersionCode, "UTF-8");
			mEventQueryBuilder.append("&m32="); 
			mEventQueryBuilder.append(he);
		}
		catch(Exception ex) {
		}
				
		mEventQueryBuilder.append("&uniqueness=");
		mEventQueryBuilder.append(uniqueness);
	
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
		
		// The GET runs on its own thread and does not wait for the queued POST.
		reportDownloadSendAdditionalGetRequest(idIssue);
	}

	/**
	 * Each call starts a new thread and passes the current uniqueness as the device token.
	 */
	private void reportDownloadSendAdditionalGetRequest(int issueId) {
		AdditionalDownloadReporThread t = new AdditionalDownloadReporThread(issueId, Integer.toString(uniqueness));
		t.start();
	}
	
	public void reportArchiveView() {
		setupEventCode(EVENT_ARCHIVEVIEW);
		setupHalfPersistentParameters();
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	/**
	 * Only searchWhat is URL encoded; if encoding throws, for example on a null term, m26 is
	 * silently left out.
	 */
	public void reportSearch(String searchMode, int searchWhere, String searchWhat) {
		setupEventCode(EVENT_SEARCH);
		setupHalfPersistentParameters();
		mEventQueryBuilder.append("&m24=");
		mEventQueryBuilder.append(searchMode);
		mEventQueryBuilder.append("&m25=");
		mEventQueryBuilder.append(searchWhere);
		
		try {
			String he = java.net.URLEncoder.encode(searchWhat, "UTF-8");
			mEventQueryBuilder.append("&m26="); 
			mEventQueryBuilder.append(he);
		}
		catch(Exception ex) {
		}
				
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}

	public void reportThumbMenuClick(int sourcePageId) {
		setupEventCode(EVENT_THUMBMENUCLICK);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportAudioPaused(int sourcePageId, int mediaLinkId) {
		setupEventCode(EVENT_AUDIOPAUSE);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		// m20 carries the media link id.
		setupLinkId(mediaLinkId);
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportVideoPaused(int sourcePageId, int mediaLinkId) {
		setupEventCode(EVENT_VIDEOPAUSE);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		setupLinkId(mediaLinkId);
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportAudioPlay(int sourcePageId, int mediaLinkId) {
		setupEventCode(EVENT_AUDIOPLAY);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		setupLinkId(mediaLinkId);
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportVideoPlay(int sourcePageId, int mediaLinkId) {
		setupEventCode(EVENT_VIDEOPLAY);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		setupLinkId(mediaLinkId);
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportSlidePlay(int pageId, int linkId) {
		setupEventCode(EVENT_SLIDESHOW_PLAY);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		setupLinkId(linkId);
		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	/**
	 * @param slideNum id of the clicked slide
	 * @param urlFull Url of clicked slide
	 */
	public void reportSlideUrlClick(int pageId, int linkId, int slideNum, String urlFull) {
		setupEventCode(EVENT_SLIDE_CLICK);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		setupLinkId(linkId);
		
		// Classifies the slide target by its text: an http prefix is kept as is, anything with @
		// becomes mailto:, a page prefix becomes p: plus everything after the first nine
		// characters, and the rest gets tel:. The http test comes first, so an http URL containing
		// @ stays a URL. A page string must be at least nine characters long, or substring throws.
		String urlReport;
		if (urlFull.startsWith("http"))
		{
			urlReport = urlFull;
		}
		else if (urlFull.contains("@"))
		{
			urlReport = "mailto:" + urlFull;
		}
		else if (urlFull.startsWith("page"))
		{
			urlReport = "p:" + urlFull.substring(9);
		}
		else
		{
			urlReport = "tel:" + urlFull;
		}
		
		// urlReport goes into m12 without URL encoding.
		mEventQueryBuilder.append("&m33=" +  slideNum);
		mEventQueryBuilder.append("&m12=" + urlReport);

			
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportZoomIn(int sourcePageId, float x, float y) {
		setupEventCode(EVENT_ZOOMIN);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		// m9 carries the zoom point as x:y floats, for example 120.5:300.0.
		mEventQueryBuilder.append("&m9="); 
		mEventQueryBuilder.append(x);
		mEventQueryBuilder.append(':');
		mEventQueryBuilder.append(y);

		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportZoomOut(int sourcePageId, float x, float y) {
		setupEventCode(EVENT_ZOOMOUT);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		mEventQueryBuilder.append("&m9="); 
		mEventQueryBuilder.append(x);
		mEventQueryBuilder.append(':');
		mEventQueryBuilder.append(y);

		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportAddNoteToIssue(int sourcePageId, int x, int y) {
		setupEventCode(EVENT_NOTEADDED);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		// Same m9 x:y format as zoom, with integer coordinates.
		mEventQueryBuilder.append("&m9="); 
		mEventQueryBuilder.append(x);
		mEventQueryBuilder.append(':');
		mEventQueryBuilder.append(y);

		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportPhoneCall(int advertizerId, String phoneNum) {
		setupEventCode(EVENT_PHONECALL);
		setupHalfPersistentParameters();
		mEventQueryBuilder.append("&m6="); 
		mEventQueryBuilder.append(advertizerId);
		mEventQueryBuilder.append("&m12="); 
		mEventQueryBuilder.append(phoneNum);
		
		// The source is fixed to menu, and the page comes from the stored current page, left out
		// when it is -1.
		mEventQueryBuilder.append("&m14=menu");
		setupPageId(pageId);

		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportNewsClick(String webURL) {
		setupEventCode(EVENT_TOOLBARLINKCLICK);
		setupHalfPersistentParameters();
		setupPageId(pageId);

		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportShareEvent() {
		setupEventCode(EVENT_SHARETOEMAILSOCIALNETWORK);
		setupHalfPersistentParameters();
		setupPageId(pageId);

		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportOrientationChanged(int newOrientation) {
		setupEventCode(EVENT_SINGLEDUALPAGE);
		// The new orientation is stored before setupHalfPersistentParameters, so m29 in this event
		// already shows the new mode.
		setupPageId(pageId);
		setSinglePageOrSpread(newOrientation);
		setupHalfPersistentParameters();

		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportHelpView() {
		setupEventCode(EVENT_HELPVIEW);
		setupHalfPersistentParameters();
		setupPageId(pageId);

		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	public void reportSubscription() {
		setupEventCode(EVENT_REGISTRATIONSUBSCRIPTION_CLICK);
		setupHalfPersistentParameters();
		setupPageId(pageId);

		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		}
		catch (InterruptedException ex) {
		}
	}
	
	/**
	 * Feeds m22 for the reports that take no page argument.
	 */
	public void setCurrentPageId(int pageId)
	{
		this.pageId = pageId;
	}
	
	public void resetCurrentPageId()
	{
		this.pageId = -1;
	}
	
	/**
	 * Appends the fields most events share: printer and publisher ids when set, publication, time
	 * zone, host, issue when set, location when available, page mode, viewer version and code, and
	 * uniqueness. A sample part is &m4=12&m10=120&m16=Android&m29=1&m31=7.
	 */
	private void setupHalfPersistentParameters() {
		if (mPrinterId >= 0) {			
			mEventQueryBuilder.append("&m1=");
			mEventQueryBuilder.append(mPrinterId);
		}

		if (mPublisherId >= 0) {
			mEventQueryBuilder.append("&m2=");
			mEventQueryBuilder.append(mPublisherId);
		}

		mEventQueryBuilder.append("&m4=");
		mEventQueryBuilder.append(mPublicationId);
		mEventQueryBuilder.append("&m10=");
		mEventQueryBuilder.append(mTZOffset);
		
		try {
			String he = java.net.URLEncoder.encode(mHost, "UTF-8");
			mEventQueryBuilder.append("&m16="); 
			mEventQueryBuilder.append(he);
		}
		catch(Exception ex) {
		}		
				
		if (mIssueId >= 0) {			
			mEventQueryBuilder.append("&m18="); 
			mEventQueryBuilder.append(mIssueId);
		}
		
		// Location is added only when supported, when at least one provider is marked available,
		// and when neither coordinate is exactly zero.
		if ( isLocationSupported ) {		
			if ( isActiveGPSProviders() ) {
				if ( Math.abs(mLatitude) > Float.MIN_VALUE && Math.abs(mLongitude) > Float.MIN_VALUE ) {
					mEventQueryBuilder.append("&m19=");
					mEventQueryBuilder.append(mLatitude);
					mEventQueryBuilder.append(',');
					mEventQueryBuilder.append(mLongitude);
				}
			}
		}

		mEventQueryBuilder.append("&m29=");
		mEventQueryBuilder.append(mSinglePageOrSpread);

		mEventQueryBuilder.append("&m31=");
		mEventQueryBuilder.append(mViewerVersion);
		
		try {
			String he = java.net.URLEncoder.encode(mViewerVersionCode, "UTF-8");
			mEventQueryBuilder.append("&m32="); 
			mEventQueryBuilder.append(he);
		}
		catch(Exception ex) {
		}
				
		mEventQueryBuilder.append("&uniqueness="); 
		mEventQueryBuilder.append(uniqueness);
	}

	/**
	 * URL encodes as UTF-8; if encoding throws, for example on null, m12 is left out entirely.
	 */
	private void setupDestUrl(String dstUrl) {
		try {
			String he = java.net.URLEncoder.encode(dstUrl, "UTF-8");
			mEventQueryBuilder.append("&m12="); 
			mEventQueryBuilder.append(he);
		}
		catch(Exception ex) {
		}
	}

	/**
	 * Appended as given, without encoding.
	 */
	private void setupEventSource(String eventSource) {
		mEventQueryBuilder.append("&m14=");
		mEventQueryBuilder.append(eventSource);
	}

	/**
	 * Negative page ids, such as the -1 reset value, leave m22 out.
	 */
	private void setupPageId(int pid) {
		if ( pid >= 0 ) {
			mEventQueryBuilder.append("&m22=");
			mEventQueryBuilder.append(pid);
		}
	}
		
	private void setupLinkId(int lid) {
		mEventQueryBuilder.append("&m20=");
		mEventQueryBuilder.append(lid);
	}
	
	/**
	 * Must be the first setup call of every report: it empties the shared builder and starts it
	 * with e= and the code, so code 21 gives e=21.
	 */
	private void setupEventCode(int ec) {
		mEventQueryBuilder.setLength(0);
		mEventQueryBuilder.append("e=");
		mEventQueryBuilder.append(ec);
	}

	@Override
	public void onLocationChanged(Location location) {
		// check location instance
		if ( location != null ) {
			// pass information about location to event-data builder
			if ( isLocationSupported ) {
				// A fix marks its provider available, so isActiveGPSProviders turns true after the
				// first fix even with no status callback.
				String prov = location.getProvider();
				if ( prov != null ) {
					if (!mGPSProviderAvailable.contains(prov))
						mGPSProviderAvailable.add(prov);
				}
								
				// Narrowed to float, which keeps about seven significant digits.
				mLatitude = (float)location.getLatitude();
				mLongitude = (float)location.getLongitude();				
			}
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Tracks the providers the user has switched on or off.
		if ( mGPSProviderEnabledByUser.contains(provider) )
			mGPSProviderEnabledByUser.remove(provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		if ( !mGPSProviderEnabledByUser.contains(provider) )
			mGPSProviderEnabledByUser.add(provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Any status other than AVAILABLE, such as out of service or temporarily unavailable,
		// removes the provider.
		if ( status == LocationProvider.AVAILABLE ) {
			if ( !mGPSProviderAvailable.contains(provider) )
				mGPSProviderAvailable.add(provider);
		} else {
			if ( mGPSProviderAvailable.contains(provider) )
				mGPSProviderAvailable.remove(provider);			 
		}		
	}
	
	/**
	 * True once at least one provider has sent a fix or an AVAILABLE status; false when the list
	 * is empty or, without location support, null.
	 */
	public boolean isActiveGPSProviders() {
		if ( mGPSProviderAvailable != null && mGPSProviderAvailable.size() > 0 )
			return true;
		
		return false;
	}


	/**
	 * Sends a one-off HTTPS GET for a downloaded issue with its id, the device token and a ver
	 * flag, retried like run.
	 */
	private class AdditionalDownloadReporThread extends Thread {
		private int mIssueId;
		private String mDeviceToken;
		private String mCookieString;

		public AdditionalDownloadReporThread(int issueId, String deviceToken) {
			mIssueId = issueId;
			mDeviceToken = deviceToken;
		}

		public void run() {	
			GalteRoApplication app = GalteRoApplication.getInstance();
			Resources r = app.getResources();
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(r.getString(R.string.additionalDownloadReportURL));
			// Any nonzero enableAmazonInAppPurchasing resource counts as enabled.
			boolean isAmazonIAPEnabled = (r.getInteger(R.integer.enableAmazonInAppPurchasing) != 0) ? true : false;
			HttpsURLConnection addRepConnection = null;
			List<HttpCookie> lastPubAuthCookies = app.getPublicationAuthCookies();			
			InputStream is = null;
			// The cast requires the process-wide default CookieHandler to be a CookieManager.
			CookieManager ckm = (CookieManager) CookieHandler.getDefault();
			CookieStore ckst;
			
			// The result looks like base?issue_id=42&devicetoken=123456&ver=7; the token is a
			// decimal integer, so it is appended unencoded.
			urlBuilder.append("?issue_id=");
			urlBuilder.append(mIssueId);
			urlBuilder.append("&devicetoken=");
			urlBuilder.append(mDeviceToken);			
			urlBuilder.append("&ver=");
			// version 8 for Amazon in-app purchasing builds, 7 otherwise
			if (isAmazonIAPEnabled) {
				urlBuilder.append('8');
			} else {
				urlBuilder.append('7');
			}

			for (int i = 0; i < THERMOSTATS_SEND_RETRIES; i++) {
				try {					
					URL addRepURL = new URL(urlBuilder.toString());					
					app.addCookieStringToURL(mIssueId, addRepURL);
					URI addRepURI = addRepURL.toURI();
					
					// add cookies to internal cookie manager
					if ( lastPubAuthCookies != null ) {
						Iterator<HttpCookie> lastPubAuthCookiesIt = lastPubAuthCookies.iterator();					
						ckst = ckm.getCookieStore();
						
						while ( lastPubAuthCookiesIt.hasNext() ) {
							HttpCookie cookie = lastPubAuthCookiesIt.next();
							ckst.add(addRepURI, cookie);
						}						
					}
					
					// recreate connection
					addRepConnection = (HttpsURLConnection) addRepURL.openConnection();
					addRepConnection.setRequestMethod("GET");
					
					if ( mCookieString != null && !mCookieString.equals("") )
						addRepConnection.addRequestProperty("Cookie", mCookieString);
					
					addRepConnection.setDoInput(true);
					addRepConnection.setDoOutput(false);
					addRepConnection.connect();
					is = addRepConnection.getInputStream();
					
					// getInputStream throws IOException for 4xx and 5xx answers, so those reach
					// the catch and lead to another attempt.
					int responseCode = addRepConnection.getResponseCode();
					is.close();
					is = null;
					addRepConnection.disconnect();
					addRepConnection = null;					

					if (responseCode == HttpsURLConnection.HTTP_OK) {
						// all was fine, we can exit
						break;
					}					
				} catch (IOException e) {
					// got exception from https connection
					// if we found any problems we should continue trying to send
				} catch (URISyntaxException e) {
					// got exception from conversion URL to URI					
				} finally {
					// Cleans up after failures; on success both references are already null, so
					// nothing is closed twice.
					if ( is != null ) {
						try {
							is.close();							
						} catch (IOException e) {
						}
						is = null;
					}
					
					if ( addRepConnection != null ) {
						addRepConnection.disconnect();
						addRepConnection = null;						
					}					
				}
			}
		}
	}

}
