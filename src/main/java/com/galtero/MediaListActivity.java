/*
 * Lists the audio and video items of one issue, fetched asynchronously by a MediaLinksDownloader
 * started in onCreate. The received descriptions are filtered by the only-audio and only-video
 * extras and shown through a MediaAdapter; an empty or failed result replaces the list with an
 * error text. Tapping an item opens it in an external player through ACTION_VIEW, preferring a
 * cached local file, and reports a play event. The player's return reports a paused event through
 * onActivityResult. Taps with little movement re-show the page navigator.
 */
package com.galtero;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.FileCache;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.MediaData;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.MediaAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaListActivity extends ManagedActivity implements MediaLinksDownloader.IOnMediaDataLoadFinishListener
{
    private static final boolean DEBUG = false;
    protected static final String TAG = "MediaListActivity";

    public static final String  EXTRAS_ONLYAUDIO                = "MediaListActivity_viewonlyaudio_key";
    public static final String  EXTRAS_ONLYVIDEO                = "MediaListActivity_viewonlyvideo_key";
    public static final String  EXTRAS_ISSUEID                  = "MediaListActivity_issueid_key";
    
    /**
     * Request codes tell onActivityResult whether to report an audio or a video pause.
     */
    public static final int REQUESTCODE_PLAY_VIDEO = 411;
    public static final int REQUESTCODE_PLAY_AUDIO = 412;

    private MediaLinksDownloader mediaLoader;
    private ListView 		    mediaListView;
    private TextView            errorView;
    private boolean             selectOnlyVideo;
    private boolean             selectOnlyAudio;
    private PageNavigator       pageNavigator;
    private int 			    issueId;
    /**
     * Number of ACTION_MOVE events since the last ACTION_DOWN, used to tell taps from drags.
     */
    private int                 motionCounter;
    /**
     * Link built on each item click only to supply page and id for the play and pause statistics;
     * null until the first click.
     */
    private Link                forReporting;

    private String              mInternalAppErrorString;
    private String              mGettingMediaListFailed;
    private String              mNoAudioVideoDataIssue;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media_list);

        mediaListView = (ListView)findViewById(R.id.media_list);
        errorView     = (TextView)findViewById(R.id.mediaListErrorView);

        Resources   rc = getResources();
        mInternalAppErrorString = rc.getString(R.string.internalApplicationError);
        mGettingMediaListFailed = rc.getString(R.string.gettingMediaListFailed);
        mNoAudioVideoDataIssue  = rc.getString(R.string.noAudioVideoDataIssue);

        DisplayHelper dh = DisplayHelper.getInstance();
        int currentOrientation = dh.getDisplayHeight() > dh.getDisplayWidth() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // Animation is on when the autohide value for the current orientation exceeds 100; a
        // square display counts as landscape here.
        boolean andAnimated = (currentOrientation == Configuration.ORIENTATION_PORTRAIT &&
                getResources().getInteger(R.integer.portrait_menu_autohide) > 100) ||
                (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && 
                getResources().getInteger(R.integer.landscape_menu_autohide) > 100);
        pageNavigator = (PageNavigator)findViewById(R.id.medialist_buttons);
        pageNavigator.setAnimated(currentOrientation, andAnimated);

        Bundle extras = getIntent().getExtras();

        // The issue id and at least one of the two filter keys must be present; otherwise no
        // loading starts and the internal error text is shown.
        if( extras.containsKey(EXTRAS_ISSUEID) &&
                (extras.containsKey(EXTRAS_ONLYAUDIO) || extras.containsKey(EXTRAS_ONLYVIDEO)) ) {

            issueId         = extras.getInt(EXTRAS_ISSUEID);
            // A missing filter key reads as false through Bundle.getBoolean.
            selectOnlyVideo = extras.getBoolean(EXTRAS_ONLYVIDEO);
            selectOnlyAudio = extras.getBoolean(EXTRAS_ONLYAUDIO);
            mediaLoader = new MediaLinksDownloader(issueId);
            mediaLoader.addListener(this);
            mediaLoader.start();
        }
        else showError(mInternalAppErrorString);

    }

    public int getIssueId() { return issueId; }

    @Override
    protected void onDestroy()
    {
        if(mediaLoader != null){
            // shutdown follows listener removal, so the loader no longer reports to this activity
            // while it stops.
            mediaLoader.removeListener(this); // break circular reference to allow GC collect it
            mediaLoader.shutdown();
            mediaLoader = null;
        }

        // The adapter is detached from the list before the view references are cleared.
        mediaListView.setAdapter(null);
        mediaListView = null;
        errorView = null;

        super.onDestroy();
    }

    public PageNavigator getPageNavigator()    {
        return pageNavigator;
    }

    public void finish()
    {
        super.finish();
    }

    /**
     * Hides the list and shows the message in its place.
     */
    private void showError(String msg)
    {
        mediaListView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(msg);
    }

    @Override
    public void onMediaListReceiveFail()
    {
        showError(mGettingMediaListFailed);
    }

    @Override
    public void onMediaListReceived(List<MediaLinksDownloader.MediaDescription> media)
    {            
        // An empty list shows the no-audio-video message rather than an empty list.
        if( media.size()==0 )  {
            showError(mNoAudioVideoDataIssue);
        }
        else
        {
            Iterator<MediaLinksDownloader.MediaDescription>  it = media.iterator();
            List<MediaData>     mediaDates = new ArrayList<MediaData>();

            while( it.hasNext() )
            {
                MediaLinksDownloader.MediaDescription src = it.next();
                // With both flags false every item passes; with only one set, only that kind
                // passes; with both set, audio and video items both pass.
                if( ( selectOnlyVideo && src.isVideo())  ||
                        (src.isAudio() && selectOnlyAudio) ||
                        ( !selectOnlyVideo && !selectOnlyAudio ) )
                {
                    // Video entries use their MP4 URL, all others their plain URL.
                    MediaData   dst = new MediaData( src.getName(), src.getSequentialPage(),
                            (src.isVideo()? src.getMp4Url() : src.getUrl()),
                            src.isVideo() );
                    mediaDates.add(dst);
                }
            }

            mediaListView.setAdapter(new MediaAdapter(this, mediaDates,  new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The clicked row carries its MediaData as the view tag.
                    MediaData mediaData = (MediaData)v.getTag();
                    String webUrl = mediaData.getUrl();
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    FileCache   pCache = GalteRoApplication.getInstance().getFileCacheInstance();
                    final FileCache.CachedFileInfo cfi = pCache.checkFile(webUrl);
                    if( cfi==null){
                        Uri localUri = Uri.parse(webUrl);
                        intent.setDataAndType( localUri, mediaData.isMovie()? "video/*" : "audio/*" );
                    } else {
                        Uri localUri = Uri.parse("file://" + cfi.getFileName());
                        intent.setDataAndType( localUri, mediaData.isMovie()? "video/*" : "audio/*" );
                    }

                    startActivityForResult(intent, mediaData.isMovie()? REQUESTCODE_PLAY_VIDEO : REQUESTCODE_PLAY_AUDIO);

                    // Page id -1 marks these statistics as coming from the media list rather than
                    // from a page; the URL is set before the ids are read for reporting.
                    if (mediaData.isMovie())
                        forReporting = new VideoMP4Link(issueId, -1);
                    else
                        forReporting = new AudioLink(issueId, -1);
                    forReporting.setUrl(webUrl);
                    if (mediaData.isMovie())
                        StatsCollector.getInstance().reportVideoPlay(forReporting.getPageId(), forReporting.getId());
                    else
                        StatsCollector.getInstance().reportAudioPlay(forReporting.getPageId(), forReporting.getId());
                }
            }));
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Nothing is reported when no item was launched from this list.
        if (forReporting == null)
            return;

        // Audio reports an audio pause; video reports a video pause, then reaches the default
        // case, which does nothing.
        switch(requestCode)
        {
            case REQUESTCODE_PLAY_AUDIO : StatsCollector.getInstance().reportAudioPaused(forReporting.getPageId(), forReporting.getId());
                break;
            case REQUESTCODE_PLAY_VIDEO : StatsCollector.getInstance().reportVideoPaused(forReporting.getPageId(), forReporting.getId());
            default: // do nothing then
        }

    }

    @Override

    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The event reaches child views first; the counting below only observes it.
        boolean ret = super.dispatchTouchEvent(ev);

        if (ev.getAction()==MotionEvent.ACTION_DOWN)
            motionCounter = 0;
        if (ev.getAction()==MotionEvent.ACTION_MOVE)
            motionCounter++;
        // A release after fewer than 5 moves counts as a tap and shows the navigator, e.g. 3 moves
        // shows it, 7 moves does not.
        if (ev.getAction()==MotionEvent.ACTION_UP)
            if (motionCounter<5) pageNavigator.setVisibility(View.VISIBLE);
        return ret;
    }
}
