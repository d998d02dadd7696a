// Stand-in for the push service the app registers devices with (none can be had here), written from
// its caller NetworkService.registerDeviceForPush: it records the country each device gets push for.
package push;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushRegistry {

    private static final Map<String, String> countries = new ConcurrentHashMap<String, String>();

    private PushRegistry() {
    }

    public static void register(String deviceId, String country) {
        countries.put(deviceId, country);
    }

    public static String countryOf(String deviceId) {
        return countries.get(deviceId);
    }
}
