/*
 * Checks VoteWebActivity's URL rule and that a started activity loads its intent's page into the
 * WebView placed as the first child of the content view.
 */
package org.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoteWebActivityTest {
    @Test
    public void allowsOnlyHttpsPagesWithAHost() {
        // Only an https URL with a host is allowed; a query string is accepted.
        assertTrue(VoteWebActivity.allowed(Uri.parse("https://vote.example/page?id=1")));
        assertFalse(VoteWebActivity.allowed(Uri.parse("http://vote.example/page")));
        // An https URL with an empty host is refused.
        assertFalse(VoteWebActivity.allowed(Uri.parse("https:///page")));
        assertFalse(VoteWebActivity.allowed(Uri.parse("javascript:alert(1)")));
        assertFalse(VoteWebActivity.allowed(Uri.parse("file:///sdcard/page.html")));
        // A null URI is refused rather than throwing.
        assertFalse(VoteWebActivity.allowed(null));
    }

    @Test
    public void showsThePageItWasStartedWith() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoteWebActivity.class)
                .setData(Uri.parse("https://vote.example/page"));
        VoteWebActivity activity = Robolectric.buildActivity(VoteWebActivity.class, intent)
                .setup().get();
        WebView shown = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        // Robolectric's WebView shadow records the last loadUrl call, which must match the
        // intent's data URI exactly.
        assertEquals("https://vote.example/page", shadowOf(shown).getLastLoadedUrl());
    }
}
