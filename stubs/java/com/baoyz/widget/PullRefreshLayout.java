// Replacement for com.baoyz.widget.PullRefreshLayout (library not served): holds one child; a pull-down while the child is at its top calls onRefresh, setRefreshing shows or hides a drawn indicator.
package com.baoyz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Only one drawn indicator exists here; the library's other refresh styles and its color setters
 * are absent.
 */
public class PullRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int mTouchSlop;
    private final float mDensity;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private float mInitialY;
    private float mDragOffset;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDensity = context.getResources().getDisplayMetrics().density;
        mCirclePaint.setColor(0xFFEEEEEE);
        mArcPaint.setColor(0xFF86C166);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(3 * mDensity);
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        invalidate();
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean canStartPull() {
        View target = getTarget();
        return isEnabled() && !mRefreshing && target != null && !target.canScrollVertically(-1);
    }

    // 당기기 거리: 이 거리 이상 당겼다 놓으면 새로고침
    private float getTriggerDistance() {
        return 64 * mDensity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        View target = getTarget();
        if (target != null) {
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            target.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target != null) {
            target.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + target.getMeasuredWidth(), getPaddingTop() + target.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged && canStartPull() && ev.getY() - mInitialY > mTouchSlop) {
                    mBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                return canStartPull();
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mInitialY;
                if (!mBeingDragged && canStartPull() && dy > mTouchSlop) {
                    mBeingDragged = true;
                }
                if (mBeingDragged) {
                    mDragOffset = Math.max(0, Math.min(dy, getTriggerDistance() * 1.5f));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean pulled = mBeingDragged && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && mDragOffset >= getTriggerDistance();
                mBeingDragged = false;
                mDragOffset = 0;
                invalidate();
                if (pulled) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                return true;
        }
        return false;
    }

    // 자식 위에 새로고침 표시(원과 호)를 그림
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The child never moves; the indicator is drawn over it, whereas the library slides the
        // child down as it is pulled.
        super.dispatchDraw(canvas);
        if (!mRefreshing && mDragOffset <= 0) {
            return;
        }
        float radius = 16 * mDensity;
        float offset = mRefreshing ? getTriggerDistance() : mDragOffset;
        float cx = getWidth() / 2f;
        float cy = getPaddingTop() + offset - radius;
        canvas.drawCircle(cx, cy, radius, mCirclePaint);
        float inner = radius * 0.6f;
        mArcRect.set(cx - inner, cy - inner, cx + inner, cy + inner);
        float sweep = mRefreshing ? 270 : 270 * Math.min(1f, mDragOffset / getTriggerDistance());
        canvas.drawArc(mArcRect, -90, sweep, false, mArcPaint);
    }
}
