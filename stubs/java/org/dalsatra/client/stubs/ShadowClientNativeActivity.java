// Stands in for the native engine: the library that implements ClientNativeActivity's native
// methods. Each call is printed as one line and kept in order; at its first frame after the activity
// is resumed the engine reads getDownloadedContentRoot() and calls notifyRuntimePresented().
package org.dalsatra.client.stubs;

import java.util.ArrayList;
import java.util.List;

import org.dalsatra.client.ClientNativeActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/** Stand-in for the native engine behind ClientNativeActivity. */
@Implements(ClientNativeActivity.class)
public class ShadowClientNativeActivity extends ShadowNativeActivity {
    private static final List<String> CALLS = new ArrayList<>();
    private static volatile String contentRoot;
    @RealObject private ClientNativeActivity activity;
    private boolean framed;

    /** Every native call as one line, e.g. "nativeKeyDown 4", in order. */
    public static List<String> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    public static void clearCalls() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }

    /** The content root the engine read at its first frame, null before. */
    public static String contentRoot() {
        return contentRoot;
    }

    @Resetter
    public static void reset() {
        clearCalls();
        contentRoot = null;
    }

    private static void call(String line) {
        synchronized (CALLS) {
            CALLS.add(line);
        }
        System.out.println("engine: " + line);
    }

    @Override
    protected void resumed() {
        if (framed)
            return;
        framed = true;
        // The engine's first frame: it loads its assets, then tells the host it has presented.
        activity.getWindow().getDecorView().postOnAnimation(() -> {
            contentRoot = activity.getDownloadedContentRoot();
            System.out.println("engine: first frame, content root " + contentRoot);
            activity.notifyRuntimePresented();
        });
    }

    @Implementation
    protected static void nativeCommitText(String text) {
        call("nativeCommitText " + text);
    }

    @Implementation
    protected static void nativeSetComposingText(String text, int cursor, int selectionLength) {
        call("nativeSetComposingText " + text + " " + cursor + " " + selectionLength);
    }

    @Implementation
    protected static void nativeKeyDown(int keyCode) {
        call("nativeKeyDown " + keyCode);
    }

    @Implementation
    protected static void nativeTouch(int phase, int deviceId, int pointer, float x, float y, float pressure) {
        call("nativeTouch " + phase + " " + deviceId + " " + pointer + " " + x + " " + y + " " + pressure);
    }

    @Implementation
    protected static void nativeInputGeometry(int cutoutLeft, int cutoutTop, int cutoutRight, int cutoutBottom,
                                              int inputBottom) {
        call("nativeInputGeometry " + cutoutLeft + " " + cutoutTop + " " + cutoutRight + " " + cutoutBottom + " "
            + inputBottom);
    }

    @Implementation
    protected static void nativeRadioState(int state, int byteLength) {
        call("nativeRadioState " + state + " " + byteLength);
    }

    @Implementation
    protected static void nativeRefreshSurface(boolean reset) {
        call("nativeRefreshSurface " + reset);
    }
}
