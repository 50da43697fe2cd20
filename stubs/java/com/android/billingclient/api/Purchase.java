// Stand-in for the Google Play Billing library (not served by our registries): a purchase, read
// from its JSON (orderId, packageName, productId, purchaseTime, purchaseState, purchaseToken).
// The signature is the Base64 (no line breaks) SHA-256 digest of the JSON's UTF-8 bytes, so a
// server can check that the JSON was not altered.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject parsed;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsed = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return parsed.optString("purchaseToken");
    }

    /**
     * Reads only productId here; the library also reads a productIds array when the JSON has one.
     */
    public List<String> getProducts() {
        return Collections.singletonList(parsed.optString("productId"));
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
