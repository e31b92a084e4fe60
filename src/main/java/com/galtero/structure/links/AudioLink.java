package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;

/**
 * Represents an audio link; its URL is the audio file.
 *
 */
public class AudioLink extends Link {

	/**
	  Constructor sets the type to the audio link type.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	 */
	public AudioLink(int issueId, int pageId) {
		super(issueId, pageId, 5);
	}

	public Link copy() {
		AudioLink ret = new AudioLink(-1, -1);
		copyBaseFields(ret);
		return ret;
	}

	public void action(Context context) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	  Get the default action.
	 */
	public Action getDefaultAction(Context activity) {
		throw new UnsupportedOperationException("gap");
	}
}
