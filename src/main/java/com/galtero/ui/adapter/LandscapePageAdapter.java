/*
 * Adapts an issue's page array to a landscape pager in which each item is a two-page spread: item
 * p draws from slots 2p and 2p+1, and getView decides whether to render one page or both. setOne
 * and setBoth fetch large bitmaps from the bmt cache and hand images, PDF URLs and link lists to
 * the PDFViewLayout. When a page or its bitmap is missing, they fall back to the empty
 * placeholder. getIssueIndex, getPosition and pageIndexFromIssue convert between pager positions,
 * issue indexes and array slots, and reverse the order when isRightToLeft is set. After the page
 * layer is filled, getView marks favorites on loaded pages and lets BackgroundAudioStarter react
 * to the new position.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.BackgroundAudioStarter;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.holder.PageViewHolder;
import com.galtero.ui.layer.FavoriteLayerView;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.PDFViewLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LandscapePageAdapter extends PageAdapter {

	private static final String LOG_TAG = LandscapePageAdapter.class.getSimpleName();

	Rect        dstLeft = new Rect(), dstRight = new Rect();
	
	/**
	 * Scratch rectangles and matrix that adjustLinkRectangles reuses on every call instead of
	 * allocating one per link; each call overwrites them.
	 */
	private RectF mPageRect = new RectF(); 
	private RectF mScreenPageRect = new RectF(); 
	private RectF mLinkOrigingRect = new RectF();

	private Matrix mLinkRectMatrix = new Matrix();

	public LandscapePageAdapter(Context context, int issueId, Page[] pages, boolean isLeft, boolean isRightToLeft) {
		super(context, issueId, pages, isLeft, isRightToLeft);
	}

	/**
	 * Each item is a spread of two slots, so an odd trailing slot is dropped: 10 pages give 5
	 * items, and 11 pages also give 5.
	 */
	public int getCount() {
		return pages.length / 2;
	}

	/**
	 * Returns only the first slot of the spread, which is null once clear has emptied it.
	 */
	public Object getItem(int position) {
		return pages[position * 2];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Bundles the row's name, back and info-deck views so setOne and setBoth can change their text
	 * and visibility; getView builds a new one on every call.
	 */
	private class Views {
		TextView  pageNameView;
		ImageView pageBackView;
		LinearLayout infoDeck;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Slot of the spread's first page; the spread reads this slot and the next one.
		int pagePosition = position * 2;
		Views vs = new Views();

		Page left, right;
		if (!isRightToLeft) {
			left = pages[pagePosition];
			right = pages[pagePosition + 1];
		} else {
			left = pages[pagePosition];
			right = pages[pagePosition + 1];
		}

		PDFViewLayout pdfLayer;
		PageViewHolder holder;
		// A row is inflated only when there is nothing to recycle; the PageViewHolder is stored as
		// the row's tag so a recycled row reuses it.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pages_item_2, parent, false);

			pdfLayer = (PDFViewLayout) convertView.findViewById(R.id.page_layout);
			setupPagesItemBottomHeight((ViewGroup) convertView.findViewById(R.id.pages_item_bottom_layout));

			holder = new PageViewHolder(context);
			convertView.setTag(holder);
		}
		else {
			holder = (PageViewHolder) convertView.getTag();
			pdfLayer = (PDFViewLayout) convertView.findViewById(R.id.page_layout);
		}

		vs.pageBackView = (ImageView) convertView.findViewById(R.id.page_back);
		vs.pageNameView = (TextView)  convertView.findViewById(R.id.page_name);
		vs.infoDeck     = (LinearLayout) convertView.findViewById(R.id.page_infodeck_layout);

		holder.setupPageName(vs.pageNameView);
		holder.setupPageBack(vs.pageBackView);
		holder.setupNewsName((TextView) convertView.findViewById(R.id.page_news_name));
		holder.setupNewsIcon((ImageView) convertView.findViewById(R.id.page_news_icon));
		holder.setupNewsLayout(vs.infoDeck);
		
		// Lets code that holds the page layer reach this adapter through the view's tag.
		pdfLayer.setTag(this);

		// Edge spreads show a single page. With isLeft and right-to-left order, item 0 shows only
		// the right page. With isLeft and left-to-right order, the last item (item 4 for 10 slots)
		// shows only the left page. Without isLeft, the first item shows only the right page and
		// the last item only the left.
		if (isLeft) {
			if (isRightToLeft) {

				if (position == 0) {
					setOne(vs, pdfLayer, position, holder, right, 1);
				} else {
					setBoth(vs, pdfLayer, position, holder, left, right);
				}

			} else {
				if (position == pages.length / 2 - 1) {
					setOne(vs, pdfLayer, position, holder, left, 0);
				} else {
					setBoth(vs, pdfLayer, position, holder, left, right);
				}
			}
		} else {
			if (position == 0) {
				setOne(vs, pdfLayer, position, holder, right, 0);
			}
			else
				if (position == pages.length / 2 - 1) {
					setOne(vs, pdfLayer, position, holder, left, 0);
				} else {
					setBoth(vs, pdfLayer, position, holder, left, right);
				}
		}

		// Issue indexes of the two pages shown; the second is the first plus one, so item 2 in
		// left-to-right order gives {3, 4}.
		int []issueIndexes = new int[2];
		issueIndexes[0] = getIssueIndex(position);
		issueIndexes[1] = issueIndexes[0] + 1;

		pdfLayer.setPageIndex(issueIndexes);

		// Must run after setOne or setBoth, because those give state 1 to pages whose bitmaps
		// loaded and size the links layer whose bounds are copied here. Favorite slot 0 is the
		// left page and slot 1 the right.
		if(left!= null && left.getState() == 1){
			FavoriteLayerView favoriteLayer = pdfLayer.getFavoriteView();
			favoriteLayer.setFavorite(0, left.isFavorite());
			Rect r = pdfLayer.getLinksLayer().getBounds();
			favoriteLayer.setPageRect(r);
		}
		if(right!= null && right.getState() == 1){
			FavoriteLayerView favoriteLayer = pdfLayer.getFavoriteView();
			favoriteLayer.setFavorite(1, right.isFavorite());
			Rect r = pdfLayer.getLinksLayer().getBounds();
			favoriteLayer.setPageRect(r);
		}
		
		
		checkForBackgroundAudio(left, right, position);

		return convertView;
	}

	/**
	 * Maps a pager position to the issue index of the spread's first page. Right-to-left with 10
	 * slots, position 0 gives 8 and position 4 gives 0. Left-to-right, position p gives 2p - 1, so
	 * position 3 gives 5. Without isLeft, position 0 gives 0; with isLeft it gives -1.
	 */
	@Override
	public int getIssueIndex(int position) {
		int r = 0;
		
		if (isRightToLeft) {
			r = pages.length - 2 - position * 2;
		} else {
			if ((!isLeft) && position == 0) {
				r = 0;
			} else {
				r = position * 2 - 1;
			}
		}
		
		return r;
	}

	/**
	 * Reverse of getIssueIndex. Right-to-left uses integer division, so with 10 slots issue 0 maps
	 * to 4 and issues 1 and 2 both map to 3. Left-to-right rounds issueIndex / 2 half up, so
	 * issues 1 and 2 map to position 1 and issues 3 and 4 to position 2.
	 */
	@Override
	public int getPosition(int issueIndex) {
		int pos = 0;
		
		if (isRightToLeft) {
			int pageNumber = pages.length - 2 - issueIndex;
			pos = pageNumber / 2;
		}
		else {
			float index = issueIndex / 2f;
			pos = Math.round(index);
		}

		return pos;
	}

	/**
	 * There is no range check, so an issue index whose slot lies outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public Page getPage(int issueIndex) {
		return pages[pageIndexFromIssue(issueIndex)];
	}

	/**
	 * Stores the page in the slot derived from its own number, replacing whatever was there, and
	 * returns that slot so getPage with the same number finds it.
	 */
	@Override
	public int setPage(Page page) {
		int ret = pageIndexFromIssue(page.getNumber());
		pages[ret] = page;
		return ret;
	}

	/**
	 * Slot for an issue index. Right-to-left counts down from pages.length - 2, so with 10 slots
	 * issue 0 is slot 8 and issue 8 is slot 0. Left-to-right shifts by one, so issue 0 is slot 1.
	 */
	private int pageIndexFromIssue(int issueIndex) {
		return isRightToLeft ? pages.length - 2 - issueIndex : issueIndex + 1;
	}

	/**
	 * Nulls the slots for a range of issue indexes. Right-to-left swaps the two ends because its
	 * mapping runs backwards. The end slot is exclusive in Arrays.fill, so left-to-right clear(2,
	 * 5) on 10 slots empties slots 3 to 5, which are issues 2 to 4. If either end slot is outside
	 * the array, nothing is cleared; System.gc() is requested either way.
	 */
	@Override
	public void clear(int startIssueIndex, int endIssueIndex) {
		int pageStart;
		if(isRightToLeft) {
			pageStart = pageIndexFromIssue(endIssueIndex);
		}
		else {
			pageStart = pageIndexFromIssue(startIssueIndex);
		}
		int pageEnd;
		if(isRightToLeft) {
			pageEnd = pageIndexFromIssue(startIssueIndex);
		}
		else {
			pageEnd = pageIndexFromIssue(endIssueIndex);
		}
		if(pageStart >= 0 && pageStart < pages.length && pageEnd >= 0 && pageEnd < pages.length){
			Arrays.fill(pages, pageStart, pageEnd, null);
		}
		System.gc();
	}


	/**
	 * Renders a single page. The bitmap is looked up in bmt only after the page and its file name
	 * are known to exist. If any of the three is missing, the method uses the empty placeholder
	 * and its size, sets the stats id to -1, turns web links off and hides the info deck.
	 * Otherwise the page gets state 1 and becomes StatsCollector's current page. It then supplies
	 * its own large-view size, links and PDF URL.
	 */
	private void setOne(Views vs, PDFViewLayout pageLayout, int position, PageViewHolder holder, Page page, int index) {
		Bitmap [] bmps = new Bitmap[1];
		ArrayList<List<Link>> toInsert = null;
		int bitmapWidth = 0, bitmapHeight = 0;
		String [] pdfUrls = null;
		
		String largeImageFileName = null;
		
		if (page != null){
			largeImageFileName = page.getLargeFileName();
		}
		
		if(page == null
				|| (largeImageFileName == null)
				|| (bmps[0] = bmt.getBitmap(largeImageFileName)) == null){
			bmps[0] = empty;
			bitmapWidth = empty.getWidth();
			bitmapHeight = empty.getHeight();

			pageLayout.setPageIdForStats(-1);
			pageLayout.setWebLinksLoadEnable(false);
			vs.infoDeck.setVisibility(View.GONE);
		}
		else {
			page.setState((byte) 1);
			int pageId = page.getId();
			StatsCollector.getInstance().setCurrentPageId(pageId);

			bitmapWidth = page.getLargeViewWidth();
			bitmapHeight = page.getLargeViewHeight();
			
			toInsert = new ArrayList<List<Link>>();
			toInsert.add(page.getLinksAsList());
			setLinksLayoutViewgroup(pageLayout, page, holder, 1, false, null);

			pageLayout.setPageIdForStats(pageId);

			pdfUrls = new String[1];

			pdfUrls[0] = page.getPdfUrl();

			// Page total for the label: with isLeft one slot is not counted, so 10 slots show
			// "name / 9".
			int num = isLeft ? pages.length -1 : pages.length;

			vs.pageNameView.setText(page.getName() + " / " + num);
			vs.pageBackView.setVisibility(View.VISIBLE);

			vs.infoDeck.setVisibility(View.VISIBLE);

			pageLayout.setWebLinksLoadEnable(true);
		}

		// Runs on both paths. For the placeholder, pdfUrls and toInsert stay null, and a missing
		// page is named with the string "null".
		pageLayout.setSrc(new String[] { page == null ? "null" : page.getName() }, bmps, pdfUrls,
				toInsert, bitmapWidth, bitmapHeight);
	}

	/**
	 * Rescales a page's link rectangles from its large-view size into a pageW x pageH frame with
	 * uniform CENTER scaling. For example, an 800x1000 page fitted into 820x1000 keeps scale 1 and
	 * shifts x by 10, so link (0,0,100,100) becomes (10,0,110,100). Each link is mapped once and
	 * then flagged, so later calls leave it alone. A page already at the target size is skipped.
	 */
	private void adjustLinkRectangles(int position, Page p, int pageW, int pageH)
	{
		if(p.getLargeViewWidth() != pageW || p.getLargeViewHeight() != pageH) 
		{
			mPageRect.set(0, 0, p.getLargeViewWidth(), p.getLargeViewHeight());
			mScreenPageRect.set(0, 0, pageW, pageH);
			mLinkRectMatrix.setRectToRect(mPageRect, mScreenPageRect, Matrix.ScaleToFit.CENTER);

			int n = p.getLinksSize();
			for(int i = 0; i < n; i++) 
			{
				Link link = p.getLinkAt(i);
				if(!link.isRectangleAdjusted()) 
				{
					mLinkOrigingRect.set(link.getX1(),link.getY1(),link.getX2(),link.getY2());
					// a zero-sized link covers the whole page
					if(Math.abs( mLinkOrigingRect.right ) < Float.MIN_VALUE &&  Math.abs( mLinkOrigingRect.bottom )<Float.MIN_VALUE)
					{
						// Uses the target frame's size, not the page's own size, before the
						// mapping below.
						mLinkOrigingRect.right = pageW;
						mLinkOrigingRect.bottom = pageH;
					}

					mLinkRectMatrix.mapRect(mLinkOrigingRect);
					
					link.setX1(mLinkOrigingRect.left);
					link.setY1(mLinkOrigingRect.top);
					link.setX2(mLinkOrigingRect.right);
					link.setY2(mLinkOrigingRect.bottom);
					link.setRectangleAdjustment(true);
				}
			}
		}
	}

	/**
	 * Renders a spread from two pages. Both pages, both file names and both bitmaps must be
	 * present, and the right bitmap is fetched only after the left one loads. Any failure replaces
	 * both images with the placeholder and turns stats and web links off. On success both pages
	 * get state 1, while stats and the holder follow the left page. Each half uses the larger
	 * width and the larger height of the two pages, so 800x1000 and 820x990 give 820x1000.
	 */
	private void setBoth(Views vs, PDFViewLayout pageLayout, int position, PageViewHolder holder, Page left, Page right) {
		Bitmap [] bmps = new Bitmap[2];
		ArrayList<List<Link>> toInsert = null;
		String [] pdfUrls = null;
		
		String leftLargeImageFileName = null, rightLargeImageFileName = null;
		
		if (left != null && right != null){
			leftLargeImageFileName = left.getLargeFileName(); 
			rightLargeImageFileName = right.getLargeFileName();

		}
		
		int bitmapWidth = 0, bitmapHeight = 0;
			
		if(left == null
				|| right == null
				|| (leftLargeImageFileName == null || rightLargeImageFileName == null)
				|| (bmps[0] = bmt.getBitmap(leftLargeImageFileName)) == null
				|| (bmps[1] = bmt.getBitmap(rightLargeImageFileName)) == null){
				
			bmps[0] = empty;
			bmps[1] = empty;

			bitmapWidth = empty.getWidth();
			bitmapHeight = empty.getHeight();
			
			pageLayout.setPageIdForStats(-1);
			vs.infoDeck.setVisibility(View.GONE);
			pageLayout.setWebLinksLoadEnable(false);
		}
		else {
			left.setState((byte) 1);
			right.setState((byte) 1);
			
			int pageId = left.getId();
			StatsCollector.getInstance().setCurrentPageId(pageId);

			pageLayout.setPageIdForStats(pageId);

			toInsert = new ArrayList<List<Link>>();
			toInsert.add(left.getLinksAsList());

			pdfUrls = new String [2];

			pdfUrls[0] = left.getPdfUrl();
			pdfUrls[1] = right.getPdfUrl();

			int leftWidth = left.getLargeViewWidth();
			int leftHeight = left.getLargeViewHeight();

			int rightWidth = right.getLargeViewWidth();
			int rightHeight = right.getLargeViewHeight();
			
			bitmapWidth = Math.max(leftWidth, rightWidth);
			bitmapHeight = Math.max(rightHeight, leftHeight);

			//adjust position and size of links rectangles from XML's
			//	size of bitmap is bitmapWidth x bitmapHeight 
			if ((left.getLinksSize() > 0||right.getLinksSize()>0) && ((rightHeight != leftHeight) || (leftWidth != rightWidth)))
			{
				adjustLinkRectangles(position, left, bitmapWidth, bitmapHeight);
				adjustLinkRectangles(position, right, bitmapWidth, bitmapHeight);
			}

			setLinksLayoutViewgroup(pageLayout, left, holder, 2, false, null);

			LinksLayerViewgroup linkView = pageLayout.getLinksLayer();
			// The links layer spans both halves at twice the common width, so 820x1000 halves give
			// 1640x1000; getView later copies these bounds into the favorite layer.
			linkView.setBounds(bitmapWidth * 2, bitmapHeight);
				
			//set links on the right side not correspond the left side
			if (right.getLinksSize() > 0) {
				GalteRoApplication.getInstance().setCurrentPageRight(right);
				
				toInsert.add(right.getLinksAsList());

			
				int count = right.getLinksSize(); 
				for (int i = 0; i < count; i++) {
					Link link = right.getLinkAt(i);
					RectF linkRect = new RectF(link.getX1(), link.getY1(), link.getX2(), link.getY2());
					// A zero-sized right-page link is sized to the left page's large view.
					if(Math.abs( linkRect.right ) < Float.MIN_VALUE &&  Math.abs( linkRect.bottom )<Float.MIN_VALUE)
					{
						linkRect.right = left.getLargeViewWidth();
						linkRect.bottom = left.getLargeViewHeight();
					}

					Action action;

					// Type 4 links are cast to PageLink and get a GotoPageAction aimed at their
					// page number. Other types use the link's default action; when that is null,
					// no flag is set.
					if (link.getType() == 4) {
						GotoPageAction gotoAction = new GotoPageAction(context, link);
						int pageNumber = ((PageLink) link).getPageNumber();
						gotoAction.setPageNumber(pageNumber);
						action = gotoAction;
					} else {
						action = link.getDefaultAction(context);
					}

					if(action != null && left != null) {
						linkView.setLeft(true);
						action.setRightPageActionFlag(true);
					}

					LinkActivator linkActivator = new LinkActivator(action, link, linkRect, right.getLargeViewWidth());
					linkView.addLink(linkActivator);
				}
			}
			
			// Label reads "left - right / total", using the same total rule as setOne.
			StringBuffer sb = new StringBuffer();

			if (left != null) {
				sb.append(left.getName());
			}

			if (right != null) {
				if (left != null){
					sb.append(" - ");
				}
				sb.append(right.getName());
			}

			if (left != null || right != null) {
				sb.append(" / ");
				sb.append(isLeft ? pages.length - 1 : pages.length);

				vs.pageNameView.setText(sb.toString());
			}

			vs.infoDeck.setVisibility(View.VISIBLE);
			vs.pageBackView.setVisibility(View.VISIBLE);
			
			pageLayout.setWebLinksLoadEnable(true);
		}

		pageLayout.setSrc(new String[] { 
				left == null ? "null" : left.getName(), 
				right == null ? "null" : right.getName() }, 
				bmps, pdfUrls,
				toInsert, bitmapWidth, bitmapHeight);
	}

	/**
	 * The context must be a PageActivity, or the cast throws ClassCastException; the context is
	 * set even when both pages are null. An autostart on the left page takes priority over one on
	 * the right. A page starting at page 4 and ending at page 9 runs the audio from pos to pos +
	 * 2. On the right page the + 1 also gives pos + 2 for page 5 ending at page 9. When neither
	 * page autostarts, only the position is checked.
	 */
	private void checkForBackgroundAudio(Page left, Page right, int pos) {

		BackgroundAudioStarter basInst = BackgroundAudioStarter.getInstance();
		basInst.setContext((PageActivity) context);

		if (left == null && right == null)
			return;

		if (left != null && left.getMusicAutostart()) {
			basInst.startAudio(pos, pos + ((left.getMusicSequentialPageEnd() - left.getSequentialPage()) / 2), left);
		} else if (right != null && right.getMusicAutostart()) {
			basInst.startAudio(pos, pos + ((right.getMusicSequentialPageEnd() - right.getSequentialPage() + 1) / 2), right);
		} else {
			basInst.verifyPositionLandscape(pos);
		}
	}
}
