package app.billing;

public final class ConsumeParams {

    private String purchaseToken;

    /**
     * The marker is ignored; package-private so only this package constructs instances.
     */
    ConsumeParams(ConsumeParamsMarker marker) {

    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    static void setPurchaseToken(ConsumeParams p, String t) {
        p.purchaseToken = t;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {

        private String purchaseToken;

        Builder(ConsumeBuilderMarker marker) {

        }

        /**
         * Throws when no token was set, so a built instance never has a null token.
         */
        public ConsumeParams build() {
            String t = this.purchaseToken;
            if (t == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams params = new ConsumeParams(null);
            ConsumeParams.setPurchaseToken(params, t);
            return params;
        }

        public Builder setPurchaseToken(String token) {
            this.purchaseToken = token;
            return this;
        }
    }
}
