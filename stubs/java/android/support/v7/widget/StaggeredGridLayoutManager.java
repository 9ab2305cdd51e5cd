// Stand-in for the Android support library: only the LayoutParams that sectioned-recyclerview sets on header items.
package android.support.v7.widget;

public class StaggeredGridLayoutManager {

    /**
     * Private here; public in library.
     */
    private StaggeredGridLayoutManager() {
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        boolean mFullSpan;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /** Whether the item takes a whole row. */
        public void setFullSpan(boolean fullSpan) {
            mFullSpan = fullSpan;
        }
    }
}
