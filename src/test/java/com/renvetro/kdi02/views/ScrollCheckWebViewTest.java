/*
 * Checks the scroll states ScrollCheckWebView reports for a fixed view height and a content height
 * the test controls. Nothing is reported until callbacks are enabled; after that, the listener
 * receives a state only when it changes.
 */
package com.renvetro.kdi02.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ScrollCheckWebView: states 1 (top and bottom), 2 (top), 3 (bottom), 0 (neither). */
@RunWith(RobolectricTestRunner.class)
public class ScrollCheckWebViewTest {

    /**
     * Read by the overridden getContentHeight, so the test sets the page height directly.
     */
    private int contentHeight;

    @Test
    public void reportsEachChangeOfScrollStateOnceCallbacksAreEnabled() {
        ScrollCheckWebView web = new ScrollCheckWebView(RuntimeEnvironment.getApplication(), null) {
            @Override
            public int getContentHeight() {
                return contentHeight;
            }
        };
        web.setWebViewContentsScale(1f);
        web.setBottom(500); // view height 500 (the WebView shadow skips layout's setFrame)
        List<Integer> states = new ArrayList<>();
        web.setScrollPositionListener(states::add);
        contentHeight = 1010; // 1000 after the last-line allowance

        web.scrollTo(0, 100);
        assertTrue(states.isEmpty()); // callbacks start disabled
        assertEquals(0, web.scrollState);

        web.enableScrollCallbacks();
        web.scrollTo(0, 499); // 1 px above the bottom: still neither
        // The bottom is reached when scrollY + 500 hits 1000. So 500 gives 3, 0 gives 2, 100 gives
        // 0, and 120 stays 0 and reports nothing.
        web.scrollTo(0, 500);
        web.scrollTo(0, 0);
        web.scrollTo(0, 100);
        web.scrollTo(0, 120);
        contentHeight = 300;
        // 300 leaves 290, shorter than the 500-px view, so at the top the state is 1.
        web.scrollTo(0, 0);
        assertEquals(Arrays.asList(3, 2, 0, 1), states);

        // Scaled by 2 the content (580 px) is taller than the view again.
        web.setWebViewContentsScale(2f);
        // The content is (300 − 10) × 2 = 580: at 10, 510 < 580 gives 0, then scrolling back to 0
        // gives 2.
        web.scrollTo(0, 10);
        web.scrollTo(0, 0);
        assertEquals(Arrays.asList(3, 2, 0, 1, 0, 2), states);
    }
}
