// Stand-in for Play Billing's purchase: its state (1 purchased), acknowledgement and token. The
// billing stand-in never reports one.
package n1;

public class f_2 {
    private final int state;
    private final boolean acknowledged;
    private final String token;

    public f_2(int state, boolean acknowledged, String token) {
        this.state = state;
        this.acknowledged = acknowledged;
        this.token = token;
    }

    public int b() {
        return state;
    }

    public boolean e() {
        return acknowledged;
    }

    public String c() {
        return token;
    }
}
