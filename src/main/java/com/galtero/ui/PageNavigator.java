/*
 * A toolbar of navigation buttons (issues, pages, thumbnails, menu, contents, advertisers) laid
 * over the reading screens. init builds the buttons, marks the one matching the activity last on
 * the application's stack as current, and hides contents and advertisers unless flags in the
 * shared toolbar state say they exist. When animation is on, showing and hiding slide the bar,
 * toggle button clickability and arm or cancel a main-thread Handler that hides the bar after an
 * orientation-dependent delay. Navigation reads issueId, pageId and pageNum from that state,
 * starts the target activity and usually finishes the current one.
 */
package com.galtero.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.AdvertisersActivity;
import com.galtero.ContentsActivity;
import com.galtero.MagazineActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.ThumbPageActivity;
import com.galtero.db.LocalPreferences;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.IssueDownload;
import com.galtero.ui.toolbar.ToolBar;
import com.galtero.ui.toolbar.ToolBarState;
import com.galtero.ui.toolbar.ToolButton;

public class PageNavigator extends ToolBar{

	private static final String TAG = "PageNavigator";
	private static final boolean DEBUG = false;
	
	private ToolButton issuesButton;
	private ToolButton pagesButton;
	private ToolButton thumbsButton;
	private ToolButton contentsButton;
	private ToolButton advertiserssButton;
	private ToolButton menuButton;
	
	/**
	 * Button height in the units DisplayHelper.getPhysViewHeight converts, parsed from a string
	 * resource in init.
	 */
	private float mHeight;
	
	private Animation showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in);
	private Animation hideAnimation = AnimationUtils
			.loadAnimation(getContext(), R.anim.slide_out);
	private TextView pageName;
	/**
	 * When false, setVisibility skips animation, clickability changes and timers and only sets the
	 * base visibility.
	 */
	private boolean isAnimated = true;
	/**
	 * Orientation passed to setAnimated; it selects which auto-hide delay resource setTimers
	 * reads.
	 */
	private int orientation;  
	/**
	 * Every button click handler except the menu's checks this flag and ignores taps while it is
	 * false.
	 */
	private boolean isShown = true;
	

	public PageNavigator(Context context) {
		super(context);
	}

	public PageNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With animation on, only a change between shown and hidden is applied; for example, asking
	 * for GONE while already INVISIBLE leaves the bar INVISIBLE.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (!isAnimated) {
			super.setVisibility(visibility);
			return;
		}

		if ((visibility == GONE || visibility == INVISIBLE)
				&& getVisibility() != GONE && getVisibility() != INVISIBLE) {
			super.setVisibility(visibility);
			startAnimation(hideAnimation);
			isShown = false;
			issuesButton.setClickable(false);
			pagesButton.setClickable(false);
			thumbsButton.setClickable(false);
			contentsButton.setClickable(false);
			menuButton.setClickable(false);
			advertiserssButton.setClickable(false);
			// Removing the pending auto-hide stops a later hide firing on a bar that is already
			// hidden.
			cancelTimers();
		}
		if (visibility == VISIBLE && getVisibility() != VISIBLE) {
			
			// Buttons become clickable before the bar is shown, then it is raised above its
			// siblings and focused so page content does not cover it.
			issuesButton.setClickable(true);
			pagesButton.setClickable(true);
			thumbsButton.setClickable(true);
			contentsButton.setClickable(true);
			menuButton.setClickable(true);
			advertiserssButton.setClickable(true);
			super.setVisibility(visibility);
			this.bringToFront();
			this.requestFocus();
			startAnimation(showAnimation);
			isShown = true;
			// Each show restarts the auto-hide countdown.
			setTimers();
		}
	}

	public void setPageNameView(TextView pageName) {
		this.pageName = pageName;
	}

	/**
	 * Stores the orientation for the auto-hide delay and, when animation is on, schedules an
	 * auto-hide at once even though visibility does not change.
	 */
	public void setAnimated(int orientation,boolean isAnimated) {
		this.isAnimated = isAnimated ;
		this.orientation = orientation;
		if(isAnimated){
			setTimers();			
		}
		
	}
	public void cancelTimers () {
		uiHandler.removeCallbacks(mMenuHideEvent);
		
	}
	
	/**
	 * Posts mMenuHideEvent on the main looper after the landscape or portrait integer resource, in
	 * milliseconds. A delay of 100 or less disables auto-hide, e.g. a resource value of 0 leaves
	 * the bar up until something else hides it.
	 */
	private void setTimers () {
		long delay = 0l;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			delay = getResources().getInteger(R.integer.landscape_menu_autohide);
		}else {
			delay = getResources().getInteger(R.integer.portrait_menu_autohide);
		}
		if(delay > 100l) {
			uiHandler.postDelayed(mMenuHideEvent, delay);
		}
		
	}
	
	/**
	 * Hides through this class's setVisibility, so the slide-out, clickability and timer cancel
	 * all apply.
	 */
	private final Runnable mMenuHideEvent = new Runnable() {
		@Override
		public void run() {
			PageNavigator.this.setVisibility(INVISIBLE);
		}
	};
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	
	
	@Override
	protected void init() {
		super.init();
		Context context = getContext();
		// The listeners below capture the activity last on the application's stack when init ran,
		// not the view's own context.
		final Activity activity = GalteRoApplication.getInstance().getLastActivityOnStack();
		// The height is stored as a string resource; a non-numeric value makes Float.valueOf throw
		// NumberFormatException.
		mHeight = Float.valueOf(context.getResources().getString(R.string.pageNavigatorHeight));
		
		issuesButton = addButton(context.getString(R.string.issues), R.drawable.issues_e,
				R.drawable.issues);
		setHeight(issuesButton);
		issuesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while the bar is hidden or when this button is the current
				// screen; otherwise the captured activity is finished.
				if (isShown && !((ToolButton) v).isCurrent()) {
					activity.finish();
				}
			}
		});
		pagesButton = addButton(context.getString(R.string.pages), R.drawable.pages_e,
				R.drawable.pages);
		setHeight(pagesButton);
		pagesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShown && !((ToolButton) v).isCurrent()) {
					// The menu is recorded as the source of the page jump.
					backToPages(activity, state, true, "menu");
				}
			}
		});
		thumbsButton = addButton(context.getString(R.string.thumbs), R.drawable.thumbs_e,
				R.drawable.thumbs);
		setHeight(thumbsButton);
		thumbsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShown && !((ToolButton) v).isCurrent()) {
					startActivity(ThumbPageActivity.class);
				}
			}
		});
		menuButton  = addButton(context.getString(R.string.menu), R.drawable.menu_e,
				R.drawable.menu);
		setHeight(menuButton);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GalteRoApplication app = GalteRoApplication.getInstance();
				// The application-wide flag stops a repeated tap from queuing another open while
				// it is set.
				if(!app.isOptionsMenuOpens() && isShown){
					app.setOptionMenuOpens(true);
					Activity a = (Activity)v.getContext();
					// The open is posted to the main-thread handler rather than called directly,
					// so it runs after the click dispatch finishes; here the activity comes from
					// the clicked view's context.
					uiHandler.post(new OpenMenuRunnable(a));
				}
			}
		});
		
		contentsButton = addButton(context.getString(R.string.contents),
				R.drawable.contents_e, R.drawable.contents);
		setHeight(contentsButton);
		contentsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShown && !((ToolButton) v).isCurrent()) {
					startActivity(ContentsActivity.class);
				}
			}
		});
		advertiserssButton = addButton(context.getString(R.string.advertisers),
				R.drawable.advertisers_e, R.drawable.advertisers);
		setHeight(advertiserssButton);
		advertiserssButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShown && !((ToolButton) v).isCurrent()) {
					startActivity(AdvertisersActivity.class);
				}
			}
		});
		
		setDownBackground(R.drawable.tool_down);

		// Only the first matching class is marked; for any other activity no button is current, so
		// every button can navigate.
		if (activity instanceof MagazineActivity) {
			issuesButton.setCurrent(true);
		} else if (activity instanceof PageActivity) {
			pagesButton.setCurrent(true);
		} else if (activity instanceof ThumbPageActivity) {
			thumbsButton.setCurrent(true);
		} else if (activity instanceof ContentsActivity) {
			contentsButton.setCurrent(true);
		} else if (activity instanceof AdvertisersActivity){
			advertiserssButton.setCurrent(true);
		}
		reInitButton();
	}
	
	/**
	 * Contents and advertisers are shown only when their Boolean flag is present and true; a
	 * missing flag sets GONE, so the button also takes no space. Call again after those flags
	 * change.
	 */
	public void reInitButton() {

		int visibility = (state.get("isContentsPresent") != null) && ((Boolean)state.get("isContentsPresent")) ? View.VISIBLE : View.GONE;		
		contentsButton.setVisibility(visibility);

		visibility = state.get("isAdvertisersPresent") != null && ((Boolean)state.get("isAdvertisersPresent")) ? View.VISIBLE : View.GONE;		
		advertiserssButton.setVisibility(visibility);

		refreshDrawableState();
	}
	/**
	 * Opens a page-bound screen for the current issue, but only when issueId and at least one of
	 * pageId or pageNum are in state. pageId wins when both exist; otherwise the page number is
	 * converted with IssueDownload.getIdByIndex, e.g. issueId 7 with pageNum 3 sends the id of
	 * index 3 in issue 7.
	 */
	private void startActivity(Class<?> clazz) {

		Object oIssueIndex	= state.get("issueId");
		Object oPageId		= state.get("pageId");
		Object oPageNum		= state.get("pageNum");
		
		if((oIssueIndex!=null)&&((oPageId!=null) || (oPageNum!=null))){
			// The view must have been created with an Activity context, or this cast throws.
			Activity activity = (Activity)getContext();

			int issueId	= ((Integer)oIssueIndex).intValue();
			
			Intent intent = new Intent(activity, clazz);
			
			int pageId;
			if(oPageId!=null){
				pageId = ((Integer)oPageId).intValue();
			}else{
				int pageNum = ((Integer)oPageNum).intValue();
				pageId = IssueDownload.getIdByIndex(issueId, pageNum);
			}

			intent.putExtra("pageId", pageId);
			intent.putExtra("issueId", issueId);
			activity.startActivity(intent);

			// A MagazineActivity is kept open so it stays on the back stack; any other caller is
			// replaced by the new screen.
			if(!(activity instanceof MagazineActivity)){
				activity.finish();
			}
		}
	}
	
	/**
	 * Static so any screen can return to PageActivity from the shared state. Needs pageNum in
	 * state, and issueId is unboxed without a null check, so it must be present too.
	 * isPageJumpReportSent is true only when reportPageJump is true and the caller is not a
	 * MagazineActivity, in which case PageJumpSource carries source; every other case sends false.
	 */
	public static void backToPages(Activity activity, ToolBarState state, boolean reportPageJump, String source){

		Object oIssueIndex	= state.get("issueId");
		Object oPageIndex	= state.get("pageNum");

		if(oPageIndex!=null){
			int issueId			= ((Integer)oIssueIndex).intValue();
			int pageNum			= ((Integer)oPageIndex).intValue();
			
			boolean isBackFromMagazineActivity = activity instanceof MagazineActivity;

			Intent intent = new Intent(activity, PageActivity.class);
			intent.putExtra("issueId", issueId);//issueId
			intent.putExtra("pageNum", pageNum);//current page number
			
			if(reportPageJump){
				if(!isBackFromMagazineActivity){
					intent.putExtra("isPageJumpReportSent",true);
					intent.putExtra("PageJumpSource", source);
				}else{
					intent.putExtra("isPageJumpReportSent",false);
				}
			}else{
				intent.putExtra("isPageJumpReportSent",false);
			}
			activity.startActivity(intent);
			
			if(!isBackFromMagazineActivity){
				activity.finish();
			}else{
				// From the issue list the caller stays open, and a preference records that the
				// gallery was opened from it.
				LocalPreferences pfs = LocalPreferences.getInstance();
				pfs.setGalleryOpenFromIssueList(true);
			}
		}
	}

	public ToolButton getIssuesButton() {
		return issuesButton;
	}

	public ToolButton getPagesButton() {
		return pagesButton;
	}

	public ToolButton getThumbsButton() {
		return thumbsButton;
	}

	public ToolButton getMenuButton() {
		return menuButton;
	}

	public ToolButton getContentsButton() {
		return contentsButton;
	}

	public ToolButton getAdvertiserssButton() {
		return advertiserssButton;
	}

	/**
	 * Redraws the issues, pages, thumbs and menu buttons; contents and advertisers are not
	 * invalidated here.
	 */
	public void invalidateChildren() {
		if (issuesButton != null){
			issuesButton.invalidate();
		}
		if (pagesButton != null){
			pagesButton.invalidate();
		}
		if (thumbsButton != null){
			thumbsButton.invalidate();
		}
		if (thumbsButton != null){
			menuButton.invalidate();
		}
	}
	
	
	/**
	 * Sets button height and text size.
	 */
	private void setHeight(ToolButton button){
		DisplayHelper dh = DisplayHelper.getInstance();
		dh.init(null);
		// The converted height sets the layout height and a quarter of it the text size, e.g. 80
		// gives 20. The cast requires the buttons to sit in a LinearLayout.
		int buttonHeight = dh.getPhysViewHeight(mHeight);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)button.getLayoutParams();
		p.height = buttonHeight;
		button.setLayoutParams(p);
		// setTextSize reads the value as scaled pixels, while the layout height is in pixels, so
		// text also follows the user's font scale.
		button.setTextSize((float)(buttonHeight/4.f));
	}
	
	/**
	 * Holds the activity whose options menu opens when the posted runnable runs; a null activity
	 * is skipped.
	 */
	private class OpenMenuRunnable implements Runnable{
		private Activity mMenuActivity;
		
		public OpenMenuRunnable(Activity toOpenMenuIn){
			mMenuActivity = toOpenMenuIn;
		}
		
		@Override
		public void run() {
			if(mMenuActivity != null){
				mMenuActivity.openOptionsMenu();
			}
		}
	}
	
	
}
