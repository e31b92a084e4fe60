/*
 * Shows one interstitial page full screen: the page arrives as a parcelable extra, and its large
 * image is fetched through the application's shared ParallelDownloader. Download callbacks are
 * matched against the stored group id. On success they set the image, build one clickable
 * LinkActivator per page link, mark the page as shown and report it to statistics. Leaving through
 * the continue button or back returns RESULT_OK with the page index only once the image has been
 * shown; otherwise the result stays RESULT_CANCELED. onDestroy drops a pending download, detaches
 * the listener and can mark the issue's cover interstitial as shown.
 */
package com.galtero;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.PageViewLayout;
import com.galtero.ui.mediadeck.MediaDeck;

import java.util.List;

/**
 * Activity for showing interstitial pages.
 */
public class InterstitialActivity extends ManagedActivity implements IMediaDeckContainer, IOnDownloadCompleteListener
{
    // set once the interstitial image has been loaded and shown
    private boolean                interstitialView;

    /**
     * Intent extra keys: the page parcelable is required, the page index is echoed back in the
     * RESULT_OK intent, the issue id defaults to 0, and the boolean flag defaults to false.
     */
    public static final String EXTRAS_KEY_ISSUEID 	= "InterstitialActivity_key_Issue_Id";
    public static final String EXTRAS_KEY_PAGE 		= "InterstitialActivity_key_Interstitial";
    public static final String EXTRAS_KEY_PAGEINDEX = "InterstitialActivity_key_pageIndex";
    public static final String EXTRAS_KEY_SETCOVERINTERSTITIALFLAG  = "InterstitialActivity_key_setCoverInterstitialFlagOnExit";
    
    private Button 		    continueButton;
    private Page 		    interstitial;
    private PageViewLayout  interstitialLayout;
    private MediaDeck       deck;
    private int orientation;
    private int pageIndex;
    private boolean setCoverInterstitialFlagOnExit;
    private int issueId;
    /**
     * Shared downloader; this activity registers as its listener in onCreate and unregisters once
     * its own image finishes, and again in onDestroy.
     */
    private ParallelDownloader pd;

    private final String    LOG_TAG = "InterstitialActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.interstitial);

        // Canceled is the default, so leaving before the image is shown, finishing on a download
        // error or missing page, reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);

        DisplayHelper.getInstance().init(this);
        DisplayMetrics dm = DisplayHelper.getInstance().getDisplayMetrics();
        // Orientation comes from the display size rather than the configuration; a square display
        // counts as portrait.
        orientation = dm.widthPixels > dm.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        initDeck();
        // The listener is registered before the download is requested below, so the completion
        // callback has a receiver as soon as the group exists.
        pd = GalteRoApplication.getParallelDownloaderInstance();
        pd.addListener(this);
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, so a missing index reads as page 0.
        pageIndex = extras.getInt(EXTRAS_KEY_PAGEINDEX);
        setCoverInterstitialFlagOnExit = extras.containsKey(EXTRAS_KEY_SETCOVERINTERSTITIALFLAG) ? extras.getBoolean(EXTRAS_KEY_SETCOVERINTERSTITIALFLAG) : false;
        issueId = extras.containsKey(EXTRAS_KEY_ISSUEID) ? extras.getInt(EXTRAS_KEY_ISSUEID) : 0;

        if( extras.containsKey(EXTRAS_KEY_PAGE) )
        {
            interstitial 		= (Page)extras.getParcelable(EXTRAS_KEY_PAGE);
            continueButton      = (Button)findViewById(R.id.interstitialCloseButton);
            continueButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same result logic as onBackPressed: the page index goes back only once the
                    // image has been displayed.
                    if( interstitialView )
                    {
                        Intent  result = new Intent();
                        result.putExtra(EXTRAS_KEY_PAGEINDEX, pageIndex);
                        setResult(RESULT_OK, result);
                    }
                    finish(); // frees current interstitial page activity and returns to the caller
                }
            });

            interstitialLayout  = (PageViewLayout)findViewById(R.id.interstitialLayout);
            // The returned group id is what the download callbacks and onDestroy compare against
            // to recognise this activity's image.
            imageLoadGroup = pd.download(interstitial.getLargeUrl(), true, issueId);

        } else {
            finish(); // frees current interstitial page activity and returns to the caller
        }

    }

    @Override
    protected void onDestroy()
    {
        WebAction.resetOpenInBrowserDialog();
        // A group id other than -1 means the image is still pending, so it is removed from the
        // downloader before the activity goes away.
        if (imageLoadGroup != -1)
        {
            pd.removeGroup(imageLoadGroup);
            imageLoadGroup=-1;
        }
        pd.removeListener(this);
        // Runs on every destroy when requested, whether or not the image was ever shown.
        if (setCoverInterstitialFlagOnExit)
            FullIssueDownloadProcessor.getInstance().setCoverInterstitialShownFlag(issueId);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        if( interstitialView )
        {
            Intent  result = new Intent();
            result.putExtra(EXTRAS_KEY_PAGEINDEX, pageIndex);
            setResult(RESULT_OK, result);
        }
        super.onBackPressed();
    }

    @Override
    public MediaDeck getDeck() 
    {
        return deck;
    }

    @Override
    public void showMediaDeck() 
    {
        // Reuses the deck's current params, so alignment rules set in initDeck stay in place; e.g.
        // a 1280x800 landscape display gives a 640 px wide, full-height deck.
        RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) deck.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            params.width = DisplayHelper.getInstance().getDisplayWidth()/2;
            params.height = RelativeLayout.LayoutParams.FILL_PARENT;
        } else
        {
            params.width = RelativeLayout.LayoutParams.FILL_PARENT;
            params.height = DisplayHelper.getInstance().getDisplayHeight()/2;
        }

        deck.setLayoutParams(params);
        deck.setVisibility(View.VISIBLE);
    }


    @Override
    public void showMediaDeck(float screenSize)
    {
        RelativeLayout.LayoutParams params;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Fresh params sized by the given fraction, truncated by the int cast: 0.3 on a 1280
            // px wide landscape display gives 384 px aligned right; in portrait the deck is
            // aligned to the bottom instead.
            params = new RelativeLayout.LayoutParams( (int)(DisplayHelper.getInstance().getDisplayWidth()*screenSize), RelativeLayout.LayoutParams.FILL_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else
        {
            params =  new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, (int)(DisplayHelper.getInstance().getDisplayHeight()*screenSize));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        deck.setLayoutParams(params);
        deck.setVisibility(View.VISIBLE);
    }


    /**
     * Sizes the deck to half the display along the long side, right-aligned in landscape and
     * bottom-aligned in portrait, before it is shown.
     */
    private void initDeck()
    {
        deck = (MediaDeck)findViewById(R.id.interstitialdeck);
        RelativeLayout.LayoutParams params;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            params = new RelativeLayout.LayoutParams( (int)(DisplayHelper.getInstance().getDisplayWidth()/2), RelativeLayout.LayoutParams.FILL_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else
        {
            params =  new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, (int)(DisplayHelper.getInstance().getDisplayHeight()/2));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        deck.setLayoutParams(params);

        deck.setBrotherView(findViewById(R.id.interstitialInnerLayout));
    }

    /**
     * -1 means no download of this activity is pending; any other value is the downloader group
     * for the interstitial image.
     */
    private int     imageLoadGroup = -1;

    @Override
    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi)
    {

        // The downloader is shared, so callbacks for other groups are ignored.
        if(imageLoadGroup == dsi.groupId)
        {
            imageLoadGroup = -1;
            // Only one image is awaited, so the listener is removed as soon as it arrives.
            pd.removeListener(this);
            Bitmap intImage = BitmapHelper.loadFromFile(dsi.local, null);
            interstitialLayout.getImageLayer().setSrc(intImage);

            List<Link>  intLinks = interstitial.getLinksAsList();
            if( intLinks!=null && intLinks.size()>0 )
            {
                LinksLayerViewgroup linkView= interstitialLayout.getLinksLayer();
                try{
                    // A NullPointerException here is only logged; the links below are still added.
                    linkView.setBounds( interstitial.getLargeViewWidth(), interstitial.getLargeViewHeight() );
                }
                catch(NullPointerException e){
                    Log.e(LOG_TAG, " interstitial can't be shown");
                }

                for(int i=0; i<intLinks.size(); i++)
                {
                    Link    link = intLinks.get(i);
                    // A rectangle whose right and bottom are both zero (only exact 0 is below
                    // Float.MIN_VALUE in magnitude) is widened to the large view size, e.g.
                    // (10,20,0,0) on a 1024x768 view becomes (10,20,1024,768).
                    RectF linkRect = new RectF( link.getX1(), link.getY1(), link.getX2(), link.getY2() );

                    // Process case X2, Y2 = 0
                    if( Math.abs(linkRect.right)< Float.MIN_VALUE && Math.abs(linkRect.bottom)<Float.MIN_VALUE ) {
                        linkRect.right 	= interstitial.getLargeViewWidth();
                        linkRect.bottom = interstitial.getLargeViewHeight();
                    }

                    Action action;
                    // Type 4 links are treated as PageLink and get an explicit GotoPageAction
                    // carrying their page number; all other types use the link's default action.
                    if(link.getType() == 4) // go-to-page link
                    {
                        GotoPageAction  gpAction = new GotoPageAction(this, link);
                        int         pageNo = ((PageLink)link).getPageNumber();
                        gpAction.setPageNumber(pageNo);
                        action = gpAction;
                    }
                    else
                        action = link.getDefaultAction(this);

                    LinkActivator   linkActivator = new LinkActivator(action, link, linkRect);
                    linkView.addLink(linkActivator);
                }
            }

            interstitialLayout.invalidate();
            // From here on, the continue button and back both return RESULT_OK with the page
            // index.
            interstitialView = true; // if loaded set up necessary flag
            StatsCollector.getInstance().reportInterstitial(interstitial);
        }

    }
    
    @Override
    public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi)
    {
        // A failed image download closes the activity with the default RESULT_CANCELED.
        if(imageLoadGroup == dsi.groupId)
        {
            imageLoadGroup = -1;
            finish();
        }
    }
    
    /**
     * Has no effect when no SD card is available; the activity just keeps waiting.
     */
    @Override
    public void onNoSDCardListener()
    {

    }
}
