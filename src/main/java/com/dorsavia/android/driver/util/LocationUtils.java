/*
 * Provides static helpers for distances between coordinates and for parsing timestamps. Every
 * coordinate distance goes through the haversine distance(LatLng, LatLng, boolean) with an earth
 * radius of 6371 km. The formatting methods choose kilometres or miles from
 * FormatUtils.isMetric(). isOnRoute measures how far a detour through the current position adds to
 * the direct distance.
 */
package com.dorsavia.android.driver.util;

import logging.AppLog;

import android.location.Location;
import android.text.TextUtils;

import com.fabe.android.driver.R;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.toast.FormatUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Collection of functions for location-related processing
 * 
 */
public class LocationUtils
{

	/**
	 * Uses the booking's own km or miles value rather than computing it, with two decimals in the
	 * device locale.
	 */
	public static String formatDistance(BookingData b)
	{
		return FormatUtils.isMetric() ?
				String.format(Locale.getDefault(), "%.2f %s", b.getDistanceKm(),
					WebnetApplication.getInstance().getString(R.string.units_distance_km)) :
				String.format(Locale.getDefault(), "%.2f %s", b.getDistanceMiles(),
					WebnetApplication.getInstance().getString(R.string.units_distance_miles_short));
	}

	public static String formatDistanceText(LatLng destination, LatLng currentLocation)
	{
		if (destination == null || currentLocation == null)
		{
			// A placeholder is shown when either point is unknown.
			return "---";
		}
		double dist = LocationUtils.distance(destination, currentLocation, FormatUtils.isMetric());
		String fDist = String.format(Locale.getDefault(), "%.2f", dist);
		String distText = "";
		if (!TextUtils.isEmpty(fDist))
		{
			// The chosen resource is a format string that takes the two-decimal distance.
			distText = String.format(WebnetApplication.getInstance().getString(
				FormatUtils.isMetric() ? R.string.booking_offer_distance_unit_kilometers
					: R.string.booking_offer_distance_unit_miles), fDist);
		} else
		{
			distText = "---";
		}
		return distText;
	}

	/**
	 * Compares the route through currentPosition with the direct leg. E.g. direct 10 km, via
	 * current 6 + 5 = 11 km, a difference of 1 km, so with deviationMaxKm 1.5 the result is true.
	 */
	public static boolean isOnRoute(final LatLng originalDestination, final LatLng newDestination, final LatLng currentPosition, final double deviationMaxKm)
	{
		final double directDistance = distanceKm(originalDestination, newDestination);
		final double altDistance = distanceKm(originalDestination, currentPosition) + distanceKm(newDestination, currentPosition);
		final double distanceDiff = Math.abs(directDistance - altDistance);
		return distanceDiff <= deviationMaxKm;
	}

	public static double distanceKm(LatLng from, LatLng to)
	{
		return distance(from, to, true);
	}

	/**
	 * Converts both Locations to LatLng and uses the haversine overload.
	 */
	public static double distance(final Location from, final Location to, final boolean km)
	{
        return distance(new LatLng(from.getLatitude(), from.getLongitude()),
                new LatLng(to.getLatitude(), to.getLongitude()),
                km);
    }

	/**
	 * <p>
	 * distance of 2 points specified by their lat/lng using Haversine formula
	 * </p>
	 * 
	 * @param km
	 *            true to return result in km, false to return result in miles
	 * @return distance between 2 points in km or miles
	 */
    public static double distance(final LatLng from, final LatLng to, final boolean km)
	{
        final double fromLat = from.latitude;
        final double toLat = to.latitude;
        final double fromLng = from.longitude;
        final double toLng = to.longitude;
		// Example: points one degree of latitude apart on one meridian give dLat 0.017453 rad and
		// a 7.615e-5. That makes c 0.017453, about 111.19 km or 69.09 miles.
		final double R = 6371; // Radius of the earth in km
		final double dLat = Math.toRadians(toLat - fromLat);
		final double dLon = Math.toRadians(toLng - fromLng);
		final double a =
			(Math.sin(dLat / 2) * Math.sin(dLat / 2)) + (Math.cos(Math.toRadians(fromLat))
					* Math.cos(Math.toRadians(toLat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2));
		// asin of sqrt(a) gives half the central angle, so c is the full angle in radians.
		final double c = 2 * Math.asin(Math.sqrt(a));
		final double dkm = R * c; // Distance in km
		final double dmile = dkm * 0.621371; // Distance in miles
		return km ? dkm : dmile;
	}
	
	/**
	 * Returns null for null or empty input and for text that fails both parse attempts. Otherwise
	 * it returns epoch milliseconds.
	 */
	public static Long parseRfc3339ToMillis(final String rfc3339Time) {
		Long millis = null;
        if (!TextUtils.isEmpty(rfc3339Time)) {
	        try {          	
	        	// The English locale is tried first so parsing does not depend on the device's
	        	// language.
	        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);  
	        	Date date = df.parse(rfc3339Time);
	        	millis = date.getTime();	        	
	        } catch (ParseException e) {
	        	AppLog.log("[UTILS] fromRfc3339ToMillis Parsing with english locale, invalid time format", e);
	        	try {          	
		        	// Falls back to the device locale only after the English parse fails.
		        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());  
		        	Date date = df.parse(rfc3339Time);
		        	millis = date.getTime();	        	
		        } catch (ParseException e2) {
		        	AppLog.log("[UTILS] fromRfc3339ToMillis Parsing with default locale, invalid time format", e2);
		        }
	        }        
        }
        return millis;
    }
}
