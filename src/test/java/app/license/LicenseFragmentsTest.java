/*
 * Tests the licence-acceptance page at drawer position 2 and the open-source licence page at
 * position 3. Each test opens a fresh main activity through open, which stores the activity in the
 * field that assertOpen and assertClosed read. WebView loads do not run under Robolectric.
 * Instead, the tests call the page's WebViewClient callbacks themselves to act out a finished load
 * or a failed one. Button clicks, scrolling and key events then decide whether the fragment stays
 * in the content container or is removed.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renvetro.kdi02.R;
import com.renvetro.kdi02.activities.KdiMainActivity;
import com.renvetro.kdi02.views.ScrollCheckWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import app.settings.AppPreferences;

/** SmartLoop licence and open-source licences, opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class LicenseFragmentsTest {

    /**
     * Set by open; null until a test has called it, so the assert helpers must come after open.
     */
    private KdiMainActivity activity;

    private Fragment open(int position) {
        // The granted permission keeps the activity's permission dialog away, so the latest dialog
        // a test finds belongs to the page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(KdiMainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.main_drawer_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling commits the fragment transaction that the click posted, so findFragmentById can
        // see the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_kdi_main);
    }

    private void assertOpen() {
        // Idles first, so a removal posted by a click or a key is already committed when the
        // container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_kdi_main));
    }

    private void assertClosed() {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_kdi_main));
    }

    /** Returns the SmartLoop page after its load finished without error. */
    private ScrollCheckWebView finishSmartLoopPage(View view) {
        ScrollCheckWebView web = view.findViewById(R.id.smart_loop_accept_web_view);
        ShadowWebView shadow = shadowOf(web);
        // The page must have requested the licence document before its load callbacks are acted
        // out.
        assertEquals("https://www2.vendor.example/cs/ce/mdvpj/kdi_provision3.htm", shadow.getLastLoadedUrl());
        // onPageStarted followed by onPageFinished, with no error in between, counts as a clean
        // load. The buttons depend on it: decline stays disabled until the load has finished.
        shadow.getWebViewClient().onPageStarted(web, shadow.getLastLoadedUrl(), null);
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        return web;
    }

    @Test
    public void smartLoopAcceptStoresTheLicenceFlagAfterTheBottomIsReached() {
        View view = open(2).requireView();
        Button accept = view.findViewById(R.id.smart_loop_accept_accept_button);
        ScrollCheckWebView web = finishSmartLoopPage(view);
        // After a clean load, accept stays disabled until the user has scrolled.
        assertFalse(accept.isEnabled());
        // A scroll to y 50 is enough here to enable accept.
        web.scrollTo(0, 50);
        assertTrue(accept.isEnabled());
        accept.performClick();
        // Accepting stores the licence flag and then closes the page.
        assertTrue(AppPreferences.isSmartloopLicense(activity));
        assertClosed();
    }

    @Test
    public void smartLoopDeclineStoresTheTermsStateAsWritten() {
        View view = open(2).requireView();
        Button decline = view.findViewById(R.id.smart_loop_accept_not_accept_button);
        // Decline is disabled until the page has finished loading.
        assertFalse(decline.isEnabled());
        finishSmartLoopPage(view);
        decline.performClick();
        // Declining sets the terms-of-use state to true and leaves the licence flag false.
        assertTrue(AppPreferences.isTermsOfUseState(activity));
        assertFalse(AppPreferences.isSmartloopLicense(activity));
        assertClosed();
    }

    @Test
    public void smartLoopAndItsErrorDialogCloseOnBackKeyDownOnly() {
        View view = open(2).requireView();
        // A volume key press and a back key release both leave the page open. Only a back key
        // press closes it, as the end of this test shows.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertOpen();
        ScrollCheckWebView web = view.findViewById(R.id.smart_loop_accept_web_view);
        // WebResourceRequest is an interface, so a dynamic proxy supplies it. The proxy answers
        // only isForMainFrame (true, marking a main-frame failure) and getUrl (the last loaded
        // address). Every other call gets null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? (Object) Boolean.TRUE
                        : m.getName().equals("getUrl") ? Uri.parse(shadowOf(web).getLastLoadedUrl()) : null);
        // A host lookup error reported this way makes the page open an error dialog, which is
        // picked up next as the latest dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "host lookup"; }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertOpen();
        // A back key press on the error dialog closes the licence page itself, not just the
        // dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertClosed();
    }

    @Test
    public void openSourcePageLoadsTheBundledAssetAndBackCloses() throws Exception {
        View view = open(3).requireView();
        WebView web = view.findViewById(R.id.openSourceLicenseWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page loads the bundled asset rather than a network address.
        assertEquals("file:///android_asset/open_source_license.html", url);
        // Stripping the asset URL prefix leaves the asset's path, so the test can check that the
        // file the page points at exists and holds HTML.
        try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
        // A back key press on the fragment's view removes it.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertClosed();
    }
}
