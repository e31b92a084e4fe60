/*
 * Indexes locally cached issue cover images by issue id, in a small size and a large size. The
 * constructor runs once over every issue in the application's issue list and looks up each issue's
 * 320 and 960 image URLs in the file cache. It records a file name only when imageFileValid can
 * read an image size from that file. Afterwards, putCoverFilename adds or replaces entries without
 * any check, and the contains and get methods read the two maps.
 */
package com.galtero.helper;

import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.origin.FileCache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CoverSizeHintCache {
	
	/**
	 * Maps issue id to the local path of the 320 cover; mLargeCoverFileNames holds the 960 cover
	 * in the same way.
	 */
	private SparseArray<String> mCoverFileNames = new SparseArray<String>();
	private SparseArray<String> mLargeCoverFileNames = new SparseArray<String>();
	
	public CoverSizeHintCache() {

		GalteRoApplication app = GalteRoApplication.getInstance();
		FileCache fileCache = app.getFileCacheInstance();
		IssueListPartialDownloader.Magazine archiveXml = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();

		for (int i = 0; i < archiveXml.getIssueCount(); ++i) {
			IssueListPartialDownloader.Magazine.Issue issueData = archiveXml.getIssue(i);
			
			// Null entries in the issue list are skipped.
			if (issueData == null) {
				continue;
			}
			
			int issueId = issueData.getIssueId();
			String coverUrl = issueData.getImgURL320();
			String localFileName = imageFileValid(fileCache, coverUrl);
			
			if (localFileName != null) {
				mCoverFileNames.put(issueId, localFileName);
			}
			
			coverUrl = issueData.getImgURL960();
			localFileName = imageFileValid(fileCache, coverUrl);
			
			if (localFileName != null) {
				mLargeCoverFileNames.put(issueId, localFileName);
			}
		}
	}
	
	/**
	 * Returns the cached path only if all of these hold: the cache knows the URL, the path is
	 * non-empty, the file exists, and decoding its header gives a width and height above zero. Any
	 * IOException or failed check yields null.
	 */
	private String imageFileValid(FileCache fileCache, String coverUrl) {
		String ret = null;
		FileCache.CachedFileInfo cachedFileInfo = fileCache.checkFile(coverUrl);
		if (cachedFileInfo != null) {
			String localFileName = cachedFileInfo.getFileName();
			if (localFileName != null && !localFileName.equals("")) {
				RandomAccessFile rf = null;
				File file = new File(localFileName);
				try {
					if (file.exists()) {
				        rf = new RandomAccessFile(localFileName, "r");	
				        BitmapFactory.Options opts = new BitmapFactory.Options();
				        // Only the image bounds are decoded, so the check allocates no pixel
				        // buffer.
				        opts.inJustDecodeBounds = true;
				        BitmapFactory.decodeFileDescriptor(rf.getFD(), null, opts);
				        if (opts.outWidth > 0 && opts.outHeight > 0) {
				        	ret = localFileName;
				        }
					}
				} catch (IOException e) {
				} finally {
					// The file is closed on every path, whether or not the decode ran.
					try {
						if (rf != null) {
							rf.close();
						}
					} catch (IOException e) {
						// Never mind
					}
				}				
			}
		}
		return ret;
	}
	
	public boolean containsIssueIdCoverFilename(int issueId) {
		// An entry stored as an empty string counts as absent here, although getCoverFileName
		// would still return it.
		String name = mCoverFileNames.get(issueId, null);
		return (name != null) && !"".equals(name);
	}
	
	public boolean containsIssueIdLargeCoverFilename(int issueId) {
		String name = mLargeCoverFileNames.get(issueId, null);
		return (name != null) && !"".equals(name);
	}
	
	/**
	 * Stores the name without checking it, replacing any earlier entry for that id in the chosen
	 * map.
	 */
	public void putCoverFilename(int issueId, String filename, boolean isLargeCoverFile) {
		if (!isLargeCoverFile) {
			mCoverFileNames.put(issueId, filename);
		} else {
			mLargeCoverFileNames.put(issueId, filename);			
		}
	}
	
	/**
	 * Returns null when the id has no entry.
	 */
	public String getCoverFileName(int issueId) {
		return mCoverFileNames.get(issueId);
	}
	
	public String getLargeCoverFileName(int issueId) {
		return mLargeCoverFileNames.get(issueId);
	}
}
