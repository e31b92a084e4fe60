package com.galtero.ui.mediadeck;

import android.widget.LinearLayout;

/**
 * Listener of a MediaDeck: told when the deck's content panel changes, when the deck
 * switches between half and full screen and when the deck closes.
 */
public interface IMediaDeckChangeListener {

	/**
	 * The deck shows its content in another panel.
	 * @param content the panel that now hosts the content
	 */
	void changeContent(LinearLayout content);

	/**
	 * The deck has switched its size.
	 * @param fullscreen true if the deck now covers the full screen, false for half screen
	 */
	void changeScreen(boolean fullscreen);

	/**
	 * The deck is being closed; the listener releases what it shows in the deck.
	 */
	void closeMediaDeck();
}
