/*
 * Carries a purchase token that can only be set through a Builder. build() rejects a missing
 * token, creates a fresh instance and copies the builder's current token into it through the
 * static package-level setter. Later builder changes therefore do not reach instances that are
 * already built.
 */
package app.billing;

public final class ConsumeParams {

    private String purchaseToken;

    /**
     * Package-private so only this package constructs instances.
     */
    ConsumeParams() {

    }

    public static Builder newBuilder() {
        return new Builder();
    }

    static void setPurchaseToken(ConsumeParams p, String t) {
        p.purchaseToken = t;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {

        private String purchaseToken;

        Builder() {

        }

        public ConsumeParams build() {
            String t = this.purchaseToken;
            // Only null is refused; an empty string passes and becomes the token.
            if (t == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams params = new ConsumeParams();
            ConsumeParams.setPurchaseToken(params, t);
            return params;
        }

        public Builder setPurchaseToken(String token) {
            this.purchaseToken = token;
            return this;
        }
    }
}
