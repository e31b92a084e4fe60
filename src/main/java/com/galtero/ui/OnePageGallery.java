/*
 * Shows PDF pages in a horizontal gallery and decides, touch by touch, whether the gallery pages
 * or the selected page layout handles the gesture. dispatchTouchEvent collects the PDFViewLayouts
 * inside the visible children and decides whether the gallery itself sees the event. It then feeds
 * the event to a pinch detector and a scroll/tap/double-tap detector, whose listeners forward to
 * the selected layout and set shared flags that later events and onInterceptTouchEvent read.
 * Gestures cancel PDF rendering on the collected layouts, and lifting the finger posts a
 * re-render. Flings become DPAD key presses, gallery scrolling is mirrored onto the shared
 * WebViewLayout, and item selection is passed on to an outer listener.
 */
package com.galtero.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.directionalviewpager.DirectionalViewPager;
import com.galtero.GalteRoApplication;
import com.galtero.ui.customgallery.AdapterView;
import com.galtero.ui.customgallery.Gallery;
import com.galtero.ui.layer.PDFViewLayout;
import com.galtero.ui.layer.ScaleGestureDetector;
import com.galtero.ui.webviewcontainer.WebViewContainer;
import com.galtero.ui.webviewcontainer.WebViewLayout;

// CHECKSTYLE:DISABLE ClassIndependence
public class OnePageGallery extends Gallery implements AdapterView.OnItemSelectedListener, Gallery.OnScrollStartStopListener {
    private static final String TAG = OnePageGallery.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Direction of a drag as judged by isScrollingLeft; UNDETECTED covers mostly vertical moves
     * and missing events.
     */
    private enum ScrollMode {
        UNDETECTED,
        SCROLLING_LEFT,
        SCROLLING_RIGHT
    }

    public static final boolean USE_NEW_SCROLL_AND_SCALE_GESTURES_DETECTOR = false;

    private String mHashCode;
    private boolean mIsScrollProcessed;
    /**
     * Page layouts found in the visible children, keyed by child index; filled at the start of
     * dispatchTouchEvent and emptied at its end, so it holds entries only while a touch is being
     * dispatched.
     */
    private SparseArray<PDFViewLayout> mChildLayout;
    private float mStartX;
    private AdapterView.OnItemSelectedListener mParentListener;
    private ScaleGestureDetector mPinchZoomDetector;
    /**
     * True from pinch start to pinch end; while set, every scroll/tap/double-tap callback does
     * nothing and the gallery's own dispatch is skipped.
     */
    private boolean mIsScrollAndTapDetectorBlocked;
    /**
     * Set when the selected page layout consumed the last scroll, which makes dispatchTouchEvent
     * re-send the event to the gallery with its x pinned to the down position.
     */
    private boolean mIsGalleryScrollInterceptedBySpecialView;
    /**
     * Raised for 100 ms after a double tap that leaves the page unzoomed; during that time
     * dispatchTouchEvent drops every event.
     */
    private boolean mIsBlockingTouchesAfterDoubleTap;
    private TouchEventBuffer mTouchEventsBuffer;
    private boolean mIsScrollingLeft;

    long actionDownTime = 0L;
    /**
     * Selected position recorded when a gallery scroll starts, and compared with the new selection
     * when it finishes; -1 between scrolls.
     */
    int mCurrentPosition = -1;

    /**
     * Pinch handling: forwards scale events to the selected page layout and reports a zoom in or
     * out from the ratio of the scale at the end to the scale at the start.
     */
    private ScaleGestureDetector.OnScaleGestureListener mPinchZoomListener = new ScaleGestureDetector.OnScaleGestureListener() {
        private static final String TAG = "OnePageGallery.OnScaleGestureListener";
        private boolean mIsInitialZoomSet = false;
        private float mStartScale;
        private float mZoomCenterX;
        private float mZoomCenterY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            PDFViewLayout layout = getSelectedPDFLayout();
            if (layout != null) {
                layout.onScale(detector);
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Blocking the scroll/tap detector here keeps a two-finger gesture from also being
            // read as a scroll or tap until onScaleEnd.
            mIsScrollAndTapDetectorBlocked = true;
            mIsScrollProcessed = false;

            // Disable PDF rendering
            disablePdfRendering();

            PDFViewLayout layout = getSelectedPDFLayout();
            if (layout != null) {
                layout.onScaleBegin(detector);
                mIsInitialZoomSet = true;
                mStartScale = layout.getScale();
                mZoomCenterX = detector.getFocusX();
                mZoomCenterY = detector.getFocusY();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsScrollAndTapDetectorBlocked = mIsScrollProcessed = false;

            PDFViewLayout layout = getSelectedPDFLayout();
            if (layout != null) {
                layout.onScaleEnd(detector);

                // The flag ensures a zoom is reported only when onScaleBegin found a layout and
                // stored a start scale to compare against.
                if (mIsInitialZoomSet) {
                    mIsInitialZoomSet = false;
                    float finishScale = layout.getScale();
                    // Example: start scale 1.0, finish scale 2.0 gives a ratio of 2, so a zoom in
                    // is reported; 2.0 down to 1.5 gives 0.75, a zoom out; an unchanged scale
                    // reports nothing.
                    if ((finishScale / mStartScale) > 1) {
                        GalteRoApplication.getStatsCollectorInstance().reportZoomIn(layout.getPageIdForStats(),
                                                mZoomCenterX, mZoomCenterY);
                    } else if ((finishScale / mStartScale) < 1) {
                        GalteRoApplication.getStatsCollectorInstance().reportZoomOut(layout.getPageIdForStats(),
                                                mZoomCenterX, mZoomCenterY);

                    }

                }
            }
        }
    };

    /**
     * Single-finger gestures, all ignored while a pinch is in progress. A scroll goes to the
     * selected page layout first, and the flags set here decide what the gallery sees.
     */
    private GestureDetector.OnGestureListener mScrollAndTapListener = new GestureDetector.OnGestureListener() {
        private static final String TAG = "OnePageGallery.OnGestureListener";

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down is needed for the detector to deliver the scroll and fling
            // callbacks that follow it.
            return !mIsScrollAndTapDetectorBlocked;

        }

        @Override
        public void onShowPress(MotionEvent e) {
            if(mIsScrollAndTapDetectorBlocked){
                return;
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!mIsScrollAndTapDetectorBlocked) {
                mIsScrollProcessed = false;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            boolean result = false;
            if (!mIsScrollAndTapDetectorBlocked) {
                PDFViewLayout layout = getSelectedPDFLayout();
                if (layout != null) {

                    // Disable PDF rendering
                    disablePdfRendering();

                    // The layout's return value records whether it used the scroll, such as
                    // panning a zoomed page; dispatchTouchEvent then keeps the gallery from moving
                    // horizontally.
                    if (layout.onScroll(e1, e2, distanceX, distanceY)) {
                        mIsGalleryScrollInterceptedBySpecialView = true;
                    } else {
                        mIsGalleryScrollInterceptedBySpecialView = false;
                    }
                }

                // Any scroll, used or not, marks the gesture as scrolling, so
                // onInterceptTouchEvent starts taking events from the children.
                mIsScrollProcessed = true;
                result = true;
            }

            return result;

        }

        @Override
        public void onLongPress(MotionEvent e) {
            if(mIsScrollAndTapDetectorBlocked){
                return;
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!mIsScrollAndTapDetectorBlocked) {
                disablePdfRendering();
            }
            return false;
        }

    };

    private GestureDetector mScrollAndTapDetector;
    /**
     * Confirmed single taps and double taps, passed to the selected page layout. A double tap
     * toggles the zoom, and the zoom state after it decides which statistic is reported.
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        private static final String TAG = "OnePageGallery.OnGestureListener";

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean result = false;
            if (!mIsScrollAndTapDetectorBlocked) {
                PDFViewLayout layout = getSelectedPDFLayout();
                if (layout != null) {

                    layout.onSingleTapConfirmed(e);
                }

                mIsScrollProcessed = false;
                result = true;
            }

            return result;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean result = false;
            if (!mIsScrollAndTapDetectorBlocked) {
                mIsScrollProcessed = false;
                PDFViewLayout layout = getSelectedPDFLayout();
                if (layout != null) {

                    // Disable PDF rendering
                    disablePdfRendering();

                    layout.onDoubleTap(e);

                    // isNotZoomed is read after the layout has handled the tap, so a true value
                    // means the double tap zoomed out.
                    if (layout.isNotZoomed()) {
                        mIsBlockingTouchesAfterDoubleTap = true;
                        // Touches that arrive within 100 ms of the zoom-out are dropped by
                        // dispatchTouchEvent; the runnable clears the flag on the view's message
                        // queue.
                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mIsBlockingTouchesAfterDoubleTap = false;

                            }
                        }, 100);
                        GalteRoApplication.getStatsCollectorInstance().reportZoomOut(layout.getPageIdForStats(),
                                                e.getX(), e.getY());
                    } else {
                        mIsBlockingTouchesAfterDoubleTap = false;
                        GalteRoApplication.getStatsCollectorInstance().reportZoomIn(layout.getPageIdForStats(),
                                                e.getX(), e.getY());
                    }
                }
                result = true;
            }

            return result;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return !mIsScrollAndTapDetectorBlocked;
        }
    };

    /**
     * Maps the selected adapter position to a child index by subtracting the first visible
     * position, e.g. first 3, selected 4 gives child 1, and searches that child's tree for a page
     * layout; returns null when none is found.
     */
    private PDFViewLayout getSelectedPDFLayout() {
        PDFViewLayout ret = null;
        int fp = getFirstVisiblePosition();
        int sp = getSelectedItemPosition();
        ViewGroup selected = (ViewGroup) getChildAt(sp - fp);
        View rr = findSelectedViewClass(selected, PDFViewLayout.class);
        if (rr != null) {
            ret = (PDFViewLayout) rr;
        }
        return ret;
    }

    /**
     * Compares horizontal and vertical travel from e1 to e2: a mostly vertical move, or a missing
     * event, is UNDETECTED.
     */
    private ScrollMode isScrollingLeft(MotionEvent e1, MotionEvent e2) {
        ScrollMode ret;
        if (e1 != null && e2 != null) {
            if (Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                ret = ScrollMode.UNDETECTED;
            } else {
                // The finger moving right (e2 to the right of e1) maps to SCROLLING_LEFT, which
                // onFling turns into a DPAD_LEFT press.
                if (e2.getX() > e1.getX()) {
                    ret = ScrollMode.SCROLLING_LEFT;
                } else {
                    ret = ScrollMode.SCROLLING_RIGHT;
                }
            }
        } else {
            ret = ScrollMode.UNDETECTED;
        }
        return ret;
    }

    public OnePageGallery(Context context) {
        super(context);
        init(context);
    }

    public OnePageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OnePageGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by every constructor; wires both detectors to their listeners and registers this view
     * as its own selection and scroll listener.
     */
    private void init(Context context) {
        mHashCode = "@" + Integer.toHexString(hashCode());

        mPinchZoomDetector = new ScaleGestureDetector(context, mPinchZoomListener);

        mScrollAndTapDetector = new GestureDetector(context, mScrollAndTapListener);

        mScrollAndTapDetector.setOnDoubleTapListener(mDoubleTapListener);
        // Must go through super: the overridden setOnItemSelectedListener only stores an outer
        // listener, which onItemSelected then calls.
        super.setOnItemSelectedListener(this);
        super.setOnScrollStartStopListener(this);

        mTouchEventsBuffer = new TouchEventBuffer();
        // The touch buffer gets this gallery as its horizontal scroll view;
        // detectVerticalScrollLayout supplies the vertical one.
        mTouchEventsBuffer.setHorizontalScrollView(this);
    }

    /**
     * Turns a horizontal fling into a DPAD key press so the gallery moves one page. Reads
     * mChildLayout, so it relies on a touch dispatch having filled it.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;

        int kEvent = -1;
        int fp = getFirstVisiblePosition();
        int lp = getLastVisiblePosition();

        // A fling ends the scroll, so onInterceptTouchEvent stops claiming events.
        mIsScrollProcessed = false;
        // A zoomed page without web overlays keeps the fling for itself
        if (mChildLayout.size() == 1) {
            PDFViewLayout l = mChildLayout.valueAt(0);
            if (!l.isNotZoomed() && !l.hasWebOverlays()) {
                return false;
            }
        }

        ScrollMode scrollMode = isScrollingLeft(e1, e2);
        if (scrollMode.equals(ScrollMode.SCROLLING_LEFT)) {
            // Already on the only or first item, so a fling toward earlier pages is consumed
            // without moving.
            if (fp == 0 && lp == 0) {
                return true;
            }
            kEvent = KeyEvent.KEYCODE_DPAD_LEFT;

            mIsScrollingLeft = true;
        } else if (scrollMode.equals(ScrollMode.SCROLLING_RIGHT)) {
            // Last visible item is the adapter's last one, so a fling toward later pages is
            // consumed without moving.
            if (fp == lp && lp == getAdapter().getCount() - 1) {
                return true;
            }
            mIsScrollingLeft = false;
            kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
        }

        if (kEvent >= 0) {
            // A null KeyEvent is passed; only the key code picks the direction. A mostly vertical
            // fling leaves kEvent at -1 and returns false.
            onKeyDown(kEvent, null);
            result = true;
        }

        return result;
    }

    public void setChildClickResult(boolean allowInterseption) {
    }

    /**
     * Returns the page layout of the first child that lies entirely within the gallery's left and
     * right bounds, or null if none qualifies.
     */
    public PDFViewLayout getCurrentChildLayout() {
        PDFViewLayout ret = null;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            View vw = findSelectedViewClass(child, PDFViewLayout.class);
            if (vw != null && child.getLeft() >= getLeft() && child.getRight() <= getRight()) {
                ret = (PDFViewLayout) vw;
                break;
            }
        }
        return ret;
    }

    /**
     * Rebuilds mChildLayout from the current children. Keys are child indices, so a child without
     * a page layout leaves a gap in the keys.
     */
    private void getChildPDFLayouts() {
        int j = getChildCount();
        if (mChildLayout == null) {
            mChildLayout = new SparseArray<PDFViewLayout>();
        }
        mChildLayout.clear();
        for (int i = 0; i < j; i++) {
            View child = getChildAt(i);
            if (child != null && child instanceof ViewGroup) {
                View rawL = findSelectedViewClass((ViewGroup) child, PDFViewLayout.class);
                if (rawL != null) {
                    PDFViewLayout l = (PDFViewLayout) rawL;
                    mChildLayout.put(i, l);
                }
            }
        }
    }

    /**
     * Depth-first search for the first view whose class name equals clazz exactly; subclasses do
     * not match. A null parent returns null.
     */
    private View findSelectedViewClass(View parent, Class clazz) {
        View ret = null;
        if (parent == null) {
            return ret;
        }

        String parentClassName = parent.getClass().getName();
        if (parentClassName.equals(clazz.getName())) {
            ret = parent;
        } else {
            if (parent instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) parent;
                int n = g.getChildCount();
                for (int i = 0; i < n; i++) {
                    View child = g.getChildAt(i);
                    if (child != null) {
                        ret = findSelectedViewClass(child, clazz);
                        if (ret != null) {
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Posts a task to each collected layout that cancels its render work and switches it to its
     * bitmap layer. mDoRender is set so ACTION_UP renders the selected page again; with no layouts
     * collected, nothing happens.
     */
    private void disablePdfRendering() {
        if (mChildLayout.size() > 0) {
            for (int i = 0; i < mChildLayout.size(); i++) {
                PDFViewLayout childLayout = mChildLayout.valueAt(i);
                childLayout.post(new DisablePdfRenderingEvent(childLayout));
            }
            mDoRender = true;
        }
    }

    /**
     * Central touch routing. Order matters: layouts are collected first, then the gallery's own
     * dispatch, then both detectors, then the re-dispatch when a scroll was intercepted, and
     * finally the cleanup on ACTION_UP.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mIsBlockingTouchesAfterDoubleTap) {
            return false;
        }

        boolean skipSuperCall;
        boolean ret = true;

        getChildPDFLayouts();
        // The copy keeps the action as it arrived; onInterceptTouchEvent in this class can rewrite
        // ev's action to ACTION_DOWN during the super dispatch.
        MotionEvent evc = MotionEvent.obtain(ev);

        if (mChildLayout.size() == 1) {
            PDFViewLayout l = mChildLayout.valueAt(0);
            // With exactly one page layout collected, the gallery does not handle the touch when
            // it lands on a panel animation with a gallery, or when the page is zoomed; the page
            // gets the gesture instead.
            skipSuperCall = touchedOnSwipeGallery(ev, l) || !l.isNotZoomed();
        } else {
            skipSuperCall = false;
        }

        // During a pinch the gallery never sees the touch.
        if (mIsScrollAndTapDetectorBlocked) {
            skipSuperCall = true;
        }

        if (!skipSuperCall) {
            ret = super.dispatchTouchEvent(ev);
        }
        int action = evc.getAction() & ev.ACTION_MASK;

        try {
            mPinchZoomDetector.onTouchEvent(ev);
        } catch (Throwable e) {
            // pinch zoom failures must not break touch dispatching
        }
        mScrollAndTapDetector.onTouchEvent(ev);

        // The layout used the scroll, so the event goes to the gallery with x set back to the down
        // position; the gallery then sees no horizontal travel while its state stays in step with
        // the gesture.
        if (mIsGalleryScrollInterceptedBySpecialView) {
            ev.setLocation(mStartX, ev.getY());
            ret = super.dispatchTouchEvent(ev);
        }

        if (action == MotionEvent.ACTION_DOWN) {
            mStartX = ev.getX();
        } else if (action == MotionEvent.ACTION_UP) {
            // If a gesture disabled rendering, the selected layout's gesture state is reset and it
            // is rendered on a later pass of the message queue.
            PDFViewLayout layout = getSelectedPDFLayout();

            if ((layout != null) && mDoRender) {
                final PDFViewLayout _layout = layout;
                post(new Runnable() {
                    public void run() {
                        _layout.resetScrollGesture();
                        _layout.resetScaleGesture();
                        _layout.render();
                    }
                });
                mDoRender = false;
            }

            mIsScrollProcessed = false;
            mDoRender = false;
            mIsGalleryScrollInterceptedBySpecialView = false;
        }
        // Emptied so that page layouts are held only while an event is being dispatched.
        mChildLayout.clear();
        return ret;
    }

    /**
     * Hands the first fully visible child's DirectionalViewPager to the touch buffer as its
     * vertical scroll view and stops there; if none is found, nothing is changed.
     */
    private void detectVerticalScrollLayout() {
        View vw;
        int nViews = getChildCount();

        for (int i = 0; i < nViews; i++) {
            View child = getChildAt(i);
            if (child.getLeft() >= getLeft() && child.getRight() <= getRight()) {
                vw = findSelectedViewClass(child, DirectionalViewPager.class);
                if (vw != null) {
                    mTouchEventsBuffer.setVerticalScrollView(vw);
                    return;
                }
            }
        }
    }

    /**
     * Stores the caller's listener instead of registering it, because this gallery stays the
     * registered listener and passes selection events on.
     */
    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mParentListener = listener;
    }

    /**
     * Passes the selection on to the outer listener after checking the collected page layouts.
     * With more than one layout, the listener is not called when first and last visible positions
     * are equal or more than two apart.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        getChildPDFLayouts();
        PDFViewLayout layout;
        int n = mChildLayout.size();
        if (n > 0) {
            if (n == 1) {
                // SparseArray.get uses the key, i.e. the child index, so this looks up child 0
                // rather than the first stored entry.
                layout = mChildLayout.get(0);
            } else {

                int fp = getFirstVisiblePosition();
                int lp = getLastVisiblePosition();
                if (lp - fp == 0) {
                    return;
                }

                if (lp - fp <= 2) {
                    if (!mIsScrollingLeft) {
                        layout = mChildLayout.get(1);
                        layout = mChildLayout.get(0);
                    } else {
                        layout = mChildLayout.get(0);
                        layout = mChildLayout.get(1);
                    }

                } else {
                    return;
                }

            }

        }
        mChildLayout.clear();
        if (mParentListener != null) {
            mParentListener.onItemSelected(parent, view, position, id);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (mParentListener != null) {
            mParentListener.onNothingSelected(parent);
        }
    }

    /**
     * Starts the shared web view layout scrolling along with the gallery and remembers the
     * selection to compare against in scrollFinished.
     */
    @Override
    public void scrollStarted() {
        WebViewContainer.getInstance().getLayout().startScrolling();
        mCurrentPosition = getSelectedItemPosition();
    }

    @Override
    public void scrollContinue(int dx) {

        WebViewLayout wvl = WebViewContainer.getInstance().getLayout();
        // The gallery's dx is applied negated, so the web view layer moves in the opposite sense
        // to the value the gallery reports.
        wvl.scrollBy(-dx, 0);
    }

    /**
     * Stops animations and web views on every visible page except the selected one, restarts
     * rendering and animations on the selected page, and tells the web view layout whether the
     * scroll landed on the previous page, the next page, or the same page.
     */
    @Override
    public void scrollFinished() {
        int firstPos = getFirstVisiblePosition();
        int lastPos = getLastVisiblePosition();
        int currentPos = getSelectedItemPosition();
        PDFViewLayout pdfLayout;
        // Nothing is done when the visible range is inverted or the selection lies outside it.
        if (firstPos > lastPos || currentPos < firstPos || currentPos > lastPos) {
            return;
        }

        // Turns adapter positions into child indices. Example: first 4, last 6, selected 5 gives
        // current 1 and last 2, so children 0 and 2 are stopped and child 1 is restarted.
        currentPos -= firstPos;
        lastPos -= firstPos;
        for (int i = 0; i <= lastPos; i++) {
            if (i != currentPos) {
                View vw = findSelectedViewClass((ViewGroup) getChildAt(i), PDFViewLayout.class);
                if (vw != null) {
                    pdfLayout = (PDFViewLayout) vw;
                    pdfLayout.getLinksLayer().resetAnimations();
                    pdfLayout.getLinksLayer().finishWebViews();
                }
            }
        }
        View vw = findSelectedViewClass((ViewGroup) getChildAt(currentPos), PDFViewLayout.class);
        if (vw != null) {
            pdfLayout = (PDFViewLayout) vw;
            pdfLayout.resetScrollGesture();
            pdfLayout.reinitiatePDFRender();
            pdfLayout.getLinksLayer().restartAnimations();
        }

        WebViewLayout wvl = WebViewContainer.getInstance().getLayout();
        // Example: scrollStarted saw position 4; a new selection of 3 finishes toward the previous
        // page, 5 toward the next, and 4 counts as an incomplete scroll.
        if (getSelectedItemPosition() < mCurrentPosition) {
            wvl.finishScrollToPreviousPage();
        } else {
            if (getSelectedItemPosition() > mCurrentPosition) {
                wvl.finishScrollToNextPage();
            } else {
                wvl.finishIncompleteScrolling();
            }
        }
        mCurrentPosition = -1;
    }

    /**
     * Once the scroll detector has seen a scroll, the gallery takes over the event stream from its
     * children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsScrollProcessed) {
            // The event is rewritten to ACTION_DOWN, so whatever processes it next sees the start
            // of a gesture rather than a move.
            ev.setAction(MotionEvent.ACTION_DOWN);
            return true;
        }
        return false;
    }

    /**
     * Checks whether the touch hits a panel animation with a gallery inside the given page layout.
     */
    private boolean touchedOnSwipeGallery(MotionEvent ev, PDFViewLayout l) {
        MotionEvent transformedEvent = MotionEvent.obtain(ev);
        // Converts gallery coordinates to the layout's own: e.g. scrollX 0, layout left 100 and
        // touch x 150 gives x 50.
        transformedEvent.offsetLocation(getScrollX() - l.getLeft(), getScrollY() - l.getTop());
        return l.checkTouchOnPanelAnimationWithGallery(transformedEvent);
    }

    /**
     * Runs on the layout's message queue. It cancels that layout's pending renderer tasks only
     * when PDF rendering is enabled, but always switches the image layer to its bitmap.
     */
    private class DisablePdfRenderingEvent implements Runnable {

        private PDFViewLayout mLayout;

        public DisablePdfRenderingEvent(PDFViewLayout layout) {
            mLayout = layout;
        }

        @Override
        public void run() {
            GalteRoApplication app = GalteRoApplication.getInstance();
            if (app.isPDFRenderingEnabled()) {
                app.getPDFRenderer().cancelTasks(mLayout);
            }
            mLayout.switchImageLayerToBitmap();

        }
    };

    /**
     * Set when a gesture disabled rendering; on ACTION_UP a re-render is posted if it is set, and
     * it is then cleared.
     */
    private boolean mDoRender;

}
