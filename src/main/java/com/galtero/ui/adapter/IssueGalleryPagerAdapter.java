/*
 * Feeds a ViewPager with pages of four issue covers taken from the magazine list held by the
 * application's partial issue downloader. When a page is instantiated, its cover range becomes a
 * request for whole parts of the list. One pending listener, guarded by a shared lock object,
 * collects every page waiting on that range and fills their covers when the part arrives.
 * setConnectivity switches between the full online list and the issues recorded in the local
 * fullissues table, recounting pages either way; offline positions are mapped onto stored issues
 * through a per-index loaded flag array. Right-to-left magazines reorder covers before lookup, and
 * a cover click opens the reader for stored or queued issues or the login screen otherwise.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.GalneRen.GalneRen.R;
import com.in_app_purchase.playmarket.IabHelper;
import com.galtero.LoginActivity;
import com.galtero.MagazineActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.DBHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.helper.DisplayHelper;
import com.galtero.ui.IScrollStartFinishTracker;
import com.galtero.ui.IssueView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class IssueGalleryPagerAdapter extends PagerAdapter
	{
	private static final String TAG = "IssueGalleryPagerAdapter";
	
	// one page is set for one screen shot
	private static final int COVERSPERPAGEINPORTRAIT = 4;
	private static final int COVERSPERPAGEINLANDSCAPE = 4;
	/**
	 * Shared downloader from the application; its magazine object supplies the issue count, issue
	 * lookup and reading direction.
	 */
	private IssueListPartialDownloader mIssueListPartLoader;
	IabHelper mHelper;
	
	/**
	 * Number of pager pages, the issue count divided by covers per page and rounded up; e.g. 10
	 * issues at 4 per page give 3.
	 */
	private int mPages;
	/**
	 * Remainder of that division; zero means the last page is full.
	 */
	private int mItemsOnLastPage;
	private String mSearchTextPattern;
	private LayoutInflater mLI;
	private View mToastDisconnected;
	private int mOrientation;
	/**
	 * Issues per requested part, read from an integer resource; page requests are widened to whole
	 * parts of this size.
	 */
	private int mIssuePerPart;
	/**
	 * The single pending part request, or null once it finished or failed; read and replaced only
	 * while holding mPartListenerSyncObject.
	 */
	private SinglePartRequestListener mPartListener;
	private IScrollStartFinishTracker mScrollableParent;
	private MagazineActivity mParentActivity;
	private Object mPartListenerSyncObject;
	private Context mContext;
	private boolean mIsConnected;
	private View mToastConnected;
	/**
	 * When set, setConnectivity treats the adapter as connected whatever it is told.
	 */
	private boolean mIsNookCompatFlag;
	private int mLoadedIssueCount;
	/**
	 * Indexed like the magazine issue list; an entry is true when that issue id is a row of the
	 * fullissues table, and mLoadedIssueCount counts the true entries to size the offline page
	 * count.
	 */
	private boolean[] mIssueLoadedFlags;
	
	
	/**
	 * Orientation is fixed here from display height versus width, so covers per page and the page
	 * layout stay as chosen for the life of this instance.
	 */
	public IssueGalleryPagerAdapter(MagazineActivity ctx, String searchText, IScrollStartFinishTracker scrollableParent) 
		{
		DisplayHelper dh = DisplayHelper.getInstance();
		
		mPartListenerSyncObject = new Object();
		
		mScrollableParent = scrollableParent; 
		
		mIssueListPartLoader = GalteRoApplication.getInstance().getIssueListPartialDownloader();
		mIssuePerPart = GalteRoApplication.getInstance().getResources().getInteger(R.integer.archivePHPOnScrollPortionSize);
		mParentActivity = ctx;
		
		mIsNookCompatFlag = (mParentActivity.getResources().getInteger(R.integer.znook_compatibility) > 0);
		
		
		mContext = ctx;
		mLI = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mToastConnected = mLI.inflate(R.layout.toast_connected, null);
		mToastDisconnected = mLI.inflate(R.layout.toast_disconnected, null);
		
	
		dh.init(ctx);

		mOrientation = ( (dh.getDisplayHeight() > dh.getDisplayWidth()) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
		// Pages start from the full online issue count; setConnectivity recomputes them for the
		// current mode.
		mPages = mIssueListPartLoader.getMagazine().getIssueCount() / getCoversPerPage();
		mItemsOnLastPage = mIssueListPartLoader.getMagazine().getIssueCount() % getCoversPerPage();
		
		if (mItemsOnLastPage > 0) ++mPages;
		
		mSearchTextPattern = searchText;
		
		// The search text is applied to the magazine object and the field is then cleared, so
		// every part request below passes null as its pattern.
		mIssueListPartLoader.getMagazine().setSearchString(searchText);
		
		mSearchTextPattern = null;
		
		// Builds the offline flag array now so positions can be translated before any connectivity
		// call.
		getIssueLoadedFlags();
		}
	


	@Override
    public int getCount() {
        return mPages;
    }


	@Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


	/**
	 * Detaches a page before removal: its entry is dropped from the pending listener so a late
	 * part load does not fill it, each cover's pending image is cancelled, and its click and
	 * scroll hooks are cleared.
	 */
	@Override
	public void destroyItem(View container, int position, Object object)
		{
		if (container == null || !(container instanceof ViewGroup)) return;

		ViewGroup containerGroup = (ViewGroup)container;
		View pageView = (View)object;
		
		Object resTag = pageView.getTag();
		// The tag is the IssuePagerElementStructure set in getNewElementViews; without it the
		// cover cleanup is skipped.
		IssuePagerElementStructure pagerElementLayout = (resTag instanceof IssuePagerElementStructure) ? (IssuePagerElementStructure)resTag : null;
		
		synchronized (mPartListenerSyncObject)
			{
			if ((mPartListener != null))
				mPartListener.deregisterCallbackView(pagerElementLayout, position);
			}
		
		if (pagerElementLayout != null)
			{
			for (int i = 0; i < pagerElementLayout.mCoverView.length; i++)
				{
				IssueView issueView = pagerElementLayout.mCoverView[i];

				issueView.cancelCurrentCover(true);
				issueView.setOnClickListener(null);
				issueView.setScrollableParent(null);
				
				mScrollableParent.removeScrollListener(issueView);
				}
			}
		
		pageView.setTag(null);
		containerGroup.removeView(pageView);
		}


	/**
	 * Builds a fresh page each time, then starts or joins a part request that fills its covers
	 * once the part arrives.
	 */
	@Override
	public Object instantiateItem(View container, int position)
		{
		IssuePagerElementStructure pageStruct = null;
		
		if (container != null && (container instanceof ViewGroup))
			{
			ViewGroup containerGroup = (ViewGroup)container;

			pageStruct = getNewElementViews(position);
			
			setupCovers(pageStruct, position);
			
			containerGroup.addView(pageStruct.mElementView);
			}
		return pageStruct.mElementView;
		}


	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1)
		{
		}


	@Override
	public Parcelable saveState()
		{
		return null;
		}
	
	@Override
    public void startUpdate(View container) {
    }

    @Override
    public void finishUpdate(View container) {
    }

	public static class IssuePagerElementStructure
		{
		public IssuePagerElementStructure(View elementView)
			{
			mElementView = elementView;
			}
		
		
		public int getCoverNum()
			{
			return mCoverView.length;
			}
		
		public IssueView getCoverViewAt(int position)
			{
			return mCoverView[position];
			}

		private View mElementView;
		private IssueView[] mCoverView;
		}
	
	/**
	 * Inflates a page and tags its root with the structure so destroyItem can find the covers
	 * again. Both orientations bind the same four ids, matching the equal per-page constants.
	 */
	private IssuePagerElementStructure getNewElementViews(int pageNo)
		{
		int ndx = 0;
		
		View pagerElementLayout = mLI.inflate(R.layout.issuegallerypager, null);
		
		IssuePagerElementStructure elViews = new IssuePagerElementStructure(pagerElementLayout);
		
		pagerElementLayout.setTag(elViews);
		elViews.mCoverView = new IssueView[getCoversPerPage()];

		switch (mOrientation)
			{
			case Configuration.ORIENTATION_PORTRAIT:
				elViews.mCoverView[ndx++] = (IssueView)pagerElementLayout.findViewById(R.id.issue1);
				elViews.mCoverView[ndx++] = (IssueView)pagerElementLayout.findViewById(R.id.issue2);
				elViews.mCoverView[ndx++] = (IssueView)pagerElementLayout.findViewById(R.id.issue3);
				elViews.mCoverView[ndx++] = (IssueView)pagerElementLayout.findViewById(R.id.issue4);
				break;
				
			case Configuration.ORIENTATION_LANDSCAPE:
				elViews.mCoverView[ndx++] = (IssueView)pagerElementLayout.findViewById(R.id.issue1);
				elViews.mCoverView[ndx++] = (IssueView)pagerElementLayout.findViewById(R.id.issue2);
				elViews.mCoverView[ndx++] = (IssueView)pagerElementLayout.findViewById(R.id.issue3);
				elViews.mCoverView[ndx++] = (IssueView)pagerElementLayout.findViewById(R.id.issue4);
				break;
		
			default:
				throw new IllegalStateException(TAG + " orientation has wrong value");
			}
		
		// On an incomplete last page the trailing slots are disabled and not drawn; e.g. with 10
		// issues the third page holds 2 items, so slots 2 and 3 are blanked.
		if (pageNo == (mPages - 1)) // check if last page
			{
			if (mItemsOnLastPage > 0) // if last page is incomplete
				{
				for (int c = mItemsOnLastPage; c < getCoversPerPage(); c++)
					{
					elViews.mCoverView[c].setFocusable(false);
					elViews.mCoverView[c].setClickable(false);
					elViews.mCoverView[c].setEnabled(false);
					elViews.mCoverView[c].disableDrawing();
					}
				}
			}
		
		return elViews;
		}
	
	/**
	 * Returns the cover count for the orientation chosen in the constructor; any other orientation
	 * value throws IllegalStateException.
	 */
	private int getCoversPerPage()
		{
		switch (mOrientation)
			{
			case Configuration.ORIENTATION_PORTRAIT: return COVERSPERPAGEINPORTRAIT;
			
			case Configuration.ORIENTATION_LANDSCAPE:
			return COVERSPERPAGEINLANDSCAPE;
			
			default:
				throw new IllegalStateException(TAG + " orientation has wrong value");
			}
		}
	
	
	// lazy covers insertion into page:
	// update covers with new available information:
	private void setupCovers(IssuePagerElementStructure coverViews, int pageNo)
		{
		boolean isNewRequestStarted = true;
		boolean isReboundedRequestStarted = false;
		int coverCount;
		
		coverCount = coverViews.mCoverView.length;
		
		// An incomplete last page asks only for its real items.
		if (((mPages - 1) == pageNo) && (mItemsOnLastPage > 0)) coverCount = mItemsOnLastPage;
		
		// The page's index range is widened to whole parts: e.g. with 10 issues per part, page 2
		// covers items 8 to 11, spanning parts 0 and 1, so the request is index 0 with limit 20; a
		// page inside one part asks for one part.
		int rqStartIndex = pageNo * getCoversPerPage();
		int rqEndIndex = rqStartIndex + coverCount - 1; 
		
		int rqPartFirstIndex = rqStartIndex / mIssuePerPart;
		int rqPartLastIndex = rqEndIndex / mIssuePerPart;
		
		int rqIndex = rqPartFirstIndex * mIssuePerPart;
		int rqLimit = 0;
        
        if (rqPartFirstIndex == rqPartLastIndex)
        		rqLimit = mIssuePerPart;
        else
        	{
        	rqLimit = mIssuePerPart * 2;
        	}
		
		// If the pending request already contains this range, the page just registers on it and no
		// request is sent.
		synchronized (mPartListenerSyncObject)
			{
			if (mPartListener != null)
				{
				if (mPartListener.isLoading(rqIndex, rqLimit))
					{
					// the running request already covers this page
					mPartListener.registerCallbackView(coverViews, pageNo);
					isNewRequestStarted = false;
					}
				else
					{
					// create new listener object that is the copy of previous plus current
					// pageNo and coverViewStruct
					int pl_rqIndex = mPartListener.getIndex();
					int pl_rqLimit = mPartListener.getLimit();
					
					// A range starting inside or right after the pending one extends it: pending
					// 0/10 and new 10/10 give index 0, limit 10+10-0 = 20. The new listener
					// inherits all waiting pages, and a request for the merged range is issued.
					if ( (rqIndex > pl_rqIndex) && (rqIndex <= pl_rqIndex + pl_rqLimit) )
						{
						rqLimit = rqIndex + rqLimit - pl_rqIndex;
						rqIndex = pl_rqIndex;
						
						isReboundedRequestStarted = true;
						isNewRequestStarted = false;
						
						mPartListener = new SinglePartRequestListener(rqIndex, rqLimit, coverViews, pageNo, mPartListener);
						}
					}
				}
			}

		// Otherwise a new listener holding only this page replaces the field before the request is
		// sent, so the request carries that listener.
		if (isNewRequestStarted)
			{
			synchronized (mPartListenerSyncObject)
				{
				mPartListener = new SinglePartRequestListener(rqIndex, rqLimit, coverViews, pageNo);	
				}
			
			mIssueListPartLoader.requestPartialIssueList(rqIndex, rqLimit, mSearchTextPattern, false, mPartListener);
			}
		else if (isReboundedRequestStarted)
			{
			mIssueListPartLoader.requestPartialIssueList(rqIndex, rqLimit, mSearchTextPattern, false, mPartListener);
			}
		}
	
	/**
	 * Listener for one part request covering items mIndex to mIndex+mLimit-1; it maps each waiting
	 * page number to that page's views.
	 */
	private class SinglePartRequestListener implements IssueListPartialDownloader.IOnIssueListPartLoadListener
		{
		private int mIndex;
		private int mLimit;
		private SparseArray<IssuePagerElementStructure> mCallbacks = new SparseArray<IssuePagerElementStructure>();
		
		public SinglePartRequestListener(int index, int limit, IssuePagerElementStructure coverViewStruct, int pageNo)
			{
			mCallbacks.put(pageNo, coverViewStruct);
			mIndex = index;
			mLimit = limit;
			}
		
		public SinglePartRequestListener(int index, int limit, IssuePagerElementStructure coverViewStruct, int pageNo, SinglePartRequestListener prev)
			{
			this(index, limit, coverViewStruct, pageNo);
			
			// add callbacks that are contained in previous listener
			for (int i = 0; i < prev.mCallbacks.size(); i++)
				{
				mCallbacks.put(prev.mCallbacks.keyAt(i), prev.mCallbacks.valueAt(i));
				}
			}
		
		
		/**
		 * True when the asked range lies wholly inside this one; e.g. 0/20 contains 10/10 but not
		 * 10/20.
		 */
		public boolean isLoading(int index, int limit)
			{
			return ((index >= mIndex) && ((index + limit) <= (mIndex + mLimit)));
			}
		
		public void registerCallbackView(IssuePagerElementStructure coverViewStruct, int pageNo)
			{
			mCallbacks.put(pageNo, coverViewStruct);
			}
		
		/**
		 * Removes the page only if it still maps to the same structure, so destroying a stale page
		 * cannot drop a newer view registered under that number.
		 */
		public void deregisterCallbackView(IssuePagerElementStructure coverViewStruct, int pageNo)
			{
			if ((mCallbacks.indexOfKey(pageNo) >= 0) && (mCallbacks.get(pageNo) == coverViewStruct))
				{
				mCallbacks.remove(pageNo);
				}
			}
		
		public int getIndex() { return mIndex; }
		public int getLimit() { return mLimit; }

		/**
		 * Fills every waiting page while holding the lock, then clears mPartListener so the next
		 * instantiated page starts a new request.
		 */
		@Override
		public void onXMLIssueListLoad(boolean isNewIssueArrived, int index, int limit)
			{
			int pageNo;
			int pageCoversNo;
			int pageStartIndex;
			
			synchronized(mPartListenerSyncObject)
				{

				int callbackCount = mCallbacks.size();

				for (int callbackIndex = 0; callbackIndex < callbackCount; callbackIndex++)
					{
					pageNo = mCallbacks.keyAt(callbackIndex);

					IssuePagerElementStructure coverViewStruct = mCallbacks.valueAt(callbackIndex);
					
					// Slot count mirrors setupCovers: only mItemsOnLastPage covers on an
					// incomplete last page.
					pageStartIndex = pageNo * getCoversPerPage();
					
					if (((mPages - 1) == pageNo) && (mItemsOnLastPage > 0)) 
						pageCoversNo = mItemsOnLastPage;
					else 
						pageCoversNo = getCoversPerPage();
					
					for (int i = 0; i < pageCoversNo; i++)
						{
						IssueView issueView = coverViewStruct.mCoverView[i];
						
						// The position goes through getIssueItem, which applies reading direction
						// and offline translation; a null result disables the slot.
						IssueListPartialDownloader.Magazine.Issue issue = getIssueItem(pageStartIndex + i);
						
						if (issue != null)
							{
							int issueId = issue.getIssueId();
							issueView.setTag(issue);

							issueView.setScrollableParent(mScrollableParent);
							mScrollableParent.addScrollListener(issueView);
							
							issueView.setIssueId(issueId);
							issueView.setTextView(-13);
							    
							QueuedIssueInfo qInfo = QueuedIssueInfo.getInstance();

							// Online, the click handler is attached only after the queued-issue
							// lookup answers, so the handler carries that issue's download data;
							// offline it is attached at once with no such data.
							if (mIsConnected)
							    qInfo.getQueuedIssueInfo(issueId, new QueuedIssueInfoCallbackImpl(new WeakReference<IssueView>(issueView), issue, pageNo));
							else
								issueView.setOnClickListener(new IssueListPagerClickListener(issue, pageNo, null));
							}
						else
							{
							issueView.setEnabled(false);
							issueView.setClickable(false);
							issueView.setFocusable(false);
							
							issueView.setOnClickListener(null);
							}
						}
					}
				
				mPartListener = null;
				}
			}

		/**
		 * On failure the pending listener is dropped and the waiting pages are not filled; the
		 * next setupCovers call starts a new request.
		 */
		@Override
		public void onXMLIssueListFail(String debugStr)
			{
			
			synchronized (mPartListenerSyncObject)
				{
				mPartListener = null;
				}
			}

		/**
		 * Holds the cover weakly so a pending lookup does not keep a removed page's view alive; if
		 * the view is gone the answer is ignored.
		 */
		private class QueuedIssueInfoCallbackImpl implements QueuedIssueInfo.IOnQueuedIssueInfoCallback
			{
			private WeakReference<IssueView> mIssueViewRef;
			private IssueListPartialDownloader.Magazine.Issue mIssue;
			private int mPageNo;
			
			public QueuedIssueInfoCallbackImpl(WeakReference<IssueView> issueViewRef, IssueListPartialDownloader.Magazine.Issue issue, int pageNo)
				{
				mIssueViewRef = issueViewRef;
				mIssue = issue;
				mPageNo = pageNo;
				}
			
			@Override
			public void onQueuedIssueInfoObtained(int issueId, QueuedIssueInfo.QueuedIssueData info)
				{
				IssueView issueView = mIssueViewRef.get();
				
				if (issueView != null)
					{
						// Null info means no queued record: no progress indicator is set, and the
						// click listener receives null data.
						if (info != null)
							issueView.setIndicatorView(info.getDownloadStartingPage(), info.getIssueTotalPages());

						 issueView.setOnClickListener(new IssueListPagerClickListener(mIssue, mPageNo, info));
					}
				}
			}
		}
	
	/**
	 * Maps a display slot to an issue. Left-to-right online uses the position directly; offline it
	 * becomes the index of the n-th stored issue via translatePositionLeft.
	 */
	private IssueListPartialDownloader.Magazine.Issue getIssueItem(int issueListPosition)
		{
		int ndx = -1;
		IssueListPartialDownloader.Magazine.Issue result=null;
		
		if (mIssueListPartLoader.getMagazine().isRightToLeft() == false) 
			{
			if (mIsConnected)
			    result = mIssueListPartLoader.getMagazine().getIssue(issueListPosition);
			else
				result = mIssueListPartLoader.getMagazine().getIssue(translatePositionLeft(issueListPosition));
			}
		else
			{
			// Right-to-left portrait swaps neighbours in pairs, so positions 0,1,2,3 read issues
			// 1,0,3,2; an even position that is the last one (by issue count online, stored count
			// offline) has no partner and gives null.
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
				{
				ndx = -1;
				
				// swap neighbouring covers in pairs
				if ((issueListPosition & 1) == 1) ndx = issueListPosition - 1;
				else 
					{
					if (issueListPosition != ((mIsConnected ? mIssueListPartLoader.getMagazine().getIssueCount() : mLoadedIssueCount)-1) ) ndx = issueListPosition + 1;
					else result = null;
					}
				}
			else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
				// Right-to-left landscape reverses the list: online with 10 issues, position 0
				// reads issue 9; offline it takes the n-th stored issue counting from the end.
				if (mIsConnected)
					result = mIssueListPartLoader.getMagazine().getIssue(mIssueListPartLoader.getMagazine().getIssueCount()-1-issueListPosition);
				else
					result = mIssueListPartLoader.getMagazine().getIssue(translatePositionRight(issueListPosition));
				}
			}
		
		// The pair-swapped index from portrait is resolved here, offline through the stored-issue
		// translation.
		if (ndx >= 0)
			{
			if (!mIsConnected)
				result = mIssueListPartLoader.getMagazine().getIssue(translatePositionLeft(ndx));
			else
				result = mIssueListPartLoader.getMagazine().getIssue(ndx);
			}
		return result;
		
		}
	
	/**
	 * Returns the magazine index of the pos-th stored issue counting from the end; with stored
	 * flags at 0, 2 and 3, pos 2 gives 0. If fewer issues are stored, the loop runs out and -1 is
	 * returned.
	 */
	private int translatePositionRight(int pos)
		{
		int issueCount = mIssueListPartLoader.getMagazine().getIssueCount();
		int ki;
        int posCount=0;
        for (ki = issueCount-1; ki >= 0; ki--)
        	{
            if (mIssueLoadedFlags[ki] == true)
            	{
            	if (posCount == pos) return ki;
            	posCount++;
            	}
        	}
			
		return ki;
		}

	
	/**
	 * Same scan from the start: with flags at 0, 2 and 3, pos 2 gives 3; running out returns the
	 * issue count.
	 */
	private int translatePositionLeft(int pos)
		{
		int issueCount = mIssueListPartLoader.getMagazine().getIssueCount();
		int ki;
        int posCount=0;
        for (ki = 0; ki < issueCount; ki++)
        	{
            if (mIssueLoadedFlags[ki] == true)
            	{
            	if (posCount == pos) return ki;
            	posCount++;
            	}
        	}
			
		return ki;
		}

	/**
	 * Click handler for one cover, carrying the issue, its page number and the queued data if any.
	 */
	private class IssueListPagerClickListener implements View.OnClickListener
		{
		private IssueListPartialDownloader.Magazine.Issue mParentIssue;
		private int mPagePosition;
		private QueuedIssueInfo.QueuedIssueData mQIData;
		
		public IssueListPagerClickListener(IssueListPartialDownloader.Magazine.Issue issue, int pagePosition, QueuedIssueInfo.QueuedIssueData qiData)
			{
			mParentIssue = issue;
			mPagePosition = pagePosition;
			mQIData = qiData;
			}
		
		@Override
		public void onClick(View v)
			{
			GalteRoApplication app=GalteRoApplication.getInstance();
            
			// The page number is saved in the application on every click, even when nothing opens.
			app.setIssueGalleryPosition(mPagePosition);

				// The else pairs with the inner if: a valid issue whose entry is not enabled shows
				// the toast, while a null issue or negative id does nothing.
				if ((mParentIssue != null) && (mParentIssue.getIssueId() >= 0))
					if (app.isEntryToIssueEnabled(mParentIssue.getIssueId())){
						createDlgActivity(mParentIssue);
					}
				else
					{
					Toast.makeText(app, app.getResources().getString(R.string.forming_download_structure), Toast.LENGTH_LONG).show();
					}
			}
		
		
		/**
		 * Opens the reader when the full issue is already stored or queued data exists, starting
		 * at the page saved for this magazine and issue, with request code 0; otherwise it starts
		 * the login screen with request code 1. Nothing opens when the processor instance is null.
		 */
		private void createDlgActivity(IssueListPartialDownloader.Magazine.Issue issue)
			{
	        int pageNo;
	        FullIssueDownloadProcessor proc = FullIssueDownloadProcessor.getInstance();

			int issueId = issue.getIssueId();
            // The magazine id comes from a string resource; Integer.parseInt throws
            // NumberFormatException if it is not a number.
            int magazineId = Integer.parseInt(GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id));

            if (proc != null)
	        	{
		        if ((proc.isAlreadyLoaded(issueId) == true) || (mQIData != null))
		        		{
		        		LocalPreferences pfs = LocalPreferences.getInstance();
		        	    Intent intent = new Intent(mParentActivity, PageActivity.class);
		        	    intent.putExtra("issueId", issueId);
		        	    pageNo = CurrentPageHelper.getInstance(mParentActivity).getCurrentPage(magazineId, issueId);
		        	    
		        	    intent.putExtra("pageNum", pageNo);

		        	    GalteRoApplication.getInstance().closeInterstitialTable();
		        	    pfs.setGalleryOpenFromIssueList(true);
		        	    mParentActivity.startActivityForResult(intent, 0);
		        		}
		        else
		        	{
		        	   Intent intent = new Intent(mParentActivity, LoginActivity.class);
		        	   intent.putExtra("issueIdKey", issueId);
		        	   intent.putExtra("magazineIdKey", magazineId);
		        	   mParentActivity.startActivityForResult(intent, 1);
		        	} 
	        	}
			}
		}
	/**
	 * Recounts pages for the new mode: online from the full issue count, offline from the issues
	 * found in the local table, both rounded up. The pager sees the new count only after
	 * notifyDataSetChanged is called.
	 */
	public void setConnectivity(boolean connected)
		{
		if (mIsNookCompatFlag){
			connected=true;
			}
		mIsConnected = connected;

		if (!mIsConnected)
			{
			// Offline, the stored flags are rebuilt first because the page count depends on
			// mLoadedIssueCount.
			getIssueLoadedFlags();
			}
		
		if (mIsConnected)
			{
			mPages = mIssueListPartLoader.getMagazine().getIssueCount() / getCoversPerPage();
			mItemsOnLastPage = mIssueListPartLoader.getMagazine().getIssueCount() % getCoversPerPage();
			}
		else
			{
			mPages = mLoadedIssueCount / getCoversPerPage();
			mItemsOnLastPage = mLoadedIssueCount % getCoversPerPage();
			}
		
		if (mItemsOnLastPage > 0) ++mPages;
		}

	
	/**
	 * Marks each magazine position whose issue id is a row of the fullissues table and counts
	 * them. The array is sized from the issue count on first call and reused afterwards.
	 */
	private void getIssueLoadedFlags()
		{
		if (mIssueLoadedFlags == null) mIssueLoadedFlags = new boolean[mIssueListPartLoader.getMagazine().getIssueCount()];
        Arrays.fill(mIssueLoadedFlags, false);
		
        mLoadedIssueCount=0;
        SQLiteDatabase dbInstance;

            dbInstance = DBHelper.getDBInstance().getFullIssueDB();
            
            Cursor cursor = dbInstance.query("fullissues", new String[]{"issue_id"}, null, null, null, null, null);
            int issueCount = mIssueListPartLoader.getMagazine().getIssueCount();
        
            IssueListPartialDownloader.Magazine.Issue issue;
            
            int issueId;
            
            // moveToFirst fails on an empty result, and the count check keeps the loop from
            // reading that empty cursor.
            cursor.moveToFirst(); 
            
            if (cursor.getCount() > 0)
            	{
            	do
	       	   		{
            		issueId = cursor.getInt(0);
            		
            		// Linear search per row; the break counts each row at most once, and null
            		// issue entries are skipped.
            		for (int i = 0; i < issueCount; i++)
            			{
            			issue = mIssueListPartLoader.getMagazine().getIssue(i);
            			
            			if ((issue != null) 
            				&&
            				(issue.getIssueId() == issueId)
            				)
            				{
            				mIssueLoadedFlags[i] = true;
            				mLoadedIssueCount++;
            				
            				break;
	            			}
            			}
	            		
	       	   		} while (cursor.moveToNext());
            	}
           
            cursor.close();
		}



	/**
	 * POSITION_NONE makes the pager treat every page as removed on notifyDataSetChanged, so all
	 * pages are destroyed and rebuilt, e.g. after setConnectivity changes the count.
	 */
	@Override
	public int getItemPosition(Object object)
		{
		return POSITION_NONE;
		}
	}
