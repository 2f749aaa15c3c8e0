package com.cylavik.toast;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;

public final class FormatUtils {

    /** Countries that give road distances in miles. */
    private static final List<String> MILE_COUNTRIES = Arrays.asList("US", "GB", "LR", "MM");

    // --------------------------------------------------
    // TASKS
    // --------------------------------------------------

    /** Runs the task on the thread pool; without params a raw task gets null, not an Object[]. */
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params.length == 0 ? null : params);
    }

    public static void execute(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    public static void reportError(Throwable e, String msg) {
        Answers.getInstance().logCustom(new CustomEvent("ERROR").putCustomAttribute("msg", msg + ": " + e));
    }

    // --------------------------------------------------
    // VIEWS
    // --------------------------------------------------

    public static void setText(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void setVisibility(View root, int id, int visibility) {
        root.findViewById(id).setVisibility(visibility);
    }

    public static void setVisibility(Activity activity, int id, int visibility) {
        activity.findViewById(id).setVisibility(visibility);
    }

    public static void show(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void show(Activity activity, int id, Integer stringResId) {
        ((TextView) activity.findViewById(id)).setText(stringResId.intValue());
    }

    public static void show(Activity activity, int id, boolean shown) {
        setVisibility(activity, id, shown ? View.VISIBLE : View.GONE);
    }

    /** Gives every text view under root the sans-serif typeface, keeping bold and italic. */
    public static void applyFonts(Context context, ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyFonts(context, (ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                Typeface typeface = textView.getTypeface();
                textView.setTypeface(Typeface.SANS_SERIF, typeface != null ? typeface.getStyle() : Typeface.NORMAL);
            }
        }
    }

    /**
     * Scales every text size under root by the user's font scale. Call it once per inflated view:
     * a second call scales again.
     */
    public static void scaleTextViews(Context context, ViewGroup root) {
        float scale = context.getResources().getConfiguration().fontScale;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                scaleTextViews(context, (ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
            }
        }
    }

    // --------------------------------------------------
    // FORMATTING (default locale unless one is given)
    // --------------------------------------------------

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDate(Long millis, String pattern) {
        return formatDate(new Date(millis.longValue()), pattern);
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    public static String formatTime(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    /** The time until date in whole minutes, rounded up: "5 min", "1 h 5 min". */
    public static String formatTimeUntil(Date date) {
        Resources resources = WebnetApplication.getInstance().getResources();
        long minutes = (date.getTime() - System.currentTimeMillis() + 59999) / 60000;
        String minuteUnit = resources.getString(R.string.units_minutes);
        if (minutes < 60) {
            return minutes + minuteUnit;
        }
        return String.format(Locale.US, "%d%s %d%s", minutes / 60,
                resources.getString(R.string.units_hour), minutes % 60, minuteUnit);
    }

    /**
     * The distance of time from now in its largest whole unit, after a sign: "-45s", "-5m", "+2h",
     * "-3d" ('-' for the past, '+' for the future).
     */
    public static String formatRelative(Long time) {
        long diff = time.longValue() - System.currentTimeMillis();
        long seconds = Math.abs(diff) / 1000;
        String text;
        if (seconds < 60) {
            text = seconds + "s";
        } else if (seconds < 3600) {
            text = seconds / 60 + "m";
        } else if (seconds < 86400) {
            text = seconds / 3600 + "h";
        } else {
            text = seconds / 86400 + "d";
        }
        return (diff < 0 ? "-" : "+") + text;
    }

    /** Localized text such as "5 minutes ago" or "in 2 hours". */
    public static CharSequence formatRelativeTime(long now, long time) {
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS);
    }

    /** Splits the milliseconds from start to time into hours, minutes and seconds. */
    public static TimeComponents splitTime(Long time, long start) {
        long seconds = (time.longValue() - start) / 1000;
        return new TimeComponents(seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The price in the currency's format; without a currency code, a number with 2 decimals. */
    public static String formatPrice(Locale locale, Double price, String currencyCode) {
        NumberFormat format;
        if (currencyCode != null) {
            format = NumberFormat.getCurrencyInstance(locale);
            format.setCurrency(Currency.getInstance(currencyCode));
        } else {
            format = NumberFormat.getNumberInstance(locale);
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
        }
        return format.format(price);
    }

    /** The number in the locale's format, or null unless the whole (trimmed) text is one. */
    public static Double parseLocalizedDouble(Locale locale, String text) {
        String trimmed = text.trim();
        ParsePosition position = new ParsePosition(0);
        Number number = NumberFormat.getInstance(locale).parse(trimmed, position);
        if (number == null || position.getIndex() != trimmed.length()) {
            return null;
        }
        return Double.valueOf(number.doubleValue());
    }

    // --------------------------------------------------
    // ENVIRONMENT
    // --------------------------------------------------

    /** False in the countries that give road distances in miles. */
    public static boolean isMetric() {
        return !MILE_COUNTRIES.contains(Locale.getDefault().getCountry());
    }

    public static boolean hasGoogleAccount(Context context) {
        return AccountManager.get(context).getAccountsByType("com.google").length > 0;
    }
}
