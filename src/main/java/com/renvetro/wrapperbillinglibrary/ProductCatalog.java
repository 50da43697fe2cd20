/*
 * Collects product details keyed by product id, added one at a time from within the package, and
 * hands out list copies of the stored details and purchases.
 */
package com.renvetro.wrapperbillinglibrary;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductCatalog {
    private final Map<String, ProductDetails> productDetailsById = new HashMap<>();
    private Map<String, Purchase> purchasesById = new HashMap<>();

    /*package*/ void addProductDetails(ProductDetails productDetails) {
        // A later entry with the same product id replaces the earlier one.
        this.productDetailsById.put(productDetails.getProductId(), productDetails);
    }

    public List<ProductDetails> getProductDetailsList() {
        // Returns a fresh list in HashMap order, not insertion order.
        return new ArrayList(this.productDetailsById.values());
    }

    public List<Purchase> getPurchaseList() {
        return new ArrayList(this.purchasesById.values());
    }
}
