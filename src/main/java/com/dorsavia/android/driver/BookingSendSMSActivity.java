/*
 * Lets the driver pick a predefined SMS or type one, and returns the choice as an activity result.
 * A predefined choice returns "type" 0 with its index under "message_id"; typed text returns
 * "type" 1 with the text under "message".
 */
package com.dorsavia.android.driver;

import android.content.Intent;
import android.os.Bundle;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.callback.SmsMessageListener;
import com.dorsavia.android.driver.core.BaseActivity;

public class BookingSendSMSActivity extends BaseActivity implements SmsMessageListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// configure views
		setContentView(R.layout.booking_send_sms_activity);
	}

	@Override
	public void onSelectionCancelled(){
		// Only records the cancelled result; the activity is not finished here.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onPredefinedMessageSelected(int index){
		Bundle extras = new Bundle();
		extras.putInt("type",0);
		extras.putInt("message_id", index);
		setResult(RESULT_OK, (new Intent()).putExtras(extras));
		finish();
	}
	
	@Override
	public void onCustomMessageEntered(String text){
		// Empty typed text is reported as a cancel rather than as an empty message.
		if(text.length()>0){
			Bundle extras = new Bundle();
			extras.putInt("type",1);
			extras.putString("message", text);
			setResult(RESULT_OK, (new Intent()).putExtras(extras));
		}else{
			setResult(RESULT_CANCELED);
		}
		
		finish();
	}
}
