// Stand-in for the analytics event hit builder: the hit is a map of its fields.
package tracking;

import java.util.HashMap;
import java.util.Map;

public class EventHitBuilder {
    private final Map<String, String> hit = new HashMap<>();

    public EventHitBuilder setCategory(String category) {
        hit.put("category", category);
        return this;
    }

    public EventHitBuilder setAction(String action) {
        hit.put("action", action);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(hit);
    }
}
