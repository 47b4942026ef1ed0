/*
 * Stand-in for AndroidX's AppCompatActivity, on the test source path only. Cordova's
 * CordovaInterfaceImpl takes one; the real class needs AndroidX's resources and many more AARs.
 * This is a plain Activity, enough for Robolectric to build and for Cordova to hand on as Context.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
