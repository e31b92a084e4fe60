/*
 * Turns a JSON server response describing a video into a map from delivery type to source
 * collection. getSourceCollection walks the "renditions" array and passes each entry to
 * parseRendition, which keeps only H264 video in MP4 containers and copies a fixed set of fields
 * into the properties of a Source. The accepted sources go into one MP4 collection, and an
 * "HLSURL" key adds an HLS collection with no sources. Both collections are built from the same
 * property map, whose deliveryType is overwritten before the HLS one is created.
 */
package com.galtero.downloader;

import com.brightcove.player.media.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SourceCollectionsCreator {

	/**
	 * Returns null unless the codec is H264 and the container is MP4, both compared
	 * case-insensitively; a missing or JSON-null codec or container field also gives null.
	 */
	private static Source parseRendition(JSONObject rendition) throws JSONException {
		Source src = null;
		Iterator<String> kit = rendition.keys();
		if (!rendition.has("videoCodec") || !rendition.has("videoContainer") 
				|| rendition.isNull("videoCodec") || rendition.isNull("videoContainer")
				|| !rendition.getString("videoCodec").equalsIgnoreCase("H264") 
				|| !rendition.getString("videoContainer").equalsIgnoreCase("MP4")) 
			return src;		// we don't handle any videos except for H264/MP4
		HashMap<String, Object> srcProps = new HashMap<String, Object>();
		// Every accepted rendition is tagged as MP4 delivery before any other field is read.
		srcProps.put("deliveryType", DeliveryType.MP4);
		// Keys not matched below are dropped, including videoCodec and videoContainer themselves,
		// and so is any key whose value is JSON null. Two keys are renamed: encodingRate is stored
		// as the int bitRate and videoDuration as the long duration. For example
		// {videoCodec:"h264", videoContainer:"mp4", encodingRate:1200000, url:"u"} yields
		// deliveryType MP4, bitRate 1200000 and url "u".
		while (kit.hasNext()) {
			String key = kit.next();
			if (key.equals("audioOnly") && !rendition.isNull("audioOnly"))
				srcProps.put(key, rendition.getString(key));  
			else if (key.equals("controllerType") && !rendition.isNull("controllerType"))
				srcProps.put(key, rendition.getString(key));   
			else if (key.equals("displayName") && !rendition.isNull("displayName"))
				srcProps.put(key, rendition.getString(key));  
			else if (key.equals("encodingRate") && !rendition.isNull("encodingRate"))
				srcProps.put("bitRate", rendition.getInt("encodingRate"));  
			else if (key.equals("frameHeight") && !rendition.isNull("frameHeight"))
				srcProps.put(key, rendition.getString(key));  
			else if (key.equals("frameWidth") && !rendition.isNull("frameWidth"))
				srcProps.put(key, rendition.getString(key));    
			else if (key.equals("id") && !rendition.isNull("id"))
				srcProps.put(key, rendition.getString(key));        
			else if (key.equals("referenceId") && !rendition.isNull("referenceId"))
				srcProps.put(key, rendition.getString(key));        
			else if (key.equals("remoteStreamName") && !rendition.isNull("remoteStreamName"))
				srcProps.put(key, rendition.getString(key));        
			else if (key.equals("remoteUrl") && !rendition.isNull("remoteUrl"))
				srcProps.put(key, rendition.getString(key));      
			else if (key.equals("size") && !rendition.isNull("size"))
				srcProps.put(key, rendition.getString(key));      
			else if (key.equals("uploadTimestampMillis") && !rendition.isNull("uploadTimestampMillis"))
				srcProps.put(key, rendition.getString(key));    
			else if (key.equals("url") && !rendition.isNull("url"))
				srcProps.put("url", rendition.getString("url"));    
			else if (key.equals("videoDuration") && !rendition.isNull("videoDuration"))
				srcProps.put("duration", rendition.getLong("videoDuration"));  					
		}
		src = new Source(srcProps); 
		return src;
	}
	
	/**
	 * Returns an empty map when the response has neither key. The HLS entry depends only on
	 * whether HLSURL is present; its value is never read here.
	 */
	public static Map<DeliveryType, SourceCollection> getSourceCollection(Video video, JSONObject serverResponse) throws JSONException {
		HashMap<DeliveryType, SourceCollection> ret = new HashMap<DeliveryType, SourceCollection>();
		HashMap<String, Object> colProps = new HashMap<String, Object>();
		Source source = null;
		HashSet<Source> sourceSet = null;
		if (serverResponse.has("renditions")) {
			JSONArray renditions = serverResponse.getJSONArray("renditions");
			int renditionCount = renditions.length();
			if (renditionCount > 0) {
				// Renditions that parseRendition rejects add nothing, so the MP4 collection can
				// hold fewer sources than the array has entries.
				for (int i=0; i<renditionCount; i++) {
					JSONObject rendition = renditions.getJSONObject(i);
					if (rendition != null)
						source = parseRendition(rendition);
					if (sourceSet == null)
						sourceSet = new HashSet<Source>();
					if (source != null)
						sourceSet.add(source);
				}
			}
			// The MP4 collection is added whenever the renditions key exists, even if no rendition
			// was accepted; for an empty array sourceSet is still null when passed to the
			// collection.
			colProps.put("deliveryType", DeliveryType.MP4);
			SourceCollection col = new SourceCollection(colProps, sourceSet);
			ret.put(DeliveryType.MP4, col);
		}
		if (serverResponse.has("HLSURL")) {
			// This put replaces the MP4 value in the shared colProps map before the HLS collection
			// is constructed.
			colProps.put("deliveryType", DeliveryType.HLS);
			SourceCollection hlscol = new SourceCollection(colProps);
			ret.put(DeliveryType.HLS, hlscol);
		}
		return ret;
	}

}
