/*
 * Overlays one linked page region with up to five interactive elements taken from the link's
 * PanelAnimation: an inline video with its own controls, a button bar that opens a paged
 * screenshot gallery or a paged video playlist gallery, a clickable image-mapped scrolling table
 * of contents, and a swipeable image pager. setLink must run first, because it decides which
 * layouts are visible and wires the buttons. onMeasure then places each element by scaling the
 * animation's link-space rectangles to the measured view size. Opening a gallery hides the inline
 * video and the other overlays and posts a request to disable other links, and closing the gallery
 * restores them. Player events are subscribed through each video view's event emitter, and the
 * returned tokens are kept in maps so they can be unsubscribed on close or detach.
 */
package com.galtero.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventLogger;
import com.brightcove.player.model.Playlist;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveVideoView;
import com.galtero.PageActivity;
import com.galtero.structure.PanelAnimation;
import com.galtero.structure.links.HTMLLink;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * View for combined image gallery, video gallery and inline playback.
 */
public class BrightCoveInlineVideoView extends FrameLayout {
   
    /**
     * Number of thumbnails per page in the screenshot strip. The five thumb views wired below and
     * all the screenshot page arithmetic depend on it, so changing it also needs matching views in
     * the layout.
     */
    private static final int THUMBGALLERYSIZE = 5;
    /**
     * Number of thumbnails per page in the video strip, matching the four video thumb views wired
     * in setupVideoGalleryViews.
     */
    private static final int VIDEOGALLERYSIZE = 4;
   
   private static final String TAG = "BrightCoveInlineVideoView"; 
   
   private RelativeLayout mButtonLayout; 
   private View           mScreenshotBtn; 
   private View           mGalleryBtn; 
   private RelativeLayout mScreenshotLayout; 
   /**
    * Indexed by slot on the current page. Each slot's tag holds the absolute screenshot index, or
    * null while the slot is empty.
    */
   private ImageView[] mThumButtons = new ImageView[THUMBGALLERYSIZE]; 
   private TextView    mThumbCommentView; 
   private TextView    mSlideNumberAndTotalView; 
   private ImageButton mLeftButton; 
   private ImageButton mRightButton; 
   private ImageButton mThumbGalleryLeftButton; 
   private ImageButton mThumbGalleryRightButton; 
   private ImageButton mScreenshotGalleryCloseButton; 
   private ImageView mScreenshotView;
   
   private RelativeLayout  mVideoLayout; 
   private LinearLayout    mVideoThumbLayout; 
   private TextView        mVideoCommentView; 
   private ImageButton     mVideoThumbLeftButton; 
   private ImageButton     mVideoThumbRightButton; 
   /**
    * Uses the same slot scheme as the screenshot thumbs: the tag holds the absolute index into the
    * video gallery list.
    */
   private ImageView[]     mVideoThumbs; 
   /**
    * Control for the gallery player. Its play and pause listeners are attached in
    * prepareVideoGallery rather than at setup.
    */
   private BrightCovePlayerControl mGalleryPlayerControl; 
   
   private BrightcoveVideoView mGalleryVideoView; 
   private ImageButton mVideoCloseButton;
   private RelativeLayout mInlineVideoLayout;
   private RelativeLayout mInlineVideoComboLayout;
   private BrightCovePlayerControl mInlinePlayerControl;
   private BrightcoveVideoView mInlineVideo;
   private TextView    mVideoErrorView; 
   private TextView    mInlineErrorView; 
   
   private RelativeLayout mImpulseScrollTOCLayout;
   private RelativeLayout mSwipeGalleryLayout;
   
   /**
    * A page count is the ceiling of item count over page size. For example, 12 screenshots in
    * pages of 5 give (12+4)/5 = 3 pages.
    */
   private int mGalleryNumPages; 
   private int mVidGalleryNumPages; 
   private int mPageIndex; 
   private int mScreenshotIndex; 
   /**
    * Filled slots on the last page, kept in 1..page size. 12 screenshots leave 2 on the last page,
    * while 10 leave 0, which becomes a full page of 5.
    */
   private int mThumbOnLastpage; 
   /**
    * mVidPageIndex is the page shown in the video strip. mVidIndex is the absolute index of the
    * selected video, which may sit on a different page while the user browses.
    */
   private int mVidPageIndex; 
   private int mVidIndex; 
   private int mVidOnLastpage; 
   /**
    * Only interrupted and cleared in onDetachedFromWindow.
    */
   private Thread mWThread;
   
   private View mainLayout;
   
   private HTMLLink mLink;
   private EventLogger mInlinEventLogger;
   
   private ImageViewWithCanvasOffset mSwipeGalleryHint;
   private FrameLayout mSwipeGalleryHintLayout;
   private PanelAnimationSwipeGalleryIndicator mSwipeGalleryIndicator;
   private LinearLayout mSwipeGalleryIndicatorContainer;
   private ViewPager mSwipeGalleryPager;
   
   private ScrollView mImpulseScrollTOCScrollview;
   private ImageView mImpulseScrollTOCBitmapview;
   
   /**
    * These are fractions of the swipe gallery rectangle's height. onMeasure uses them to place the
    * hint tab and the page indicator strip.
    */
   private static final float HINT_HEIGHT = 0.13970588f;
   private static final float HINT_Y_COORDINATE = 0.15441176f;
   private static final float INDICATOR_HEIGHT = 0.075f;
   
   /**
    * Guards onLayout so the inline video listeners are registered once per attachment.
    * onDetachedFromWindow resets it so a later attach registers again.
    */
   private boolean mIsEventListenerRegistered;
   /**
    * Maps an event name to the int token returned by EventEmitter.on. The token is needed later to
    * call off for exactly those registrations.
    */
   private HashMap<String, Integer> mInlineVideoEventTokens;
   private HashMap<String, Integer> mVideoGalleryEventTokens;
   
   
   /**
    * Every constructor funnels into init, so the inflated layout and all widget references exist
    * whichever way the view is created.
    */
   public BrightCoveInlineVideoView( Context ctx ) {
      super( ctx );
      this.init( ctx );
   }
   
   public BrightCoveInlineVideoView( Context ctx, AttributeSet attrs ) {
      super( ctx, attrs );
      this.init( ctx );
   }

   public BrightCoveInlineVideoView( Context ctx, AttributeSet attrs, int defStyle ) {
      super( ctx, attrs, defStyle );
      this.init( ctx );
   }
   
   private void init( Context ctx ) {
       setupViews( ctx );
   }
   
   private void setupViews( Context ctx ) {
      // Inflated without a parent and added to this FrameLayout at the end of setupViews. All
      // later findViewById lookups search this tree.
      mainLayout = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.panelanimation, null);
      mButtonLayout = (RelativeLayout) mainLayout.findViewById( R.id.BrightCoveClickAreaLayout ); 
      mScreenshotBtn = mButtonLayout.findViewById( R.id.screenshotGalleryButton ); 
      mGalleryBtn = mButtonLayout.findViewById( R.id.movieGalleryButton ); 
      mScreenshotLayout = (RelativeLayout) mainLayout.findViewById( R.id.BrightCoveImageGalleryLayout );
      this.setupScreenshotGalleryViews( mScreenshotLayout );
      
      mVideoLayout = (RelativeLayout) mainLayout.findViewById( R.id.BrightCoveVideoGalleryLayout );
      this.setupVideoGalleryViews( mVideoLayout, ctx );

      mInlineVideoLayout = (RelativeLayout) mainLayout.findViewById( R.id.BrightCoveInlineVideoLayout );
      mInlineVideoComboLayout = (RelativeLayout) mInlineVideoLayout.findViewById( R.id.BrightCoveInlineVideoComboLayout );
      mInlineErrorView = (TextView) mInlineVideoLayout.findViewById( R.id.inlinevideo_errorview );
      // The combo layout holds the inline player and its controls. setLink decides whether the
      // surrounding inline layout is shown at all.
      mInlineVideoComboLayout.setVisibility( View.VISIBLE );
      
      mInlineVideo = (BrightcoveVideoView) mInlineVideoLayout.findViewById( R.id.BrightCoveInlineVideoView );
      // The control is built from a view stub inside the inline layout. Its play and pause buttons
      // drive mInlineVideo directly, and its elapsed time view is kept hidden.
      mInlinePlayerControl = new BrightCovePlayerControl( ctx, mInlineVideoLayout, R.id.BrightCoveInlineVideoControlStub );
      mInlinePlayerControl.getPlayButton().setOnClickListener( mInlinePlayListener );
      mInlinePlayerControl.getPauseButton().setOnClickListener( mInlinePauseListener );
      mInlinePlayerControl.getElapsedTimeView().setVisibility( View.INVISIBLE );
      // ACTION_MASK strips the pointer index bits, so the first finger down on the video starts
      // the control animation. Returning false leaves the touch for the video view itself.
      mInlineVideo.setOnTouchListener( new OnTouchListener() {
         public boolean onTouch(View v, MotionEvent event) {
            int evAction = event.getAction() & MotionEvent.ACTION_MASK;
            if (evAction == MotionEvent.ACTION_DOWN) {
               mInlinePlayerControl.startAnimationIfRequired();
            }
            return false;
         }
      } );
      
      this.mImpulseScrollTOCLayout = (RelativeLayout) mainLayout.findViewById( R.id.PanelAnimationImpulseScrollTOCLayout );
      this.setupImpulseScrollTOC( this.mImpulseScrollTOCLayout );
      
      this.mSwipeGalleryLayout = (RelativeLayout) mainLayout.findViewById( R.id.PanelAnimationSwipeGalleryLayout );
      this.setupSwipeGallery( this.mSwipeGalleryLayout );
     
      // The inline error view starts hidden, and setLink hides it again whenever an inline video
      // is loaded.
      this.mInlineErrorView.setVisibility( View.INVISIBLE );
      addView( mainLayout );
   }
   
   /**
    * The big-view arrows step one image with wrap-around, the small arrows page the thumb strip,
    * and each thumb selects the image in its tag.
    */
   private void setupScreenshotGalleryViews( ViewGroup screenshotGalleryLayout ) {
      mSlideNumberAndTotalView = (TextView)screenshotGalleryLayout.findViewById( R.id.slideNumberAndTotal ); 
      mLeftButton = (ImageButton)screenshotGalleryLayout.findViewById( R.id.leftButtonBig ); 
      mLeftButton.setOnClickListener( mBigScreenshotLeftButtonListener ); 
      mRightButton = (ImageButton)screenshotGalleryLayout.findViewById( R.id.rightButtonBig ); 
      mRightButton.setOnClickListener( mBigScreenshotRightButtonListener ); 
           
      mThumbGalleryLeftButton = (ImageButton)screenshotGalleryLayout.findViewById( R.id.leftButtonSmall ); 
      mThumbGalleryRightButton = (ImageButton)screenshotGalleryLayout.findViewById( R.id.rightButtonSmall ); 
      this.mThumButtons[0] = (ImageView)screenshotGalleryLayout.findViewById( R.id.screenshoThumb1 ); 
      this.mThumButtons[1] = (ImageView)screenshotGalleryLayout.findViewById( R.id.screenshoThumb2 ); 
      this.mThumButtons[2] = (ImageView)screenshotGalleryLayout.findViewById( R.id.screenshoThumb3 ); 
      this.mThumButtons[3] = (ImageView)screenshotGalleryLayout.findViewById( R.id.screenshoThumb4 ); 
      this.mThumButtons[4] = (ImageView)screenshotGalleryLayout.findViewById( R.id.screenshoThumb5 ); 
      // All five thumbs share one listener, which tells them apart only by their tag.
      mThumButtons[0].setOnClickListener( mScreenshoThubListener ); 
      mThumButtons[1].setOnClickListener( mScreenshoThubListener ); 
      mThumButtons[2].setOnClickListener( mScreenshoThubListener ); 
      mThumButtons[3].setOnClickListener( mScreenshoThubListener ); 
      mThumButtons[4].setOnClickListener( mScreenshoThubListener ); 
      mThumbGalleryLeftButton.setOnClickListener( mScreenshoThumbLeftListener ); 
      mThumbGalleryRightButton.setOnClickListener( mScreenshoThumbRightListener ); 
      mThumbCommentView = (TextView)screenshotGalleryLayout.findViewById( R.id.thumbComment ); 
      mScreenshotGalleryCloseButton = (ImageButton)screenshotGalleryLayout.findViewById( R.id.closeButton ); 
      mScreenshotView = (ImageView)screenshotGalleryLayout.findViewById( R.id.screenshotBigView );
      mScreenshotGalleryCloseButton.setOnClickListener( mScreenshotCloseButtonListener ); 
   }
   
   /**
    * Also creates the gallery player control from its stub. The play and pause handlers for that
    * control are set later, each time the gallery opens.
    */
   private void setupVideoGalleryViews( ViewGroup videoGalleryLayout, Context ctx ) {
      mVideoThumbLayout = (LinearLayout)videoGalleryLayout.findViewById( R.id.BrightCoveVideoGalleryThumbLayout ); 
      mVideoCommentView = (TextView)videoGalleryLayout.findViewById( R.id.BrightCoveVideoGalleryComment ); 
      mVideoThumbLeftButton = (ImageButton)videoGalleryLayout.findViewById( R.id.videoThumbLeftButton ); 
      mVideoThumbLeftButton.setOnClickListener( this.mVideoThumbLeftListener ); 
      mVideoThumbRightButton = (ImageButton)videoGalleryLayout.findViewById( R.id.videoThumbRightButton ); 
      mVideoThumbRightButton.setOnClickListener( this.mVideoThumbRightListener ); 
      mVideoThumbs = new ImageView[VIDEOGALLERYSIZE]; 
      mVideoThumbs[0] = (ImageView)videoGalleryLayout.findViewById( R.id.videoThumb1 ); 
      mVideoThumbs[1] = (ImageView)videoGalleryLayout.findViewById( R.id.videoThumb2 ); 
      mVideoThumbs[2] = (ImageView)videoGalleryLayout.findViewById( R.id.videoThumb3 ); 
      mVideoThumbs[3] = (ImageView)videoGalleryLayout.findViewById( R.id.videoThumb4 ); 
      mVideoThumbs[0].setOnClickListener( this.mVideoThumbListener ); 
      mVideoThumbs[1].setOnClickListener( this.mVideoThumbListener ); 
      mVideoThumbs[2].setOnClickListener( this.mVideoThumbListener ); 
      mVideoThumbs[3].setOnClickListener( this.mVideoThumbListener ); 
      
      mVideoErrorView = (TextView)videoGalleryLayout.findViewById( R.id.BrightCoveVideoGalleryErrorView ); 
      mGalleryPlayerControl = new BrightCovePlayerControl( ctx, videoGalleryLayout, R.id.BrightCoveVideoGalleryPlayerControlStub );
      mGalleryVideoView = (BrightcoveVideoView)videoGalleryLayout.findViewById( R.id.BrightCoveGalleryVideoview ); 
      // Same touch handling as the inline video: a first finger down triggers the control
      // animation, and false lets the player still receive the event.
      mGalleryVideoView.setOnTouchListener( new OnTouchListener() {
		
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
            int evAction = arg1.getAction() & MotionEvent.ACTION_MASK;		         
	        if (evAction == MotionEvent.ACTION_DOWN) {
	        	mGalleryPlayerControl.startAnimationIfRequired();
	        }
			return false;
		}
      });
      // Closing the video gallery restores the overlays and unsubscribes the gallery event tokens.
      mVideoCloseButton = (ImageButton)videoGalleryLayout.findViewById( R.id.BrightCoveVideoGalleryCloseButton ); 
      mVideoCloseButton.setOnClickListener( mVideoCloseListener ); 
   }
   
   /**
    * Keeps the scroll view and bitmap view for the table of contents. Padding, image and click
    * handling are set per link in initImpulseScrollTOCElement.
    */
   private void setupImpulseScrollTOC( ViewGroup istLayout ) {
      this.mImpulseScrollTOCScrollview = (ScrollView)istLayout.findViewById( R.id.PanelAnimationImpulseScrollTOCScrollView );
      this.mImpulseScrollTOCBitmapview = (ImageView)istLayout.findViewById( R.id.PanelAnimationImpulseScrollTOCBitmapView );
   }
   
   /**
    * Only looks up the pager, hint and indicator. The adapter is attached in
    * initSwipeGalleryElement and the sizes are set in onMeasure.
    */
   private void setupSwipeGallery( ViewGroup sgLayout ) {
      this.mSwipeGalleryPager = (ViewPager)sgLayout.findViewById( R.id.PanelAnimationSwipeGalleryPager );
      this.mSwipeGalleryHintLayout = (FrameLayout)sgLayout.findViewById( R.id.PanelAnimationSwipeGalleryHintLayout );
      this.mSwipeGalleryHint = (ImageViewWithCanvasOffset)sgLayout.findViewById( R.id.PanelAnimationSwipeGalleryHint );
      this.mSwipeGalleryIndicatorContainer = (LinearLayout)sgLayout.findViewById( R.id.PanelAnimationSwipeGalleryIndicatorContainer );
      this.mSwipeGalleryIndicator = (PanelAnimationSwipeGalleryIndicator)sgLayout.findViewById( R.id.PanelAnimationSwipeGalleryIndicator );
   }
   
   /**
    * Runs when the screenshot button is clicked. It hides the button bar, computes the paging for
    * the current image count, and starts at the first image on the first page.
    */
   private void initScreenshotGallery() { 
      PanelAnimation pa = this.mLink.getPanelAnimation(); 
      int nScreenshots =  pa.getScreenshotGallerySize(); 
   
      mButtonLayout.setVisibility( View.INVISIBLE ); 
      mScreenshotLayout.setVisibility( View.VISIBLE ); 
   
      // With 0 screenshots this gives 0 pages, so the last page index is -1 and fillThumbGallery
      // fills no slots.
      mGalleryNumPages = (nScreenshots + THUMBGALLERYSIZE - 1) / THUMBGALLERYSIZE; 
      mThumbOnLastpage = (nScreenshots % THUMBGALLERYSIZE); 
      // An exact multiple of the page size means the last page is full, not empty.
      if( mThumbOnLastpage == 0 ) mThumbOnLastpage = THUMBGALLERYSIZE; 
      mPageIndex = 0;
      mScreenshotIndex = 0; 
      fillThumbGallery();
      
   } // end of method initScreenshotGallery
   
   /**
    * Redraws the strip for mPageIndex. If the selected screenshot lies on that page, it also
    * redraws the big view, caption and counter.
    */
   private void fillThumbGallery() { 
      {
      PanelAnimation pa = this.mLink.getPanelAnimation(); 
      int i,n,k; 
   
      // Clears all slots first so that a short last page keeps no stale bitmaps or tags from the
      // page shown before.
      for( i=0 ; i<THUMBGALLERYSIZE ; i++ ) {
         mThumButtons[i].setActivated( false ); 
         mThumButtons[i].setImageBitmap( null );
         mThumButtons[i].setTag( null ); 
      }
      // Only the last page can be partial.
      n = (mPageIndex == mGalleryNumPages-1 ? mThumbOnLastpage : THUMBGALLERYSIZE); 
      for( i=0 ; i<n ; i++ ) {
         // The absolute index is page times page size plus slot. For example, page 2 slot 1 gives
         // 11.
         PanelAnimation.ScreenshotGalleryImage sgi = pa.getScreenshotGalleryElement(mPageIndex*THUMBGALLERYSIZE + i);
         mThumButtons[i].setImageBitmap( sgi.getThumbBitmap() );
         mThumButtons[i].setActivated( false );
         mThumButtons[i].setTag( new Integer(mPageIndex*THUMBGALLERYSIZE + i) );
      }
       
      // The arrows are hidden and disabled at either end, which keeps mPageIndex within 0..pages-1
      // as the small-arrow listeners step it.
      if( mPageIndex == 0 ) {
         mThumbGalleryLeftButton.setVisibility( View.INVISIBLE );
         mThumbGalleryLeftButton.setEnabled( false );
      } else {
         mThumbGalleryLeftButton.setVisibility( View.VISIBLE );
         mThumbGalleryLeftButton.setEnabled( true );
      }
      if( mPageIndex == mGalleryNumPages-1 ) {
         mThumbGalleryRightButton.setVisibility( View.INVISIBLE );
         mThumbGalleryRightButton.setEnabled( false );
      } else {
         mThumbGalleryRightButton.setVisibility( View.VISIBLE );
         mThumbGalleryRightButton.setEnabled( true );
      }
       
      // This is the slot of the selected image on the shown page. For example, index 7 on page 1
      // gives slot 2. After the small arrows move to another page, k falls outside 0..4 and the
      // big view keeps its current image.
      k = mScreenshotIndex - mPageIndex*THUMBGALLERYSIZE;
      if( k<THUMBGALLERYSIZE && k>=0 ) {
         mThumButtons[k].setActivated( true );
         PanelAnimation.ScreenshotGalleryImage sgi = pa.getScreenshotGalleryElement(mScreenshotIndex );
         mThumbCommentView.setText( sgi.getCaption() ); 
         mScreenshotView.setImageBitmap(sgi.getFilenameBitmap()); 
         // The counter is one-based, so index 7 of 12 shows "8 of 12".
         mSlideNumberAndTotalView.setText( Integer.toString( mScreenshotIndex+1 ) + " of " + pa.getScreenshotGallerySize() ); 
      }
      }
   } // end of method fillThumbGallery
   
   /**
    * Makes the gallery button clickable and loads the playlist videos into the gallery player. It
    * reads mLink, which setLink assigns just before calling this.
    */
   private void initVideoGallery( HTMLLink link ) {
      mGalleryBtn.setClickable( true );
      
      PanelAnimation pa = mLink.getPanelAnimation();
      Playlist pl = pa.getPanelAnimationVideoPlaylist();
      
      mGalleryVideoView.addAll( pl.getVideos() );
   }
   
   /**
    * Runs each time the video gallery opens. It recomputes the paging from the gallery image list,
    * resets the selection to the first video, attaches the control handlers, subscribes to player
    * events, and then draws the first page.
    */
   private void prepareVideoGallery() {
      PanelAnimation pa = this.mLink.getPanelAnimation(); 
      List<PanelAnimation.VideoGalleryImage> videoList = pa.getPanelAnimationVideoGallery(); 
      int n = videoList.size(); 
      Playlist pl = pa.getPanelAnimationVideoPlaylist(); 
      
      //just to be sure: 
      if( mGalleryVideoView.getList()==null || mGalleryVideoView.getList().size()==0 ) {
         // The playlist is reloaded only when the player holds nothing, for example after the
         // close listener cleared it. A non-empty list is left unchanged.
         mGalleryVideoView.addAll( pl.getVideos() ); 
      }
      
      // For example, 6 videos in pages of 4 give 2 pages with 2 on the last page, and 8 videos
      // give 2 full pages.
      mVidGalleryNumPages = (n+VIDEOGALLERYSIZE-1)/VIDEOGALLERYSIZE; 
      mVidOnLastpage = n % VIDEOGALLERYSIZE; 
      if( mVidOnLastpage == 0 ) mVidOnLastpage = VIDEOGALLERYSIZE; 
      mVidIndex = 0; 
      mVidPageIndex = 0; 
      
      mGalleryPlayerControl.makeVisible();
      mGalleryPlayerControl.setVideoGalleryPauseState();
      mGalleryPlayerControl.getPauseButton().setOnClickListener( mVideoGalleryPauseListener );
      mGalleryPlayerControl.getPlayButton().setOnClickListener( mVideoGalleryPlayListener );
      
      EventEmitter emitter = this.mGalleryVideoView.getEventEmitter();
      // The map is reused across openings. The tokens from an earlier opening are unsubscribed by
      // the close listener, which then empties the map.
      if( null == mVideoGalleryEventTokens ) {
         mVideoGalleryEventTokens = new HashMap<String, Integer>();
      } else {
         mVideoGalleryEventTokens.clear();
      }
      mVideoGalleryEventTokens.put( "completed", emitter.on("completed", mGalleryEventListener) );
      mVideoGalleryEventTokens.put( "progress", emitter.on("progress", mGalleryEventListener) );
      mVideoGalleryEventTokens.put( "play", emitter.on("play", mGalleryEventListener) );
      mVideoGalleryEventTokens.put( "pause", emitter.on("pause", mGalleryEventListener) );
      mVideoGalleryEventTokens.put( "stop", emitter.on("stop", mGalleryEventListener) );
      
      // Passing true moves the player to the first video and resets the playlist controller.
      this.viewVideoGallery( true );
   }
   
   /**
    * Redraws the video strip for mVidPageIndex and the selected video's description. When setIndex
    * is true it also moves the player to mVidIndex and resets the playlist controller; the paging
    * arrows pass false, so browsing pages does not change what plays.
    */
   private void viewVideoGallery( boolean setIndex ) {
      PanelAnimation pa = this.mLink.getPanelAnimation(); 
      List<PanelAnimation.VideoGalleryImage> videoList = pa.getPanelAnimationVideoGallery(); 
      
      // All four slots are cleared and hidden, so unused slots on a short last page stay
      // invisible.
      for( int i=0 ; i<VIDEOGALLERYSIZE ; i++ ) {
         mVideoThumbs[i].setActivated( false );
         mVideoThumbs[i].setImageBitmap( null );
         mVideoThumbs[i].setTag( null );
         mVideoThumbs[i].setVisibility( View.INVISIBLE );
      }
      
      // With a single video the strip is hidden. The selection and setIndex steps sit in the else
      // branch, so in that case they are skipped and the player keeps its current index.
      if( videoList.size()==1 ) {
         //do not show the video gallery list:
         mVideoThumbLayout.setVisibility( View.INVISIBLE );
      } else {
         mVideoThumbLayout.setVisibility( View.VISIBLE );
         
         int n = (mVidPageIndex==mVidGalleryNumPages-1 ? mVidOnLastpage : VIDEOGALLERYSIZE ); 
         
         for( int i=0 ; i<n ; i++ ) {
            // k is the absolute index. For example, page 1 slot 2 gives 6.
            int k = i + mVidPageIndex*VIDEOGALLERYSIZE; 
            PanelAnimation.VideoGalleryImage vge = videoList.get(k); 
            mVideoThumbs[i].setImageBitmap( vge.getThumb() );
            mVideoThumbs[i].setTag( new Integer(k) );
            mVideoThumbs[i].setVisibility( View.VISIBLE );
         }
       
         if( mVidPageIndex == 0 ) {
            mVideoThumbLeftButton.setVisibility( View.INVISIBLE );
            mVideoThumbLeftButton.setEnabled( false );
         } else {
            mVideoThumbLeftButton.setVisibility( View.VISIBLE );
            mVideoThumbLeftButton.setEnabled( true );
         }
         if( mVidPageIndex == mVidGalleryNumPages-1 ) {
            mVideoThumbRightButton.setVisibility( View.INVISIBLE );
            mVideoThumbRightButton.setEnabled( false );
         } else {
            mVideoThumbRightButton.setVisibility( View.VISIBLE );
            mVideoThumbRightButton.setEnabled( true );
         }
       
         // Same slot test as in the screenshot strip. If the selected video is on another page,
         // nothing is highlighted and the description is not changed.
         int k = mVidIndex - mVidPageIndex*VIDEOGALLERYSIZE;
         if( k<VIDEOGALLERYSIZE && k>=0 ) {
            mVideoThumbs[k].setActivated( true );
            PanelAnimation.VideoGalleryImage vge = videoList.get(mVidIndex); 
            Video v = vge.getVideo(); 
            String comment = (String )v.getProperties().get( "shortDescription" );
            // A null, empty or whitespace-only description shows as no text.
            mVideoCommentView.setText(  (comment == null || comment.trim().equals("")) ? null : comment  ); 
               
            if( setIndex ) {
               mGalleryVideoView.setCurrentIndex( mVidIndex );
               this.mGalleryPlayerControl.resetVideoGalleryPlaylistController();
            }
         }
      }
      
   } // end of method viewVideoGallery
   
   /**
    * Pads the scroll view with the animation's values, shows the table of contents bitmap, and
    * maps clicks on it to page-jump hotspots.
    */
   private void initImpulseScrollTOCElement( HTMLLink link ) {
      PanelAnimation pa = link.getPanelAnimation();
      this.mImpulseScrollTOCScrollview.setPadding(
            pa.getScrollImpulseTOCLeftPadding(),
            pa.getScrollImpulseTOCTopPadding(),
            pa.getScrollImpulseTOCRightPadding(),
            pa.getScrollImpulseTOCBottomPadding()
      );
      this.mImpulseScrollTOCBitmapview.setImageBitmap( pa.getImpulseTOCContentBitmap() );
      this.mImpulseScrollTOCBitmapview.setOnTouchListener( new OnTouchListener() {
         
         public boolean onTouch( View v, MotionEvent event ) {
            // remember the last touch position for the following click
            mImpulseScrollTOCDownEventX = event.getX();
            mImpulseScrollTOCDownEventY = event.getY();
            // Returning false lets the click listener still fire, and that listener reads the
            // coordinates stored here.
            return false;
         }
         
      } );
      this.mImpulseScrollTOCBitmapview.setOnClickListener( new OnClickListener() {
         
         public void onClick( View v ) {
            final float istX, istY;
            final int bitmapViewWidth = mImpulseScrollTOCBitmapview.getWidth();
            final PanelAnimation pa = mLink.getPanelAnimation();
            // Hotspots are in table-of-contents width units while touches are in view pixels. For
            // example, a TOC width of 800 shown 400 pixels wide gives a scale of 2, so a touch at
            // (100,50) is tested at (200,100).
            final float istScale  = (float)pa.getScrollImpulseTOCWidth() / bitmapViewWidth;
            istX = mImpulseScrollTOCDownEventX * istScale;
            istY = mImpulseScrollTOCDownEventY * istScale;
            
            // Only the first table of contents is used. The first hotspot containing the point
            // wins, and a click outside every hotspot does nothing.
            PanelAnimation.ImpulseScrollTOC ist = pa.getImpulseScrollTOCAt(0);
            int n = ist.getHotspotListSize();
            for( int i=0; i<n; i++ ) {
               PanelAnimation.ImpulseScrollTOC.Hotspot nextHotspot = ist.getHotspot(i);
               if( nextHotspot.getCoords().contains((int)istX, (int)istY ) ) {
                  //activate link:
                  PageActivity.jumpToPage( (PageActivity)getContext(), nextHotspot.getPageRef(), "page" );
                  break;
               }
            }
         }
      });
   }
   
   /**
    * Builds the adapter for the first swipe gallery, keeps the indicator in step with the selected
    * page, and sets the hint tab image and the indicator's point count.
    */
   private void initSwipeGalleryElement( HTMLLink link ) {
      PanelAnimation.SwipeGallery sg = link.getPanelAnimation().getSwipeGalleryAt(0);
      SwipeGalleryAdapter sga = new SwipeGalleryAdapter( sg );
      this.mSwipeGalleryPager.setAdapter( sga );
      this.mSwipeGalleryPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {

         @Override
         public void onPageScrollStateChanged( int arg0 ) {
         }

         @Override
         public void onPageScrolled( int arg0, float arg1, int arg2 ) {
         }

         @Override
         public void onPageSelected( int position ) {
            // Only the settled page position is forwarded. Scroll progress and state changes are
            // ignored.
            mSwipeGalleryIndicator.setCurrentPoint( position );
         }
         
      } );
      this.mSwipeGalleryHint.setImageBitmap( sg.getTabBitmap() );
      // The point count equals the adapter's page count, because both come from
      // getImageURListSize.
      this.mSwipeGalleryIndicator.setNumberOfPoints( sg.getImageURListSize() );
   }
   
   /**
    * Entry point that stores the link and, for each element present in its animation, sets
    * visibility and wiring. A null link or null animation leaves every layout untouched. The order
    * matters: the inline block hides the button bar, and the gallery block after it may show the
    * bar again, so when both are configured the bar ends up visible.
    */
   public void setLink( HTMLLink link ) {
      if( (mLink = link) != null) {
         PanelAnimation pa = link.getPanelAnimation(); 
         if( null != pa ) { 
            String inlineVId = pa.getBrightCoveInlineVideoId();
            Video inlineVideo = pa.getPanelAnimationInlineVideo();
            Playlist videoList = pa.getPanelAnimationVideoPlaylist();
            // The inline layout is shown whenever inline coordinates and an id exist.
            if( pa.getRawInlineVideoCoords() != null && pa.getBrightCoveInlineVideoId() != null ) {
               mButtonLayout.setVisibility( View.INVISIBLE );
               mScreenshotLayout.setVisibility( View.INVISIBLE );
               mVideoLayout.setVisibility( View.INVISIBLE );
               mInlineVideoLayout.setVisibility( View.VISIBLE ); 
               // Adding the video also needs a non-blank id and a loaded video. Otherwise the
               // layout is shown but no video is added.
               if( this.mLink.getPanelAnimation().getRawInlineVideoCoords() != null &&
                     inlineVId != null &&
                     !inlineVId.trim().equals("") &&
                     inlineVideo != null ) {
                  mInlineVideoComboLayout.setVisibility( View.VISIBLE );
                  mInlineErrorView.setVisibility( View.INVISIBLE );
                  mInlineVideo.add( inlineVideo );
               }
            }
            // The button bar needs a playlist id plus at least one of the movie or screenshot
            // coordinates.
            if( (pa.getRawMovieCoords() != null || pa.getRawScreenCoords() != null) && pa.getBrightCovePlaylistId() != null ) {
               mButtonLayout.setVisibility( View.VISIBLE );
               mScreenshotLayout.setVisibility( View.INVISIBLE );
               mVideoLayout.setVisibility( View.INVISIBLE );
               // The gallery button stays unclickable until initVideoGallery runs, which happens
               // only when movie coordinates and a loaded playlist both exist.
               mGalleryBtn.setClickable( false );
               if( null != pa.getRawMovieCoords() && null != videoList ) {
                  mGalleryBtn.setVisibility( View.VISIBLE );
                  mGalleryBtn.setOnClickListener( mVideoListener );
                  this.initVideoGallery( link );
               } else {
                  mGalleryBtn.setOnClickListener( null );
               }
               
               // Without screenshot coordinates the screenshot button gets no handler and cannot
               // be clicked.
               if( pa.getRawScreenCoords() == null ) {
                  mScreenshotBtn.setClickable( false );
                  mScreenshotBtn.setOnClickListener( null );
               } else {
                  mScreenshotBtn.setVisibility( View.VISIBLE );
                  mScreenshotBtn.setOnClickListener( mScreenshotListener ); 
               }
            }
            // These two elements are independent of the inline video and button bar, so they can
            // appear alongside either.
            if( pa.hasImpulseScrollTOC() ) {
               this.mImpulseScrollTOCLayout.setVisibility( View.VISIBLE );
               this.initImpulseScrollTOCElement( link );
            }
            if( pa.hasSwipeGallery() ) {
               this.mSwipeGalleryLayout.setVisibility( View.VISIBLE );
               this.initSwipeGalleryElement( link );
            }
         }
      }
   }
   
   /**
    * Optional callback that disables other page links while a gallery is open. It is re-enabled on
    * close or detach.
    */
   private IOnDisableOtherLinksListener mDisableLinksListener;
   
   public void setOnDisableOtherLinksListener( IOnDisableOtherLinksListener lst ) {
      this.mDisableLinksListener = lst;
   }
   
   /**
    * Tears down on detach. It interrupts the worker thread, clears the inline player, resets the
    * registration flag, re-enables other links and drops the callback, then unsubscribes the
    * inline event tokens.
    */
   @Override
   protected void onDetachedFromWindow() {
      Log.v( TAG, "onDetachedFromWindow()" );
      if( null != this.mWThread && this.mWThread.isAlive() ) {
         this.mWThread.interrupt();
      }
      this.mWThread = null;
      this.mInlineVideo.clear();
      mIsEventListenerRegistered = false;
      if( null != mDisableLinksListener ) {
         mDisableLinksListener.disableLinks( false );
      }
      mDisableLinksListener = null;
      // The logger is stopped only together with the tokens, because both are created in the same
      // posted runnable in onLayout.
      if( null != mInlineVideoEventTokens && mInlineVideoEventTokens.size() > 0 ) {
         Set<Map.Entry<String,Integer>> evTokenset = mInlineVideoEventTokens.entrySet();
         Iterator<Map.Entry<String,Integer>> evTokenIt = evTokenset.iterator(); 
         EventEmitter emitter = mInlineVideo.getEventEmitter();
         while( evTokenIt.hasNext() ) {
            Map.Entry<String,Integer> tokenEntry = evTokenIt.next();
            emitter.off( tokenEntry.getKey(), tokenEntry.getValue().intValue() );
         }
         mInlineVideoEventTokens.clear();
         mInlinEventLogger.stop();
      }
      super.onDetachedFromWindow();
   }

   /**
    * Before the normal measure pass, scales each present element's link-space rectangle to the
    * measured size. This is skipped when there is no link or either dimension is 0.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      
      Log.v( TAG, "onMeasure()" );
      
      if( mLink != null && width != 0 && height != 0 ) {
         PanelAnimation pa = mLink.getPanelAnimation();
         if( pa != null ) {
            Log.v( TAG, "onMeasure('" + MeasureSpec.toString(widthMeasureSpec) + "','"
                  + MeasureSpec.toString(heightMeasureSpec) + "')" );
            Rect inlineVideoRect;
            // The combo layout and the error view get the same rectangle, so an error message
            // covers exactly where the video would be.
            if( (inlineVideoRect=pa.getRawInlineVideoCoords()) != null && pa.getBrightCoveInlineVideoId() != null ) {
               RelativeLayout.LayoutParams comboParams = (RelativeLayout.LayoutParams) this.mInlineVideoComboLayout.getLayoutParams();
               this.scaleLayoutParams(inlineVideoRect, width, height, comboParams);
               this.mInlineVideoComboLayout.setLayoutParams( comboParams );
               RelativeLayout.LayoutParams errorParams = (RelativeLayout.LayoutParams) this.mInlineErrorView.getLayoutParams();
               this.scaleLayoutParams(inlineVideoRect, width, height, errorParams);
               this.mInlineErrorView.setLayoutParams( errorParams );
            }
            // && binds tighter than ||, so screenshot coordinates alone are enough, while movie
            // coordinates also need a playlist id.
            if( pa.getRawMovieCoords() != null && pa.getBrightCovePlaylistId() != null || pa.getRawScreenCoords() != null) {
               Rect screenshotBtnRect = pa.getRawScreenCoords();
               if( screenshotBtnRect != null ) {
                  // The button params returned by getLayoutParams are adjusted in place.
                  RelativeLayout.LayoutParams screenshotParams = (RelativeLayout.LayoutParams) this.mScreenshotBtn.getLayoutParams();
                  this.scaleLayoutParams(screenshotBtnRect, width, height, screenshotParams);
               }
               Rect movieBtnRect = pa.getRawMovieCoords();
               if( movieBtnRect != null ) {
                  RelativeLayout.LayoutParams movieParams = (RelativeLayout.LayoutParams) this.mGalleryBtn.getLayoutParams();
                  this.scaleLayoutParams(movieBtnRect, width, height, movieParams);
               }
            }
            if( pa.hasImpulseScrollTOC() ) {
               Rect impulseScrollTOCRect = pa.getRawScrollImpulseTOCCoords();
               RelativeLayout.LayoutParams impulseParams = (RelativeLayout.LayoutParams) this.mImpulseScrollTOCScrollview.getLayoutParams();
               this.scaleLayoutParams(impulseScrollTOCRect, width, height, impulseParams);
               this.mImpulseScrollTOCScrollview.setLayoutParams( impulseParams );
            }
            if( pa.hasSwipeGallery() ) {
               Rect swipeGalleryRect = pa.getRawSwipeGalleryCoords();
               Rect swipeGalleryHintRect = new Rect();
               // The hint's top sits a fixed fraction of the gallery height below the gallery top,
               // and its height is another fraction of that height. Its right edge is aligned with
               // the gallery's right edge.
               swipeGalleryHintRect.top = (int)(swipeGalleryRect.top + swipeGalleryRect.height()*HINT_Y_COORDINATE);
               swipeGalleryHintRect.bottom = (int)(swipeGalleryHintRect.top + swipeGalleryRect.height()*HINT_HEIGHT);
               swipeGalleryHintRect.right = swipeGalleryRect.right;
               Bitmap sgTabBitmap = pa.getSwipeGalleryAt(0).getTabBitmap();
               // The width keeps the tab bitmap's aspect ratio. For example, a hint 40 high with a
               // bitmap 60 wide and 120 tall gives 40*60/120 = 20, so left = right - 20; the
               // integer arithmetic truncates.
               swipeGalleryHintRect.left = swipeGalleryHintRect.right - (swipeGalleryHintRect.height()*sgTabBitmap.getWidth()/sgTabBitmap.getHeight());
               Rect swipeGalleryIndicatorRect = new Rect(swipeGalleryRect);
               // The indicator spans the full gallery width along its bottom edge. For example, a
               // gallery 400 high gives a strip 30 high, so top = bottom - 30.
               swipeGalleryIndicatorRect.top = (int)(swipeGalleryRect.bottom - swipeGalleryRect.height()*INDICATOR_HEIGHT);
               
               RelativeLayout.LayoutParams pagerParams = (RelativeLayout.LayoutParams)this.mSwipeGalleryPager.getLayoutParams();
               this.scaleLayoutParams( swipeGalleryRect, width, height, pagerParams );
               this.mSwipeGalleryPager.setLayoutParams( pagerParams );
                  
               RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams)this.mSwipeGalleryHintLayout.getLayoutParams();
               this.scaleLayoutParams( swipeGalleryHintRect, width, height, hintParams );
               this.mSwipeGalleryHintLayout.setLayoutParams( hintParams );
               
               RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams)this.mSwipeGalleryIndicatorContainer.getLayoutParams();
               this.scaleLayoutParams( swipeGalleryIndicatorRect, width, height, indicatorParams );
               this.mSwipeGalleryIndicatorContainer.setLayoutParams( indicatorParams );
            }
         }
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   /**
    * After the normal layout, registers the inline player listeners once when an inline video is
    * configured. The registration is posted, so it runs after the current layout pass.
    */
   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      
      PanelAnimation pa = mLink.getPanelAnimation();

      Log.v( TAG, "onLayout()" );
      
      if( pa != null ) {
         if( pa.getRawInlineVideoCoords() != null && pa.getBrightCoveInlineVideoId() != null && !mIsEventListenerRegistered ) {
            // The flag is set before posting, so further layout passes cannot queue a second
            // registration.
            mIsEventListenerRegistered = true;
            post(new Runnable() {
               public void run() {
                  EventEmitter emitter = mInlineVideo.getEventEmitter();
                  if( null == mInlineVideoEventTokens ) {
                     mInlineVideoEventTokens = new HashMap<String, Integer>();
                  } else {
                     mInlineVideoEventTokens.clear();
                  }
                  mInlineVideoEventTokens.put( "completed", emitter.on("completed", mInlineEventListener) );
                  mInlineVideoEventTokens.put( "progress", emitter.on("progress", mInlineEventListener) );
                  mInlineVideoEventTokens.put( "play", emitter.on("play", mInlineEventListener) );
                  mInlineVideoEventTokens.put( "pause", emitter.on("pause", mInlineEventListener) );
                  mInlineVideoEventTokens.put( "stop", emitter.on("stop", mInlineEventListener) );
                  // The logger is created on the same emitter and stopped in onDetachedFromWindow.
                  mInlinEventLogger = new EventLogger( emitter, false );
                  mInlinEventLogger.start();
                  // Starts the inline control in its paused look until a play event arrives.
                  mInlinePlayerControl.setVideoGalleryPauseState();
               }
            });
         }
      }
   }

   /**
    * A RuntimeException from drawing the children is logged and dropped, so it does not propagate
    * out of the draw pass.
    */
   @Override
   protected void dispatchDraw(Canvas canvas) {
      try {
      super.dispatchDraw(canvas);
      } catch( RuntimeException rex ) {
         //skip.
         Log.w( TAG, "RuntimeException in dispatchDraw(...)", rex );
      }
   }
   
   /**
    * Converts a rectangle in link coordinates into margins for a MATCH_PARENT child. The rectangle
    * is taken as relative to the link's top-left corner, since X1 and Y1 are not subtracted. Left
    * and top are floored, while right and bottom are rounded from the fraction that remains; for
    * example, link width 1000, physical width 500 and rect 200..600 give left floor(200*500/1000)
    * = 100 and right round(500*(1-0.6)) = 200.
    */
   private void scaleLayoutParams( Rect toScale, int physWidth, int physHeight, ViewGroup.MarginLayoutParams toSetup ) {
      float linkWidth = mLink.getX2() - mLink.getX1();
      float linkHeight = mLink.getY2() - mLink.getY1();
      toSetup.leftMargin = (int)Math.floor(toScale.left * physWidth / linkWidth);
      toSetup.topMargin = (int)Math.floor(toScale.top * physHeight / linkHeight);
      toSetup.rightMargin = Math.round(physWidth * (1f-toScale.right / linkWidth));
      toSetup.bottomMargin = Math.round(physHeight * (1f-toScale.bottom / linkHeight));
      toSetup.height = ViewGroup.LayoutParams.MATCH_PARENT;
      toSetup.width = ViewGroup.LayoutParams.MATCH_PARENT;
   }
   
   /**
    * Implemented by the host to switch its other links off while a gallery is open and back on
    * afterwards.
    */
   public interface IOnDisableOtherLinksListener {
      
      public abstract void disableLinks( boolean isDisabled );
      
   }

   /**
    * Pauses a playing inline video before hiding it, so playback does not continue unseen.
    */
   private void setInlineVideoLayoutVisible( boolean visibility ) {
      if(!visibility) {
         mInlineVideoLayout.setVisibility( View.INVISIBLE );
         if(mInlineVideo.isPlaying())
        	 mInlineVideo.pause();
         mInlineVideo.setVisibility( View.INVISIBLE );
      } else {
         mInlineVideoLayout.setVisibility( View.VISIBLE );
         mInlineVideo.setVisibility( View.VISIBLE );
      }
   }

   /**
    * Only changes elements that the animation actually has, and only when their visibility
    * differs. ImageView.VISIBLE and INVISIBLE are the constants inherited from View.
    */
   public void setSwipeGalleryAndScrollTOCLayoutsVisible( boolean visible ) {
      PanelAnimation pa = this.mLink.getPanelAnimation();
      if( visible ) {
         if( pa.hasImpulseScrollTOC() && this.mImpulseScrollTOCLayout.getVisibility() != ImageView.VISIBLE ) {
            this.mImpulseScrollTOCLayout.setVisibility( View.VISIBLE );
         }
         if( pa.hasSwipeGallery() && this.mSwipeGalleryLayout.getVisibility() != ImageView.VISIBLE ) {
            this.mSwipeGalleryLayout.setVisibility( View.VISIBLE );
         }
      } else {
         if( pa.hasImpulseScrollTOC() && this.mImpulseScrollTOCLayout.getVisibility() != ImageView.INVISIBLE ) {
            this.mImpulseScrollTOCLayout.setVisibility( View.INVISIBLE );
         }
         if( pa.hasSwipeGallery() && this.mSwipeGalleryLayout.getVisibility() != ImageView.INVISIBLE ) {
            this.mSwipeGalleryLayout.setVisibility( View.INVISIBLE );
         }
      }
   }

   /**
    * Written by the table-of-contents touch listener and read by the click that follows.
    */
   private float mImpulseScrollTOCDownEventX;
   private float mImpulseScrollTOCDownEventY;

   /**
    * Reused across calls so that a touch check does not allocate a new rectangle.
    */
   private Rect mPagerDrawingRect;
   
   /**
    * Lets a host forward touches. If the point is inside the pager's bounds and the swipe gallery
    * is visible, a copy moved into pager coordinates is dispatched to the pager and true is
    * returned. getLeft and the related getters are relative to the pager's parent, so ev must be
    * in that same coordinate space.
    */
   public boolean checkTouchOnSwipeGallery( MotionEvent ev ) {
      boolean handled = false;
      if( null == this.mPagerDrawingRect ) {
         this.mPagerDrawingRect = new Rect();
      }
      this.mPagerDrawingRect.left = this.mSwipeGalleryPager.getLeft();
      this.mPagerDrawingRect.right = this.mSwipeGalleryPager.getRight();
      this.mPagerDrawingRect.top = this.mSwipeGalleryPager.getTop();
      this.mPagerDrawingRect.bottom = this.mSwipeGalleryPager.getBottom();
      final int x = (int) ev.getX();
      final int y = (int) ev.getY();
      if( this.mPagerDrawingRect.contains(x, y) && this.mSwipeGalleryLayout.getVisibility() == View.VISIBLE ) {
         MotionEvent transformedEvent = MotionEvent.obtain(ev);
         // The offset subtracts the pager's left and top and adds this view's scroll. For example,
         // a touch at x 80 on a pager whose left is 50, with no scroll, arrives at x 30.
         transformedEvent.offsetLocation(this.getScrollX() - mSwipeGalleryPager.getLeft(), this.getScrollY() - mSwipeGalleryPager.getTop());
         // Any Throwable from the pager is swallowed, and the touch still counts as handled.
         try {
            this.mSwipeGalleryPager.dispatchTouchEvent(transformedEvent);
         } catch( Throwable te ) {
          //ignore
         }
         handled = true;
      }
      return handled;
   }
   
   /**
    * Pages are keyed by image URL. instantiateItem adds an ImageView tagged with the URL and
    * returns that URL, and isViewFromObject and destroyItem match children by that tag.
    */
   private class SwipeGalleryAdapter extends PagerAdapter {
      
      private PanelAnimation.SwipeGallery mSwipeGallery;
      
      public SwipeGalleryAdapter( PanelAnimation.SwipeGallery swipeGallery ) {
         this.mSwipeGallery = swipeGallery;
      }

      @Override
      public void destroyItem( View container, int position, Object object ) {
         if( container instanceof ViewGroup ) {
            ViewGroup pager = (ViewGroup)container;
            int n = pager.getChildCount();
            for( int i=0 ; i<n ; i++ ) {
               View child = pager.getChildAt( i );
               Object childTag = child.getTag();
               // If two positions share a URL, the first child carrying that tag is the one
               // removed.
               if( childTag.equals( object ) ) {
                  pager.removeView( child );
                  break;
               }
            }
         }
      }

      @Override
      public void finishUpdate( View container ) {
         //nop
      }

      @Override
      public int getCount() {
         // The page count equals the number of image URLs, the same value used for the indicator's
         // point count.
         return this.mSwipeGallery.getImageURListSize();
      }

      @Override
      public Object instantiateItem( View container, int position ) {
         // Each page is built on demand from the gallery's bitmap for that position and scaled to
         // fit within the pager.
         ImageView newImage = new ImageView( getContext() );
         Bitmap bmp = this.mSwipeGallery.getBitmapAt( position );
         String url = this.mSwipeGallery.getImageURL( position );
         newImage.setScaleType( ImageView.ScaleType.FIT_CENTER );
         newImage.setImageBitmap( bmp );
         newImage.setTag( url );
         if( container instanceof ViewGroup ) {
            ViewGroup pager = (ViewGroup)container;
            pager.addView( newImage, 0 );
         }
         return url;
      }

      @Override
      public boolean isViewFromObject( View view, Object object ) {
         return view.getTag().equals( object );
      }

      @Override
      public void restoreState( Parcelable state, ClassLoader loader ) {
         //nop
      }

      @Override
      public Parcelable saveState() {
         // Returning null means no pager state is kept across recreation, and restoreState does
         // nothing.
         return null;
      }

      @Override
      public void startUpdate( View container ) {
         //nop
      }
      
   }

   /**
    * Opening the screenshot gallery hides the inline video, pausing it, and the other overlays,
    * posts the link-disable request, and then initialises the gallery.
    */
   private View.OnClickListener mScreenshotListener = new View.OnClickListener() { 
       public void onClick( View v ) { 
          setInlineVideoLayoutVisible( false );
          setSwipeGalleryAndScrollTOCLayoutsVisible(false);
    	  // Posted, so the callback runs on a later pass of the UI loop and reads the listener
    	  // field as it is at that time.
    	  post(new DisableLinksRunnable(true));
          initScreenshotGallery(); 
       } 
   }; 
      
   private View.OnClickListener mVideoListener = new View.OnClickListener() { 
       public void onClick( View v ) { 
          mLink.getPanelAnimation(); 
          
             // The order is: hide the bar and overlays, request link disabling, show the gallery
             // layout, then fill it.
             mButtonLayout.setVisibility( View.INVISIBLE ); 
             setInlineVideoLayoutVisible( false );
             setSwipeGalleryAndScrollTOCLayoutsVisible(false);
             post(new DisableLinksRunnable(true));
             mVideoLayout.setVisibility( View.VISIBLE ); 
             prepareVideoGallery(); 
       } 
   }; 
      
   /**
    * Selecting a thumb. Its tag gives the absolute index, so slots left empty on a short page,
    * which have null tags, are ignored.
    */
   private View.OnClickListener mScreenshoThubListener = new View.OnClickListener() { 
       public void onClick( View v ) { 
          PanelAnimation pa = mLink.getPanelAnimation(); 
          
          Object tag = v.getTag(); 
          if( tag != null && tag instanceof Integer ) { 
             mScreenshotIndex = (Integer)tag; 
             
             // Only the filled slots on this page are cleared before the chosen one is
             // highlighted.
             int n = (mPageIndex == mGalleryNumPages-1 ? mThumbOnLastpage : THUMBGALLERYSIZE); 
             for( int i=0 ; i<n ; i++ ) { 
                mThumButtons[i].setActivated( false ); 
             } 
             
             // The tapped thumb is always on the shown page, so this slot is in range; for
             // example, index 12 on page 2 gives slot 2.
             mThumButtons[mScreenshotIndex - mPageIndex*THUMBGALLERYSIZE].setActivated( true ); 
                
             PanelAnimation.ScreenshotGalleryImage sgi = pa.getScreenshotGalleryElement(mScreenshotIndex ); 
             mThumbCommentView.setText( sgi.getCaption() ); 
             mScreenshotView.setImageBitmap(sgi.getFilenameBitmap()); 
             mSlideNumberAndTotalView.setText( Integer.toString( mScreenshotIndex+1 ) + " of " + pa.getScreenshotGallerySize() ); 
          }             
       } 
   }; 
      
   /**
    * The small arrows are hidden and disabled at the ends, which keeps mPageIndex in range for
    * fillThumbGallery.
    */
   private View.OnClickListener mScreenshoThumbLeftListener = new View.OnClickListener() { 
      public void onClick( View v ) { 
         mPageIndex--; 
         fillThumbGallery(); 
      } 
   }; 
      
   private View.OnClickListener mScreenshoThumbRightListener = new View.OnClickListener() { 
      public void onClick( View v ) { 
         mPageIndex++; 
         fillThumbGallery(); 
      } 
   }; 
      
   /**
    * Steps back one image and wraps from the first to the last. For example, with 12 images, index
    * 0 becomes 11 and the page becomes 11/5 = 2.
    */
   private View.OnClickListener mBigScreenshotLeftButtonListener = new View.OnClickListener() { 
      public void onClick( View v ) { 
         PanelAnimation pa = mLink.getPanelAnimation(); 
         int nScreeshots =  pa.getScreenshotGallerySize(); 
         
         mScreenshotIndex--; 
         if( mScreenshotIndex == -1 ) mScreenshotIndex = nScreeshots-1; 
         // The page is recomputed so that the newly selected image is on the shown page and gets
         // highlighted.
         mPageIndex = mScreenshotIndex/THUMBGALLERYSIZE; 
         fillThumbGallery(); 
         
      } 
   }; 
         
   /**
    * Steps forward one image and wraps from the last back to 0, which puts the strip on page 0.
    */
   private View.OnClickListener mBigScreenshotRightButtonListener = new View.OnClickListener() { 
       public void onClick( View v ) { 
          PanelAnimation pa = mLink.getPanelAnimation(); 
          int nScreeshots =  pa.getScreenshotGallerySize(); 
          
          mScreenshotIndex++; 
          if( mScreenshotIndex >= nScreeshots ) mScreenshotIndex = 0; 
          mPageIndex = mScreenshotIndex/THUMBGALLERYSIZE; 
          fillThumbGallery(); 
       } 
   }; 
      
   /**
    * Closing restores the overlays and re-enables links. The inline video comes back only if the
    * animation has one loaded.
    */
   private View.OnClickListener mScreenshotCloseButtonListener = new View.OnClickListener() { 
       public void onClick( View v ) { 
          PanelAnimation pa = mLink.getPanelAnimation(); 
          if( pa.getPanelAnimationInlineVideo() != null ) { 
              setInlineVideoLayoutVisible(true);
          } 
          setSwipeGalleryAndScrollTOCLayoutsVisible(true);
          post(new DisableLinksRunnable(false));
          
          mButtonLayout.setVisibility( View.VISIBLE ); 
          if( pa.hasImpulseScrollTOC() ) mImpulseScrollTOCLayout.setVisibility( View.VISIBLE ); 
          if( pa.hasSwipeGallery() ) mSwipeGalleryLayout.setVisibility( View.VISIBLE ); 
          mScreenshotLayout.setVisibility( View.INVISIBLE );
       } 
   }; 
      
   /**
    * Selecting a video thumb moves the player to that index, resets the playlist controller and
    * shows the paused state. Playback does not start until play is pressed.
    */
   private View.OnClickListener mVideoThumbListener = new View.OnClickListener() { 
       public void onClick( View v ) { 
          Object tag = v.getTag(); 
          int k;
          PanelAnimation pa = mLink.getPanelAnimation(); 
          List<PanelAnimation.VideoGalleryImage> videoList = pa.getPanelAnimationVideoGallery(); 
       
          if( tag != null && tag instanceof Integer ) { 
             mVidIndex = (Integer)tag; 
             
             // Only the filled slots on the current page are cleared before the new one is
             // highlighted.
             int n = (mVidGalleryNumPages-1 == mVidPageIndex ? mVidOnLastpage : VIDEOGALLERYSIZE ); 
             for( int i=0 ; i<n ; i++ ) { 
                mVideoThumbs[i].setActivated( false ); 
             } 
             
             mVideoThumbs[mVidIndex - mVidPageIndex*VIDEOGALLERYSIZE].setActivated( true ); 
             
             k = mVidIndex; 
             PanelAnimation.VideoGalleryImage vge = videoList.get(k); 
             Video v2 = vge.getVideo(); 

		         // The description is shown as returned, without the blank-to-null step used in
		         // viewVideoGallery.
		         mVideoCommentView.setText( v2.getStringProperty( "shortDescription" ) );
		         mGalleryVideoView.setCurrentIndex( mVidIndex );
		         mGalleryPlayerControl.resetVideoGalleryPlaylistController();
		         mGalleryPlayerControl.setVideoGalleryPauseState();
          }    
       } 
   }; 
      
   /**
    * Passes false so that browsing pages does not change the player's current video.
    */
   private View.OnClickListener mVideoThumbLeftListener = new View.OnClickListener() { 
       public void onClick( View v ) { 
          mVidPageIndex--; 
          viewVideoGallery(false);
       } 
   }; 
      
   private View.OnClickListener mVideoThumbRightListener = new View.OnClickListener() { 
       public void onClick( View v ) { 
          mVidPageIndex++; 
          viewVideoGallery(false);
       } 
   }; 
      
   /**
    * Closing restores the button bar and overlays, clears the gallery player, re-enables links,
    * and unsubscribes every recorded token so that the next opening registers afresh.
    */
   private View.OnClickListener mVideoCloseListener = new View.OnClickListener() { 
       public void onClick( View v ) { 
          mLink.getPanelAnimation(); 
          
          mButtonLayout.setVisibility( View.VISIBLE ); 
          mVideoLayout.setVisibility( View.INVISIBLE ); 
          if( mLink.getPanelAnimation().getPanelAnimationInlineVideo() != null ) { 
            setInlineVideoLayoutVisible( true );
          }
          setSwipeGalleryAndScrollTOCLayoutsVisible(true);
          mGalleryVideoView.clear();
          post(new DisableLinksRunnable(false));
          EventEmitter emitter = mGalleryVideoView.getEventEmitter();
          if( null != mVideoGalleryEventTokens ) {
             Set<Map.Entry<String,Integer>> evTokenset = mVideoGalleryEventTokens.entrySet();
             Iterator<Map.Entry<String,Integer>> evTokenIt = evTokenset.iterator(); 
             while( evTokenIt.hasNext() ) {
                Map.Entry<String,Integer> tokenEntry = evTokenIt.next();
                emitter.off( tokenEntry.getKey(), tokenEntry.getValue().intValue() );
             }
             mVideoGalleryEventTokens.clear();
          }
       } 
   }; 
      
   /**
    * Starts playback only when the player is not already playing. The control state is set either
    * way, so a repeated tap only refreshes the control.
    */
   private View.OnClickListener mVideoGalleryPlayListener = new View.OnClickListener() {
      public void onClick( View v ) {
         if( ! mGalleryVideoView.isPlaying() ) {
            mGalleryVideoView.start();
         }
         mGalleryPlayerControl.setVideoGalleryPlayState();
      }
   };
   
   /**
    * Pauses only an active player, then shows the paused state either way.
    */
   private View.OnClickListener mVideoGalleryPauseListener = new View.OnClickListener() {
      public void onClick( View v ) {   
         if( mGalleryVideoView.isPlaying() ) {
            mGalleryVideoView.pause();
         }
         mGalleryPlayerControl.setVideoGalleryPauseState();
      }
   };
   
   /**
    * The inline buttons follow the same pattern as the gallery ones, but act on mInlineVideo and
    * its own control.
    */
   private View.OnClickListener mInlinePlayListener = new View.OnClickListener() {
	      public void onClick( View v ) {
	         if( ! mInlineVideo.isPlaying() ) {
	        	 mInlineVideo.start();
	         }
	         mInlinePlayerControl.setVideoGalleryPlayState();
	      }
   };
	   
   private View.OnClickListener mInlinePauseListener = new View.OnClickListener() {
      public void onClick( View v ) {  
         if( mInlineVideo.isPlaying() ) {
        	 mInlineVideo.pause();
         }
         mInlinePlayerControl.setVideoGalleryPauseState();
      }
   };
      
      
    /**
     * Maps gallery player events to the control's state. "completed" advances to the next video
     * and wraps to the first.
     */
    private EventListener mGalleryEventListener = new EventListener() {

       public void processEvent( Event event ) {
          String type = event.getType();
          if( type.equals( "play" ) ) {
             mGalleryPlayerControl.setVideoGalleryPlayState();
          } else if( type.equals( "pause" ) ) {
             mGalleryPlayerControl.setVideoGalleryPauseState();
          } else if( type.equals( "stop" ) ) {
             mGalleryPlayerControl.setVideoGalleryPauseState();
             // After a stop, re-selects mVidIndex so the player stays on the highlighted video.
             mGalleryVideoView.setCurrentIndex(mVidIndex);
          } else if( type.equals( "completed" ) ) {
        	  PanelAnimation pa = mLink.getPanelAnimation();
        	  List<PanelAnimation.VideoGalleryImage> videos = pa.getPanelAnimationVideoGallery();
        	  // Advances and keeps the strip in step. For example, with 6 videos, finishing index
        	  // 3 gives 4, and 4 % 4 == 0 turns to page 1; finishing index 5 gives 6 == size,
        	  // which returns to page 0, index 0.
        	  mVidIndex++;
        	  if(mVidIndex == videos.size()) {
        		 mVidPageIndex = 0;
        		 mVidIndex = 0;
        	  }
        	  else if (mVidIndex % VIDEOGALLERYSIZE == 0)
        		 mVidPageIndex++;
        	  // Passing true also moves the player to the new index. The control then shows
        	  // paused, so the next video waits for play.
        	  viewVideoGallery( true );
        	  mGalleryPlayerControl.resetVideoGalleryPlaylistController();
        	  mGalleryPlayerControl.setVideoGalleryPauseState();
          } else if( type.equals( "progress" ) ) {
             int duration = event.getIntegerProperty( "duration" );
             int currentPosition = event.getIntegerProperty( "playheadPosition" );
             // The playhead and duration are passed straight from the event to the control.
             mGalleryPlayerControl.setOrInitProgress( currentPosition, duration );
          }
       }
          
     };
     
     /**
      * Maps inline player events to the inline control. "completed" is handled like "stop": paused
      * state with the progress reset to zero.
      */
     private EventListener mInlineEventListener = new EventListener() {
	     
	       public void processEvent( Event event ) {
	          String type = event.getType();
	          if( type.equals( "play" ) ) {
	             mInlinePlayerControl.setVideoGalleryPlayState();
	          } else if( type.equals( "pause" ) ) {
	        	  mInlinePlayerControl.setVideoGalleryPauseState();
	          } else if( type.equals( "stop" ) || type.equals( "completed" )) {
	        	  mInlinePlayerControl.setVideoGalleryPauseState();
	        	  mInlinePlayerControl.setOrInitProgress( 0, 0 );
	              mGalleryVideoView.stopPlayback();
	          } else if( type.equals( "progress" ) ) {
	             int duration = event.getIntegerProperty( "duration" );
	             int currentPosition = event.getIntegerProperty( "playheadPosition" );
	             mInlinePlayerControl.setOrInitProgress( currentPosition, duration );
	          }
	       }
	          
	     };
	        
     /**
      * Carries the desired flag into a posted runnable. The listener is read when the runnable
      * runs, so if the view was detached first and the listener dropped, nothing happens.
      */
     private class DisableLinksRunnable implements Runnable {
    	 
    	 private boolean mIsDisabled;
    	 
    	 public DisableLinksRunnable( boolean isDisabled ) {
    		 this.mIsDisabled = isDisabled;
    	 }

    	@Override
    	public void run() {
    		if( null != BrightCoveInlineVideoView.this.mDisableLinksListener ) {
    			BrightCoveInlineVideoView.this.mDisableLinksListener.disableLinks( this.mIsDisabled );
    		}
    	}
         
      }
   
}
