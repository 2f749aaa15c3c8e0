// Stand-in for Crashlytics Answers (analytics events): logs each event.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }

    public void logLogin(LoginEvent event) {
        Log.d("Answers", event.toString());
    }
}
