/*
 * Holds a product type string that can only be set through its Builder. build() checks that a type
 * was set and then passes the builder itself to the constructor. The constructor reads the type
 * through the static accessor and keeps it in a final field. An empty string is accepted.
 */
package app.billing;

public final class ProductParams {

    private final String productType;

    ProductParams(Builder builder) {
        productType = Builder.getProductType(builder);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final String getProductType() {
        return productType;
    }

    public static class Builder {
        private String productType;

        Builder() {

        }

        static String getProductType(Builder b) {
            return b.productType;
        }

        public ProductParams build() {
            String productType = this.productType;
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new ProductParams(this);
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
