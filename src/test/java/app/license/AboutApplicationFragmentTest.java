/*
 * Tests the About screen, which is opened from the main activity's navigation drawer at position
 * 4. Each test builds the main activity and taps that entry. It then idles the main looper until
 * the fragment's progress bar is hidden, which marks the end of the background fetch. Whether the
 * local ApiServer is running decides the outcome: with the server up, the fetched text fills the
 * message view; with it down, an error dialog appears. The server is stopped after every test, so
 * no test inherits a running one.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.renvetro.kdi02.R;
import com.renvetro.kdi02.activities.KdiMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import server.ApiServer;

/** About: the description text fetched over HTTPS from the replacement server, and the error dialog. */
@RunWith(RobolectricTestRunner.class)
public class AboutApplicationFragmentTest {

    @After
    public void stopServer() {
        // Runs after every test, including the tests that never started the server.
        ApiServer.stop();
    }

    /** Opens About from the main screen's drawer and waits until the fetch has ended. */
    private static Fragment openAbout(KdiMainActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.main_drawer_list);
        // performItemClick needs the row view, so the adapter builds the row for position 4, the
        // About entry.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_kdi_main);
        View progress = fragment.requireView().findViewById(R.id.about_application_progressbar_base);
        // Polls for at most 1000 rounds of 10 ms, about ten seconds. Each round idles the main
        // looper so that a result posted from the fetch's thread can reach the view and hide the
        // bar.
        for (int i = 0; i < 1000 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the loop ran out while the bar was still visible, the test fails here instead of
        // returning a fragment whose fetch never ended.
        assertEquals(View.GONE, progress.getVisibility());
        return fragment;
    }

    private static KdiMainActivity startMain() {
        // Granting the permission first keeps the activity from opening its permission dialog,
        // which would otherwise become the latest dialog that the assertions inspect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return Robolectric.buildActivity(KdiMainActivity.class).setup().get();
    }

    @Test
    public void showsTheTextFetchedFromTheServer() throws Exception {
        ApiServer.start();
        Fragment fragment = openAbout(startMain());
        String expected;
        // The expected text is read from the same resource path the server serves it from, decoded
        // as UTF-8 just like the comparison below.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("server/www/cs/ce/mdvpj/kdi_description2.txt")) {
            expected = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        TextView message = fragment.requireView().findViewById(R.id.about_application_message);
        assertEquals(expected, message.getText().toString());
        // A successful fetch leaves no dialog behind.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingWhileTheTextLoadsDropsTheLateResultAndReopeningLoadsIt() throws Exception {
        KdiMainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.main_drawer_list);
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        activity.getSupportFragmentManager().executePendingTransactions(); // fetch started, result not yet delivered
        activity.getSupportFragmentManager().popBackStackImmediate();
        for (int i = 0; i < 200; i++) { // the refused fetch ends after the view is gone
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No dialog was ever shown, although the fetch failed without a server: the failure
        // arrived after the fragment was popped and had no effect.
        assertNull(ShadowDialog.getLatestDialog());
        // The server starts only now, so the reopened fragment makes a new fetch that can succeed.
        ApiServer.start();
        TextView message = openAbout(activity).requireView().findViewById(R.id.about_application_message);
        assertTrue(message.getText().length() > 0);
    }

    @Test
    public void failedFetchShowsErrorDialogWhoseOkClosesAbout() throws Exception {
        KdiMainActivity activity = startMain();
        // No server was started, so this fetch fails and the fragment reports the error.
        openAbout(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_message_network_error), text.getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK removes the About fragment, leaving the content container empty.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_kdi_main));
    }
}
