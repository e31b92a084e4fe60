/*
 * Shows a rollover's main image and its SKU images one at a time in a vertical layout made of a
 * bordered image, a shadow strip and a row of indicator boxes, one box per image. Position 0 is
 * the rollover's own image and positions 1 to n are its SKU images. Each is read from the
 * application's file cache, with a placeholder when the file is missing or fails to decode.
 * setParentRollover must run first, because showBitmap, swipes and indicator clicks all read the
 * rollover it stores. Swipes step the position, and taps on an indicator jump to it.
 */
package com.galtero.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.RolloverAction;

import java.util.ArrayList;

public class BigImageCarousel extends LinearLayout {

	private final static String LOG_TAG = "BigImageCarousel";
	
	private final static boolean USE_SMALL_IMAGES_IF_LARGE_NOT_AVAILABLE = true;
		
	//Controls
	private LinearLayout checkBoxLayout;
	
	private CustomImageView image;
	private RelativeLayout imageLayout;
	private ImageView shadow;
	private float actionDownCoordinate;
	
	
	/**
	 * Display density from DisplayHelper, used to turn image pixel sizes into view sizes.
	 */
	private float density = 1;
	private int position = 0;
	private boolean fling;
	private boolean checkBoxInitialized = false;
	
	//USED RESOURCES
	private Drawable checkBoxSelect;
	private Drawable checkBoxNoSelect;
	
	//Models
	private LruCache<String, BitmapDebugContainer> softBC;
	private RolloverLink rollover;
	private RolloverAction action;
	
	private boolean canZoom = true;
	private boolean isZoomPossible = true;
	
	/**
	 * Set by useLargeImages; when true, showBitmap prefers the large image file at position 0.
	 */
	private boolean isLargeImagesUsed = false; 
	private float scaleWhenZoom = 1;
	
	/**
	 * Id of the rollover whose indicators are currently built; a different id passed to
	 * setParentRollover rebuilds them.
	 */
	private int lastRolloverId = -1;
	
	private Context context;
	private CheckBoxItem lastSelected;
	
	private final int MARGINS_COLORS_FOR_IMAGES = 0xFF909296;
	
	
	private final int REALSHADOWWIDTH = 400;
	private final int REALSHADOWHEIGHT = 15;
	
	/**
	 * View size of the image. setParentRollover sets it from the rollover's JPG size, and
	 * showBitmap derives it from the bitmap only when either value is zero.
	 */
	int imageWidth;
	int imageHeight;
	
    private ArrayList<CheckBoxItem> checkBoxList;
	
	public BigImageCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		checkBoxList = new ArrayList<CheckBoxItem>();

		
		this.context=context;
		init();

	}
	/**
	 * Scratch buffer passed to every BitmapHelper.loadFromFile call.
	 */
	private byte[] mTempImageBuffer = new byte[16 * 1024];
	public BigImageCarousel(Context context) {
		super(context);
		
		checkBoxList = new ArrayList<CheckBoxItem>();
		
		this.context=context;
		init();
	}

	
	private void init() {
		softBC = GalteRoApplication.getInstance().getBitmapCache();
		setOrientation(VERTICAL);
		
		DisplayHelper dh = DisplayHelper.getInstance();
		dh.init(null);
		
		DisplayMetrics dm = dh.getDisplayMetrics();
		
		density = dm.density;
		
		checkBoxSelect = context.getResources().getDrawable(R.drawable.check_box_select);
		checkBoxNoSelect = context.getResources().getDrawable(R.drawable.check_box_no_select);

		checkBoxLayout = new LinearLayout(context);
		
		
		image = new CustomImageView(context);
		image.setBackgroundColor(0xFFFF0000);
		// The 1-pixel padding over the grey background color leaves a one-pixel grey border around
		// the picture.
		image.setPadding(1, 1, 1, 1);
		image.setBackgroundColor(MARGINS_COLORS_FOR_IMAGES);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setAdjustViewBounds(true);
		
		shadow = new ImageView(context);
		shadow.setImageDrawable(context.getResources().getDrawable(R.drawable.rollover_shadow));
		shadow.setScaleType(ImageView.ScaleType.FIT_XY);
		
		addView(image);
		addView(shadow);
		addView(checkBoxLayout);

	}
	
	
	/**
	 * Counts the main image plus the SKUs; for example, 3 SKUs give positions 0 to 3.
	 */
	private int getSKUListSize() {
		return rollover.getSkuListSize() + 1;
	}
	
	private String getSKUImageUrl(int i) {
		return i == 0 ? rollover.getImageUrl() : rollover.getSkuElement(i - 1)
				.getAbsImageURL();
	}

	/**
	 * Only position 0 has a large image; SKU positions get null, so they never take the
	 * large-image path.
	 */
	private String getSKULargeImageUrl(int i) {
		return i == 0 ? rollover.getLargeImageUrl() : null;
	}
	
	private void showBitmap()
	{
		if(this.position<getSKUListSize())
		{
			FileCache fCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo rolloverImageInfo;
			
			String rolloverImageUrl = getSKUImageUrl(this.position);
			String largeImageUrl = getSKULargeImageUrl(position);
			Bitmap bmp=null;
			boolean useImageWrapper = false;
			// Large-image mode: zoom stays off because the large file itself is shown. The small
			// file is the fallback and the placeholder is the last resort.
			if (isLargeImagesUsed && largeImageUrl != null)
			{
				isZoomPossible = false;
				
				rolloverImageInfo = fCache.checkFile(largeImageUrl);
				
				// fall back to the small image when the large one is not cached
				if(rolloverImageInfo == null)
				{
					rolloverImageInfo = fCache.checkFile(rolloverImageUrl);
				}
				
				if(rolloverImageInfo != null)
				{
					bmp = BitmapHelper.loadFromFile(rolloverImageInfo.getFileName(), mTempImageBuffer);
					
					if(bmp == null)
						useImageWrapper = true;
				}
				else
					useImageWrapper = true;
				
			}
			else
			{
				rolloverImageInfo = fCache.checkFile(rolloverImageUrl);
				
				if(rolloverImageInfo == null)
				{
					bmp= null;
				}
				else
					bmp = BitmapHelper.loadFromFile(rolloverImageInfo.getFileName(), mTempImageBuffer);
				
				
				// Small-image mode: zoom is offered only when the small image loaded and
				// getFileDimensions reports a positive width and height for the cached large file.
				if(bmp == null) {
					useImageWrapper = true;
				} else {
					isZoomPossible = false;
					//проверка на доступность большой картинки
					
					if(largeImageUrl != null && !largeImageUrl.trim().equals("")) {
						rolloverImageInfo = fCache.checkFile(largeImageUrl);
						
						if(rolloverImageInfo != null) {
							BitmapFactory.Options testOpts = new BitmapFactory.Options();
							BitmapHelper.getFileDimensions(rolloverImageInfo.getFileName(), testOpts);
							
							if(testOpts.outWidth > 0 && testOpts.outHeight > 0) {
								isZoomPossible = true;
							}
						}
					}
				}
			}
			
			// The placeholder never offers zoom.
			if(useImageWrapper) {
				bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.nop_image_available);
				isZoomPossible = false;
			}
			
			LinearLayout.LayoutParams image_params = (LinearLayout.LayoutParams) image.getLayoutParams();
			
			image.setImageBitmap(bmp);
			image.enableZoomControl(isZoomPossible);
			
			// The fallback size adds 2 for the 1-pixel padding on each side; for example, a
			// 300x200 bitmap at density 1.5 and scale 1 gives 453x303.
			if (imageWidth == 0 || imageHeight == 0) {
				imageWidth = (int) ((bmp.getWidth() + 2) * density * scaleWhenZoom);
				imageHeight = (int) ((bmp.getHeight() + 2) * density * scaleWhenZoom);
			}
			image_params.width = imageWidth;
			image_params.height = imageHeight;
			image.setLayoutParams(image_params);

			
			// Indicators are built once per rollover; the first box is selected only when no
			// earlier selection exists.
			if (!checkBoxInitialized && this.position < getSKUListSize())
			{
				for (int i = 0; i < getSKUListSize(); i++) {
					CheckBoxItem item = new CheckBoxItem(context);
					item.setSelected(false);
					item.setPosition(i);
					if (i == 0 && lastSelected == null) {
						item.setSelected(true);
						lastSelected = item;
					}
					
					item.initialize();
					checkBoxLayout.addView(item);
					checkBoxList.add(item);
				}
				
				// The indicator row is as wide as the image, so the boxes spread out under it.
				LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(imageWidth,LayoutParams.WRAP_CONTENT,1.0f);
				checkBoxParams.gravity = Gravity.CENTER_HORIZONTAL;
				checkBoxParams.setMargins(0, 5, 0, 0);		
				checkBoxLayout.setLayoutParams(checkBoxParams);
				
				checkBoxInitialized = true;
			}

			// After a swipe, changeImageDada runs for the new position. It clears fling before
			// calling showBitmap, so that inner call does not repeat this step.
			if (fling) {
				for (int i = 0; i < checkBoxList.size(); i++) {
					if (checkBoxList.get(i).getPosition() == this.position) {
						changeImageDada(position);
						fling = false;
					}
				}
			}	
		}
	}
	
	public ImageView getImage() {
		return image;
	}

	public void setParentRollover(RolloverLink rollover) 
	{
		// The same rollover id keeps the current position and indicators; a new id clears them and
		// starts at position 0.
		if(rollover.getRolloverId()!=this.lastRolloverId)
		{
			checkBoxLayout.removeAllViewsInLayout();
			checkBoxList.clear();
			checkBoxInitialized = false;
			lastSelected = null;
			this.position = 0;
			lastRolloverId=rollover.getRolloverId();
		}
		this.rollover = rollover;
		
		imageWidth = (int) (rollover.getJpgWidth() * density * scaleWhenZoom);
		imageHeight = (int) (rollover.getJpgHeight() * density * scaleWhenZoom);
		
		LinearLayout.LayoutParams shadow_params = (LinearLayout.LayoutParams) shadow.getLayoutParams();
		shadow_params.gravity = Gravity.CENTER_HORIZONTAL;
		// The shadow height is a fixed 6 pixels and is not scaled by density.
		shadow_params.height = 6;
		
		showBitmap();
	}
	
	/**
	 * @param position refers to position of the selectable item
	 */
	public void changeImageDada(int position)
	{
		// position must index an existing indicator and lastSelected must be set; showBitmap
		// ensures both once setParentRollover has run.
		this.position=position;
		
		fling=false;
		showBitmap();
		
		CheckBoxItem item = checkBoxList.get(position);
		item.setSelected(true);
		item.initialize();
		lastSelected.setSelected(false);
		lastSelected.initialize();
		lastSelected = item;
		
		// The action is optional; when set, it receives the rollover before it runs.
		if(action != null)
		{
			action.setParentLink(rollover);
			action.action();
		}
		
	}
	
	public void setParentAction(RolloverAction action) {
		this.action=action;
	}
	
	
	public void setScale(float scale) {
		scaleWhenZoom = scale;
	}
	
	public void useLargeImages(boolean isLargeImagesUsed) {
		this.isLargeImagesUsed = isLargeImagesUsed;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean ret = super.onInterceptTouchEvent(event);
		
		// The down x is stored so the up event can measure the horizontal drag.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			actionDownCoordinate = event.getX();
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// A drag of more than 25 pixels to the right shows the previous image, and one to the
			// left shows the next. For example, down at 200 and up at 150 moves from position 1 to
			// 2 when there are at least 3 images.
			if (event.getX() - actionDownCoordinate > 25
					&& this.position > 0) {
				this.position--;
				fling=true;
				showBitmap();
				ret = true;
			}

			else if (event.getX() - actionDownCoordinate < -25 && this.position < (getSKUListSize()-1)) {
				this.position++;
				fling=true;
				showBitmap();
				ret = true;
			}
			else
			{
				// A long drag at either end still takes the event, so the framework sends the
				// child under the finger a cancel instead of a click.
				if(Math.abs(event.getX() - actionDownCoordinate) > 25)
					ret = true;
			}
			
		}
		
		return ret;
	}
	
	
	/**
	 * Indicator box for one position; clicking it calls changeImageDada with that position.
	 */
	private class CheckBoxItem extends ImageView {
		private boolean selected;
		private int position;

		private OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View view) {

				changeImageDada(position);
			}
		};

		public CheckBoxItem(Context context) {
			super(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 17);
			params.gravity=Gravity.CENTER;
			setLayoutParams(params);
			setOnClickListener(listener);
		}

		/**
		 * Only stores the flag; the drawable changes when initialize is called.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public void setPosition(int position) {
			this.position = position;
		}
		public int getPosition() {
			return this.position;
		}

		public void initialize() {
			if (selected)
				setImageDrawable(checkBoxSelect);
			else
				setImageDrawable(checkBoxNoSelect);

		}
	}
	
	
	public boolean canZoom()
	{
		return canZoom;
	}
	
	/**
	 * showBitmap recomputes isZoomPossible on each call, so this value lasts only until the next
	 * image is shown.
	 */
	public void setZoomEnabled(boolean isEnabled) {
		isZoomPossible = isEnabled;
	}
	
	/**
	 * Image view that paints a zoom lens icon in its bottom-right corner, inset by one pixel,
	 * while zoom control is enabled, and sets the outer canZoom flag each time it does.
	 */
	private class CustomImageView extends ImageView {

		private Context mContext;
		private Bitmap lens;
		private Bitmap mainBitmap;
		private boolean isZoomControlEnabled;
		
		public CustomImageView(Context context) {
			super(context);

			mContext = context;
			lens = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rolloverzoom);
			
			isZoomControlEnabled = true;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			if(isZoomControlEnabled) 
			{
				canvas.drawBitmap(lens, getWidth() - lens.getWidth() - 1, getHeight() - lens.getHeight() - 1, new Paint());
				canZoom = true;
			}
		}
		
		/**
		 * Invalidates so the lens appears or disappears on the next draw.
		 */
		public void enableZoomControl(boolean enabled) {
			isZoomControlEnabled = enabled;
			invalidate();
		}
		
		public void setImageBitmap(Bitmap bmp) {
			super.setImageBitmap(bmp);
			
			mainBitmap = bmp;
		}
	}
	
}
