// Stand-in for the Firebase Remote Config SDK, which no registry here serves: serves only the defaults set locally.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private Map<String, Object> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {}

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaults(Map<String, Object> defaults) {
        this.defaults = defaults == null ? new HashMap<String, Object>() : new HashMap<>(defaults);
    }

    /**
     * A default held as the string "true" reads false here; the SDK parses string values.
     */
    public boolean getBoolean(String key) {
        Object v = defaults.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public String getString(String key) {
        Object v = defaults.get(key);
        return v == null ? "" : v.toString();
    }

    public long getLong(String key) {
        Object v = defaults.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
}
