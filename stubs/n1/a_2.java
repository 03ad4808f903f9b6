// Stand-in for Play Billing's purchase acknowledgement parameters: the purchase token.
package n1;

public class a_2 {
    public final String purchaseToken;

    private a_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * This stub builds with a null token too, whereas Play Billing's build throws.
         */
        public a_2 a() {
            return new a_2(purchaseToken);
        }
    }
}
