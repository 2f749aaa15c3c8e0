/*
 * Applies an office stage change described by an OfficeStageRequestData. In the background it
 * finds the office for the current driver, fetching it from the server when it is not stored
 * locally. On the main thread, dispatchStageEvent saves the new stage, plays a sound and posts an
 * OfficeStageEvent with the driver's offices in stages 2, 3 and 4, but only when the stage
 * differs.
 */
package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.event.OfficeStageEvent;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeStageRequestData;
import com.cylavik.toast.ToastTools;

import de.greenrobot.event.EventBus;

public class OfficeStageTask extends AsyncTask<Void, Void, Integer> {

	final OfficeManager owner;
	protected OfficeStageRequestData request = null;
	protected OfficeData office = null;


	public OfficeStageTask(final OfficeManager owner,
						   final OfficeStageRequestData request) {
		this.owner = owner;
		this.request = request;
	}


	@Override
	protected Integer doInBackground(Void... args) {
		// The local lookup comes first; only a miss leads to the network request below.
		this.office = OfficeData.find(DriverStateManager.getInstance(owner.app).getDriverId(), request.getOfficeId());
		try {
			if (this.office == null) {
				ApiResponse res = DriverApiHelper.getInstance(WebnetApplication.getInstance()).getOffice(DriverStateManager.getInstance(owner.app).getAccessToken(), request.getOfficeId());
				// A fetched office is given status 1, so any requested stage other than 1 is
				// treated as a change and saved.
				if (res.getStatus() == 1) {
					// Not stored yet, so its stage here is none; the server already reports the new one.
					this.office = new OfficeData(res.getData().getJSONObject("office")).setStatus(1);
				}
			}

		} catch (Exception e) {
			// Any failure here leaves office null or unchanged, and a null office means no event
			// is sent.
			ToastTools.showError(R.string.office_search_error_seaching_fleets);
		}
		// Always returns null; onPostExecute passes it on, but dispatchStageEvent does not read
		// it.
		return null;
	}


	@Override
	protected void onPostExecute(Integer result) {
		dispatchStageEvent(result);
	}

	protected void dispatchStageEvent(Integer result) {
		// When no office was found or fetched, nothing is saved or posted.
		if (this.office == null) {
			return;
		}

		if (this.office.getStatus() != this.request.getStage()) {
			// stage has changed
			this.office.setStatus(this.request.getStage()).save();
			WebnetApplication.playSound(20, true);
			EventBus.getDefault().post(new OfficeStageEvent(this.request,
					OfficeData.findByStage(DriverStateManager.getInstance(owner.app).getDriverId(), 2),
					OfficeData.findByStage(DriverStateManager.getInstance(owner.app).getDriverId(), 3),
					OfficeData.findByStage(DriverStateManager.getInstance(owner.app).getDriverId(), 4)));
		}
	}

}
