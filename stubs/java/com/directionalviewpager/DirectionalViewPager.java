/*
 * Stand-in for the app's locally modified copy of Jake Wharton's Android-DirectionalViewPager
 * (com.directionalviewpager.DirectionalViewPager): only the members the app calls. A small vertical pager of its
 * support-v4 PagerAdapter's pages: it keeps the current page and its two neighbours instantiated, lays the pages out
 * one screen below the other, pages by drag and fling, rebuilds its pages on notifyDataSetChanged(), and tells its
 * scroll listeners when scrolling (a drag or the settling after it) starts and finishes.
 */
package com.directionalviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.galtero.ui.IScrollListener;
import com.galtero.ui.IScrollStartFinishTracker;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The current page index, the scroll offset (index times page height) and the instantiated pages
 * move together: each jump, abort or end of settling scrolls to that offset and then populates.
 * mInScrolling changes only through setScrollingState, which calls each listener once per change.
 * A drag starts once vertical motion passes the touch slop and exceeds horizontal motion. On
 * release a target page is picked and the Scroller settles on it, advanced frame by frame in
 * computeScroll.
 */
public class DirectionalViewPager extends ViewGroup implements IScrollStartFinishTracker
{
    private static final String LOG_TAG = "DirectionalViewPager";

    /** The only orientation of this copy: pages are stacked vertically. */
    public static final int VERTICAL = 1;

    /** Pages kept instantiated on each side of the current one. */
    private static final int OFFSCREEN_PAGE_LIMIT = 1;

    private static final int MAX_SETTLE_DURATION = 600; // ms

    private static final int MIN_DISTANCE_FOR_FLING = 25; // dips

    /** A page the adapter instantiated. */
    private static class ItemInfo
    {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private final ArrayList<IScrollListener> mScrollListeners = new ArrayList<IScrollListener>();

    private PagerAdapter mAdapter;
    private DataSetObserver mObserver;
    private int mCurItem = 0;

    private Scroller mScroller;
    private boolean mIsSettling = false;
    private boolean mIsBeingDragged = false;
    private boolean mInScrolling = false;

    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private int mFlingDistance;
    private float mLastMotionX;
    private float mLastMotionY;
    private float mInitialMotionY;
    private VelocityTracker mVelocityTracker;

    public DirectionalViewPager(Context context)
    {
        super(context);
        initPager();
    }

    public DirectionalViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPager();
    }

    private void initPager()
    {
        setWillNotDraw(false);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        mScroller = new Scroller(getContext(), new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * getResources().getDisplayMetrics().density);
    }

    /** Sets the paging orientation; this copy pages vertically only. */
    public void setOrientation(int orientation)
    {
        // Any orientation other than VERTICAL throws here, whereas the published
        // DirectionalViewPager library also pages horizontally.
        if (orientation != VERTICAL)
        {
            throw new IllegalArgumentException("Only DirectionalViewPager.VERTICAL is supported");
        }
    }

    /**
     * Forgets the instantiated pages without handing them back to the adapter, for use after their views were
     * removed (removeAllViews()) and before a new adapter is set.
     */
    public void resetItemList()
    {
        mItems.clear();
    }

    public void setAdapter(PagerAdapter adapter)
    {
        if (mAdapter != null)
        {
            registerObserver(mAdapter, false);
            mAdapter.startUpdate(this);
            for (int i = 0; i < mItems.size(); i++)
            {
                ItemInfo ii = mItems.get(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
        }

        if (mInScrolling)
        {
            abortScrolling();
        }

        mAdapter = adapter;
        mCurItem = 0;
        scrollTo(0, 0);

        if (mAdapter != null)
        {
            if (mObserver == null)
            {
                mObserver = new PagerObserver();
            }
            registerObserver(mAdapter, true);
            populate();
        }
        requestLayout();
    }

    /** Shows the given page at once (clamped to the adapter's pages). */
    public void setCurrentItem(int item)
    {
        if (mAdapter == null || mAdapter.getCount() <= 0)
        {
            return;
        }
        if (mInScrolling)
        {
            abortScrolling();
        }
        mCurItem = clampItem(item);
        populate();
        scrollTo(0, mCurItem * getPageHeight());
        invalidate();
    }

    @Override
    public boolean inScrolling()
    {
        return mInScrolling;
    }

    @Override
    public void addScrollListener(IScrollListener listener)
    {
        if (listener != null && !mScrollListeners.contains(listener))
        {
            mScrollListeners.add(listener);
        }
    }

    @Override
    public void removeScrollListener(IScrollListener listener)
    {
        mScrollListeners.remove(listener);
    }

    private int clampItem(int item)
    {
        int count = (mAdapter != null) ? mAdapter.getCount() : 0;
        if (item >= count)
        {
            item = count - 1;
        }
        if (item < 0)
        {
            item = 0;
        }
        return item;
    }

    private int getPageHeight()
    {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Registers or unregisters the data set observer. PagerAdapter.registerDataSetObserver is package-private in
     * support-v4 r7 (only its own ViewPager may call it), so it is reached by reflection.
     */
    private void registerObserver(PagerAdapter adapter, boolean register)
    {
        try
        {
            Method m = PagerAdapter.class.getDeclaredMethod(register ? "registerDataSetObserver" : "unregisterDataSetObserver", DataSetObserver.class);
            m.setAccessible(true);
            m.invoke(adapter, mObserver);
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "Could not " + (register ? "register" : "unregister") + " the adapter observer", e);
        }
    }

    private ItemInfo infoForPosition(int position)
    {
        for (int i = 0; i < mItems.size(); i++)
        {
            ItemInfo ii = mItems.get(i);
            if (ii.position == position)
            {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child)
    {
        for (int i = 0; i < mItems.size(); i++)
        {
            ItemInfo ii = mItems.get(i);
            if (mAdapter.isViewFromObject(child, ii.object))
            {
                return ii;
            }
        }
        return null;
    }

    /** Instantiates the current page and its neighbours and hands back the pages further away. */
    private void populate()
    {
        if (mAdapter == null)
        {
            return;
        }
        int count = mAdapter.getCount();
        int first = Math.max(0, mCurItem - OFFSCREEN_PAGE_LIMIT);
        int last = Math.min(count - 1, mCurItem + OFFSCREEN_PAGE_LIMIT);

        mAdapter.startUpdate(this);

        for (int i = mItems.size() - 1; i >= 0; i--)
        {
            ItemInfo ii = mItems.get(i);
            if (ii.position < first || ii.position > last)
            {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }

        for (int pos = first; pos <= last; pos++)
        {
            if (infoForPosition(pos) == null)
            {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = mAdapter.instantiateItem(this, pos);
                mItems.add(ii);
            }
        }

        mAdapter.finishUpdate(this);
    }

    /** Applies the adapter's changes: pages whose position is POSITION_NONE are rebuilt. */
    private void dataSetChanged()
    {
        boolean changed = false;
        mAdapter.startUpdate(this);
        for (int i = mItems.size() - 1; i >= 0; i--)
        {
            ItemInfo ii = mItems.get(i);
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED)
            {
                continue;
            }
            if (newPos == PagerAdapter.POSITION_NONE)
            {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            else
            {
                ii.position = newPos;
            }
            changed = true;
        }
        mAdapter.finishUpdate(this);

        int newCurItem = clampItem(mCurItem);
        if (changed || newCurItem != mCurItem || mItems.isEmpty())
        {
            if (mInScrolling)
            {
                abortScrolling();
            }
            mCurItem = newCurItem;
            populate();
            scrollTo(0, mCurItem * getPageHeight());
            requestLayout();
        }
    }

    private class PagerObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            dataSetChanged();
        }

        @Override
        public void onInvalidated()
        {
            dataSetChanged();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh)
        {
            if (mInScrolling)
            {
                abortScrolling();
            }
            scrollTo(0, mCurItem * getPageHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int pageHeight = (b - t) - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
            {
                continue;
            }
            ItemInfo ii = (mAdapter != null) ? infoForChild(child) : null;
            int top = getPaddingTop() + ((ii != null) ? ii.position * pageHeight : 0);
            int left = getPaddingLeft();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private void setScrollingState(boolean inScrolling)
    {
        if (mInScrolling == inScrolling)
        {
            return;
        }
        mInScrolling = inScrolling;
        ArrayList<IScrollListener> listeners = new ArrayList<IScrollListener>(mScrollListeners);
        for (int i = 0; i < listeners.size(); i++)
        {
            if (inScrolling)
            {
                listeners.get(i).onScrollStarted();
            }
            else
            {
                listeners.get(i).onScrollFinished();
            }
        }
    }

    /** Stops a drag or settling at once, on the current page. */
    private void abortScrolling()
    {
        if (!mScroller.isFinished())
        {
            mScroller.abortAnimation();
        }
        mIsSettling = false;
        mIsBeingDragged = false;
        scrollTo(0, mCurItem * getPageHeight());
        populate();
        setScrollingState(false);
    }

    /** Settles on the given page with an animation. */
    private void smoothScrollToItem(int item, int velocity)
    {
        mCurItem = clampItem(item);
        populate();
        int pageHeight = getPageHeight();
        int sy = getScrollY();
        int dy = mCurItem * pageHeight - sy;
        if (dy == 0)
        {
            mIsSettling = false;
            setScrollingState(false);
            invalidate();
            return;
        }
        int duration;
        velocity = Math.abs(velocity);
        if (velocity > 0)
        {
            duration = 4 * Math.round(1000 * Math.abs((float) dy / velocity));
        }
        else
        {
            duration = (int) ((Math.abs((float) dy) / Math.max(1, pageHeight) + 1) * 100);
        }
        duration = Math.min(duration, MAX_SETTLE_DURATION);
        mIsSettling = true;
        setScrollingState(true);
        mScroller.startScroll(0, sy, 0, dy, duration);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll()
    {
        if (mIsSettling)
        {
            if (mScroller.computeScrollOffset())
            {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                postInvalidateOnAnimation();
            }
            else
            {
                mIsSettling = false;
                scrollTo(0, mCurItem * getPageHeight());
                populate();
                setScrollingState(false);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
        {
            mIsBeingDragged = false;
            recycleVelocityTracker();
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged)
        {
            return true;
        }
        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            mLastMotionY = mInitialMotionY = ev.getY();
            if (mIsSettling)
            {
                // catch the settling page
                mScroller.abortAnimation();
                mIsSettling = false;
                mIsBeingDragged = true;
            }
            else
            {
                mIsBeingDragged = false;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(ev.getX() - mLastMotionX);
            float dy = Math.abs(ev.getY() - mLastMotionY);
            if (dy > mTouchSlop && dy > dx)
            {
                startDrag(ev.getY());
            }
            break;
        default:
            break;
        }
        trackVelocity(ev);
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (mAdapter == null || mAdapter.getCount() == 0)
        {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            if (mIsSettling)
            {
                mScroller.abortAnimation();
                mIsSettling = false;
            }
            mLastMotionX = ev.getX();
            mLastMotionY = mInitialMotionY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mIsBeingDragged)
            {
                float dy = Math.abs(ev.getY() - mLastMotionY);
                if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mLastMotionX))
                {
                    startDrag(ev.getY());
                }
            }
            if (mIsBeingDragged)
            {
                float y = ev.getY();
                float deltaY = mLastMotionY - y;
                mLastMotionY = y;
                int pageHeight = getPageHeight();
                int minY = Math.max(0, mCurItem - 1) * pageHeight;
                int maxY = Math.min(mAdapter.getCount() - 1, mCurItem + 1) * pageHeight;
                int newY = Math.max(minY, Math.min(maxY, (int) (getScrollY() + deltaY)));
                scrollTo(0, newY);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mIsBeingDragged)
            {
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                int velocity = (int) mVelocityTracker.getYVelocity();
                int totalDelta = (int) (ev.getY() - mInitialMotionY);
                mIsBeingDragged = false;
                smoothScrollToItem(determineTargetPage(velocity, totalDelta), velocity);
            }
            recycleVelocityTracker();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mIsBeingDragged)
            {
                mIsBeingDragged = false;
                smoothScrollToItem(mCurItem, 0);
            }
            recycleVelocityTracker();
            break;
        default:
            break;
        }
        return true;
    }

    private void startDrag(float y)
    {
        mIsBeingDragged = true;
        mLastMotionY = y;
        if (getParent() != null)
        {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollingState(true);
    }

    /** A fling moves one page in its direction; a slow drag moves to the page most of the screen shows. */
    private int determineTargetPage(int velocity, int totalDelta)
    {
        int pageHeight = Math.max(1, getPageHeight());
        if (Math.abs(totalDelta) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity)
        {
            return (velocity > 0) ? mCurItem - 1 : mCurItem + 1;
        }
        return Math.round((float) getScrollY() / pageHeight);
    }

    private void trackVelocity(MotionEvent ev)
    {
        if (mVelocityTracker == null)
        {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker()
    {
        if (mVelocityTracker != null)
        {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
