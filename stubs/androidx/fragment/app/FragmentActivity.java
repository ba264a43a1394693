// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX is not served as plain jars):
// the project's activities only need a plain Activity underneath.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
