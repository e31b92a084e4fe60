/*
 * A custom Android view that draws one issue's cover and overlays the issue name, a download
 * arrow, a saved-page badge or a reading-progress bar. setIssueId calls
 * startSmallCoverDecodingTask, which reuses bitmaps from the shared LruCache, decodes a file
 * already recorded in the CoverSizeHintCache, or downloads the cover URL with JPEGLoadingTask. A
 * finished download starts a JPEGDecodingTask, whose bitmap goes into the cache and triggers a
 * redraw; onDraw starts the large cover once the small one is shown. Scroll and visibility
 * callbacks cancel pending tasks, and onScrollFinished restarts loading. The four task fields
 * record the running tasks, are checked before new ones start, and are nulled as tasks end.
 */
package com.galtero.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.View;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.db.CurrentPageHelper;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.helper.CoverSizeHintCache;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.AsyncTask;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;

public class IssueView extends View implements IScrollListener, IOnInvisibilityListener {
	/**
	 * Pixel margin between the page-number text and the right and top edges in
	 * drawCurrentPageNumber.
	 */
	public static final int PADDING = 10;
	/**
	 * Each task field is non-null while its task runs; starters test them to avoid a second task
	 * for the same cover size, and tasks null their own field on finishing or cancelling.
	 */
	private JPEGLoadingTask mLoadingTask;   // small
	private JPEGLoadingTask mLargeLoadingTask; // large
	private JPEGDecodingTask mDecodingTask; // small
	private JPEGDecodingTask mLargeDecodingTask; // large

	/**
	 * -1 means no issue is set; setIssueId and onScrollFinished rely on this value.
	 */
	private int mIssueId;
	private int mMagazineId;
	/**
	 * The small cover is drawn while the parent scrolls, or when no large cover exists.
	 */
	private BitmapDebugContainer mSmallCoverBitmap;
	private BitmapDebugContainer mLargeCoverBitmap;
	/**
	 * Shared paint objects from the application; the first view to run init fills them in.
	 */
	private IssuePaintParams localPaintParams;
	private IScrollStartFinishTracker mScrollableParent;
	/**
	 * mCurrentPage and mTotalPages feed both the progress bar and the "current/total" text in
	 * drawIssueName.
	 */
	private int mCurrentPage;
	private int mTotalPages;
	private boolean mViewIndicator=false;
	/**
	 * Only stored and returned here; nothing in this view reads it while drawing or loading.
	 */
	private boolean isForminDownloadStructure = false;
	private float mDisplayDensity;
	/**
	 * Cleared by disableDrawing; onDraw then returns before drawing anything.
	 */
	private boolean mIsDrawingEnabled=true;
	
	public void setFormingDownloadStructure(boolean forming)
	{
		isForminDownloadStructure = forming;
	}
	
	public boolean isFormingDownloadStructure()
	{
		return isForminDownloadStructure;
	}
	
	/**
	 * Switches drawIssueName from showing the name to the progress bar and page counter.
	 */
	public void setIndicatorView( int startPage , int numPages)
	{
		mViewIndicator = true;
		mCurrentPage = startPage;
		mTotalPages = numPages;
		invalidate();
	}
	
	public boolean isIndicatorMode()
	{
		return mViewIndicator;
	}
	
	public int getCurrentPage()
	{
		return mCurrentPage;
	}
	
	public int getNumPages()
	{
		return mTotalPages;
	}
	
	/**
	 * The orientation argument is not used; only the indicator mode is turned off.
	 */
	public void setTextView( int orientation )
	{
		mViewIndicator = false;
		invalidate();
	}
	
	/**
	 * Only the page changes here; mTotalPages stays as set by setIndicatorView, and orientation is
	 * ignored.
	 */
	public void updateIndicator(int i , int orientation)
	{
		mCurrentPage = i;
		invalidate();
	}


	/**
	 * Input and result of one decode; the same object goes into doInBackground and comes back to
	 * onPostExecute or onCancelled.
	 */
	private class JPEGDecodingTaskData
	{
		private String mImgFilename;
		private BitmapFactory.Options mDecodeOpts;
		private Bitmap mBitmap;
		private int mLocalIID;
		private boolean mCoverImageFails;
		private boolean mIsLargeImage;
		public JPEGDecodingTaskData( String imgFile , int issueId , boolean isLargeImage )
		{
			mIsLargeImage = isLargeImage;
			mCoverImageFails = false;
			mLocalIID = issueId;
			mImgFilename = imgFile;
			mDecodeOpts = new BitmapFactory.Options();
			// inScaled false keeps the file's pixel size, whatever the screen density; the
			// purgeable flags let the system reclaim pixel memory of the decoded bitmap.
			mDecodeOpts.inScaled = false;
			mDecodeOpts.inInputShareable = true;
			mDecodeOpts.inPurgeable = true;			
		}
	}

	/**
	 * Passed to the downloader as its user payload so the listener callbacks can find it again in
	 * dsi.user.
	 */
	private class JPEGLoadingTaskData
	{
		private String mCoverUrl;
		private int mIssueId;
		private String mCoverFilename;
		private boolean mIsLoadedSuccessfully;
		private boolean mIsLargeCover;
		private ParallelDownloader mPD;
		private CountDownLatch mLatch;
		public JPEGLoadingTaskData(int issueId, String url, boolean isLargeCover)
		{
			mIssueId = issueId;
			mCoverUrl = url;
			mIsLargeCover = isLargeCover;
			// A count of one: released once by the complete, error or cancel path so the blocked
			// doInBackground can return.
			mLatch = new CountDownLatch( 1 );
			mPD = GalteRoApplication.getParallelDownloaderInstance();
		}		
	}
	
	private class JPEGLoadingTask extends AsyncTask<JPEGLoadingTaskData, Void, JPEGLoadingTaskData> implements
			IOnDownloadCompleteListener {
		/**
		 * -1 means no download is registered; callbacks ignore events while it is -1 or when they
		 * belong to another group.
		 */
		private int mCoverGroup;
		public JPEGLoadingTask()
		{
			super();
			mCoverGroup = -1;
		}
		
		@Override
		protected void onCancelled(JPEGLoadingTaskData l) {
			// Marks the load failed, unregisters from the downloader, drops the pending group and
			// clears the field for this cover size; with null data both loading fields are
			// cleared.
			if( l != null )
				l.mIsLoadedSuccessfully = false;
			try
			{
				GalteRoApplication.getParallelDownloaderInstance().removeListener( this );
			}
			catch( Throwable t )
			{
			}
			if( mCoverGroup > 0 )
			{
				try
				{
					GalteRoApplication.getParallelDownloaderInstance().removeGroup( mCoverGroup );
				}
				catch( Throwable t )
				{
				}
				mCoverGroup = -1;
			}
			if( l != null )
			{
				if( l.mIsLargeCover )
				{
					mLargeLoadingTask = null;
				}
				else
				{
					mLoadingTask = null;
				}
				// Releases a doInBackground still waiting on the latch so the background thread
				// can end.
				l.mLatch.countDown();
			}
			else
			{
				mLoadingTask = null;
				mLargeLoadingTask = null;
			}
			super.onCancelled(l);
		}

		@Override
		public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
			// The listener sees events from every download of the shared downloader, so only this
			// task's group is handled.
			if( mCoverGroup == -1 )
			{
				return;
			}
			if( mCoverGroup != dsi.groupId )
			{
				return;
			}
			Object o = dsi.user;
			// Unregistering and resetting the group first makes any repeated event for this group
			// return early.
			GalteRoApplication.getParallelDownloaderInstance().removeListener( this );
			mCoverGroup = -1;
			// The payload must be the JPEGLoadingTaskData given to downloadPersistently; anything
			// else breaks that rule and throws.
			if( o == null || o instanceof JPEGLoadingTaskData == false )
			{
				throw new IllegalStateException();
			}
			JPEGLoadingTaskData l = (JPEGLoadingTaskData)o;
			l.mIsLoadedSuccessfully = false;
			l.mLatch.countDown();
		}

		@Override
		public void onNoSDCardListener() {
			// do nothing
		}

		@Override
		public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
			if( mCoverGroup == -1 )
			{
				return;
			}
			if( mCoverGroup != dsi.groupId )
			{
				return;
			}
			Object o = dsi.user;
			GalteRoApplication.getParallelDownloaderInstance().removeListener( this );
			mCoverGroup = -1;
			if( o == null || o instanceof JPEGLoadingTaskData == false )
			{
				throw new IllegalStateException();
			}
			JPEGLoadingTaskData l = (JPEGLoadingTaskData)o;
			l.mIsLoadedSuccessfully = true;
			// Local path of the downloaded file, later handed to the decoding task.
			l.mCoverFilename = dsi.local;
			l.mLatch.countDown();
		}

		@Override
		protected JPEGLoadingTaskData doInBackground(JPEGLoadingTaskData... params) {
			JPEGLoadingTaskData l = params[ 0 ];
			// Registers before the download starts so events for the new group can reach this
			// task.
			l.mPD.addListener( this );
			// The returned group id is what the callbacks compare against; l travels as the
			// payload.
			mCoverGroup = l.mPD.downloadPersistently( l.mCoverUrl , mIssueId , l );
			try {
				// Blocks until a callback or onCancelled counts down; an interrupt also ends the
				// wait, returning l with the success flag still false unless a callback set it.
				l.mLatch.await();
			} catch (InterruptedException e) {
				// do nothing
			}
			return l;
		}
		
		@Override
		protected void onPostExecute(JPEGLoadingTaskData l)
		{
			// Success chains a decode of the same size; either way the loading field is cleared so
			// a later onDraw or start call may try again.
			if( l.mIsLoadedSuccessfully )
			{
				if( l.mIsLargeCover )
				{
					mLargeDecodingTask = new JPEGDecodingTask();
					mLargeDecodingTask.executeOnExecutor( GalteRoApplication.getInstance().getSingleTaskExecutorFactory().obtain(getContext()) , new JPEGDecodingTaskData( l.mCoverFilename , mIssueId , l.mIsLargeCover ) );
				}
				else
				{
					mDecodingTask = new JPEGDecodingTask();
					mDecodingTask.executeOnExecutor( GalteRoApplication.getInstance().getSingleTaskExecutorFactory().obtain(getContext()) , new JPEGDecodingTaskData( l.mCoverFilename , mIssueId , l.mIsLargeCover ) );
				}
			}
			if( l.mIsLargeCover )
			{
				mLargeLoadingTask = null;
			}
			else
			{
				mLoadingTask = null;
			}
		}

	}

	/**
	 * Decodes a cover file from disk and, on success, records its file name in the
	 * CoverSizeHintCache.
	 */
	private class JPEGDecodingTask extends AsyncTask<JPEGDecodingTaskData, Void, JPEGDecodingTaskData> {

		@Override
		protected JPEGDecodingTaskData doInBackground(JPEGDecodingTaskData... params) {
			RandomAccessFile imgFile = null;
			JPEGDecodingTaskData l = params[0];
			GalteRoApplication APPLICATION = GalteRoApplication.getInstance();
			CoverSizeHintCache csc = APPLICATION.getCoverSizeCache();
			try {
				// Decodes through the file's descriptor; the finally block closes the file after
				// decoding and also on the IOException path.
				imgFile = new RandomAccessFile(l.mImgFilename, "r");
				FileDescriptor imgFD = imgFile.getFD();
				l.mBitmap = BitmapFactory.decodeFileDescriptor(imgFD, null, l.mDecodeOpts);
			} catch (IOException e) {
				// can't load file
				if( l.mIsLargeImage )
				{
					mLargeDecodingTask = null;
				}
				else
				{
					mDecodingTask = null;
				}
				// A file that cannot be opened returns at once as a failure.
				l.mCoverImageFails = true;
				return l;
			} finally {
				
				if (imgFile != null) {
					try {
						imgFile.close();
					} catch (IOException e) {
						// could not close stream - ignore
					}
				}
			}
			// Cancellation after decoding also counts as failure, so the bitmap is not published.
			if (l.mBitmap == null || isCancelled()) {
				l.mCoverImageFails = true;
			} else {
				// Recording the file lets later startSmallCoverDecodingTask or onDraw calls decode
				// from disk instead of downloading again.
				csc.putCoverFilename(l.mLocalIID, l.mImgFilename, l.mIsLargeImage);
				l.mCoverImageFails = false;
			}
			if( l.mIsLargeImage )
			{
				mLargeDecodingTask = null;
			}
			else
			{
				mDecodingTask = null;
			}

			return l;
		}

		@Override
		protected void onPostExecute(JPEGDecodingTaskData l) {
			// On success the bitmap is cached under its file name, the same key
			// startSmallCoverDecodingTask looks up; on failure the cover of that size is set to
			// null so onDraw falls back to the other one.
			if (l.mCoverImageFails == false) {
				// set cover
				mDecodingTask = null;

				GalteRoApplication application = GalteRoApplication.getInstance();
				LruCache<String, BitmapDebugContainer> bc = application.getBitmapCache();
				if( l.mIsLargeImage == false )
				{
					mSmallCoverBitmap = new BitmapDebugContainer(l.mBitmap);
					mSmallCoverBitmap.setDebugString("issueId " + mIssueId + ", img320");
					bc.put(l.mImgFilename, mSmallCoverBitmap);
				}
				else
				{
					mLargeCoverBitmap = new BitmapDebugContainer(l.mBitmap);
					mLargeCoverBitmap.setDebugString("issueId " + mIssueId + ", img960");
					bc.put(l.mImgFilename, mLargeCoverBitmap);
				}
	                                
			} else {
				mDecodingTask = null;
				// set "no cover art"
				if( l.mIsLargeImage == false )
				{
					mSmallCoverBitmap = null;
				}
				else
				{
					mLargeCoverBitmap = null;
				}
			}

			// Redraws in both cases so the new cover or the fallback appears.
			invalidate();
			super.onPostExecute(l);
		}

		@Override
		protected void onCancelled(JPEGDecodingTaskData l) {
			if (l != null) {
				// Setting mCancel asks BitmapFactory to abort a decode that is still running.
				l.mDecodeOpts.mCancel = true;
				if( l.mIsLargeImage )
				{
					mLargeDecodingTask = null;
				}
				else
				{
					mDecodingTask = null;
				}
			} else {
				mDecodingTask = null;
				mLargeDecodingTask = null;
			}
			super.onCancelled(l);
		}

	}

	public IssueView(Context context) {
		super(context);
		init();
	}

	public IssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * In the layout editor it returns before touching application state; otherwise the first view
	 * fills the shared paint parameters.
	 */
	private void init() {
		GalteRoApplication application = GalteRoApplication.getInstance();
		setPadding(0, 0, 0, 0);
		mIssueId = -1;
		if( isInEditMode() )
		{
			return;			
		}
		localPaintParams = application.getIssuePaintParams();
		// The magazine id, parsed from a string resource, is paired with the issue id when reading
		// the saved page.
		mMagazineId = Integer.parseInt( application.getResources().getString( R.string.magazine_id ) );
		DisplayHelper dh = DisplayHelper.getInstance();
		dh.init(null);
		mDisplayDensity = dh.getDisplayMetrics().density;
		if( !localPaintParams.isCompleted() )
		{
			Resources r = getResources();
			Paint textPaint = new Paint( Paint.FILTER_BITMAP_FLAG );
			int color = r.getColor( R.color.text_color );
			textPaint.setColor( color  );
			textPaint.setAntiAlias(true);
			float textSize = textPaint.getTextSize();
			// Scales the default 12-pixel text size by density, e.g. 12 × 2.0 gives 24 pixels.
			textSize = textSize * mDisplayDensity;
			textPaint.setTextSize(textSize);
			Paint bgPaint = new Paint( Paint.FILTER_BITMAP_FLAG );
			int bgColor = r.getColor( R.color.bg_pagenumber );
			bgPaint.setColor( bgColor );
			Bitmap arrow = BitmapFactory.decodeResource(r, R.drawable.arrow);
			Bitmap curr = BitmapFactory.decodeResource(r, R.drawable.page_curl);
			localPaintParams.init( textPaint, bgPaint, arrow , curr );
		}
	}

	public void setIssueId(int newIssueId) {
		
		// Old covers and tasks are dropped only when a set issue is replaced by another; while the
		// parent scrolls, loading waits for onScrollFinished.
		boolean isIssueChanged = newIssueId!=mIssueId;
		if( mIssueId != -1 && isIssueChanged)
		{
			cancelCurrentCover(true);
		}
		mIssueId = newIssueId;
		
		if (mScrollableParent == null || (mScrollableParent.inScrolling() == false)) {
			startSmallCoverDecodingTask();
		}
		
		
	}

	/**
	 * Cancels both decode tasks; onCancelled sets mDecodeOpts.mCancel so BitmapFactory can stop
	 * early.
	 */
	private void removeDecodingTask() {
		if (mDecodingTask != null) {
			mDecodingTask.cancel(true);
		}
		mDecodingTask = null;
		if (mLargeDecodingTask != null) {
			mLargeDecodingTask.cancel(true);
		}
		mLargeDecodingTask = null;
	}
	
	public void disableDrawing()
	{
		mIsDrawingEnabled=false;
	}
	
	/**
	 * Objects reused across onDraw calls; mBitmapBounds holds the cover's on-screen rectangle that
	 * text and button positions are based on.
	 */
	private RectF mContentRect = new RectF();
	private RectF mSrcRect = new RectF();
	private Matrix mContentMatrix = new Matrix();
	private float[] mTRCorner = new float[2]; // top right corner
	private RectF mBitmapBounds = new RectF();
	/**
	 * The top-right corner of the drawn cover, filled on the first draw that has a bitmap.
	 */
	private boolean mIsTRCornerSet = false; 

	@Override
	protected void onDraw(Canvas canvas) {

		if( canvas == null || mIsDrawingEnabled == false )
		{
			return;
		}
		
		// Large cover by default, small while scrolling, small again when no large cover exists.
		BitmapDebugContainer drawable = mLargeCoverBitmap;
		if (mScrollableParent != null && mScrollableParent.inScrolling() && mSmallCoverBitmap != null) {
			drawable = mSmallCoverBitmap;
		}
		if (drawable == null) {
			drawable = mSmallCoverBitmap;
		}
		// Starts the large cover once the small one exists and no large task is pending: decode
		// from disk if its file is known, otherwise download the large URL.
		if (mSmallCoverBitmap != null && mLargeCoverBitmap == null && mLargeLoadingTask == null && mLargeDecodingTask == null) {
			GalteRoApplication APPLICATION = GalteRoApplication.getInstance();
			CoverSizeHintCache csc = APPLICATION.getCoverSizeCache();
			IssueListPartialDownloader issueListPartLoader = APPLICATION.getIssueListPartialDownloader();
			IssueListPartialDownloader.Magazine arch = issueListPartLoader.getMagazine();
			IssueListPartialDownloader.Magazine.Issue issue = arch.getIssueByID(mIssueId);
			if (!csc.containsIssueIdLargeCoverFilename( mIssueId )) {
				mLargeLoadingTask = new JPEGLoadingTask();
				mLargeLoadingTask.executeOnExecutor(APPLICATION.getSingleTaskExecutorFactory().obtain(getContext()), new JPEGLoadingTaskData(mIssueId, issue.getImgURL960(), true));
			} else {
				mLargeDecodingTask = new JPEGDecodingTask();
				mLargeDecodingTask.executeOnExecutor(APPLICATION.getSingleTaskExecutorFactory().obtain(getContext()), new JPEGDecodingTaskData(csc.getLargeCoverFileName(mIssueId), mIssueId, true));
			}
		}
		// True when there is nothing to draw; the overlays below are still drawn.
		boolean ncr = drawable == null || drawable.getBitmap() == null || drawable.getBitmap().isRecycled();
		if (ncr == false) {
			
			int bmWidth = drawable.getBitmap().getWidth();
            int bmHeight = drawable.getBitmap().getHeight();
        
            mSrcRect.set(0, 0, bmWidth, bmHeight);
        	
            mContentRect.set(getPaddingLeft(), getPaddingTop(),
                        getWidth() - getPaddingRight(),
                        getHeight() - getPaddingBottom());
            
            // CENTER keeps the aspect ratio: a 300×400 bitmap in a 150×300 view scales by 0.5 to
            // 150×200 and sits 50 pixels down, giving bounds (0,50,150,250).
            mContentMatrix.setRectToRect( mSrcRect, mContentRect, Matrix.ScaleToFit.CENTER);
            mBitmapBounds.set(0, 0, bmWidth, bmHeight);
            mContentMatrix.mapRect(mBitmapBounds);
            
            canvas.drawBitmap(drawable.getBitmap(), mContentMatrix, null);
            
			// Computed only on the first successful draw; later draws reuse the stored corner even
			// if the bitmap or size changes.
			if (!mIsTRCornerSet) {
            	mTRCorner[0] = (float)drawable.getBitmap().getWidth();
            	mTRCorner[1] = 0f;
            	mContentMatrix.mapPoints(mTRCorner);
            	mIsTRCornerSet = true;
			}
		}
		// The view's tag must be an Issue; with no tag or a negative id only "Loading..." is
		// drawn.
		IssueListPartialDownloader.Magazine.Issue issue = (IssueListPartialDownloader.Magazine.Issue)getTag();
		if( issue != null && issue.getIssueId() >= 0 )
		{
			drawIssueName(canvas, issue.getIssueName());
			if (!GalteRoApplication.getInstance().getMainActivityIssueCache().isDownloaded(issue.getIssueId())) {
				drawDownloadButtom(canvas);
			}
			
			 CurrentPageHelper cph=CurrentPageHelper.getInstance(getContext()); 
			 // The badge shows the saved page plus one, only when it is above zero and the
			 // progress bar is off.
			 int iss=cph.getCurrentPage(mMagazineId, issue.getIssueId()); 
			 if (iss>0 && mViewIndicator==false) {
				 drawCurrentPageNumber(canvas, iss + 1);
			 }			 
			
		}
		else
		{
			drawIssueName(canvas, "Loading...");			
		}
	}

	/**
	 * Baseline 85% down the cover, e.g. top 50 and height 200 give 220.
	 */
	private int getTextShiftY() {
		return (int) (mBitmapBounds.height() * 0.85f + mBitmapBounds.top);
	}
	
	RectF drawIssueName_rounds = new RectF();
	RectF drawIssueName_indicator = new RectF();
	RectF drawIssueName_loadTextRounds = new RectF();
	Rect drawIssueName_bounds = new Rect();
	Rect drawIssueName_loadTextBounds = new Rect();
	
	/**
	 * The text is centred on the view at getTextShiftY over a rounded box padded by 3 pixels; in
	 * indicator mode the box fills in proportion to progress and a page counter is drawn near the
	 * top right.
	 */
	private void drawIssueName(Canvas canvas, String issueName) {
		Paint bgPaint = localPaintParams.getBgPaint();
		Paint txPaint = localPaintParams.getTextPaint();
		String loadText =  mCurrentPage+"/"+mTotalPages;
		int width = (int)(mBitmapBounds.right - mBitmapBounds.left);
		int height = (int)(mBitmapBounds.bottom - mBitmapBounds.top);
		int x = (int)mBitmapBounds.top;
		
		if (bgPaint != null && txPaint != null) {
			txPaint.getTextBounds(issueName, 0, issueName.length(), drawIssueName_bounds);
			int _x = (getWidth() - drawIssueName_bounds.width()) / 2;
			int _y = getTextShiftY();

			drawIssueName_bounds.offset(_x, _y);
			drawIssueName_rounds.set(drawIssueName_bounds.left - 3, drawIssueName_bounds.top - 3, drawIssueName_bounds.right + 3, drawIssueName_bounds.bottom + 3);
			canvas.drawRoundRect(drawIssueName_rounds, 3.0f, 3.0f, bgPaint);
			if( !mViewIndicator )
			{
			canvas.drawText(issueName, _x, _y, txPaint);
			}
			else
			{
				// draw indicator
				drawIssueName_indicator.set(drawIssueName_rounds);
				// Fill width is progress times box width, e.g. page 3 of 12 on a 100-pixel box
				// fills 25 pixels.
				drawIssueName_indicator.right = drawIssueName_indicator.left + (float)(mCurrentPage)/mTotalPages*(drawIssueName_rounds.right-drawIssueName_rounds.left);
				canvas.drawRoundRect(drawIssueName_indicator, 3.0f, 3.0f, txPaint);
				// draw loadIndicator
				txPaint.getTextBounds(loadText, 0, loadText.length(), drawIssueName_loadTextBounds);
				// Right-aligns the counter 6 dp in from the view's right edge.
				int _xText= getWidth() - (int)(6*mDisplayDensity) - drawIssueName_loadTextBounds.width();
				// Places the counter 15% down the cover, e.g. top 50 and height 200 give y 80.
				int _yText = (int)(height*0.15f + x);
				drawIssueName_loadTextBounds.offset(_xText,_yText);
				drawIssueName_loadTextRounds.set(drawIssueName_loadTextBounds.left-3, drawIssueName_loadTextBounds.top-3, drawIssueName_loadTextBounds.right+3, drawIssueName_loadTextBounds.bottom+3);
				canvas.drawRoundRect(drawIssueName_loadTextRounds, 3.0f, 3.0f, bgPaint);
				canvas.drawText(loadText, _xText,_yText, txPaint);
			}
		}
	}
	
	private RectF drawDownloadButtom_rounds = new RectF();
	private RectF mArrowDestRect = new RectF();
	private Rect mArrowOrigRect = new Rect(); 

	private void drawDownloadButtom(Canvas canvas) {
		Bitmap arrow = localPaintParams.getArrow();
		Paint bgPaint = localPaintParams.getBgPaint();
		Paint txPaint = localPaintParams.getTextPaint();
		if (arrow != null && bgPaint != null && txPaint != null) {
			// draw button and arrow
			// 1. choose height and width
			// 2. check bottom
			// 3. renew height and width
			// 4. draw
			int h = (int) (mBitmapBounds.height() * 0.4f);
			// The arrow keeps its aspect ratio: cover height 200 gives h 80, and a 40×50 arrow
			// gives w 64.
			int w = arrow.getWidth() * h / arrow.getHeight();
			int i = getWidth() / 2 - w / 2;
			int k = getHeight() / 2 - h / 2;
			int maxButtomLine = (int) (getTextShiftY() - txPaint.getTextSize());
			// Shrinks when the box would pass a line one text size above the name; e.g. view
			// height 300, k 110, baseline 220, text size 40 give a line at 180, so cr = 30/80 =
			// 0.375, h 30, w 24, k 135.
			if (k + h > maxButtomLine) {
				// shrink the arrow so it stays above the issue name
				float cr = (float) (maxButtomLine - k - txPaint.getTextSize()) / (float) h;
				// A ratio of zero or below leaves the size unchanged.
				if (cr > 0) {
					h = (int) ((float) h * cr);
					w = (int )((float) w * cr);
					i = (getWidth() - w) / 2;
					k = (getHeight() - h) / 2;
				}
			}
			drawDownloadButtom_rounds.set(i - 3, k - 3, i + w + 3, k + h + 3);
			canvas.drawRoundRect(drawDownloadButtom_rounds, 3.0f, 3.0f, bgPaint);
			mArrowOrigRect.set( 0 , 0 , arrow.getWidth() , arrow.getHeight() );
			mArrowDestRect.set( i , k , i+w , k+h );
			canvas.drawBitmap(arrow, mArrowOrigRect, mArrowDestRect, txPaint);
		}
	}
	
	private Rect drawCurrentPageNumber_bounds = new Rect(); 
	
	/**
	 * Draws the page-curl image scaled to a third of the padded width at the top right, its top
	 * matched to the cover's top corner when known, with the number right-aligned inside.
	 */
	private void drawCurrentPageNumber(Canvas canvas, int currentPage) {
		Paint paint = localPaintParams.getTextPaint();
		Bitmap curr = localPaintParams.getCurr();
		if (paint != null && curr != null) {
			//draw current page
			int cPL = getPaddingLeft();
			String cPNum = String.valueOf(currentPage);
			paint.getTextBounds(cPNum, 0, cPNum.length(), drawCurrentPageNumber_bounds);
			// E.g. width 150 with no padding gives a 50-pixel square.
			int currSize = (getWidth() - 2*cPL)/3;
			if (currSize > 0){
				canvas.drawBitmap(Bitmap.createScaledBitmap(curr, currSize, currSize, true), getWidth()-currSize, (mIsTRCornerSet) ? mTRCorner[1] : 0, paint);
				float _xText= getWidth() - drawCurrentPageNumber_bounds.width() - IssueView.PADDING - cPL;
				float _yText = ((mIsTRCornerSet) ? mTRCorner[1] : 0) + drawCurrentPageNumber_bounds.height() + IssueView.PADDING;
				canvas.drawText(cPNum, _xText,_yText, paint);
			}
		}
	}

	/**
	 * Detaching cancels all tasks, drops both covers and stops listening to the scrolling parent.
	 */
	@Override
	protected void onDetachedFromWindow() {
		cancelCurrentCover(true);
		if (mScrollableParent != null) {
			mScrollableParent.removeScrollListener(this);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * clearBitmaps false, as used at scroll start, keeps covers already decoded and only stops the
	 * tasks.
	 */
	public void cancelCurrentCover( boolean clearBitmaps )
	{
		GalteRoApplication application = GalteRoApplication.getInstance();
		if( clearBitmaps )
		{
			mLargeCoverBitmap = null;
			mSmallCoverBitmap = null;
		}
		removeDecodingTask();
		if (mLoadingTask != null) {
			mLoadingTask.cancel( true );
		}
		mLoadingTask = null;
		if (mLargeLoadingTask != null) {
			mLargeLoadingTask.cancel( true );
		}
		mLargeLoadingTask = null;
	}

	@Override
	public void onScrollStarted() {
		// A view with both covers ready keeps them; otherwise pending work stops until scrolling
		// ends.
		if (mSmallCoverBitmap == null || mLargeCoverBitmap == null) {
			cancelCurrentCover(false);
		}
		invalidate();
	}

	@Override
	public void onScrollFinished() {
		int issueId = mIssueId;
		if (mSmallCoverBitmap == null || mLargeCoverBitmap == null) {
			// Resetting to -1 makes setIssueId skip the cancel-and-clear step and just restart
			// loading; only positive ids are restarted.
			mIssueId = -1;
			if (issueId > 0) {
				setIssueId(issueId);
			}
		} else {
			invalidate();
		}
	}

	@Override
	public void setScrollableParent(IScrollStartFinishTracker parent) {
		mScrollableParent = parent;
	}

	@Override
	public void onGoingInvisibleArea() {
		// Only the large download stops; small-cover tasks and the large decode go on.
		stopLargeCoverLoadAndDecode();
	}

	@Override
	public void onGoingVisibleArea() {
		// do nothing - coverpage decoding task will start at onDraw
	}

	private void stopLargeCoverLoadAndDecode()
	{
		if( mLargeLoadingTask != null )
		{
			mLargeLoadingTask.cancel(true);
		}
		mLargeLoadingTask = null;
	}
	
	/**
	 * Small cover missing: decode its known file or download it. Small present but large missing:
	 * start the large one if no large task runs. Both cached: show them at once.
	 */
	private void startSmallCoverDecodingTask() {
		GalteRoApplication application = GalteRoApplication.getInstance();
		IssueListPartialDownloader issueListPartLoader = application.getIssueListPartialDownloader();
		IssueListPartialDownloader.Magazine arch = issueListPartLoader.getMagazine();
		IssueListPartialDownloader.Magazine.Issue issue = arch.getIssueByID(mIssueId);
		String urlCover960 = issue.getImgURL320(); 
		BitmapDebugContainer smallCoverBitmap = null;
		BitmapDebugContainer largeCoverBitmap = null;
		LruCache<String, BitmapDebugContainer> bc = application.getBitmapCache();
		CoverSizeHintCache csc = application.getCoverSizeCache();
		if( csc.containsIssueIdCoverFilename( mIssueId ) )
		{
			smallCoverBitmap = bc.get(csc.getCoverFileName( mIssueId ) );
		}
		if( csc.containsIssueIdLargeCoverFilename( mIssueId ) )
		{
			largeCoverBitmap = bc.get(csc.getLargeCoverFileName( mIssueId ) );
		}
		if (smallCoverBitmap == null || smallCoverBitmap.getBitmap() == null) {			// download small cover
			if (mLoadingTask == null && mDecodingTask == null) {
				if( csc.containsIssueIdCoverFilename( mIssueId ) )
				{
					String nameCover960 = csc.getCoverFileName( mIssueId );					
					mDecodingTask = new JPEGDecodingTask();
					mDecodingTask.executeOnExecutor( GalteRoApplication.getInstance().getSingleTaskExecutorFactory().obtain(getContext()) , new JPEGDecodingTaskData( nameCover960 , mIssueId , false ) );
				}
				else
				{
					mLoadingTask = new JPEGLoadingTask();
					// Downloads run on the global single-task executor, while decodes use the
					// executor obtained for this view's context.
					mLoadingTask.executeOnExecutor( application.getGlobalSingleTaskExecutor() , new JPEGLoadingTaskData( mIssueId , urlCover960 , false ) );
				}
			}
		} else {
			// set cover
			if( largeCoverBitmap == null || largeCoverBitmap.getBitmap() == null )
			{
				// load large cover if no task is pending
				if (mLargeLoadingTask == null && mLargeDecodingTask == null) {
					if( csc.containsIssueIdLargeCoverFilename( mIssueId ) )
					{
						String nameCover960 = csc.getLargeCoverFileName( mIssueId );
						mLargeDecodingTask = new JPEGDecodingTask();
						mLargeDecodingTask.executeOnExecutor( GalteRoApplication.getInstance().getSingleTaskExecutorFactory().obtain(getContext()) , new JPEGDecodingTaskData( nameCover960 , mIssueId , true ) );
					}
					else
					{
						urlCover960 = issue.getImgURL960(); 
						mLargeLoadingTask = new JPEGLoadingTask();
						mLargeLoadingTask.executeOnExecutor( application.getGlobalSingleTaskExecutor() , new JPEGLoadingTaskData( mIssueId , urlCover960 , true ) );
					}
				}
			}
			else
			{
				// set cover immediately
				mSmallCoverBitmap = smallCoverBitmap;
				mLargeCoverBitmap = largeCoverBitmap;
				invalidate();	
			}
		}
	}

}
