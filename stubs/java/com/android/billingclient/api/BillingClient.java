// Stand-in for the Google Play Billing library (not served by our registries), written from the
// app's calls. It answers unpaid: setup succeeds, product details come from the catalog file
// catalog.tsv next to this class on the classpath (stubs/resources; ids it lacks get no details),
// owned purchases are none, and a purchase flow ends as cancelled by the user. Only a test's own
// call to approveNextPurchase() makes the next purchase flow succeed; that purchase is then held
// (owned) until it is consumed by its token. Every callback arrives later on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.billing.ConsumeParams;
import app.billing.ProductDetailsListener;
import app.billing.ProductParams;
import app.billing.PurchasesUpdateListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    /** Purchases the user owns and has not consumed, by token: the account, shared by every client. */
    private static final Map<String, Purchase> HELD = Collections.synchronizedMap(new LinkedHashMap<>());
    private static volatile boolean approveNext = false;

    private final Context context;
    private final PurchasesUpdateListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Test only: the next purchase flow ends with a purchase instead of being cancelled.
     */
    public static void approveNextPurchase() {
        approveNext = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Always answers OK without connecting to anything; the real library binds to the Google
        // Play billing service, and setup there can fail or the service can later disconnect.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(
                new BillingResult(BillingResponseCode.OK, "")));
    }

    /** The stand-in holds no service binding, so there is nothing to end. */
    public void endConnection() {
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsListener detailsListener) {
        final Map<String, ProductDetails> catalog = loadCatalog();
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            final ProductDetails details = catalog.get(product.getProductId());
            if (details != null && details.getProductType().equals(product.getProductType())) {
                found.add(details);
            }
        }
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(ProductParams params, final PurchasesResponseListener responseListener) {
        final Map<String, ProductDetails> catalog = loadCatalog();
        final List<Purchase> owned = new ArrayList<>();
        synchronized (HELD) {
            for (Purchase purchase : HELD.values()) {
                final ProductDetails details = catalog.get(purchase.getProducts().get(0));
                if (details != null && details.getProductType().equals(params.getProductType())) {
                    owned.add(purchase);
                }
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(
                new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        final boolean approved = approveNext;
        approveNext = false;
        final BillingResult result;
        final List<Purchase> purchases;
        if (!approved) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
            purchases = null;
        } else if (isOwned(productId)) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            purchases = null;
        } else {
            final Purchase purchase = newPurchase(productId);
            HELD.put(purchase.getPurchaseToken(), purchase);
            result = new BillingResult(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(purchase);
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(result, purchases));
        // Always returns OK and never uses the activity; the real library opens the Google Play
        // purchase screen from the activity and returns an error code here when the flow cannot
        // start.
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        final BillingResult result = HELD.remove(token) != null
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        mainHandler.post(() -> responseListener.onConsumeResponse(result, token));
    }

    private static boolean isOwned(String productId) {
        synchronized (HELD) {
            for (Purchase purchase : HELD.values()) {
                if (purchase.getProducts().contains(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Purchase newPurchase(String productId) {
        final String token = UUID.randomUUID().toString();
        try {
            final String json = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 18))
                    .put("packageName", context.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .toString();
            // The signature is a plain SHA-256 digest of the JSON; in the real library Google Play
            // signs the purchase JSON with the app's RSA key, so a check against the app's public
            // key rejects these purchases.
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lines of catalog.tsv: productId, productType and title, tab separated; '#' starts a comment. */
    private static Map<String, ProductDetails> loadCatalog() {
        final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
        final InputStream in = BillingClient.class.getResourceAsStream("catalog.tsv");
        if (in == null) {
            throw new IllegalStateException("catalog.tsv is not on the classpath");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                final String[] fields = line.split("\t");
                if (line.startsWith("#") || fields.length < 3) {
                    continue;
                }
                catalog.put(fields[0], new ProductDetails(fields[0], fields[1], fields[2]));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return catalog;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdateListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Returns the builder without recording anything; the real library records that pending
         * purchases are supported.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }
}
