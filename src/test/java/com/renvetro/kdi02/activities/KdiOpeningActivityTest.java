/*
 * Drives the opening activity through Robolectric. A first run without accepted terms waits for a
 * tap and shows the terms fragment. Its accept button is enabled only once the page has finished
 * and been scrolled to the bottom, after which acceptance is saved and the main screen opens. With
 * terms accepted a timer advances instead, and the service-end flag routes a tap to the
 * service-end screen. The main looper is idled by hand, and started activities are read from the
 * shadow's queue of started intents.
 */
package com.renvetro.kdi02.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.renvetro.kdi02.R;
import com.renvetro.kdi02.views.ScrollCheckWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import app.license.TermsOfServiceFragment;
import app.settings.AppPreferences;

/** J2 splash, J3 terms of use (accept mode), J4 service-end screen. */
@RunWith(RobolectricTestRunner.class)
public class KdiOpeningActivityTest {

    /**
     * setup() runs the activity through create, start and resume, so its views and any delayed
     * work it posts exist before the test acts.
     */
    private KdiOpeningActivity start() {
        return Robolectric.buildActivity(KdiOpeningActivity.class).setup().get();
    }

    /**
     * Takes the next intent from the shadow's queue and maps its component to a class. Null means
     * nothing was started, which lets tests assert that no navigation has happened yet.
     */
    private static Class<?> nextStarted(KdiOpeningActivity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    /**
     * The idle runs the fragment transaction the tap committed. The lookup returns null if no
     * fragment was added under that tag.
     */
    private static TermsOfServiceFragment terms(KdiOpeningActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (TermsOfServiceFragment) activity.getSupportFragmentManager().findFragmentByTag("KdiTermsOfService");
    }

    @Test
    public void tapShowsTermsWhoseAcceptWaitsForTheBottomThenOpensMain() throws Exception {
        KdiOpeningActivity activity = start();
        activity.findViewById(R.id.openingRoot).performClick();
        TermsOfServiceFragment fragment = terms(activity);
        View view = fragment.requireView();
        Button accept = view.findViewById(R.id.terms_of_service_button);
        ScrollCheckWebView web = view.findViewById(R.id.terms_of_service_web_view);
        assertFalse(accept.isEnabled());
        // No timer runs while the terms are shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStarted(activity));

        web.scrollTo(0, 50); // before the page finished: not counted
        assertFalse(accept.isEnabled());
        // View.scrollTo only reports a move when the position differs, so returning to 0 keeps the
        // later scrollTo(0, 50) from being ignored.
        web.scrollTo(0, 0);
        ShadowWebView shadowWeb = shadowOf(web);
        // The page is cleartext http, which the app allows.
        assertTrue(shadowWeb.getLastLoadedUrl().startsWith("http:"));
        assertTrue((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
        // Robolectric's WebView loads nothing, so the test calls the client's onPageFinished
        // itself; only after this do scrolls count toward enabling accept.
        shadowWeb.getWebViewClient().onPageFinished(web, shadowWeb.getLastLoadedUrl());
        web.scrollTo(0, 50); // no content height: top 0 -> bottom = state 3
        assertTrue(accept.isEnabled());

        accept.performClick();
        // Accepting persists the choice, then starts the main activity and finishes the opening
        // one.
        assertTrue(AppPreferences.isTermsOfUseState(activity));
        assertEquals(KdiMainActivity.class, nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkErrorShowsRetryDialogThatReloads() {
        KdiOpeningActivity activity = start();
        activity.findViewById(R.id.openingRoot).performClick();
        ScrollCheckWebView web = terms(activity).requireView().findViewById(R.id.terms_of_service_web_view);
        // WebResourceRequest is an interface, so a dynamic proxy answers isForMainFrame with true
        // and getUrl with the terms page's URL; every other method returns null.
        WebResourceRequest request = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("isForMainFrame") ? (Object) Boolean.TRUE
                        : m.getName().equals("getUrl") ? android.net.Uri.parse(shadowOf(web).getLastLoadedUrl()) : null);
        // An anonymous error carrying the host-lookup code and a text description.
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "host lookup"; }
        };
        shadowOf(web).getWebViewClient().onReceivedError(web, request, error);
        // On a main-frame error the page is hidden rather than left on screen.
        assertEquals(View.INVISIBLE, web.getVisibility());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the dialog's positive button reloads the page exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void acceptedTermsOpenMainAfterThreeSeconds() throws Exception {
        AppPreferences.setTermsOfUseState(RuntimeEnvironment.getApplication(), true);
        KdiOpeningActivity activity = start();
        // Idling 2900 ms and then 100 ms more brackets the 3000 ms delay: nothing has started just
        // before it, and the main activity has started at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(nextStarted(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(KdiMainActivity.class, nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceEndFlagOpensServiceEndScreenWhoseBackArrowFinishesIt() throws Exception {
        AppPreferences.setTermsOfUseState(RuntimeEnvironment.getApplication(), true);
        AppPreferences.setKdiServiceEnd(RuntimeEnvironment.getApplication(), true);
        KdiOpeningActivity activity = start();
        // With both flags set, the tap opens the service-end screen, not the main one.
        activity.findViewById(R.id.openingRoot).performClick();
        assertEquals(KdiAppServiceEndActivity.class, nextStarted(activity));

        // Robolectric does not launch started intents, so the service-end activity is built and
        // set up on its own.
        ActivityController<KdiAppServiceEndActivity> end = Robolectric.buildActivity(KdiAppServiceEndActivity.class).setup();
        // A menu item with android.R.id.home stands in for the up arrow; the activity must report
        // it handled and finish.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(end.get().onOptionsItemSelected(home));
        assertTrue(end.get().isFinishing());
    }
}
