/*
 * Builds and sends page-view hits to up to two Google Analytics trackers, one master and one per
 * sub-app, configured from preloader data. The constructor checks the configured report format and
 * creates a tracker only for each property ID that is present. For every page, sendPageReport
 * builds a path and title pair with generateReportStructure, stores them on each tracker, sends a
 * screen-view hit and then flushes queued hits.
 */
package com.galtero.origin;

import com.GalneRen.GalneRen.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtero.GalteRoApplication;
import com.galtero.structure.Page;

import java.util.Map;

public class GoogleAnalyticsStatsCollector {

	/**
	 * Holds the page path and page title that one tracker reports for a page.
	 */
	private class GAReport {
		
		String	mPageString;
		String	mPageTitleString;
		
	}
	
	private GoogleAnalytics	mGAInstance;
	private Tracker			mMasterGATracker;
	private Tracker			mGATracker;
	private Issue			mIssue;
	private int				mGAFormat;
	private String			mPublisherName;
	
	public GoogleAnalyticsStatsCollector(Preloader preloaderData, Issue issue ) {
		
		mIssue		= issue;
		mGAFormat	= preloaderData.getGAFormat();
		// Only values above 2 are rejected, so 0, 1 and any negative value all fall into the first
		// branch of generateReportStructure.
		if ( mGAFormat > 2 ) {
			throw new IllegalStateException( "preloader.php->ga_format invalid (" + mGAFormat + ")" );
		}
		
		mPublisherName	= preloaderData.getPublisherName();
		
		GalteRoApplication btApp = GalteRoApplication.getInstance();
	
		mGAInstance	= GoogleAnalytics.getInstance( btApp );
		
		String gaTrackerAppName	= btApp.getResources().getString( R.string.GOOGLE_ANALYTICS_TRACKER_APP_NAME );
		String masterUANO		= preloaderData.getMasterUANO();
		String subAppUANO		= preloaderData.getUANO();
				
		// A tracker is created only for a non-null, non-empty ID; otherwise the field stays null
		// and sendPageReport skips that account.
		if ( ( masterUANO != null ) && !masterUANO.equals( "" ) ) {
			mMasterGATracker	= btApp.getGoogleAnalyticsTracker( masterUANO );
			mMasterGATracker.enableAdvertisingIdCollection( true );
			mMasterGATracker.setAppName( gaTrackerAppName );
		}
		
		if ( ( subAppUANO != null ) && !subAppUANO.equals( "" ) ) {
			mGATracker			= btApp.getGoogleAnalyticsTracker( subAppUANO );
			mGATracker.enableAdvertisingIdCollection( true );
			mGATracker.setAppName( gaTrackerAppName );
		}
	}
	
	// Builds the GA page path and title for a page in the given report format.
	
	private GAReport generateReportStructure( Page p, int formatCode ) {
		GAReport ret = new GAReport();
		
		// Example: issue id 42 and page name "3" give the path "/42/page_3.html" and a title of
		// publication name, a space, then issue name.
		if ( formatCode < 2 ) {
			
			ret.mPageString = "/" + mIssue.getIssueId() + "/page_" + p.getName() + ".html";
			ret.mPageTitleString = mIssue.getPublicationName() + " " + mIssue.getIssueName();
			
		}
		else if ( formatCode == 2 ) {
			
			// Unlike the other format, this path has no leading slash and the page name also
			// appears in the title.
			ret.mPageString = "view/" + mPublisherName + "/" + mIssue.getPublicationName() + "/" + mIssue.getIssueName() + "/" + p.getName(); 
			ret.mPageTitleString = mIssue.getPublicationName() + " - " + mIssue.getIssueName() + " - " + p.getName();  
			
		}
		
		// A formatCode above 2 would leave both strings null; the constructor rejects such values
		// for mGAFormat, and the master account always passes 2.
		return ret;
	}
	
	public void sendPageReport( Page p ) {

		Map< String, String > hit;
		GAReport pageReport;

		//- Send master account hit -------------------------------------------------------

		if ( mMasterGATracker != null ) {

			// The master account ignores the configured format and always reports in format 2.
			pageReport = generateReportStructure( p, 2 );
			
	        hit = new HitBuilders.ScreenViewBuilder().build();
	        
			// Page, title and screen name are stored on the tracker itself, so they stay set for
			// later hits until the next report overwrites them.
			mMasterGATracker.setPage (     pageReport.mPageString );
			mMasterGATracker.setTitle (    pageReport.mPageTitleString );
			mMasterGATracker.setScreenName( GalteRoApplication.getInstance().getPackageName() + ".PageActivity" );
			mMasterGATracker.send( hit );
		}
		
		//- Send sub account hit -------------------------------------------------------
		
		if ( mGATracker != null ) {

			pageReport = generateReportStructure( p, mGAFormat );
			
	        hit = new HitBuilders.ScreenViewBuilder().build();
	        
			mGATracker.setPage (     pageReport.mPageString );
			mGATracker.setTitle (    pageReport.mPageTitleString );
			mGATracker.setScreenName( GalteRoApplication.getInstance().getPackageName() + ".PageActivity" );
			mGATracker.send( hit );
		}

		// Sends queued hits now instead of waiting for periodic dispatch; this runs even when
		// neither tracker exists.
		mGAInstance.dispatchLocalHits();
	}
	
}
