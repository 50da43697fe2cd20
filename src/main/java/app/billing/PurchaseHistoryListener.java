/*
 * Callback contract receiving a BillingResult together with a list of Purchase objects for history
 * queries.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseHistoryListener {
    void onPurchaseHistoryResponse(BillingResult result, List<Purchase> list);
}
