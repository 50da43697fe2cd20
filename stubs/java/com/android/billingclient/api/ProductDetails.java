// Stand-in for the Google Play Billing library (not served by our registries): one product of the
// stand-in's catalog (stubs/resources/com/android/billingclient/api/catalog.tsv).
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final String title;

    ProductDetails(String productId, String productType, String title) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Package-private in this stub, unlike the library, where getProductType is public.
     */
    String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + productType
                + "', title='" + title + "'}";
    }
}
