/*
 * Shows the passenger-on-board screen: the drop-off address, and the drop, complete and extras
 * buttons. The booking and office settings come from the fragment arguments. onResume switches to
 * the manager's active booking, registers the phase and action listeners and the EventBus, and
 * onPause undoes all three. Complete either opens the trip details dialog, when any trip details
 * step is enabled, or posts the booking straight away and locks the UI. In the second case
 * updatePending is saved across recreation so that the lock is applied again on resume. Office
 * updates arriving over EventBus replace the settings and refresh the views.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.ExtrasActivity;
import com.dorsavia.android.driver.TripDetailsDialogActivity;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.event.RequestModeEvent;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.LocationData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.state.BookingListener;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.BookingUpdateListener;

import logging.AppLog;

import de.greenrobot.event.EventBus;

/**
 * Active booking fragment shown while the passenger is on board.
 * @see BaseFragment
 */
public final class BookingActivePassengerOnBoardFragment extends BaseFragment implements View.OnClickListener {


	/** An awaiting customer aka booking */
	BookingData booking;

	/**
	 * Set once the booking has been posted without the trip details dialog; it is saved in
	 * onSaveInstanceState and makes onResume lock the UI again.
	 */
	boolean updatePending = false;

	private TextView dropoffAddressView;

	private OfficeSettingsData officeSettings;

	private Button dropButton;

	/**
	 * The keys "booking" and "office_settings" must match the ones that onCreate reads.
	 */
	public static BookingActivePassengerOnBoardFragment newInstance(BookingData booking, OfficeSettingsData officeSettings) {
		BookingActivePassengerOnBoardFragment f = new BookingActivePassengerOnBoardFragment();

		Bundle args = new Bundle();
		args.putParcelable("booking", booking);
		args.putParcelable("office_settings", officeSettings);

		f.setArguments(args);

		return f;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.booking_active_passenger_on_board_fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			// Only a recreated fragment restores the flag; a new one keeps false.
			updatePending = savedInstanceState.getBoolean("booking_update_pending_before_payment_summary", false);
		}

		AppLog.debug("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] onCreate called");

		// NOTE! This is the initial booking data.
		booking = getArguments().getParcelable("booking");

		// Retrieving the office settings
		officeSettings = getArguments().getParcelable("office_settings");
	}

	@Override
	protected void setupViews(View view) {

		dropButton = (Button) view.findViewById(R.id.button_drop);
		dropoffAddressView = (TextView) view.findViewById(R.id.dropoff_address);
		// refreshViews dereferences dropButton, dropoffAddressView and extrasButton without null
		// checks.
		extrasButton = (Button) view.findViewById(R.id.button_extras);

		// Register the click listeners
		for (int id : BUTTON_IDS) {
			view.findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.debug("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] onResume called");

		// Listener registration here is paired with removal in onPause, so the listeners receive
		// callbacks only while the fragment is resumed.
		BookingManager bookingManager = BookingManager.getInstance(app);
		if(bookingManager != null) {
			bookingManager.addPhaseListener(bookingListener, 1);
			bookingManager.addActionListener(bookingUpdateListener);

			// Update the booking instance
			BookingData activeBooking = bookingManager.getActiveBooking();
			if(activeBooking != null) {
				booking = activeBooking;
			}

			refreshViews();
		} else {
			AppLog.error("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] Should always have access to booking manager!");
		}

		// Registers on every resume and unregisters on every pause; EventBus calls
		// onEventMainThread on the main thread.
		EventBus.getDefault().register(this);

		// Applies the lock again if an update was still pending when the state was saved.
		if(updatePending) {
			lockUiDefault();
		}
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		BookingManager bookingManager = BookingManager.getInstance(app);
		if(bookingManager != null) {
			bookingManager.removeActionListener(bookingUpdateListener);
			bookingManager.removePhaseListener(bookingListener);
		}

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		AppLog.debug("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] onSaveInstanceState");
		outState.putBoolean("booking_update_pending_before_payment_summary", updatePending);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both listeners were already removed in onPause; clearing the fields here drops the
		// fragment's reference to them.
		bookingListener = null;
		bookingUpdateListener = null;
	}

	public void onEventMainThread(OfficeUpdatedEvent event) {
		AppLog.debug("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] Received new office settings.");

		// Events that carry no updated office are ignored, and the current settings stay in place.
		if(event.hasUpdatedOffice()){
			/*
			 * Refresh officeSettings
			 */
			// Retrieving the office settings
			officeSettings = event.getUpdatedOffice().getSettings();
			refreshViews();
		}
	}

	@Override
	public void onClick(View v) {
		boolean allowToEditExtras=false;
		switch (v.getId()) {

			case  R.id.button_complete:
				AppLog.debug("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] complete button pressed");

				// Any one of the four trip details flags selects the dialog path; null settings
				// always take the direct post path.
				if ((officeSettings != null)&&(officeSettings.isTripDetailsStepEnabled() || officeSettings.isTripDetailsEntryEnabled() || officeSettings.isTripDetailsCheckEnabled() || officeSettings.isTripDetailsConfirmEnabled()) ){
					AppLog.debug("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] Calling TripDetails dialog Activity");
					RequestModeEvent event = new RequestModeEvent(2);
					EventBus.getDefault().post(event);
					Intent intent = new Intent(app, TripDetailsDialogActivity.class);
					intent.putExtra("booking", booking);
					getActivity().startActivity(intent);	

				} else {
					// The flag is set before the UI is locked, so a save that happens right after
					// still records the pending update.
					updatePending = true;
					lockUi(0);
					if(officeSettings == null)
					{
						AppLog.error("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] Not having access to office settings");
					} else {
						// With null settings, allowToEditExtras stays false and the booking is
						// posted without extras editing.
						allowToEditExtras=officeSettings.isExtrasEditAllowed();
					}
					AppLog.debug("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] Is driver allowed to edit extras ? (boolean): "+ Boolean.toString(allowToEditExtras));
					BookingManager bookingManager = BookingManager.getInstance(WebnetApplication.getInstance());
					bookingManager.postUpdatedBooking(booking, allowToEditExtras);
				}			
				break;
			case R.id.button_drop:
				AppLog.debug("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] Drop button called ");
				BookingManager bookingManager = BookingManager.getInstance(WebnetApplication.getInstance());
				// The button hides itself at once. refreshViews shows it again only while the
				// booking is in phase 40.
				bookingManager.requestPhaseChange(booking, 45, null);
				v.setVisibility(View.GONE);
				break;
			case R.id.button_extras:
				AppLog.debug("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] Extras button called ");
				// All three conditions must hold; otherwise the tap does nothing.
				if((officeSettings!=null) && (officeSettings.isExtrasEditAllowed()) && booking.canEditExtras()){
					AppLog.debug("[BOOKING ACTIVE PASSENGER ONBOARD FRAGMENT] the driver is allowed to edit extras ");
					Intent intent = new Intent(app, ExtrasActivity.class);
					intent.putExtra("booking", booking);
					startActivity(intent);
				}
				break;
		}
	}

	final void refreshViews(){
		if(booking != null) {
			final LocationData dropoff = booking.getDropoffLocation();
			// A drop-off with an empty address leaves the previous text in place, while a null
			// drop-off shows the fallback string.
			if(dropoff != null) {
				final String address = dropoff.getAddress();
				if(!TextUtils.isEmpty(address)) {
					dropoffAddressView.setText(address);
				}
			} else {
				dropoffAddressView.setText(getString(R.string.booking_details_no_dropoff_location));
			}
			// The drop button is visible only in phase 40, so after a phase 45 request it stays
			// hidden once the booking moves on.
			if(booking.getBookingPhase() != 40) {
				dropButton.setVisibility(View.GONE);
			}else{
				dropButton.setVisibility(View.VISIBLE);
			}
		}
		// With null settings, the extras button keeps whatever visibility it already had.
		if(officeSettings!=null){
			if(officeSettings.isExtrasEditAllowed()){
				extrasButton.setVisibility(View.VISIBLE);
			} else {
				extrasButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Created with the fragment and given this fragment; onResume adds and onPause removes them.
	 */
	private BookingListener bookingListener = new OnBoardBookingListener(this);

	private BookingUpdateListener bookingUpdateListener = new OnBoardBookingUpdateListener(this);

	private Button extrasButton;


	private static final int[] BUTTON_IDS = {
		R.id.button_complete,R.id.button_drop,R.id.button_extras
	};

}
