// Stand-in for Play Billing's purchases query parameters: the product type.
package n1;

public class j_2 {
    private j_2() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        /** The stand-in owns no product of any type. */
        public Builder b(String productType) {
            return this;
        }

        public j_2 a() {
            return new j_2();
        }
    }
}
