/*
 * Checks that keyboard text, keys, touches, back and the on-screen keyboard reach the engine as
 * native calls. ShadowClientNativeActivity replaces the native methods and records each call as a
 * line of its name and arguments. calls() idles the main looper, takes those lines and clears
 * them, so each assertion sees only what happened since the one before. The text input view is the
 * last child of the content view.
 */
package org.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.List;

import org.dalsatra.client.stubs.ShadowClientNativeActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineInputTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    private ClientNativeActivity activity;
    private View input;

    @Before
    public void startGame() throws Exception {
        activity = GameStartTest.start(temp);
        ViewGroup content = activity.findViewById(android.R.id.content);
        input = content.getChildAt(content.getChildCount() - 1);
        // Drops the calls made while the game started, so each test sees only its own.
        ShadowClientNativeActivity.clearCalls();
    }

    private static List<String> calls() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = ShadowClientNativeActivity.calls();
        ShadowClientNativeActivity.clearCalls();
        return calls;
    }

    @Test
    public void keyboardTextReachesTheEngine() {
        InputConnection connection = input.onCreateInputConnection(new EditorInfo());
        // The surrogate pair counts once, so "h" plus the emoji is reported as 2, the same as
        // "ok".
        connection.setComposingText("h\uD83D\uDE00", 1);
        connection.commitText("hi", 1);
        connection.commitText("", 1);
        // Two characters before the cursor become two DEL presses (67) and one after it becomes a
        // FORWARD_DEL press (112).
        connection.deleteSurroundingText(2, 1);
        connection.setComposingText("ok", 1);
        // Done commits the composing text "ok", clears the composition and then sends ENTER (66).
        connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // Printable keys arrive as committed text ("a"); DPAD_LEFT, ENTER and TAB go as key
        // presses 21, 66 and 61.
        assertTrue(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB)));
        // Key releases and keys such as volume up are not handled, so false lets the system deal
        // with them.
        assertFalse(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertFalse(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(List.of("nativeSetComposingText h\uD83D\uDE00 2 0",
                "nativeCommitText hi", "nativeSetComposingText  0 0", "nativeSetComposingText  0 0",
                "nativeKeyDown 67", "nativeKeyDown 67", "nativeKeyDown 112",
                "nativeSetComposingText ok 2 0", "nativeCommitText ok", "nativeSetComposingText  0 0",
                "nativeKeyDown 66", "nativeCommitText a", "nativeKeyDown 21", "nativeKeyDown 66",
                "nativeKeyDown 61"), calls());
    }

    @Test
    public void touchesGoWithTheirPhase() {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 30, 40, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 30, 40, 0));
        // The first number is the phase, 0 for down, 1 for move and 2 for up, and the coordinates
        // are passed unchanged.
        assertEquals(List.of("nativeTouch 0 0 0 10.0 20.0 1.0", "nativeTouch 1 0 0 30.0 40.0 1.0",
                "nativeTouch 2 0 0 30.0 40.0 1.0"), calls());
    }

    @Test
    public void backReachesTheEngineOnceOnRelease() {
        // The press is consumed but nothing is sent; the engine hears back only on the release.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of(), calls());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        KeyEvent cancelled = KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK),
                KeyEvent.FLAG_CANCELED);
        // A cancelled release is still consumed but sends nothing, so the whole sequence gives one
        // BACK (4).
        assertTrue(activity.dispatchKeyEvent(cancelled));
        assertEquals(List.of("nativeKeyDown 4"), calls());
    }

    @Test
    public void keyboardClosingCountsAsBack() {
        // The calls made by turning text input on are dropped so only the inset changes are
        // checked.
        activity.setNativeTextInputActive(true);
        calls();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchApplyWindowInsets(keyboard(300));
        // Only the bottom value of the keyboard inset changes here, becoming 300.
        assertEquals(List.of("nativeInputGeometry 0 0 0 0 300"), calls());
        decor.dispatchApplyWindowInsets(keyboard(0));
        List<String> closed = calls();
        // When the keyboard closes during text input, the composition is cleared and BACK is sent
        // before the geometry drops to zero.
        assertEquals(List.of("nativeSetComposingText  0 0", "nativeKeyDown 4", "nativeInputGeometry 0 0 0 0 0"),
                closed.subList(0, 3));
        decor.dispatchApplyWindowInsets(keyboard(0));
        // A second zero inset is not a closing, so BACK is not sent again.
        assertFalse(calls().contains("nativeKeyDown 4"));
    }

    private static WindowInsets keyboard(int height) {
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height)).build();
    }
}
