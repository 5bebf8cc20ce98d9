// Stand-in for Firebase Remote Config (Google's service can't be had here): the values are the
// defaults the app sets, converted as each getter asks; a fetch completes at once with nothing new.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setDefaults(Map<String, Object> defaults) {
        values.putAll(defaults);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<>();
    }

    public boolean activateFetched() {
        return false;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public double getDouble(String key) {
        Object value = values.get(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        return value == null ? 0 : Double.parseDouble(value.toString());
    }
}
