/*
 * Walks a list of panel-animation links one at a time, looking up each panel's Brightcove
 * playlist, inline video and single video through a Catalog and storing the results on the link's
 * PanelAnimation, then downloading gallery thumbnails through the shared ParallelDownloader.
 * Control moves only through callbacks: start takes the first link, and each catalog or download
 * callback ends its step by calling gotoNextLink, which takes the next link and dispatches again.
 * mCurrentLink, the shared iterator and the duplicate-callback flags carry the state between these
 * callbacks. When the iterator runs out, the completion listener is posted to the main thread with
 * the same list, now filled in.
 */
package com.galtero.downloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.GalneRen.GalneRen.R;
import com.brightcove.player.media.Catalog;
import com.brightcove.player.media.DeliveryType;
import com.brightcove.player.media.PlaylistListener;
import com.brightcove.player.media.VideoListener;
import com.brightcove.player.model.Playlist;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadStreamInfo;
import com.galtero.structure.PanelAnimation;
import com.galtero.structure.PanelAnimation.VideoGalleryImage;
import com.galtero.structure.links.HTMLLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads info for the videos contained in the panel animations. Only download info for the videos in panel animations list.
 */
public class BrightcoveVideoInfoLoader implements PlaylistListener, VideoListener
{
	private final static String TAG = BrightcoveVideoInfoLoader.class.getSimpleName();

	private String mBrightcoveToken;
	private Catalog mCat;
	/**
	 * Set when onVideo or onPlaylist first runs for the current link, so a second call for that
	 * link throws IllegalStateException; gotoNextLink clears both flags when it advances.
	 */
	private boolean mDupVideoListener = false;
	private boolean mDupPlaylistListener = false;
	/**
	 * Shared by start, gotoNextLink and every callback; each call to next moves the whole chain to
	 * a new link.
	 */
	private Iterator<HTMLLink> mIterator; // currently, only process panel animation links
	private IOnCompleteListener mListener;
	private ParallelDownloader mPD;
	private List<HTMLLink> mPanelAnimationLinkList; // currently, only process panel animation links
	/**
	 * The link whose lookups and downloads are in progress; callbacks read it to find which
	 * PanelAnimation to fill.
	 */
	private HTMLLink mCurrentLink;

	/**
	 * To support duplicate VideoListener.OnVideo handlers being called...
	 */
	private VideoListener mInlineVideoListener = new VideoListener()
	{
		// Unlike the outer flags these are never reset; the remembered link lets a repeated
		// onVideo throw only when it arrives for the same link.
		private boolean mDupInlineVideoListener = false;
		private HTMLLink mDupInlineVideoLink = null;
		
		@Override
		public void onError(String error)
		{
			// A failed inline lookup skips the rest of this link, including its single-video
			// lookup.
			gotoNextLink();
		}

		@Override
		public void onVideo(Video video)
		{
			if (mDupInlineVideoListener && mDupInlineVideoLink == mCurrentLink)
				throw new IllegalStateException();
			mDupInlineVideoListener = true;
			mDupInlineVideoLink = mCurrentLink;

			PanelAnimation pa = mCurrentLink.getPanelAnimation();
			String videoId = pa.getBrightCoveVideoId();

			// Stores the inline video, then chains to the single-video lookup with the outer
			// loader as listener, whose onVideo handles the thumbnail; with no single video id the
			// link is finished.
			pa.setPanelAnimationInlineVideo(video);
			if (videoId != null && !videoId.trim().equals(""))
				mCat.findVideoByID(videoId, BrightcoveVideoInfoLoader.this);
			else
				gotoNextLink();
		}
	};
	
	/**
	 * Keeps the given list itself, so the completion callback receives the same object; the
	 * Catalog is built from a token read from app resources.
	 */
	public BrightcoveVideoInfoLoader(List<HTMLLink> paLinks, IOnCompleteListener callback)
	{
		mPanelAnimationLinkList = paLinks;
		mListener = callback;
		mBrightcoveToken = GalteRoApplication.getInstance().getResources().getString(R.string.BrightCoveVideoCloudToken);
		mCat = new Catalog(mBrightcoveToken);
		mIterator = mPanelAnimationLinkList.iterator();
		mPD = GalteRoApplication.getParallelDownloaderInstance();
	}

	/**
	 * Dispatches the first link in priority order playlist, then inline video, then single video;
	 * an id that is blank after trim counts as absent. With an empty list it goes straight to
	 * gotoNextLink, which posts completion.
	 */
	public void start()
	{
		if (mIterator.hasNext())
		{
			mCurrentLink = mIterator.next();

			PanelAnimation pa = mCurrentLink.getPanelAnimation();
			String videoId = pa.getBrightCoveVideoId();
			String plId = pa.getBrightCovePlaylistId();
			String inlineId = pa.getBrightCoveInlineVideoId();
			
			if (plId != null && !plId.trim().equals(""))
				mCat.findPlaylistByID(plId, BrightcoveVideoInfoLoader.this);
			else if (inlineId != null && !inlineId.trim().equals(""))
				mCat.findVideoByID(inlineId, mInlineVideoListener);
			else if (videoId != null && !videoId.trim().equals(""))
				mCat.findVideoByID(videoId, this);
			else
				gotoNextLink();
		}
		else
			gotoNextLink();
	}

	public interface IOnCompleteListener
	{
		/**
		 * Receives the list passed to the constructor after its PanelAnimations have been filled
		 * in.
		 */
		public abstract void onVideoLoad(List<HTMLLink> refToMutatedDataStructure);
	}

	public void removeListener()
	{
		// The chain keeps running, but the final post then finds no listener and notifies nobody.
		mListener = null;
	}

	@Override
	public void onVideo(Video singleVideo)
	{
		/*
		 * Wrap the single video in a playlist so it can be handled like the playlist case.
		 */
		List<Video> vl = new ArrayList<Video>();
		// Fixed name and description properties stand in for real playlist metadata.
		Map<String, Object> emulatedProps = new HashMap<String, Object>();
		
		vl.add(singleVideo);

		if (mDupVideoListener)
			throw new IllegalStateException();
		mDupVideoListener = true;
		
		emulatedProps.put("name", "Single video playlist");
		emulatedProps.put("shortDescription", "No description");
		Playlist pl = new Playlist(emulatedProps, vl);

		PanelAnimation pa = mCurrentLink.getPanelAnimation();
		pa.setPanelAnimationVideoPlaylist(pl);
		
		/*
		 * The thumb for a single video is the first image in the gallery list
		 */
		VideoGalleryImage vgi0 = pa.getPanelAnimationVideoGallery().get(0);
		// The gallery must hold at least one image, since get(0) throws on an empty list.
		String thumbUrl = vgi0.getThumbURL();

		if (thumbUrl != null && !thumbUrl.trim().equals(""))
		{
			// The listener is registered before the download starts, and keeps group id -1 until
			// setDownloadGroupId, so it ignores every event until it knows its own group.
			SingleVideoThumbListener thumbLoadListener = new SingleVideoThumbListener(mCurrentLink);
			mPD.addListener(thumbLoadListener);
			thumbLoadListener.setDownloadGroupId(mPD.downloadPersistently(thumbUrl, mCurrentLink.getIssueId(), null));
		}
		else
			gotoNextLink();
	}

	@Override
	public void onPlaylist(Playlist playlist)
	{
		if (mDupPlaylistListener)
			throw new IllegalStateException();
		// Stores the playlist first, then gathers the gallery thumb URLs; trMap travels as the
		// download's user data so each event can find its gallery image.
		mDupPlaylistListener = true;

		mCurrentLink.getPanelAnimation().setPanelAnimationVideoPlaylist(playlist);
		
		PlaylistThumbListener thumbLoadListener = new PlaylistThumbListener(mCurrentLink, playlist);
		HashMap<String, VideoGalleryImage> trMap = new HashMap<String, VideoGalleryImage>();
		List<String> thumbUrls = thumbLoadListener.getThumbURList(trMap);
		
		// With no thumb URLs there is no download to wait for, so the chain moves on at once.
		if (thumbUrls.size() > 0)
		{
			mPD.addListener(thumbLoadListener);
			thumbLoadListener.setDownloadGroupId(mPD.downloadGroupPersistently(thumbUrls, mCurrentLink.getIssueId(), trMap));
		}
		else
			gotoNextLink();
	}

	/**
	 * Repeats the dispatch in start for the next link after resetting the duplicate flags; a link
	 * with no usable id recurses straight into the next one.
	 */
	private void gotoNextLink()
	{
		if (mIterator.hasNext())
		{
			mCurrentLink = mIterator.next();
			mDupVideoListener = false;
			mDupPlaylistListener = false;
			
			PanelAnimation pa = mCurrentLink.getPanelAnimation();
			String videoId = pa.getBrightCoveVideoId();
			String plId = pa.getBrightCovePlaylistId();
			String inlineId = pa.getBrightCoveInlineVideoId();
			
			if (plId != null && !plId.trim().equals(""))
				mCat.findPlaylistByID(plId, BrightcoveVideoInfoLoader.this);
			else if (inlineId != null && !inlineId.trim().equals(""))
				mCat.findVideoByID(inlineId, new VideoListener()
				{
					// A fresh listener per link, so this flag only guards this link's inline
					// lookup.
					private boolean mDupInlineVideo2 = false;

					@Override
					public void onError(String error)
					{
						gotoNextLink();
					}

					@Override
					public void onVideo(Video video)
					{
						if (mDupInlineVideo2)
							throw new IllegalStateException();
						mDupInlineVideo2 = true;

						PanelAnimation pa = mCurrentLink.getPanelAnimation();
						String videoId = pa.getBrightCoveVideoId();

						pa.setPanelAnimationInlineVideo(video);
						if (videoId != null && !videoId.trim().equals(""))
							mCat.findVideoByID(videoId, BrightcoveVideoInfoLoader.this);
						else
							gotoNextLink();
					}
				});
			else if (videoId != null && !videoId.trim().equals(""))
				mCat.findVideoByID(videoId, BrightcoveVideoInfoLoader.this);
			else
				gotoNextLink();
		}
		else
		{
			final Handler mainThreadHandler;

			// Posting through the main Looper runs the completion callback on the main thread
			// whichever thread made the last callback; clearing mListener afterwards stops a
			// second notification.
			mainThreadHandler = new Handler(Looper.getMainLooper());

			// all videos have been processed.
			mainThreadHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					
					if (mListener != null)
						mListener.onVideoLoad(mPanelAnimationLinkList);
					mListener = null;
				}
			});
		}
	}

	@Override
	public void onError(String error)
	{
		// A failed playlist or single-video lookup skips the rest of this link.
		gotoNextLink();
	}

	/**
	 * Writes one line per entry as key(type: SimpleName)=value, for example name(type:
	 * String)=Clip; every value must be non-null because getClass is called on it.
	 */
	private void dumpProps(StringBuilder ret, Map<String, Object> props)
	{
		Set<String> keys = props.keySet();

		for (Iterator<String> it1 = keys.iterator(); it1.hasNext();)
		{
			String key = it1.next();
			Object v1 = props.get(key);

			ret.append(key);
			ret.append("(type: ");
			ret.append(v1.getClass().getSimpleName());
			ret.append(")=");
			ret.append(v1.toString());
			ret.append('\n');
		}
	}

	/**
	 * Prints a blank line, then each source's properties, or "no sources" for a null or empty set.
	 */
	private void dumpSources(StringBuilder ret, Set<Source> srcs)
	{
		if (srcs != null && srcs.size() != 0)
		{
			Iterator<Source> it = srcs.iterator();

			ret.append('\n');

			while (it.hasNext())
			{
				Source src = it.next();

				Map<String, Object> srcProps = src.getProperties();

				dumpProps(ret, srcProps);
			}
		}
		else
			ret.append("no sources\n");
	}

	/**
	 * Builds debug text: the video's properties, then a heading for each delivery type followed by
	 * its sources.
	 */
	@SuppressWarnings("unused")
	private String getVideoProperties(Video v)
	{
		StringBuilder ret = new StringBuilder();
		Map<String, Object> props = v.getProperties();
		Map<DeliveryType, SourceCollection> sources = v.getSourceCollections();

		if (props != null && props.size() > 0)
			dumpProps(ret, props);
		else
			ret.append("no properties set\n");

		if (sources != null && sources.size() > 0)
		{
			Set<DeliveryType> dtkeys = sources.keySet();

			for (Iterator<DeliveryType> dtit = dtkeys.iterator(); dtit.hasNext();)
			{
				DeliveryType nextDt = dtit.next();
				SourceCollection nextCollection = sources.get(nextDt);

				ret.append("Delivery type ");
				ret.append(nextDt.toString());
				ret.append(":\n");

				Map<String, Object> colProps = v.getProperties();

				dumpProps(ret, colProps);

				Set<Source> sources2 = nextCollection.getSources();

				dumpSources(ret, sources2);
			}
		}

		return (ret.toString());
	}

	/**
	 * Created per playlist link; tracks pending thumbnails in trMap, removing each URL as its
	 * download ends, and continues with the inline video once none remain.
	 */
	private class PlaylistThumbListener implements IOnDownloadCompleteListener
	{
		private HTMLLink mLink;
		private int mThumbGroupId;
		private com.brightcove.player.model.Playlist mPlaylist;

		public PlaylistThumbListener(HTMLLink link, Playlist playlist)
		{
			mLink = link;
			mThumbGroupId = -1;
			mPlaylist = playlist;
		}

		public void setDownloadGroupId(int id)
		{
			mThumbGroupId = id;
		}

		/**
		 * Clears the map, then skips only null URLs, not blank ones. If two gallery images share a
		 * URL, the list holds it twice but the map keeps only the later image.
		 */
		public List<String> getThumbURList(HashMap<String, VideoGalleryImage> outputURLToIndexMap)
		{
			ArrayList<String> ret = new ArrayList<String>();

			PanelAnimation pa = mLink.getPanelAnimation();
			List<VideoGalleryImage> vg = pa.getPanelAnimationVideoGallery();
			int s = vg.size();

			outputURLToIndexMap.clear();

			for (int i = 0; i < s; ++i)
			{
				VideoGalleryImage nextVg = vg.get(i);
				String nextUrl = nextVg.getThumbURL();
				if (nextUrl == null)
					continue;

				ret.add(nextUrl);
				outputURLToIndexMap.put(nextUrl, nextVg);
			}
			
			return (ret);
		}

		@Override
		public void onNoSDCardListener()
		{
		}

		@Override
		public void onErrorDownloadListener(DownloadStreamInfo dsi)
		{
			// A failed thumbnail leaves that image with a null thumb but still counts as done, so
			// one failure does not stall the link.
			if (mThumbGroupId != -1 && mThumbGroupId == dsi.groupId)
			{
				@SuppressWarnings("unchecked")
				HashMap<String, VideoGalleryImage> trMap = (HashMap<String, VideoGalleryImage>) dsi.user;

				(trMap.get(dsi.url)).setThumb(null);
				trMap.remove(dsi.url);
				
				if (trMap.size() == 0)
				{
					mPD.removeListener(this);
					loadInlineVideoIfExists();
				}
			}
		}

		@Override
		public void onDownloadCompleteListener(DownloadStreamInfo dsi)
		{
			// The map size, not the number of events, decides completion; an event whose URL has
			// already been removed sets nothing but still triggers the check.
			if (mThumbGroupId != -1 && mThumbGroupId == dsi.groupId)
			{
				@SuppressWarnings("unchecked")
				HashMap<String, VideoGalleryImage> trMap = (HashMap<String, VideoGalleryImage>) dsi.user;
				VideoGalleryImage vgi = trMap.get(dsi.url);
				Bitmap thumb = BitmapHelper.loadFromFile(dsi.local, null);

				if (vgi != null)
				{
					vgi.setThumb(thumb);
					trMap.remove(dsi.url);
				}
				
				if (trMap.size() == 0)
				{
					mPD.removeListener(this);
					loadInlineVideoIfExists();					
				}
			}
		}
		
		/**
		 * Runs after all playlist thumbnails; the shared inline listener may then chain to the
		 * single-video lookup.
		 */
		private void loadInlineVideoIfExists()
		{
			PanelAnimation pa = mLink.getPanelAnimation();
			String iid = pa.getBrightCoveInlineVideoId();

			if (iid != null && !iid.trim().equals(""))
				mCat.findVideoByID(iid, mInlineVideoListener);
			else
				gotoNextLink();
		}
	}
	
	/**
	 * Handles the one thumbnail download for a single-video panel and puts the result on the first
	 * gallery image.
	 */
	private class SingleVideoThumbListener implements IOnDownloadCompleteListener
	{
		private HTMLLink mLink;
		private int mThumbGroupId;
		
		public SingleVideoThumbListener(HTMLLink link)
		{
			mThumbGroupId = -1;
			mLink = link;
		}

		public void setDownloadGroupId(int id)
		{
			mThumbGroupId = id;
		}
		
		@Override
		public void onNoSDCardListener()
		{
		}

		@Override
		public void onErrorDownloadListener(DownloadStreamInfo dsi)
		{
			if (mThumbGroupId != -1 && mThumbGroupId == dsi.groupId)
			{
				// Resetting the id to -1 makes any later event for this group ignored, so
				// gotoNextLink runs once.
				mThumbGroupId = -1;
				mPD.removeListener(this);
				gotoNextLink();
			}
		}

		@Override
		public void onDownloadCompleteListener(DownloadStreamInfo dsi)
		{
			if (mThumbGroupId != -1 && mThumbGroupId == dsi.groupId)
			{
				// Unregisters before loading the bitmap, so a later event cannot advance the chain
				// a second time.
				mThumbGroupId = -1;
				mPD.removeListener(this);

				PanelAnimation pa = mLink.getPanelAnimation();
				List<VideoGalleryImage> vg = pa.getPanelAnimationVideoGallery();
				Bitmap thumb = BitmapHelper.loadFromFile(dsi.local, null);

				(vg.get(0)).setThumb(thumb);
			
				gotoNextLink();
			}
		}
	}
}
