// Stand-in for the Android support library: collects fragments to add and adds them on commit.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {

    private final FragmentManager mManager;
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private final ArrayList<String> mTags = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    /** Adds a fragment without a view in the layout, found again by its tag. */
    public FragmentTransaction add(Fragment fragment, String tag) {
        mFragments.add(fragment);
        mTags.add(tag);
        return this;
    }

    public int commitAllowingStateLoss() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        // Adds at once; the library commits asynchronously on the main thread.
        for (int i = 0; i < mFragments.size(); i++) {
            mManager.add(mFragments.get(i), null, mTags.get(i));
        }
        return -1;
    }
}
