/*
 * Shows the on-the-way screen for an active booking: the customer's name, call, deallocate and
 * cancel buttons, and a waiting timer that can be paused and resumed. The booking starts as the
 * argument passed to newInstance, and setupViews replaces it with BookingManager's active booking
 * when one exists. The BookingTimer is shared through WebnetApplication and fetched again wherever
 * the field may be null. Button taps either request phase changes directly or open reason and SMS
 * activities, whose results come back through onActivityResult. onResume starts a fresh
 * TimerTicker and redraws the timer area from the timer's state.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.BookingActiveCancelReasonActivity;
import com.dorsavia.android.driver.BookingDeallocateReasonActivity;
import com.dorsavia.android.driver.BookingSendSMSActivity;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.BookingTimer;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.EventData;
import com.dorsavia.android.driver.state.BookingManager;
import com.cylavik.toast.ActivityLauncher;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.TimeComponents;

import logging.AppLog;

/**
 * Active booking fragment for the on-the-way phase. Shows options for cancelling and contacting a customer
 * and the waiting timer.
 * @see BaseFragment
 */
public final class BookingActiveOnTheWayFragment extends BaseFragment implements View.OnClickListener {

	/** The timer holding the counter value */
	protected BookingTimer timer;
	/** An awaiting customer aka booking */
	protected BookingData booking;
		
	private Button deallocateButton;
	private Button cancelButton;
	private Button pauseTimerButton;
	private ImageView callButton;
	private ImageView messageButton;
	private TextView fullNameView;
	View counterDigitsContainer;
	private TextView secondsView;
	private TextView minutesView;
	private TextView hoursView;
	View dotsView;
	private View waitingTimerContainer;
	
	protected boolean pauseRequested = false; // set once the pause phase change has been requested
	protected boolean paused = false; // used to indicate that the timer is currently paused
    
	protected TimerTicker timerTicker = null;
	
	boolean dispatchEnabled = true;
	boolean timerEnabled = true;
	
	
	/**
	 * Puts the booking under the "booking" key, which onCreate reads back, so both keys must stay
	 * the same.
	 */
	public static BookingActiveOnTheWayFragment newInstance(BookingData booking) {
    	BookingActiveOnTheWayFragment f = new BookingActiveOnTheWayFragment();

        Bundle args = new Bundle();
        args.putParcelable("booking", booking);

        f.setArguments(args);

        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// get the timer class to access the value of the awaiting booking
		timer = WebnetApplication.getBookingTimer();
		
		// Expects the arguments Bundle set by newInstance; a fragment created any other way has no
		// arguments to read.
		booking = getArguments().getParcelable("booking");
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        
        timer = null;
        booking = null;
        // Stops the ticker that onResume started, so it does not keep running after the fragment
        // is gone.
        if(timerTicker != null) {
        	timerTicker.stop();
        	timerTicker = null;
        }
    }

	@Override
	protected int getLayoutResId() {
		return R.layout.booking_active_on_the_way_fragment;
	}


	@Override
	protected void setupViews(View view) {
		deallocateButton = (Button) view.findViewById(R.id.button_deallocate);
		cancelButton = (Button) view.findViewById(R.id.button_cancel);
		callButton = (ImageView) view.findViewById(R.id.button_call);
		messageButton = (ImageView) view.findViewById(R.id.button_message);
		// The message button is hidden as soon as it is found; the BUTTON_IDS loop still attaches
		// a listener, but a GONE view gets no taps.
		messageButton.setVisibility(View.GONE);
		fullNameView = (TextView) view.findViewById(R.id.fullname);
		counterDigitsContainer=view.findViewById(R.id.counter_digits_container);
        secondsView=(TextView)view.findViewById(R.id.counter_seconds);
        minutesView=(TextView)view.findViewById(R.id.counter_minutes);
        hoursView=(TextView)view.findViewById(R.id.counter_hours);
        dotsView=view.findViewById(R.id.counter_dots);
        waitingTimerContainer=view.findViewById(R.id.waiting_timer_container);
        pauseTimerButton=(Button)view.findViewById(R.id.button_pause_timer);
		
		// Register the click listeners
		for (int id : BUTTON_IDS) {
			view.findViewById(id).setOnClickListener(this);
		}
		
        boolean showDeallocate = false;
        boolean showCancel = false;
		int currentPhase = -1;
		
		// The manager's active booking takes priority over the argument snapshot, so the buttons
		// follow the booking's current phase.
		BookingData activeBooking = BookingManager.getInstance(
				WebnetApplication.getInstance()).getActiveBooking();
		if(activeBooking != null) {
			booking = activeBooking;
		}
		
		if(booking != null) {
			currentPhase = booking.getBookingPhase();
        	
        	// Phase 15 or 20 shows only deallocate, phase 30 shows only cancel, and any other
        	// phase hides both because both flags stay false; with a null booking both keep their
        	// layout visibility.
        	switch(currentPhase) {
				case 15: // FALLTHROUGH
				case 20:
					showDeallocate = true;
					showCancel = false;
					break;
				case 30:
					showDeallocate = false;
					showCancel = true;
					break;
			}
       
			if(showDeallocate) {
				deallocateButton.setVisibility(View.VISIBLE);
			} else {
				deallocateButton.setVisibility(View.GONE);
			}
			
			if(showCancel) {
				cancelButton.setVisibility(View.VISIBLE);
			} else {
				cancelButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sends the booking phase change requested when the timer is first paused; only done once.
	 */
	protected void sendBookingPause(){
		// pauseRequested is a plain field that is not saved, so each new fragment instance can
		// send this request once.
		if(! pauseRequested){
		pauseRequested=true;
		// Requests phase 30, the same phase for which setupViews shows the cancel button instead
		// of deallocate.
		BookingManager.getInstance(WebnetApplication.getInstance()).requestPhaseChange(booking, 30, null);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			// Ask for a deallocation reason
			case R.id.button_deallocate:
				intent = new Intent();
				// The request code goes both into the extra and into startActivityForResult;
				// onActivityResult handles codes 3 and 4 the same way.
				intent.putExtra("request_code", 4);
				intent.setComponent(new ComponentName(getActivity().getPackageName(), BookingDeallocateReasonActivity.class.getName()));
				startActivityForResult(intent, 4);
				parentActivity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
				break;
				
			// Ask for a cancellation reason
			case R.id.button_cancel:
				intent = new Intent();
				intent.putExtra("request_code", 3);
				intent.setComponent(new ComponentName(getActivity().getPackageName(), BookingActiveCancelReasonActivity.class.getName()));
				startActivityForResult(intent, 3);
				parentActivity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
				break;
				
			case R.id.button_call:
				final String phoneNumber = booking.getCustomerPhone();
				// A null or empty number does nothing; ACTION_DIAL only opens the dialer with the
				// number filled in and does not place the call.
				if(!TextUtils.isEmpty(phoneNumber)) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
					ActivityLauncher.startActivity(getActivity(), callIntent);
				}
				break;
			
			case R.id.button_message:
				// Only null is checked here, so an empty phone number still opens the SMS
				// activity.
				if(booking.getCustomerPhone() != null){
					intent = new Intent();
					intent.putExtra("request_code", 10);
					intent.setComponent(new ComponentName(getActivity().getPackageName(), BookingSendSMSActivity.class.getName()));
					startActivityForResult(intent, 10);
					parentActivity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
				} 
				break;
			case R.id.button_pause_timer:
				// On the first tap the phase request is sent before the timer is toggled.
				if(! pauseRequested){
					sendBookingPause();
				}
				if(timer==null){
					timer=WebnetApplication.getBookingTimer();
				}
				// timer states: 0 not started, 1 running, 2 paused
				switch(timer.getState()){
					case 1:timer.pause();break;
					case 0:
					case 2:timer.resume();break;
				}
				updateTimerUi();
				break;
			case  R.id.button_passenger_on_board:
				if(timer==null){
					timer=WebnetApplication.getBookingTimer();
				}
				// The timer is stopped before its elapsed time is read, so the value sent with
				// phase 40 is the final one.
				timer.stop();
				BookingManager.getInstance(WebnetApplication.getInstance()).requestPhaseChange(booking, 40, timer.getElapsedTime());
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.debug("[BOOKING ACTIVE ON THE WAY FRAGMENT] onActivityResult(): reqCode: " + requestCode + " resultCode: " + resultCode);
		int reasonId;
		BookingManager bookingManager;
		switch (requestCode) {
			case 10:
				if (resultCode == Activity.RESULT_OK){
					// Type 0 carries a message_id and type 1 a free-text message; any other type,
					// or a result that is not RESULT_OK, sends nothing.
					int resultType=data.getIntExtra("type", -1);
					switch (resultType){
					case 0: // message chosen by id
						int messageId=data.getIntExtra("message_id", -1);
						FormatUtils.execute(new SendSmsTask(this, messageId));
						break;
					case 1: // free text message
						String message=data.getStringExtra("message");
						FormatUtils.execute(new SendSmsTask(this, message));
						break;
					}
				}
				break;
			case 3:
			case 4:
				if(resultCode == Activity.RESULT_OK) {
					if(booking != null) {
						if(timer==null){
							timer=WebnetApplication.getBookingTimer();
						}
						// Cancel and deallocate both stop the waiting timer before the phase
						// request.
						timer.stop();
						/*
						 * Driver has cancelled or deallocated the trip
						 */
						final String bookingKey = booking.getBookingKey();
						String reason = data.getStringExtra("reason_message");
						
						// The event log entry needs both a key and a reason, but the phase request
						// below goes ahead in either case.
						if(!TextUtils.isEmpty(bookingKey) && !TextUtils.isEmpty(reason)) {
							// Send message to event log
							final String eventMessage = getString(R.string.event_log_booking_handling_cancelled_by_driver_fmt, bookingKey, reason);
							EventData.log(eventMessage);
						} else {
							AppLog.error("[BOOKING ACTIVE ON THE WAY FRAGMENT] invalid booking key (" + bookingKey + ") or reason (" + reason + ")");
						}
						
						reasonId = data.getIntExtra("reason_id", -1);
						// For example, reason_id 1003 requests phase 75 with id 3, reason_id 3
						// requests phase 70 with id 3, and a missing id (-1) is only logged.
						if (reasonId >= 1000) { // this is an extended reason
							bookingManager = BookingManager.getInstance(WebnetApplication.getInstance());
							reasonId -= 1000;
							bookingManager.requestPhaseChange(booking, 75, reasonId);
						} else if (reasonId >= 0) { // this is a standard reason
							bookingManager = BookingManager.getInstance(WebnetApplication.getInstance());
							bookingManager.requestPhaseChange(booking, 70, reasonId);
						} else {
							AppLog.error("[BOOKING ACTIVE ON THE WAY FRAGMENT] invalid reason id: " + reasonId);
						}
					}
				}

				break;
				
			default:
				// Request codes this fragment does not start go to the base class.
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
  	
	@Override
	public void onResume() {
		super.onResume();
		// The old ticker is stopped before it is replaced, so only one ticker runs after repeated
		// resumes.
		if(timerTicker != null) {
			timerTicker.stop();
		}
		timerTicker=new TimerTicker(this);
		timerTicker.start();
		// booking must not be null here, because it is dereferenced without a check.
		fullNameView.setText(booking.getCustomerName());
		callButton.setVisibility(booking.hasCustomerPhone() ? View.VISIBLE : View.GONE);
		updateTimerUi();
	}
	/**
	 * updates the UI based on the Timer state.
	 */
	protected void updateTimerUi(){
		if(timer==null){
			timer=WebnetApplication.getBookingTimer();
		}
		// State 0 hides the timer area and initializes the timer without writing any counter text;
		// states 2 and 1 set the button label and the paused flag, then show the current count.
		switch (timer.getState()){
			case 0:
				hideWaiting();
				timer.initialize();
				break;
			case 2:
				pauseTimerButton.setText(getString(R.string.active_booking_on_the_way_button_passenger_button_resume_timer));
				setPaused(true);
				updateCounterText();
				showWaiting();
				break;
			case 1:
				pauseTimerButton.setText(getString(R.string.active_booking_on_the_way_button_passenger_button_pause_timer));
				setPaused(false);
				updateCounterText();
				showWaiting();
				break;
		}
	}
	
	protected void updateCounterText(){
		if(timer==null){
			timer=WebnetApplication.getBookingTimer();
		}
		// Seconds and minutes are padded to two digits, but hours are not; for example, components
		// of 1, 5 and 7 are shown as "1", "05" and ":07".
		TimeComponents timeComponents=FormatUtils.splitTime(timer.getElapsedTime(), 0L);
		String seconds=String.valueOf(timeComponents.getSeconds());
		if(seconds.length()==1){
			seconds="0"+seconds;
		}
		String minutes=String.valueOf(timeComponents.getMinutes());
		if(minutes.length()==1){
			minutes="0"+minutes;
		}
		String hours=String.valueOf(timeComponents.getHours());
		secondsView.setText(":"+seconds);
		minutesView.setText(minutes);
		hoursView.setText(hours);
	}
	
	protected void showWaiting(){
		waitingTimerContainer.setVisibility(View.VISIBLE);
	}
	
	protected void hideWaiting(){
		waitingTimerContainer.setVisibility(View.GONE);
	}
	
	protected void setPaused(boolean isPaused) {
		if(isPaused) {
			paused=true;
		} else {
			paused=false;
		}
	}

		
	/**
	 * Ids of every view whose taps onClick handles; each one must exist in the layout because
	 * setupViews looks them all up.
	 */
	private static final int[] BUTTON_IDS = {
		R.id.button_message, R.id.button_call, R.id.button_deallocate, R.id.button_cancel, R.id.button_pause_timer,R.id.button_passenger_on_board
	};
}
