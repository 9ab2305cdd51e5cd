// Stand-in for the Android support library: an activity that hosts support fragments, moving them through its own lifecycle and handing them their activity results.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class FragmentActivity extends Activity {

    private final FragmentManager mFragments = new FragmentManager(this, null);
    /** Request codes handed out for fragments: (serial << 16) | the fragment's own 16-bit code. */
    private final SparseArray<Fragment> mFragmentRequests = new SparseArray<>();
    private int mNextRequestSerial = 1;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragments.moveToState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.moveToState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.moveToState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        mFragments.moveToState(Fragment.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mFragments.moveToState(Fragment.VIEW_CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mFragments.moveToState(Fragment.INITIALIZING);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mFragments.dispatchLowMemory();
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
        int code = (mNextRequestSerial << 16) | requestCode;
        mNextRequestSerial = mNextRequestSerial % 0x7fff + 1;
        mFragmentRequests.put(code, fragment);
        startActivityForResult(intent, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A code whose upper bits match no pending fragment request falls through to the activity
        // here, whereas the support library drops such a result with a warning.
        Fragment fragment = mFragmentRequests.get(requestCode);
        if (fragment != null) {
            mFragmentRequests.remove(requestCode);
            fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
