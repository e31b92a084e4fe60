/*
 * Shows a row of page bitmaps side by side that the user can zoom and pan, with an optional PDF
 * layer drawn at the current zoom. One shared Matrix maps content coordinates to view pixels.
 * Scroll, pinch, double-tap and the zoom buttons change it through setNewOffset or
 * setNewScaleFactor, which clamp it with alignMatrix and push it to the bitmap layer and the links
 * layer's scaler. When PDF rendering is enabled, a later dispatchDraw starts a PDFLoader, and its
 * decoded paths trigger one size request per file. The sizes then become page rectangles, and
 * render() asks the application's renderer to draw the visible part into a view-sized buffer
 * bitmap. The bitmap layer is shown during gestures, and the PDF layer replaces it each time a
 * render completes.
 */
package com.galtero.ui.layer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.helper.DisplayHelper;
import com.galtero.pdf.LandscapeBitmapDrawable;
import com.galtero.pdf.SinglePDFProcessingThread;
import com.galtero.structure.links.Link;

import java.util.HashMap;
import java.util.List;

/**
 * Page view that owns the zoom matrix and two stacked ImageViews, one for bitmaps and one for PDF
 * output, and receives gesture and scale callbacks through its own listener methods.
 */
public class PDFViewLayout extends PageViewLayout implements GestureDetector.OnGestureListener,
                                                             ScaleGestureDetector.OnScaleGestureListener,
                                                             GestureDetector.OnDoubleTapListener {
	
    /**
     * Tag used when logging the child view tree.
     */
    public static final String     TAG                        = "PDFViewLayout";

    private static final boolean   DEBUG                      = false;

    public static final int        NONE                       = 0;

    public static final int        DRAG                       = 1;

    public static final int        ZOOM                       = 2;

    /**
     * Zoom-button steps; the last entry, 4.0, is also the upper bound that alignScale and
     * alignMatrix apply to every zoom path.
     */
    private static float[]         SCALES                     = { 1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f };

    /**
     * Translation that centres the fit-to-screen content, computed in onLayout together with
     * mMinimumScale.
     */
    private float                  mInitialOffsetX;

    private float                  mInitialOffsetY;

    /**
     * Fit-to-screen scale from onLayout; zoom out, pinch and alignMatrix never go below it, and
     * "not zoomed" means within 0.01 of it.
     */
    private float                  mMinimumScale;

    /**
     * Maps content coordinates, where pages sit left to right each largePageWidth wide, to view
     * pixels; only scale and translation are applied, so values[0] is the scale and values[2] and
     * values[5] are the translation.
     */
    private Matrix                 matrix                     = new Matrix();

    /**
     * Scratch inverse of matrix, used to map the view rectangle or a tap back into content
     * coordinates.
     */
    private Matrix                 inverted                   = new Matrix();

    /**
     * Reused scratch rectangles for visible-area and intersection math, so scaling and rendering
     * allocate no new rectangles.
     */
    private RectF                  screenRect                 = new RectF();

    private RectF                  srcRect                    = new RectF();

    private RectF                  intersect                  = new RectF();

    private RectF                  intersectOnCacheF          = new RectF();

    private Rect                   intersectOnCache           = new Rect();

    /**
     * -1 until the first onLayout stores the measured size.
     */
    private int                    layoutWidth                = -1;

    private int                    layoutHeight               = -1;

    /**
     * Number of bitmaps from setSrc; dispatchDraw starts a loader only when the PDF source count
     * matches it.
     */
    private int                    mNumPages                  = 0;

    /**
     * Scratch copy of matrix values; onDoubleTap reads it without refreshing, so it relies on
     * whichever method last called getValues.
     */
    private float[]                matrixValues               = new float[9];

    private GestureDetector        mGesture;

    /**
     * Width of one page and the page height in content units, plus the page count used by
     * onLayout.
     */
    private int                    largePageWidth, largePageHeigt, nPages;

    /**
     * Decided once in init from the display size; equal sides count as landscape.
     */
    private boolean                isPortrait;

    /**
     * Set by setSrc and consumed by the next onLayout, which then resets the matrix to
     * fit-to-screen.
     */
    private boolean                isFitToScreenRequired;

    /**
     * Set by onDoubleTap; cleared by onDown, or consumed by onSingleTapConfirmed, which then
     * ignores that tap.
     */
    private boolean                mIsAfterDoubleTap;

    /**
     * Gesture flags read by isOnScaleOrScrollGesture and by the size callback, which holds back
     * rendering while either is set.
     */
    private boolean                mIsScaleGestureDetected;

    private boolean                mIsScrollGestureDetected;

    /**
     * Scratch values for computeAuxLinksLayerPosition, kept apart from matrixValues.
     */
    private float[]                countCoordinatesDrug_values = new float[9];

    protected ZoomControls         zoom;

    protected ImageView            bitmapLayer;

    protected ImageView            pdfLayer;

    /**
     * Number of move events since the last down seen by onInterceptTouchEvent.
     */
    private int                    counter;

    /**
     * When true, a finished render leaves the bitmap layer showing instead of switching to the PDF
     * layer.
     */
    private boolean                mDisablePDFOutput;

    /**
     * Read once from the application in init; when false the PDF layer stays invisible and no
     * loader is started.
     */
    private boolean                mIsPDFRenderingEnabled;

    /**
     * Set only by disableZoomFeatures; blocks pinch and double-tap zooming.
     */
    private boolean                mIsZoomDisabled;

    private boolean                mIsFakeOnTouchEventMustCalled;

    /**
     * Matrix snapshot taken in onScaleBegin; onScale and onScaleEnd restore it before applying the
     * detector's factor, so that factor is applied relative to the gesture start.
     */
    private Matrix                 mPinchZoomSavedMatrix;

    private float[]                mPinchZoomSavedMatrixValues;

    private Paint                  mPDFWhiteFillPaint;

    /**
     * Empty placeholder drawable that keeps the PDF layer sized to the view until a buffer bitmap
     * is installed.
     */
    private FakePDFDrawable        mFakePdfDrawable;

    /**
     * Sources handed to PDFLoader; null when PDF rendering is disabled.
     */
    private String[]               mPDFSourceURL;

    /**
     * Decoded paths from the loader; a non-null value means loading is finished, and it gates
     * startPDFRendering.
     */
    private String[]               mPDFPath;

    private PDFLoader              mPDFLoader;

    /**
     * Native size of each PDF, indexed like mPDFPath and filled by the size callback.
     */
    private PointF[]               mPdfSize;

    /**
     * Each PDF page's rectangle in content coordinates, placed at multiples of largePageWidth.
     */
    private RectF[]                pdfRect;

    /**
     * Content units per PDF unit for each page, so that the page spans largePageWidth.
     */
    private float[]                pdfScales;

    /**
     * Maps a position in this layout to the page number passed to the favourite action.
     */
    private int[]                  pageIndex;

    /**
     * Pivot, in view pixels, for the next setNewScaleFactor call.
     */
    private float[]                mViewCenter                = new float[2];

    private StringBuilder          dbgSetNewOffset            = new StringBuilder();

    /**
     * Tap point, mapped in place from view pixels to content coordinates.
     */
    private float[]                mClickXYTranslated         = new float[2];

    /**
     * -1 means no page id has been set.
     */
    private int                    mPageIdForStatsCollector;

    /**
     * Last pinch focus; onScaleEnd uses it as the pivot only if onScale has run during the
     * gesture.
     */
    private boolean                mIsLastPinchZoomFocusSet;

    private float                  mLastFocusX;

    private float                  mLastFocusY;

    /**
     * View-sized buffer obtained from the renderer on the first render and released on detach.
     */
    private Bitmap                 mBufferBitmap;

    /**
     * Page names joined with "-" and passed to the renderer with each buffer and render request.
     */
    private String                 mDebugPageName;

    /**
     * Each constructor creates the three child views before init, because init configures them and
     * adds them to the layout.
     */
    public PDFViewLayout(Context context) {
        super(context);
        zoom = new ZoomControls(context);
        bitmapLayer = new ImageView(context);
        pdfLayer = new ImageView(context);
        init(context);
    }

    public PDFViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        zoom = new ZoomControls(context, attrs);
        bitmapLayer = new ImageView(context, attrs);
        pdfLayer = new ImageView(context, attrs);

        init(context);
    }

    public PDFViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        zoom = new ZoomControls(context, attrs);
        bitmapLayer = new ImageView(context, attrs, defStyle);
        pdfLayer = new ImageView(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        mGesture = new GestureDetector(context, this);
        mGesture.setOnDoubleTapListener(this);
        mIsFakeOnTouchEventMustCalled = false;
        mIsZoomDisabled = false;
        
        DisplayHelper dh = DisplayHelper.getInstance();
        // getContext must be an Activity here, or the cast throws ClassCastException.
        dh.init((Activity) getContext());
       
        int w =dh.getDisplayWidth();
        int h = dh.getDisplayHeight();

        Rect displ = new Rect(0, 0, 0, 0);
        getWindowVisibleDisplayFrame(displ);

        // Orientation is fixed from the display size at construction time and is used only by
        // setSrc's initial zoom step.
        if (w < h)
            isPortrait = true;
        else
            isPortrait = false;

        mPDFWhiteFillPaint = new Paint();
        mPDFWhiteFillPaint.setColor(Color.WHITE);
        mPDFWhiteFillPaint.setStyle(Paint.Style.FILL);

        mPageIdForStatsCollector = -1;

        // Child controllers of this view (PageActivity) are responsible for all other gestures
        // handling
        setEnabled(false);
        setClickable(false);
        setLongClickable(false);

        // No background, so only the layers drawn by children are visible.
        this.setBackgroundDrawable(null);

        // Zoom controls start invisible and are placed at the bottom-right corner in onLayout.
        MarginLayoutParams p = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        zoom.setLayoutParams(p);
        zoom.setVisibility(View.INVISIBLE);
        zoom.setOnZoomInClickListener(zoomInListener);

        zoom.setOnZoomOutClickListener(zoomOutListener);

        // MATRIX scale type lets setImageMatrix position and scale the page bitmaps.
        bitmapLayer.setScaleType(ImageView.ScaleType.MATRIX);
        bitmapLayer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        bitmapLayer.setBackgroundDrawable(null);
        bitmapLayer.setWillNotCacheDrawing(true);
        // Child controllers of this view (PageActivity) are responsible for all other gestures
        // handling
        bitmapLayer.setEnabled(false);
        bitmapLayer.setClickable(false);
        bitmapLayer.setLongClickable(false);

        // With rendering disabled the PDF layer is hidden here and dispatchDraw never creates a
        // loader, because mPDFSourceURL stays null.
        mIsPDFRenderingEnabled = GalteRoApplication.getInstance().isPDFRenderingEnabled();
        if (mIsPDFRenderingEnabled) {
            pdfLayer.setScaleType(ImageView.ScaleType.MATRIX);
            pdfLayer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT));
            pdfLayer.setBackgroundDrawable(null);
            pdfLayer.setWillNotCacheDrawing(true);
            // The placeholder gives the PDF layer a drawable before any PDF output exists.
            mFakePdfDrawable = new FakePDFDrawable();
            pdfLayer.setImageDrawable(mFakePdfDrawable);
            // Child controllers of this view (PageActivity) are responsible for all other gestures
            // handling

            pdfLayer.setEnabled(false);
            pdfLayer.setClickable(false);
            pdfLayer.setLongClickable(false);
        } else {
            pdfLayer.setVisibility(INVISIBLE);
        }

        // Both layers get zero-sized scalers; the links scaler is set again from the visible
        // content rectangle on every pan or zoom.
        getLinksLayer().setScaler(new Scaler(0, 0));
        ImageLayerView ilv = getImageLayer();
        ilv.setScaler(new Scaler(0, 0));
        ilv.setEnabled(false);
        // The image layer is disabled and removed from layout for this view.
        ilv.setVisibility(View.GONE);

        bitmapLayer.setTag("bitmapLayer");
        pdfLayer.setTag("pdfLayer");
        zoom.setTag("zoom");

        // Adding at index 1 needs at least one child already present; the PDF layer at index 2
        // draws above the bitmaps, and the zoom controls, added last, draw on top of both.
        addView(bitmapLayer, 1);
        addView(pdfLayer, 2);
        addView(zoom);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Installs the page bitmaps and sources and marks the view for fit-to-screen at the next
     * layout; bitmapSource must not be empty, since its first bitmap is read.
     */
    public void setSrc(String[] debugPageName, Bitmap[] bitmapSource, String[] pdfSource,
            List<List<Link>> pageLinks, int linkWidth, int linkHeight) {
        boolean scalingNeeded = false;       
        if (linkWidth < bitmapSource[0].getWidth())
            scalingNeeded = true;
        // Joins names with "-": {"a", "b"} becomes "a-b".
        mDebugPageName = "";
        for (int pc = 0; pc < debugPageName.length; pc++) {
            mDebugPageName += debugPageName[pc];
            if (pc < debugPageName.length - 1)
                mDebugPageName += "-";
        }
        // Null when rendering is disabled, so dispatchDraw never starts a loader.
        mPDFSourceURL = (mIsPDFRenderingEnabled) ? pdfSource : null;
       
        // largePageWidth is added to, not assigned; on a new view it starts at 0, so after the
        // first call it equals linkWidth.
        largePageWidth += linkWidth;
        largePageHeigt = linkHeight;
        mNumPages = bitmapSource.length;
        isFitToScreenRequired = true;
        nPages = bitmapSource.length;
        // The drawable gets every bitmap together with the link width and height.
        bitmapLayer.setImageDrawable(new LandscapeBitmapDrawable(bitmapSource, linkWidth,
                linkHeight));

        if (bitmapLayer.getVisibility() != View.VISIBLE)
        	bitmapLayer.setVisibility(View.VISIBLE);
       
        // The links layer spans all pages side by side, and its scaler starts over the layer's
        // full size.
        if (pageLinks != null && pageLinks.size() > 0) {       
            LinksLayerViewgroup ll = getLinksLayer();
            ll.setBounds(mNumPages * linkWidth, linkHeight);
            ll.getScaler().init(0f, 0f, ll.getScaler().getiWidth(), ll.getScaler().getiHeight());
            for (int i = 0; i < pageLinks.size(); i++) {
                List<Link> currentList = pageLinks.get(i);
                if (currentList != null && currentList.size() > 0) {
                    for (int j = 0; j < currentList.size(); j++) {
                    }
                }
            }          
        }
        
        // In portrait, when the bitmaps are wider than the link width, one zoom-in step is applied
        // as if the button had been pressed.
        if( scalingNeeded && isPortrait )
        	zoomInListener.onClick(zoom);
        
    }

    /**
     * Tears down in order: gesture detector, buffer bitmap back to the renderer, loader stopped,
     * then pending render tasks for this view cancelled.
     */
    @Override
    protected void onDetachedFromWindow() {
        mGesture.setOnDoubleTapListener(null);
        mGesture = null;
        if (mIsPDFRenderingEnabled) {
            if (mBufferBitmap != null) {
                GalteRoApplication.getInstance().getPDFRenderer()
                        .releaseBufferBitmap(mBufferBitmap);
                mBufferBitmap = null;
            }
            if (mPDFLoader != null) {
                if (mPDFLoader.isAlive()) {
                    // The listener is removed before the interrupt, so a loader that still
                    // finishes cannot call back into the detached view.
                    mPDFLoader.setLoaderListener(null);
                    mPDFLoader.interrupt();
                    mPDFLoader = null;
                }
            }
            GalteRoApplication.getInstance().getPDFRenderer().cancelTasks(PDFViewLayout.this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Zooms in one step about the view centre. At scale 1.2 the first larger entry is 1.5; at 4.0
     * there is none, so the scale stays 4.0, nothing changes and nothing is rendered.
     */
    private View.OnClickListener zoomInListener = new View.OnClickListener() {
                                                    public void onClick(View arg0) {

                                                        boolean isMaxScale = true;

                                                        matrix.getValues(matrixValues);

                                                        float newScale = matrixValues[0];

                                                        if (!(newScale < 1.f)) {
                                                            for (int i = 0; i < SCALES.length; i++) {
                                                                if (SCALES[i] > newScale) {
                                                                    newScale = SCALES[i];
                                                                    isMaxScale = false;
                                                                    break;
                                                                }
                                                            }
                                                            if (isMaxScale) {
                                                                newScale = SCALES[SCALES.length - 1];
                                                            }

                                                        } else {
                                                            // Below 1 the scale grows by a third: 0.6 becomes
                                                            // 0.8, and alignMatrix still caps the result at 4.0.
                                                            newScale = (4.f * newScale / 3.f);
                                                        }

                                                        // Only a real change re-scales and re-renders; the
                                                        // factor passed is relative to the current scale.
                                                        if (newScale != matrixValues[0]) {
                                                            setDefaultZoomCenter();
                                                            setNewScaleFactor(newScale
                                                                    / matrixValues[0]);
                                                            startPDFRendering();
                                                        }

                                                    }
                                                };

    /**
     * Zooms out one step about the view centre. 2.2 steps to 2.0, 1.0 has no smaller entry and
     * becomes about 0.667, and 0.9 becomes 0.6; the result is then raised to mMinimumScale if it
     * falls below it.
     */
    private View.OnClickListener zoomOutListener = new View.OnClickListener() {
                                                     public void onClick(View arg0) {
                                                         boolean isMinTableScale = true;

                                                         matrix.getValues(matrixValues);

                                                         float newScale = matrixValues[0];

                                                         if (!(newScale < 1.f)) {
                                                             for (int i = SCALES.length - 1; i >= 0; i--) {
                                                                 if (SCALES[i] < newScale) {
                                                                     newScale = SCALES[i];
                                                                     isMinTableScale = false;
                                                                     break;
                                                                 }
                                                             }
                                                             if (isMinTableScale) {
                                                                 newScale = SCALES[0] * 2f / 3f;
                                                             }
                                                         } else {
                                                             newScale = (newScale * 2f / 3f);
                                                         }

                                                         newScale = newScale < mMinimumScale ? mMinimumScale
                                                                 : newScale;

                                                         if (newScale != matrixValues[0]) {
                                                             setDefaultZoomCenter();
                                                             setNewScaleFactor(newScale
                                                                     / matrixValues[0]);
                                                             startPDFRendering();
                                                         }                                                         
                                                     }
                                                 };

    /**
     * Current horizontal scale of the content matrix.
     */
    public float getScale() {
        matrix.getValues(matrixValues);
        return matrixValues[0];
    }

    public int getPageIdForStats() {
        return mPageIdForStatsCollector;
    }

    public void setPageIdForStats(int pageId) {
        mPageIdForStatsCollector = pageId;
    }

    /**
     * Starts PDF loading lazily after a draw, only once per view: it needs no decoded paths, no
     * running loader and one source per bitmap. Afterwards mPDFPath is set, so the check fails.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mIsPDFRenderingEnabled)
            if (mPDFPath == null && mPDFLoader == null && mPDFSourceURL != null
                    && mPDFSourceURL.length == mNumPages) {
                mPDFLoader = new PDFLoader(PDFViewLayout.this, mPDFSourceURL);
                PDFLoadEvent pdfLoadEvent = new PDFLoadEvent();
                mPDFLoader.setLoaderListener(pdfLoadEvent);
                // Starting the loader is posted, so the thread starts on a later message, after
                // the layers have been switched to bitmap.
                post(pdfLoadEvent);
            }
    }

    /**
     * On the first layout after setSrc, fits all pages into the view and centres them. For an
     * 800x600 view, two pages 400 wide and 500 high: scale = min(801/800, 601/500) = 1.00125,
     * offsetX = (800 - 801)/2 = -0.5, offsetY = (600 - 500.625)/2 ≈ 49.7.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutWidth = this.getMeasuredWidth();
        layoutHeight = this.getMeasuredHeight();

        if (isFitToScreenRequired) {
            int totalWidth = largePageWidth * nPages;
            isFitToScreenRequired = false;
            mMinimumScale = Math.min((float) (layoutWidth + 1) / (float) totalWidth,
                    (float) (layoutHeight + 1) / (float) (largePageHeigt));
            mInitialOffsetX = (float) (layoutWidth - totalWidth * mMinimumScale) / 2.f;
            mInitialOffsetY = (float) (layoutHeight - largePageHeigt * mMinimumScale) / 2.f;
            matrix.reset();
            matrix.postScale(mMinimumScale, mMinimumScale);
            matrix.postTranslate(mInitialOffsetX, mInitialOffsetY);

            bitmapLayer.setImageMatrix(matrix);

            if (bitmapLayer.getVisibility() != View.VISIBLE)
                bitmapLayer.setVisibility(View.VISIBLE);
          
            if (pdfLayer.getVisibility() != View.INVISIBLE)
            	pdfLayer.setVisibility(View.INVISIBLE);
            
            // favoriteView comes from the superclass and is shown once the page is fitted.
            favoriteView.setVisibility(View.VISIBLE);
        }

        // A new placeholder sized to this view is made on every layout, but it is installed only
        // when the PDF layer holds no BitmapDrawable, so a buffer set by setImageBitmap is kept.
        mFakePdfDrawable = new FakePDFDrawable();
        mFakePdfDrawable.setBounds(0, 0, r - l, b - t);

        Drawable dr = pdfLayer.getDrawable();
        if (dr == null || !(dr instanceof BitmapDrawable)) {
            pdfLayer.setImageDrawable(mFakePdfDrawable);
        }

        // Pins the zoom controls to the bottom-right corner at their measured size.
        zoom.layout(r - zoom.getMeasuredWidth(), b - zoom.getMeasuredHeight(), r, b);
    }

    /**
     * Stores the matrix translation, the on-screen position of the content's top-left corner, in
     * absoluteTLCorner.
     */
    private void computeAuxLinksLayerPosition() {
        matrix.getValues(countCoordinatesDrug_values);
        float x = countCoordinatesDrug_values[2];
        float y = countCoordinatesDrug_values[5];
        absoluteTLCorner.set(x, y);
    }

    private PointF absoluteTLCorner = new PointF(0.f, 0.f);

    public boolean isFakeOnTouchEventMustCalled() {
        return mIsFakeOnTouchEventMustCalled;
    }

    public void clearFakeOnTouchEventCallFlag() {
        mIsFakeOnTouchEventMustCalled = false;
    }

    /**
     * Set scale in range [mMinimumScale .. SCALES[SCALES.length-1]]
     */
    private float alignScale(float scale) {
        if (scale < mMinimumScale)
            scale = mMinimumScale;
        else if (scale > SCALES[SCALES.length - 1])
            scale = SCALES[SCALES.length - 1];
        return scale;
    }

    /**
     * Integer division of the view size, so an odd width such as 801 gives 400.
     */
    private void setDefaultZoomCenter() {
        mViewCenter[0] = getWidth() / 2;
        mViewCenter[1] = getHeight() / 2;
    }

    private void setZoomCenter(float x, float y) {
        mViewCenter[0] = x;
        mViewCenter[1] = y;
    }

    /**
     * Applies a relative scale about mViewCenter, clamps it, then recomputes the visible content
     * rectangle by inverse-mapping the view and hands it to the links scaler. Clamping comes
     * before the inverse, so the links layer and bitmap layer both use the clamped matrix.
     */
    private void setNewScaleFactor(float dScale) {
        final LinksLayerViewgroup ll = getLinksLayer();
        Scaler linkScaler = ll.getScaler();
        matrix.postScale(dScale, dScale, mViewCenter[0], mViewCenter[1]);
        alignMatrix();
        matrix.getValues(matrixValues);
        matrix.invert(inverted);
        screenRect.set(0, 0, getWidth(), getHeight());
        inverted.mapRect(srcRect, screenRect);
        linkScaler.init(srcRect);
        ll.requestLayout();
        bitmapLayer.setImageMatrix(matrix);
        computeAuxLinksLayerPosition();
    }

    /**
     * First brings the scale into [mMinimumScale, 4.0] with a pivotless postScale, which scales
     * the translation too. Then it fixes the translation: content smaller than the view is
     * centred, and larger content may not leave a gap at either edge.
     */
    private void alignMatrix() {
        matrix.getValues(matrixValues);
        if (matrixValues[0] > SCALES[SCALES.length - 1]) {
            float dSc = SCALES[SCALES.length - 1] / matrixValues[0];
            matrix.postScale(dSc, dSc);
        } else if (matrixValues[0] < mMinimumScale) {
            float dSc = mMinimumScale / matrixValues[0];
            matrix.postScale(dSc, dSc);
        }

        matrix.getValues(matrixValues);
        float linksAreaZoomedWidth = mNumPages * largePageWidth * matrixValues[0];
        float linksAreaZoomedHeight = largePageHeigt * matrixValues[0];
        float viewWidthOnScreen = getWidth();
        float viewHeightOnScreen = getHeight();

        // Example: view 800 wide, zoomed content 1600 wide; tx = 50 is set to 0, and tx = -900
        // leaves 700 < 800 on screen, so it becomes -800.
        if (linksAreaZoomedWidth < viewWidthOnScreen) {
            matrixValues[2] = (viewWidthOnScreen - linksAreaZoomedWidth) / 2;
        } else {
            if (matrixValues[2] > 0) {
                matrixValues[2] = 0;
            } else if (matrixValues[2] + linksAreaZoomedWidth < viewWidthOnScreen) {
                matrixValues[2] = viewWidthOnScreen - linksAreaZoomedWidth;
            }
        }

        if (linksAreaZoomedHeight < viewHeightOnScreen) {
            matrixValues[5] = (viewHeightOnScreen - linksAreaZoomedHeight) / 2;
        } else {
            if (matrixValues[5] > 0) {
                matrixValues[5] = 0;
            } else if (matrixValues[5] + linksAreaZoomedHeight < viewHeightOnScreen) {
                matrixValues[5] = viewHeightOnScreen - linksAreaZoomedHeight;
            }
        }
        matrix.setValues(matrixValues);
    }

    /**
     * Pans by dx, dy in view pixels, clamps with alignMatrix, then syncs the links scaler and
     * bitmap matrix the same way setNewScaleFactor does.
     */
    private void setNewOffset(float dx, float dy) {
        LinksLayerViewgroup ll = getLinksLayer();
        Scaler linkScaler = ll.getScaler();
        matrix.postTranslate(dx, dy);
        alignMatrix();

        matrix.invert(inverted);
        screenRect.set(0, 0, getWidth(), getHeight());
        inverted.mapRect(srcRect, screenRect);
        linkScaler.init(srcRect);
        // These calls invoke forced repaint of LinksLayerViewgroup
        ll.requestLayout();
        bitmapLayer.setImageMatrix(matrix);

        computeAuxLinksLayerPosition();
    }

    /**
     * After a scroll, makes visible again any WebView children of the links layer that were
     * hidden; this runs only when the layer has more than one child.
     */
    public void resetScrollGesture() {
        if (mIsScrollGestureDetected) {
            LinksLayerViewgroup ll = getLinksLayer();
            if (ll != null) {
                int cc = ll.getChildCount();
                if (cc > 1) {
                    for (int i = 0; i < cc; i++) {
                        View v = ll.getChildAt(i);
                        if (v instanceof WebView) {
                            if (v.getVisibility() != View.VISIBLE)
                                v.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
        mIsScrollGestureDetected = false;
    }

    public void resetScaleGesture() {
        mIsScaleGestureDetected = false;
    }

    public boolean isOnScaleOrScrollGesture() {
        return mIsScaleGestureDetected || mIsScrollGestureDetected;
    }

    /**
     * Restores the gesture-start matrix, multiplies its scale by the detector factor, clamps the
     * result and scales about the current focus by the ratio to the saved scale. Saved 1.0 with
     * factor 1.8 gives 1.8; factor 5 is clamped to 4.0.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        if (!mIsZoomDisabled) {
	        float currScaleFactor = detector.getScaleFactor();
	
	        mPinchZoomSavedMatrix.getValues(mPinchZoomSavedMatrixValues);
	        matrix.set(mPinchZoomSavedMatrix);
	
	        float resultScaleFactor = alignScale(mPinchZoomSavedMatrixValues[Matrix.MSCALE_X]
	                * currScaleFactor);
	      
	        mIsLastPinchZoomFocusSet = true;
	        mLastFocusX = detector.getFocusX();
	        mLastFocusY = detector.getFocusY();
	        mIsLastPinchZoomFocusSet = true;
	        setZoomCenter(mLastFocusX, mLastFocusY);
	        setNewScaleFactor((float) resultScaleFactor / mPinchZoomSavedMatrixValues[Matrix.MSCALE_X]);
	        matrix.getValues(matrixValues);
        }
        return false;
    }

    /**
     * Cancels every render task the renderer holds for this view.
     */
    public void finalizePDFRenderTasks() {
        GalteRoApplication.getInstance().getPDFRenderer().cancelTasks(PDFViewLayout.this);
    }

    /**
     * Takes the matrix snapshot for the gesture, reusing one Matrix after the first pinch; it
     * returns true only when zooming is enabled, so a disabled view declines the gesture.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {

        boolean retval = false;

        if (!mIsZoomDisabled) {
        	
        	retval =true;
        	
            matrix.getValues(matrixValues);            
            mIsScaleGestureDetected = true;
            if (mPinchZoomSavedMatrix == null) {
                mPinchZoomSavedMatrix = new Matrix(matrix);
                mPinchZoomSavedMatrixValues = new float[9];
            } else {
                mPinchZoomSavedMatrix.set(matrix);
            }
            mIsLastPinchZoomFocusSet = false;
        }
        
        return retval;
    }

    /**
     * Applies the final factor the same way as onScale, about the last focus or the view centre
     * when no onScale ran, and clears all gesture flags. No PDF render is started here.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

        if (!mIsZoomDisabled) {
	        float currScaleFactor = detector.getScaleFactor();
	
	        mPinchZoomSavedMatrix.getValues(mPinchZoomSavedMatrixValues);
	        matrix.set(mPinchZoomSavedMatrix);
	
	        float resultScaleFactor = alignScale(mPinchZoomSavedMatrixValues[Matrix.MSCALE_X]
	                * currScaleFactor);
	
	        if (mIsLastPinchZoomFocusSet) {
	            setZoomCenter(mLastFocusX, mLastFocusY);
	        } else {
	            setDefaultZoomCenter();
	        }
	        mIsScrollGestureDetected = false;
	        mIsScaleGestureDetected = false;
	        mIsLastPinchZoomFocusSet = false;
	        setNewScaleFactor((float) resultScaleFactor / mPinchZoomSavedMatrixValues[Matrix.MSCALE_X]);
        }
    }

    /**
     * Each new touch clears the double-tap and gesture flags; returning true reports the down as
     * handled.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        mIsAfterDoubleTap = false;
        mIsScaleGestureDetected = false;
        mIsScrollGestureDetected = false;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }


    /**
     * Toggles between fit-to-screen and twice that scale about the tap point. With mMinimumScale
     * 0.5, a scale of 0.505 is within 0.01, so it goes to 1.0; any other scale returns to 0.5.
     */
    @Override
    public boolean onDoubleTap(MotionEvent arg0) {
        if (!mIsZoomDisabled) {
	        float prevScale = matrixValues[0];
	        if (arg0 != null)
	            setZoomCenter(arg0.getX(), arg0.getY());
	        else
	            setDefaultZoomCenter();
	        float newScale = matrixValues[0];
	        if (Math.abs(matrixValues[0] - mMinimumScale) <= 0.01f)
	            newScale = 2f * mMinimumScale;
	        else
	            newScale = mMinimumScale;
	
	        switchImageLayerToBitmap();
	        setNewScaleFactor(newScale / matrixValues[0]);
	        mIsAfterDoubleTap = true;
	        // Rendering is posted so that it runs after this tap's scale change has been applied.
	        post(new Runnable() { public void run() { startPDFRendering(); } });
	        
	        return true;
        }
        else {
        	return false;
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    /**
     * A tap not taken by the links layer, made while not zoomed, is mapped into content
     * coordinates and checked against the favourite areas. A hit posts the favourite action for
     * the mapped page number to the PageActivity. The drawable must be a LandscapeBitmapDrawable,
     * and pageIndex must cover the returned index.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        if (mIsAfterDoubleTap) {
            mIsAfterDoubleTap = false;
            return false;
        }

        LinksLayerViewgroup ll = getLinksLayer();

        if (!ll.hit((int) e.getX(), (int) e.getY(), true)) {
            matrix.getValues(matrixValues);
            final LandscapeBitmapDrawable pageDrawable = (LandscapeBitmapDrawable) bitmapLayer.getDrawable();
            if (pageDrawable != null && Math.abs(matrixValues[0] - mMinimumScale) <= 0.01f) {
                matrix.invert(inverted);
                mClickXYTranslated[0] = e.getX();
                mClickXYTranslated[1] = e.getY();
                inverted.mapPoints(mClickXYTranslated);

                int favIndex = pageDrawable.isPointInFavoriteArea(mClickXYTranslated[0],
                        mClickXYTranslated[1]);

                if (favIndex >= 0) {
                	
                    // try to call parents method to add/delete page to/from
                    // favorites.
                    Context context = getContext();
                    if (context instanceof PageActivity) {
                        final PageActivity parent = (PageActivity) context;

                        // the favorite action is posted rather than run inside the touch handling
                        final int fpIndex = pageIndex[favIndex];
                        post(new Runnable() {
                            public void run() {
                                parent.favoriteActionOnPage(fpIndex);
                            }
                        });
                    }
                }

            }            
        }

        mIsScrollGestureDetected = false;
        mIsScaleGestureDetected = false;
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Marks a scroll and shows the bitmap layer, since the PDF buffer is stale while panning. When
     * zoomed more than 0.01 above fit, it pans opposite to the detector's distance so the content
     * follows the finger. Otherwise, a mostly vertical swipe goes to the links layer's web-overlay
     * check, whose result is returned.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean multiclick = false;
        mIsScrollGestureDetected = true;
        mIsScaleGestureDetected = false;
        mIsLastPinchZoomFocusSet = false;
        switchImageLayerToBitmap();
        matrix.getValues(matrixValues);
        float delta = matrixValues[0] - mMinimumScale;
        if (delta > 0.01f)
            setNewOffset(-distanceX, -distanceY);
        else {
            if (e1 != null && e2 != null) {
                if (Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                    final LinksLayerViewgroup ll = getLinksLayer();
                    multiclick = ll.checkHitOnWebOverlay(e1, e2, distanceX, distanceY);
                }
            }
        }
        return multiclick;
    }
 
    /**
     * Works on a copy of the event, shifted by this view's scroll minus the links layer's left and
     * top, so the links layer receives coordinates in its own frame.
     */
    public boolean checkTouchOnPanelAnimationWithGallery(MotionEvent ev) {
    	final LinksLayerViewgroup ll = getLinksLayer();
    	MotionEvent transEvent = MotionEvent.obtain(ev);
    	transEvent.offsetLocation(getScrollX() - ll.getLeft(), getScrollY() - ll.getTop());
    	return ll.checkTouchOnPanelAnimationWithGallery(transEvent);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Collects one size per PDF path; when the last one arrives it builds the page rectangles and
     * scales. Paths must be distinct and each reported once: a repeated path keeps only its last
     * index, and an unknown path has no entry to unbox.
     */
    private class ObtainPDFArraySize implements SinglePDFProcessingThread.IOnPDFSizeCallback {

        private HashMap<String, Integer> mSizes = new HashMap<String, Integer>();

        public ObtainPDFArraySize() {
            mPdfSize = new PointF[mPDFPath.length];
            for (int i = 0; i < mPDFPath.length; i++) {
                mSizes.put(mPDFPath[i], i);
            }
        }

        @Override
        public void onObtainPDFSize(String pdfPath, PointF size) {
            int i = mSizes.get(pdfPath);
            float left = 0;
            mPdfSize[i] = size;
            mSizes.remove(pdfPath);
            if (mSizes.size() == 0) {
                pdfScales = new float[mPDFPath.length];
                pdfRect = new RectF[mPDFPath.length];
                for (i = 0; i < mPDFPath.length; i++) {
                    // Example: largePageWidth 400 and a 600x800 PDF give scale ≈ 0.667 and
                    // rectangle (0, 0, 400, 533.3); the next page starts at left 400.
                    pdfScales[i] = (float) largePageWidth / (float) mPdfSize[i].x;
                    pdfRect[i] = new RectF(left, 0.f, (float) (largePageWidth) + left,
                            (float) mPdfSize[i].y * pdfScales[i]);
                    left += largePageWidth;
                }
                // Only for exactly two pages, a page shorter than largePageHeigt is centred
                // vertically: with height 600 and bottom 533.3, it moves down by 33.3.
                if (mPDFPath.length == 2) {
                    for (i = 0; i < mPDFPath.length; i++) {
                        if (pdfRect[i].bottom < largePageHeigt) {
                            float dy = (float) (largePageHeigt - pdfRect[i].bottom) / 2.0f;
                            pdfRect[i].top += dy;
                            pdfRect[i].bottom += dy;
                        }
                    }
                }

                // Holds back the first render while a scroll or pinch is in progress.
                if (!mIsScrollGestureDetected && !mIsScaleGestureDetected)
                    startPDFRendering();
            }

        }

    }

    /**
     * Requests the size of every decoded PDF; results arrive through one shared
     * ObtainPDFArraySize. With no paths the PDF layer is simply hidden.
     */
    private void initPDFRendering() {
        if (mPDFPath == null) {
            if (pdfLayer.getVisibility() != View.INVISIBLE)
            	pdfLayer.setVisibility(View.INVISIBLE);
        } else {
            ObtainPDFArraySize listener = new ObtainPDFArraySize();
            for (int i = 0; i < mPDFPath.length; i++) {
                GalteRoApplication.getInstance().getPDFRenderer()
                        .obtainPDFSize(PDFViewLayout.this, mPDFPath[i], listener);
            }
        }
    }

    /**
     * True when any array is missing or empty, or any entry is null, or any scale is under 0.001.
     * Once ret turns true inside a loop, the !ret term keeps it true for the rest of that loop.
     */
    private boolean isPDFDataEmpty() {
        boolean ret = (pdfRect == null || pdfRect.length == 0 || pdfScales == null
                || pdfScales.length == 0 || mPdfSize == null || mPdfSize.length == 0) ? true
                : false;
        if (!ret) {
            for (int i = 0; i < pdfRect.length; i++)
                ret = !ret && pdfRect[i] != null ? false : true;
            if (!ret) {
                for (int i = 0; i < pdfScales.length; i++)
                    ret = !ret && !(Math.abs(pdfScales[i]) < 0.001f) ? false : true;
                if (!ret) {
                    for (int i = 0; i < mPdfSize.length; i++)
                        ret = !ret && mPdfSize[i] != null ? false : true;
                }

            }
        }
        return ret;
    }

    /**
     * Falls back to requesting sizes again when page data is incomplete. Otherwise it clears the
     * buffer to black and, for each page that overlaps the visible content, sends the overlap in
     * rounded-out view pixels, the combined view-times-PDF scale and the page origin shift. Pages
     * that do not overlap are marked empty before the request is submitted with a completion
     * callback.
     */
    public void render() {
        if ((pdfRect == null || pdfRect.length == 0 || pdfScales == null || pdfScales.length == 0
                || mPdfSize == null || mPdfSize.length == 0) || isPDFDataEmpty()) {
            initPDFRendering();
            return;
        }
        
        matrix.getValues(matrixValues);
       
        matrix.invert(inverted);
        screenRect.set(0, 0, getWidth(), getHeight());
        inverted.mapRect(srcRect, screenRect);
        boolean setupBitmap = false;
        // The buffer is obtained once at the current view size and reused for later renders until
        // detach.
        if (mBufferBitmap == null) {
            mBufferBitmap = GalteRoApplication.getInstance().getPDFRenderer()
                    .obtainBufferBitmap(mDebugPageName, getWidth(), getHeight());
            setupBitmap = true;
        }
        if (bitmapLayer.getVisibility() != View.VISIBLE)
        	bitmapLayer.setVisibility(View.VISIBLE);
        
        if (pdfLayer.getVisibility() != View.INVISIBLE)
        	pdfLayer.setVisibility(View.INVISIBLE);
        
        if (setupBitmap) {
            pdfLayer.setImageBitmap(mBufferBitmap);
        }
        
        OnPDFRenderCallback cbk = new OnPDFRenderCallback();
        mBufferBitmap.eraseColor(Color.BLACK);
        SinglePDFProcessingThread.PDFRenderParams params = new SinglePDFProcessingThread.PDFRenderParams(mBufferBitmap);
        for (int i = 0; i < pdfRect.length; ++i) {
            if (intersect.setIntersect(srcRect, pdfRect[i])) {
                matrix.mapRect(intersectOnCacheF, intersect);
                intersectOnCacheF.roundOut(intersectOnCache);
                float pdfSc = matrixValues[0] * pdfScales[i];

                params.setPDFPathAndIntersectionRect(i, mPDFPath[i], new Rect(intersectOnCache));
                params.setPDFSizeScale(i, mPdfSize[i], pdfSc);
                // Apart from roundOut's rounding, the shift is the negated view-pixel position of
                // the page origin: with scale 2, translation -300 and a page starting at 400, the
                // origin sits at pixel 500 and the shift is -500.
                params.setPDFShiftInBufferPixels(i, -(float) intersectOnCache.left
                        + matrixValues[0] * (intersect.left - pdfRect[i].left), -(float) intersectOnCache.top
                        + matrixValues[0] * (intersect.top - pdfRect[i].top));
            } else {
                params.setEmptyMarkAtIndex(i);
            }
        }
       
        GalteRoApplication.getInstance().getPDFRenderer()
                .renderPDF(mDebugPageName, PDFViewLayout.this, params, cbk);
    }

    /**
     * Restarts size requests, which render again once every size is back and no gesture is active.
     */
    public void reinitiatePDFRender() {
        initPDFRendering();
    }

    /**
     * Renders only after PDF paths are decoded and rendering is enabled.
     */
    private void startPDFRendering() {
        if (mPDFPath != null && mIsPDFRenderingEnabled) {
            render();
        }
    }

    /**
     * On completion it invalidates the PDF layer so the filled buffer is drawn, then hides the
     * bitmap layer behind it, unless PDF output is disabled.
     */
    private class OnPDFRenderCallback implements SinglePDFProcessingThread.IOnPDFRenderingCallback {

        @Override
        public void onPDFRenderingCompleted(String[] pdfPaths, Bitmap bmp) {
          
            if (mDisablePDFOutput) {
            	if (bitmapLayer.getVisibility() != View.VISIBLE)
            		bitmapLayer.setVisibility(View.VISIBLE);
            } else {
                pdfLayer.invalidate();
                if (bitmapLayer.getVisibility() != View.INVISIBLE)
                	bitmapLayer.setVisibility(View.INVISIBLE);
                if (pdfLayer.getVisibility() != View.VISIBLE)
                	pdfLayer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posted from dispatchDraw: run shows the bitmaps and starts the loader thread. On completion
     * it keeps the decoded paths, drops the loader so detach does not interrupt it, and requests
     * the PDF sizes.
     */
    private class PDFLoadEvent implements Runnable, PDFLoader.OnPDFLoaderListener {

        @Override
        public void run() {
            if (pdfLayer.getVisibility() != View.INVISIBLE)
            	pdfLayer.setVisibility(View.INVISIBLE);
            if (bitmapLayer.getVisibility() != View.VISIBLE)
            	bitmapLayer.setVisibility(View.VISIBLE);
            mPDFLoader.start();
        }

        @Override
        public void onPDFLoadCompleted(String[] decodedSources) {
            mPDFPath = decodedSources;
            mPDFLoader = null;
            initPDFRendering();
        }

    }

    /**
     * Draws nothing and reports its bounds as both intrinsic and minimum size, so the PDF layer
     * measures it to the size set in onLayout.
     */
    private class FakePDFDrawable extends Drawable {

        public FakePDFDrawable() {
            setBounds(0, 0, 0, 0);
        }

        @Override
        public void draw(Canvas canvas) {

        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return getBounds().width();
        }

        @Override
        public int getIntrinsicHeight() {
            return getBounds().height();
        }

        @Override
        public int getMinimumWidth() {
            return getBounds().width();
        }

        @Override
        public int getMinimumHeight() {
            return getBounds().height();
        }

    }

    /**
     * Copy of the last down event, replayed into onTouchEvent when this view takes over a gesture.
     */
    private MotionEvent firstEvent;

    /**
     * Set through setChildClickResult; false stops this view from taking over gestures.
     */
    private boolean allowInterseption = true;

    // Takes over the gesture on a second pointer or after several moves, replaying the initial down event
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = false;
        // The down is copied with obtain, because the framework may reuse the original event
        // object.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            firstEvent = MotionEvent.obtain(event);
            counter = 0;
        }
        if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN && allowInterseption) {
            ret = onTouchEvent(firstEvent);
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            counter++;
            // The fifth move after a down triggers the takeover; the result of the replayed down
            // decides whether the gesture is intercepted.
            if (counter > 4 && allowInterseption) {
                ret = onTouchEvent(firstEvent);
                return ret;
            }
        }
        return ret;
    }

    public void setChildClickResult(boolean allowInterseption) {
        this.allowInterseption = allowInterseption;
    }

    /**
     * The same index array is shared with the image layer.
     */
    public void setPageIndex(int[] pageIndex) {
        this.pageIndex = pageIndex;
        getImageLayer().setPageIndex(pageIndex);
    }

    /**
     * Shows the bitmaps and hides PDF output, as during gestures.
     */
    public void switchImageLayerToBitmap() {
    	if (bitmapLayer.getVisibility() != View.VISIBLE)
    		bitmapLayer.setVisibility(View.VISIBLE);
        if (pdfLayer.getVisibility() != View.INVISIBLE)
        	pdfLayer.setVisibility(View.INVISIBLE);
    }

    public void switchImageLayerToPDF() {
        if (bitmapLayer.getVisibility() != View.INVISIBLE)
        	bitmapLayer.setVisibility(View.INVISIBLE);
        if (pdfLayer.getVisibility() != View.VISIBLE)
        	pdfLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Zoom counts as none within 0.01 of the fit-to-screen scale, the same tolerance that scroll
     * and tap handling use.
     */
    public boolean isNotZoomed() {
        matrix.getValues(matrixValues);
        return Math.abs(matrixValues[0] - mMinimumScale) <= 0.01f;
    }
    
    /**
     * Searches the links layer's children from index 1, skipping the first child, and stops at the
     * first WebView.
     */
    public boolean hasWebOverlays() {
    	boolean ret = false;
    	LinksLayerViewgroup ll = getLinksLayer();
    	if (ll != null) {

    		int j = ll.getChildCount();
    		for (int i = 1; i < j; i++) {
    			View v = ll.getChildAt(i);
    			if (v instanceof WebView) {
    				ret = true;
    				break;
    			}
    		}
    		
    	}
    	return ret;
    }
    
    /**
     * One-way: zoom controls are removed from layout, and pinch and double-tap are refused from
     * then on.
     */
    public void disableZoomFeatures() {
        if (!mIsZoomDisabled) {
            mIsZoomDisabled = true;

            zoom.setVisibility(View.GONE);
        }
    }

    private StringBuilder mDump = new StringBuilder();

    /**
     * Logs the whole child view tree under TAG, built in the reused mDump buffer.
     */
    @SuppressWarnings("unused")
	private void dumpPDFLayouts() {
        mDump.setLength(0);
        dumpLayout(mDump, PDFViewLayout.this, 0);
        Log.v(TAG, "Layout structure: " + mDump.toString());
    }

    /**
     * Writes one line per child, such as "__ImageView visible (0,0)-(800,600)", indented by two
     * underscores per level. It recurses into child groups that are not GONE and writes "empty"
     * for a group with no children.
     */
    private void dumpLayout(StringBuilder buf, ViewGroup v, int offset) {
        StringBuilder offBuf = new StringBuilder();
        if (offset > 0) {
            for (int i = 0; i < offset; i++)
                offBuf.append('_');
        }

        int nChilds = v.getChildCount();
        if (nChilds == 0) {
            buf.append(offBuf);
            buf.append("empty\n");
        } else {
            for (int i = 0; i < nChilds; i++) {
                View child = v.getChildAt(i);
                int vis = child.getVisibility();
                String viewClassName = child.getClass().getSimpleName();
                buf.append(offBuf);
                buf.append(viewClassName);
                buf.append(' ');
                buf.append(visibilityToString(vis));
                buf.append(" (");
                buf.append(child.getLeft());
                buf.append(',');
                buf.append(child.getTop());
                buf.append(")-(");
                buf.append(child.getRight());
                buf.append(',');
                buf.append(child.getBottom());
                buf.append(')');
                buf.append('\n');
                if (child instanceof ViewGroup && vis != View.GONE)
                    dumpLayout(buf, (ViewGroup) child, offset + 2);
            }
        }
    }

    /**
     * Turns a visibility constant into a word, falling back to the raw number for any other value.
     */
    private String visibilityToString(int visibility) {
        String s;
        switch (visibility) {
            case View.VISIBLE:
                s = "visible";
                break;
            case View.INVISIBLE:
                s = "invisible";
                break;
            case View.GONE:
                s = "gone";
                break;
            default:
                s = "visibility " + visibility;
                break;
        }
        return s;
    }
}
