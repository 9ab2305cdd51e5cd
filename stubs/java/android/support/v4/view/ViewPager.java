// Stand-in for the Android support library: a ViewGroup that shows its adapter's pages side by side, keeps the pages within
// the offscreen limit of the current one, and pages by setCurrentItem (jump or smooth scroll) or by dragging and flinging.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int MAX_SETTLE_DURATION = 600;

    private static class ItemInfo {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<>();
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final int mFlingDistance;
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private int mScrollState = SCROLL_STATE_IDLE;
    private boolean mDragging;
    private boolean mUnableToDrag;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private VelocityTracker mVelocityTracker;

    /** One frame of a smooth scroll. */
    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            boolean more = mScroller.computeScrollOffset();
            scrollTo(mScroller.getCurrX(), 0);
            pageScrolled(getScrollX());
            if (more && !mScroller.isFinished()) {
                postOnAnimation(this);
            } else {
                setScrollState(SCROLL_STATE_IDLE);
            }
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mMinFlingVelocity = (int) (400 * density);
        mFlingDistance = (int) (25 * density);
        mScroller = new Scroller(context, new DecelerateInterpolator());
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mItems.clear();
            removeAllViews();
        }
        stopSettling();
        mCurItem = 0;
        scrollTo(0, 0);
        mAdapter = adapter;
        populate();
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setOffscreenPageLimit(int limit) {
        limit = Math.max(1, limit);
        if (limit != mOffscreenPageLimit) {
            mOffscreenPageLimit = limit;
            populate();
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.remove(listener);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        // Picking the page already shown still scrolls back to it here; the support library's
        // setCurrentItem returns early in that case without scrolling.
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        int destX = item * getPageWidth();
        if (smoothScroll && getPageWidth() > 0) {
            smoothScrollTo(destX);
        } else {
            stopSettling();
            scrollTo(destX, 0);
            pageScrolled(destX);
            setScrollState(SCROLL_STATE_IDLE);
        }
        if (changed) {
            for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
                listener.onPageSelected(item);
            }
        }
    }

    private int getPageWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private void smoothScrollTo(int x) {
        removeCallbacks(mSettle);
        int startX = getScrollX();
        int dx = x - startX;
        if (dx == 0) {
            mScroller.forceFinished(true);
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        // The duration ignores fling velocity: with a 1000 px page, a one-page move gives 100 +
        // 1000 * 400 / 1000 = 500 ms, and longer moves stop at 600. The support library shortens
        // the settle for a fast fling.
        int duration = Math.min(MAX_SETTLE_DURATION, 100 + Math.abs(dx) * 400 / getPageWidth());
        mScroller.startScroll(startX, 0, dx, 0, duration);
        setScrollState(SCROLL_STATE_SETTLING);
        postOnAnimation(mSettle);
    }

    private void stopSettling() {
        removeCallbacks(mSettle);
        mScroller.forceFinished(true);
    }

    private void setScrollState(int state) {
        if (mScrollState != state) {
            mScrollState = state;
            for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
                listener.onPageScrollStateChanged(state);
            }
        }
    }

    private void pageScrolled(int x) {
        int width = getPageWidth();
        if (width <= 0) {
            return;
        }
        int position = x / width;
        int offsetPixels = x - position * width;
        for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onPageScrolled(position, (float) offsetPixels / width, offsetPixels);
        }
    }

    /** Keeps the pages from current - limit to current + limit and destroys the others. */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        // No check that getCount still matches earlier pages; the support library throws
        // IllegalStateException when the count changed without notifyDataSetChanged, which this
        // stub lacks.
        int first = Math.max(0, mCurItem - mOffscreenPageLimit);
        int last = Math.min(mAdapter.getCount() - 1, mCurItem + mOffscreenPageLimit);
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < first || ii.position > last) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        // Pages are created with no startUpdate, finishUpdate or setPrimaryItem calls around them,
        // which the support library makes on each populate.
        for (int position = first; position <= last; position++) {
            if (infoForPosition(position) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = position;
                ii.object = mAdapter.instantiateItem(this, position);
                mItems.add(ii);
            }
        }
        requestLayout();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getPageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = mAdapter != null ? infoForChild(child) : null;
            if (ii != null && child.getVisibility() != GONE) {
                int left = getPaddingLeft() + ii.position * width;
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw && !mDragging) {
            stopSettling();
            scrollTo(mCurItem * getPageWidth(), 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mAdapter == null) {
            return false;
        }
        return direction < 0 ? getScrollX() > 0
                : direction > 0 && getScrollX() < (mAdapter.getCount() - 1) * getPageWidth();
    }

    /** Whether a view under (x, y) of the group, nested at any depth, can scroll by dx itself. */
    private static boolean canChildScroll(ViewGroup group, int dx, int x, int y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            int cx = x + group.getScrollX() - child.getLeft();
            int cy = y + group.getScrollY() - child.getTop();
            if (child.getVisibility() == VISIBLE && cx >= 0 && cx < child.getWidth() && cy >= 0 && cy < child.getHeight()
                    && (child.canScrollHorizontally(-dx)
                    || child instanceof ViewGroup && canChildScroll((ViewGroup) child, dx, cx, cy))) {
                return true;
            }
        }
        return false;
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastX = x;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        stopSettling();
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void endDrag() {
        mDragging = false;
        mUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag();
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX = ev.getX();
            mDownY = ev.getY();
            mDragging = false;
            mUnableToDrag = false;
            // Any touch during a settle grabs the drag here; the support library instead lets the
            // settle finish when the scroller is already close to its end.
            if (mScrollState == SCROLL_STATE_SETTLING) {
                startDrag(ev.getX());
            }
        } else if (action == MotionEvent.ACTION_MOVE && !mDragging && !mUnableToDrag) {
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            if (dx != 0 && canChildScroll(this, (int) dx, (int) ev.getX(), (int) ev.getY())) {
                mUnableToDrag = true;
            } else if (Math.abs(dx) > mTouchSlop && Math.abs(dx) * 0.5f > Math.abs(dy)) {
                startDrag(ev.getX());
            } else if (Math.abs(dy) > mTouchSlop) {
                mUnableToDrag = true;
            }
        }
        trackVelocity(ev);
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        // Only the first pointer's x is read and secondary pointers are not tracked, unlike the
        // support library, which follows the active pointer id across ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    startDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop
                        && Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
                    startDrag(ev.getX());
                }
                if (mDragging) {
                    int maxX = (mAdapter.getCount() - 1) * getPageWidth();
                    // Dragging stops hard at the first and last page with no edge glow, where the
                    // support library draws EdgeEffect overscroll at the ends.
                    int x = (int) Math.max(0, Math.min(maxX, getScrollX() + mLastX - ev.getX()));
                    mLastX = ev.getX();
                    scrollTo(x, 0);
                    pageScrolled(x);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = mVelocityTracker.getXVelocity();
                    int width = getPageWidth();
                    int page = width > 0 ? getScrollX() / width : mCurItem;
                    float offset = width > 0 ? (getScrollX() - page * width) / (float) width : 0;
                    int target;
                    if (Math.abs(ev.getX() - mDownX) > mFlingDistance && Math.abs(velocity) > mMinFlingVelocity) {
                        target = velocity > 0 ? page : page + 1;
                    } else {
                        // A slow release snaps at the half-page mark: on page 2 with offset 0.45
                        // the target stays 2. The support library rounds with 0.4 when moving
                        // forward from the current page, which would give page 3, and 0.6 when
                        // moving back.
                        target = offset >= 0.5f ? page + 1 : page;
                    }
                    endDrag();
                    setCurrentItem(target, true);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    endDrag();
                    setCurrentItem(mCurItem, true);
                }
                endDrag();
                break;
        }
        return true;
    }
}
