// Stand-in for Firebase's FirebaseApp (Google's service can't be had here): the one default app,
// as when the app ships its Firebase settings.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT_APP = new FirebaseApp();

    public static List<FirebaseApp> getApps(Context context) {
        return Collections.singletonList(DEFAULT_APP);
    }
}
