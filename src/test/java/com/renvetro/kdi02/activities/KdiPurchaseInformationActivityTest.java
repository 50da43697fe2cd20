package com.renvetro.kdi02.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.loader.RequestLoaders;
import app.loader.ResponseParser;
import app.purchase.ProductItem;
import app.settings.ViewIds;
import net.rentarex.HttpTask;
import net.rentarex.ResultCallback;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class KdiPurchaseInformationActivityTest {

    private final KdiApplication app = (KdiApplication) RuntimeEnvironment.getApplication();
    private int restarts = 0;

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        // The bound KdiServerService's binder: counts restart().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KdiServerService.class),
                new IKdiService.Stub() {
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

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private KdiPurchaseInformationActivity start(String model, String serial) {
        app.getAppInfo().update(6, 0, model, serial, "1.0");
        return Robolectric.buildActivity(KdiPurchaseInformationActivity.class).setup().get();
    }

    private static ListAdapter list(KdiPurchaseInformationActivity activity) {
        return ((ListView) activity.findViewById(R.id.purchase_info_main_contents)).getAdapter();
    }

    private static void buy(KdiPurchaseInformationActivity activity, int row) {
        ListView listView = activity.findViewById(R.id.purchase_info_main_contents);
        listView.getAdapter().getView(row, null, listView).findViewById(R.id.purchase_info_item_buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noSerialShowsTheNoSerialDialog() {
        start("NV-200", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dialog_message_no_serial), dialogMessage());
    }

    @Test
    public void listsServerProductsBillingKnowsThenBuysVerifiesAndConsumes() throws Exception {
        KdiPurchaseInformationActivity activity = start("NV-200", "SN 0001");
        // Server order kdi_voice_pack, kdi_retired_pack, kdi_map_update; billing lacks kdi_retired_pack.
        waitFor(() -> list(activity).getCount() == 2);
        ProductItem first = (ProductItem) list(activity).getItem(0);
        ProductItem second = (ProductItem) list(activity).getItem(1);
        assertEquals("Voice guidance pack|kdi_voice_pack", first.getTitle() + "|" + first.getProductId());
        assertEquals("Map update|kdi_map_update", second.getTitle() + "|" + second.getProductId());

        // Billing answers unpaid: the flow ends without verification and the progress is hidden.
        buy(activity, 1);
        assertEquals(View.GONE, activity.findViewById(ViewIds.purchase_info_progressbar_base).getVisibility());
        assertNull(dialogMessage());

        BillingClient.approveNextPurchase();
        buy(activity, 1);
        // verification -> restart of the service -> consumption -> purchase info reload -> success
        waitFor(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.purchase_dialog_message_success), dialogMessage());
        assertEquals(1, restarts);
        assertEquals(View.GONE, activity.findViewById(ViewIds.purchase_info_progressbar_base).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void serverResultCodesAndNetworkFailureShowTheirDialogs() throws Exception {
        Object[][] cases = {
                {"101", R.string.purchase_dialog_message_allready_purchased},
                {"200", R.string.purchase_dialog_message_system_error},
                {"201", R.string.purchase_dialog_message_server_maintenance},
                {"202", R.string.purchase_dialog_message_server_busy},
                {"300", R.string.purchase_dialog_message_parameter_error},
                {"400", R.string.purchase_dialog_message_no_product_id},
                {"401", R.string.purchase_dialog_message_allready_purchased},
                {"402", R.string.purchase_dialog_message_invalid_transaction},
                {null, R.string.dialog_message_network_error},
        };
        KdiPurchaseInformationActivity activity = start("NV-100", "SN 0002");
        waitFor(() -> list(activity).getCount() == 2);
        Field field = KdiPurchaseInformationActivity.class.getDeclaredField("productListCallback");
        field.setAccessible(true);
        ResultCallback<Object> callback = (ResultCallback<Object>) field.get(activity);
        HttpTask task = RequestLoaders.LoaderHolder.instance.loadPrimary(activity,
                "https://api.server.example/app/product_list", callback);
        for (Object[] c : cases) {
            // The product list answer as the server sends it; null is what a failed request gives.
            byte[] body = c[0] == null ? null
                    : ("RET=" + c[0] + "\nPRODUCT_ID=\nDEVELOPER_PAYLOAD=\nSERIAL_PRE=\n").getBytes(StandardCharsets.UTF_8);
            callback.onResult(task, body == null ? null : ResponseParser.parsePurchaseResponse(body));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(String.valueOf(c[0]), app.getString((Integer) c[1]), dialogMessage());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
        }
    }
}
