/*
 * Shows one booking offer to the driver (pickup distance, time, address, fare and office name) and
 * runs a countdown on the accept button until the driver answers. onCreate reads the booking from
 * the "booking" intent extra and fills the views. It uses the office settings to decide whether
 * the fare and address are shown, then starts both the handler timer task and the button
 * countdown. The first click stops the countdown and hands off to doAccept or doDecline. Each of
 * these cancels the timer task, locks the UI and runs a background accept or decline task with the
 * seconds left.
 */
package com.dorsavia.android.driver;

import logging.AppLog;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.OfficeSettingsDao;
import com.dorsavia.android.driver.util.LocationUtils;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.FormatUtils;
import com.cylavik.widget.TimeoutButton;
import com.cylavik.widget.TimeoutListener;

import java.util.Calendar;
import java.util.Locale;

import me.grantland.widget.AutofitHelper;

public class BookingOfferActivity extends BaseActivity implements OnClickListener {

	/**
	 * Parcelable booking read from the intent in onCreate; every displayed value and both
	 * background tasks use it.
	 */
	protected BookingData bookingData;
	protected BookingManager bookingManager;
	protected Handler handler;
	protected DriverProfileData driverProfile;

	private TimeoutButton okButton;
	private TextView acceptLabel;
	/* pkg */TextView secondsLeftView;
	private TimeoutButton cancelButton;
	private TextView declineLabel;

	/**
	 * Posted to the handler once in onCreate; its pending runs are removed in onDestroy, doAccept
	 * and doDecline.
	 */
	protected Runnable timeoutTask = new OfferTimerRunnable(this);
	/**
	 * Set by the first onClick; later clicks return at once, so the buttons cannot answer one
	 * offer twice.
	 */
	boolean clicked = false;
	
	protected TimeoutListener buttonListener = new BookingOfferTimerListener(
			BookingOfferActivity.this);
	
	private OfficeSettingsData mOfficeSetting = null;
	/**
	 * Defaults to showing the fare; only office settings that were read successfully can hide it.
	 */
	private boolean mHideBookingOfferFareForDriver = false;
	/**
	 * Defaults to hiding the address, so when office settings cannot be read the pickup address
	 * row is blanked.
	 */
	private boolean mHideBookingOfferAddressFromDriver = true;

	/**
	 * Reads this booking's office settings for the current driver into mOfficeSetting and returns
	 * whether they were found. A null bookingData, no settings or any exception gives false, logs
	 * an error and calls finish(). finish() does not return from the caller, so onCreate keeps
	 * running with the default visibility flags.
	 */
	public boolean loadOfficeSettings() {
		boolean ok = false;
		if (bookingData != null) {
			try {
				String officePk = bookingData.getOfficePk();
				OfficeSettingsDao officeSettingsDao = OfficeSettingsDao
						.getInstance(WebnetApplication.getInstance());
				DriverStateManager driverStateManager = DriverStateManager
						.getInstance(WebnetApplication.getInstance());
				mOfficeSetting = officeSettingsDao.find(
						driverStateManager.getDriverId(), officePk).getSettings();
				if (mOfficeSetting != null)
					ok = true;
			} catch (Exception e) {
				AppLog.error(
						"[BOOKING OFFER ACTIVITY] Error in reading office settings",
						e);
				mOfficeSetting = null;
			}
		}
		if (!ok) {
			AppLog.error("[BOOKING OFFER ACTIVITY] should have access to the office settings");
			finish();
		}
		return ok;
	}
	
	@Override
	protected boolean isBackHandled() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		driverProfile = DriverStateManager.getInstance(
				WebnetApplication.getInstance()).getProfile();
		bookingManager = BookingManager.getInstance(WebnetApplication
				.getInstance());

		// get the booking data from the intent extras
		Bundle bundle = getIntent().getExtras();
		// Lets the bundle unmarshal the BookingData parcelable with the class loader that defines
		// it; without it getParcelable can fail to find the class.
		if (BookingData.class.getClassLoader() != null)
			bundle.setClassLoader(BookingData.class.getClassLoader());
		bookingData = bundle.getParcelable("booking");

		// configure & query views
		setContentView(R.layout.booking_offer_activity);

		okButton = (TimeoutButton) findViewById(R.id.button_ok);
		okButton.setOnClickListener(this);
		acceptLabel = (TextView) findViewById(R.id.label_offer_accept);
		
		secondsLeftView = (TextView) findViewById(R.id.text_seconds_left);
		secondsLeftView.setText("");

		cancelButton = (TimeoutButton) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		declineLabel = (TextView) findViewById(R.id.label_offer_decline);

		// if the app is locked or there is no driver profile, end quickly
		if (isFixmeRequired() || (driverProfile == null)) {
			// Returning here happens before the timer is posted, so no countdown starts for an
			// offer that is skipped.
			AppLog.warn("[BOOKING OFFER ACTIVITY] App is locked. Queuing only...");
			finish();
			return;
		}

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Uses the network provider's cached fix, which may be stale or absent; with no fix the
		// distance row is removed.
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if(locationManager != null && location != null){
			showMessage(R.id.distance_to_pickup, LocationUtils.formatDistanceText(
					bookingData.getPickupLocation().getLatLng(),
					new LatLng(location.getLatitude(), location.getLongitude())));
			setViewVisibility(R.id.distance_to_pickup, View.VISIBLE);
		}else {
			setViewVisibility(R.id.distance_to_pickup, View.GONE);
		}
		
		showMessage(R.id.pickup_time, FormatUtils.formatTime(bookingData.getPickupDate()));
		
		// A pickup time already past shows the "now" text instead of a time difference; pickup at
		// 10:00 viewed at 10:05 shows "now".
		if(Calendar.getInstance().getTimeInMillis() > bookingData.getPickupDate().getTime()){
			showMessage(R.id.time_to_pickup,  getString(R.string.booking_list_pickup_date_now));
		}else{
			showMessage(R.id.time_to_pickup,String.format(getString(R.string.booking_offer_pickup_time_diff), FormatUtils.formatTimeUntil(bookingData.getPickupDate())));
		}
		
		showMessage(R.id.pickup_address,bookingData.getPickupLocation().getAddress());
		// A postcode made only of spaces counts as empty after trim(), so the zip view is removed
		// instead of showing blanks.
		if ("".equals(bookingData.getPickupLocation().getPostCode().trim())) {
			setViewVisibility(R.id.pickup_zip, View.GONE);
		} else {
			showMessage(R.id.pickup_zip, bookingData.getPickupLocation().getPostCode());
		}

		// loadOfficeSettings runs before the null check, so on failure it has already logged and
		// requested finish().
		if (loadOfficeSettings() && (mOfficeSetting != null)) {
			mHideBookingOfferFareForDriver = mOfficeSetting.isFareHiddenFromDriver();
			AppLog.debug("[BOOKING OFFER ACTIVITY] retrieved mHideBookingOfferFareForDriver = "
					+ mHideBookingOfferFareForDriver);
		} else {
			AppLog.error("[BOOKING OFFER ACTIVITY] Not having access to office settings");
		}

		// With the fare hidden, the price view gets an empty string rather than being hidden, so
		// the view keeps its place.
		if (!mHideBookingOfferFareForDriver)
			showMessage(R.id.price, bookingData.formatPrice(Locale.getDefault()));
		else 
			showMessage(R.id.price, "");

		if (loadOfficeSettings() && (mOfficeSetting != null)) {
			mHideBookingOfferAddressFromDriver = mOfficeSetting.isAddressHiddenFromDriver();
			AppLog.debug("[BOOKING OFFER ACTIVITY] retrieved mHideBookingOfferFareForDriver = "
					+ mHideBookingOfferAddressFromDriver);
		} else {
			AppLog.error("[BOOKING OFFER ACTIVITY] Not having access to office settings");
		}

		// A hidden address leaves only the postcode to show.
		if (mHideBookingOfferAddressFromDriver)
			showMessage(R.id.pickup_address, "");
		
		showMessage(R.id.caboffice_name, bookingData.getOfficeName());

		// start the offer timer
		handler.post(timeoutTask);

		// The offer lifetime in seconds sets both the button's maximum and its starting value, so
		// for 30 seconds the button begins at 30 of 30.
		int timeout = bookingData.getTimeoutSeconds();

		okButton.setMaxValue(timeout);
		okButton.setValue(timeout);
		okButton.setTimeoutListener(buttonListener);
		okButton.start();
		
        // Text autofitting is cosmetic; a failure is logged and the offer stays usable.
        try {
        	AutofitHelper.create(acceptLabel);
        	AutofitHelper.create(secondsLeftView);
        	AutofitHelper.create(declineLabel);
        } catch (Exception ex) {
            AppLog.error("[BOOKING OFFER ACTIVITY] failed to create autofit textview",ex);
        }
	}

	@Override
	public void onDestroy() {

		// Pending timer runs are removed before the activity goes away, and the application's wake
		// lock is released.
		handler.removeCallbacks(timeoutTask);
		super.onDestroy();
		WebnetApplication.getInstance().releaseWakeLock();

		// Both objects were built with this activity; nulling them drops those references.
		timeoutTask = null;
		buttonListener = null;
	}

	@Override
	public void onClick(View v) {
		
		if(!clicked)
			clicked = true;
		else 
			return;
		
		// Only button_ok and button_cancel register this listener, so the default branch is the
		// decline path; both paths pass the seconds left on the accept button.
		switch (v.getId()) {
		case R.id.button_ok:
			okButton.stop();
			doAccept("user-accept", okButton.getValue());
			break;
		default:
			okButton.stop();
			doDecline("user-decline", okButton.getValue());
			break;
		}
	}

	/***
	 * Accept callback
	 */
	protected void doAccept(String source, int timeRemaining) {

		// Stopping the timer and the button before locking the UI keeps the countdown from firing
		// while the accept task runs.
		handler.removeCallbacks(timeoutTask);
		AppLog.debug("[BOOKING OFFER ACTIVITY] doOk - accepting");
		okButton.stop();

		lockUiDefault();

		// submit the booking
		FormatUtils.execute(new BookingAcceptTask(this, bookingData, source, timeRemaining));
	}
	
	/***
	 * Decline/cancel callback
	 */
	protected void doDecline(String source, int timeRemaining) {

		// Same order as doAccept, but the background task is DeclineOfferTask.
		handler.removeCallbacks(timeoutTask);
		okButton.stop();
		AppLog.debug("[BOOKING OFFER ACTIVITY] doCancel - declining");

		lockUiDefault();

		// and decline it
		FormatUtils.execute(new DeclineOfferTask(this, bookingData, source, timeRemaining));
	}
}
