/*
 * Sends a text to the booking's customer through DriverApiHelper in the background, then shows an
 * error toast if the response status is not 1. The constructor sets the mode: 0 sends a message
 * chosen by id, and 1 sends free text. doInBackground passes work to sendSms, and onPostExecute
 * passes the result to onSendResult.
 */
package com.dorsavia.android.driver.fragment;

import android.os.AsyncTask;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.ToastTools;

import logging.AppLog;

public class SendSmsTask extends AsyncTask<Void, Void, ApiResponse> {
	/**
	 * The background thread reads app and booking from this fragment.
	 */
	final BookingActiveOnTheWayFragment fragment;
	
	protected int mode=0;
	protected int messageId=-1;
	protected String message;
	
	public SendSmsTask(final BookingActiveOnTheWayFragment fragment, final int messageId){
		super();
		this.fragment=fragment;
		mode=0;
		this.messageId=messageId;
	}
	
	public SendSmsTask(final BookingActiveOnTheWayFragment fragment, final String message){
		super();
		this.fragment=fragment;
		mode=1;
		this.message=message;
	}
	
    protected ApiResponse sendSms(Void... params) {
    	// This default response is returned when the id is negative, the text is empty, or the
    	// call throws; its status decides whether the toast appears.
    	ApiResponse response = new ApiResponse();
		AppLog.info("[BOOKING ACTIVE ON THE WAY FRAGMENT] Starting send-sms task...");
		
		DriverApiHelper apiHelper = DriverApiHelper.getInstance(WebnetApplication.getInstance());
		try {
			switch(mode){
			case 0:
				if(messageId>=0){
					response=apiHelper.sendSmsIndex(DriverStateManager.getInstance(fragment.app).getAccessToken(), fragment.booking.getPk(),messageId);
				}
				break;
			case 1:
				if(message!=null && message.length()>0){
					response=apiHelper.sendSmsMessage(DriverStateManager.getInstance(fragment.app).getAccessToken(), fragment.booking.getPk(),message);
				}
				break;
			}
		} catch (Exception e) { // catch all server and connection exceptions
			AppLog.warn("[BOOKING ACTIVE ON THE WAY FRAGMENT] Sending the SMS failed", e);
		}
		
		return response;
    }
    
    protected void onSendResult(ApiResponse response) {
    	// Any status other than 1 counts as a failed send.
    	if(response.getStatus() != 1) {
			ToastTools.showError(R.string.active_booking_sms_error_failed_to_send_message);
		}
    }

	@Override
	protected ApiResponse doInBackground(Void... v) {
		return sendSms(v);
	}
	
	@Override
	protected void onPostExecute(ApiResponse response) {
		onSendResult(response);
	}
}
