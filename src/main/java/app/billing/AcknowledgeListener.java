/*
 * Callback contract for an acknowledge BillingResult, plus a separate success notification.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgeListener {
    void onAcknowledgeResult(BillingResult result);
    void onAcknowledged();
}
