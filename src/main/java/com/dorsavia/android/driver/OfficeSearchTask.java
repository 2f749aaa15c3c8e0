/*
 * Searches offices matching a query in the background and shows them in the activity's list.
 * searchOffices builds the offices list only when the API reports status 1, parsing each entry of
 * the response's offices array. showResults then installs a new OfficeSearchAdapter over that list
 * and updates the empty state, so a null list means nothing is shown.
 */
package com.dorsavia.android.driver;

import logging.AppLog;

import android.os.AsyncTask;
import android.widget.ListView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.JsonUtils;
import com.cylavik.toast.ToastTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficeSearchTask extends AsyncTask {

	final OfficeSearchActivity activity;

	protected String query;
	/**
	 * Null means there was no usable response; an empty list means the search succeeded with no
	 * matches, and it still replaces the adapter.
	 */
	protected ArrayList offices = null;

	protected OfficeSearchTask(OfficeSearchActivity activity, String query) {
		this.activity = activity;
		this.query = query;
	}

	@Override
	protected void onPreExecute() {
		activity.lockUiDefault();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return searchOffices();
	}

	@Override
	protected void onPostExecute(Object result) {
		showResults((Integer) result);
	}

	/**
	 * Contacts the API to find available fleets.
	 * 
	 * @return the state of the operation
	 */
	protected Integer searchOffices(String... params) {
		try {
			DriverApiHelper api = DriverApiHelper.getInstance(WebnetApplication
					.getInstance());
			DriverStateManager stateManager = DriverStateManager
					.getInstance(WebnetApplication.getInstance());

			ApiResponse response = api.searchOffices(
					stateManager.getAccessToken(), query);
			if (response.getStatus() == 1) {
				// Created before parsing, so if one entry fails to parse, the entries read before
				// it are still shown.
				offices = new ArrayList();
				JSONArray officesJSON = JsonUtils.getJSONArray(response.getData(),
						"offices");
				for (int i = 0; i < officesJSON.length(); i++) {
					AppLog.debug("[OFFICE SEARCH ACTIVITY]fleet: " + officesJSON.get(i));
					OfficeData office = new OfficeData(
							(JSONObject) officesJSON.get(i));
					offices.add(office);
				}
			}

		} catch (Exception e) {
			ToastTools
					.showError(R.string.office_search_error_seaching_fleets);
			AppLog.debug("[OFFICE SEARCH ACTIVITY] DoInBackground exception", e);
		}

		return 0;
	}

	/**
	 * Shows the results to the user
	 * 
	 * @param resultCode
	 *            the code resulting from the execution
	 */
	protected void showResults(Integer resultCode) {
		// When the activity is finishing, the UI is left locked and nothing is touched.
		if (!activity.isFinishing()) {
			if (offices != null) {

				ListView list = (ListView) activity.findViewById(R.id.list);
				// The layout id 0 is not used for rows, because getView inflates its own entry
				// layout.
				activity.adapter = new OfficeSearchAdapter(activity, activity,
						0, offices);
				list.setAdapter(activity.adapter);

				activity.updateEmptyState();
			} else {
				AppLog.debug("[OFFICE SEARCH ACTIVITY]No results");
			}
			activity.unlockUi();
		}
	}

}
