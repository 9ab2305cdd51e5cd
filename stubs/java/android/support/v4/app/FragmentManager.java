// Stand-in for the Android support library: keeps the fragments added to an activity (or to a parent fragment) and brings each to its host's state.
package android.support.v4.app;

import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {

    private final FragmentActivity mActivity;
    final Fragment mParent;
    private final ArrayList<Fragment> mAdded = new ArrayList<>();
    private int mState = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    /** The activity of this manager, or of its parent fragment for a child manager. */
    FragmentActivity getHostActivity() {
        return mParent != null ? mParent.mActivity : mActivity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (tag != null && tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    /** Adds a fragment whose view (if any) goes into the container, and brings it to this manager's state. */
    void add(Fragment f, ViewGroup container, String tag) {
        if (f.mManager != null) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        f.mManager = this;
        f.mContainer = container;
        f.mTag = tag;
        mAdded.add(f);
        move(f, mState);
    }

    void remove(Fragment f) {
        if (f.mManager != this) {
            return;
        }
        move(f, Fragment.INITIALIZING);
        mAdded.remove(f);
        f.mManager = null;
        f.mContainer = null;
    }

    void moveToState(int state) {
        mState = state;
        for (Fragment f : new ArrayList<>(mAdded)) {
            move(f, state);
        }
    }

    private void move(Fragment f, int state) {
        while (f.mState < state && f.mManager == this) {
            f.stepUp();
        }
        while (f.mState > state) {
            f.stepDown();
        }
    }

    void dispatchLowMemory() {
        for (Fragment f : new ArrayList<>(mAdded)) {
            f.dispatchLowMemory();
        }
    }
}
