/*
 * Stand-in for the Brightcove Android SDK class com.brightcove.player.media.Catalog (Media API client): only the
 * members the app calls. The Media API cannot be had here, so the lookups ask the content server stand-in
 * (SERVICE_URL, the Media API's read commands and JSON) on a background thread and answer their listener on the
 * main thread with the Video / Playlist built from the JSON.
 */
package com.brightcove.player.media;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.model.Playlist;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each lookup starts a new thread and builds its request URL from the command, the id and the read
 * token (an empty token when it is null). A server "error" field, an HTTP status of 400 or more,
 * or a body that is not JSON reaches the listener through onError as a message, instead of a Video
 * or Playlist.
 */
public class Catalog
{
	/** Media API read service of the content server stand-in. */
	public static final String SERVICE_URL = "http://localhost:8089/services/library";

	private final String mReadToken;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public Catalog(String readToken)
	{
		mReadToken = readToken;
	}

	public void findVideoByID(final String videoId, final VideoListener listener)
	{
		new Thread("Catalog") {
			public void run()
			{
				final Video video;
				final String error;
				Video v = null;
				String e = null;
				try
				{
					JSONObject json = request("find_video_by_id", "video_id", videoId);
					if (json.has("error"))
						e = json.optString("error");
					else
						v = toVideo(json);
				}
				catch (IOException | JSONException ex)
				{
					e = ex.toString();
				}
				video = v;
				error = e;
				mHandler.post(new Runnable() {
					public void run()
					{
						if (video != null)
							listener.onVideo(video);
						else
							listener.onError(error);
					}
				});
			}
		}.start();
	}

	public void findPlaylistByID(final String playlistId, final PlaylistListener listener)
	{
		new Thread("Catalog") {
			public void run()
			{
				final Playlist playlist;
				final String error;
				Playlist p = null;
				String e = null;
				try
				{
					JSONObject json = request("find_playlist_by_id", "playlist_id", playlistId);
					if (json.has("error"))
					{
						e = json.optString("error");
					}
					else
					{
						List<Video> videos = new ArrayList<Video>();
						JSONArray arr = json.optJSONArray("videos");
						for (int i = 0; arr != null && i < arr.length(); i++)
							videos.add(toVideo(arr.getJSONObject(i)));
						Map<String, Object> props = new HashMap<String, Object>();
						props.put("id", json.optString("id"));
						props.put("name", json.optString("name"));
						props.put("shortDescription", json.optString("shortDescription"));
						p = new Playlist(props, videos);
					}
				}
				catch (IOException | JSONException ex)
				{
					e = ex.toString();
				}
				playlist = p;
				error = e;
				mHandler.post(new Runnable() {
					public void run()
					{
						if (playlist != null)
							listener.onPlaylist(playlist);
						else
							listener.onError(error);
					}
				});
			}
		}.start();
	}

	private JSONObject request(String command, String idName, String id) throws IOException, JSONException
	{
		String url = SERVICE_URL + "?command=" + command + "&" + idName + "=" + URLEncoder.encode(id, "UTF-8")
				+ "&token=" + URLEncoder.encode(mReadToken == null ? "" : mReadToken, "UTF-8") + "&media_delivery=http";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while (in != null && (n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			if (status >= 400)
				throw new IOException("HTTP " + status + " for " + url);
			return new JSONObject(out.toString("UTF-8"));
		}
		finally
		{
			conn.disconnect();
		}
	}

	/** Media API video JSON: id, name, shortDescription, videoStillURL, thumbnailURL, renditions[url, frameWidth, frameHeight, size]. */
	private static Video toVideo(JSONObject json) throws JSONException
	{
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("id", json.optString("id"));
		props.put("name", json.optString("name"));
		props.put("shortDescription", json.optString("shortDescription"));
		if (json.has("videoStillURL"))
			props.put("stillImageUri", URI.create(json.getString("videoStillURL")));
		if (json.has("thumbnailURL"))
			props.put("thumbnailUri", URI.create(json.getString("thumbnailURL")));

		Set<Source> sources = new HashSet<Source>();
		JSONArray renditions = json.optJSONArray("renditions");
		for (int i = 0; renditions != null && i < renditions.length(); i++)
		{
			JSONObject r = renditions.getJSONObject(i);
			Map<String, Object> srcProps = new HashMap<String, Object>();
			srcProps.put("url", r.getString("url"));
			srcProps.put("width", r.optInt("frameWidth"));
			srcProps.put("height", r.optInt("frameHeight"));
			srcProps.put("size", r.optLong("size"));
			sources.add(new Source(srcProps));
		}
		// Every rendition becomes one Source in a single MP4 collection, so a Video built here
		// never carries an HLS collection.
		Map<DeliveryType, SourceCollection> collections = new HashMap<DeliveryType, SourceCollection>();
		collections.put(DeliveryType.MP4, new SourceCollection(new HashMap<String, Object>(), sources));
		return new Video(props, collections);
	}
}
