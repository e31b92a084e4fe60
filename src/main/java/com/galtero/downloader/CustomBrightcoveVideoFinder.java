/*
 * Looks up one video by id with a JSON request to the Brightcove service through the
 * ParallelDownloader, and hands a Video or null to a single listener. start registers for download
 * events and queues the request. A download error reports null directly, while a completed
 * download is checked on a background thread that posts any null result to the main looper.
 * shutdown unregisters the finder, drops a pending main-thread callback and removes queued groups.
 */
package com.galtero.downloader;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.GalneRen.GalneRen.R;
import com.brightcove.player.model.Video;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class CustomBrightcoveVideoFinder implements IOnDownloadToMemoryCompleteListener, IOnDownloadCompleteListener {
    public interface CustomBrightcoveVideoListener {
        public void onVideo(Video video);
    }
	
	/**
	 * Checks on its own thread that the response text parses as JSON; on JSONException it clears
	 * mResult and posts the callback to the main thread.
	 */
	private class VideoResponseParser extends Thread {
	    private String mJSON;
	    
	    public VideoResponseParser(String jsonStr) {
	        mJSON = jsonStr;
	    }
	    
	    public void run() {
	        try {
				new JSONObject( mJSON );
	        } catch (JSONException e) {
	            mResult = null;
	            mCallbackHandler.post(mCallbackRunnable);
	        }
	    }
	}

    private String mVideoId;
    private CustomBrightcoveVideoListener mCallback;
    private Handler mCallbackHandler;
    private Video mResult;
    private int mJSONGroup;
    private int mThumbGroup;
    private ParallelDownloader mPD;
    private Thread mJSONParser;
    /**
     * Runs on the main thread and clears mCallback after use, so the listener hears at most once.
     */
    private Runnable mCallbackRunnable = new Runnable() {
        public void run() {
            if (mCallback != null) {
                mCallback.onVideo(mResult);
                mCallback = null;
            }
        }
    };

    public CustomBrightcoveVideoFinder(String videoId, CustomBrightcoveVideoListener listener) {
        mVideoId = videoId;
        mCallback = listener;
        mCallbackHandler = new Handler(Looper.getMainLooper());
        mPD = GalteRoApplication.getParallelDownloaderInstance();
        // -1 means no group is queued; shutdown only removes positive group ids.
        mThumbGroup = -1;
        mJSONGroup = -1;
    }

    /**
     * Both listeners are registered before the request is queued, so the result reaches this
     * finder.
     */
    public void start() {
        mPD.addListener(this);
        mPD.addMemoryDownloadListener(this);
        StringBuilder urlb = new StringBuilder();
        Resources rc = GalteRoApplication.getInstance().getResources();
        String token = rc.getString(R.string.BrightCoveVideoCloudToken);
        String url = rc.getString(R.string.BRIGHTCOVE_URL);
        String tokenEsc;
        String idEsc;
        try {
           // The token and video id are URL-encoded as UTF-8 so reserved characters survive in the
           // query string.
           tokenEsc = URLEncoder.encode( token, "UTF-8" );
           idEsc = URLEncoder.encode( mVideoId, "UTF-8" );
        } catch( UnsupportedEncodingException e ) {
            // Java requires every runtime to support UTF-8, so this branch is not reached in
            // practice.
            throw new IllegalStateException( "UTF-8 encoding not supported? Cool story, bro!" );
        }
        urlb.append( url );
        urlb.append( "?command=find_video_by_id&token=" );
        urlb.append( tokenEsc );
        urlb.append( "&video_id=" );
        urlb.append( idEsc );
        // This field list sets which video properties the JSON response contains.
        urlb.append( "&video_fields=id,name,shortDescription,longDescription,videoStillURL,thumbnailURL,length,FLVURL,HLSURL,renditions,videoFullLength" );
        urlb.append( "&media_delivery=http" );
        mJSONGroup = mPD.downloadToMemory(urlb.toString(), null);
    }

    public void shutdown() {
        // Drops a callback that was posted but has not run yet, so the listener is not called
        // after shutdown.
        mCallbackHandler.removeCallbacks(mCallbackRunnable);
        mCallbackHandler = null;
        mPD.removeListener(this);
        mPD.removeMemoryDownloadListener(this);
        if (mJSONGroup > 0) {
            mPD.removeGroup(mJSONGroup);
            mJSONGroup = -1;
        }
        if (mThumbGroup > 0) {
            mPD.removeGroup(mThumbGroup);
            mThumbGroup = -1;
        }
    }

    public void onNoSDCardListener() {
    }

    public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
        //not used
    }

    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
        //not used
    }

    public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        // Acts only on its own pending group; the listener gets null on whichever thread the
        // downloader uses for this callback.
        if (mJSONGroup != -1 && mJSONGroup == dmi.groupId) {
            mJSONGroup = -1;
            mPD.removeMemoryDownloadListener(this);
            mPD.removeListener(this);
            mPD.removeMemoryDownloadListener(this);
            if (mCallback != null) {
                mCallback.onVideo(null);
                mCallback = null;
            }
        }
    }

    public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        if (mJSONGroup != -1 && mJSONGroup == dmi.groupId) {
            mJSONGroup = -1;
            mPD.removeMemoryDownloadListener(this);
            // Decodes the body with the platform default charset and hands it to the parser thread
            // so the downloader callback returns quickly.
            String jsonResponse = new String( dmi.data );
            mJSONParser = new VideoResponseParser( jsonResponse );
            mJSONParser.start();
        }
    }
}
