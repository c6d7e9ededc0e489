/*
 * Checks the actions the engine asks for through requestNativeApplicationAction on a started game:
 * 0 restarts, 1 opens a link and 4 opens the vote page. started asserts that the request is
 * accepted and idles the main looper before taking the next started intent, so a start posted to
 * that looper is seen. A refused request returns false and starts nothing.
 */
package org.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class EngineActionTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    private ClientNativeActivity activity;

    @Before
    public void startGame() throws Exception {
        activity = GameStartTest.start(temp);
    }

    private Intent started(int action, String value) {
        assertTrue(activity.requestNativeApplicationAction(action, value));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void restartRelaunchesTheGameThroughRestartActivity() {
        // The value is ignored for a restart, so an empty string is passed.
        Intent restart = started(0, "");
        assertEquals(ClientNativeActivity.RestartActivity.class.getName(), restart.getComponent().getClassName());
        // The restart kills the current process and leaves RestartActivity to start the game
        // again.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent target = restart.getParcelableExtra("restart_target");
        assertEquals(ClientNativeActivity.class.getName(), target.getComponent().getClassName());
        // The target is started in a new task that clears the old one, so no earlier screen
        // remains behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, target.getFlags());
        ClientNativeActivity.RestartActivity hop =
                Robolectric.buildActivity(ClientNativeActivity.RestartActivity.class, restart).create().get();
        // RestartActivity starts the target it was handed and then finishes itself.
        assertEquals(target.getComponent(), shadowOf(hop).getNextStartedActivity().getComponent());
        assertTrue(hop.isFinishing());
    }

    @Test
    public void linksOpenOnlyForHttp() {
        Intent view = started(1, "https://news.example/a");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://news.example/a"), view.getData());
        // The scheme check ignores case, so HTTP is accepted just as http is.
        assertEquals(Uri.parse("HTTP://news.example/b"), started(1, "HTTP://news.example/b").getData());
        // Only http and https are opened: javascript and file URIs are refused.
        assertFalse(activity.requestNativeApplicationAction(1, "javascript:alert(1)"));
        assertFalse(activity.requestNativeApplicationAction(1, "file:///data/a.html"));
    }

    @Test
    public void voteOpensOnlyAllowedPages() {
        Intent vote = started(4, "https://vote.example/page");
        assertEquals(VoteWebActivity.class.getName(), vote.getComponent().getClassName());
        assertEquals(Uri.parse("https://vote.example/page"), vote.getData());
        // Plain http is refused for votes, in line with VoteWebActivity.allowed, which lets only
        // https pages with a host through.
        assertFalse(activity.requestNativeApplicationAction(4, "http://vote.example/page"));
    }

    @Test
    public void refusesActionsOutOfRangeOrWhenFinishing() {
        // Action numbers outside the known range are refused at either end.
        assertFalse(activity.requestNativeApplicationAction(9, "1"));
        assertFalse(activity.requestNativeApplicationAction(-1, "1"));
        // Once the activity is finishing, even a restart is refused, and idling confirms nothing
        // was posted.
        activity.finish();
        assertFalse(activity.requestNativeApplicationAction(0, ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
