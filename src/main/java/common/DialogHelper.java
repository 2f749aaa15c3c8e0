package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Build;

public final class DialogHelper {

    // --------------------------------------------------
    // PUBLIC
    // --------------------------------------------------

    /**
     * Shows an alert; a button whose text is null is left out. Only a button closes it, so the
     * caller's listener always decides.
     */
    public static void showDialog(Activity activity, String title, String message, int iconResId,
            String positiveText, DialogInterface.OnClickListener positiveListener,
            String neutralText, DialogInterface.OnClickListener neutralListener,
            String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title).setMessage(message).setIcon(iconResId).setCancelable(false);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.show();
    }

    /** True while the activity is neither finishing nor destroyed. */
    public static boolean isActivityAlive(Activity activity) {
        // isDestroyed exists from JELLY_BEAN_MR1; before that only finishing counts.
        boolean destroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity.isDestroyed();
        return !activity.isFinishing() && !destroyed;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
