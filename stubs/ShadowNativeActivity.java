/*
 * Stand-in for the Android host's NativeActivity under Robolectric, which has no shadow for it:
 * the real onCreate fails on Robolectric's class loader before it looks up any library. This
 * onCreate runs Activity.onCreate and sets an empty content view where the engine's surface view
 * would be, and skips the native load; the game's engine is loaded by GameActivity itself
 * (EngineLoader).
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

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

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @RealObject
    private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle state) {
        reflector(ActivityReflector.class, real).onCreate(state);
        real.setContentView(new View(real));
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle state);
    }
}
