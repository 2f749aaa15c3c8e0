/*
 * Dialog-style activity in which the driver reviews a booking's duration, distance and price, may
 * override them where the booking's office allows it, and then completes the booking. onCreate
 * reads the booking from the intent and loads that office's settings, finishing if either is
 * missing. It then builds the views and listeners according to the override permissions, restores
 * saved input and request flags, and may post an initial update. onResume registers booking
 * listeners and refills the views, and onPause removes them again. Overrides are written into the
 * booking by requestUpdateAfterOverride and completeBooking, while the pending-request flags keep
 * the UI locked across activity restarts.
 */
package com.dorsavia.android.driver;

import logging.AppLog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.OfficeSettingsDao;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.state.BookingListener;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.BookingUpdateListener;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.ToastTools;

import java.util.Locale;

public class TripDetailsDialogActivity extends BaseActivity {

    /** UI handler instance */
    protected Handler handler = new Handler();
	
	/** Booking manager service */
	BookingManager bookingManager = null;
	
	/** The active booking, either received from the intent extras or using instance recovery  */
	BookingData booking = null;
	
	/** Current office settings */
	private OfficeSettingsData officeSettings = null;
	
	/** True, if the driver has manually overridden the duration */
	boolean durationOverridden = false;
	
	/** True, if the driver has manually overridden the distance */
	boolean distanceOverridden = false;
	
    /** User has tried to update distance, but modification hasn't been confirmed correctly */
	boolean distanceModNotConfirmed = false;
	
    /** If distance has been modified, user has pressed 'complete trip' after that and distance modification hasn't yet been confirmed. */
    boolean completeAfterDistanceConfirmed = false;    
	
	/** True, if the driver has manually overridden the price */
	boolean priceOverridden = false;
	
	/** True, if permissions changed notification has been shown */
	boolean permissionsDialogShown = false;
	
	/** Was complete request sent */
	boolean completeRequestPending = false;
    
    /** Was booking update request sent */
    boolean updateRequestPending = false;
    
    /** Has booking update succeeded */
    boolean updateRequestDone = false;
    
    /** Was distance and/or duration request sent */
    boolean distDurRequestPending = false;
	
	/** Listener implementation to respond to incoming booking state updates. */
	private BookingListener bookingListener = new TripDetailsStateListener(this);

	/** Duration view */
    TextView durationView;
    
    /** Duration picker button */
    private ImageButton durationPickerButton;
   
    /** Distance view */
    private TextView distanceView;

    /** Distance input */
    EditText distanceInput;

    /** Distance clear button */
    private ImageButton distanceClearButton;
    
    /** Distance unit view */
    TextView distanceUnitView;
    
    /** Price view */
    private TextView priceView;
	
    /** Price input */
    EditText priceInput;

    /** Price clear button */
    private ImageButton priceClearButton;
	
    boolean dismissed = false;
    
    /** Listener which gets booking updates from the booking manager */
    private BookingUpdateListener updateListener = new TripDetailsUpdateListener(this);
	
	@Override
	public void onCreate(Bundle state) {
	    
	    super.onCreate(state);

	    // The booking arrives as a parcelable under the "booking" extra; a missing intent, bundle
	    // or key all leave booking null.
	    Intent i = getIntent();
        if (i != null) {
            Bundle bundle = i.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("booking")) {
                    booking = (BookingData) bundle.getParcelable("booking");
                }
            }
        }

	    // Without a booking, or without a booking manager, the activity finishes before any view
	    // is built. bookingManager stays null on the first path, which is why onResume and onPause
	    // check it.
	    if (booking == null) {
	        AppLog.warn("[TRIP DETAILS DIALOG ACTIVITY] should receive a booking object");;
	        finish();
	        return;
	    } else {
            bookingManager = BookingManager.getInstance(WebnetApplication.getInstance());
            if (bookingManager == null) {
                AppLog.warn("[TRIP DETAILS DIALOG ACTIVITY] should have access to the booking manager");;
                finish();
                return;
            }
	    }
	    
	    // loadOfficeSettings loads officeSettings as a side effect. It returns false after calling
	    // finish() when the settings can't be read, so the UI is only built with settings present.
	    if (loadOfficeSettings()) {
    	    // Inflate the UI.
            setContentView(R.layout.trip_details_dialog);
            
            // set dialog layout params
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.CENTER);

            // For each field, the input and its clear button get the permission flag and the
            // read-only view gets the inverse, so only one of input or view is in use.
            boolean priceEditingEnabled = officeSettings.allowsPriceOverride();
            this.setIndicator(R.id.price_input, priceEditingEnabled);
            this.setIndicator(R.id.price_clear_button, priceEditingEnabled);
            this.setIndicator(R.id.price_view, !priceEditingEnabled);
            
            boolean distanceEditingEnabled = officeSettings.allowsDistanceOverride();
            this.setIndicator(R.id.distance_input, distanceEditingEnabled);
            this.setIndicator(R.id.distance_clear_button, distanceEditingEnabled);
            this.setIndicator(R.id.distance_view, !distanceEditingEnabled);
            
            boolean durationEditingEnabled = officeSettings.allowsDurationOverride();
            this.setIndicator(R.id.duration_picker_button, durationEditingEnabled);
            
            // EditText for duration
            this.durationView = (TextView) findViewById(R.id.duration_view);

            // The picker button gets its listener whatever the permission, and its indicator was
            // set from the permission above. The duration text view opens the picker only when
            // editing is allowed and has its listener cleared otherwise.
            this.durationPickerButton = (ImageButton) findViewById(R.id.duration_picker_button);
            
            // if durationEditingEnabled then handle click events
            // durationEditingEnabled for picker button handled below:
            this.durationPickerButton.setOnClickListener(new DurationPickerClickListener(this));
            if (durationEditingEnabled) {
            	// show duration picker dialog also when view is clicked
            	this.durationView.setOnClickListener(new DurationPickerClickListener(this));
            } else {
            	// they're both disabled
            	this.durationView.setOnClickListener(null);
            }
            
            // EditText for distance
            this.distanceView = (TextView) findViewById(R.id.distance_view);

            this.distanceInput = (EditText) findViewById(R.id.distance_input);

            this.distanceUnitView = (TextView) findViewById(R.id.distance_unit);
            
            // Distance is stored in km and shown in miles when not metric, for example 10 km
            // becomes 10 × 0.6213709712028503 = "6.213710" with %f.
            if (FormatUtils.isMetric()) {
                this.distanceInput.setText(String.format("%f", booking.getDistanceKm()));
                this.distanceView.setText(String.format("%f", booking.getDistanceKm()));                
            } else {
                // NOTE: 0.6213709712028503 is miles per km
                this.distanceInput.setText(String.format("%f", booking.getDistanceKm() * 0.6213709712028503));
                this.distanceView.setText(String.format("%f", booking.getDistanceKm() * 0.6213709712028503));
            }
            
            // The watcher is attached after the initial setText, so filling in the booking's
            // distance does not reach it. Text restored further down does.
            this.distanceInput.addTextChangedListener(new DistanceTextWatcher(this));
            this.distanceInput.setOnFocusChangeListener(new DistanceFocusChangeListener(this));

            this.distanceClearButton = (ImageButton) findViewById(R.id.distance_clear_button);
            this.distanceClearButton.setOnClickListener(new DistanceClearClickListener(this));
            
            // EditText for price
            this.priceView = (TextView) findViewById(R.id.price_view);

            this.priceInput = (EditText) findViewById(R.id.price_input);
            // The price input is left empty here; refreshTripDetails fills it in during onResume
            // unless a saved price was restored.
            this.priceInput.addTextChangedListener(new PriceTextWatcher(this));

            this.priceClearButton = (ImageButton) findViewById(R.id.price_clear_button);
            this.priceClearButton.setOnClickListener(new PriceClearClickListener(this));
            
            // Dialog buttons

            Button confirmButton = (Button) findViewById(R.id.dialog_button_confirm);
            confirmButton.setOnClickListener(new ConfirmClickListener(this));
            
            Button cancelButton = (Button) findViewById(R.id.dialog_button_cancel);
            cancelButton.setOnClickListener(new CancelClickListener(this));
            
            // A non-null state means the activity is being recreated, so the driver's entries and
            // the request flags saved in onSaveInstanceState are put back.
            if (state != null) {
                AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY] restoring data from savedInstanceState");
                // restore layout state        
                if (state.containsKey("price")) {
                    // Marking the price overridden stops refreshTripDetails from replacing the
                    // restored text with the booking's price.
                    this.priceInput.setText(state.getString("price"));
                    this.priceOverridden = true;
                }
                if (state.containsKey("distance")) {
                    this.distanceInput.setText(state.getString("distance"));
                    // The unit label defaults to miles and switches to km when the formatting is
                    // metric, matching the conversion used for the input.
                    String distanceUnitHint = this.getString(R.string.units_distance_miles);
                    if (FormatUtils.isMetric()) {
                        distanceUnitHint = this.getString(R.string.units_distance_km);                    
                    }
                    this.distanceInput.setHint(distanceUnitHint);
                    this.distanceUnitView.setText(distanceUnitHint);
                    this.distanceOverridden = true;
                }
                // The saved booking replaces the one from the intent, so overrides already written
                // into it survive recreation.
                if (state.containsKey("active_booking_obj")) {
                    booking = (BookingData) state.getParcelable("active_booking_obj");
                }
                // restore booking object
                if (booking == null) {
                    AppLog.warn("[TRIP DETAILS DIALOG ACTIVITY] Wasn't able to restore active booking object");;
                    finish();
                } else {
                    // The duration override flag is not saved separately; it is read back from the
                    // booking.
                    durationOverridden = booking.hasOverriddenDuration(); 
                }              
                
                // Each missing key reads as false, because onSaveInstanceState writes only flags
                // that are true.
                completeRequestPending = state.getBoolean("complete_request_pending", false);
                updateRequestPending = state.getBoolean("update_request_pending", false);
                updateRequestDone = state.getBoolean("update_request_done", false);
                distDurRequestPending = state.getBoolean("distdur_request_pending", false);
                distanceModNotConfirmed = state.getBoolean("dist_mod_not_conf", false);
                completeAfterDistanceConfirmed = state.getBoolean("req_compl_after_dist_conf", false);
                
            }        
            // When the office requires a duration update, the booking is flagged and posted once.
            // updateRequestPending is saved, so a recreated activity does not post it again while
            // waiting or after success.
            if (officeSettings.requiresDurationUpdate()) {    
                // if booking update request hasn't been sent or hasn't yet been received
                if (!updateRequestPending && !updateRequestDone) {
                    // flag the booking
                    booking.flag();
                    // post update to server
                    boolean completeAfterConfirm = false;
                    if (officeSettings == null) {
                        AppLog.warn("[TRIP DETAILS DIALOG ACTIVITY] Not having access to office settings");
                    } else {
                        completeAfterConfirm = officeSettings.completesAfterDistanceConfirm();
                        
                    }                
                    // The second argument tells the manager whether to complete after distance
                    // confirmation, taken from the office settings.
                    bookingManager.postUpdatedBooking(booking, completeAfterConfirm);
                    updateRequestPending = true;
                }
            }
	    }
	}

    @Override
    public void onResume() {
        super.onResume();
        
        AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY] onResume called");
        if (bookingManager != null) {
            // Listeners are added on resume and removed on pause, so booking responses reach this
            // activity only while it is in the foreground.
            bookingManager.addActionListener(updateListener);
            bookingManager.addPhaseListener(bookingListener, 1);
        } else {
            AppLog.warn("[TRIP DETAILS DIALOG ACTIVITY] Should always have access to booking manager!");
        }
        
        // This runs on every resume and refills the views from the booking, keeping a price the
        // driver typed.
        refreshTripDetails();      
        
        // If complete request was pending, keep the UI locked, waiting for new state from the server
        if (completeRequestPending || updateRequestPending || distDurRequestPending) {
            // Any request still in flight, including one restored from saved state, keeps the UI
            // locked until the listeners see the server's answer.
            this.lockUi(0);
        }
    }
    
    @Override
    public void onPause() {
        AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY]  onPause called");
        if (bookingManager != null) {
            // Removal mirrors the registration in onResume so the manager holds no listener for a
            // paused activity.
            bookingManager.removePhaseListener(bookingListener);
            bookingManager.removeActionListener(updateListener);
        } else {
            AppLog.warn("[TRIP DETAILS DIALOG ACTIVITY] Should always have access to booking manager!");
        }
        
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        
        AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY]  onSaveInstanceState called");
        // Save entered values and pending request flags, restored in onCreate
        if (this.priceOverridden) {
            // Text is saved only for overridden fields, and onCreate treats the mere presence of a
            // key as an override.
            bundle.putString("price", this.priceInput.getText().toString());
        }     
        if (this.distanceOverridden) {
            bundle.putString("distance", this.distanceInput.getText().toString());
        }
        // The booking is saved unconditionally, so onCreate can restore it with any overrides set
        // on it.
        bundle.putParcelable("active_booking_obj", booking);

        // Only true flags are written; onCreate reads absent keys as false.
        if (completeRequestPending) {
            bundle.putBoolean("complete_request_pending", true);
        }
        if (updateRequestPending) {
            bundle.putBoolean("update_request_pending", true);
        }        
        if (updateRequestDone) {
            bundle.putBoolean("update_request_done", true);
        }        
        if (distDurRequestPending) {
            bundle.putBoolean("distdur_request_pending", true);
        }
        if (distanceModNotConfirmed) {
            bundle.putBoolean("dist_mod_not_conf", true);
        }
        if (completeAfterDistanceConfirmed) {
            bundle.putBoolean("req_compl_after_dist_conf", true);
        }        
    }    
	
    /**
     * Looks up the settings of the booking's office for the current driver through
     * OfficeSettingsDao. Any exception during the lookup is logged and leaves the settings null.
     * On false the activity has already been asked to finish, so callers only need to skip
     * building the UI.
     */
    public boolean loadOfficeSettings() {
        boolean gotSettings = false;
            
		if (booking != null) { 
			try { 
				String officePk = booking.getOfficePk();
			    officeSettings = OfficeSettingsDao.getInstance(WebnetApplication.getInstance())
			    		.find(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId(), officePk)
			    		.getSettings();
			    if (officeSettings != null) {
			    	gotSettings = true;
		    	}
			} catch (Exception e) {
				AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY] Error in reading office settings, e=", e);	
			    officeSettings = null;
			}  
        }
		// Both a null booking and a failed lookup end here.
		if (!gotSettings) {
            AppLog.warn("[TRIP DETAILS DIALOG ACTIVITY] should have access to the office settings");
            finish();
		}
		return gotSettings;
    }
	
   /** 
     * Refresh distance and duration displays and lock/unlock fields and related buttons based on 
     * if field overridden or not and if office allows overriding. Fills in 'dynamic' fields, based on
     * restored/reloaded info; see the layout file for initial settings
     */
	final void refreshTripDetails() {	    
		// Refills the displays from the booking. The distance view shows km or km ×
		// 0.6213709712028503, for example 5 km becomes "3.106855" in miles.
		this.durationView.setText(booking.formatDuration());
        booking.formatDistance(Locale.getDefault(), FormatUtils.isMetric());
        String distanceUnitString = this.getString(R.string.units_distance_miles);
        if (FormatUtils.isMetric()) {
            distanceUnitString = this.getString(R.string.units_distance_km);
            this.distanceView.setText(String.format("%f", booking.getDistanceKm()));
        } else {
            this.distanceView.setText(String.format("%f", booking.getDistanceKm() * 0.6213709712028503));
        }
        this.distanceInput.setHint(distanceUnitString);
        this.distanceUnitView.setText(distanceUnitString);
	    
		// The read-only view always gets the booking's price, while the input gets it only when
		// the driver has not typed a price.
		String priceText = booking.formatPrice(Locale.getDefault());
		// The driver's own price stays in the input.
		if (!this.priceOverridden) {
			this.priceInput.setText(priceText);
		}
        this.priceView.setText(priceText);

    	// Price
	    boolean priceEnabled = this.officeSettings.allowsPriceOverride();
    	this.setIndicator(R.id.price_input, priceEnabled);
    	this.setIndicator(R.id.price_clear_button, priceEnabled);
        this.setIndicator(R.id.price_view, !priceEnabled);
                
    	// Distance
        boolean distanceEnabled = this.officeSettings.allowsDistanceOverride();
    	this.setIndicator(R.id.distance_input, distanceEnabled);
        this.setIndicator(R.id.distance_clear_button, distanceEnabled);
        this.setIndicator(R.id.distance_view, !distanceEnabled);
        // The unit label follows the distance permission only here; onCreate does not set it.
        this.setIndicator(R.id.distance_unit, distanceEnabled);
        
        // Duration
        boolean durationEnabled = this.officeSettings.allowsDurationOverride();
    	this.setIndicator(R.id.duration_picker_button, durationEnabled);
    }
	
    /** Proxied office updated EventBus event register; get OfficeSettings */
    public void onEventMainThread(OfficeUpdatedEvent event) {
        // Events for other offices are ignored, and so are events that carry no updated office.
        if (event.getOfficePk().equals(booking.getOfficePk())) {
            AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY] Received new office settings.");
            
            // Copy old settings and read new.
            OfficeSettingsData oldOfficeSettings = this.officeSettings;
            if (event.hasUpdatedOffice()) {
                this.officeSettings = event.getUpdatedOffice().getSettings();
                
                // The notice appears when any of the three permissions goes from allowed to
                // disallowed, and at most once per activity instance because
                // permissionsDialogShown is not saved.
                if (((oldOfficeSettings.allowsDistanceOverride() && !officeSettings.allowsDistanceOverride()) ||
                   (oldOfficeSettings.allowsDurationOverride() && !officeSettings.allowsDurationOverride()) ||
                   (oldOfficeSettings.allowsPriceOverride() && !officeSettings.allowsPriceOverride())) &&
                    !permissionsDialogShown) {

                    permissionsDialogShown = true;
                    PermissionsChangedClickListener listener = new PermissionsChangedClickListener(this);
                    String officeName = event.getUpdatedOffice().getName();
                    // An empty office name is shown as "???" so the format string still gets a
                    // value.
                    if (TextUtils.isEmpty(officeName)) officeName = "???";
                    String message = String.format(this.getString(R.string.override_permissions_changed_fmt), officeName);   
                    createDialog(0, this.getString(R.string.generic_dialog_attention_title), message, this.getString(R.string.dialog_button_ok), listener);                   
                }
                
                // Check overridden status.
                if (!officeSettings.allowsDistanceOverride() && booking.hasOverriddenDistance()) {
                    booking.setOverriddenDistance(null);
                    this.distanceOverridden = false;
                }
                if (!officeSettings.allowsDurationOverride() && booking.hasOverriddenDuration()) {
                    booking.setOverriddenDuration(null);
                    this.durationOverridden = false;
                }
                if (!officeSettings.allowsPriceOverride() && booking.hasOverriddenPrice()) {
                    booking.setOverriddenPrice(null);
                    this.priceOverridden = false;
                }
                              
                refreshTripDetails();
            }
        }
    }

    DialogFragment createDurationPickerDialog(int hourOfDay, int minute) {
        DialogCallback callback = new DialogCallback(this);
        // The picker starts at the given hour and minute, and DialogCallback hands the chosen
        // value back to this activity.
        return new NumberPickerDialogFragment(this, callback, hourOfDay, minute);
    }
    
    public void scheduleLocalUpdate() {
        // post booking completion through the UI handler
        handler.post(new TripDetailsConfirmRunnable(this));
    }
    
    public void requestUpdateAfterOverride() {
        AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY] requesting update after distance or duration has been overridden");
        
        // A distance or duration request that is already pending blocks a second post.
        if (booking == null || distDurRequestPending) {
            AppLog.warn("[TRIP DETAILS DIALOG ACTIVITY] cannot get active booking");
            return;
        }        
        
        boolean errorOccurred = false;
        // Distance is parsed only when the office allows it and the driver changed it. For
        // example, input "abc" that fails to parse sets errorOccurred.
        if (this.officeSettings.allowsDistanceOverride() && this.distanceOverridden) {
            // get distance value
            Double distance = parseDistanceInput();
            if (distance != null ) {
                AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY]  calling setOverriddenDistanceKm with param:" + distance); 
                booking.setOverriddenDistance(distance);
            } else {
                errorOccurred = true;
            }       
        }
        
        // An update is posted only if distance or duration is overridden and nothing failed to
        // parse. It is posted without completion, marked pending and the UI locked. Otherwise only
        // the log line runs.
        if (!(distanceOverridden || durationOverridden) || errorOccurred) {
            AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY] Nothing overridden, completing the booking.");
        } else {
            distDurRequestPending = true;
            bookingManager.postUpdatedBooking(this.booking, false);
            lockUiDefault();
        }   
    }
    
    /**
     * Parses the input in the default locale and converts miles back to km when not metric, for
     * example 5 / 0.6213709712028503 ≈ 8.0467 km. It returns null when parsing yields null.
     */
    private Double parseDistanceInput() {
        // Get distance from the input field
        Double distance = FormatUtils.parseLocalizedDouble(Locale.getDefault(), this.distanceInput.getText().toString());
        // convert again to metric standard if necessary
        if (distance != null && !FormatUtils.isMetric()) {
            distance = distance / 0.6213709712028503; // NOTE: 0.6213709712028503 is miles per km
        }
        return distance;
    }
	
	final void completeBooking() {

	    // The booking may already be gone, so the method returns without touching anything.
	    if (booking == null) {
            AppLog.info("[TRIP DETAILS DIALOG ACTIVITY] cannot get active booking, possibly it has been cancelled by cab office while in this dialog");
	        return;
        } 
	    
	    boolean errorOccurred = false;	    
        // Price and distance are each written into the booking only when both permitted and
        // overridden. A value that fails to parse sets errorOccurred instead.
        if (this.officeSettings.allowsPriceOverride() && this.priceOverridden) {
            // get price value
            Double price = FormatUtils.parseLocalizedDouble(Locale.getDefault(), this.priceInput.getText().toString());
            if (price != null) {
                booking.setOverriddenPrice(price);
            } else {
                errorOccurred = true;
            }            
        }

        if (this.officeSettings.allowsDistanceOverride() && this.distanceOverridden) {
            // get distance value
        	Double distance = parseDistanceInput();
            if (distance != null ) {
                booking.setOverriddenDistance(distance);
            } else {
                errorOccurred = true;
            }       
        }
        
        // The booking is updated locally only when something is overridden and every value parsed,
        // so a failed parse changes nothing in the manager.
        if (!(distanceOverridden || durationOverridden || priceOverridden) || errorOccurred) {
            AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY] Nothing overridden, completing the booking."); 
        } else {
            AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY] Something overridden, updating the active booking object locally"); 
            // update booking locally operation is currently separate from sending the data to server
            bookingManager.updateBooking(booking, false);
        }   
        
	    // With a price override, completion goes through the scheduled local confirmation.
	    // Otherwise phase 100 is requested from the server, and the request is marked pending and
	    // the UI locked. For example, a valid distance-only override updates the booking locally
	    // and then requests phase 100. A parse error shows a toast and sends nothing.
	    if (!errorOccurred) {
	    	if (priceOverridden) {
	    		// post booking completion through the UI handler
	    		scheduleLocalUpdate();
	    	} else {
                // post booking complete call to server
                bookingManager.requestPhaseChange(this.booking, 100, null);
                completeRequestPending = true;
                lockUiDefault();
            }  
        } else {
            ToastTools.showError(R.string.invalid_value_for_override_error_msg);
        }
	}
}
