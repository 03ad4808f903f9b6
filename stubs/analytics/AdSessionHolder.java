// Stand-in for the Mobile Ads SDK's holder of the current ad session, read by l11 on each call.
package analytics;

public class AdSessionHolder {
    private final Object session;

    public AdSessionHolder(Object session) {
        this.session = session;
    }

    public Object getSession() {
        return session;
    }
}
