/*
 * Builds the side menu. It shows the app version, attaches click and long-click handlers to each
 * listed button the layout contains, and shows the push-log button only when debug is enabled.
 * Most buttons forward to the target fragment cast to MenuActionListener, so such a target must be
 * set before they are tapped. Lock and logout act directly through the application and the driver
 * state manager. The host activity is cast to BookingPanelListener on attach, so a host that
 * doesn't implement it fails with a ClassCastException.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.AccountsActivity;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.host.BookingPanelListener;
import com.dorsavia.android.driver.listener.MenuActionListener;
import com.dorsavia.android.driver.settings.AppSettings;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.ActivityLauncher;

public class MenuFragment extends BaseFragment 
		implements View.OnClickListener, View.OnLongClickListener {
	protected BookingPanelListener callbacks;

	@Override
	protected int getLayoutResId() {
		return R.layout.menu_fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callbacks = (BookingPanelListener) activity;
	}

	@Override
	protected void setupViews(View v) {
		((TextView) v.findViewById(R.id.version)).setText(WebnetApplication.getVersionName());

		// Ids not found in the inflated layout are skipped by the null check below. The version
		// label gets both listeners, but neither handler has a case for it, so its long press is
		// simply consumed.
		int[] ids = new int[] {
				R.id.button_messages,
				R.id.button_profile,
				R.id.button_info,
				R.id.button_lock,
				R.id.button_logout,
				R.id.version,
				R.id.button_vehicles,
				R.id.button_push_log,
				R.id.button_event_log,
				R.id.button_test_something,
				R.id.button_offices
		};

		for (int i : ids) {
			View view = v.findViewById(i);
			if (view != null) {
				view.setOnClickListener(this);
				view.setOnLongClickListener(this);
			}
		}

		// Unlike the loop above, this lookup has no null check, so the layout must contain
		// button_push_log.
		View pushLogButton = v.findViewById(R.id.button_push_log);
		if (!AppSettings.isDebugEnabled()) {
			pushLogButton.setVisibility(View.GONE);
		} else {
			pushLogButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_messages:
			((MenuActionListener) getTargetFragment()).openMessages();
			break;
		case R.id.button_profile:
			((MenuActionListener) getTargetFragment()).openProfile();
			break;
		case R.id.button_info:
			((MenuActionListener) getTargetFragment()).openInfo();
			break;
		case R.id.button_vehicles:
			((MenuActionListener) getTargetFragment()).openVehicles();
			break;
		case R.id.button_offices:
			((MenuActionListener) getTargetFragment()).openOffices();
			break;
		case R.id.button_lock:
			app.checkAppVersion(parentActivity);
			app.showLockScreen(parentActivity);
			break;
		case R.id.button_logout:
			// A normal logout can be refused. On success the accounts screen starts before this
			// activity finishes; on refusal an error dialog is shown and the driver stays signed
			// in.
			if (DriverStateManager.getInstance(app).logout()) {
				ActivityLauncher.startActivity(getActivity(), AccountsActivity.class);
				parentActivity.finish();
			} else {
				parentActivity.showErrorDialog(
						1, 
						R.string.dialog_error_title,
						R.string.generic_error_you_cannot_logout_with_active_booking_force_logout);
			}
			break;
		case R.id.button_push_log:
			((MenuActionListener) getTargetFragment()).openPushLog();
			break;
		case R.id.button_event_log:
			((MenuActionListener) getTargetFragment()).openEventLog();
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.button_logout:
			// long press forces the logout
			if (DriverStateManager.getInstance(app).logout(true)) {
				ActivityLauncher.startActivity(getActivity(), AccountsActivity.class);
				// If even the forced logout is refused, nothing visible happens.
				parentActivity.finish();
			}
			break;
		}

		// Returning true consumes the long press, so the click handler doesn't run as well when the
		// finger lifts.
		return true;
	}
}
