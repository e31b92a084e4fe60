package com.galtero.ui.mediadeck;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Media deck: a panel that slides in over part of the screen (half screen), can be expanded
 * to the full screen and shows web content (e.g. the publication news page or a page link).
 * Subclasses inflate their layout in init() and fill the protected view fields; this class
 * provides the listeners of the close/full screen/open in browser buttons, the show/hide
 * animations and the notification of the IMediaDeckChangeListeners.
 */
public abstract class MediaDeck extends LinearLayout {

	private static final String LOG_TAG = "MediaDeck";

	protected LinearLayout deck;
	protected LinearLayout container;
	protected LinearLayout content;
	protected LinearLayout halfScreenPanel;
	protected LinearLayout fullScreenPanel;
	protected TextView title;
	protected ImageView closeButton;
	protected ImageView fullScreenButton;
	protected ImageView fsCloseButton;
	protected ImageView backButton;
	protected ImageView fsOpenInBrowser;

	protected View.OnClickListener closeListener;
	protected View.OnClickListener fullScreenListener;
	protected View.OnClickListener DispatchToBrowserListener;

	protected Animation showAnimation;
	protected Animation hideAnimation;
	protected Animation fadeAnimation;

	/** true while the deck covers the full screen */
	protected boolean fullScreen;
	/** layout params of the half screen deck, kept while the deck is full screen */
	protected RelativeLayout.LayoutParams savedDeckParams;
	/** width of the half screen deck before the full screen animation */
	protected int initialWidth;
	/** width of the display */
	protected int displayWidth;

	private final List<IMediaDeckChangeListener> mListeners = new ArrayList<IMediaDeckChangeListener>();
	private View mBrotherView;
	private String mUrl;
	private int mAction;

	public MediaDeck(Context context) {
		super(context);
		// init() runs inside this constructor, before any subclass field initializers have run.
		init();
	}

	public MediaDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Initializes the deck: button listeners and the fade animation. Subclasses call it first,
	 * then inflate their layout into this view and set the view fields and show/hide animations.
	 */
	protected void init() {
		fullScreen = false;
		displayWidth = getResources().getDisplayMetrics().widthPixels;
		fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade);

		closeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close is posted, so it runs after the click has been dispatched.
				post(new Runnable() {
					@Override
					public void run() {
						// Reset to half screen first: setVisibility shows the half screen panel on
						// the next show only when fullScreen is false.
						fullScreen = false;
						if (fullScreenPanel != null) {
							fullScreenPanel.setVisibility(View.GONE);
						}
						if (halfScreenPanel != null) {
							halfScreenPanel.setVisibility(View.VISIBLE);
						}
						if (container != null) {
							container.setBackgroundResource(R.drawable.mediadeck);
						}
						// Listeners are told before the deck hides and its content is emptied, so
						// they can release the views they put in content.
						callClose();
						if (savedDeckParams != null) {
							// Closing from full screen restores the half screen layout params
							// saved on expansion.
							setLayoutParams(savedDeckParams);
							savedDeckParams = null;
						}
						setVisibility(View.GONE);
						content.removeAllViews();
					}
				});
			}
		};

		fullScreenListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				post(new Runnable() {
					@Override
					public void run() {
						if (fullScreen) {
							// Going back to half screen drops the saved params; the half screen
							// animation sets the size.
							savedDeckParams = null;
							runHalfScreenAnimation();
							container.setBackgroundResource(R.drawable.mediadeck);
							halfScreenPanel.setVisibility(View.VISIBLE);
							fullScreenPanel.startAnimation(fadeAnimation);
							fullScreenPanel.setVisibility(View.GONE);
							fullScreen = false;
						} else {
							// Copy of the half screen params, so a later close from full screen
							// can restore them.
							savedDeckParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) getLayoutParams());
							runFullScreenAnimation();
							container.setBackgroundResource(R.drawable.mediadeck_fs);
							fullScreenPanel.setVisibility(View.VISIBLE);
							halfScreenPanel.startAnimation(fadeAnimation);
							halfScreenPanel.setVisibility(View.GONE);
							fullScreen = true;
						}
						// Called after the flag has switched, so listeners get the new state.
						callFullScreenChange(fullScreen);
					}
				});
			}
		};

		DispatchToBrowserListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUrl == null) {
					return;
				}
				try {
					Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
					// NEW_TASK is needed because the context may not be an activity.
					browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(browser);
				} catch (ActivityNotFoundException e) {
					// With no app to open the URL, the error is logged and the deck stays as it
					// is.
					Log.e(LOG_TAG, "No browser for \"" + mUrl + "\"", e);
				}
			}
		};
	}

	/**
	 * Closes the deck from outside (e.g. on Back), as a tap on the visible close button does.
	 */
	public void externalDeckClose() {
		if (getVisibility() == VISIBLE) {
			// Clicks whichever close button is visible; if none is visible, nothing happens.
			if (closeButton != null && closeButton.getVisibility() == VISIBLE) {
				closeButton.performClick();
			} else if (fsCloseButton != null && fsCloseButton.getVisibility() == VISIBLE) {
				fsCloseButton.performClick();
			}
		}
	}

	/**
	 * Runs the animation that resizes the deck to the full screen size.
	 */
	public abstract void runFullScreenAnimation();

	/**
	 * Runs the animation that resizes the deck back to the half screen size.
	 */
	public abstract void runHalfScreenAnimation();

	/**
	 * Shows or hides the deck with its show/hide animation.
	 */
	@Override
	public void setVisibility(int visibility) {
		int oldVisibility = getVisibility();
		if (visibility == VISIBLE && oldVisibility != VISIBLE) {
			// A full screen deck keeps its panels as they are; only a half screen show resets
			// them.
			if (!fullScreen) {
				if (halfScreenPanel != null) {
					halfScreenPanel.setVisibility(View.VISIBLE);
				}
				if (fullScreenPanel != null) {
					fullScreenPanel.setVisibility(View.GONE);
				}
			}
			// Animations run only on a real change between shown and not shown.
			if (showAnimation != null) {
				startAnimation(showAnimation);
			}
		} else if (visibility != VISIBLE && oldVisibility == VISIBLE) {
			if (hideAnimation != null) {
				startAnimation(hideAnimation);
			}
		}
		super.setVisibility(visibility);
	}

	/**
	 * Notifies the listeners that the deck has switched between half and full screen.
	 * The brother view, fully covered by a full screen deck, is hidden meanwhile.
	 */
	protected void callFullScreenChange(boolean fullScreen) {
		if (mBrotherView != null) {
			// INVISIBLE keeps the brother's layout space while the full screen deck covers it.
			mBrotherView.setVisibility(fullScreen ? View.INVISIBLE : View.VISIBLE);
		}
		for (IMediaDeckChangeListener listener : getListeners()) {
			listener.changeScreen(fullScreen);
		}
	}

	/**
	 * Notifies the listeners that the deck closes; they are then unregistered.
	 */
	protected void callClose() {
		if (mBrotherView != null) {
			mBrotherView.setVisibility(View.VISIBLE);
		}
		List<IMediaDeckChangeListener> listeners = getListeners();
		// Cleared before the callbacks, so a listener that registers again during closeMediaDeck
		// stays registered for the next opening.
		mListeners.clear();
		for (IMediaDeckChangeListener listener : listeners) {
			listener.closeMediaDeck();
		}
	}

	private List<IMediaDeckChangeListener> getListeners() {
		// A copy, so listeners can add themselves while a notification is running.
		return new ArrayList<IMediaDeckChangeListener>(mListeners);
	}

	/**
	 * @param brother the view that shares the screen with the deck (the page area)
	 */
	public void setBrotherView(View brother) {
		mBrotherView = brother;
	}

	/**
	 * Sets the title shown in the deck's header.
	 */
	public void setTitle(String text) {
		if (title != null) {
			title.setText(text);
		}
	}

	/**
	 * @param action code of the action whose content the deck shows
	 */
	public void setAction(int action) {
		mAction = action;
	}

	/**
	 * @param url address of the content, opened by the "open in browser" buttons
	 */
	public void setURL(String url) {
		mUrl = url;
	}

	public void addChangeListener(IMediaDeckChangeListener listener) {
		// Null and already registered listeners are ignored.
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/**
	 * @return the panel that hosts the deck's content
	 */
	public LinearLayout getContent() {
		return content;
	}
}
