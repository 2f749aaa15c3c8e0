/*
 * Loads one office's details from the API in the background and shows them. The constructor keeps
 * only the office id. fetchOffice replaces activity.office when the API reports status 1.
 * showResult then refreshes the views if an office is present and the activity is not finishing,
 * or otherwise shows an error toast. The UI locked in onPreExecute is always unlocked.
 */
package com.dorsavia.android.driver;

import android.os.AsyncTask;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.ToastTools;

public class OfficeLoadTask extends AsyncTask {

	final OfficeDetailsActivity activity;

	protected String officeId;

	public OfficeLoadTask(OfficeDetailsActivity activity, OfficeData office) {
		this.activity = activity;

		this.officeId = office.getId();
	}

	@Override
	protected void onPreExecute() {
		activity.lockUiDefault();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return fetchOffice();
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Integer) result);
	}

	/**
	 * Contacts the API to load the details of the office.
	 * 
	 * @return the state of the operation
	 */
	protected Integer fetchOffice(String... params) {
		try {
			DriverApiHelper api = DriverApiHelper.getInstance(WebnetApplication
					.getInstance());
			DriverStateManager stateManager = DriverStateManager
					.getInstance(WebnetApplication.getInstance());

			ApiResponse response = api.getOffice(stateManager.getAccessToken(),
					officeId);
			if (response.getStatus() == 1) {
				activity.office = new OfficeData(response.getData().getJSONObject(
						"office"));
			}

		} catch (Exception e) {
			ToastTools
					.showError(R.string.office_search_error_seaching_fleets);
		}
		// The returned code is always 0 and showResult ignores it; success is judged by
		// activity.office instead.
		return 0;
	}

	/**
	 * Shows the results to the user
	 * 
	 * @param resultCode
	 *            the code resulting from the execution
	 */
	protected void showResult(Integer resultCode) {
		// A failed call leaves activity.office as it was, so an office that was already set still
		// leads to a refresh.
		if (activity.office != null && !activity.isFinishing()) {
			activity.updateViews();
		} else {
			ToastTools
					.showError(R.string.office_details_error_fleet_get_failed);
		}
		activity.unlockUi();
	}

}
