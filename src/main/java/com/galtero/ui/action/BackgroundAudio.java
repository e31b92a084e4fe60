package com.galtero.ui.action;

import com.galtero.ui.AudioControlsView;

/**
 * Background music of a page range of an issue.
 */
public class BackgroundAudio {

	public BackgroundAudio(String url, int sequentialPageEnd, int startPageNumber, int issueId) {
		throw new UnsupportedOperationException("gap");
	}

	public int getIssueId() {
		throw new UnsupportedOperationException("gap");
	}

	public int getSequentialPageEnd() {
		throw new UnsupportedOperationException("gap");
	}

	public int getStartPage() {
		throw new UnsupportedOperationException("gap");
	}

	public void setControls(AudioControlsView controls) {
		throw new UnsupportedOperationException("gap");
	}

	public void start() {
		throw new UnsupportedOperationException("gap");
	}

	public void pause() {
		throw new UnsupportedOperationException("gap");
	}

	public void setVolime(float left, float right) {
		throw new UnsupportedOperationException("gap");
	}

	public void release() {
		throw new UnsupportedOperationException("gap");
	}
}
