package com.galtero;

import com.galtero.ui.mediadeck.MediaDeck;

/** An activity that holds a media deck in which web links can be opened. */
public interface IMediaDeckContainer {

    /** Returns the activity's media deck. */
    public MediaDeck getDeck();

    /** Shows the media deck over half of the screen. */
    public void showMediaDeck();

    /** Shows the media deck over the given fraction of the screen width (landscape) or height (portrait). */
    public void showMediaDeck(float screenFraction);
}
