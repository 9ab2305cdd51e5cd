// Stand-in for the Android support library: a vertically scrolling ViewGroup that creates a view holder for every item of
// its adapter, binds each one, and lays the item views out in rows of its layout manager's spans.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library, which creates holders only for the items on screen and recycles them while
 * scrolling, this one creates and binds a holder for every adapter item at once and stacks all
 * their views in an inner ScrollView; item IDs and animations are not used.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final ArrayList<RecyclerView> mViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(mViews)) {
                view.bindAll();
            }
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (RecyclerView view : new ArrayList<>(mViews)) {
                view.bindRange(positionStart, itemCount);
            }
        }
    }

    /** Places the items: the base one puts each in a row of its own. */
    public abstract static class LayoutManager {
        /**
         * Unlike the library's LayoutManager, which measures and places the children itself, these
         * hooks only report spans to ItemLayout; with no manager set, items still appear one per
         * row, where the library lays out nothing.
         */
        int spanCount() {
            return 1;
        }

        int spanSize(int position) {
            return 1;
        }
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private final ScrollView mScroll;
    private final ItemLayout mItemLayout;
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private Adapter mAdapter;
    private LayoutManager mLayoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroll = new ScrollView(context);
        mScroll.setVerticalScrollBarEnabled(false);
        mItemLayout = new ItemLayout(context);
        mScroll.addView(mItemLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mScroll);
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayoutManager = layout;
        mItemLayout.requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mViews.remove(this);
        }
        mAdapter = adapter;
        mHolders.clear();
        mItemLayout.removeAllViews();
        if (adapter != null) {
            adapter.mViews.add(this);
        }
        bindAll();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return mScroll.canScrollVertically(direction);
    }

    /** Binds every item again, reusing the holders of the same view type. */
    private void bindAll() {
        SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<>();
        for (ViewHolder holder : mHolders) {
            if (pool.get(holder.mItemViewType) == null) {
                pool.put(holder.mItemViewType, new ArrayList<ViewHolder>());
            }
            pool.get(holder.mItemViewType).add(holder);
            holder.mPosition = NO_POSITION;
        }
        mHolders.clear();
        mItemLayout.removeAllViews();
        int count = mAdapter != null ? mAdapter.getItemCount() : 0;
        for (int position = 0; position < count; position++) {
            int type = mAdapter.getItemViewType(position);
            ArrayList<ViewHolder> free = pool.get(type);
            ViewHolder holder = free != null && !free.isEmpty() ? free.remove(free.size() - 1)
                    : mAdapter.onCreateViewHolder(this, type);
            holder.mItemViewType = type;
            holder.mPosition = position;
            mHolders.add(holder);
            mAdapter.onBindViewHolder(holder, position, Collections.emptyList());
            if (holder.itemView.getParent() != null) {
                ((ViewGroup) holder.itemView.getParent()).removeView(holder.itemView);
            }
            mItemLayout.addView(holder.itemView);
        }
    }

    // Unlike the library, which rebinds only the changed range, this falls back to rebinding every
    // item whenever the adapter's count or an item's view type no longer matches the holders.
    private void bindRange(int start, int count) {
        if (mAdapter.getItemCount() != mHolders.size()) {
            bindAll();
            return;
        }
        for (int position = start; position < start + count && position < mHolders.size(); position++) {
            ViewHolder holder = mHolders.get(position);
            if (mAdapter.getItemViewType(position) != holder.mItemViewType) {
                bindAll();
                return;
            }
            mAdapter.onBindViewHolder(holder, position, Collections.emptyList());
        }
        mItemLayout.requestLayout();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        mScroll.measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mScroll.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + mScroll.getMeasuredWidth(),
                getPaddingTop() + mScroll.getMeasuredHeight());
    }

    /** The item views, in adapter order, in rows of the layout manager's span count. */
    private class ItemLayout extends ViewGroup {
        private int[] mLefts = new int[0];
        private int[] mTops = new int[0];

        ItemLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int spans = mLayoutManager != null ? Math.max(1, mLayoutManager.spanCount()) : 1;
            int inner = width - getPaddingLeft() - getPaddingRight();
            int count = getChildCount();
            mLefts = new int[count];
            mTops = new int[count];
            int column = 0;
            int rowTop = getPaddingTop();
            int rowHeight = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // Full-span StaggeredGridLayoutManager params take a whole row here even under a
                // GridLayoutManager, which in the library ignores them.
                int span = lp instanceof StaggeredGridLayoutManager.LayoutParams && ((StaggeredGridLayoutManager.LayoutParams) lp).mFullSpan
                        ? spans : mLayoutManager != null ? Math.max(1, Math.min(spans, mLayoutManager.spanSize(i))) : 1;
                if (column + span > spans) {
                    column = 0;
                    rowTop += rowHeight;
                    rowHeight = 0;
                }
                int left = getPaddingLeft() + inner * column / spans;
                int cellWidth = getPaddingLeft() + inner * (column + span) / spans - left;
                int marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;
                if (lp instanceof MarginLayoutParams) {
                    MarginLayoutParams mlp = (MarginLayoutParams) lp;
                    marginLeft = mlp.leftMargin;
                    marginTop = mlp.topMargin;
                    marginRight = mlp.rightMargin;
                    marginBottom = mlp.bottomMargin;
                }
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth - marginLeft - marginRight), MeasureSpec.EXACTLY),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                marginTop + marginBottom, lp.height));
                mLefts[i] = left + marginLeft;
                mTops[i] = rowTop + marginTop;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + marginTop + marginBottom);
                column += span;
            }
            int height = rowTop + rowHeight + getPaddingBottom();
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount() && i < mLefts.length; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    child.layout(mLefts[i], mTops[i], mLefts[i] + child.getMeasuredWidth(), mTops[i] + child.getMeasuredHeight());
                }
            }
        }

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
            return p != null;
        }
    }
}
