package com.galtero.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Window;

import com.galtero.GalteRoApplication;

/// Provide access to the system's display and screen parameters,
/// including width, height, pixel ratio and other orientation dependent details.
/// A single instance is shared through getInstance().
public class DisplayHelper {
	
	private static DisplayHelper instance = null;
	
	private DisplayMetrics 	displayMetrics; 				
	private int 			statusBarHeight; 	/// Height of the phone's status bar.	
	private Rect          	visibleFrame;		/// $Rect holding most important coordinates of visible app window.  
	
	private int				titleBarHeight; 	
	private int				pageNavigatorHeight;
	
	private int smallMargin;
	private int midMargin;
	private int bigMargin;
	
	/// Singleton
	private DisplayHelper() { reset(); }
	
	/// Returns the Singleton object.
	public static DisplayHelper getInstance() { 
		if (null == instance) instance = new DisplayHelper();
		
		return instance; 
	}
	
	/// Initializes all default properties from the active activity.
	/// 1) get the display metrics,
	/// 2) take note of the status bar height and vertical placement
	/// 3) take note of the window frame
	public void init(Activity activity /* unused*/) {		
		// Metrics come from the last activity on the stack, not the argument. A new object is read
		// on every call, so values follow the current orientation.
		displayMetrics = new DisplayMetrics(); 
		Activity activeActivity = GalteRoApplication.getInstance().getLastActivityOnStack();
		activeActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Window window = activeActivity.getWindow();
		// Fills the Rect allocated by reset(). The visible frame starts below the status bar, so
		// its top is taken as the status bar height.
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		statusBarHeight = visibleFrame.top;
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		// Gap between the content view top and the status bar bottom; for example, a content top
		// of 75 and a status bar of 25 give 50.
		titleBarHeight = contentViewTop - statusBarHeight;
	}

	/// Resets all default properties. 
	public void reset() {
		displayMetrics = null;
		statusBarHeight = 0;	
		visibleFrame = new Rect();
		pageNavigatorHeight = 0;
		
		// Fixed values. Only reset() sets them, and init() leaves them unchanged.
		smallMargin = 5;
		midMargin = 10;
		bigMargin = 15;
	}
	
	/// Returns the display metrics.
	public DisplayMetrics getDisplayMetrics() { init(null); return displayMetrics; }
	
	/// Returns the display width in pixels.
	public int getDisplayWidth() { init(null); return displayMetrics.widthPixels; }
	
	/// Returns the display height in pixels.
	public int getDisplayHeight() { init(null); return displayMetrics.heightPixels; }
	
	/**
	 * Needs a prior init() through one of the getters, because reset() leaves displayMetrics null.
	 * Example: 480x800 px at 240 dpi is 2 by 3.33 in, a diagonal of about 3.89 in.
	 */
	public float getDisplaySizeInches() { 
		float sizeX = displayMetrics.widthPixels/displayMetrics.xdpi;
		float sizeY = displayMetrics.heightPixels/displayMetrics.ydpi;
		float ret = FloatMath.sqrt(sizeX*sizeX + sizeY*sizeY);
		return ret;
	}
	
	/// Returns the status bar height in pixels.
	public int getStatusBarHeight() { init(null); return statusBarHeight; }
	
	/// Returns the title bar height in pixels.
	public int getTitleBarHeight() { init(null); return titleBarHeight; }
	
	/// Returns the visible frame.
	public Rect getVisibleFrame() { init(null); return visibleFrame; }
	
	/**
	 * init() does not touch this value; it holds until the setter or reset() changes it.
	 */
	public int getPageNavigatorHeight() { return pageNavigatorHeight; }
	public void setPageNavigatorHeight(int pageNavigatorHeight) { this.pageNavigatorHeight = pageNavigatorHeight; }
	
	public int getSmallMargin() { return smallMargin; }
	public int getMidMargin() { return midMargin; }
	public int getBigMargin() { return bigMargin; }
	
	/// Get the corresponding number of pixels for a number of inches
	public int getPhysViewWidth(float width) {
		// Rounds up, so 0.5 in at 160 dpi gives 80 px and any fraction adds a pixel. Like the
		// diagonal, this needs displayMetrics set by an earlier init().
		return (int) Math.ceil(width * displayMetrics.xdpi);		
	}
	
	/// Get the corresponding number of pixels for a number of inches
	public int getPhysViewHeight(float height) {
		return (int) Math.ceil(height * displayMetrics.ydpi);		
	}
    
}
