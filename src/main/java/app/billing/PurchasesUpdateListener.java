/*
 * Callback contract receiving a BillingResult plus the Purchase list whenever purchases are
 * reported as updated.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesUpdateListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> list);
}
