package com.dorsavia.android.driver;

import logging.AppLog;

import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.model.ExtraData;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.ToastTools;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Adds the extra picked in the spinner to the booking's extras, with the typed price when the
 * extra's price is editable.
 */
class ExtrasAddClickListener implements View.OnClickListener {

	final ExtrasActivity activity;

	ExtrasAddClickListener(ExtrasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.selectedExtra == null) {
			return;
		}
		try {
			// A copy for this booking, so the office's own extra stays as it is.
			JSONObject json = activity.selectedExtra.toJson();
			if (activity.selectedExtra.isPriceEditable()) {
				Double price = FormatUtils.parseLocalizedDouble(Locale.getDefault(), activity.valueEdit.getText().toString());
				if (price == null) {
					ToastTools.showError(R.string.invalid_value_for_override_error_msg);
					return;
				}
				json.put("price", price);
			}
			activity.extrasAdapter.addExtra(activity.extras.size(), new ExtraData(activity.booking.getPk(), json));
		} catch (JSONException e) {
			AppLog.error("[EXTRAS ACTIVITY] cannot add extra", e);
			return;
		}
		activity.extrasChanged = true;
		activity.setIndicator(R.id.extrasListEmpty, false);
		activity.setIndicator(R.id.extrasListView, true);
	}
}
