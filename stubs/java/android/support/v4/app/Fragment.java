// Stand-in for the Android support library: a fragment whose lifecycle its FragmentManager drives, following its FragmentActivity (or parent fragment).
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    FragmentManager mManager;
    FragmentActivity mActivity;
    ViewGroup mContainer;
    String mTag;
    private Bundle mArguments;
    private View mView;
    private FragmentManager mChildManager;

    public Fragment() {
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public View getView() {
        return mView;
    }

    public final Fragment getParentFragment() {
        return mManager != null ? mManager.mParent : null;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildManager == null) {
            mChildManager = new FragmentManager(null, this);
            mChildManager.moveToState(mState);
        }
        return mChildManager;
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    /** The result comes back to this fragment's onActivityResult through its activity. */
    public void startActivityForResult(Intent intent, int requestCode) {
        requireActivity().startActivityFromFragment(this, intent, requestCode);
    }

    private FragmentActivity requireActivity() {
        if (mActivity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity");
        }
        return mActivity;
    }

    public void onAttach(Context context) {
        if (mActivity != null) {
            onAttach((Activity) mActivity);
        }
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onLowMemory() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // One step up or down the lifecycle, called by the FragmentManager; a child manager follows.

    void stepUp() {
        switch (mState) {
            case INITIALIZING:
                mActivity = mManager.getHostActivity();
                onAttach((Context) mActivity);
                // onCreate always gets null here, whereas the support library passes back the
                // state saved before the fragment was recreated.
                onCreate(null);
                break;
            case CREATED:
                // Only onCreateView runs at this step; the support library also calls
                // onViewCreated and onActivityCreated, which this stub has no hooks for.
                mView = onCreateView(LayoutInflater.from(mActivity), mContainer, null);
                if (mView != null && mContainer != null) {
                    mContainer.addView(mView);
                }
                break;
            case VIEW_CREATED:
                onStart();
                break;
            case STARTED:
                onResume();
                break;
        }
        mState++;
        if (mChildManager != null) {
            mChildManager.moveToState(mState);
        }
    }

    void stepDown() {
        if (mChildManager != null) {
            mChildManager.moveToState(mState - 1);
        }
        switch (mState) {
            case RESUMED:
                onPause();
                break;
            case STARTED:
                onStop();
                break;
            // The view is dropped without an onDestroyView call, which the support library makes
            // at this step.
            case VIEW_CREATED:
                if (mView != null && mView.getParent() == mContainer && mContainer != null) {
                    mContainer.removeView(mView);
                }
                mView = null;
                break;
            case CREATED:
                onDestroy();
                onDetach();
                mActivity = null;
                break;
        }
        mState--;
    }

    void dispatchLowMemory() {
        onLowMemory();
        if (mChildManager != null) {
            mChildManager.dispatchLowMemory();
        }
    }
}
