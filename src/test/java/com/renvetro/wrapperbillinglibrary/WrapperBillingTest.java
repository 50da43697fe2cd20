/*
 * Tests WrapperBilling under Robolectric against BillingClient, which posts every billing answer
 * to the main looper, so nothing arrives until idle() runs the queue. Before each test the wrapper
 * is set up and queries two known products and one unknown one, leaving product details in place
 * for the launches that follow. Launch outcomes pass through launch() into the shared results list
 * as pairs of status code and purchase. The tests check how a pending launch blocks other calls,
 * how approved purchases are held and then consumed by token, and how disconnect and a second
 * setUp behave.
 */
package com.renvetro.wrapperbillinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.billing.BillingStatus;

@RunWith(RobolectricTestRunner.class)
public class WrapperBillingTest {

    /**
     * Filled by launch() in arrival order: a response code, then the purchase or null, per launch
     * outcome.
     */
    private final List<Object> results = new ArrayList<>();
    private WrapperBilling billing;
    private Activity activity;

    /**
     * Runs everything queued on the paused main looper, where BillingClient and the wrapper post
     * their answers; assertions made before it see no results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private QueryProductDetailsParams.Product inapp(String id) {
        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id).setProductType(BillingClient.ProductType.INAPP).build();
    }

    private void launch(String productId) {
        billing.launchPurchaseFlow(activity, productId, (status, purchase) -> {
            results.add(status.responseCode());
            results.add(purchase);
        });
    }

    @Before
    public void setUpBilling() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = new WrapperBilling(activity);
        List<BillingStatus> setup = new ArrayList<>();
        billing.setUp(setup::add);
        assertTrue("setup answers later, on the main looper", setup.isEmpty());
        idle();
        assertTrue(setup.get(0).isSuccess());
        List<String> ids = new ArrayList<>();
        // unknown_id is not in the catalog, so BillingClient returns no details for it and only
        // the two other ids come back.
        billing.queryProductDetailsList(Arrays.asList(inapp("kdi_voice_pack"), inapp("unknown_id"), inapp("kdi_map_update")),
                (status, catalog) -> {
                    assertTrue(status.isSuccess());
                    for (ProductDetails details : catalog.getProductDetailsList()) {
                        ids.add(details.getProductId());
                    }
                });
        idle();
        // Sorting keeps the check independent of the order the details arrive in.
        ids.sort(null);
        assertEquals(Arrays.asList("kdi_map_update", "kdi_voice_pack"), ids);
    }

    @Test
    public void purchaseEndsUnpaidUnlessTheTestApprovesItThenConsumesByToken() throws Exception {
        launch("kdi_map_update");
        idle();
        // Without approval BillingClient ends the flow as USER_CANCELED, which the wrapper reports
        // as -1005 with no purchase.
        assertEquals(Arrays.asList(-1005, null), results);
        results.clear();

        // The approval is used once: launchBillingFlow reads the flag and clears it, so only the
        // next launch succeeds.
        BillingClient.approveNextPurchase();
        launch("kdi_map_update");
        idle();
        assertEquals(0, results.get(0));
        Purchase purchase = (Purchase) results.get(1);
        assertEquals(Arrays.asList("kdi_map_update"), purchase.getProducts());
        assertEquals(purchase.getPurchaseToken(), new JSONObject(purchase.getOriginalJson()).getString("purchaseToken"));
        // BillingClient signs with a SHA-256 digest of the original JSON, Base64 encoded without
        // line breaks, so the test can recompute it.
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(purchase.getOriginalJson().getBytes("UTF-8")),
                Base64.NO_WRAP), purchase.getSignature());

        List<Purchase> owned = new ArrayList<>();
        billing.queryPurchases((status, purchases) -> owned.addAll(purchases));
        idle();
        assertEquals(purchase.getPurchaseToken(), owned.get(0).getPurchaseToken());

        List<Object> consumed = new ArrayList<>();
        WrapperBilling.ConsumeListener onConsume = (status, token) -> {
            consumed.add(status.responseCode());
            consumed.add(token);
        };
        // Both consumes are issued before idle and neither throws; the first removes the token
        // from the held purchases (OK) and the second finds it gone (ITEM_NOT_OWNED), each
        // reporting the same token.
        billing.consume(purchase, onConsume);
        billing.consume(purchase, onConsume);
        idle();
        assertEquals(Arrays.asList(0, purchase.getPurchaseToken(),
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED, purchase.getPurchaseToken()), consumed);
        owned.clear();
        billing.queryPurchases((status, purchases) -> owned.addAll(purchases));
        idle();
        assertTrue(owned.isEmpty());
    }

    @Test
    public void oneOperationHoldsTheSlotUntilItsResultAndEmptyTokensAreSkipped() throws Exception {
        launch("kdi_map_update");
        // While the first launch has no result, another launch and even consume(null, null) throw
        // IllegalStateException, so the state check comes before any use of the arguments.
        assertThrows(IllegalStateException.class, () -> launch("kdi_voice_pack"));
        assertThrows(IllegalStateException.class, () -> billing.consume(null, null));
        idle();
        assertEquals(Arrays.asList(-1005, null), results);

        List<Object> consumed = new ArrayList<>();
        // A purchase whose token is empty is skipped: its listener is never called, and the launch
        // that follows is accepted, so the skip holds no slot.
        billing.consume(new Purchase("{\"productId\":\"kdi_map_update\",\"purchaseToken\":\"\"}", ""),
                (status, token) -> consumed.add(token));
        idle();
        assertTrue(consumed.isEmpty());
        launch("kdi_map_update");
    }

    @Test
    public void aLaunchThatStartsNoFlowFailsLaterAndFreesTheSlot() {
        // A product with no queried details starts no flow, yet the -1001 answer is still posted
        // to the looper and the slot is freed for the next launch.
        launch("unknown_id");
        assertTrue("told later, on the main looper", results.isEmpty());
        idle();
        assertEquals(Arrays.asList(-1001, null), results);
        launch("kdi_map_update");
        idle();
        assertEquals(Arrays.asList(-1001, null, -1005, null), results);
        results.clear();

        // A fresh wrapper has no product details: both a launch before setUp and one after setUp
        // but before any query give -1001.
        billing = new WrapperBilling(activity);
        launch("kdi_map_update"); // before setup
        idle();
        billing.setUp(status -> { });
        idle();
        launch("kdi_map_update"); // before any query
        idle();
        assertEquals(Arrays.asList(-1001, null, -1001, null), results);
    }

    @Test
    public void buyingAnOwnedProductTellsTheListener() {
        BillingClient.approveNextPurchase();
        launch("kdi_voice_pack");
        idle();
        Purchase purchase = (Purchase) results.get(1);
        results.clear();
        BillingClient.approveNextPurchase();
        // The second approved launch finds the product already held, so BillingClient answers
        // ITEM_ALREADY_OWNED and no purchase is passed on.
        launch("kdi_voice_pack");
        idle();
        // Consuming with a null listener is accepted, and nothing from it reaches results.
        billing.consume(purchase, null);
        idle();
        assertEquals(Arrays.asList(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null), results);
    }

    @Test
    public void disconnectDropsThePurchaseListenerAndAllowsSetUpAgain() {
        // setUp on a wrapper that is already set up throws.
        assertThrows(IllegalStateException.class, () -> billing.setUp(status -> { }));
        launch("kdi_map_update");
        // Disconnect comes before idle, so the posted purchase result has nowhere to go and
        // results stays empty.
        billing.disconnect();
        idle();
        assertTrue(results.isEmpty());

        List<BillingStatus> setup = new ArrayList<>();
        billing.setUp(setup::add);
        idle();
        assertFalse(setup.isEmpty());
    }
}
