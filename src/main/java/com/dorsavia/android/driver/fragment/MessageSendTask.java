package com.dorsavia.android.driver.fragment;

import android.os.AsyncTask;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.MessageData;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.ToastTools;

import logging.AppLog;

/**
 * Sends the driver's reply off the main thread. On success the reply is stored and joins the shown
 * thread; on failure an error toast is shown. The UI lock taken by the fragment is released either
 * way.
 */
class MessageSendTask extends AsyncTask<Void, Void, ApiResponse> {

	final MessageThreadDetailsFragment fragment;
	protected MessageData message;

	MessageSendTask(MessageThreadDetailsFragment fragment, MessageData replyTarget, MessageData message) {
		this.fragment = fragment;
		this.message = message;
	}

	@Override
	protected ApiResponse doInBackground(Void... params) {
		WebnetApplication app = WebnetApplication.getInstance();
		return DriverApiHelper.getInstance(app).sendMessage(
				DriverStateManager.getInstance(app).getAccessToken(), message);
	}

	@Override
	protected void onPostExecute(ApiResponse response) {
		fragment.unlockUi();
		if (response.getStatus() == 1) {
			message.save();
			fragment.adapter.add(message);
		} else {
			AppLog.warn("[MESSAGE SEND TASK] reply not sent: " + response.getMessage());
			ToastTools.showError(R.string.generic_server_error);
		}
	}
}
