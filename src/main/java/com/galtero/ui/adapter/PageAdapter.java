/*
 * Provides the shared state and helpers behind the gallery adapters that show an issue's pages:
 * the page array, issue id, direction flags, the last click point and a "please wait" placeholder
 * bitmap. Subclasses map between gallery position and issue order index and build the item views.
 * While doing so they call setLinksLayoutViewgroup to attach tappable link rectangles to a page
 * layout, setupPagesItemBottomHeight to size the bottom info bar, and setUpBackgroundAudio to
 * start, keep or release page music in the application's audio object.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.helper.DisplayHelper;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.BackgroundAudio;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.holder.PageViewHolder;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.PageViewLayout;

abstract public class PageAdapter extends BaseAdapter {
	private static final String LOG_TAG = "PageAdapter";
	/**
	 * Starts at -1, so no gallery position matches it until an autostart page has been set up;
	 * setUpBackgroundAudio also treats -5 specially.
	 */
	protected int musicStartGalleryPosition = -1;	// gallery position where background music autostart was last triggered
	/**
	 * Static, so every adapter shares one placeholder, and each constructor call replaces it with
	 * one sized to the current display.
	 */
	protected static Bitmap empty;

	protected Context context;
	protected LayoutInflater inflater;
	protected int issueId;
	/**
	 * These values are used as width multipliers in setLinksLayoutViewgroup: 1 keeps one page
	 * width, 2 makes the link layer span two page widths.
	 */
	protected final int ORINTATION_PORTRAIT = 1;
	protected final int ORIENTATION_LANDSCAPE = 2;
	protected final int ORIENTATION_LANDSCAPE_FOR_ONE = 1;
    /**
     * Recorded by setLastClickPoint; clickOccured is false after construction and becomes true on
     * the first recorded click.
     */
    protected int clickX, clickY;
	protected float mPageBottomLayoutHeight;
    /**
     * Never null after construction; a null element means the page is not loaded, and the subclass
     * shows the placeholder for it.
     */
    protected Page[] pages;
    protected boolean itemSelected;
    protected OnePageGallery mGalleryParent;
    protected boolean isLeft;
    protected boolean clickOccured;
    protected boolean isRightToLeft;
	protected GalleryBitmapTable bmt;
	

	public PageAdapter(Context context, int issueId, Page[] pages, boolean isLeft, boolean isRightToLeft) {
		this.context = context;
		// The bar height is stored as a string resource and parsed here, so a non-numeric value
		// throws NumberFormatException from the constructor.
		mPageBottomLayoutHeight = Float.valueOf(context.getResources().getString(R.string.pageGalleryBottomHeight));	
		inflater = LayoutInflater.from(context);
		this.issueId = issueId;
		mGalleryParent = null;	
		bmt = GalteRoApplication.getGalleryBitmapTable();
		clickOccured = false;
		// A null array becomes an empty one, so getCount and index mapping work on zero pages
		// instead of failing.
		if (pages != null) {
			this.pages = pages;
		} else {
			this.pages = new Page[0];
		}
		this.isLeft = isLeft;
		this.isRightToLeft = isRightToLeft;

        // Setup empty bitmap for pages that are currently being loaded into memory
		DisplayHelper dh = DisplayHelper.getInstance();
        // ARGB_4444 uses two bytes per pixel, half of ARGB_8888, which matters for a full-screen
        // bitmap kept for the adapter's lifetime.
        empty = Bitmap.createBitmap(dh.getDisplayWidth(), dh.getDisplayHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(empty);
        String text = context.getString(R.string.msg_wait);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setTextSize(24);
        Rect bounds = new Rect();
        // Text bounds are measured before drawing so the text can be centred: on a 480-pixel-wide
        // display with text 100 pixels wide, x is (480 - 100) / 2 = 190; y is the baseline at half
        // the display height.
        paint.getTextBounds(text, 0, text.length(), bounds);
        paint.setColor(context.getResources().getColor(R.color.page_wait));
        canvas.drawText(text, (dh.getDisplayWidth() - bounds.width())/2, dh.getDisplayHeight()/2, paint);
    }
    
    public void setOnePageGalleryParent(OnePageGallery gallery){
    	mGalleryParent = gallery;
    }
    
    public void setLastClickPoint(int x, int y){
    	clickX = x;
    	clickY = y;
    	clickOccured = true;
    }
    
    public boolean isClickOccured(){
    	return clickOccured;
    }
    
    public int getClickX(){
    	return clickX;
    }

    public int getClickY(){
    	return clickY;
    }
    
    public void setOnItemSeleted(boolean seleted){
    	itemSelected = seleted;
    }
    
    // helper reentrant procedure for adding hypertext layers for correspondent inflated layout;
    public void setLinksLayoutViewgroup(PageViewLayout childLayout, Page currPage, PageViewHolder holder, int orientation,
    									boolean leftPage, Page secondPage) {
		// Pages with no links leave the layer untouched and do not update the application's
		// current left page.
		if (currPage.getLinksSize() > 0) {
			GalteRoApplication.getInstance().setCurrentPageLeft(currPage);
			LinksLayerViewgroup linksLayerView = childLayout.getLinksLayer();
			// The orientation multiplier widens the layer: with ORIENTATION_LANDSCAPE (2) and a
			// 600-pixel page the bounds are 1200 wide, covering a two-page spread.
			linksLayerView.setBounds(orientation * currPage.getLargeViewWidth(), currPage.getLargeViewHeight());

			for (int linkIdx = 0, linksCount = currPage.getLinksSize(); linkIdx < linksCount; ++linkIdx) {
				Link link = currPage.getLinkAt(linkIdx); 
				RectF linkRect = new RectF(link.getX1(), link.getY1(), link.getX2(), link.getY2());
				if (leftPage) {
					// A link whose right and bottom are both exactly zero is stretched to the
					// whole page, e.g. (0,0,0,0) on a 600x800 page becomes (0,0,600,800); on a
					// left page the size comes from secondPage, so it must be non-null in that
					// case.
					if (Math.abs(linkRect.right) < Float.MIN_VALUE && Math.abs(linkRect.bottom) < Float.MIN_VALUE){
						linkRect.right = secondPage.getLargeViewWidth();
						linkRect.bottom = secondPage.getLargeViewHeight();
					}
				} else {
					if (Math.abs(linkRect.right) < Float.MIN_VALUE && Math.abs(linkRect.bottom) < Float.MIN_VALUE){
						linkRect.right = currPage.getLargeViewWidth();
						linkRect.bottom = currPage.getLargeViewHeight();
					}
				}
				Action action = null;
				// Type 4 links are cast to PageLink and get a GotoPageAction carrying the target
				// page number; every other type uses the link's own default action.
				if (link.getType() == 4) {
					action = new GotoPageAction(context, link);
					int pageNumber = ((PageLink)link).getPageNumber();
					((GotoPageAction)action).setPageNumber(pageNumber);
				} else {
					action = link.getDefaultAction(context);
				}
				if (action != null) {
					// Passing a secondPage marks the layer as left and flags the action as
					// belonging to the right page of a spread.
					if (secondPage != null) {
						linksLayerView.setLeft(true);
						action.setRightPageActionFlag(true);
					}
				}
				// An activator is added for every link, even when its action is null.
				LinkActivator activator = new LinkActivator(action, link, linkRect);
				linksLayerView.addLink(activator);
			}
		}
	}
        
    public void setUpBackgroundAudio(Page page, int pos) {
		if (page != null) {
			GalteRoApplication inst = GalteRoApplication.getInstance();
			// An autostart page records the gallery position where music started and registers the
			// track with its URL, sequential end page, start page number and this issue.
			if(page.getMusicAutostart()){
				musicStartGalleryPosition = pos;
				inst.setBackgroundAudio(page.getMusicUrl(), page.getMusicSequentialPageEnd(), page.getNumber(), issueId);
			}
			BackgroundAudio backgroundAudio = inst.getBackgroundAudio();
			if (backgroundAudio != null){
				// Audio from another issue, or any audio when this adapter has no issue id (-1),
				// is released and the controls are hidden.
				if (issueId == -1 || issueId != backgroundAudio.getIssueId()){
					backgroundAudio.release();
					((PageActivity)context).getAudioControls().setVisibility(View.GONE);
					((PageActivity)context).hideAudioControlsView();
				} 
				// Only a PageActivity context has audio controls, so they are shown and bound to
				// the audio object only in that case.
				if (context instanceof PageActivity){
					((PageActivity)context).getAudioControls().setVisibility(View.VISIBLE);
					backgroundAudio.setControls(((PageActivity)context).getAudioControls());
				}
				
				int bkAudioSequentialPageEnd = backgroundAudio.getSequentialPageEnd();
				// A sequential end of -5 skips the page range check below, so the audio keeps
				// playing on any page.
				if (bkAudioSequentialPageEnd != -5){
					// On the position where autostart fired the range check is skipped, since that
					// page began the track.
					if (musicStartGalleryPosition != pos || musicStartGalleryPosition == -5){

						// Audio outside its page range is released: with start page 3 and end page
						// 6, page 2 or page 6 releases it, while page 4 keeps it playing.
						if (backgroundAudio.getStartPage() > page.getNumber()){
							inst.getBackgroundAudio().release();
							((PageActivity)context).getAudioControls().setVisibility(View.GONE);
						}
						if (bkAudioSequentialPageEnd <= page.getNumber()){
							inst.getBackgroundAudio().release();
							((PageActivity)context).getAudioControls().setVisibility(View.GONE);
						}
					}
				}

			}
		}
    }
    
    /**
     * Sizes the bottom bar and its children from one height h: news text font h/2, a square back
     * button 2h/3 with right margin h/2, page name font 2h/3 with right margin h. For h = 60 the
     * button is 40x40 with margin 30 and the name text is 40 px.
     */
    protected void setupPagesItemBottomHeight(ViewGroup pagesItemBottom){
        ViewGroup.LayoutParams p = pagesItemBottom.getLayoutParams();
		// A bar that has no layout params yet is left as it is.
		if(p != null){
			p.height = DisplayHelper.getInstance().getPhysViewHeight(mPageBottomLayoutHeight);
			
			View newsIcon = pagesItemBottom.findViewById(R.id.page_news_icon);
			ViewGroup.LayoutParams subViewParams = newsIcon.getLayoutParams();
			// The casts require the children's layout params to be MarginLayoutParams, otherwise
			// ClassCastException is thrown.
			ViewGroup.MarginLayoutParams subViewMarginParams = (ViewGroup.MarginLayoutParams)subViewParams;
			subViewMarginParams.leftMargin = 0;
			subViewMarginParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			newsIcon.setLayoutParams(subViewMarginParams);
			
			TextView newsText = (TextView)pagesItemBottom.findViewById(R.id.page_news_name);
			subViewParams = newsText.getLayoutParams();
	       	subViewParams.height = p.height;
			newsText.setLayoutParams(subViewParams);
			newsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, p.height / 2);
			
			View pageBackButton = pagesItemBottom.findViewById(R.id.page_back);
			subViewParams = pageBackButton.getLayoutParams();
			subViewParams.height = p.height * 2 / 3;
			subViewParams.width = subViewParams.height;
			subViewMarginParams = (ViewGroup.MarginLayoutParams)subViewParams;
			subViewMarginParams.rightMargin = p.height / 2;

			pageBackButton.setLayoutParams(subViewMarginParams);

			TextView pageNameText = (TextView)pagesItemBottom.findViewById(R.id.page_name);
			subViewParams = pageNameText.getLayoutParams();
			subViewMarginParams = (ViewGroup.MarginLayoutParams)subViewParams;
	       	subViewParams.height = p.height;
			subViewMarginParams.rightMargin = p.height;
			pageNameText.setLayoutParams(subViewParams);
			pageNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, p.height * 2 / 3);

			// Reassigning the modified params makes the bar lay itself out again at the new
			// height.
			pagesItemBottom.setLayoutParams(p);
		}
	}

    /**
     * Drops loaded pages between two issue order indexes so their memory can be reclaimed; each
     * subclass decides how the range maps onto its array.
     */
    public abstract void clear(int startIssueIndex, int endIssueIndex);

    public abstract int getCount();

	public abstract Object getItem(int position);

	public abstract  long getItemId(int position);

    /**
     * Converts view gallery position to issue's order index.
     *
     * View gallery position is index of issue pages in left to right order.
     * Issue's order index is index of issue pages that reflects pages order
     * in issue structure file.
     *
     * @param position - view gallery position index.
     * @return Issue's order index.
     */
    public abstract int getIssueIndex(int position);

    /**
     * Converts issue's order index to view gallery position index.
     *
     * View gallery position is index of issue pages in left to right order.
     * Issue's order index is index of issue pages that reflects pages order
     * in issue structure file.
     *
     * @param issueIndex - Issue's order index.
     * @return View gallery position index.
     */
    public abstract int getPosition(int issueIndex);

    /**
     * Looks a page up by issue order index, not by gallery position.
     */
    public abstract Page getPage(int issueIndex);

    /**
     * Sets page in view. It's neccessary to set page to be able to show
     * this page later.
     *
     * @param page - Issue's page to set.
     * @return View gallery position index to what page was set.
     */
    public abstract int setPage(Page page);

    public abstract View getView(int position, View convertView, ViewGroup parent);
}
