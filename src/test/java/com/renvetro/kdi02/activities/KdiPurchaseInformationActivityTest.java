/*
 * Exercises the purchase-information screen against the test API server and the billing client.
 * Only products that the server returns for the unit's model and that billing also knows are
 * listed, in the server's order. A paid purchase is verified with the server, the bound
 * KdiServerService is restarted, and the purchase is consumed before the list reloads. Each server
 * error answer and a network failure maps to its own dialog message. The work completes on other
 * threads, so tests poll with waitFor, which idles the main looper between checks.
 */
package com.renvetro.kdi02.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.renvetro.kdi02.KdiApplication;
import com.renvetro.kdi02.R;
import com.renvetro.kdi02.services.IKdiService;
import com.renvetro.kdi02.services.KdiServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.purchase.ProductItem;
import app.settings.ViewIds;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class KdiPurchaseInformationActivityTest {

    private final KdiApplication app = (KdiApplication) RuntimeEnvironment.getApplication();
    /**
     * Incremented by the stub binder's restart(); the purchase flow's service restart is asserted
     * through this count.
     */
    private int restarts = 0;

    @Before
    public void setUp() throws Exception {
        // Started before each activity is built, so the product request made during setup has a
        // server to reach.
        ApiServer.start();
        // The bound KdiServerService's binder: counts restart().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KdiServerService.class),
                new IKdiService.Stub() {
                    // bindService for KdiServerService hands the activity this stub, so the
                    // screen's restart request is counted here.
                    @Override public void restart() { restarts++; }
                    // the other members are not used by the purchase screen
                    @Override public void start() {}
                    @Override public void stop() {}
                    @Override public int getServerState() { return 0; }
                    @Override public int getPort() { return 0; }
                    @Override public boolean isRunning() { return false; }
                    @Override public String getServerAddress() { return null; }
                    @Override public String getStatusMessage() { return null; }
                    @Override public int getConnectionCount() { return 0; }
                    @Override public void reset() {}
                });
        // Bluetooth on, so the screen starts and binds KdiServerService.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    /**
     * Each round checks the condition, idles the main looper so results posted from other threads
     * are delivered, then sleeps 20 ms. The test fails once 20 seconds have passed without the
     * condition holding.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /**
     * Returns the message text of the most recently shown dialog, or null when none has been
     * shown.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The model and serial are written into the app info before the activity is built, so setup
     * reads them.
     */
    private KdiPurchaseInformationActivity start(String model, String serial) {
        app.getAppInfo().update(6, 0, model, serial, "1.0");
        return Robolectric.buildActivity(KdiPurchaseInformationActivity.class).setup().get();
    }

    private static ListAdapter list(KdiPurchaseInformationActivity activity) {
        return ((ListView) activity.findViewById(R.id.purchase_info_main_contents)).getAdapter();
    }

    /**
     * Gets a fresh view for the row from the adapter and clicks its buy button; the idle runs
     * whatever the click posted.
     */
    private static void buy(KdiPurchaseInformationActivity activity, int row) {
        ListView listView = activity.findViewById(R.id.purchase_info_main_contents);
        listView.getAdapter().getView(row, null, listView).findViewById(R.id.purchase_info_item_buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noSerialShowsTheNoSerialDialog() {
        start("NV-200", null);
        // Idled so the work posted during setup has run before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dialog_message_no_serial), dialogMessage());
    }

    @Test
    public void listsServerProductsBillingKnowsThenBuysVerifiesAndConsumes() throws Exception {
        KdiPurchaseInformationActivity activity = start("NV-200", "SN 0001");
        // Server order kdi_voice_pack, kdi_retired_pack, kdi_map_update; billing lacks kdi_retired_pack.
        waitFor(() -> list(activity).getCount() == 2);
        // kdi_retired_pack is dropped rather than shown, so kdi_map_update moves up to row 1.
        ProductItem first = (ProductItem) list(activity).getItem(0);
        ProductItem second = (ProductItem) list(activity).getItem(1);
        assertEquals("Voice guidance pack|kdi_voice_pack", first.getTitle() + "|" + first.getProductId());
        assertEquals("Map update|kdi_map_update", second.getTitle() + "|" + second.getProductId());

        // Billing answers unpaid: the flow ends without verification and the progress is hidden.
        buy(activity, 1);
        assertEquals(View.GONE, activity.findViewById(ViewIds.purchase_info_progressbar_base).getVisibility());
        assertNull(dialogMessage());

        // Only the next purchase is approved; the first buy above got the unpaid answer.
        BillingClient.approveNextPurchase();
        buy(activity, 1);
        // verification -> restart of the service -> consumption -> purchase info reload -> success
        waitFor(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.purchase_dialog_message_success), dialogMessage());
        // Verification asked the bound service to restart exactly once before consumption.
        assertEquals(1, restarts);
        assertEquals(View.GONE, activity.findViewById(ViewIds.purchase_info_progressbar_base).getVisibility());
    }

    @Test
    public void serverErrorAnswersAndNetworkFailureShowTheirDialogs() throws Exception {
        // A model the server does not sell for: 400.
        start("NV-999", "SN 0002");
        // A 400 answer maps to the no-product-id message.
        waitFor(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.purchase_dialog_message_no_product_id), dialogMessage());

        // The unit becomes an NV-200 after the NV-100 list: the server refuses kdi_safety_data (402),
        // the screen consumes it, and the reload lists the NV-200 products.
        KdiPurchaseInformationActivity activity = start("NV-100", "SN 0003");
        waitFor(() -> list(activity).getCount() == 2);
        // Only the app info changes: the activity keeps its NV-100 rows, so row 1 is still
        // kdi_safety_data when it is bought.
        app.getAppInfo().update(6, 0, "NV-200", "SN 0003", "1.0");
        BillingClient.approveNextPurchase();
        buy(activity, 1);
        waitFor(() -> app.getString(R.string.purchase_dialog_message_invalid_transaction).equals(dialogMessage()));
        // The reload after consumption rebuilds the list for NV-200, whose first row is
        // kdi_voice_pack.
        waitFor(() -> "kdi_voice_pack".equals(((ProductItem) list(activity).getItem(0)).getProductId()));

        // No server: the network error, and the placeholder row offers nothing to buy.
        ApiServer.stop();
        KdiPurchaseInformationActivity offline = start("NV-100", "SN 0004");
        // With no server, the product request fails and the generic network error is shown.
        waitFor(() -> app.getString(R.string.dialog_message_network_error).equals(dialogMessage()));
        ListView listView = offline.findViewById(R.id.purchase_info_main_contents);
        // A single placeholder row remains, and its buy button is hidden.
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(View.GONE, listView.getAdapter().getView(0, null, listView)
                .findViewById(R.id.purchase_info_item_buy_button).getVisibility());
    }
}
