package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface ProductDetailsListener {
    /**
     * Receives the BillingResult together with a list of ProductDetails items.
     */
    void onProductDetailsResponse(BillingResult result, List<ProductDetails> list);
}
