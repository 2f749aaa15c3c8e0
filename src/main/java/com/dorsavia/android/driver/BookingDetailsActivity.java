/*
 * Shows one booking, chosen by the "booking_id" extra, together with its office settings and the
 * actions its phase allows. onCreate loads the booking and the office settings and finishes with
 * RESULT_CANCELED if either is missing. updateViews rebuilds every section from the booking and
 * settings; it runs again on resume when the manager holds this booking as active, and on an
 * office update event. Action buttons either request a phase change from BookingManager directly
 * or open a reason screen whose result, under request code 3 or 4, becomes a phase change with a
 * reason id. BookingManager listeners are added in onResume and removed in onDestroy, where the
 * pending update-notice runnable is also cleared.
 */
package com.dorsavia.android.driver;

import logging.AppLog;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.OfficeSettingsDao;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.BookingAccesibilitiesData;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.ExtraData;
import com.dorsavia.android.driver.model.LocationData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.state.BookingListener;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.BookingUpdateListener;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.util.LocationUtils;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.ToastTools;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements OnClickListener itself, so one onClick serves every action view registered in
 * onCreate.
 */
public class BookingDetailsActivity extends BaseActivity implements View.OnClickListener {
	
	//Needs to have a reference to misc managers 
	BookingManager bookingManager;
	/**
	 * Loaded in onCreate from the stored bookings; onResume swaps in the manager's active booking
	 * when its pk matches.
	 */
	BookingData booking;
	
	/**
	 * Read by updateViews and onClick; replaced by loadOfficeSettings and by office update events.
	 */
	private OfficeSettingsData officeSettings;
	
	//To run add, delete runnables
	protected Handler handler = new Handler();
	
	//Animation listener coming from booking updated text
	protected Animation.AnimationListener animationListener = new BookingUpdatedAnimationListener(this);
	
	//Runnable that ends up disappearing booking updated text
	protected Runnable hideUpdateNoticeRunnable = new BookingUpdatedFadeRunnable(this);
	
	//Via Points related flags
	protected Boolean viaPointsExpanded = true;
	
	// This flag indicates if the message about office update was already posted
	boolean officeUpdateShown = false;
	
	/**
	 * Starts false, so the fare is shown until settings say otherwise; only a successful settings
	 * reload in updateViews changes it, so a failed reload keeps the last value.
	 */
	private boolean hideOfferFareForDriver = false;
	
	//It will lives in activity scope 
	protected BookingUpdateListener bookingListener = new BookingDetailsUpdateListener(this);
	/**
	 * Registered as a phase listener in onResume, next to bookingListener as an action listener.
	 */
	protected BookingListener statusListener = new BookingDetailsStateListener(this);
	
	//LIFECYCLE METHODS
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppLog.info("[BOOKING DETAILS ACTIVITY] onCreate called");		
		
		// Setting content view
		setContentView(R.layout.booking_details_activity);
		
		//Hide booking updated container by default
		setViewVisibility(R.id.booking_updated_container, View.GONE);
		
		//Getting manager
		bookingManager = BookingManager.getInstance(WebnetApplication.getInstance());
		
		// Declared outside the extras check so the office-settings error branch below can send the
		// key back to the caller.
		String bookingPk = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bookingPk = extras.getString("booking_id");
			
			if (bookingPk != null && bookingPk.length() > 0) {
				// Looks the booking up for the current driver id; a null or empty key leaves
				// booking null.
				booking = BookingData.loadByPk(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId(), bookingPk);
			}
			
			//If there is no booking information stop this activity
			if (booking == null) {
				ToastTools.showError(getString(R.string.generic_error_force_refresh_option_available_in_menu));
				// Shit happened but we should go back to master view
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		} else {
			AppLog.warn("[BOOKING DETAILS ACTIVITY] intent extras missing");
			
			// Parameters missing but we should go back to master view
			//  In the master view, all booking expired dialogs and messages will be displayed
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
		
		// loadOfficeSettings returns false whenever booking is null, so this check decides whether
		// the screen is built at all.
		if (loadOfficeSettings()) {
			// On create we update the UI.
			updateViews();
			
			// Setting on click listeners
			int[] actionViewIds = new int[] { R.id.booking_button_extras, R.id.button_on_the_way,
											  R.id.button_deallocate, R.id.button_cancel, 
											  R.id.via_points_main_container };
			for (int actionViewId : actionViewIds) {
				// Every id here has a case in onClick; a new action view needs an entry in both
				// places.
				findViewById(actionViewId).setOnClickListener(this);
			}
		} else {
			// If office settings are missing then we notify master activity and post an error message
			AppLog.error("[BOOKING DETAILS ACTIVITY] should have access to the office settings");
			
			Intent data = new Intent();
			data.putExtra("error", "office_settings_missing");
			// Without a booking key the result carries only the error extra.
			if (TextUtils.isEmpty(bookingPk)) {
				AppLog.warn("[BOOKING DETAILS ACTIVITY] shall have bookingPk here");
			} else {
				data.putExtra("booking_id", bookingPk);
			}

			// return to home page to show error dialogs
			setResult(RESULT_CANCELED, data);
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppLog.info("[BOOKING DETAILS ACTIVITY] onResume called");
		
		BookingData activeBooking = bookingManager.getActiveBooking();
		// Only the manager's copy of this same booking replaces the local one, so changes to a
		// different active booking leave this screen alone.
		if (activeBooking != null && activeBooking.getPk().equals(booking.getPk())) {
			booking = activeBooking;
			updateViews();
		}
		
		// Removed in onDestroy rather than onPause, so both listeners keep receiving while the
		// screen is paused.
		bookingManager.addActionListener(bookingListener);
		bookingManager.addPhaseListener(statusListener);
	}
	
	@Override
	public void onPause() {
		AppLog.info("[BOOKING DETAILS ACTIVITY] onPause called");
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		AppLog.info("[BOOKING DETAILS ACTIVITY] pnDestroy called");
		
		bookingManager.removePhaseListener(statusListener);
		bookingManager.removeActionListener(bookingListener);
		
		// Drops a pending hide of the booking-updated notice so it cannot run after the activity
		// is destroyed.
		handler.removeCallbacks(hideUpdateNoticeRunnable);
		
		super.onDestroy();
	}
	
	/**
	 * On back pressed handler.
	 */
	@Override
	public void onBackPressed() {
		// Back is reported as RESULT_OK, unlike the RESULT_CANCELED exits in onCreate.
		setResult(RESULT_OK, new Intent());
		super.onBackPressed();
	}

	/**
	 * Receives updated office settings
	 */
	public void onEventMainThread(OfficeUpdatedEvent event) {
		AppLog.info("[BOOKING DETAILS ACTIVITY] Received new office settings.");
		
		if (event.hasUpdatedOffice()) {
			// The dialog appears once per activity instance; later updates still replace the
			// settings and refresh the views.
			if (!officeUpdateShown) {
				officeUpdateShown = true;
				
				OfficeUpdateDialogListener positiveClickListener = new OfficeUpdateDialogListener(this);
				
				String officeName = event.getUpdatedOffice().getName();
				if (TextUtils.isEmpty(officeName)) {
					// Fallback so the formatted message never shows an empty office name.
					officeName = "???";
				}
				
				String message = String.format(getString(R.string.office_updated_fmt), officeName);
				createDialog(
					0, getString(R.string.generic_dialog_attention_title), 
					message, 
					getString(R.string.dialog_button_ok), 
					positiveClickListener
				);
			}
			
			officeSettings = event.getUpdatedOffice().getSettings();
			updateViews();
		}
	}
	
	//OFFICE SETTINGS
	
	/**
	 * Helper method to retrieve office settings, will be called when needed.
	 * @return true when is successful.
	 */
	public boolean loadOfficeSettings() {
		boolean result = false;
		
		// Stays false with no booking, no office found or no settings; when no office is found,
		// the settings already held are kept.
		if (booking != null) {
			try {
				// Getting office PK from booking
				String officePk = booking.getOfficePk();
				
				OfficeData officeData = OfficeSettingsDao.getInstance(WebnetApplication.getInstance())
						.find(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId(), officePk);
				
				if (officeData != null) {
					officeSettings = officeData.getSettings();
					if (officeSettings != null) {
						result = true;
					}
				}
			} catch (Exception e) {
				// Any exception clears the settings and the method returns false.
				AppLog.info("[BOOKING DETAILS ACTIVITY] Error in reading office settings", e);
				officeSettings = null;
			}
		}
		
		return result;
	}
	
	//EVENT HANDLER
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.booking_button_extras: {
				// The button acts only when both the office and the booking allow editing extras;
				// otherwise the tap does nothing.
				if (officeSettings.isExtrasEditAllowed() && booking.canEditExtras()) {
					Intent extrasIntent = new Intent(this, ExtrasActivity.class);
					extrasIntent.putExtra("booking", booking);
					startActivity(extrasIntent);
				}
				break;
			}
			
			case R.id.button_on_the_way: {
				DriverStateManager stateManager = DriverStateManager.getInstance(WebnetApplication.getInstance());
				Integer driverState = stateManager.getDriverStatus();
	
				// Only driver status 1 may go on, and the phase request also waits until no active
				// booking is queued.
				if (driverState != 1) {
					ToastTools.showError(R.string.generic_error_you_need_to_be_in_available_state_to_proceed);
				} else {
					if (!bookingManager.isActiveBookingQueued()) {
						// The action listener is detached before phase 20 is requested, so this
						// screen gets no more action callbacks from the manager.
						bookingManager.removeActionListener(bookingListener);
						bookingManager.requestPhaseChange(booking, 20, null);
					} else {
						ToastTools.showError(R.string.generic_error_you_need_to_complete_booking_first);
					}
				}
				break;
			}

			case R.id.button_deallocate: {
				Intent deallocateIntent = new Intent();
				// The request code goes both into the extra and to startActivityForResult;
				// onActivityResult handles 4 and 3 in one case.
				deallocateIntent.putExtra("request_code", 4);
				deallocateIntent.setComponent(new ComponentName(getPackageName(),
						 						BookingDeallocateReasonActivity.class.getName()));
				
				startActivityForResult(deallocateIntent, 4);
				overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
				break;
			}
	
			case R.id.button_cancel: {
				Intent cancelIntent = new Intent();
				cancelIntent.putExtra("request_code", 3);
				cancelIntent.setComponent(new ComponentName(getPackageName(),
						 					BookingActiveCancelReasonActivity.class.getName()));			
				
				startActivityForResult(cancelIntent, 3);
				overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
				break;
			}
			
			case R.id.via_points_main_container: {
				toggleViaPoints();
				break;
			}
		}
	}
	
	//BOOKING UI METHODS
	
	/**
	 * Updates booking details view
	 */
	protected void updateViews() {
		// Worked cases: phase 15 with driver status 1 and no queued booking shows on-the-way and
		// deallocate; phase 15 otherwise, or phase 20, shows deallocate only; phase 30 shows
		// cancel; any other phase hides the whole action bar and shows the price.
		int bookingPhase = booking.getBookingPhase();
		
		int action_ontheway_is_visible = View.GONE;
		int action_deallocation_is_visible = View.GONE;
		int action_cancel_is_visible = View.GONE;
		
		if (bookingPhase == 15 && 
			!bookingManager.isActiveBookingQueued() && 
			DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverStatus() == 1) {
			action_ontheway_is_visible = View.VISIBLE;
		} 
		
		if (bookingPhase == 15 || bookingPhase == 20) {
			action_deallocation_is_visible = View.VISIBLE;
		} else if (bookingPhase == 30) {
			action_cancel_is_visible = View.VISIBLE;
		}
		
		boolean displayPrice = false;
		if (action_deallocation_is_visible == View.GONE && action_ontheway_is_visible == View.GONE && action_cancel_is_visible == View.GONE) {
			setViewVisibility(R.id.booking_action_container, View.GONE);
			
			//Displaying price
			setViewVisibility(R.id.price, View.VISIBLE);
			showMessage(R.id.price, booking.formatPrice(Locale.getDefault()));
			
			// Keeps the price visible in the check further down, even when the office hides fares
			// from the driver.
			displayPrice = true;			
		} else {
			setViewVisibility(R.id.button_deallocate, action_deallocation_is_visible);
			setViewVisibility(R.id.button_cancel, action_cancel_is_visible);
			setViewVisibility(R.id.button_on_the_way, action_ontheway_is_visible);
		}
		
		// Phases 110 and 55 share one indicator view with different text; every other phase hides
		// it.
		if (bookingPhase == 110) {
			// we reuse payment_failed_indication container for payment failed or payment processing delayed
			setViewVisibility(R.id.payment_failed_indication, View.VISIBLE);
			showMessageResource(R.id.payment_failed_indication, R.string.booking_payment_failed);
		} else if (bookingPhase == 55) {
			// we reuse payment_failed_indication container for payment failed or payment processing delayed
			setViewVisibility(R.id.payment_failed_indication, View.VISIBLE);
			showMessageResource(R.id.payment_failed_indication, R.string.booking_payment_payment_processing_delayed);
		} else {
			// we reuse payment_failed_indication container for payment failed or payment processing delayed
			setViewVisibility(R.id.payment_failed_indication, View.GONE);
		}		
		
		//Updating pickup
		showMessage(R.id.pickup_address, booking.getPickupLocation().getAddress());
		
		//Display drop off or hide it
		if (booking.getDropoffLocation() != null) {
			// Distance is shown only with a drop-off; without one, both the address and the
			// distance views are hidden.
			showMessage(R.id.dropoff_address, booking.getDropoffLocation().getAddress());
			setViewVisibility(R.id.dropoff_address, View.VISIBLE);
			
			//Displays distance
			showMessage(R.id.distance, LocationUtils.formatDistance(booking));
		} else {
			showMessage(R.id.dropoff_address, getString(R.string.booking_details_no_dropoff_location));
			setViewVisibility(R.id.dropoff_address, View.GONE);
			setViewVisibility(R.id.distance, View.GONE);
		}
		
		//Displaying pickup date/time
		showMessage(R.id.pickup_date, FormatUtils.formatDate(booking.getPickupDate(), "EEEE, MMMM dd"));
		showMessage(R.id.pickup_time, FormatUtils.formatDate(booking.getPickupDate(), "HH:mm"));
		
		// Accesibilities
		BookingAccesibilitiesData accesibilities = booking.getAccessibilities();
		// Each of the four icons takes an active or inactive drawable from its flag; with no
		// accessibilities the whole container is hidden.
		if (accesibilities.hasAccessibilities()) {
			ImageView imageViewBaby = (ImageView) findViewById(R.id.accessibility_baby);
			imageViewBaby.setImageResource(accesibilities.isBaby() ? R.drawable.accessibility_baby_active : R.drawable.accessibility_baby_inactive);

			ImageView imageViewBabyChair = (ImageView) findViewById(R.id.accessibility_baby_chair);
			imageViewBabyChair.setImageResource(accesibilities.isBabyChair() ? R.drawable.accessibility_baby_chair_active : R.drawable.accessibility_baby_chair_inactive);

			ImageView imageViewWheelchair = (ImageView) findViewById(R.id.accessibility_wheel_chair);
			imageViewWheelchair.setImageResource(accesibilities.isWheelChair() ? R.drawable.accessibility_wheel_chair_active : R.drawable.accessibility_wheel_chair_inactive);

			ImageView imageViewGuideDog = (ImageView) findViewById(R.id.accessibility_guide_dog);
			imageViewGuideDog.setImageResource(accesibilities.isGuideDog() ? R.drawable.accessibility_guide_dog_active : R.drawable.accessibility_guide_dog_inactive);
			
			setViewVisibility(R.id.accessibility_container, View.VISIBLE);
		} else {
			setViewVisibility(R.id.accessibility_container, View.GONE);
		}
		
		showMessage(R.id.param_passenger_count, String.valueOf(booking.getPassengerCount()));

		int luggageCount = booking.getLuggageCount();
		
		ImageView imageView = (ImageView) findViewById(R.id.param_luggage_count_icon);
		// Zero luggage shows the inactive icon and colour C; any positive count shows the active
		// icon and colour A.
		imageView.setImageResource(luggageCount > 0 ? R.drawable.booking_param_lugagge_count_active : R.drawable.booking_param_lugagge_count_inactive);
		
		TextView textView = (TextView) findViewById(R.id.param_luggage_count);
		textView.setText(String.valueOf(luggageCount));
		textView.setTextColor(getResources().getColor(luggageCount > 0 ? R.color.A : R.color.C));
		
		showMessage(R.id.fullname, booking.getCustomerName());
		showMessage(R.id.booking_key, getString(R.string.active_booking_details_view_id) + booking.getBookingKey());
		
		if (booking.getFlightNumber() != null) {
			showMessage(R.id.flight_number, booking.getFlightNumber());
			setViewVisibility(R.id.flight_number_container, View.VISIBLE);
		} else {
			setViewVisibility(R.id.flight_number_container, View.GONE);
		}
		
		ArrayList<ExtraData> extras = booking.getExtras();
		
		// The section appears when there are extras or when extras may be edited, so an editable
		// booking with no extras shows an empty list.
		if ((extras != null && extras.size() > 0) || (officeSettings.isExtrasEditAllowed() && booking.canEditExtras())) {
			String names = "", values = "";
			for (int i = 0; extras != null && i < extras.size(); i++) {
				ExtraData extra = extras.get(i);
				
				String extraName = extra.getName();
				if (TextUtils.isEmpty(extraName)) {
					extraName = "---";
				}
				// Names and prices form two parallel columns, one line per extra, joined by
				// newlines with none after the last; an extra named "Toll" followed by an unnamed
				// one gives names "Toll:\n---:".
				names += String.format("%s:", extraName);
				values += FormatUtils.formatPrice(Locale.getDefault(), extra.getPrice(), booking.getCurrencyCode());
				
				if (i < extras.size() - 1) {
					names += "\n";
					values += "\n";
				}
			}
			
			showMessage(R.id.extras_name_list, names);
			showMessage(R.id.extras_value_list, values);
			setViewVisibility(R.id.booking_extras_container, View.VISIBLE);
		} else {
			setViewVisibility(R.id.booking_extras_container, View.GONE);
		}
		
		if (officeSettings.isExtrasEditAllowed() && booking.canEditExtras()) {
			setIndicator(R.id.booking_button_extras, true);
		} else {
			setIndicator(R.id.booking_button_extras, false);
		}
		
		if (booking.getExtraInfo() != null) {
			showMessage(R.id.extra_info, booking.getExtraInfo());
			setViewVisibility(R.id.extra_info_container, View.VISIBLE);
		} else {
			setViewVisibility(R.id.extra_info_container, View.GONE);
		}
		
		switch (booking.getPaymentMethod()) {
			case CARD: {
				showMessage(R.id.payment_method, getString(R.string.payment_method_card));
				break;
			}
			case CASH: {
				showMessage(R.id.payment_method, getString(R.string.payment_method_cash));
				break;
			}
			case ACCOUNT: {
				showMessage(R.id.payment_method, getString(R.string.payment_method_account));
				break;
			}
			case PAYPAL: {
				showMessage(R.id.payment_method, "Paypal");
				break;
			}
			default: {
				showMessage(R.id.payment_method, getString(R.string.payment_method_other));
				break;
			}
		}
		
		// Settings are reloaded on every update, and only a successful load refreshes
		// hideOfferFareForDriver.
		if (loadOfficeSettings()) {
			if (officeSettings != null) {
				hideOfferFareForDriver = officeSettings.isFareHiddenFromDriver();
				AppLog.info("[BOOKING DETAILS ACTIVITY] retrieved mHideBookingOfferFareForDriver = " + hideOfferFareForDriver);
			} else {
				AppLog.warn("[BOOKING DETAILS ACTIVITY] Not having access to office settings");
			}
		} else {
			AppLog.warn("[BOOKING DETAILS ACTIVITY] Not having access to office settings");
		}
		
		// && binds tighter than ||, so this reads displayPrice || (hasPrice && !hide): a booking
		// with no actions always shows its price, and otherwise a price shows only if the booking
		// has one and the office does not hide fares.
		if (displayPrice || booking.hasPrice() && !hideOfferFareForDriver) {
			setViewVisibility(R.id.price, View.VISIBLE);
			showMessage(R.id.price, booking.formatPrice(Locale.getDefault()));
		} else {
			setViewVisibility(R.id.price, View.GONE);
		}
		
		//handling dynamic via points
		ArrayList<LocationData> wayPoints = booking.getWayPoints();
		if (wayPoints.size() > 0) {
			LayoutInflater inflater = LayoutInflater.from(this);
			
			ViewGroup parent = (ViewGroup) findViewById(R.id.via_points_container);
			// Old entries are removed first so repeated updates do not duplicate via points.
			parent.removeAllViews();
			
			for (int i = 0; i < wayPoints.size(); i++) {
				ViewGroup viaPointContainer = (ViewGroup) inflater.inflate(R.layout.booking_details_via_point_entry, null);
				
				TextView viaPointView = (TextView) viaPointContainer.findViewById(R.id.via_point);
				
				String viaPointAddress = wayPoints.get(i).getAddress();
				if (TextUtils.isEmpty(viaPointAddress)) {
					viaPointAddress = "---";
				}
				
				// Entries are numbered from 1 in list order, such as "1. " followed by the
				// address, with "---" for an empty address.
				viaPointView.setText(String.format("%d. %s", i + 1, viaPointAddress));
				
				parent.addView(viaPointContainer);
			}
			
			applyContentLayout();
			// Every rebuild leaves the list collapsed.
			collapseViaPoints();
			
			setViewVisibility(R.id.via_points_main_container, View.VISIBLE);
		} else {
			setViewVisibility(R.id.via_points_main_container, View.GONE);
		}
	}
	
	/**
	 * Collapses the via points list.
	 */
	protected void collapseViaPoints() {
		// Setting true before toggling makes the result collapsed whatever the previous state was.
		viaPointsExpanded = true;
		toggleViaPoints();
	}
	
	/**
	 * Hides/Shows via points list, it contains the whole logic for the via points.
	 */
	protected void toggleViaPoints() {
		viaPointsExpanded = !viaPointsExpanded;

		int messageRes = viaPointsExpanded ? 
			R.string.active_booking_details_view_way_points_expanded : 
			R.string.active_booking_details_view_way_points_collapsed;

		// The label puts the current via-point count into the expanded or collapsed string.
		showMessage(R.id.via_points_label,	
			String.format(getString(messageRes), booking.getWayPoints().size())
		);
		
		setIndicator(R.id.via_points_container, viaPointsExpanded);
	}
	
	/**
	 * Called when an activity exits, giving back the requestCode it started it triggering the result.
	 * @param requestCode the request code the activity was started with.
	 * @param resultCode the result code, RESULT_OK or RESULT_CANCELED.
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {				
		switch (requestCode) {
			// Cancel (3) and deallocate (4) are handled the same way; the phase sent depends only
			// on the returned reason id.
			case 4:
			case 3: {
				if (resultCode == RESULT_OK) {
					// -1 is the default when no reason id came back, and it falls through to the
					// warning below.
					int selectedReasonId = data.getIntExtra("reason_id", -1);
					String selectedReasonMessage = data.getStringExtra("reason_message");

					// Ids of 1000 and up request phase 75 with the id minus 1000, so 1002 sends
					// reason 2; ids from 0 to 999 request phase 70 with the id unchanged.
					if (selectedReasonId >= 1000) {
						// sending phase change to server
						lockUiDefault();
						BookingManager.getInstance(WebnetApplication.getInstance()).requestPhaseChange(booking, 75, selectedReasonId - 1000);
					} else if (selectedReasonId >= 0) {
						// sending phase change to server
						lockUiDefault();
						BookingManager.getInstance(WebnetApplication.getInstance()).requestPhaseChange(booking, 70, selectedReasonId);
					} else {
						AppLog.warn("[BOOKING DETAILS ACTIVITY] invalid reason id: " + selectedReasonId);
					}
				}
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}
}
