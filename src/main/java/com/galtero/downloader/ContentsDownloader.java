/*
 * Fetches the article list for an issue, or one article, for the caller. It serves them from the
 * local "articles" SQLite table when rows exist, and otherwise downloads XML through the shared
 * ParallelDownloader, parses it, replaces the stored rows and notifies a listener. The issue
 * constructor resolves a pair of issue ids: equal ids mean one list, different ids mean two, kept
 * in slots 0 and 1. Each parser matches download events by the group id the downloader returns.
 * Issue XML is parsed on a background thread, and the final issue callback is posted to the main
 * looper.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.Xml;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.ContentServerPresentation;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentsDownloader {
	private final String 				LOG_TAG = getClass().getName().toString();
	
	/**
	 * Callback for whole-issue loads; contents holds slot 0 for the first resolved issue id and,
	 * in the dual case, slot 1 for the second.
	 */
	public interface IIssueContentListener {
		void onIssueContentLoad( int issueId, SparseArray<List<Content> > contents );
		void onIssueContentFails( int issueId );
	}
	
	/**
	 * Callback for single-article loads, keyed by the ArticleLink that was requested.
	 */
	public interface IContentsListener {
		void onContentLoadCompleted( ArticleLink link, Content newContent );
		void onContentLoadFailed( ArticleLink link );
	}
	
	/**
	 * Handles one article download. It receives events for every memory download, so it acts only
	 * on its own group id, then unregisters itself so it fires once.
	 */
	private class ArticleContentParser implements IOnDownloadToMemoryCompleteListener {
		private IContentsListener				resultListener;
		private ArticleLink						src;
		private int								groupId;
		
		
		public ArticleContentParser( ArticleLink src, IContentsListener resultListener ) {
			this.resultListener = resultListener;
			this.src = src;
			// -1 means no group is pending; resetting it after a match makes any later event for
			// the same group fall through.
			groupId = -1;
		}
		
		public void setDownloadGroup( int groupId ) {
			this.groupId = groupId;
		}
		
		public void onDownloadToMemoryErrorListener(
				ParallelDownloader.DownloadMemoryInfo dmi) {
			if ( dmi.groupId == groupId ) {
				groupId = -1;
				mDL.removeMemoryDownloadListener( this );
				if ( resultListener != null ) {
					resultListener.onContentLoadFailed( src );
				}
			}
		}
		
		public void onDownloadToMemoryCompletionListener(
				ParallelDownloader.DownloadMemoryInfo dmi) {
			if ( dmi.groupId == groupId ) {
				groupId = -1;
				mDL.removeMemoryDownloadListener( this );
				ContentValues				cv = new ContentValues();
				Content						ct = null;
				
				// This prefix is prepended to the article's text URL both in the returned Content
				// and in the stored sharedurl column, so cached and fresh values agree.
				String articleSharedSite = GalteRoApplication.getInstance().getResources().getString( R.string.SHAREDURL_START );
				try {
					// Decodes the downloaded bytes with the platform default charset.
					String xmlStream = new String( dmi.data );
		        	ContentXMLHandler h = new ContentXMLHandler( src.getIssueId() );
		        	Xml.parse( xmlStream, h );
		        	ContentServerPresentation vd = h.getContent();
		        	SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		        	db.beginTransaction();
		        	try {
		        	// The old row is deleted inside the same transaction as the insert, so the row
		        	// is replaced rather than duplicated, and both roll back together if anything
		        	// throws.
		        	db.delete( "articles", 
		        			"issueid=" + src.getIssueId() + " AND articleid=" + src.getId(), 
		        			null );
		        	// Only the first parsed entry is used; with none, the old row is still
		        	// deleted, ct stays null and the listener is told of failure.
		        	if( vd.getContentSize() > 0 ) {
		        		ContentServerPresentation.Content el = vd.getContentAt( 0 );
		        		// The page id comes from the link itself, not from the parsed page index
		        		// as in the issue path.
		        		ct = new Content( src.getPageId(), el.getArticleId(), articleSharedSite + el.getArticleTextUrl(),
		                		el.getTitle(), el.getAuthor(), el.getPageIndex(), el.getText()
		                	);
		        		cv.clear();
		        		cv.put( "issueid", src.getIssueId() );
		        		cv.put( "articleid", el.getArticleId() );
		        		cv.put( "title", el.getTitle() );
		        		cv.put( "pagenumber", el.getPageIndex() );
		        		cv.put( "note", el.getText() );
		        		cv.put( "sharedurl", articleSharedSite + el.getArticleTextUrl() );
		        		cv.put( "author", el.getAuthor() );
		        		db.insert( "articles", null, cv );
		        	} 
		        	db.setTransactionSuccessful();
		        	} finally {
		        		db.endTransaction();
		        	}
				} catch( Exception e ) {
				}
				// Any exception from parsing or the database leaves ct null, which turns into
				// onContentLoadFailed here.
				if ( resultListener != null ) {
					if ( ct != null ) {
						resultListener.onContentLoadCompleted( src, ct );
					} else {
						resultListener.onContentLoadFailed( src );
					}
				}
			}
		}
		
	}
	
	/**
	 * Tracks one or two issue-listing downloads in a single group. contentUrls is the pending list
	 * and shrinks as each URL finishes by success or error; urlsToIndex gives each URL its fixed
	 * slot in resultData. Whoever empties the list triggers the final report.
	 */
	private class IssueContentParser implements IOnDownloadToMemoryCompleteListener {
		private IIssueContentListener											resultListener;
		/**
		 * This is the same list the constructor built and handed to the downloader; entries are
		 * removed from it here as downloads end.
		 */
		private List<String>													contentUrls;
		private int																groupId;
		private Pair<Integer, Integer>											issueIds;
		private SparseArray<List<Content> >										resultData;
		private Map<String, Integer>											urlsToIndex;
		
		public IssueContentParser( Pair<Integer, Integer> issueIds, List<String> contentUrls, IIssueContentListener resultListener ) {
			this.resultListener = resultListener;
			this.contentUrls = contentUrls;
			groupId = -1;
			this.issueIds = issueIds;
			this.resultData = new SparseArray<List<Content> >( contentUrls.size() );
			urlsToIndex = new HashMap<String, Integer>();
			// Slots are fixed now because removals later shift list positions: with two URLs, once
			// the first is removed the second sits at list index 0 but keeps slot 1.
			for( int i = 0; i < contentUrls.size(); i++ ) {
				urlsToIndex.put( contentUrls.get( i ), i );
			}
		}
		
		public void setDownloadGroup( int groupId ) {
			this.groupId = groupId;
		}
		
		private Thread												fullContentParseThread;
		/**
		 * Volatile because it is read by the parse threads and by downloader callbacks and written
		 * from interrupt().
		 */
		private volatile boolean									isInterrupted = false;
		
		/**
		 * Sets the flag first so later callbacks are ignored and the final post is skipped, then
		 * stops the most recently started parse thread if it is still running.
		 */
		public void interrupt() {
			isInterrupted = true;
			if( fullContentParseThread != null && fullContentParseThread.isAlive() ) {
				fullContentParseThread.interrupt();
				fullContentParseThread = null;
			}
		}
		
		/**
		 * Nothing is reported if no slot was ever written. Failure needs slot 0 empty and no
		 * usable slot 1: one issue with slot 0 null fails, while two issues with slot 0 null and
		 * slot 1 holding a list still load. Error slots are stored as null, so they count toward
		 * size().
		 */
		private void	callOnDownloadCompleteListener() {
			if ( ( resultListener != null ) && ( resultData.size() != 0 ) ) {
				if ( ( resultData.get( 0 ) == null ) && ( ( resultData.size() != 2 ) || ( resultData.get( 1 ) == null ) ) ) {
					resultListener.onIssueContentFails( issueIds.first );
				} else {
					resultListener.onIssueContentLoad( issueIds.first, resultData );
				}
			}
		}
		
		@Override
		public void onDownloadToMemoryErrorListener(
				ParallelDownloader.DownloadMemoryInfo dmi) {
			if ( !isInterrupted ) {
				if ( dmi.groupId == groupId ) {
					// A failed URL gets a null slot and is taken off the pending list, so the
					// group can still complete.
					int			ndx = contentUrls.indexOf( dmi.url );
					resultData.put( urlsToIndex.get( dmi.url ), null );
					contentUrls.remove( ndx );
					if ( contentUrls.size() == 0 ) {
						//all completed
						mDL.removeMemoryDownloadListener( this );
						callOnDownloadCompleteListener();
					}
				}
			}
		}
		
		/**
		 * Parses one issue's XML off the main thread, replaces every stored row for that issue,
		 * fills its slot and removes its URL. The thread that empties the pending list posts the
		 * final callback.
		 */
		private class FullContentParseThread extends Thread {
			private static final boolean 						DEBUG = false;
			private static final String 						LOG_TAG = "FullContentParseThread";
			private Handler										UIThreadHandler;
			
			private String										dmiUrl;
			private byte[]										dmiData;
			private ContentXMLHandler							fullContentHandler;
			
			public FullContentParseThread( String dmiUrl, byte[] dmiData ) {
				super( "FullContentParseThread" );
				
				this.dmiUrl = dmiUrl;
				this.dmiData = dmiData;
				
				// Bound to the main looper so the completion listener runs on the UI thread, not
				// this worker.
				UIThreadHandler = new Handler( Looper.getMainLooper() );
			}
			
			/**
			 * Also asks the XML handler to stop, so a parse in progress can end early, before
			 * setting the thread's interrupt flag.
			 */
			public void interrupt() {
				if( fullContentHandler != null ) {
					fullContentHandler.interrupt();
				}
				super.interrupt();
			}
			
			public void run() {
				SQLiteDatabase db = null;
				int ndx = IssueContentParser.this.urlsToIndex.get( dmiUrl );
				// Slot 0 belongs to the first resolved issue id; any other slot belongs to the
				// second.
				int issueId = ( ndx == 0 ) ? IssueContentParser.this.issueIds.first : IssueContentParser.this.issueIds.second;
				ContentValues							cv = new ContentValues();
				String articleSharedSite = GalteRoApplication.getInstance().getResources().getString( R.string.SHAREDURL_START );
				try {
					String xmlStream = new String( dmiData );
	        		fullContentHandler = new ContentXMLHandler( issueId );
	        		Xml.parse( xmlStream, fullContentHandler );
	        		ContentServerPresentation vd = fullContentHandler.getContent();
	        		// Cleared once parsing ends, so a later interrupt() does not target a finished
	        		// handler.
	        		fullContentHandler = null;
	        		
	        		db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
	        		db.beginTransaction();
	        	    // All rows of the issue are deleted inside the transaction. If a later step
	        	    // throws, endTransaction runs without setTransactionSuccessful and the delete
	        	    // and inserts are rolled back.
	        	    db.delete( 
	        	    		"articles", 
		        				"issueid=" + issueId,
		        			null );
	        		int contentSize = vd.getContentSize();
	        		ArrayList<Content> currentIssueContent = new ArrayList<Content>();
	        		if ( contentSize > 0 ) {
		        		for( int i = 0; i < contentSize ; i++ ) {
		        			// Thread.isInterrupted() here, not the outer flag; throwing abandons
		        			// the transaction and leaves this slot unwritten.
		        			if ( isInterrupted() ) {
		        				throw new Exception( "Interrupt catched" );
		        			}
		        			ContentServerPresentation.Content el = vd.getContentAt( i );
		        			// The page id is derived from issue and page index exactly as
		        			// loadContent(int) does, so cached and freshly parsed lists match.
		        			Content ct = new Content( IssueDownload.getIdBySequentialPage( issueId, el.getPageIndex() ), el.getArticleId(), articleSharedSite + el.getArticleTextUrl(),
		                    		el.getTitle(), el.getAuthor(), el.getPageIndex(), el.getText()
		                    	);
		                	currentIssueContent.add( ct );
		                	cv.clear();
		                	cv.put( "issueid", issueId );
		                	cv.put( "articleid", el.getArticleId() );
		                	cv.put( "title", el.getTitle() );
		                	cv.put( "pagenumber", el.getPageIndex() );
		                	cv.put( "note", el.getText() );
		                	cv.put( "sharedurl", articleSharedSite + el.getArticleTextUrl() );
		                	cv.put( "author", el.getAuthor() );
		                	db.insert( "articles", null, cv );
		                }
	        		} else {
	        			// A single row with articleid 0 and pagenumber 0 marks an issue with no
	        			// articles; loadContent(int) turns it into an empty list, so the next load
	        			// needs no download.
	        			cv.put( "issueid", issueId );
	        			cv.put( "articleid", 0 );
	                	cv.put( "pagenumber", 0 );
	                	db.insert( "articles", null, cv );
	        		}
	        		// In the dual case two parse threads can write resultData at once, so writes
	        		// are serialized on the outer parser.
	        		synchronized( IssueContentParser.this ) {
	        			IssueContentParser.this.resultData.put( ndx, currentIssueContent );
	        		}
	        		db.setTransactionSuccessful();
				} catch( Exception e ) {
					Log.e( LOG_TAG, "Exception catch", e );
				} finally {
					if ( db != null ) {
						db.endTransaction();
					}
				}
				
				// The URL is removed even after an exception, so the group still finishes; the
				// check and removal are atomic so only one thread sees the list become empty.
				boolean allDone;
				synchronized( IssueContentParser.this ) {
					IssueContentParser.this.contentUrls.remove( dmiUrl );
					allDone = IssueContentParser.this.contentUrls.size() == 0;
				}
				if( allDone ) {
					if ( !isInterrupted() ) {
						mDL.removeMemoryDownloadListener( IssueContentParser.this );
						IssueContentParser.this.groupId = -1;
						// Posting moves the listener call onto the main thread; it reads
						// resultData after both workers have finished writing.
						UIThreadHandler.post( new Runnable() {
								public void run() {
									IssueContentParser.this.callOnDownloadCompleteListener();
								}
							}
						);
					}
				}
			}
		}
		
		/**
		 * Each completed URL gets its own parse thread; the field keeps only the latest one, which
		 * is the one interrupt() can stop.
		 */
		public void onDownloadToMemoryCompletionListener(
				ParallelDownloader.DownloadMemoryInfo dmi) {
			if ( !isInterrupted ) {
				if ( dmi.groupId == groupId ) {
					fullContentParseThread = new FullContentParseThread( dmi.url, dmi.data );
					fullContentParseThread.start();
				}
			} 
		}
		
	}
	
	private IssueContentParser	mIssueContentParser;
	
	private ParallelDownloader	mDL;
	
	/**
	 * With issueId 42 this yields the contents URL followed by "?id_issue=-42&full=1".
	 */
	private String buildIssueContentsUrl( int issueId ) {
		StringBuilder urlb = new StringBuilder( Config.getContentsUrl( GalteRoApplication.getInstance() ) );
		urlb.append( "?id_issue=" );
		urlb.append( '-' ); // the issue id is sent negated
		urlb.append( issueId );
		urlb.append( "&full=1" );
		
		return urlb.toString();
	}
	
	/**
	 * Constructor
	 * 
	 * @param issueId
	 * @param resultListener - notified with the loaded issue contents
	 */
	public ContentsDownloader( int issueId, IIssueContentListener resultListener ) {
		// Serves cached lists synchronously from the constructor when all needed issues are
		// stored; otherwise it downloads every listing of the pair.
		List<String>				contentXMLURL = new ArrayList<String>();
		SparseArray<List<Content> >	cachedResult = new SparseArray<List<Content> >();
		
		Pair<Integer, Integer>		dualIssue = IssueOrientationDB.getDualIssueInfo( issueId );
		boolean						singleIssue;
	    // Equal ids in the pair mean a single issue with only slot 0.
	    if ( dualIssue.first.intValue() == dualIssue.second.intValue() ) {
	    	singleIssue = true;
	    } else {
	    	singleIssue = false;
	    }
	    mDL = ParallelDownloader.getInstance();
	    List<Content>	contentsPortrait = null;
	    // loadContent returns null when nothing is stored and an empty list for the no-articles
	    // marker, so only null triggers a download.
	    contentsPortrait = loadContent( dualIssue.first );
	    //if single issue
	    if ( singleIssue ) {
	    	if ( contentsPortrait != null ) {
	    		cachedResult.put( 0, contentsPortrait );
	    		if ( resultListener != null ) {
	    			resultListener.onIssueContentLoad( issueId, cachedResult );
	    		}
	    		return;
	    	}
	    	contentXMLURL.add( buildIssueContentsUrl( dualIssue.first ) );
	    	mIssueContentParser = new IssueContentParser( dualIssue, contentXMLURL, resultListener );
	    	// The parser is registered before the group is queued, and its group id is set only
	    	// once the downloader returns it; until then its id stays -1.
	    	mDL.addMemoryDownloadListener( mIssueContentParser );
	    	int groupId = mDL.downloadGroupToMemoryWithCookies( contentXMLURL, mIssueContentParser, 
	    			GalteRoApplication.getInstance().getCookieString( issueId )
	    		);
	    	mIssueContentParser.setDownloadGroup( groupId );
	    } else {
	    	List<Content>	contentsLandscape = null;
	    	contentsLandscape = loadContent( dualIssue.second );
	    	//dual issue
	    	if ( ( contentsPortrait == null ) || ( contentsLandscape == null ) ) {
	    		contentXMLURL.add( buildIssueContentsUrl( dualIssue.first ) );
		    	contentXMLURL.add( buildIssueContentsUrl( dualIssue.second ) );
		    	mIssueContentParser = new IssueContentParser( dualIssue, contentXMLURL, resultListener );
		    	mDL.addMemoryDownloadListener( mIssueContentParser );
		    	int groupId = mDL.downloadGroupToMemoryWithCookies( contentXMLURL, mIssueContentParser, 
		    			GalteRoApplication.getInstance().getCookieString( issueId )
		    		);
		    	mIssueContentParser.setDownloadGroup( groupId );
	    	} else {
	    		cachedResult.put( 0, contentsPortrait );
	    		cachedResult.put( 1, contentsLandscape );
	    		if ( resultListener != null ) {
	    			resultListener.onIssueContentLoad( issueId, cachedResult );
	    		}
	    		return;
	    	}
	    }
	}
	
	public ContentsDownloader( ArticleLink src, IContentsListener resultListener ) {
		// A cache hit is reported synchronously and no downloader is touched.
		Content							cachedContent = loadContent( src.getIssueId(), src.getArticleId() );
		if ( cachedContent == null ) {
			mDL = ParallelDownloader.getInstance();
			ArticleContentParser 			mArticleContentParser = new ArticleContentParser( src, resultListener );		
			mDL.addMemoryDownloadListener( mArticleContentParser );
			// Requests a single article by its article id, with the full=1 flag also used for
			// issue listings.
			int groupId = mDL.downloadToMemoryWithCookies( 
					Config.getContentsUrl( GalteRoApplication.getInstance() ) + 
					"?id_article=" + src.getArticleId() + 
					"&full=1",
					null,
					GalteRoApplication.getInstance().getCookieString( src.getIssueId() ) 
					);
			mArticleContentParser.setDownloadGroup( groupId );
		} else {
			if ( resultListener != null ) {
				resultListener.onContentLoadCompleted(src, cachedContent);
			}
		}
		
	}
	
	/**
	 * Only cancels an issue load; article downloads keep running. Clearing the field makes
	 * repeated calls do nothing.
	 */
	public void interrupt() {
    	if ( mIssueContentParser != null ) {
    		mIssueContentParser.interrupt();
    		mIssueContentParser = null;
    	}
    }
	
  /**
   * Returns null when the issue has no rows, an empty list when only the no-articles marker
   * exists, and otherwise one Content per row. Cursor indexes follow the projection: 0 title, 1
   * author, 2 pagenumber, 3 note, 4 sharedurl, 5 articleid.
   */
  public static List<Content> loadContent( int issueId ) {
      ArrayList<Content> ret = null;
      
      SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
      
      Cursor cs = db.query( 
      		"articles", 
      		new String[] { 
      			"title",
      			"author",
      			"pagenumber",
      			"note",
      			"sharedurl",
      			"articleid"
      		}, 
      		"issueid=" + issueId, 
      		null, 
      		null, 
      		null, 
      		null 
      	);
      
      int count = cs.getCount();            
            
      if ( count > 0 ) {
      	cs.moveToFirst();
      	
      	// Matches the marker row written for an issue with no articles: exactly one row, with page
      	// number 0 and article id 0.
      	if ( cs.getInt( 2 ) == 0 && cs.getInt( 5 ) == 0 && count == 1 ) {
      		//no articles
      		cs.close();
      		return new ArrayList<Content>();
      	}
      	
        ret = new ArrayList<Content> ( count );
      	do {
      		Content cct = new Content( 
            		IssueDownload.getIdBySequentialPage( issueId, cs.getInt( 2 ) ),
            		cs.getInt( 5 ),
            		cs.getString( 4 ),
            		cs.getString( 0 ),
            		cs.getString( 1 ),
            		cs.getInt( 2 ),
            		cs.getString( 3 )
            	);
                
            ret.add( cct );
      	} while( cs.moveToNext() );
      }            
      
      cs.close();
      
      return ret;
  }
  
  /**
   * Only exactly one matching row gives a Content; zero or duplicate rows give null. This
   * projection orders columns differently: 0 title, 1 pagenumber, 2 note, 3 sharedurl, 4 author.
   */
  public static Content loadContent( int issueId, int articleId ) {
    Content ret = null;
    
    SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
    
    Cursor cs = db.query( 
    		"articles", 
    		new String[] { 
    			"title",
    			"pagenumber",
    			"note",
    			"sharedurl",
    			"author"
    		}, 
    		"issueid=" + issueId + " AND articleid=" + articleId, 
    		null, 
    		null, 
    		null, 
    		null 
    	);
    
    if ( cs.getCount() == 1 ) {
    	cs.moveToFirst();
    	
    	ret = new Content( 
        		IssueDownload.getIdBySequentialPage( issueId, cs.getInt( 1 ) ),
        		articleId,
        		cs.getString( 3 ),
        		cs.getString( 0 ),
        		cs.getString( 4 ),
        		cs.getInt( 1 ),
        		cs.getString( 2 )
        	);
    }
    cs.close();
    
    return ret;
}
  
}
