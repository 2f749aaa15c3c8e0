// Stand-in for Fabric (analytics SDK start-up): accepts its kits and logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    /**
     * This only logs the kit count, whereas Fabric initializes each kit passed to the builder.
     */
    public static Fabric with(Fabric fabric) {
        Log.i("Fabric", "started with " + fabric.kits.length + " kit(s)");
        return fabric;
    }

    public static class Builder {
        private Kit[] kits = new Kit[0];

        public Builder(Context context) {
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits);
        }
    }
}
