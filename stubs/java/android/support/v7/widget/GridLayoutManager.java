// Stand-in for the Android support library: lays a RecyclerView's items out in rows of spanCount cells, each item taking
// the cells its SpanSizeLookup gives it.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the support library class, which extends LinearLayoutManager, this one only reports span
 * count and sizes; RecyclerView places the rows.
 */
public class GridLayoutManager extends RecyclerView.LayoutManager {

    public abstract static class SpanSizeLookup {
        public SpanSizeLookup() {
        }

        public abstract int getSpanSize(int position);
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }

    private final int mSpanCount;
    private SpanSizeLookup mSpanSizeLookup;

    public GridLayoutManager(Context context, int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        mSpanCount = spanCount;
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
    }

    @Override
    int spanCount() {
        return mSpanCount;
    }

    @Override
    int spanSize(int position) {
        return mSpanSizeLookup != null ? mSpanSizeLookup.getSpanSize(position) : 1;
    }
}
