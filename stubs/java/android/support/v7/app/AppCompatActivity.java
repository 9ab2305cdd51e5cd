// Stand-in for the Android support library: the app's activities are fragment activities with the framework's own look.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
