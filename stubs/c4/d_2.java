// Stand-in for the consent SDK's request parameters and their builder.
package c4;

public class d_2 {
    private d_2() {
    }

    public static class a_2 {
        public a_2() {
        }

        /** Whether the user is tagged as under the age of consent; the stand-in asks no server. */
        public a_2 b(boolean underAgeOfConsent) {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
