/*
 * Shows a carousel of slide images as an ImageView, either inline or inside a dialog, with a
 * bottom counter strip and optional caption, arrow, full-screen and close overlays. Each slide
 * bitmap comes from the shared bitmap LRU cache or is decoded from the file cache; when neither
 * has it, a black placeholder with a wait message is drawn instead. A main-thread Handler, with
 * this view as the token, runs a chain of RenderSlideEvent runnables that advance position and
 * call renderSlide. stopTimer, detach and touches cancel that chain by removing the token's
 * callbacks, and restartTimer re-arms it. onDraw records the overlay rectangles that onTouchEvent
 * later hit-tests.
 */
package com.galtero.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.FileCache;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.SlideShowDialog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class SlideshowView extends ImageView {	
	private volatile CarouselLink link;
	private Context mContext;
	/**
	 * Shared bitmap cache keyed by the slide image string; renderSlide fills it after each
	 * successful decode so later visits skip the file read.
	 */
	private LruCache<String, BitmapDebugContainer> mBC;

	private FileCache mFC;

	private Bitmap mainBitmap;

	private Bitmap empty;

	private Handler mUIHandler;

	/**
	 * Index of the slide to render next; RenderSlideEvent can push it one past the last slide, and
	 * renderSlide then clamps or wraps it.
	 */
	private int position = 0;

	private String mBaseURL;

	private Animation fadeAnimation;

	private Animation showAnimation;

	/**
	 * Pixel height of the counter strip at the bottom of the view; the slide area ends at
	 * getHeight() minus this.
	 */
	private final int SLIDE_NUMBER_FIELD_HEIGHT = 12;
	private final int CONTROLS_OFFSET = 5;
	private final int CLOSE_BUTTON_OFFSET = 7;
	private final float SLIDE_URLAREA_RELATIVE_SIZE = 0.18f;
	
	/**
	 * Evaluated during construction, before layout, so x2 and y2 start from a zero size; recalcXYs
	 * sets real values at the start of every onDraw.
	 */
	private int x1 = 0, y1 = 0, x2 = getWidth(), y2 = getHeight() - SLIDE_NUMBER_FIELD_HEIGHT;

	private Rect leftRect;
	private Rect rightRect;
	private Rect closeRect;
	private Rect fullScreenRect;
	private Rect slideUrlRect;

	private boolean isDialog = false;
	/**
	 * Becomes true the first time a real slide bitmap is rendered and never resets; until then
	 * onDraw skips the caption, buttons and controls.
	 */
	private boolean scaledEmptyBitmapCreated = false;

	private static final String LOG_TAG = "SlideshowView";
	private static final boolean DEBUG = false;
	
	/**
	 * Index of the slide renderSlide last finished with; drawing and touch handling use it
	 * whenever position has moved ahead of what is on screen.
	 */
	private volatile int positionControl = 0;		
	private int dialogWidth = 0, dialogHeight = 0;
	private Dialog parent = null;
	/**
	 * 16 KB scratch buffer reused by every decode here, both by BitmapFactory and by
	 * BitmapHelper.loadFromFile.
	 */
	private byte[] mTempImageBuf = new byte[16 * 1024];	
	
	/**
	 * The dialog width and height, when positive, size the placeholder bitmap instead of the
	 * link's own box; parent is the dialog the close button cancels.
	 */
	public SlideshowView(Context context, CarouselLink l, boolean isD, int dialogWidth, int dialogHeight, Dialog parent) {
		super(context);
		this.dialogWidth = dialogWidth;
		this.dialogHeight = dialogHeight;
		mContext = context;
		link = l;
		isDialog = isD;
		this.parent = parent;
		init();
	}
	
	/**
	 * Leaves the dialog size at zero, so the placeholder takes the link's box size, and leaves
	 * parent null, so touching the close area does nothing.
	 */
	public SlideshowView(Context context, CarouselLink l, boolean isD, Object fake) {
		super(context);
		mContext = context;
		link = l;
		isDialog = isD;
		init();
	}
		
	private void init() {
	    setBackgroundColor(Color.TRANSPARENT);
		mFC = GalteRoApplication.getInstance().getFileCacheInstance();
		mBC = GalteRoApplication.getInstance().getBitmapCache();
		mUIHandler = new Handler(Looper.getMainLooper());		
		fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeslide);
		showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.showslide);
        fadeAnimation.setAnimationListener(fadeAnimationListener);
        mBaseURL = Config.generateBaseURL();
        			        
        // build the placeholder bitmap showing the wait message
        String wait_message;
        float textWidth;
        float textHeight;
        // The placeholder is at least 1x1 because Bitmap.createBitmap rejects zero or negative
        // sizes; for example a link with X1 = X2 = 10 gives a width of 1.
        if (dialogWidth > 0) {
        	textWidth = dialogWidth;
        } else {
        	textWidth = (link.getX2() - link.getX1()) >= 1 ? (link.getX2() - link.getX1()) : 1;
        }
        if (dialogHeight > 0) {
        	textHeight = dialogHeight;
        } else {
        	textHeight = (link.getY2() - link.getY1()) >= 1 ? (link.getY2() - link.getY1()) : 1;
        }        
        empty = Bitmap.createBitmap((int)textWidth, (int)textHeight, Bitmap.Config.ARGB_4444);        
        Canvas canvas = new Canvas(empty);
        wait_message = mContext.getString(R.string.msg_wait);   
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Paint blackPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        blackPaint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(24f);
        Rect bounds = new Rect();
        paint.getTextBounds(wait_message, 0, wait_message.length(), bounds);
        paint.setColor(Color.WHITE);
        canvas.drawRect(new Rect(0, 0, (int)textWidth, (int)textHeight), blackPaint);
        // Centred horizontally on the measured text width; the y value is the text baseline,
        // placed at half the height.
        canvas.drawText(wait_message, (textWidth - bounds.width()) / 2f, (textHeight) / 2f, paint);
        
        // checkDelay = true delays the first render by about two seconds when the link
        // auto-slides.
        initTimer(true);
	}

	/**
	 * Slide period in milliseconds used when the link's delay is 0.
	 */
	private final long INITIAL_START_LATCH = 3000;
	
	/**
	 * Returns false only when it wrapped back to the first slide, otherwise true. A cached or
	 * decoded bitmap starts the fade animation, whose listener then swaps the image in; with no
	 * bitmap the view falls back to the placeholder.
	 */
	private boolean renderSlide() {		
		Bitmap bmp = null;
		boolean ret = true;
				
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = true;		
		opt.inTempStorage = mTempImageBuf;
			
		RandomAccessFile raf = null;
		ArrayList<CarouselLink.Slide> slides = link.getSlideList();
		if (slides != null) {			
			try {
				// With 3 slides and position 3, "stop" clamps position to 2 and returns without
				// redrawing; any other option wraps to slide 0.
				if (position > slides.size()-1) {							
					if(link.getLastPageOption().equals("stop")) {
						// stay on last slide - do nothing/cancel task
						position = slides.size() - 1;
						// RenderSlideEvent posts its successor before calling renderSlide, so this
						// removal is what actually ends auto-advance at the last slide.
						mUIHandler.removeCallbacksAndMessages(this);
						return true;							
					} else { 
						position = 0;
						ret = false;
					}
				}
				
				String img = slides.get(position).getSlideImage();

				if (img != null && !img.equals("")) {								
					BitmapDebugContainer bmpCont = mBC.get(img);
					if (bmpCont != null) {
						bmp = bmpCont.getBitmap();
					}
					if (bmp == null) {	
						// Only a file already present in the file cache is decoded; the
						// RandomAccessFile is closed in the finally block whether decoding
						// succeeds or fails.
						FileCache.CachedFileInfo fi = mFC.checkFile(img);						
						if (fi != null) {							
							raf = new RandomAccessFile(fi.getFileName(), "rw");  
							bmp = BitmapFactory.decodeFileDescriptor(raf.getFD(), null, opt);							
							if (bmp != null) {
								mBC.put(img, new BitmapDebugContainer(bmp));
							}
						}	
					}
				}					
			} catch(ArrayIndexOutOfBoundsException aioobe) {
				// On these failures every pending render for this view is cancelled and the
				// placeholder is shown below, since bmp stays null.
				mUIHandler.removeCallbacksAndMessages(this);
				bmp = null;
			} catch (IOException e) {
				mUIHandler.removeCallbacksAndMessages(this);
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException ioe) { }	
				}
			}
		}
		
		if (bmp != null) {
			mainBitmap = bmp;				
			startAnimation(fadeAnimation);
		} else {
			// positionControl is still updated here so the counter and caption follow the index
			// even though only the placeholder is drawn.
			bmp = empty;
			mainBitmap = null;
			positionControl = position;
			setImageBitmap(mainBitmap);
			return ret;
		}
		
		positionControl = position;
		
		// From here the first real bitmap flips scaledEmptyBitmapCreated, which turns on the
		// overlays in onDraw.
		if(bmp.equals(empty) || scaledEmptyBitmapCreated) {
			return ret;
		}			
		
		scaledEmptyBitmapCreated = true;
		return ret;
	}
	
	/**
	 * The period is the link's delay, or 3000 ms when that is 0. The first event runs 2001 ms
	 * ahead when checkDelay is set and the link auto-slides, otherwise 50 ms ahead. Nothing is
	 * posted when there are no slides, and the view itself is the token that every
	 * removeCallbacksAndMessages(this) matches.
	 */
	private void initTimer(boolean checkDelay) {
		final long duration;
		
		if(link.getDelay() == 0) {
			duration = INITIAL_START_LATCH;
		} else {
			duration = link.getDelay();
		}
		
		List<CarouselLink.Slide> slides = link.getSlideList();
		if (slides != null && slides.size() > 0) {
			mUIHandler.postAtTime(new RenderSlideEvent(duration), this, ((checkDelay && link.getAutoSlide()) ? (SystemClock.uptimeMillis() + 2001) : (SystemClock.uptimeMillis() + 50)));
		}
	}
	
	/**
	 * With auto-slide on, each run posts the next event one period ahead and then increments
	 * position before rendering, so the chain continues until the token's callbacks are removed.
	 * With auto-slide off, it renders the current position once.
	 */
	private final class RenderSlideEvent implements Runnable {
		private long mDuration;
		public RenderSlideEvent(long d) {
			mDuration = d;
		}
		
		public void run() {
			// mUIHandler becomes null in onDetachedFromWindow, so an event still running after
			// detach stops here.
			if (mUIHandler == null) {
				return;
			}
			if(link.getAutoSlide()) {
				mUIHandler.postAtTime(new RenderSlideEvent(mDuration), SlideshowView.this, (SystemClock.uptimeMillis() + mDuration));				
				position++;
			}
			renderSlide();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (link == null) {
			return;
		}
		
		ArrayList<CarouselLink.Slide> slides = link.getSlideList();
		// Bounds are recomputed on each draw because the real size is known only after layout.
		recalcXYs();
		drawMainBitmap(canvas);
		drawSlideNumber(canvas, slides);
		
		if(scaledEmptyBitmapCreated) {
			// drawSlideUrl must run before drawSlideControls, which places the arrows inside the
			// slideUrlRect it sets.
			drawSlideUrl(canvas, slides);
		}
		
		if(!isDialog && scaledEmptyBitmapCreated) {
			drawSlideFullScreen(canvas, slides);
		}
		
		// Arrows appear in the dialog, or inline only when the link does not auto-slide.
		if((isDialog || !link.getAutoSlide()) && scaledEmptyBitmapCreated) {
			drawSlideControls(canvas, slides);
		}
		
		if(isDialog && scaledEmptyBitmapCreated ) {
			drawCloseButton(canvas);
		}
	}

	/**
	 * Reused on every frame so that drawing the main bitmap allocates nothing beyond the first
	 * Paint.
	 */
	private Matrix mMainBitmapMatrix = new Matrix();
	private RectF mViewRect = new RectF();
	private RectF mMainBitmapRect = new RectF();
	private Paint mMainBitmapPaint = null;
	
	private void drawMainBitmap(Canvas canvas) {
		mMainBitmapMatrix.reset();
		mViewRect.set(0, 0, getWidth(), getHeight());

		if (mainBitmap != null) {
			if (mMainBitmapPaint == null) {
				mMainBitmapPaint = new Paint();
				mMainBitmapPaint.setAntiAlias(true);
				mMainBitmapPaint.setDither(true);
				mMainBitmapPaint.setFilterBitmap(true);
			}
			mMainBitmapRect.set(0, 0, mainBitmap.getWidth(), mainBitmap.getHeight());
			// ScaleToFit.CENTER keeps the aspect ratio: a 400x200 bitmap in a 200x200 view scales
			// by 0.5 to 200x100 with its top at y = 50. The counter strip is drawn over the bottom
			// afterwards.
			mMainBitmapMatrix.setRectToRect(mMainBitmapRect, mViewRect, ScaleToFit.CENTER);
			
			canvas.drawBitmap(mainBitmap, mMainBitmapMatrix, mMainBitmapPaint);
		} else {
			mMainBitmapRect.set(0, 0, empty.getWidth(), empty.getHeight());
			mMainBitmapMatrix.setRectToRect(mMainBitmapRect, mViewRect, ScaleToFit.CENTER);
			
			canvas.drawBitmap(empty, mMainBitmapMatrix, null);
		}
	}
	
	/**
	 * The icon is decoded from resources on every draw. Its hit area runs from the icon's left
	 * edge to the view's right edge and from the top down to the icon height plus the offset; for
	 * example a 32 px icon in a 300 px view spans x 261 to 300 and y 0 to 39.
	 */
	private void drawCloseButton(Canvas canvas) {			
		Bitmap close;
		close = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.delete);
		int _x = x2 - close.getWidth() - CLOSE_BUTTON_OFFSET;
		int _y = y1 + close.getHeight() + CLOSE_BUTTON_OFFSET;			
		canvas.drawBitmap(close, _x, y1 + CLOSE_BUTTON_OFFSET, new Paint());			
		closeRect = new Rect(_x, y1, x2, _y);			
	}

	private void drawSlideNumber(Canvas canvas, ArrayList<CarouselLink.Slide> slides) {
		if (slides == null) {
			return;
		}
		
		int size = slides.size();
		// Shows position + 1 while position matches the last rendered index, otherwise the raw
		// position; for 5 slides with both at 2 the text is "3 of 5".
		int _position = position == positionControl ? position + 1 : position;
		String number = _position + " of " + size;
		Rect bounds = new Rect();		
		Rect rectBounds = new Rect(x1, y2, x2, y2 + SLIDE_NUMBER_FIELD_HEIGHT);			
		Paint rectPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		rectPaint.setColor(Color.BLACK);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.getTextBounds(number, 0, number.length(), bounds);
		paint.setTextSize(10);
		int textShiftX = getWidth()/2 - bounds.width()/2;
		// y2 - y1 + 12 equals the view height, so the baseline sits one pixel above the bottom of
		// the strip.
		int textShiftY = y2 - y1 + SLIDE_NUMBER_FIELD_HEIGHT;
		bounds.offset(textShiftX, textShiftY);
		RectF rounds = new RectF(rectBounds);
		canvas.drawRect(rounds, rectPaint);
		canvas.drawText(number, textShiftX, textShiftY - 1, paint);		
	}

	private void recalcXYs() {
		x1 = 0; 
	    y1 = 0; 
	    x2 = getWidth(); 
	    y2 = getHeight() - SLIDE_NUMBER_FIELD_HEIGHT;
	}

	/**
	 * The caption band covers the bottom 18% of the area above the counter strip; at a view height
	 * of 212 this gives _y2 = 200 and a band from 164 to 200. The band rectangle is stored even
	 * when the slide has no text, because the arrows and touch handling rely on it.
	 */
	private void drawSlideUrl(Canvas canvas, ArrayList<CarouselLink.Slide> slides) {
		if (slides == null) {
			return;
		}

		int size = slides.size();
		if (position > size) {
			return;
		}

		int _position = position == positionControl ? position : positionControl;
		
		Rect bounds = new Rect();
		CarouselLink.Slide curSlide = link.getSlide(_position);
		String number = curSlide != null ? curSlide.getSlideText() : null;		
		int _y2 = y2 - y1;
		Rect rectBounds = new Rect(x1, (int) (_y2 - SLIDE_URLAREA_RELATIVE_SIZE * _y2), x2, _y2);
		slideUrlRect = rectBounds;
		
		// Only the dialog darkens the band with a half-transparent black; inline captions are
		// drawn directly over the slide.
		if (isDialog) {
			if (mNumberRectPaint == null) {
				mNumberRectPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				mNumberRectPaint.setColor(Color.argb(128, 0, 0, 0));
			}
			RectF rounds = new RectF(rectBounds);
			canvas.drawRect(rounds, mNumberRectPaint);
		}

		if(number == null)
			return;

		int textSize = this.isDialog ? 18 : 10;
		
		// Created once, so the text size follows isDialog at the first call; isDialog is set only
		// in the constructors.
		if (mNumberTextPaint == null) {
			mNumberTextPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			mNumberTextPaint.setColor(Color.WHITE);
			mNumberTextPaint.setAntiAlias(true);
			mNumberTextPaint.setTextSize(textSize);
		}
		mNumberTextPaint.getTextBounds(number, 0, number.length(), bounds);
		int textShiftX = getWidth()/2 - bounds.width()/2;
		// The baseline is placed at the vertical middle of the caption band.
		int textShiftY = _y2 - rectBounds.height() / 2;
		bounds.offset(textShiftX, textShiftY);
		canvas.drawText(number, textShiftX, textShiftY, mNumberTextPaint);
	}
	
	private Paint mNumberRectPaint = null;
	private Paint mNumberTextPaint = null;

	/**
	 * Draws the full-screen icon at the top-left only once it is in the file cache, and stores its
	 * bounds for hit testing. Any exception is swallowed, so a missing or broken icon just leaves
	 * the button out.
	 */
	private void drawSlideFullScreen(Canvas canvas, ArrayList<CarouselLink.Slide> slides) {
		try {
			Bitmap fullScreenButton = null;
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			String fullScreenIconURL = link.getFullScreeenIcon();
			
			FileCache.CachedFileInfo fi = mFC.checkFile(fullScreenIconURL);
			if(fi != null) {
				fullScreenButton = BitmapHelper.loadFromFile(fi.getFileName(), mTempImageBuf);		
				fullScreenRect = new Rect(x1, y1, x1 + fullScreenButton.getWidth(), y1 + fullScreenButton.getHeight());			
				canvas.drawBitmap(fullScreenButton, x1, 0, paint);	
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Both arrow icons must already be in the file cache, or nothing is drawn and the old hit
	 * rectangles stay. Both are sized from the right icon and centred vertically in the caption
	 * band; a band with top 164 and height 36 and a 24 px icon gives y = 170.
	 */
	private void drawSlideControls(Canvas canvas, ArrayList<CarouselLink.Slide> slides) {
		try {
			Bitmap leftButton = null;
			Bitmap rightButton = null;
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

			String leftButtonUrl = link.getLeftIcon();
			String rightButtonUrl = link.getRightIcon();
			
			FileCache.CachedFileInfo fi = mFC.checkFile(rightButtonUrl);
			if(fi != null)
				rightButton = BitmapHelper.loadFromFile(fi.getFileName(), mTempImageBuf);
			
			fi = mFC.checkFile(leftButtonUrl);
			if(fi != null) {
				leftButton = BitmapHelper.loadFromFile(fi.getFileName(), mTempImageBuf);
			}			
			
			if(leftButton == null || rightButton == null) { 
				return; 
			}			
			
			int bitmapWidth = rightButton.getWidth();
			int bitmapHeight = rightButton.getHeight();
			
			int controlsY = slideUrlRect.top;						
			int y = controlsY + (int)((slideUrlRect.height() - bitmapHeight) / 2);
			int xr = x2 - bitmapWidth - CONTROLS_OFFSET;
			int xl = x1 + CONTROLS_OFFSET;
			canvas.drawBitmap(rightButton, xr, y, paint);			
			canvas.drawBitmap(leftButton, xl, y, paint);
			
			rightRect = new Rect(xr, y, xr + bitmapWidth, y + bitmapHeight);
			leftRect = new Rect(xl, y, xl + bitmapWidth, y + bitmapHeight);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Cancels the running animation and every render queued for this view; restartTimer resumes.
	 */
	public void stopTimer() {
		this.clearAnimation();
		mUIHandler.removeCallbacksAndMessages(this);
	}
	
	/**
	 * Posted to the view's own queue. It clears the touch flag, re-arms the timer unless a "stop"
	 * carousel is already past its last slide, makes the view visible again after the dialog hid
	 * it, and renders the current slide right away.
	 */
	public void restartTimer() {
		post(new Runnable() {
			public void run() {
				mHandledByOnTouchEvent = false;
				
				if (link == null) {
					return;
				}
				
				ArrayList<CarouselLink.Slide> slides = link.getSlideList();
				if (slides == null || slides.size() == 0) {
					return;
				}
				
				if(!link.getLastPageOption().equals("stop") || position <= link.getSlideList().size()-1) {
					initTimer(false);
				}
		         
				setVisibility(View.VISIBLE);
				renderSlide();
			}
		});
	}
	
	/**
	 * Opens the full screen dialog if the given point hits the full screen button
	 * and the touch was not already handled by onTouchEvent.
	 * @param x
	 * @param y
	 */
	public void emulateHit(float x, float y) {
		// Rounds x + 0.5, so x = 10.2 tests column 11. Skipped when onTouchEvent already opened
		// the dialog for this touch.
		if(!mHandledByOnTouchEvent && (fullScreenRect != null) && fullScreenRect.contains(Math.round(x + 0.5f), Math.round(y + 0.5f))) {
			this.clearAnimation();		
			mUIHandler.removeCallbacksAndMessages(this);	
			this.setVisibility(View.GONE);
			this.destroyDrawingCache(); 
			this.clearAnimation();
			this.clearFocus();
			new SlideShowDialog(mContext, link, this).show();
		}
	}
	
	/**
	 * Set when onTouchEvent opens the full-screen dialog so that emulateHit does not open a second
	 * one; restartTimer clears it.
	 */
	private boolean mHandledByOnTouchEvent = false;
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Areas are tested in this order: full screen, right arrow, left arrow, close, then the
		// slide link. The action of the MotionEvent is not checked, so each event that lands in an
		// area triggers it.
		if ((fullScreenRect != null) && fullScreenRect.contains((int) event.getX(), (int) event.getY()))  {			
			/*
			 * Stop the timer and remove all runnables from the handler queue
			 */
			this.clearAnimation();		
			mUIHandler.removeCallbacksAndMessages(this);	
			this.setVisibility(View.GONE);
			this.destroyDrawingCache(); 
			this.clearAnimation();
			this.clearFocus();
			mHandledByOnTouchEvent = true;
			new SlideShowDialog(mContext, link, this).show();
		} else if ((rightRect != null) && rightRect.contains((int) event.getX(), (int) event.getY())) {									        
			// Manual stepping cancels auto-advance and does not re-arm it.
			mUIHandler.removeCallbacksAndMessages(this);	       
			
			// Resyncs position to the slide on screen before stepping, because a queued event may
			// already have moved position ahead.
			position = position == positionControl ? position : positionControl;
			// Clamps at the last slide: with 4 slides, stepping right from index 3 gives 4 and
			// falls back to 3.
			if (++position >= link.getSlideList().size()) {
				position--;
			}
			
			renderSlide();					
		} else if ((leftRect != null) && leftRect.contains((int) event.getX(), (int) event.getY())) {			 						
			mUIHandler.removeCallbacksAndMessages(this);
								
			position = position == positionControl ? position : positionControl;
			if (--position < 0) {
				position = 0;
			}			
			renderSlide();		
		} else if ((closeRect != null) && closeRect.contains((int) event.getX(), (int) event.getY())) {		
			if (parent != null) {
				parent.cancel();
			}
		} else { 
			int _position = 0;
			_position = position == positionControl ? position : positionControl;			
			CarouselLink.Slide curSlide;
			List<CarouselLink.Slide> slides = link.getSlideList();
			// If no valid slide is on screen, the touch goes straight to ImageView.
			if (slides == null || slides.size() == 0 || _position >= slides.size()) {
				return super.onTouchEvent(event);
			}
			
			curSlide = link.getSlide(_position);
			String reportURL = curSlide.getReportUrl();
			String url = curSlide.getSlideUrl();
			// A product-page slide URL overrides the report URL as the link target.
			if (url != null && url.contains("html_helpers/product.php")) reportURL = url;
			if(isDialog) {
				if(reportURL != null && !reportURL.trim().equals("")) {
					if(!reportURL.startsWith("http://") && !reportURL.startsWith("https://")) {
						reportURL = "http://".concat(reportURL);
					}
					
					// In the dialog, any touch on a slide with a URL cancels the timers and closes
					// the dialog, but the link opens only when the touch falls inside the caption
					// band.
					mUIHandler.removeCallbacksAndMessages(this);
					
					if((parent != null)) {
						parent.cancel();
					}
					
					if(slideUrlRect != null && slideUrlRect.contains((int) event.getX(), (int) event.getY())) {
						RegularLink _link = new RegularLink(link.getIssueId(), link.getPageId());
						_link.setUrl(reportURL);
						Action action = _link.getDefaultAction(mContext);
						action.action();
						_position = position == positionControl ? position : positionControl;
						StatsCollector.getInstance().reportSlideUrlClick(link.getPageId(),
								link.getId(), link.getSlide(_position).getSlideId(), reportURL);
					} 
				} else {
					mUIHandler.removeCallbacksAndMessages(this);
				}
			} else {
				if(reportURL != null && !reportURL.trim().equals("")) {
					if(!reportURL.startsWith("http://") && !reportURL.startsWith("https://")) {
						reportURL = "http://".concat(reportURL);
					}						
					RegularLink _link = new RegularLink(link.getIssueId(), link.getPageId());
					_link.setUrl(reportURL);
					
					Action action = _link.getDefaultAction(mContext);
					action.action();
					_position = position == positionControl ? position : positionControl;
					StatsCollector.getInstance().reportSlideUrlClick(link.getPageId(),
							link.getId(), link.getSlide(_position).getSlideId(), reportURL);
				}
			}
		}
		// Every branch ends by passing the event on to ImageView.
		return super.onTouchEvent(event);		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels queued renders; setting the handler to null also makes any RenderSlideEvent that
		// still runs return early.
		mUIHandler.removeCallbacksAndMessages(this);
		mUIHandler = null;
		this.destroyDrawingCache(); 
		this.clearAnimation();
		this.clearFocus();
	}
	
	/**
	 * Fades the old image out, then swaps in mainBitmap and starts the show animation.
	 */
	private Animation.AnimationListener fadeAnimationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {				
			setImageBitmap(mainBitmap);
			startAnimation(showAnimation);
		}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}		
	};
}
