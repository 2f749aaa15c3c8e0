// Stand-in for LeakCanary's install (leakcanary-android): hands back the served watcher's disabled RefWatcher.
package com.squareup.leakcanary;

import android.app.Application;

public final class LeakCanary {

    public static RefWatcher install(Application application) {
        return RefWatcher.DISABLED;
    }
}
