// Stand-in for the Android support library: collects adds and removes and carries them out on commit.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {

    private final FragmentManager mManager;
    private final ArrayList<Runnable> mOps = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    /** Adds a fragment whose view goes into the view with this id. */
    public FragmentTransaction add(final int containerViewId, final Fragment fragment) {
        mOps.add(new Runnable() {
            public void run() {
                mManager.add(fragment, containerViewId, null, null);
            }
        });
        return this;
    }

    /** Adds a fragment without a view in the layout, found again by its tag. */
    public FragmentTransaction add(final Fragment fragment, final String tag) {
        mOps.add(new Runnable() {
            public void run() {
                mManager.add(fragment, 0, null, tag);
            }
        });
        return this;
    }

    public FragmentTransaction remove(final Fragment fragment) {
        mOps.add(new Runnable() {
            public void run() {
                mManager.remove(fragment);
            }
        });
        return this;
    }

    public int commit() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        for (Runnable op : mOps) {
            op.run();
        }
        return -1;
    }

    public int commitAllowingStateLoss() {
        return commit();
    }
}
