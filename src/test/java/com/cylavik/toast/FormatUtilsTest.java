/*
 * Checks date, price and unit formatting under a fixed US locale and UTC zone, plus relative
 * times, time splitting and localized number parsing. The defaults are set before each test and
 * restored after it, so other tests keep the JVM's own settings.
 */
package com.cylavik.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FormatUtilsTest {

    /**
     * Captured when the test instance is built, before fixLocale changes them.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void fixLocale() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void formatsDatesPricesAndUnitsInTheLocale() {
        assertEquals("Friday, March 01 14:05", FormatUtils.formatDate(new Date(1709301900000L), "EEEE, MMMM dd HH:mm"));
        assertEquals("2024-03-01 14:05:00", FormatUtils.formatDate(Long.valueOf(1709301900000L), "yyyy-MM-dd HH:mm:ss"));
        assertEquals("$1,234.50", FormatUtils.formatPrice(Locale.US, 1234.5, "USD"));
        // A null currency leaves the symbol out but keeps the German grouping dot and decimal
        // comma.
        assertEquals("1.234,50", FormatUtils.formatPrice(Locale.GERMANY, 1234.5, null));
        assertFalse(FormatUtils.isMetric());
        // isMetric follows the default locale, so switching the locale inside the test flips the
        // result.
        Locale.setDefault(Locale.GERMANY);
        assertTrue(FormatUtils.isMetric());
    }

    @Test
    public void relativeTimesStartWithASignAndSplitTimeKeepsTotalHours() {
        long now = System.currentTimeMillis();
        // 330000 ms is 5.5 minutes in the past and is shown as -5m, so partial minutes are
        // dropped.
        assertEquals("-5m", FormatUtils.formatRelative(now - 330000));
        TimeComponents t = FormatUtils.splitTime(93725000L, 0L);
        // 93725000 ms is 26 h, 2 min and 5 s; hours run past 24 instead of rolling over into days.
        assertEquals("26 2 5", t.getHours() + " " + t.getMinutes() + " " + t.getSeconds());
    }

    @Test
    public void parseLocalizedDoubleGivesNullForBadInput() {
        // Surrounding spaces are ignored, and the German comma is read as the decimal mark.
        assertEquals(Double.valueOf(12.5), FormatUtils.parseLocalizedDouble(Locale.GERMANY, " 12,5 "));
        assertNull(FormatUtils.parseLocalizedDouble(Locale.US, "abc"));
        // Trailing text makes the whole value invalid rather than letting the leading number
        // parse.
        assertNull(FormatUtils.parseLocalizedDouble(Locale.US, "12.5 km"));
        assertNull(FormatUtils.parseLocalizedDouble(Locale.US, ""));
    }
}
