/*
 * Loads panel-animation data for a list of HTML links in two download phases on the shared
 * ParallelDownloader. First each link's XML URL is fetched into memory. Once every XML download
 * has reported success or error, the XML is parsed on the application's single-task executor. The
 * resource URLs named by the parsed animations are then fetched to disk as a second group. One map
 * from URL to link index serves both phases, and its becoming empty marks that a phase has
 * settled; results reach the listener as a completion call or as an error call carrying the failed
 * links.
 */
package com.galtero.downloader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.galtero.GalteRoApplication;
import com.galtero.origin.AsyncTask;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.PanelAnimation;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Implements the memory listener for the XML phase and the persistent-download listener for the
 * resource phase, so it receives both kinds of event from the shared downloader.
 */
public class PanelAnimationLinksDownloader implements IOnDownloadToMemoryCompleteListener, IOnDownloadCompleteListener {

	public interface IOnPanelAnimationLoadListener {
		public void onPanelAnimationLoadError(List<Link> badLinks);
		public void onPanelAnimationLoadComplete();
	}

	GalteRoApplication mApp;
	/**
	 * Group ids returned by the downloader; -1 means no group of that kind is in flight, and
	 * shutdown only removes ids above zero.
	 */
	private int mResourceGroup = -1;
	private int mXmlGroup = -1;
	private ParallelDownloader mPD;
	private List<HTMLLink> mPanelAnimationLinks;
	private IOnPanelAnimationLoadListener mCallback;
	private Executor mAppExecutor;
	private XMLParseTask mXMLParseTask;
	/**
	 * Downloaded XML text keyed by the link's index in mPanelAnimationLinks; links whose download
	 * failed or came back empty have no entry.
	 */
	private SparseArray<String> mXML;
	private SparseArray<PanelAnimation> mAnim;
	/**
	 * Stays null until a first failure, and the later phases test it for null to decide between
	 * success and error.
	 */
	private ArrayList<Link> mBadLinks;
	private DecodePAResourcesTask mDecodeResourceTask;

	/**
	 * Holds each pending URL with its link index: XML URLs in the first phase, then resource URLs
	 * once the parse task clears and refills it. Settled downloads are removed, so an empty map
	 * means the phase is over; a URL listed twice keeps one key holding the later index.
	 */
	private HashMap<String, Integer> mURLToIndex;
	

	/**
	 * Registers for both event kinds at once and copies the link list, so later changes to the
	 * caller's list cannot shift the indexes stored in the map.
	 */
	public PanelAnimationLinksDownloader(List<HTMLLink> panelAnimLinks, IOnPanelAnimationLoadListener callback) {
		mPD = GalteRoApplication.getParallelDownloaderInstance();
		mPD.addListener(this);
		mPD.addMemoryDownloadListener(this);
		mPanelAnimationLinks = new ArrayList<HTMLLink>(panelAnimLinks);
		mCallback = callback;
		mApp = GalteRoApplication.getInstance();
		mAppExecutor = mApp.getGlobalSingleTaskExecutor();
	}
	
	/**
	 * Starts the XML phase. Links whose XML URL throws URISyntaxException are skipped and get no
	 * map entry; with three links where the second is malformed, the map holds indexes 0 and 2 and
	 * two URLs are requested.
	 */
	public void start() {
		mURLToIndex = new HashMap<String, Integer>();
		String url;
		List<String> urlStringList = new ArrayList<String>();
		int n = mPanelAnimationLinks.size();
		for(int i = 0; i < n; i++) {
			HTMLLink link = mPanelAnimationLinks.get(i);
			try {
				url = link.getPanelAnimationXMLURL();
				mURLToIndex.put(url, i);
				urlStringList.add(url);
			} catch (URISyntaxException e) {
				continue;
			}
		}
		mXmlGroup = mPD.downloadGroupToMemory(urlStringList, null);
	}

	/**
	 * Unregisters before removing groups so this object stops taking the downloader's events, then
	 * cancels any background task still live, allowing interruption.
	 */
	public void shutdown() {
		mPD.removeMemoryDownloadListener(this);
		mPD.removeListener(this);

		if (mXmlGroup > 0) {
			mPD.removeGroup(mXmlGroup);
			mXmlGroup = -1;
		}
		if (mResourceGroup > 0) {
			mPD.removeGroup(mResourceGroup);
			mResourceGroup = -1;
		}

		if(mDecodeResourceTask != null && !mDecodeResourceTask.isCancelled()) {
			mDecodeResourceTask.cancel(true);
			mDecodeResourceTask = null;
		}

		if (mXMLParseTask != null && !mXMLParseTask.isCancelled()) {
			mXMLParseTask.cancel(true);
			mXMLParseTask = null;
		}
	}

	/**
	 * Runs once the XML phase has settled and stops memory events. With no usable XML at all,
	 * every link is reported bad, not only those that failed; otherwise parsing goes to the
	 * background task with a fresh data holder.
	 */
	private void startXMLParsing() {
		mPD.removeMemoryDownloadListener(this);
		if(mXML == null || mXML.size() == 0) {
			mBadLinks = new ArrayList<Link>();
			mBadLinks.addAll(mPanelAnimationLinks);
			mCallback.onPanelAnimationLoadError(mBadLinks);
		} else {
			mXMLParseTask = new XMLParseTask();
			mXMLParseTask.executeOnExecutor(mApp.getGlobalSingleTaskExecutor(), new XMLParseTaskData());
		}
	}

    @Override
    public void onNoSDCardListener() {
    }

    @Override
    public void onErrorDownloadListener(final ParallelDownloader.DownloadStreamInfo dsi) {

        if (mResourceGroup > 0){
            if (mResourceGroup == dsi.groupId) {
                // An exact key miss falls back to searching each link's resource URLs for one
                // containing the reported URL.
                Integer linkIndex = mURLToIndex.remove(dsi.url);
                if (linkIndex == null) {
                    linkIndex = findLinkByResourceURL(dsi.url);
                }
                Link link = mPanelAnimationLinks.get(linkIndex);

                if (mBadLinks == null) {
                    mBadLinks = new ArrayList<Link>();
                }
                mBadLinks.add(link);

                if (mURLToIndex.size() == 0) {
                    mPD.removeListener(PanelAnimationLinksDownloader.this);
                    mResourceGroup = -1;
                    mCallback.onPanelAnimationLoadError(mBadLinks);
                }
            }
        }
    }

    @Override
	public void onDownloadCompleteListener(final ParallelDownloader.DownloadStreamInfo dsi) {

		if (mResourceGroup > 0){
			if (mResourceGroup == dsi.groupId) {				
				Integer linkIndex = mURLToIndex.remove(dsi.url);
				if (linkIndex == null) {
					linkIndex = findLinkByResourceURL(dsi.url);
				}
				HTMLLink link = mPanelAnimationLinks.get(linkIndex);

				if(mURLToIndex.size() == 0) {
					mPD.removeListener(PanelAnimationLinksDownloader.this);
					mResourceGroup = -1;
					if (mBadLinks == null) {
						mDecodeResourceTask = new DecodePAResourcesTask();
						mDecodeResourceTask.executeOnExecutor(mApp.getGlobalSingleTaskExecutor(), link);
					} else {
						mCallback.onPanelAnimationLoadError(mBadLinks);
					}
				}
			}
		}
	}

	@Override
	public void onDownloadToMemoryErrorListener(final ParallelDownloader.DownloadMemoryInfo dmi) {

		if(mXmlGroup > 0){
			if (mXmlGroup == dmi.groupId) {
				Integer linkIndex = mURLToIndex.remove(dmi.url);
				if (linkIndex == null) {
					linkIndex = findLinkByXMLURL(dmi.url);
				}
				if (linkIndex != null) {
					HTMLLink link = mPanelAnimationLinks.get(linkIndex);

					if (mBadLinks == null) {
						mBadLinks = new ArrayList<Link>();
					}
					mBadLinks.add(link);

				}

				if(mURLToIndex.size() == 0) {
					mXmlGroup = -1;
					startXMLParsing();
				}
			}
		}
	}

	@Override	 
	public void onDownloadToMemoryCompletionListener(final ParallelDownloader.DownloadMemoryInfo dmi) {

		if(mXmlGroup > 0){
			if (mXmlGroup == dmi.groupId) {
				if (mXML == null) {
					mXML = new SparseArray<String>();
				}
				Integer i = mURLToIndex.get(dmi.url);
				if (i == null) {
					i = findLinkByXMLURL(dmi.url);
				}
				if (i != null) {

					if (dmi.data != null && dmi.data.length > 0) {
						// Bytes are decoded with the platform default charset.
						mXML.put(i, new String(dmi.data));
					}
					mURLToIndex.remove(dmi.url);
				}

				if(mURLToIndex.size() == 0) {
					mXmlGroup = -1;
					startXMLParsing();
				}
			}
		}
	}

	/**
	 * Returns the index of the first panel-animation link with a resource URL containing url as a
	 * substring, or null. Other links are counted but not searched, keeping the index aligned with
	 * the list; a reported 'b.png' matches a stored entry ending in 'dir/b.png'.
	 */
	private Integer findLinkByResourceURL(String url) {
		int j = 0;
		Integer ret = null;
		for(HTMLLink link : mPanelAnimationLinks) {
			if (link.isPanelAnimationLink()) {
				String[] resourceUrls = link.getResourceUrls();
				if(resourceUrls != null && resourceUrls.length > 0) {
					for(int i=0; i<resourceUrls.length; i++) {
						if (resourceUrls[i].indexOf(url) >= 0){
							ret = new Integer(j);
							return ret;
						}
					}

				}
			}
			j++;
		}

		return ret;
	}

	/**
	 * Same substring search as findLinkByResourceURL, applied to each panel-animation link's XML
	 * URL.
	 */
	private Integer findLinkByXMLURL(String url) {
		int j = 0;
		Integer ret = null;
		for(HTMLLink link : mPanelAnimationLinks) {
			if (link.isPanelAnimationLink()) {
				try{
					String xmlUrl = link.getPanelAnimationXMLURL();
					if (xmlUrl != null) {
						if (xmlUrl.indexOf(url) >= 0){
							ret = new Integer(j);
							return ret;
						}
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
			j++;
		}

		return ret;
	}

	/**
	 * Loads one link's stored resources by its id in the background, attaches them to the link,
	 * then reports completion from onPostExecute.
	 */
	private class DecodePAResourcesTask extends AsyncTask<HTMLLink, Void, Void> {
		@Override
		protected Void doInBackground(HTMLLink... params) {
			HTMLLink link = params[0];
			PanelAnimation resource = PanelAnimation.getResources(link.getId(), false);
			link.setPanelAnimation(resource);
			return null;
		}

		@Override
		public void onPostExecute(Void res) {
			mCallback.onPanelAnimationLoadComplete();
		}
	}

	/**
	 * Carries the parse results to onPostExecute: all resource URLs gathered across links, and the
	 * last link visited.
	 */
	private class XMLParseTaskData {
		public ArrayList<String> mResLoadList;
		public HTMLLink mLastLink;
	}

	private class XMLParseTask extends  AsyncTask<XMLParseTaskData, Void, XMLParseTaskData> {
		
		private static final String TAG = "PanelAnimationLinksDownloader$XMLParseTask";

		@Override
		protected XMLParseTaskData doInBackground(XMLParseTaskData... params) {
			XMLParseTaskData data = params[0];
			String basePath = null;		    
			mAnim = new SparseArray<PanelAnimation>();
			// The map is already empty when this task starts; clearing it here readies it for the
			// resource-phase URLs.
			mURLToIndex.clear();
			// SparseArray iterates in ascending key order, so mLastLink ends as the highest-index
			// link that had XML, whether or not it parsed.
			for (int i = 0; i < mXML.size(); i++ ) {
				int k = mXML.keyAt(i);
				String v = mXML.valueAt(i);
				data.mLastLink = mPanelAnimationLinks.get(k);
				try {
					basePath = data.mLastLink.getPanelAnimationBasepath();
				} catch (URISyntaxException e) {
				}
				PanelAnimationXMLHandler h = new PanelAnimationXMLHandler(basePath);
				try {
					Xml.parse(v, h);
				} catch(SAXException e) {
					if (mBadLinks == null) {
						mBadLinks = new ArrayList<Link>();
					}
					mBadLinks.add(data.mLastLink);
					continue;
				} catch (IllegalStateException | NumberFormatException ex) {
					if (mApp.isInvalidPanelAnimationXMLDataIgnored()) {
						int lastLinkIssueId = data.mLastLink.getIssueId();
						int lastLinkPageId = data.mLastLink.getPageId();
						String pageName = getPagenameById(lastLinkPageId, lastLinkIssueId);
						String issueName = getIssuenameById(lastLinkIssueId);
						Log.e(TAG, "Exception while parse panel animation on page: '" + pageName + "' from issue '" + issueName + '\'');
						try {
							Log.e(TAG, "Panel animation XML URL '" + data.mLastLink.getPanelAnimationXMLURL().toString() + '\'');
						} catch (URISyntaxException uriException) {}

						if (mBadLinks == null) {
							mBadLinks = new ArrayList<Link>();
						}
						mBadLinks.add(data.mLastLink);
						continue;
					} else {
						throw new IllegalStateException(ex);
					}
				}

				PanelAnimation result = h.getResult();
				data.mLastLink.setPanelAnimation(result);
				mAnim.put(k, result);
				PanelAnimation.updateResources(data.mLastLink.getId(), result);
				// Each resource URL is mapped back to its link index so the download events can
				// find the owning link.
				List<String> linkResList = result.generateResourceURList();
				if (linkResList != null && linkResList.size() > 0) {
					if (data.mResLoadList == null) {
						data.mResLoadList = new ArrayList<String>();
					}

					data.mResLoadList.addAll(linkResList);
					for(int j=0; j< linkResList.size(); j++) {
						mURLToIndex.put(linkResList.get(j), k);
					}
				}
			}
			
			return data;
		}
		
		/**
		 * Returns the name column of the first pages row matching this issue and page id.
		 */
		private String getPagenameById(int pageId, int issueId) {
			SQLiteDatabase db = mApp.getDatabaseHelper().getReadableDB();
			Cursor pnCr = db.query("pages", new String[]{"name"}, "iid=" + issueId + " AND id=" + pageId, null, null, null, null);
			pnCr.moveToFirst();
			String ret = pnCr.getString(0);
			pnCr.close();
			return ret;
		}
		
		/**
		 * Reads the issue's JSON blob and returns its mIssueName field, or an empty string when
		 * the JSON cannot be parsed.
		 */
		private String getIssuenameById(int issueId) {
			SQLiteDatabase db = mApp.getDatabaseHelper().getPartialIssueListDB();
			Cursor inCr = db.query("partissuelist", new String[]{"issuedata"}, "issueid=" + issueId, null, null, null, null);
			inCr.moveToFirst();
			String jsonData = inCr.getString(0);
			inCr.close();
			String issueName = "";
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				issueName = jsonObject.getString("mIssueName");
			} catch (JSONException e) {}
			return issueName;
		}

		@Override
		public void onPostExecute(XMLParseTaskData data) {
			if (data.mResLoadList != null) {
				mResourceGroup = mPD.downloadGroupPersistently(data.mResLoadList, data.mLastLink.getId(), null);
			} else {
				if (mBadLinks == null) {
					mCallback.onPanelAnimationLoadComplete();
				} else {
					mCallback.onPanelAnimationLoadError(mBadLinks);
				}
			}
		}
	}
}
