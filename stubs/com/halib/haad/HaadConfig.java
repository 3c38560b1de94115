// Stand-in for the banner ad service's settings (an ad service, not rebuilt here).
package com.halib.haad;

import java.util.HashMap;
import java.util.Map;

public class HaadConfig {
    private static final HaadConfig instance = new HaadConfig();
    private final Map<String, Object> values = new HashMap<>();

    public static HaadConfig getInstance() {
        return instance;
    }

    public void put(String key, boolean value) {
        values.put(key, value);
    }
}
