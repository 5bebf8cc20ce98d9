// Stand-in for Firebase Crash Reporting (Google's service can't be had here): writes to the console log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }

    public static void report(Throwable throwable) {
        Log.w("FirebaseCrash", throwable);
    }
}
