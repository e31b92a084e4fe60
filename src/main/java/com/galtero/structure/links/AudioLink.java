package com.galtero.structure.links;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.galtero.PageActivity;
import com.galtero.ui.action.Action;

/**
 * Represents an audio link; its URL is the audio file.
 *
 */
public class AudioLink extends Link {

	private static final String LOG_TAG = "AudioLink";

	/**
	  Constructor sets the type to the audio link type.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	 */
	public AudioLink(int issueId, int pageId) {
		// Type code 5 must match the audio case in Link.createByType.
		super(issueId, pageId, 5);
	}

	public Link copy() {
		AudioLink ret = new AudioLink(-1, -1);
		copyBaseFields(ret);
		return ret;
	}

	public void action(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "audio/*");
		try {
			// The page activity records the link before the player starts. This happens even when
			// no player is found and only the log line follows.
			if (context instanceof PageActivity)
				((PageActivity) context).setAudioVideoLinkData(getType(), getId(), getPageId());
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "No audio player for " + url);
		}
	}

	/**
	  Get the default action.
	 */
	public Action getDefaultAction(Context activity) {
		return new Action(activity, this) {
			@Override
			public void action() {
				AudioLink.this.action(context);
			}
		};
	}
}
