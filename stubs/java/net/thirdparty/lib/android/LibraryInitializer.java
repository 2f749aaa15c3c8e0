// Stand-in for net.thirdparty.lib.android.LibraryInitializer (unknown library): init only logs.
package net.thirdparty.lib.android;

import android.content.Context;
import android.util.Log;

public final class LibraryInitializer {

    public static void init(Context context) {
        Log.i("LibraryInitializer", "init " + context.getPackageName());
    }
}
