/*
 * Landscape media deck with two half-screen panels, one per side, and a full-screen panel, all
 * inflated from one layout. setDeckAppearsFromLeft picks which half panel shows and pins the deck
 * to the matching parent edge, and setVisibility swaps in that side's slide animations. All three
 * fullscreen and back buttons share one listener, which toggles the inherited fullScreen flag,
 * resizes the deck and swaps backgrounds and panels. All three close buttons share another
 * listener, which resets and hides the deck. Both listeners post their work to the view's queue,
 * and the other methods use views and animations that init assigns.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;

public class GalleryLandscapeDeck extends MediaDeck {
	
	private final String LOG_TAG = getClass().getName().toString();
	
	//landscape two side deck
	private LinearLayout halfScreenPanelOnLeft;
	private LinearLayout halfScreenPanelOnRight;
	private ImageView closeButtonLeft;
	private ImageView fullscreenButtonLeft;
	private ImageView closeButtonRight;
	private ImageView fullscreenButtonRight;
	private ImageView backButtonFullscreen;
	private ImageView closeButtonFullscreen;
	private ImageView OpenInBrowserFullScreen;
	private ImageView OpenInBrowserLeft;
	private ImageView OpenInBrowserRight;
	private View.OnClickListener closeDeckListener_mdl2;
	private View.OnClickListener fullScreenListener_mdl2;
	/**
	 * When true, the right half panel shows and the deck aligns to the parent's left edge; when
	 * false (the default), the left panel shows and the deck aligns right.
	 */
	private boolean mIsDeckAppearsFromLeftSide = false;
	/**
	 * The left pair uses xslide_in/xslide_out and the right pair uses xslide_in2/xslide_out2;
	 * setVisibility copies one pair into showAnimation and hideAnimation.
	 */
	private Animation halfScreenPanelOnLeftShowAnim;
	private Animation halfScreenPanelOnLeftHideAnim;
	private Animation halfScreenPanelOnRightShowAnim;
	private Animation halfScreenPanelOnRightHideAnim;
	
	public GalleryLandscapeDeck(Context context) {
		super(context);
	}

	public GalleryLandscapeDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Init the mediadeck object with its landscape layout
	 */
	@Override
	protected void init() {
		super.init();
		
		// Toggles between half and full screen. Entering full screen saves the current layout
		// params so that close can restore them; leaving clears them so a later close does not
		// reapply them.
		fullScreenListener_mdl2 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				post(new Runnable() {
					@Override
					public void run() {
						if (fullScreen) {
							savedDeckParams = null;
							runHalfScreenAnimation();
							container.setBackgroundResource(R.drawable.mediadeck);
							if (mIsDeckAppearsFromLeftSide) {
								// Only the half panel for the current side comes back, and the
								// full-screen panel fades before it is hidden.
								halfScreenPanelOnLeft.setVisibility(View.GONE);
								halfScreenPanelOnRight.setVisibility(View.VISIBLE);
							} else {
								halfScreenPanelOnLeft.setVisibility(View.VISIBLE);
								halfScreenPanelOnRight.setVisibility(View.GONE);
							}
							fullScreenPanel.startAnimation(fadeAnimation);
							fullScreenPanel.setVisibility(View.GONE);
							fullScreen = false;
						} else {
							savedDeckParams = (RelativeLayout.LayoutParams) getLayoutParams();
							runFullScreenAnimation();
							container.setBackgroundResource(R.drawable.mediadeck_fs);
							fullScreenPanel.setVisibility(View.VISIBLE);
							halfScreenPanelOnLeft.setVisibility(View.GONE);
							halfScreenPanelOnRight.setVisibility(View.GONE);
							// Both half panels are hidden, and the one that was showing gets the
							// fade.
							if (mIsDeckAppearsFromLeftSide) {
								halfScreenPanelOnRight.startAnimation(fadeAnimation);
							} else {
								halfScreenPanelOnLeft.startAnimation(fadeAnimation);
							}
							fullScreen = true;
						}
						// Called after the flag holds its new value, so listeners receive the
						// state just entered.
						callFullScreenChange(fullScreen);
					}
				});
			}
		};
		
		// Closing always ends in half-screen state with the left panel shown and the right panel
		// hidden, whatever side the deck came from, until setDeckAppearsFromLeft runs again.
		closeDeckListener_mdl2 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				post(new Runnable() {
					@Override
					public void run() {
						fullScreen = false;
						fullScreenPanel.setVisibility(View.GONE);
						halfScreenPanelOnLeft.setVisibility(View.VISIBLE);
						halfScreenPanelOnRight.setVisibility(View.GONE);
						callClose();
						// Non-null only when closing from full screen, in which case the saved
						// half-screen layout params are put back directly.
						if (savedDeckParams != null) {
							setLayoutParams(savedDeckParams);
							savedDeckParams = null;
						}
						setVisibility(View.GONE);
						// Removing the content views means the next opening starts with an empty
						// content area.
						content.removeAllViews();
					}
				});
			}
		};
		
		Context context = getContext();
		// With a non-null root, inflate attaches the layout to this deck and returns the deck
		// itself, so the lookups below search the inflated children.
		LinearLayout deck = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.landscape_twodecks, this);
		
		container = (LinearLayout)deck.findViewById(R.id.mdl2_container);
		if (!fullScreen) {
			container.setBackgroundResource(R.drawable.mediadeck);
		} else {
			container.setBackgroundResource(R.drawable.mediadeck_fs);
		}
		
		content = (LinearLayout)deck.findViewById(R.id.mdl2_content);
	        
		halfScreenPanelOnLeft = (LinearLayout)deck.findViewById(R.id.mdl2_halfscreen_panel_left);
		halfScreenPanelOnRight = (LinearLayout)deck.findViewById(R.id.mdl2_halfscreen_panel_right);
		fullScreenPanel = (LinearLayout)deck.findViewById(R.id.mdl2_fullscreen_panel);
		
		backButtonFullscreen = (ImageView)deck.findViewById(R.id.mdl2f_media_deck_down);
		backButtonFullscreen.setOnClickListener(fullScreenListener_mdl2);

		closeButtonFullscreen = (ImageView)deck.findViewById(R.id.mdl2f_closeButton);
		closeButtonFullscreen.setOnClickListener(closeDeckListener_mdl2);

		
		OpenInBrowserFullScreen = (ImageView)deck.findViewById(R.id.mdl2f_media_deck_in_browser);
		OpenInBrowserFullScreen.setOnClickListener(DispatchToBrowserListener);
		
		closeButtonLeft = (ImageView)deck.findViewById(R.id.mdl2_left_closeButton);
		closeButtonLeft.setOnClickListener(closeDeckListener_mdl2);

		fullscreenButtonLeft = (ImageView)deck.findViewById(R.id.mdl2_left_fullScreenButton);
		fullscreenButtonLeft.setOnClickListener(fullScreenListener_mdl2);

		closeButtonRight = (ImageView)deck.findViewById(R.id.mdl2_right_closeButton);
		closeButtonRight.setOnClickListener(closeDeckListener_mdl2);
			
		fullscreenButtonRight = (ImageView)deck.findViewById(R.id.mdl2_right_fullScreenButton);
		
		OpenInBrowserRight = (ImageView)deck.findViewById(R.id.mdlr_media_deck_in_browser);
		OpenInBrowserRight.setOnClickListener(DispatchToBrowserListener);
		fullscreenButtonRight.setOnClickListener(fullScreenListener_mdl2);
		
		// The chained assignments also make the left pair the current show and hide animations
		// until setVisibility picks a side.
		halfScreenPanelOnLeftShowAnim = showAnimation = AnimationUtils.loadAnimation(context, R.anim.xslide_in);
		halfScreenPanelOnLeftHideAnim = hideAnimation = AnimationUtils.loadAnimation(context, R.anim.xslide_out);
		halfScreenPanelOnRightShowAnim = AnimationUtils.loadAnimation(context, R.anim.xslide_in2);
		halfScreenPanelOnRightHideAnim = AnimationUtils.loadAnimation(context, R.anim.xslide_out2);
		
		OpenInBrowserLeft = (ImageView)deck.findViewById(R.id.mdll_media_deck_in_browser);
		OpenInBrowserLeft.setOnClickListener(DispatchToBrowserListener);
		
		title = (TextView)deck.findViewById(R.id.mdl2_title);
	}
	
	@Override
	public void externalDeckClose() {
		// All three close buttons share closeDeckListener_mdl2, so the first visible one found
		// (left, then right, then full screen) has the same effect. Nothing happens while the deck
		// itself is not visible.
		if (getVisibility() == VISIBLE) {
			if (closeButtonLeft.getVisibility() == VISIBLE) {
				closeButtonLeft.performClick();
			} else if (closeButtonRight.getVisibility() == VISIBLE) {
				closeButtonRight.performClick();
			} else if (closeButtonFullscreen.getVisibility() == VISIBLE) {
				closeButtonFullscreen.performClick();
			}
		}
	}
	
	public void setDeckAppearsFromLeft(boolean fromLeft) {
		mIsDeckAppearsFromLeftSide = fromLeft;
		RelativeLayout.LayoutParams cparms;
		// The full-screen panel is hidden whatever state it was in, but the fullScreen flag itself
		// is not changed here.
		fullScreenPanel.setVisibility(View.GONE);
		// Requires RelativeLayout.LayoutParams. The params are edited in place and set back so
		// that the new alignment is laid out.
		cparms = (RelativeLayout.LayoutParams) getLayoutParams();
		if (fromLeft) {
			halfScreenPanelOnLeft.setVisibility(View.GONE);
			halfScreenPanelOnRight.setVisibility(View.VISIBLE);
			cparms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Passing 0 removes the opposite rule, so the deck is never pinned to both edges at
			// once.
			cparms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		} else {
			halfScreenPanelOnLeft.setVisibility(View.VISIBLE);
			halfScreenPanelOnRight.setVisibility(View.GONE);
			cparms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			cparms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		setLayoutParams(cparms);
	}
	
	public boolean isDeckAppearsFromLeftSide() {
		return mIsDeckAppearsFromLeftSide;
	}
	
	@Override
	public void setVisibility(int visibility) {
		// The side's animation pair is chosen on every call, before the superclass handles the
		// visibility change.
		if (mIsDeckAppearsFromLeftSide) {
			showAnimation = halfScreenPanelOnRightShowAnim;
			hideAnimation = halfScreenPanelOnRightHideAnim;
		} else {
			showAnimation = halfScreenPanelOnLeftShowAnim;
			hideAnimation = halfScreenPanelOnLeftHideAnim;
		}
		super.setVisibility(visibility);
	}
	
	/**
	 * run animation to resize this view into full screen size 
	 */
	@Override
	public void runFullScreenAnimation() {
		// Records the half-screen width and resizes by the gap to the display width: with
		// displayWidth 1280 and a width of 480, the delta is 800.
		RelativeLayout.LayoutParams mediaDeckParams = (RelativeLayout.LayoutParams) getLayoutParams();
		initialWidth = mediaDeckParams.width;
		ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(GalleryLandscapeDeck.this, 600, displayWidth - initialWidth, 0, true);
		resizeAnimation.setInterpolator(new AccelerateInterpolator());
		resizeAnimation.runAnimation(true);
	}
	
	/**
	 * run animation to resize this view into half screen size 
	 */
	@Override
	public void runHalfScreenAnimation() {
		// Reuses the initialWidth saved by the last runFullScreenAnimation, so it must follow that
		// call; the same delta is passed, with runAnimation(false) instead of true.
		ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(GalleryLandscapeDeck.this, 600, displayWidth - initialWidth, 0, true);
		resizeAnimation.setInterpolator(new AccelerateInterpolator());
		resizeAnimation.runAnimation(false);
	}
}
