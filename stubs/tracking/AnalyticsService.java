// Stand-in for the analytics service: it makes trackers whose hits go nowhere.
package tracking;

import android.content.Context;

public class AnalyticsService {
    private static AnalyticsService instance;

    private AnalyticsService() {
    }

    public static synchronized AnalyticsService getInstance(Context context) {
        if (instance == null) instance = new AnalyticsService();
        return instance;
    }

    public void setDispatchPeriod(int seconds) {
    }

    public AnalyticsTracker newTracker(String trackingId) {
        return new AnalyticsTracker();
    }
}
