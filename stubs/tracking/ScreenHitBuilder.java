// Stand-in for the analytics screen view hit builder: the hit is a map of its fields.
package tracking;

import java.util.HashMap;
import java.util.Map;

public class ScreenHitBuilder {
    public Map<String, String> build() {
        Map<String, String> hit = new HashMap<>();
        hit.put("type", "screenview");
        return hit;
    }
}
