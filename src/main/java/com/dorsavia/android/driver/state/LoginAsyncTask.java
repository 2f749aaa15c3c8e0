/*
 * Carries out a login started by DriverStateManager.doLogin. The server call runs in the
 * background through the application's loginDriver, and the result is applied on the main thread.
 * On success, the profile is marked signed in and saved, the manager enters state 2, the request
 * mode is set from the profile's status, a sticky status event is posted, booking download is
 * scheduled and the profile picture is reloaded without caches. On failure, the manager returns to
 * logged out with no profile, and a 401 response deletes the stored profile. Either way,
 * login-state listeners are notified once at the end.
 */
package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.fabe.android.driver.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.dorsavia.android.driver.api.ApiConfig;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.event.DriverStatusEvent;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.EventData;
import com.cylavik.toast.ToastTools;

import de.greenrobot.event.EventBus;

import logging.AppLog;

class LoginAsyncTask extends AsyncTask<Void, Void, ApiResponse> {
	private volatile DriverProfileData profile;
	private BookingManager bookingManager;
	final DriverStateManager stateManager;
	private long startTime;

	public LoginAsyncTask(final DriverStateManager stateManager,
			final DriverProfileData profile,
			final BookingManager bookingManager) {

		this.stateManager = stateManager;
		this.profile = profile;
		this.bookingManager = bookingManager;
	}

	@Override
	protected void onPreExecute() {
		// Recorded so onPostExecute can log how long the login took.
		startTime = System.currentTimeMillis();
	}

	@Override
	protected ApiResponse doInBackground(
			Void... args) {
		AppLog.debug("[DRIVER STATE MANAGER] Logging driver to the server...");
		return stateManager.app.loginDriver(profile);
	}


	@Override
	protected void onPostExecute(ApiResponse result) {
		// A new target is made on every result, success or failure, and replaces the one the
		// manager held before.
		final ProfilePictureTarget target = new ProfilePictureTarget(this);
		stateManager.pictureTarget = target;

		AppLog.debug("[DRIVER STATE MANAGER] LoginAsyncTask took " + (System.currentTimeMillis() - startTime) + "ms.");

		// Only status 1 counts as success; any other status takes the failure branch, and only a
		// 401 HTTP code also deletes the profile.
		if (result.getStatus() == 1) {

			synchronized (DriverStateManager.instance) {
				profile.setSignedIn(true);
				profile.save();   // persist that the user was signed in
				// mState is set directly and setProfile is told not to notify, so listeners hear
				// only the final state from notifyStateChanged at the end.
				stateManager.mState = 2;
				stateManager.setProfile(profile,
						false); // do not notify listeners here
			}

			boolean hasActiveBooking = false;

			if (bookingManager != null) {
				hasActiveBooking = bookingManager.hasActiveBooking();

			} else {
				AppLog.warn("[DRIVER STATE MANAGER] BookingManager == null, should not! Now assuming that there's no active booking.");
			}

			// changeRequestMode checks isLoggedIn, so state 2 must already be set when this runs.
			stateManager.changeRequestMode(profile.getStatus(), hasActiveBooking);
			DriverStatusEvent ev = new DriverStatusEvent(profile.getStatus());
			// Posted sticky so that subscribers registering later still receive the latest driver
			// status.
			EventBus.getDefault().postSticky(ev);

			BookingManager.getInstance(stateManager.app).scheduleDownload();
			EventData.log(R.string.event_log_sign_in);


			/*
			 * Remove the caching.
			 */
			String imageUrl = ApiConfig.getBaseUrl() + "/driver/profile/picture?access_token=" + profile.getAccessToken();

			// Invalidating the URL first and loading with no-cache policies makes the picture come
			// from the network rather than from a stale copy.
			Picasso.with(stateManager.app).invalidate(imageUrl);
			Picasso.with(stateManager.app)
					.load(imageUrl)
					.noFade()
					.resize(500, 500).centerCrop()
					.networkPolicy(NetworkPolicy.NO_CACHE)
					.memoryPolicy(MemoryPolicy.NO_CACHE)
					.into(target);


			Answers.getInstance().logLogin(new LoginEvent().putMethod("fleet-api").putSuccess(true));

		} else {
			synchronized (DriverStateManager.instance) {
				profile.setSignedIn(false);
				stateManager.mState = 4;
				// setProfile(null) stores -1, so the next app start restores no driver; the
				// profile object itself is still saved with signed-in false.
				stateManager.setProfile(null, false);
				profile.save();   // persist that the user was not signed in
				// For a 401 response, the deletion follows the save above, so the row is removed
				// even though it was just written.
				if (result.getHttpCode() == 401) {
					// driver configuration is invalid, erase it
					profile.delete();
				}
				Answers.getInstance().logLogin(new LoginEvent().putMethod("fleet-api").putSuccess(false));
			}

			ToastTools.showError(stateManager.app.getString(R.string.oauth_dialog_error_account_sign_in) +
					"\n\n" + result.getMessage());

		}

		stateManager.notifyStateChanged();
	}
}
