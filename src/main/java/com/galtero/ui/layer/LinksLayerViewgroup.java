/*
 * Lays out and drives the clickable link areas of one page layer. Child 0 is an icon container,
 * and each later child is a view that addLink creates for one link activator. Each such view is
 * tagged with a LinkviewData that ties it back to its activator, while the links list keeps the
 * same activators sorted by ascending area for hit testing. onLayout maps each link's coordinates
 * to screen pixels through the inherited scaler, which is built lazily from the rectangle given to
 * setBounds. While the layer is not yet visible, every draw schedules restartAnimations, which
 * runs a background thread that posts animations and video autostarts to the main thread and then
 * waits for the animations to end. The touch helpers and JavaScript callbacks route taps to video,
 * slideshow, web and panel-animation views, and switch link views on or off.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.GalneRen.GalneRen.R;
import com.galtero.InterstitialActivity;
import com.galtero.PageActivity;
import com.galtero.structure.PanelAnimation;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.galtero.ui.BrightCoveInlineVideoView;
import com.galtero.ui.SlideshowView;
import com.galtero.ui.mediadeck.VideoSurfaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * ViewGroup for the links layer. Contains a view for each link activator.
 * The first child is an icon layout which holds the icons of all links on one layer.
 */


public class LinksLayerViewgroup extends LayerView implements VideoEnabledWebChromeClient.ILinkModeSwitcher,
        BrightCoveInlineVideoView.IOnDisableOtherLinksListener {
    
    private static final String LOG_TAG = "LinksLayerViewgroup"; //$NON-NLS-1$
		
	/**
     * Links of the page, ordered by ascending area.
     */	
    protected List<LinkActivator> links;    
    /**
     * Passed to each web overlay that addLink creates, so it only affects overlays added after
     * setLeft is called.
     */
    private boolean isLeft;
    /**
     * Size of this group from the last onLayout, in pixels; used to build the scaler and to
     * measure the icon layout.
     */
    private int usefulHeight;
    private int usefulWidth;
    /**
     * Set once init has run and reported by isInitialized.
     */
    private boolean initialized = false;		
    /**
     * The current animation thread, or null. restartAnimations starts one only when this is null
     * or the thread is no longer alive; resetAnimations interrupts and clears it; the thread also
     * clears it itself at the end of run.
     */
    private Thread mAnimationSetupThread;
    /**
     * Only set and read through setWebLinkLoadEnabled and isWebLinkLoadEnabled.
     */
    private boolean mIsWebLinkLoadEnabled = false;
    /**
     * True when init found View.setRight(int) by reflection; it selects how onLayout prepares the
     * icon layout.
     */
    private boolean mIsIconLayoutHasRightMethod = false;
    private Method mSetRightMethod;
    /**
     * Gates hit: while false, no activator is tested and hit reports false. Only
     * enablePageLinksByJavascriptAlert changes it, either directly or through disableLinks.
     */
    private boolean mIsLinksEnabled = true; // links are enabled by default
    
    /**
     * Frame on the screen of the device over which the links should be drawn 
     */	
    protected Rect bounds;
    /**
     * Set false in init and set true on the main thread when the animation thread's
     * VisibleSetupRunnable runs; while it is false, each dispatchDraw schedules another
     * restartAnimations.
     */
    protected boolean visible;
    
	public LinksLayerViewgroup(Context context) {
		super(context);
		init(context);
	}    

	public LinksLayerViewgroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LinksLayerViewgroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}	
	
    /**
     * Places the icon layout over the whole area and each link view at its link's rectangle in
     * screen pixels. Nothing happens until bounds is set and non-empty, because the scaler is
     * built from it. Link views without a tag are skipped and keep their previous position.
     */
    @Override    
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int cnt = getChildCount();		
		
		// Width and height are kept for the scaler, while the raw left and top are added to every
		// child position computed below.
		usefulHeight = bottom - top;
		usefulWidth = right - left;
		if (bounds != null && !bounds.isEmpty()) {
    		// The scaler is built once and rebuilt only when it is missing or reports a zero width
    		// or height. It maps the bounds rectangle onto the usefulWidth by usefulHeight area,
    		// and later calls to setBounds do not re-init an existing valid scaler.
    		if (scaler == null || 0 == scaler.getiWidth() || 0 == scaler.getiHeight()) {
                scaler = new Scaler(usefulWidth, usefulHeight);
                scaler.init(bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
			
			// Child 0 is always the IconLayout added first in init.
			IconLayout iconLayout = (IconLayout)getChildAt(0);
			
			// When setRight is available, it is invoked reflectively with 0 on the icon layout
			// before the layout call below; any reflection failure is swallowed and that layout
			// call still runs. Otherwise the icon layout is forced to re-measure at exactly this
			// group's size.
			if (mIsIconLayoutHasRightMethod) {
                try {
                    mSetRightMethod.invoke(iconLayout, 0);
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } else {
                iconLayout.requestLayout();
                iconLayout.measure(View.MeasureSpec.makeMeasureSpec(usefulWidth, MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(usefulHeight, MeasureSpec.EXACTLY));
            }
			
			// The icon layout spans the same area as this group, so the icon frames computed in
			// IconLayout line up with the link views.
			iconLayout.layout(left, top, right, bottom);
			
			// Index 0 is the icon layout, so link views start at 1.
			for(int i = 1; i < cnt; i++) {
				final View child = getChildAt(i);
				
                final Object tag = child.getTag();
                if (null != tag) {
                    // Tags on link views are the LinkviewData set in addLink. The offset is added
                    // to x1 in link coordinates, before scaling.
                    final LinkviewData data = (LinkviewData) tag;
					
        			final Link link = data.getLinkActivator().getLink();
        			final int offsetX = data.getLinkActivator().getOffset();
    				
    				float x1, x2, y1, y2;
    				
    				x1 = link.getX1();
    				y1 = link.getY1();
					
    				// type 2: video link, laid out with an enlarged frame
    				if (link.getType() != 2) {

    					final int childX1;
                        final int childY1;
                        final int childX2;
                        final int childY2;

                        // type 19: HTML overlay link
                        if (link.getType() != 19) {
                            
                            // The start corner is scaled from the shifted start point, and the far
                            // corner is the start plus the scaled span of the link, so offsetX
                            // moves the view without changing its size.
                            childX1 = left + scaler.getScreenX(x1 + offsetX);
                            childY1 = top + scaler.getScreenY(link.getY1()); 

                            childX2 = childX1 + scaler.getScreenWidth(x1, link.getX2());
                            childY2 = childY1 + scaler.getScreenHeight(y1, link.getY2()); 
                            
                        } else {
                            
                            // HTML overlays floor their start coordinates. They take the far
                            // corner directly from the scaled end coordinates, without offsetX,
                            // rather than from the start plus the scaled span.
                            childX1 = left + scaler.getFloorScreenX(x1 + offsetX);
                            childY1 = top + scaler.getFloorScreenY(link.getY1());

                            childX2 = left + scaler.getScreenX(link.getX2());
                            childY2 = top + scaler.getScreenY(link.getY2());
                            
                            final HTMLLink pLink = (HTMLLink) link;
                            // Panel-animation overlays are measured at exactly their frame size
                            // before layout, while ordinary web overlays are only laid out.
                            if (pLink.isPanelAnimationLink()) {
                                child.measure(View.MeasureSpec.makeMeasureSpec(childX2 - childX1, MeasureSpec.EXACTLY), 
                                       View.MeasureSpec.makeMeasureSpec(childY2 - childY1, MeasureSpec.EXACTLY));
                            }
                        }
                        
    					child.layout(childX1, childY1, childX2, childY2);

    				} else {
    					x2 = link.getX2();
    					y2 = link.getY2();
    					
    					int dX, dY;
    					// Enlargement margin: links at most 60 units tall get 10% of their width
    					// horizontally and 10% of their height vertically, truncated to int, and
    					// taller links get a fixed 3. For example, a 200 by 50 link gives dX 20
    					// and dY 5, and an 80-unit-tall link gives 3 and 3. The margin comes from
    					// link coordinates but is added to the screen frame as is.
    					float dWidth = (x2 - x1);
    	                float dHeight = (y2 - y1);
    					if (dHeight <= 60f) {
    						dX = (int) (0.1f * dWidth);
    						dY = (int) (0.1f * dHeight);
    					} else {
    						dX = 3;
    						dY = 3;
    					}
    			
    	                int frameX1, frameY1, frameX2, frameY2;
    	                // Unlike the non-video branch, the start is floored before scaling; the
    	                // frame then grows by the margin on all four sides.
    	                frameX1 = left + scaler.getScreenX(FloatMath.floor(x1) + offsetX);
                        frameY1 = top + scaler.getScreenY(FloatMath.floor(link.getY1())); 
        
                        frameX2 = frameX1 + scaler.getScreenWidth(x1, link.getX2());
                        frameY2 = frameY1 + scaler.getScreenHeight(y1, link.getY2()); 

                        frameX1 -= dX;
                        frameX2 += dX;

                        frameY1 -= dY;
                        frameY2 += dY;
        
        				child.layout(frameX1, frameY1, frameX2, frameY2);
    				}
    			}
			}

		}
    }
	         
    /**
     * Adds the icon layout as the first child and looks up View.setRight(int) via reflection.
     * @param ctx The context the app is running in, through which it can access the current theme, resources, etc.
     */
    private void init(final Context ctx) {
        // The icon layout must be added first so that it stays at child index 0, which every loop
        // starting at index 1 relies on.
        IconLayout icl = new IconLayout(ctx);        
        
        addView(icl);

        initialized = true;
        visible = false;
        
        // links and bounds start as null; addLink creates the list, setBounds creates the
        // rectangle, and onLayout does nothing until bounds exists.
        links = null;
        bounds = null;
        
        try {
            // getDeclaredMethod throws rather than returning null when the method is absent, so
            // reaching the next line means it was found; either exception leaves the flag false.
            mSetRightMethod = View.class.getDeclaredMethod("setRight", new Class[]{int.class}); //$NON-NLS-1$
            if (null != mSetRightMethod) {
                mIsIconLayoutHasRightMethod = true;
            }
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
       
    }
    
    /**
     * The rectangle runs from (0,0) to (width,height) and is handed to the scaler's init in
     * onLayout.
     */
    public void setBounds(final int width, final int height) {
        bounds = new Rect(0, 0, width, height);
    }
    public Rect getBounds() {
        return bounds;
    }
    
    /**
     * Inserts the activator into the area-sorted list and creates its view, chosen by link type
     * and hosting activity. It then appends the view and, when the link has an icon, also adds an
     * icon view to the icon layout.
     */
    public void addLink(final LinkActivator link) {
        final Link parentLink = link.getLink();
        final Context context = getContext();
        
        // The list is created lazily by the first call.
        if (null == links) {
            links = new ArrayList<LinkActivator>();
        }        
     
        // contains compares by equals, so the same activator added twice keeps a single list
        // entry.
        if (!links.contains(link)) {
            
            // Area is height times width in link coordinates. The activator goes before the first
            // entry with a strictly larger area, so equal areas keep insertion order; for example,
            // areas 10 and 40 plus a new 40 give 10, 40, new 40.
            float s = (parentLink.getY2() - parentLink.getY1()) * (parentLink.getX2() - parentLink.getX1());
            
            boolean isIns = false;
            for (int i = 0; i < links.size(); i++) {
                final Link nextLink = links.get(i).getLink();
                final float nextS = (nextLink.getY2() - nextLink.getY1()) * (nextLink.getX2() - nextLink.getX1());
                
                if (s < nextS) {
                    links.add(i, link); 
                    isIns = true;
                    break;
                }
            }
            if (!isIns) {
                links.add(link);
            }
        }
        
        View lv = null;
               
        // Web-based overlays are created only when hosted by a PageActivity; in any other activity
        // these types fall through to a plain LinkView.
        if ((parentLink.getType() == 7 || parentLink.getType() == 19)
                && context instanceof PageActivity) {
            
            final boolean createOrdinaryHTMLoverlay;
            
            // Type 7 links and type 19 links without a panel animation become web views, while
            // type 19 panel-animation links become inline video views.
            if (parentLink.getType() == 7
                    || (parentLink.getType() == 19
                    && !((HTMLLink)parentLink).isPanelAnimationLink())) {
                createOrdinaryHTMLoverlay = true;
            } else {
                createOrdinaryHTMLoverlay = false;
            }
            
            if (createOrdinaryHTMLoverlay) {
                // Adding a web overlay switches this whole group to software rendering; the check
                // avoids repeating the call for later overlays.
                if (getLayerType() != View.LAYER_TYPE_SOFTWARE) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                
                final VideoEnabledWebView hov = new VideoEnabledWebView(context);
                // This group is registered as the web view's link mode switcher, and the isLeft
                // value at this moment is copied into it.
                hov.setPageLinkModeSwitcher(this);
                hov.setLeftPageLink(isLeft);
                lv = hov;
            } else {
                final HTMLLink htmLink = (HTMLLink) parentLink;
                if (htmLink.isPanelAnimationLink()) {
                    final BrightCoveInlineVideoView inlineVideoView = new BrightCoveInlineVideoView(context);
                    
                    inlineVideoView.setLink(htmLink);
                    inlineVideoView.setOnDisableOtherLinksListener(this);
                    
                    // set layout params
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                    inlineVideoView.setLayoutParams(layoutParams);                
                    
                    lv = inlineVideoView;
                } else {
                    throw new IllegalArgumentException();
                }
            }
            
        } else if (parentLink.getType() == 2 && !parentLink.isPopup()
                && (context instanceof PageActivity
                || context instanceof InterstitialActivity)) {
            
            // Non-popup video links in a page or interstitial get a video surface; popup videos
            // fall through to a plain LinkView.
            final VideoSurfaceView vvap = new VideoSurfaceView(context, parentLink,
                    this);
            lv = vvap;
            
        } else if (parentLink.getType() == 17 && !parentLink.isPopup()
                && (context instanceof PageActivity
                || context instanceof InterstitialActivity)) {
            // Non-popup carousel links in the same activities get a slideshow; the cast expects
            // every type 17 link to be a CarouselLink.
            final CarouselLink clink = (CarouselLink) parentLink;
            final SlideshowView ssv = new SlideshowView(context, clink, false, this);
            lv = ssv;
        } else {
            lv = new LinkView(context);
        }
        
        // The view starts hidden with its background flag on. The animation thread later shows it
        // and switches the background off when its animation ends.
        final LinkviewData data = new LinkviewData(link);        
        data.setBackgroundShow(true);
        data.setVisible(false);
        
        lv.setTag(data);
        addView(lv);
        
        // Only links with an icon get an ImageView. It shares the same LinkviewData so that
        // IconLayout.onLayout can find its link and bitmap, and its position and bitmap are set
        // there rather than here.
        Bitmap iconBmp = data.getIcon();
        final RelativeLayout iconLayout = (RelativeLayout) getChildAt(0);
        if (iconBmp != null) {
                      
            final ImageView iconImgView = new ImageView(context);
            
            iconImgView.setTag(data);
 
            iconLayout.addView(iconImgView);
        }
    }
    
    /**
     * Affects only web overlays created by later addLink calls.
     */
    public void setLeft(final boolean v) {
    	isLeft = v;
    }
    
    public boolean isInitialized() {
      	 return initialized;
    }
	
	/**
	 * Holds one ImageView for each link that has an icon and is drawn as child 0 of the group.
	 * Each icon is placed at its link's rectangle using the outer group's scaler.
	 */
	private class IconLayout extends RelativeLayout {

        /**
         * Creates the icon layout.
         * @param context The context the app is running in, through which it can access the current theme, resources, etc.
         */
		public IconLayout(final Context context) {
			super(context);			
		}
				
        /**
         * Called from layout when this view should assign a size, position, and bounderies to each of its children and the draw them
         * @param changed This is a new size or position for this view
         * @param left Left position, relative to parent
         * @param top Top position, relative to parent
         * @param right Right position, relative to parent
         * @param bottom Bottom position, relative to parent
         */
	    @Override    
		public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
			// Every child is cast to ImageView, so only the icon views from addLink may be added
			// here. Each pass resizes the bitmap again to the current frame and places the icon
			// through both margin layout params and an explicit layout call.
			final int cnt = getChildCount();		
			final Rect szRect = new Rect();		                        
            for (int i = 0; i < cnt; i++) {
                final ImageView child = (ImageView) getChildAt(i);

                final Object tag = child.getTag();
                if (tag != null) {
                    final LinkviewData data = (LinkviewData) tag;
                    final Link link = data.getLinkActivator().getLink();
                    final int offsetX = data.getLinkActivator().getOffset();
                    
                    Bitmap icon = data.getIcon();
                    
                    float x1, x2, y1, y2;
                    
                    x1 = link.getX1();
                    y1 = link.getY1(); 
                    
                    // type 2: video link
                    if (link.getType() != 2) {
                        
                        final int childX1 = left + scaler.getScreenX(x1 + offsetX);
                        final int childY1 = top + scaler.getScreenY(link.getY1()); 

                        final int childX2 = childX1 + scaler.getScreenWidth(x1, link.getX2());
                        final int childY2 = childY1 + scaler.getScreenHeight(y1, link.getY2());
                        
                        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                        
                       // The right and bottom margins are the gaps between the frame and this
                       // layout's right and bottom edges.
                       params.setMargins(childX1 , childY1, right - childX2, bottom - childY2);
                        child.setLayoutParams(params);

                        szRect.set(0, 0, childX2 - childX1, childY2 - childY1);                                                        
                        // The bitmap is rescaled to the frame size on every pass, and szRect is
                        // reused across children.
                        icon = LinkView.resize(icon, szRect);
                                                
                        child.setImageBitmap(icon);
                        
                        child.layout(childX1, childY1, childX2, childY2);
                    } else {
                        
                        x2 = link.getX2();
                        y2 = link.getY2();
                        
                        // Uses the same enlargement rule as the outer onLayout, so the icon covers
                        // the same frame as the video view.
                        int dX, dY;
                        float dWidth = (x2 - x1);
                        float dHeight = (y2 - y1);
                        if (dHeight <= 60f) {
                            dX = (int) (0.1f * dWidth);
                            dY = (int) (0.1f * dHeight);
                        } else {
                            dX = 3;
                            dY = 3;
                        }
                
                        int frameX1, frameY1, frameX2, frameY2;
                        frameX1 = left + scaler.getScreenX(FloatMath.floor(x1) + offsetX);
                        frameY1 = top + scaler.getScreenY(FloatMath.floor(link.getY1())); 
        
                        frameX2 = frameX1 + scaler.getScreenWidth(x1, link.getX2());
                        frameY2 = frameY1 + scaler.getScreenHeight(y1, link.getY2()); 
        
                        frameX1 -= dX;
                        frameX2 += dX;
                        
                        frameY1 -= dY;
                        frameY2 += dY;
                        
                        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                        
                        params.setMargins(frameX1, frameY1, right - frameX2, bottom - frameY2);
                        child.setLayoutParams(params);

                        szRect.set(0, 0, frameX2 - frameX1, frameY2 - frameY1);
                        
                        // Type 2 links are cast to VideoMP4Link. Popup videos get their icon
                        // resized like other links, while inline videos get an icon built from the
                        // scale and the frame size.
                        final VideoMP4Link videoLink =  (VideoMP4Link) link;                         
                        if (videoLink.isPopup()) {
                            icon = LinkView.resize(icon, szRect);
                        } else {
                            icon = 
                                VideoMP4Link.createVideoLinkIcon(
                                        icon, 
                                        scaler.getScale(),
                                        frameX2 - frameX1, 
                                        frameY2 - frameY1);
                        }
                        
                        child.setImageBitmap(icon);
                        
                        child.layout(frameX1, frameY1, frameX2, frameY2);
                    }
                }
            }
		
		}
	    
        /**
         * Called to ask the child to draw itself
         * @param canvas The canvas on which the background will be drawn
         */
    	@Override  
	    protected void dispatchDraw(final Canvas canvas) {
	    	super.dispatchDraw(canvas);
		}
	}

	/**
	 * Background thread that schedules link animations on the main looper and then blocks until
	 * they end. Items posted with postAtTime use this thread as their token, so interrupt can drop
	 * them all at once; autostart events are posted with postDelayed and no token.
	 */
	private class SetupAnimationThread extends Thread {
	    public SetupAnimationThread() {
	        super("SetupAnimationThread");
	    }
	    
	    /**
	     * Ends a single-shot animation on an overlay view: it unregisters the animation and
	     * switches the link's background off. It hides the view only when there is no icon and the
	     * link is not type 19, then raises the whole group and redraws it together with its icon
	     * layout.
	     */
	    private class SingleVideoAnimationListener implements Animation.AnimationListener {
	        private View view;
	        
	        public SingleVideoAnimationListener(View view) {
	            this.view = view;
	        }
	        
	        @Override
	        public void onAnimationEnd(Animation animation) {
	            // This removal may open the latch that run waits on.
	            removeActiveAnimation(animation);
	            
	            final Object tag = view.getTag();
	            if (tag != null) {
	                final LinkviewData data = (LinkviewData) tag;
	                
	                final LinkActivator la = data.getLinkActivator();
	                Link link = null;
	                if (null != la) {
	                    link = la.getLink();
	                }
	                
	                data.setBackgroundShow(false);
	                if (data.getIcon() == null 
	                        && link.getType() != 19) {
	                    data.setVisible(false);
	                    view.setVisibility(View.INVISIBLE);
	                } else {
	                    view.postInvalidate();
	                }
	                
	            }
	            
	            // bringToFront and postInvalidate resolve to the outer group, not to the thread.
	            bringToFront();
	            postInvalidate();
	            getChildAt(0).postInvalidate();
	        }

	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }

	        @Override
	        public void onAnimationStart(Animation animation) {
	        }
	    }
	    
	    /**
	     * Holds the animations that have been started but not yet finished, used as a set whose
	     * values are unused objects. Entries are added and removed on the main thread and cleared
	     * from this thread.
	     */
	    private Hashtable<Animation, Object> mActiveAnimations = 
	        new Hashtable<Animation, Object>();
	    
	    /**
	     * Released once a removal leaves the active map empty; run waits on it after posting all
	     * animations. With a count of 1, it can be released only once per thread.
	     */
	    private CountDownLatch mAnimationsLatch = new CountDownLatch(1);
	    
	    /**
	     * All view work is posted to the main thread, because this code runs on a background
	     * thread.
	     */
	    private Handler uiHandler = new Handler(Looper.getMainLooper());

	    public void removeActiveAnimation(Animation animation) {
	        mActiveAnimations.remove(animation);
	        
	        // Example: with two show/fade links, the map holds four entries. Each show end removes
	        // its pair, so the second show end opens the latch before the fades have run.
	        final boolean isCountDown = (mActiveAnimations.size() == 0);
	        
	        if (isCountDown) {
	            mAnimationsLatch.countDown();
	        }
	    }
	    
	    /**
	     * Marks the group visible on the main thread, which stops dispatchDraw from scheduling
	     * further restarts.
	     */
	    private class VisibleSetupRunnable implements Runnable {
	        private int mLinkCount;
	        
	        public VisibleSetupRunnable(int nLinks) {
	         mLinkCount = nLinks;   
	        }
	        
	        @Override
	        public void run() {    
	            final Context ctx = getContext();
	            
	            // interstitial pages become visible only when they have children
                if (!(ctx instanceof InterstitialActivity)) {
                    visible = true;
                } else {
                    // The count is getChildCount() taken in run, and it includes the icon layout.
                    if (0 != mLinkCount) {
                        visible = true;    
                    }
                }
	        }	        
	    }
	    /**
	     * Makes a video surface visible and schedules its redraw; it is used for non-popup links
	     * with autoplay.
	     */
	    private class AutoStartVideoEvent implements Runnable {
	    	private VideoSurfaceView mVideoSurfaceView;
	    	
	    	public AutoStartVideoEvent(VideoSurfaceView v) {
	    		mVideoSurfaceView = v;
	    	}
	    	
			@Override
			public void run() {
				mVideoSurfaceView.setVisibility(View.VISIBLE);
				mVideoSurfaceView.postInvalidate();
			}
	    	
		}	    
	    /**
	     * Loads the animation objects for one link view on the animation thread, then shows the
	     * view and starts them when run on the main thread. ANIM_SHOWFADE chains a show and a fade
	     * animation, while ANIM_SINGLEVIDEO plays one animation handled by
	     * SingleVideoAnimationListener.
	     */
	    private class SetupLinkAnimation implements Runnable {
	        private Animation mShow;
	        private Animation mFade;
	        private View mView;
	        private Animation mSingleVideo;
	        private LinkAnimationType mAnimType;
	        private LinkviewData mLinkViewData;
	        
	        public SetupLinkAnimation(View v, LinkAnimationType animType) {
	            mView = v;
	            mAnimType = animType;
	            final Object tag = v.getTag();
                if (tag != null) {
                    mLinkViewData = (LinkviewData) tag;
                }
                
	            if (animType == LinkAnimationType.ANIM_SHOWFADE) {
	                mShow = AnimationUtils.loadAnimation(getContext(), R.anim.show);
	                mFade = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
	                
	                final Animation.AnimationListener showListener = new Animation.AnimationListener() {
	                    
	                    @Override
	                    public void onAnimationStart(Animation animation) {
	                    }
	                    
	                    @Override
	                    public void onAnimationRepeat(Animation animation) {
	                        
	                    }
	                    
	                    @Override
	                    public void onAnimationEnd(Animation animation) {
	                        // The fade starts 100 ms after the show ends. Both entries are removed
	                        // at this point, so the latch can open while the fade is still
	                        // pending.
	                        final Runnable r = new Runnable() {
	                            @Override
	                            public void run() {
	                                mView.startAnimation(mFade);
	                            }
	                        };
	                        // postDelayed belongs to the outer group, so the fade start runs on
	                        // the main thread.
	                        postDelayed(r, 100);
	                        removeActiveAnimation(mShow);
	                        removeActiveAnimation(mFade);
	                    }
	                };
	                mShow.setAnimationListener(showListener);
	                
	                final Animation.AnimationListener fadeListener = new Animation.AnimationListener() {
	                    
	                    @Override
	                    public void onAnimationStart(Animation animation) {
	                    }
	                    
	                    @Override
	                    public void onAnimationRepeat(Animation animation) {
	                    }
	                    
	                    @Override
	                    public void onAnimationEnd(Animation animation) {
	                        // Same end handling as SingleVideoAnimationListener, except that type
	                        // 19 links are not exempt from hiding and the group is not brought to
	                        // front.
	                        final Object tag = mView.getTag();
	                        if (tag != null) {
	                            final LinkviewData data = (LinkviewData) tag;
	                            data.setBackgroundShow(false);
	                            if (data.getIcon() == null) {
	                                data.setVisible(false);
	                                mView.setVisibility(View.INVISIBLE);
	                            } else {
	                                mView.postInvalidate();
	                            }
	                            
	                        }
	                        postInvalidate();
	                    }
	                };
	                mFade.setAnimationListener(fadeListener);
	            }
	            else if (animType == LinkAnimationType.ANIM_SINGLEVIDEO) {
	                mSingleVideo = AnimationUtils.loadAnimation(getContext(), R.anim.single_video_anim);
	                mSingleVideo.setAnimationListener(
	                        new SingleVideoAnimationListener(mView)
	                );
	            }
	        }
	        
	        @Override
	        public void run() {
	            // The view is shown before its animation starts. The data is marked visible here
	            // only when there is an icon, but mLinkViewData is marked visible again at the end
	            // regardless.
	            mView.setVisibility(View.VISIBLE);
	            final Object tag = mView.getTag();
	            if (tag != null) {
	                final LinkviewData data = (LinkviewData) tag;
	                
	                data.setBackgroundShow(true);
	                if (data.getIcon() != null) {
	                    data.setVisible(true);
	                } 
	           
	            }

	            if (mAnimType == LinkAnimationType.ANIM_SHOWFADE) {
	                // Animations are registered before they start, so their end callbacks find and
	                // remove them and can release the latch.
	                mActiveAnimations.put(mShow, new Object());
                    mActiveAnimations.put(mFade, new Object());
                    
	                mView.startAnimation(mShow);
	            } else if (mAnimType == LinkAnimationType.ANIM_SINGLEVIDEO){
	                mActiveAnimations.put(mSingleVideo, new Object());
	                mView.startAnimation(mSingleVideo);
	            }
	            
	            mView.setVisibility(View.VISIBLE);
	            if (null != mLinkViewData) {
	                mLinkViewData.setVisible(true);
	            }
	        }
	    }
	    
	    /**
	     * Posts the visibility switch first. It then either only autostarts a lone video view or
	     * schedules one treatment per link view, and finally waits for all animations before
	     * clearing its state.
	     */
	    @Override
	    public void run() {
	        final int childCount = getChildCount();
	        long sysTime = SystemClock.uptimeMillis();
	        uiHandler.postAtTime(
	                new VisibleSetupRunnable(childCount), SetupAnimationThread.this, sysTime + 10);
	        // Child 1 is the first link view. With exactly one link view that is a video surface,
	        // no animation is scheduled and the thread ends without waiting.
	        final View firstChild = getChildAt(1);
	        if (childCount == 2 && firstChild instanceof VideoSurfaceView) {
	            final LinkviewData data = (LinkviewData) firstChild.getTag();
                if (null != data) {
                    final LinkActivator videoActivator = data.getLinkActivator();
                    if (null != videoActivator) {
                        final Link videoLinkRaw = videoActivator.getLink();
                        if (null != videoLinkRaw) {
                            final VideoMP4Link videoLink = (VideoMP4Link) videoLinkRaw;
                            if (videoLink.isAutoPlay()) {
                                if (false == videoLink.isPopup()) {
                                    uiHandler.postDelayed(new AutoStartVideoEvent(
                                            (VideoSurfaceView) firstChild), 10);
                                }
                            }
                        }
                    }
                }

                // Nothing was registered in this path, so the map is cleared and the thread
                // forgets itself without waiting on the latch.
                mActiveAnimations.clear();
                
                mAnimationSetupThread = null;
	        } else {
                // Each link view gets one treatment: web and inline overlays get the single-shot
                // animation, plain link views get the show/fade pair, non-popup autoplay videos
                // get an autostart, and slideshows get nothing.
                for (int i = 1; i < childCount; i++) {
                    final View child = getChildAt(i);
                    // Every link view must carry a LinkviewData tag with an activator here,
                    // although only the video branch uses the link.
                    final Link link = ((LinkviewData) child.getTag()).getLinkActivator().getLink();

                    final boolean isHtmlOverlay = (child instanceof WebView) || (child instanceof BrightCoveInlineVideoView);
                    final boolean isVideo;
                    final boolean isSlideshow;
                    if (!isHtmlOverlay) {
                        isVideo = child instanceof VideoSurfaceView;
                        isSlideshow = !isVideo && child instanceof SlideshowView;
                    } else {
                        isVideo = false;
                        isSlideshow = false;
                    }
                    
                    if (isHtmlOverlay) {
                        final SetupLinkAnimation anim = new SetupLinkAnimation(child, 
                                LinkAnimationType.ANIM_SINGLEVIDEO);
                        uiHandler.postAtTime(anim, SetupAnimationThread.this, sysTime + 10);
                    } else if (!isVideo && !isSlideshow) {
    	                final SetupLinkAnimation anim = new SetupLinkAnimation(child, 
    	                        LinkAnimationType.ANIM_SHOWFADE);
    	                uiHandler.postAtTime(anim, SetupAnimationThread.this, sysTime + 10);
    	            } else if (isVideo) {
                        final VideoMP4Link videoLink = (VideoMP4Link) link;               
                        if (videoLink.isAutoPlay()) {
                            if (false == videoLink.isPopup()) {
                                uiHandler.postDelayed(new AutoStartVideoEvent(
                                        (VideoSurfaceView) child), 10);
                            }
                        }	      
    	            }
                }
	            
                // Blocks until an animation end empties the active map or the thread is
                // interrupted; an interruption is ignored and the cleanup below still runs.
                try {
                    mAnimationsLatch.await();
                } catch (InterruptedException e) {
                }
                
                mActiveAnimations.clear();
                
                mAnimationSetupThread = null;
	        }
	    }
	    
        /**
         * Called by resetAnimations. It cancels every registered animation, iterating over a
         * snapshot array so that changes to the map during cancelling cannot break the loop. It
         * then drops all posts tagged with this thread and interrupts the latch wait.
         */
        @Override
	    public void interrupt() {
	        final Set<Animation> anims = mActiveAnimations.keySet();
	        final Object[] animsArr = anims.toArray();
	        for (int i = 0; i < animsArr.length; i++) {
	            final Animation a = (Animation) animsArr[i];
	            a.cancel();
	        }
	        mActiveAnimations.clear();
	        uiHandler.removeCallbacksAndMessages(SetupAnimationThread.this);
	        super.interrupt();
	    }
	}
	
    /**
     * Selects which animations SetupLinkAnimation loads and starts.
     */
    private enum LinkAnimationType {
        ANIM_SHOWFADE,
        ANIM_SINGLEVIDEO
    }
    
    public void setWebLinkLoadEnabled(boolean flag) {
        mIsWebLinkLoadEnabled = flag;
    }
    
    public boolean isWebLinkLoadEnabled() {
        return mIsWebLinkLoadEnabled;
    }
    
    /**
     * Reports whether both ends of a gesture fall inside the same type 19 link whose matching
     * child is a WebView. Screen points are converted to link coordinates first, and hit is called
     * with false so that no action runs.
     */
    public boolean checkHitOnWebOverlay(final MotionEvent e1, final MotionEvent e2, final float distX, final float distY) {
        boolean ret = false;
        
        final int x1 = (int)e1.getX();
        final int y1 = (int)e1.getY();
        final int x2 = (int)e2.getX();
        final int y2 = (int)e2.getY();
        
        if (null != links && null != scaler) {
            // i pairs the entry at list position k with child k+1, since child 0 is the icon
            // layout.
            int i = 1;
            for (final LinkActivator linkAct : links) {
                final Link link = linkAct.getLink();
                
                if (link.getType() == 19
                        && linkAct.hit(
                                scaler.getRealX(x1),
                                scaler.getRealY(y1),
                                false)
                        && linkAct.hit(
                                scaler.getRealX(x2),
                                scaler.getRealY(y2),
                                false)
                        ) {
                    final View v = getChildAt(i);
                    if (v instanceof WebView) {
                        ret = true;
                        break;
                    }
                }
                
                i++;
            }
        }
        
        return ret;
    }
    
    /**
     * Stops the animation thread before the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        resetAnimations();
        
        super.onDetachedFromWindow();
    }
   
    /**
     * Starts a new thread only when none exists or the last one has finished, so repeated calls
     * from dispatchDraw do not stack threads.
     */
    public void restartAnimations() {
    	if (mAnimationSetupThread == null || !mAnimationSetupThread.isAlive()) {
    		mAnimationSetupThread = new SetupAnimationThread();
    		mAnimationSetupThread.start();
    	}
    }

    /**
     * Interrupts a running thread and always forgets it, so the next restartAnimations starts a
     * fresh one.
     */
    public void resetAnimations() {
        if (null != mAnimationSetupThread && mAnimationSetupThread.isAlive()) {
            mAnimationSetupThread.interrupt();
        }
        
        mAnimationSetupThread = null;
    }
    
    /**
     * After the children are drawn, each frame drawn while not visible schedules restartAnimations
     * 100 ms later; those calls start nothing while the thread is alive.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	super.dispatchDraw(canvas);
    	if (!visible) {
            final Runnable restartTask = new Runnable() {
                @Override
                public void run() {
                    restartAnimations();
                }
            };
            
            postDelayed(restartTask, 100);
    	}
    }
    
    /**
     * Forwards a touch to the first panel-animation link whose swipe gallery has exactly one
     * entry, if its child is an inline video view, and returns that view's answer. Returns false
     * when no link qualifies.
     */
    public boolean checkTouchOnPanelAnimationWithGallery(final MotionEvent ev) {
        boolean ret = false;
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        
        if (null != links && null != scaler) {
            int linkViewIndex = 1;
            for (final LinkActivator linkAct : links) {
                final Link link = linkAct.getLink();
                if (link.getType() == 19) {
                    final HTMLLink paLink = (HTMLLink) link;
                    if (paLink.isPanelAnimationLink()) {
                        final PanelAnimation pa = paLink.getPanelAnimation();
                        if (pa.hasSwipeGallery() && 1 == pa.getSwipeGalleryListSize()) {
                            final View childView = getChildAt(linkViewIndex);
                            if (childView instanceof BrightCoveInlineVideoView) {
                                final BrightCoveInlineVideoView paView = (BrightCoveInlineVideoView) childView;
                                
                                // The event is copied and moved into the child's coordinates by
                                // adding this view's scroll and subtracting the child's position;
                                // for example, x 400 with scroll 0 and child left 150 becomes 250.
                                final MotionEvent localEv = MotionEvent.obtain(ev);
                                localEv.offsetLocation(
                                        getScrollX() - paView.getLeft(), 
                                        getScrollY() - paView.getTop());
                                ret = paView.checkTouchOnSwipeGallery(localEv);
                                
                                break;
                            }
                        }
                    }
                }
                
                linkViewIndex++;
            }
        }
        
        return ret;
    }
    
    /**
     * Tests the point, converted to link coordinates, against activators from smallest to largest
     * area. With executeActions, the first hit decides: type 7 returns false, while types 2 and 17
     * forward the tap to their view and return true, as does any other type except 19. Otherwise
     * ret holds the result of the last activator tested.
     */
    public boolean hit(int x, int y, boolean executeActions) {
    	if (null != links) {
    		boolean ret = false;
    		
    		for(int i = 0; i < links.size(); i++) {
    		    final LinkActivator linkActivator = links.get(i);
    		    
    		    if (mIsLinksEnabled) {
    		        ret = linkActivator.hit(scaler.getRealX(x), scaler.getRealY(y), executeActions);
    		        if (ret && executeActions) {
    		            final Link link = linkActivator.getLink();
    		            final int linkType = link.getType();
    		            // A type 7 hit returns false to the caller even though its activator was
    		            // hit with executeActions set.
    		            if (linkType == 7) {
    		                return false;	
    		            }
    		            // Type 19 hits do not return, so the loop continues and later activators
    		            // overwrite ret.
    		            if (linkType != 19) {
    		                switch (linkType) {
                                case 2:
                                    // Links are sorted by area but views stay in the order they
                                    // were added, so the view is found through its tag.
                                    final View rawChildView = getChildAt(indexOfLinkView(linkActivator));
                                    if (rawChildView instanceof VideoSurfaceView) {
                                        final VideoSurfaceView childView = (VideoSurfaceView) rawChildView;
                                        childView.processHitOnVideo();
                                    }
                                    
                                    break;
                                case 17: 
                                    final View rawChildView_ = getChildAt(indexOfLinkView(linkActivator));
                                    if (rawChildView_ instanceof SlideshowView) {
                                        final SlideshowView sview = (SlideshowView) rawChildView_;

                                        // Converts to the slideshow's unscaled local coordinates;
                                        // for x 500, left 300 and scale 2, sviewX is 100.
                                        final float sviewX = (float)(x - sview.getLeft())/(float)scaler.getScale();
                                        final float sviewY = (float)(y - sview.getTop())/(float)scaler.getScale();

                                        sview.emulateHit(sviewX, sviewY);
                                    }
                                    break;
                                    
                                    default:
                                        break;
                            }
                            return true;
    		            } 
    		        }
    		    }
    		} // for
    		
    		return ret;
    	}
    	return false;
    }
    
    
    /** Child index of the link's own view (the views stay in the order the links were added, the links are sorted by area). */
    private int indexOfLinkView(final LinkActivator linkActivator) {
        // Returns -1 when no view carries this activator. getChildAt(-1) then yields null, and the
        // instanceof checks in hit skip the action.
        for (int j = 1; j < getChildCount(); j++) {
            final Object tag = getChildAt(j).getTag();
            if (tag instanceof LinkviewData && ((LinkviewData) tag).getLinkActivator() == linkActivator)
                return j;
        }
        return -1;
    }

    /**
     * Only the parent matters: when it is a PDFViewLayout its zoom features are disabled, and the
     * flag is not read.
     */
    @Override
    public void disableZoomByJavascriptAlert(final boolean disableZoomFlag) {
        final ViewParent rawPt = getParent();
        if (null != rawPt && rawPt instanceof PDFViewLayout) {
            final PDFViewLayout pt = (PDFViewLayout) rawPt;
            pt.disableZoomFeatures();
        }
    }
    
    /**
     * Acts only when the state actually changes. Disabling also stops the animation thread. Either
     * direction shows or hides the icon layout and every link view except those of types 7 and 19,
     * whose web and inline views keep their visibility.
     */
    @Override
    public void enablePageLinksByJavascriptAlert(final boolean enableLinks) {
        final int childCount = getChildCount();
        if (mIsLinksEnabled != enableLinks) {
            // 1. turn on/off page links
            mIsLinksEnabled = enableLinks;
            if (!mIsLinksEnabled) {
                // stop animation for all display links
                resetAnimations();
            }
            
            // 2. turn on/off all link views except web and HTML overlays.
            
            // this is special icon which should be displayed for each link overlay activator
            final View iconLayout = getChildAt(0);
            iconLayout.setVisibility(mIsLinksEnabled ? View.VISIBLE : View.INVISIBLE);
            
            for (int j = 1; j < childCount; j++) {
                final View viewCandidateFor = getChildAt(j);
                final Object tagCandidateFor = viewCandidateFor.getTag();
                final LinkviewData lData;
                LinkActivator lAct = null;
                Link nextLink = null;
                
                if (null != tagCandidateFor 
                        && tagCandidateFor instanceof LinkviewData) {

                    lData = (LinkviewData) tagCandidateFor;                
                    lAct = lData.getLinkActivator();                    
                    
                    if (null != lAct) {
                        nextLink = lAct.getLink();
                        
                        if (nextLink.getType() != 19
                                && nextLink.getType() != 7) {
                            lData.setVisible(mIsLinksEnabled);
                            viewCandidateFor.setVisibility(mIsLinksEnabled ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Pauses each web overlay and clears its content; other link views are left alone.
     */
    public void finishWebViews() {
        final int childCount = getChildCount();
        for (int i = 1; i < childCount; i++) {
            final View cv = getChildAt(i);
            if (cv instanceof WebView) {
                final WebView cwv = (WebView) cv;
                cwv.onPause();
                cwv.clearView();
            }
        }
    }
    
    /**
     * Disabling links here is the same as the JavaScript call with enableLinks set to false.
     */
    @Override
    public void disableLinks(final boolean isLinksDisabled) {
    	enablePageLinksByJavascriptAlert(!isLinksDisabled);
    }
}
