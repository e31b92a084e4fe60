/*
 * Single-panel landscape media deck. init inflates its layout and wires its buttons to listeners
 * inherited from MediaDeck: both close buttons share closeListener, the full-screen and back
 * buttons share fullScreenListener, and both browser buttons share DispatchToBrowserListener. The
 * resize methods grow the deck to the display width and back, using the width recorded when
 * entering full screen.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;

/**
 * landscape media deck
 */
public class LandscapeMediaDeck extends MediaDeck {
	
	/**
	 * Held only here; the full-screen counterpart is the inherited fsOpenInBrowser.
	 */
	ImageView HalfScreenOpenInBrowser; 
	
	public LandscapeMediaDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LandscapeMediaDeck(Context context) {
		super(context);
	}

	/**
	 * Initialize the mediadeck
	 */
	@Override
	protected void init() {
		super.init();
		Context context = getContext();
		// With this deck as root, inflate attaches the layout and returns the deck, which is
		// stored in the inherited deck field and searched below.
		deck = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.landscape_mediadeck, this);
		
		title = (TextView)deck.findViewById(R.id.mdl_title);
		container = (LinearLayout)deck.findViewById(R.id.mdl_container);
		content = (LinearLayout)deck.findViewById(R.id.mdl_content);
		halfScreenPanel = (LinearLayout)deck.findViewById(R.id.mdl_halfscreen_panel);
		fullScreenPanel = (LinearLayout)deck.findViewById(R.id.mdl_fullscreen_panel);
		closeButton = (ImageView)deck.findViewById(R.id.mdl_closeButton);
		closeButton.setOnClickListener(closeListener);
		
		HalfScreenOpenInBrowser = (ImageView)deck.findViewById(R.id.mdl_media_deck_in_browser);
		HalfScreenOpenInBrowser.setOnClickListener(DispatchToBrowserListener);
		
		fullScreenButton = (ImageView)deck.findViewById(R.id.mdlr_media_deck_up);
		fullScreenButton.setOnClickListener(fullScreenListener);

		fsCloseButton = (ImageView)deck.findViewById(R.id.mdlf_closeButton);
		fsCloseButton.setOnClickListener(closeListener);
		
		backButton = (ImageView)deck.findViewById(R.id.mdlf_media_deck_down);
		backButton.setOnClickListener(fullScreenListener);
		
		fsOpenInBrowser = (ImageView)deck.findViewById(R.id.mdlf_media_deck_in_browser);
		fsOpenInBrowser.setOnClickListener(DispatchToBrowserListener);
		
		// There is only one slide pair, since this deck has a single half-screen panel and no side
		// to choose.
		showAnimation = AnimationUtils.loadAnimation(context, R.anim.xslide_in);
		hideAnimation = AnimationUtils.loadAnimation(context, R.anim.xslide_out);
	}
	
	@Override
	public void externalDeckClose() {
		// The half-screen close button is tried before the full-screen one. Both share
		// closeListener, so either click closes the deck, and nothing happens while the deck is
		// hidden.
		if (getVisibility() == VISIBLE) {
			if (closeButton.getVisibility() == VISIBLE) {
				closeButton.performClick();
			} else if (fsCloseButton.getVisibility() == VISIBLE) {
				fsCloseButton.performClick();
			}
		}
	}
	
	/**
	 * run animation to resize this view into full screen size 
	 */
	@Override
	public void runFullScreenAnimation() {
		RelativeLayout.LayoutParams mediaDeckParams = (RelativeLayout.LayoutParams) getLayoutParams();
		// Saved for runHalfScreenAnimation, which passes the same displayWidth - initialWidth
		// delta; for example, a display 1280 wide and a deck 640 wide give 640.
		initialWidth = mediaDeckParams.width;
		ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(LandscapeMediaDeck.this, 600, displayWidth - initialWidth, 0, false);
		resizeAnimation.setInterpolator(new AccelerateInterpolator());
		resizeAnimation.runAnimation(true);
	}
	
	/**
	 * run animation to resize this view into half screen size 
	 */
	@Override
	public void runHalfScreenAnimation() {
		// Must follow runFullScreenAnimation, whose initialWidth it reuses; only the runAnimation
		// argument differs.
		ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(LandscapeMediaDeck.this, 600, displayWidth - initialWidth, 0, false);
		resizeAnimation.setInterpolator(new AccelerateInterpolator());
		resizeAnimation.runAnimation(false);
	}
}
