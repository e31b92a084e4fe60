package com.galtero.downloader;

import android.graphics.Bitmap;

/**
 * Loads the help images (portrait and landscape) of an issue and decodes the one for the
 * current orientation. Listeners are called on the loader's thread.
 */
public class HelpDownloader extends Thread {

	public interface IOnHelpDownloadCompleteListener {
		void onHelpDownloadComplete(String portraitFN, String lanscapeFN, Bitmap currentModeHelpBitmap);

		void onHelpDownloadFail();
	}

	public HelpDownloader() {
		throw new UnsupportedOperationException("gap");
	}

	public void setIssueId(int issueId) {
		throw new UnsupportedOperationException("gap");
	}

	public void addListener(IOnHelpDownloadCompleteListener l) {
		throw new UnsupportedOperationException("gap");
	}

	public void removeListener(IOnHelpDownloadCompleteListener l) {
		throw new UnsupportedOperationException("gap");
	}

	/** Stops the loader. */
	public void shutdown() {
		throw new UnsupportedOperationException("gap");
	}
}
