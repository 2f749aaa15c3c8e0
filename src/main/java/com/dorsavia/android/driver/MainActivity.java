/*
 * Hosts the driver's main screen: a map, a booking-management panel, sliding side menus and a
 * status menu whose buttons request driver statuses 1 to 4. It also runs periodic GPS reporting.
 * startGpsAlarm schedules a repeating wake-up broadcast to GpsTrackerAlarmReceiver, using an
 * interval read from the "com.dorsavia.gpstracker.prefs" preferences. The two background event
 * handlers rewrite that interval from booking and driver status; each time they stop the alarm,
 * commit the new value and start the alarm again. Manager listeners are attached in onResume and
 * detached in onDestroy, and a status change still in flight survives recreation through the saved
 * instance state.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.fabe.android.driver.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dorsavia.android.driver.filter.BookingFilters;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.event.BookingStatusEvent;
import com.dorsavia.android.driver.event.DriverStatusEvent;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.event.RequestModeEvent;
import com.dorsavia.android.driver.fragment.BookingListContainerFragment;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.receiver.GpsTrackerAlarmReceiver;
import com.dorsavia.android.driver.state.BookingListener;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.BookingUpdateListener;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.state.OfficeManager;
import com.dorsavia.android.driver.host.BookingActivityCallbacks;
import com.dorsavia.android.driver.host.BookingPanelListener;
import com.dorsavia.android.driver.listener.DriverStateListener;
import com.dorsavia.android.driver.contract.MapInteractionListener;
import com.dorsavia.android.driver.ui.MapFragment;
import com.dorsavia.android.driver.ui.MenuListener;
import logging.AppLog;
import common.DialogHelper;
import com.cylavik.toast.ActivityLauncher;
import com.cylavik.toast.ToastTools;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class MainActivity extends BaseActivity implements OnClickListener, BookingActivityCallbacks, MenuListener, BookingPanelListener, MapInteractionListener{

	protected BookingManager bookingManager;

	protected DriverStateManager driverManager;

	/**
	 * Static, so it is shared by every instance of this activity. It stays true until
	 * registerNetworkReceiver reads the real network state.
	 */
	protected static Boolean networkConnected = true;

	protected Handler handler = new Handler();

	protected SlidingMenu slidingMenu;

	protected IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

	protected BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

	/**
	 * True while the map follows the driver. Together with driver status 1 it also cuts the GPS
	 * interval to 10 seconds.
	 */
	protected Boolean mapTrackingMode = true;

	protected Runnable trackingRunnable = new TrackingRunnable(this);

	protected String errorMessage = null;
	// The flag stays down by default;
	protected Boolean flag = false;

	protected BookingListener bookingListener = new MainBookingListener(this);

	/**
	 * Set the first time an office-update dialog is created; while it is true, further
	 * OfficeUpdatedEvents raise no new dialog.
	 */
	boolean officeDialogShown = false;

	/**
	 * Raised by requestDriverStatus and written to the saved state under
	 * "driver_status_update_pending", so a recreated activity locks its UI again in onResume.
	 */
	boolean statusUpdatePending = false;

	protected DriverStateListener driverStateListener = new MainDriverStatusListener(this);

	/**
	 * Derived from the last BookingStatusEvent, and forced to false when the booking's office
	 * settings turn auto-update off. When true, the GPS interval is 10 seconds.
	 */
	private boolean bookingActive = false;

	//Build the intent to call the GPS tracker alarm receiver
	private Intent gpsIntent;
	private PendingIntent gpsPendingIntent;
	// Set the alarm
	private AlarmManager alarmManager;

	private OfficeSettingsData officeSettings = null;
	/**
	 * Overwritten by startGpsAlarm before any use, so this initial 60 is never the interval the
	 * alarm runs with.
	 */
	private int intervalSeconds = 60;
	private String bookingPk = "";
	private int bookingState = 0;
	private int driverStatus;

	/**
	 * Set together with pendingOfficePk while office settings are being fetched for a booking that
	 * came back with "office_settings_missing". Both are cleared when the next OfficeUpdatedEvent
	 * arrives.
	 */
	private BookingData pendingBooking = null;
	private String pendingOfficePk = null;
	private BookingUpdateListener bookingUpdateListener = new MainBookingUpdateListener(this);
	boolean bookingFlag = false;

	/**
	 * Each call builds a new broadcast PendingIntent with request code 0 and rereads the interval.
	 * The repeating alarm's first trigger time is the current elapsed time, so it fires at once.
	 * With a stored interval of 10, for example, it then repeats every 10 * 1000 = 10000 ms and
	 * wakes the device when needed.
	 */
	private void startGpsAlarm(){
		
		Context context = this.getBaseContext();
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		gpsIntent = new Intent(context, GpsTrackerAlarmReceiver.class);
		gpsPendingIntent = PendingIntent.getBroadcast(context, 0, gpsIntent,0);
		
		AppLog.info("[ALARM MANAGER] Start Alarm Manager");
		SharedPreferences prefs = getSharedPreferences("com.dorsavia.gpstracker.prefs", Context.MODE_PRIVATE);
		// When the key is absent, the preference lookup falls back to 30 seconds, the same value
		// the else branch sets.
		if(prefs!=null){
			this.intervalSeconds = prefs.getInt("intervalInSeconds", 30);
			AppLog.info("[ALARM MANAGER] Retrieved interval from the shared preference file: " + Integer.toString(this.intervalSeconds));
		}else{
			this.intervalSeconds = 30;
			AppLog.info("[ALARM MANAGER] Could not retrieve interval from shared preference, interval set to " + Integer.toString(this.intervalSeconds));
		}
		AppLog.info("[ALARM MANAGER] interval between wake up :"+Integer.toString(this.intervalSeconds));

		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				SystemClock.elapsedRealtime() , this.intervalSeconds*1000 , gpsPendingIntent);
	}

	/**
	 * Posts a RequestModeEvent with value 1 on the default EventBus, then cancels the alarm. The
	 * cancel works because the PendingIntent it rebuilds has the same context, receiver class and
	 * request code 0 as the one startGpsAlarm registered, so it matches that alarm.
	 */
	private void stopGpsAlarm(){
		AppLog.info("[MAIN ACTIVITY]  Stop Alarm Manager");

		//If a alarmManager is already running, we can try to stop it. 
		RequestModeEvent e = new RequestModeEvent(1); 
		EventBus.getDefault().post(e);

		//Get context and stop GPS Alarm Receiver
		Context context = getBaseContext();
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, GpsTrackerAlarmReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		try{
			alarmManager.cancel(sender);
		}catch(Exception ex){
			AppLog.error("[MAIN ACTIVITY] AlarmManager update was not canceled. ", ex);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On the first launch, a random UUID is stored as "appID" and "firstTimeLoadingApp" is
		// cleared, so later launches skip this block. apply() writes in the background.
		SharedPreferences settings = getSharedPreferences("com.dorsavia.gpstracker.prefs", MODE_PRIVATE);
		if (settings !=null) {
			if (settings.getBoolean("firstTimeLoadingApp", true)) {
				AppLog.info("[SHARED PREFERENCE] First launch of the app");

				//Save and commit that the application have been already load. now it not a first time anymore
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("firstTimeLoadingApp", false);
				
				UUID uuid = UUID.randomUUID();
				editor.putString("appID", uuid.toString());
				
				editor.apply();
			}
		}

		bookingManager = BookingManager.getInstance(WebnetApplication.getInstance());

		driverManager = DriverStateManager.getInstance(WebnetApplication.getInstance());

		// Restores a status change that was still in flight, so onResume can lock the UI again.
		if (savedInstanceState != null) {
			statusUpdatePending = savedInstanceState.getBoolean("driver_status_update_pending", false);
		}

		//Start alarm for GPS location update
		startGpsAlarm();

		// Phones get left and right sliding menus. Tablets are held in landscape with only a left
		// menu, and the booking list goes into its own booking_list_fragment container.
		if (!WebnetApplication.isTablet()) {
			setContentView(R.layout.main_activity);
			slidingMenu  = new SlidingMenu(this);
			slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
			slidingMenu.setFadeDegree(0.35f);
			slidingMenu.setBehindOffset(getResources().getDimensionPixelSize(R.dimen.mainViewDragHandleWidth));
			slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			slidingMenu.setMenu(R.layout.main_activity_slide_menu_left);
			// A failure to attach the right-hand menu is logged rather than allowed to stop
			// onCreate.
			try {
				slidingMenu.setSecondaryMenu(R.layout.main_activity_slide_menu_right);
			} catch (IllegalStateException e) {
				AppLog.error("[MAIN ACTIVITY] ", e);
			}
		} else {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.main_activity_tablet);
			slidingMenu  = new SlidingMenu(this);
			slidingMenu.setMode(SlidingMenu.LEFT);
			slidingMenu.setFadeDegree(0.35f);
			slidingMenu.setBehindOffset(getResources().getDimensionPixelSize(R.dimen.mainViewDragHandleWidth));
			slidingMenu.setBehindWidth(getResources().getDimensionPixelSize(R.dimen.mainViewMenuWidthTablet));
			slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			slidingMenu.setMenu(R.layout.main_activity_slide_menu_left);
			replaceFragment(new BookingListContainerFragment(), false, R.id.booking_list_fragment, "booking_list_fragment");
		}

		int[] clickListeners = new int[] {
				R.id.left_menu_drag_handle,
				R.id.right_menu_drag_handle,
				R.id.left_menu_drag_handle_bar,
				R.id.right_menu_drag_handle_bar,
				R.id.bottom_drag_handle,
				R.id.bottom_drag_handle_bar,
				R.id.button_driver_active,
				R.id.button_driver_end_of_shift,
				R.id.button_driver_flag_down,
				R.id.button_driver_on_a_break,
				R.id.driver_status_menu,
				R.id.active_booking_indicator,
				R.id.button_map_tracking_mode,
				R.id.button_map_show_pickup,
				R.id.button_map_show_dropoff,
				R.id.button_map_show_route,
				R.id.button_map_show_route_to_pickup
		};

		// The view is null-checked because not every listed id is present in both the phone and
		// the tablet layout; missing ids are skipped.
		for (int i : clickListeners) {
			View v = findViewById(i);
			if (v != null)
				v.setOnClickListener(this);
		}
		// Without an active booking, the booking panel starts hidden and the indicator stays gone.
		if (!bookingManager.hasActiveBooking()){
			hideBookingManager();
		}
		// Registering the receiver also reads the current network state, so the error icon is
		// right before any change broadcast arrives.
		registerNetworkReceiver();
		hideStatusMenu();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A driver who is not logged in is sent to AccountsActivity, and this screen closes
		// without attaching any listeners.
		if (!driverManager.isLoggedIn()) {
			ActivityLauncher.startActivity(this, AccountsActivity.class);
			finish();
		} else {
			// Locks again for a status change that was pending when the activity was recreated.
			if (statusUpdatePending) {
				lockUiDefault();
			}
			// These listeners are removed only in onDestroy, not in onPause.
			driverManager.addStateListener(driverStateListener);
			bookingManager.addPhaseListener(bookingListener, 1);
			bookingManager.addActionListener(bookingUpdateListener);
			// The GPS dialog and the license-expired prompt are posted to the handler, so they run
			// after onResume returns.
			if (!DialogHelper.isGpsEnabled(this)) {
				postGpsDisabledDialog();
			}
			if (driverManager.getProfile().isLicenseExpired()) {
				final LicenseListener licenseListener = new LicenseListener(this);
				handler.post(new LicenseExpiredRunnable(this, licenseListener));
			}
			WebnetApplication.getInstance().checkAppVersion(this);
		}		
	}

	@Override
	public void onPause() {
		// The save work runs in PauseSaveTask before the base onPause, and the task is given three
		// null arguments.
		new PauseSaveTask(this).execute(new Void[]{null,null,null});
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		AppLog.debug("[MAIN ACTIVITY] onSaveInstanceState called");
		// Only a true flag is written. On restore, a missing key reads as false.
		if (statusUpdatePending) {
			outState.putBoolean("driver_status_update_pending", true);
		}
	}

	@Override
	public void onDestroy() {
		// Stopping the alarm also posts RequestModeEvent(1), as stopGpsAlarm does on every call.
		this.stopGpsAlarm();

		if (bookingManager != null) {
			bookingManager.removePhaseListener(bookingListener);
			bookingManager.removeActionListener(bookingUpdateListener);
		}
		if (driverManager != null)
			driverManager.removeStateListener(driverStateListener);
		unregisterNetworkReceiver();
		super.onDestroy();
		// The references are nulled after super.onDestroy, once the managers no longer hold the
		// listeners.
		bookingListener = null;
		bookingUpdateListener = null;
		bookingManager = null;
		driverManager = null;
		connectivityReceiver = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;

		switch (requestCode) {
		// Only request code 5 with RESULT_CANCELED and the "office_settings_missing" error is
		// handled here; every other result goes to the base class.
		case 5:
			switch (resultCode) {
			case Activity.RESULT_CANCELED:

				AppLog.debug("[MAIN ACTIVITY]  = = = H I I O  H O I I ! ! = = =");
				if (data != null 
						&& data.hasExtra("error")
						&& "office_settings_missing".equals(data.getStringExtra("error"))) {
					// setting pk is needed

					String bookingPk = data.getStringExtra("booking_id");
					if (!TextUtils.isEmpty(bookingPk))
						pendingBooking = BookingData.loadByPk(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId(), bookingPk);

					// When the "booking_id" extra is empty, pendingBooking keeps whatever value it
					// already had, and that value decides this branch.
					if (pendingBooking == null) {
						AppLog.warn("[MAIN ACTIVITY] booking lost from the db, shall not");
					} else {
						this.pendingOfficePk = pendingBooking.getOfficePk();
						// A booking with no office pk leaves nothing to fetch, so it is dropped.
						// Otherwise the office settings request is sent, and its
						// OfficeUpdatedEvent clears the pending pair.
						if (!TextUtils.isEmpty(this.pendingOfficePk)) {
							DriverProfileData profile = DriverStateManager.getInstance(WebnetApplication.getInstance()).getProfile();
							OfficeManager.getInstance(WebnetApplication.getInstance()).requestOfficeSettings(profile, pendingOfficePk, true);
						} else {
							this.pendingBooking = null;
						}
					}
					handled = true;
				}
				break;
			}
			break;
		}
		if (!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Triggered by background thread.
	public void onEventBackgroundThread(BookingStatusEvent event) {
		this.bookingPk = event.getBookingPk();
		this.bookingState = event.getState();
		this.bookingActive = BookingFilters.isActive(this.bookingState);
		// The booking's office settings say whether its tracking is sped up.
		BookingData booking = BookingData.loadByPk(driverManager.getDriverId(), this.bookingPk);
		// A booking that cannot be loaded, or whose office is unknown, leaves officeSettings null,
		// and a null value never disables the speed-up.
		OfficeData office = booking == null ? null : OfficeManager.getInstance(WebnetApplication.getInstance()).getOffice(booking.getOfficePk());
		this.officeSettings = office == null ? null : office.getSettings();
		if(this.officeSettings != null && !this.officeSettings.isAutoUpdateEnabled()){
			//if auto Update is not set in Office Settings 
			this.bookingActive = false;
		}

		//Stop the AlarmManager to change interval
		this.stopGpsAlarm();

		SharedPreferences prefs = getSharedPreferences("com.dorsavia.gpstracker.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// An active booking stores 10 seconds. Otherwise the driver-status handler is called with
		// the profile's status, and it stops, writes, commits and restarts the alarm itself. In
		// that case this editor has no edits left to commit, and startGpsAlarm runs a second time.
		if(this.bookingActive == true){
			editor.putInt("intervalInSeconds", 10);
		} else {
			// Without an active booking the driver status sets the interval again.
			this.onEventBackgroundThread(new DriverStatusEvent(driverManager.getProfile().getStatus()));
		}
		editor.commit();

		this.startGpsAlarm();

		AppLog.info("[MAIN ACTIVITY] Booking PK =>" +  this.bookingPk);
		AppLog.info("[MAIN ACTIVITY] Booking Phase =>" +  Integer.toString(this.bookingState));
		AppLog.info((this.bookingActive? "[MAIN ACTIVITY] Booking Active" : "[MAIN ACTIVITY] Booking not active"));
	}
	
	// Triggered by background thread.
	public void onEventBackgroundThread(DriverStatusEvent event) {
		this.driverStatus = event.getState();

		int intervalInSeconds = 60;

		// Status 0 gives 600 seconds, status 1 gives 20, and every other status keeps 60.
		switch( this.driverStatus )
		{
		case 0:
			intervalInSeconds = 60*10;  //10 minutes
			break;
		case 1:
			intervalInSeconds = 20;
			break;
		default:
			break;
		}

		//Stop the AlarmManager to change interval.
		this.stopGpsAlarm();

		//Change value of the interval show in Settings
		SharedPreferences prefs = getSharedPreferences("com.dorsavia.gpstracker.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("driverStatus", this.driverStatus);
		editor.putInt("intervalInSeconds", intervalInSeconds);
		// The later puts replace the status-based interval. For example, status 1 gives 20, but
		// with map tracking on the stored value becomes 10. The log below still prints the
		// status-based value.
		if(this.officeSettings != null && !this.officeSettings.isAutoUpdateEnabled()){
			//if auto Update is not set in Office Settings, we assume that booking is not active
			this.bookingActive = false;
		}		
		if(this.bookingActive == true){
			//if the booking is activated, the interval is 10 seconds
			editor.putInt("intervalInSeconds", 10); 
		}
		if(this.mapTrackingMode == true && this.driverStatus == 1){
			editor.putInt("intervalInSeconds", 10);
		}
		editor.commit();

		AppLog.info("[MAIN ACTIVITY] Driver State =>"+Integer.toString(this.driverStatus)+"  interval set in second : "+ Integer.toString(intervalInSeconds));

		this.startGpsAlarm();
	}

	//Triggered by UI thread
	public void onEventMainThread(OfficeUpdatedEvent event) {
		AppLog.debug("[MAIN ACTIVITY] Received new/updated office settings.");
		if (!TextUtils.isEmpty(this.pendingOfficePk) && this.pendingBooking != null) {
			pendingBooking = null;
			pendingOfficePk = null;
		} else if (event.hasUpdatedOffice()) {
			if (!officeDialogShown) {
				officeDialogShown = true;
				OfficeUpdateListener listener = new OfficeUpdateListener(this);
				String officeTitle = event.getUpdatedOffice().getName();
				if (TextUtils.isEmpty(officeTitle))
					officeTitle = "???";
				createDialog(0, 
						getString(R.string.generic_dialog_attention_title), 
						String.format(getString(R.string.office_updated_fmt), officeTitle), 
						getString(R.string.dialog_button_ok), 
						listener);
			}
		}
	}

	protected void registerNetworkReceiver() {
		registerReceiver(connectivityReceiver, connectivityFilter);
		NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network counts as disconnected. The field is static, so every instance sees
		// the new value.
		networkConnected = ni != null ? ni.isConnected() : false;
		updateNetworkErrorIcon();
	}

	protected void unregisterNetworkReceiver() {
		this.unregisterReceiver(this.connectivityReceiver);
	}

	protected void updateNetworkErrorIcon() {
		View errorIcon = findViewById(R.id.icon_network_error);
		// Connected hides the icon and stops its animation; disconnected shows it with the blink
		// animation.
		if (networkConnected) {
			errorIcon.setVisibility(View.GONE);
			errorIcon.clearAnimation();
		} else {
			errorIcon.setVisibility(View.VISIBLE);
			errorIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
		}
	}

	/**
	 * Does nothing when the map fragment is absent. The booking shown on the map wins over the
	 * manager's active booking. Pickup buttons need any booking, and the dropoff and route buttons
	 * also need a dropoff location.
	 */
	protected void updateMapControls() {
		MapFragment fragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
		if (fragment != null) {

			BookingData activeBooking = fragment.getBooking();
			if (activeBooking == null)
				activeBooking = bookingManager.getActiveBooking();

			if (activeBooking != null) {
				setViewVisibility(R.id.button_map_show_pickup, View.VISIBLE);
				setViewVisibility(R.id.button_map_show_route_to_pickup, View.VISIBLE);
				if (activeBooking.getDropoffLocation() != null) {
					setViewVisibility(R.id.button_map_show_dropoff, View.VISIBLE);
					setViewVisibility(R.id.button_map_show_route, View.VISIBLE);
				} else {
					setViewVisibility(R.id.button_map_show_dropoff, View.GONE);
					setViewVisibility(R.id.button_map_show_route, View.GONE);
				}
			} else {
				setViewVisibility(R.id.button_map_show_pickup, View.GONE);
				setViewVisibility(R.id.button_map_show_dropoff, View.GONE);
				setViewVisibility(R.id.button_map_show_route, View.GONE);
				setViewVisibility(R.id.button_map_show_route_to_pickup, View.GONE);
			}

			ImageButton mapTrackingModeButton = (ImageButton)findViewById(R.id.button_map_tracking_mode);
			mapTrackingModeButton.setImageResource(mapTrackingMode ? R.drawable.ic_location_track_on : R.drawable.ic_location_track_off);
		}
	}

	protected void toggleMapTracking() {
		if (mapTrackingMode) {
			disableMapTracking();
		} else {
			enableMapTracking();
		}
	}

	/**
	 * The flag is cleared even when the map fragment is missing, while enableMapTracking sets it
	 * only when the fragment exists. Each method acts only on a real change of state.
	 */
	protected void disableMapTracking() {
		if (mapTrackingMode) {
			mapTrackingMode = false;
			MapFragment fragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
			if (fragment != null) {
				fragment.disableFollow();
				updateMapControls();
			}
		}
	}

	protected void enableMapTracking() {
		if (!mapTrackingMode) {
			MapFragment fragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
			if (fragment != null) {
				mapTrackingMode = true;
				fragment.enableFollow();
				updateMapControls();
			}
		}
	}

	/**
	 * Any manual map gesture stops following. Removing the callback first means repeated gestures
	 * restart the 30-second wait, so only one trackingRunnable is ever queued from here.
	 */
	@Override
	public void onMapInteraction() {
		mapTrackingMode = false;
		updateMapControls();
		// wait 30s
		handler.removeCallbacks(trackingRunnable);
		handler.postDelayed(trackingRunnable, 30*1000);
	}

	// Click listener
	@Override
	public void onClick(View v) {
		switch(v.getId()) {

		case R.id.left_menu_drag_handle:
			slidingMenu.showMenu();
			break;
		case R.id.left_menu_drag_handle_bar:
			slidingMenu.showMenu();
			break;
		case R.id.active_booking_indicator:
			showBookingManager();
			break;
		case R.id.right_menu_drag_handle:
			slidingMenu.showSecondaryMenu();             
			break;	    
		case R.id.right_menu_drag_handle_bar:
			slidingMenu.showSecondaryMenu();             
			break;
		case R.id.bottom_drag_handle:
			toggleBottomPanel();
			break;
		case R.id.bottom_drag_handle_bar:
			toggleBottomPanel();
			break;
		case R.id.button_map_tracking_mode:
			toggleMapTracking();
			break;

		// Each map button needs an active booking and otherwise shows an error toast. It hides the
		// panel and stops following before moving the camera, so tracking does not pull the view
		// straight back.
		case R.id.button_map_show_route_to_pickup:
			if (bookingManager.hasActiveBooking()) {
				hideBookingManager();
				disableMapTracking();
				MapFragment fragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
				fragment.showRouteToPickup();
			} else {
				ToastTools.showError("No active booking running");
			}
			break;
		case R.id.button_map_show_pickup:
			if (bookingManager.hasActiveBooking()) {
				// show pickup address				
				this.hideBookingManager();
				disableMapTracking();
				MapFragment fragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
				fragment.showPickupRoute(false);
			} else {
				ToastTools.showError("No active booking running");
			}
			break;
		case R.id.button_map_show_route:
			if (bookingManager.hasActiveBooking()) {
				// show route
				this.hideBookingManager();
				disableMapTracking();
				MapFragment fragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
				fragment.zoomToAllMarkers(false);
			} else {
				ToastTools.showError("No active booking running");
			}
			break;
		case R.id.button_map_show_dropoff:
			// When the active booking has no dropoff location, the button does nothing and shows
			// no toast.
			if (bookingManager.hasActiveBooking()) {			
				// show dropoff address
				if (bookingManager.getActiveBooking().getDropoffLocation() != null) {
					this.hideBookingManager();
					disableMapTracking();
					MapFragment fragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
					fragment.showDropoffRoute(false);
				}
			} else {
				ToastTools.showError("No active booking running");
			}		
			break;

		case R.id.driver_status_menu:
			this.hideStatusMenu();
			break;

		// The four status buttons request statuses 1 to 4. The same numbers decide which button
		// updateDriverStatusButtons disables and how the GPS interval is chosen.
		case R.id.button_driver_active:
			requestDriverStatus(1);
			break;

		case R.id.button_driver_on_a_break:
			requestDriverStatus(2);
			break;
			// End of Shift
		case R.id.button_driver_end_of_shift:
			requestDriverStatus(3);
			break;
			// Flag Down
		case R.id.button_driver_flag_down:
			requestDriverStatus(4);
			break;
		}
	}

	@Override
	public void showContentPane() {
		slidingMenu.showContent();
	}

	/**
	 * Must run on the UI thread. A request made during an active booking is ignored. Otherwise the
	 * UI is locked and the pending flag is raised before the manager is asked, so a recreation in
	 * between still restores the lock.
	 */
	protected void requestDriverStatus(int state) {
		// NOTE: call this method from the UI thread!
		hideStatusMenu();
		if (!bookingManager.hasActiveBooking()) {
			lockUiDefault();
			statusUpdatePending = true;
			driverManager.changeRequestMode(state, bookingManager.hasActiveBooking());
		}
	}

	@Override
	public void onBackPressed() {
		boolean processed = false;
		// Back closes the status menu first. It closes the left menu only when the fragment back
		// stack is empty, and the right menu always; otherwise it falls through to the default
		// behaviour.
		if (findViewById(R.id.driver_status_menu).getVisibility() == View.VISIBLE) {
			this.hideStatusMenu();
			processed = true;
		} else { 
			if (slidingMenu.isMenuShowing()) {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					slidingMenu.showContent();
					processed = true;
				}
			} else if (slidingMenu.isSecondaryMenuShowing()) {
				slidingMenu.showContent();
				processed = true;
			}
		}
		if (!processed) {
			super.onBackPressed();
		}
	}

	public void toggleBottomPanel() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.booking_managing_fragment);
		// Assumes the booking_managing_fragment exists, because getView is called on the lookup
		// result without a null check.
		View fragmentView = fragment.getView();
		if (fragmentView == null) {
			AppLog.warn("[MAIN ACTIVITY] wasn't able to find fragment view booking_managing_fragment");
		} else {
			if(fragmentView.getVisibility() == View.VISIBLE)
				this.hideBookingManager();
			else
				this.showBookingManager();  
		}
	}

	@Override
	public void hideBookingManager() {
		// The indicator reappears only while a booking is active, so the driver can open the
		// hidden panel again from it.
		this.setViewVisibility(R.id.active_booking_indicator, bookingManager.hasActiveBooking() ? View.VISIBLE : View.GONE);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.booking_managing_fragment);
		View fragmentView = fragment.getView();
		if (fragmentView == null) {
			AppLog.warn("[MAIN ACTIVITY] wasn't able to find fragment view booking_managing_fragment");
		} else {
			fragmentView.setVisibility(View.GONE);
		}
	}

	@Override
	public void showBookingManager() {
		this.setViewVisibility(R.id.active_booking_indicator, View.GONE);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.booking_managing_fragment);
		View fragmentView = fragment.getView();
		if (fragmentView == null) {
			AppLog.warn("[MAIN ACTIVITY] wasn't able to find fragment view booking_managing_fragment");
		} else {
			fragmentView.setVisibility(View.VISIBLE);
			// Opening the panel also closes any open side menu.
			slidingMenu.showContent();
		}
	}

	/**
	 * The button is made unclickable when current is true, so the driver's present status cannot
	 * be chosen again.
	 */
	protected void setButtonClickable(int buttonId, Boolean current) {
		View button = findViewById(buttonId);
		button.setClickable(!current);
	}

	@Override
	public void updateDriverStatusButtons() {
		// For example, with status 2 the on-a-break button is disabled and the other three stay
		// clickable. During an active booking, an error dialog is shown instead of the menu.
		if (!bookingManager.hasActiveBooking()) {
			int status = driverManager.getDriverStatus();

			setButtonClickable(R.id.button_driver_active, status == 1);
			setButtonClickable(R.id.button_driver_end_of_shift, status == 3);
			setButtonClickable(R.id.button_driver_flag_down, status == 4);
			setButtonClickable(R.id.button_driver_on_a_break, status == 2);

			setViewVisibility(R.id.driver_status_menu, View.VISIBLE);
		} else {
			showErrorDialog(1, R.string.dialog_error_title, R.string.generic_error_you_need_to_complete_booking_first);
		}
	}

	public void hideStatusMenu() {
		this.setViewVisibility(R.id.driver_status_menu, View.GONE);
	}

	public void postGpsDisabledDialog() {
		handler.post(new GpsDisabledRunnable(this));
	}
}
