/*
 * Shows one issue page per gallery item in portrait mode. Gallery position and issue order index
 * are linked by getPosition and getIssueIndex, which depend on isRightToLeft and isLeft; getPage,
 * setPage and clear go through getPosition to reach the array slot. getView builds a view only
 * when there is no convertView: it takes the page bitmap from the shared bitmap table or falls
 * back to the placeholder, then attaches links, stats id, favorite state and the background audio
 * start. A recycled view is returned with the content it already has.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.PageActivity;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.ui.action.BackgroundAudioStarter;
import com.galtero.ui.holder.PageViewHolder;
import com.galtero.ui.layer.FavoriteLayerView;
import com.galtero.ui.layer.PDFViewLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PortraitPageAdapter extends PageAdapter {
	private static final String LOG_TAG = "PortraitPageAdapter";
	private static final boolean DEBUG = false;

	public PortraitPageAdapter(Context context, int issueId, Page[] pages, boolean isLeft, boolean isRightToLeft) {
		super(context, issueId, pages, isLeft, isRightToLeft);
	}
	
    public int getCount() {
        return pages.length;
    }

    /**
     * Returns specified item by position index.
     *
     * @param position - Position of item in gallery's view.
     * @return Corresponding page for specified position.
     */
    public Object getItem(int position) {
        return pages[position];
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * With isRightToLeft the order is mirrored: for 10 pages, position 0 gives issue index 9, and
     * with isLeft 8. Left to right, isLeft shifts by one, so position 1 gives index 0 and position
     * 0 gives -1.
     */
    public int getIssueIndex(int position) {
        int pIndex = position;
        if (isRightToLeft) {
            pIndex = pages.length - 1;
            pIndex = isLeft ? (pIndex-position-1) : (pIndex-position);
        } else {
            pIndex = isLeft ? (pIndex-1) : pIndex;
        }
        return pIndex;
    }

    /**
     * Inverse of getIssueIndex: right to left with 10 pages and isLeft, issue 8 gives position 10
     * - 1 - 8 - 1 = 0; left to right with isLeft, issue 0 gives position 1.
     */
    public int getPosition(int issueIndex) {
        int position = issueIndex;
        if (isRightToLeft) {
            position = pages.length - 1;
            position = isLeft ? (position-issueIndex-1) : (position-issueIndex);
        } else {
            position = isLeft ? (position+1) : position;
        }
        return position;
    }

    public Page getPage(int issueIndex) {
    	int position = getPosition(issueIndex);
    	return pages[position];
    }

    /**
     * The page number is used as the issue order index, so a page numbered 3 in a left-to-right,
     * non-left adapter goes into slot 3.
     */
    public int setPage(Page page) {
    	int pIndex = getPosition(page.getNumber());
    	pages[pIndex] = page;
    	return pIndex;
    }

    public void clear(int start, int end) {
        int pageStart;
        int pageEnd;
        // Positions run backwards from issue indexes when right to left, so the ends are swapped
        // to keep the lower position first.
        if (isRightToLeft) {
        	pageStart = getPosition(end);
            pageEnd = getPosition(start);
        } else {
            pageStart = getPosition(start);
            pageEnd = getPosition(end);
        }

        // A range with either end outside the array clears nothing.
        if (pageStart >= 0 && pageStart < pages.length &&
            pageEnd >= 0 && pageEnd < pages.length) {
            // Arrays.fill excludes its end index, so the slot at pageEnd keeps its page.
            Arrays.fill(pages, pageStart, pageEnd, null);
        }

        // Asks the VM to collect now so the dropped pages' memory can be freed.
        System.gc();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        PageViewHolder holder;
        Page page = pages[position];
        String src[] = null;
        ArrayList<List<Link>> linksLists = null;
        Bitmap bmp = null;
        String pdfUrl[] = null;
        int lvWidth;
        int lvHeight;

        if (convertView == null) {
            v = inflater.inflate(R.layout.pages_item, parent, false);

            PDFViewLayout layout = (PDFViewLayout) v.findViewById(R.id.page_layout);
            ViewGroup bottomLayout = (ViewGroup) v.findViewById(R.id.pages_item_bottom_layout);
            setupPagesItemBottomHeight(bottomLayout);
            holder = new PageViewHolder(context);
            v.setTag(holder);

            TextView pageNameView = (TextView) v.findViewById(R.id.page_name);
            ImageView pageBackView = (ImageView) v.findViewById(R.id.page_back);
            TextView newsNameView = (TextView) v.findViewById(R.id.page_news_name);
            ImageView newsIconView = (ImageView) v.findViewById(R.id.page_news_icon);
            LinearLayout infoDeck = (LinearLayout) v.findViewById(R.id.page_infodeck_layout);
            holder.setupPageName(pageNameView);
            holder.setupPageBack(pageBackView);
            holder.setupNewsName(newsNameView);
            holder.setupNewsIcon(newsIconView);
            holder.setupNewsLayout(infoDeck);

            layout.setTag(this);

            // Bitmaps are looked up in the shared table by the page's large file name; a null page
            // or name leaves bmp null and leads to the placeholder.
            if (page != null) {
                String largeFN = page.getLargeFileName();
                if (largeFN != null) {
	                bmp = bmt.getBitmap(largeFN);
                }
            }

            if (bmp != null) {
                // State 1 marks the page as shown with its real bitmap; the favorite layer below
                // is set up only in that state.
                page.setState((byte) 1);
                int pageId = page.getId();
                StatsCollector.getInstance().setCurrentPageId(pageId);
				setLinksLayoutViewgroup(layout, page, holder, ORINTATION_PORTRAIT, false, null);
				layout.setPageIdForStats(pageId);
				
				pdfUrl = new String[1];
				linksLists = new ArrayList<List<Link>>();
                linksLists.add(page.getLinksAsList());
                pdfUrl[0] = page.getPdfUrl();

                // With isLeft the array holds one extra slot, so the total shown is one less: 12
                // slots give "name / 11".
                int pageLastNumber;
                if (isLeft) {
                    pageLastNumber = pages.length - 1;
                } else {
                    pageLastNumber = pages.length;
                }
                
                pageNameView.setText(page.getName()+" / " + pageLastNumber);
        		pageBackView.setVisibility(View.VISIBLE);
                infoDeck.setVisibility(View.VISIBLE);
                lvWidth = page.getLargeViewWidth();
                lvHeight = page.getLargeViewHeight();
				layout.setWebLinksLoadEnable(true);
            } else {
                // page is not loaded yet, show placeholder bitmap
                bmp = empty;
                lvWidth = empty.getWidth();
                lvHeight = empty.getHeight();
                layout.setPageIdForStats(-1);
                layout.setWebLinksLoadEnable(false);
                infoDeck.setVisibility(View.GONE);
            }

            // The layout is given the issue order index, not the gallery position.
            int pageIssueIndex = getIssueIndex(position);
            layout.setPageIndex(new int[]{pageIssueIndex});
			src = new String[1];
			// A missing page is labelled with the literal text "null".
			src[0] = page == null ? "null" : page.getName();
			layout.setSrc(src, new Bitmap[] {bmp}, pdfUrl, linksLists, lvWidth, lvHeight);
			if (page != null) {
				if (page.getState() == 1){
					FavoriteLayerView favoriteView = layout.getFavoriteView();
					favoriteView.setFavorite(page.isFavorite());
					favoriteView.setPageRect(layout.getLinksLayer().getBounds());
				}
    		}
            checkForBackgroundAudio(page, position);
        } else {
            // do recycle
            holder = (PageViewHolder) convertView.getTag();
            PDFViewLayout layout = (PDFViewLayout) convertView.findViewById(R.id.page_layout);
            v = convertView;
        }

        return v;
    }


	/**
	 * Hands background audio to the BackgroundAudioStarter singleton; the context must be a
	 * PageActivity or the cast throws ClassCastException.
	 */
	private void checkForBackgroundAudio(Page portraitPage, int pos){
		BackgroundAudioStarter basInst = BackgroundAudioStarter.getInstance();
		basInst.setContext((PageActivity)context);
		if(portraitPage != null){		
			if(portraitPage != null && portraitPage.getMusicAutostart()){
				// The end position is the start position plus the sequential page span: page 5
				// with music ending at page 8, shown at position 10, gives 10 + 8 - 5 = 13.
				basInst.startAudio(pos, portraitPage.getMusicSequentialPageEnd() - portraitPage.getSequentialPage() + pos,  portraitPage);
			} else {
				// Pages without autostart only let the starter check the current position against
				// the running track.
				basInst.verifyPositionLandscape(pos);
			}
		}
	}
}
