package com.galtero.ui.action;

import android.view.View;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.Page;
import com.galtero.ui.AudioControlsView;

import android.widget.AdapterView;

/**
 * Starts the background music of a page when the page gallery shows it and stops it when the
 * gallery leaves the music's page range. Only the gallery's selected position counts: the
 * neighbours the gallery lays out beside it do not start or stop anything.
 */
public class BackgroundAudioStarter {

	private static final String LOG_TAG = "BackgroundAudioStarter";

	private static BackgroundAudioStarter sInstance;

	private PageActivity mContext;
	/** Gallery positions the current music plays on, inclusive. */
	private int mStartGalleryPos = -1;
	private int mEndGalleryPos = -1;

	/**
	 * Created on first use. release() clears it, so the next use starts with no range and no
	 * context.
	 */
	public static BackgroundAudioStarter getInstance() {
		if (sInstance == null) {
			sInstance = new BackgroundAudioStarter();
		}
		return sInstance;
	}

	/** Stops the music and forgets the starter (leaving the shelf). */
	public static void release() {
		BackgroundAudio audio = GalteRoApplication.getInstance().getBackgroundAudio();
		if (audio != null) {
			audio.release();
		}
		// A fresh instance has no context. setContext must run before startAudio or
		// verifyPositionLandscape.
		sInstance = null;
	}

	public void setContext(PageActivity context) {
		mContext = context;
	}

	/**
	 * The gallery shows, at startGalleryPos, a page whose music autostarts and plays up to
	 * endGalleryPos: starts it unless it already plays there.
	 */
	public void startAudio(int startGalleryPos, int endGalleryPos, Page page) {
		// Neighbouring pages laid out by the gallery call this too. Only the selected position may
		// start music.
		if (!isSelected(startGalleryPos)) {
			return;
		}
		GalteRoApplication app = GalteRoApplication.getInstance();
		BackgroundAudio audio = app.getBackgroundAudio();
		// The same issue and start page means this music is already playing. Showing the page
		// again keeps it playing instead of restarting it.
		if (audio != null && audio.getIssueId() == page.getIssueId() && audio.getStartPage() == page.getNumber()) {
			return;
		}
		if (audio != null) {
			audio.release();
		}
		mStartGalleryPos = startGalleryPos;
		mEndGalleryPos = endGalleryPos;
		// The application creates the new BackgroundAudio. It is read back so the controls can be
		// attached, and the audio hides them on a playback error.
		app.setBackgroundAudio(page.getMusicUrl(), page.getMusicSequentialPageEnd(), page.getNumber(), page.getIssueId());
		audio = app.getBackgroundAudio();
		AudioControlsView controls = mContext.getAudioControls();
		controls.setVisibility(View.VISIBLE);
		audio.setControls(controls);
	}

	/** The gallery shows position pos: stops the music when pos lies outside its range. */
	public void verifyPositionLandscape(int pos) {
		if (!isSelected(pos)) {
			return;
		}
		BackgroundAudio audio = GalteRoApplication.getInstance().getBackgroundAudio();
		if (audio == null) {
			return;
		}
		// The range is inclusive. With start 4 and end 7, positions 4 to 7 keep the music and 3 or
		// 8 stop it. With no range (-1, -1), any selected position stops it.
		if (pos < mStartGalleryPos || pos > mEndGalleryPos) {
			audio.release();
			mStartGalleryPos = mEndGalleryPos = -1;
			mContext.hideAudioControlsView();
		}
	}

	private boolean isSelected(int pos) {
		// When the activity has no gallery, nothing counts as selected and neither public method
		// acts.
		AdapterView<?> gallery = (AdapterView<?>) mContext.findViewById(R.id.page_gallery);
		return gallery != null && gallery.getSelectedItemPosition() == pos;
	}
}
