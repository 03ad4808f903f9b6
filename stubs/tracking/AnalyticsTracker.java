// Stand-in for the analytics tracker: settings are accepted and hits go nowhere.
package tracking;

import java.util.Map;

public class AnalyticsTracker {
    AnalyticsTracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
