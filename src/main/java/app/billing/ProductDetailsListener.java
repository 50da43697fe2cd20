package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.e_2;

import java.util.List;

public interface ProductDetailsListener {
    /**
     * Receives the BillingResult together with a list of e_2 items.
     */
    void onProductDetailsResponse(BillingResult result, List<e_2> list);
}
