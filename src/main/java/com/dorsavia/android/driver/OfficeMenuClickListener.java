package com.dorsavia.android.driver;

import android.view.View;

import com.fabe.android.driver.R;
import com.cylavik.toast.ActivityLauncher;

/**
 * Click listener for the office menu screen.
 *
 */
class OfficeMenuClickListener implements View.OnClickListener {

	final OfficeMenuActivity activity;

	OfficeMenuClickListener(OfficeMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// The three office status buttons pass 0, 1 and 2 to openRequestList. The join button
		// opens the fleet search with a slide-up transition instead.
		switch (view.getId()) {
		case R.id.button_join: // Show fleet search screen
			ActivityLauncher.startActivity(activity, OfficeSearchActivity.class);
			activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
			break;
		case R.id.button_office_hunting:
			activity.openRequestList(0);
			break;
		case R.id.button_office_joining:
			activity.openRequestList(1);
			break;
		case R.id.button_office_joined:
			activity.openRequestList(2);
			break;
		}
	}

}
