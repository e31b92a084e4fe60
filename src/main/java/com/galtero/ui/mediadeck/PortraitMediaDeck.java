/*
 * Portrait deck: inflates its layout into itself, wires the base class's click listeners to its
 * buttons and animates only its height between half and full screen. runFullScreenAnimation stores
 * the starting and full heights in fields, and runHalfScreenAnimation reuses them. Shrinking
 * therefore depends on an earlier expansion; before one has run, both heights are 0 and the shrink
 * changes nothing.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;

/**
 * portrait media deck: lies over the bottom half of the screen and grows upwards to full screen
 */
public class PortraitMediaDeck extends MediaDeck {

	/**
	 * Half-screen counterpart of fsOpenInBrowser; both open the URL given to setURL.
	 */
	ImageView HalfScreenOpenInBrowser;

	/** height of the half screen deck before the full screen animation */
	private int mInitialHeight;
	/** height of the full screen deck */
	private int mFullHeight;

	public PortraitMediaDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PortraitMediaDeck(Context context) {
		super(context);
	}

	/**
	 * Initialize the mediadeck
	 */
	@Override
	protected void init() {
		// Must run first, because it creates the three listeners that the buttons below receive;
		// otherwise they would be null.
		super.init();
		Context context = getContext();
		// Inflating with this view as root attaches the layout here and returns this view itself.
		deck = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.portrait_mediadeck, this);

		title = (TextView)deck.findViewById(R.id.mdp_title);
		container = (LinearLayout)deck.findViewById(R.id.mdp_container);
		content = (LinearLayout)deck.findViewById(R.id.mdp_content);
		halfScreenPanel = (LinearLayout)deck.findViewById(R.id.mdp_halfscreen_panel);
		fullScreenPanel = (LinearLayout)deck.findViewById(R.id.mdp_fullscreen_panel);
		closeButton = (ImageView)deck.findViewById(R.id.mdp_closeButton);
		closeButton.setOnClickListener(closeListener);

		HalfScreenOpenInBrowser = (ImageView)deck.findViewById(R.id.mdp_media_deck_in_browser);
		HalfScreenOpenInBrowser.setOnClickListener(DispatchToBrowserListener);

		fullScreenButton = (ImageView)deck.findViewById(R.id.mdp_fullScreenButton);
		fullScreenButton.setOnClickListener(fullScreenListener);

		fsCloseButton = (ImageView)deck.findViewById(R.id.mdpf_closeButton);
		// Both close buttons share closeListener.
		fsCloseButton.setOnClickListener(closeListener);

		backButton = (ImageView)deck.findViewById(R.id.mdpf_media_deck_down);
		// Shares fullScreenListener, which toggles the size, so from full screen this button
		// shrinks the deck.
		backButton.setOnClickListener(fullScreenListener);

		fsOpenInBrowser = (ImageView)deck.findViewById(R.id.mdpf_media_deck_in_browser);
		fsOpenInBrowser.setOnClickListener(DispatchToBrowserListener);

		showAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in);
		hideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out);
	}

	/**
	 * run animation to resize this view into full screen size
	 */
	@Override
	public void runFullScreenAnimation() {
		RelativeLayout.LayoutParams mediaDeckParams = (RelativeLayout.LayoutParams) getLayoutParams();
		// A negative height means MATCH_PARENT or WRAP_CONTENT, so the measured height is used
		// instead.
		mInitialHeight = (mediaDeckParams.height >= 0) ? mediaDeckParams.height : getHeight();
		View parent = (View) getParent();
		// The parent's height is 0 before layout, in which case the display height is used.
		if (parent != null && parent.getHeight() > 0) {
			mFullHeight = parent.getHeight();
		} else {
			mFullHeight = getResources().getDisplayMetrics().heightPixels;
		}
		// A width delta of 0 keeps the width. With fill parent set, the height ends as
		// MATCH_PARENT; for example, 800 inside a 1600 parent grows by 800 over 600 ms.
		ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(PortraitMediaDeck.this, 600, 0, mFullHeight - mInitialHeight, true);
		resizeAnimation.setInterpolator(new AccelerateInterpolator());
		resizeAnimation.runAnimation(true);
	}

	/**
	 * run animation to resize this view into half screen size
	 */
	@Override
	public void runHalfScreenAnimation() {
		// After an expansion the height is MATCH_PARENT, so the animation starts from the measured
		// height (e.g. 1600) and shrinks it by the stored delta of 800.
		ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(PortraitMediaDeck.this, 600, 0, mFullHeight - mInitialHeight, true);
		resizeAnimation.setInterpolator(new AccelerateInterpolator());
		resizeAnimation.runAnimation(false);
	}
}
