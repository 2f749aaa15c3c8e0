/*
 * Only sets the deallocate-reason layout; BookingDetailsActivity starts it with request code 4 and
 * reads reason_id and reason_message back.
 */
package com.dorsavia.android.driver;

import android.os.Bundle;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;

public class BookingDeallocateReasonActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.booking_active_deallocate_reason_activity);		
	}
	
}
