/*
 * Runs one office membership request in the background and stores the resulting status locally.
 * onPreExecute locks the activity's UI. performAction picks the API call from the office's current
 * status, and also from the accept flag when that status is 4. On success it writes the new status
 * into the office and its stored row, inserting a row for the current driver if none exists.
 * onActionResult then refreshes the views or shows an error toast, and always unlocks the UI.
 */
package com.dorsavia.android.driver;

import logging.AppLog;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.ToastTools;

public class OfficeActionTask extends AsyncTask {

	final OfficeDetailsActivity activity;

	/**
	 * Only read when the status is 4; the two-argument constructor leaves it false, so such a task
	 * denies the request.
	 */
	protected boolean accept = false;
	protected OfficeData office;

	protected OfficeActionTask(OfficeDetailsActivity activity,
			OfficeData office, boolean accept) {
		this.activity = activity;
		this.office = office;
		this.accept = accept;
	}

	protected OfficeActionTask(OfficeDetailsActivity activity,
			OfficeData office) {
		this.activity = activity;
		this.office = office;
	}

	@Override
	protected void onPreExecute() {
		activity.lockUiDefault();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return performAction();
	}

	@Override
	protected void onPostExecute(Object result) {
		onActionResult((ApiResponse) result);
	}

	/**
	 * Contacts the API to send the request matching the office status.
	 * 
	 * @return the response of the API
	 */
	protected ApiResponse performAction(String... params) {
		ApiResponse response = new ApiResponse();
		try {
			DriverApiHelper api = DriverApiHelper.getInstance(WebnetApplication
					.getInstance());
			DriverStateManager stateManager = DriverStateManager
					.getInstance(WebnetApplication.getInstance());

			String token = stateManager.getAccessToken();
			// Stays null unless the API reports status 1, so a failed call or an unhandled status
			// changes nothing locally.
			Integer state = null;

			// the request sent and the resulting status depend on the current status
			switch (office.getStatus()) {
			// Transitions on success: 1 becomes 3 through a new request, 2 and 3 go back to 1, and
			// 4 becomes 2 on accept or 1 on deny.
			case 1:
				response = api.createOfficeRequest(token, office);
				if (response.getStatus() == 1) {
					state = 3;
				}
				break;

			case 2:
				response = api.leaveOffice(token, office);
				if (response.getStatus() == 1) {
					state = 1;
				}
				break;

			case 3:
				response = api.cancelOfficeRequest(token, office);
				if (response.getStatus() == 1) {
					state = 1;
				}
				break;

			case 4:
				if (accept) {
					response = api.acceptOfficeRequest(token, office);
					if (response.getStatus() == 1) {
						state = 2;
					}
				} else {
					response = api.denyOfficeRequest(token, office);
					if (response.getStatus() == 1) {
						state = 1;
					}
				}
				break;

			default:
				break;
			}

			if (state != null) {
				OfficeData storedOffice = OfficeData.find(DriverStateManager.getInstance(
						WebnetApplication.getInstance()).getDriverId(), this.office.getId());

				// The passed office object gets the new status first, so the insert below stores
				// it.
				this.office.setStatus(state);

				if (storedOffice == null) {
					this.office.setDriverId(
							DriverStateManager
									.getInstance(
											WebnetApplication.getInstance())
									.getDriverId()).insert();
				} else {
					storedOffice.setStatus(state).update();
				}
			}

		} catch (Exception e) {
			// A failed call or a status not stored locally is no success.
			AppLog.error("[OFFICE DETAILS ACTIVITY] office request failed", e);
			response.setStatus(-1);
		}
		return response;
	}

	/**
	 * Shows the results to the user
	 * 
	 * @param result
	 *            the response of the API
	 */
	protected void onActionResult(ApiResponse result) {
		// Only status 1 counts as success; the -1 set in the catch block ends up here in the error
		// branch, which uses the generic unknown text when the response has no message.
		if (result.getStatus() == 1) {
			if (!activity.isFinishing()) {
				activity.updateViews();
			}
		} else {
			String msg = result.getMessage();
			String txt = TextUtils.isEmpty(msg) ? activity
					.getString(R.string.generic_unknown) : msg;
			ToastTools
					.showError(String.format(
							activity.getString(R.string.office_details_error_fleet_request_fmt),
							txt));
		}
		activity.unlockUi();
	}

}
