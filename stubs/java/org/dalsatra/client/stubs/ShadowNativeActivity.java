// Stands in for the native engine's host side: android.app.NativeActivity, whose onCreate would load
// the engine's native library. Here it installs a plain content view, as the native one does, and
// reaches Activity.onCreate without loading native code.
package org.dalsatra.client.stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/** Stand-in for the native engine: NativeActivity's start-up without native code. */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // The native activity's content view; the decor must exist before the app touches it.
        real.setContentView(new View(real));
        reflector(ActivityReflector.class, real).onCreate(savedInstanceState);
    }

    @Implementation
    protected void onResume() {
        reflector(ActivityReflector.class, real).onResume();
        resumed();
    }

    /** Called once the activity is resumed. */
    protected void resumed() {}

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct void onCreate(Bundle savedInstanceState);
        @Direct void onResume();
    }
}
