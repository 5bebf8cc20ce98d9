// Stand-in for Firebase Analytics (Google's service can't be had here): keeps the user properties
// and writes them to the console log.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private final Map<String, String> userProperties = new HashMap<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.i("FirebaseAnalytics", name + " = " + value);
    }

    public String getUserProperty(String name) {
        return userProperties.get(name);
    }
}
