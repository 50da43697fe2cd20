/*
 * Receives the outcome of a billing purchase flow and hands any resulting purchase to the purchase
 * activity, which stores it and sends it to the server for verification.
 */
package com.renvetro.kdi02.activities

import android.view.View
import app.billing.BillingStatus
import app.common.Logger
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.renvetro.wrapperbillinglibrary.WrapperBilling

/** Callback for when a purchase is finished */
class PurchaseFinishedListener(
    private val activity: KdiPurchaseInformationActivity
) : WrapperBilling.PurchaseListener {

    override fun onPurchase(result: BillingStatus, purchase: Purchase?) {
        Logger.debug(KdiPurchaseInformationActivity.LOG_TAG, "Purchase finished: $result, purchase: $purchase")
        try {
            // Proceeds on success, or on ITEM_ALREADY_OWNED when a purchase is given, so an item
            // that is owned but not yet verified is still sent. A success with a null purchase
            // does nothing.
            if (!result.isFailure() || (result.responseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchase != null)) {
                purchase?.let { p ->
                    activity.addPurchase(p)
                    activity.requestPurchaseVerification(p)
                }
                Logger.debug(KdiPurchaseInformationActivity.LOG_TAG, "Purchase successful.")
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            // The spinner is hidden after every callback, even right after the verification
            // request has shown it.
            activity.setProgressVisibility(View.GONE)
        }
    }
}
