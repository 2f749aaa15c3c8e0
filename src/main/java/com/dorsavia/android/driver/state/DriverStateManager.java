/*
 * Holds the process-wide profile and login state of the signed-in driver, created lazily by
 * getInstance with double-checked locking. The constructor restores the driver whose local id was
 * saved in shared preferences, but only when the saved version code matches the running app.
 * doLogin and logout move the state to logging in or logging out and pass the network work to
 * async tasks; setProfile persists the chosen driver id. Login-state listeners receive the profile
 * and state. Driver-state listeners receive the profile's status through notifyStateListeners,
 * which changeRequestMode calls with false when it refuses.
 */
package com.dorsavia.android.driver.state;

import android.content.SharedPreferences;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.event.RequestModeEvent;
import com.dorsavia.android.driver.listener.LoginStateListener;
import com.dorsavia.android.driver.listener.DriverStateListener;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.ToastTools;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import logging.AppLog;

public final class DriverStateManager {

	private static String prefsName = "state_manager";
	private static String driverIdKey = "sm_driver_local_id";
	private static String versionKey = "sm_version";
	/**
	 * Static, but filled only by the constructor, so it is set once getInstance has built the
	 * instance.
	 */
	private static SharedPreferences prefs;

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built object. The
	 * instance is also the lock used by setProfile, doLogin, logout and LoginAsyncTask.
	 */
	static volatile DriverStateManager instance = null;


	WebnetApplication app;
	/**
	 * A plain ArrayList with no locking. Membership uses equals, so an equal listener is not added
	 * twice.
	 */
	protected ArrayList stateListeners = new ArrayList();
	// 1 = logging in, 2 = logged in, 3 = logging out, 4 = logged out
	volatile int mState = 0;
	volatile DriverProfileData driverProfile = null;
	private ArrayList loginStateListeners = new ArrayList();
	// Picasso holds its target weakly, so the last login's picture target is kept here.
	ProfilePictureTarget pictureTarget;


	private DriverStateManager(WebnetApplication app) {
		// Starts logged out (4) and changes to 2 only when a saved profile loads below.
		mState = 4;
		this.app = app;

		prefs = app.getSharedPreferences(prefsName, 0);

		// try reading existing logged-in driver
		if (prefs.getInt(versionKey, -1) == WebnetApplication.getVersionCode()) {
			// A missing or different version code skips restoring. For example, after the version
			// code changes, the driver starts logged out even though an id is stored.
			long existingDriverLocalId = prefs.getLong(driverIdKey, -1);
			if (existingDriverLocalId != -1) {
				// If load returns null, the state stays 4 and driverProfile stays null.
				driverProfile = DriverProfileData.load(existingDriverLocalId);
				if (driverProfile != null) {
					driverProfile.setSignedIn(true);
					mState = 2;
					AppLog.info("[DRIVER STATE MANAGER] Found logged-in driver profile");
				}
			}
		}
	}


	/**
	 * The app argument is used only by the first call that builds the instance; later calls ignore
	 * it.
	 */
	public static DriverStateManager getInstance(WebnetApplication app) {
		if (instance == null) {
			synchronized (DriverStateManager.class) {
				if (instance == null) {
					instance = new DriverStateManager(app);
				}
			}
		}

		return instance;
	}


	public int getState() {
		return mState;
	}


	public boolean isLoggedIn() {
		return mState == 2;
	}


	public boolean isLoggedOut() {
		return mState == 4;
	}


	public boolean canLogout(final boolean checkIntegrity) {
		// state must be logged in to logout
		if (mState != 2) {
			AppLog.error("[DRIVER STATE MANAGER] Invalid state, mState = " + mState);
			return false;
		}

		if (checkIntegrity) {
			// Only with checkIntegrity true is logout also refused while BookingManager reports an
			// active booking.
			if (BookingManager.getInstance(app).hasActiveBooking()) {
				AppLog.debug("[DRIVER STATE MANAGER] Cannot logout - active booking running");
				return false;
			}
		}

		return true;
	}

	public void postRequestModeReset() {
		RequestModeEvent e = new RequestModeEvent(99);
		EventBus.getDefault().post(e);
	}

	/**
	 * Returns -1 when there is no driver, the same value setProfile stores for a null profile.
	 */
	public long getDriverId() {
		return driverProfile != null ? driverProfile.getLocalId() : -1;
	}


	public String getAccessToken() {
		return driverProfile != null ? driverProfile.getAccessToken() : null;
	}


	public DriverProfileData getProfile() {
		return driverProfile;
	}


	public void setProfile(DriverProfileData profile, Boolean notifyListeners) {
		synchronized (instance) {
			SharedPreferences.Editor editor = prefs.edit();
			// A null profile stores -1, so the next constructor restores nothing. The version code
			// is stored with the id so the constructor's restore check can match it.
			long existingDriverLocalId = (profile != null) ? profile.getLocalId() : -1;
			editor.putLong(driverIdKey, existingDriverLocalId);
			editor.putInt(versionKey, WebnetApplication.getVersionCode());
			// commit writes synchronously, so the id is stored before driverProfile changes in
			// memory.
			editor.commit();
			driverProfile = profile;
		}
		// notifyListeners is a boxed Boolean, so passing null throws a NullPointerException on
		// unboxing.
		if (notifyListeners) {
			notifyStateChanged();
		}
	}


	/**
	 * Goes to the login-state (LoginStateListener) listeners.
	 * DriverStateListener instances are not called.
	 */
	public void notifyStateChanged() {
		this.notifyLoginStateListeners(mState);
	}

	private void notifyLoginStateListeners(int state) {
		for (int i = 0; i < loginStateListeners.size(); i++) {
			LoginStateListener listener = (LoginStateListener) loginStateListeners.get(i);
			listener.onLoginStateChanged(getProfile(), state);
		}
	}

	public void addLoginStateListener(final LoginStateListener listener) {
		addLoginStateListener(listener, 0);
	}


	/**
	 * For example, registering with extras 0 while logged in calls the listener at once with the
	 * current profile and state 2. A listener that is already registered gets no callback.
	 */
	public void addLoginStateListener(final LoginStateListener listener, int extras) {
		if (loginStateListeners.contains(listener) == false) {
			loginStateListeners.add(listener);
			// flag 1 suppresses the immediate callback
			if ((extras & 1) == 0) {
				listener.onLoginStateChanged(getProfile(), mState);
			}
		}
	}


	/**
	 * Removes one entry found by equals; a listener that was never added is ignored.
	 */
	public void removeLoginStateListener(final LoginStateListener listener) {
		int i = loginStateListeners.indexOf(listener);
		if (i != -1) {
			loginStateListeners.remove(i);
		}
	}

	public boolean doLogin(final DriverProfileData profile,
						   final BookingManager bookingManager) {

		AppLog.debug("[DRIVER STATE MANAGER] DoLogin called");

		boolean started = false;
		// A login starts only from the logged-out state. In states 1, 2 or 3 nothing starts and
		// the error toast below is shown.
		synchronized (instance) {
			if (this.isLoggedOut()) {
				// Pending booking timers are cancelled before the state becomes logging in (1).
				WebnetApplication.getBookingTimer().cancelAll();
				if (profile != null) {
					mState = 1;
					started = true;
					FormatUtils.execute(new LoginAsyncTask(this, profile, bookingManager));
				} else {
					// A null profile while logged out throws here, leaving the state at 4 and
					// skipping the listener notice.
					throw new RuntimeException("Profile is null!");
				}
			}
		}

		if (!started) {
			ToastTools.showError(this.app.getString(R.string.generic_error_processing_logout));
		}

		// Listeners hear the current state whether or not a login started, for example 1 after a
		// start or 2 when the driver is already logged in.
		notifyLoginStateListeners(mState);
		return started;
	}


	public boolean logout() {
		return logout(false);
	}


	public boolean logout(final boolean noIntegrityCheck) {
		AppLog.debug("[DRIVER STATE MANAGER] Doing logout. Forced: " + noIntegrityCheck);

		// log out driver from the static driver's profile
		boolean started = false;
		synchronized (instance) {
			// With noIntegrityCheck true the active-booking test is skipped, so a forced logout
			// needs only the logged-in state.
			if (this.canLogout(!noIntegrityCheck)) {
				mState = 3;
				started = true;
				WebnetApplication.getBookingTimer().cancelAll();
				FormatUtils.execute(new LogoutAsyncTask(this, this.getAccessToken()));
			} else {
				AppLog.debug("[DRIVER STATE MANAGER] Cannot logout. Prerequisites are not met.");
			}
		}

		// Unlike doLogin, this notifies no listeners when logout is refused.
		if (started) {
			notifyLoginStateListeners(mState);
		}

		return started;
	}


	public void addStateListener(final DriverStateListener listener) {
		addStateListener(listener, 0);
	}


	/**
	 * The flag works the opposite way from the login listeners: bit 1 requests an immediate
	 * callback with the current status and success true, while extras 0 only registers the
	 * listener.
	 */
	public void addStateListener(final DriverStateListener listener, int extras) {
		if (stateListeners.contains(listener) == false) {
			stateListeners.add(listener);
			if ((extras & 1) != 0) {
				listener.onDriverStatusChanged(getDriverStatus(), true);
			}
		}
	}


	public void removeStateListener(final DriverStateListener listener) {
		int i = stateListeners.indexOf(listener);
		if (i != -1) {
			stateListeners.remove(i);
		}
	}


	final void notifyStateListeners(final boolean success) {
		for (int i = 0; i < this.stateListeners.size(); i++) {
			DriverStateListener listener =
					(DriverStateListener) stateListeners.get(i);
			listener.onDriverStatusChanged(getDriverStatus(), success);
		}
	}


	/**
	 * Returns 0 when no profile is loaded.
	 */
	public int getDriverStatus() {
		return (driverProfile != null ? driverProfile.getStatus() : 0);
	}


	/**
	 * Only a logged-in driver without an active booking starts RequestModeChangeTask, with the
	 * mode as its single argument. Every other case tells the driver-state listeners that the
	 * change failed.
	 */
	public void changeRequestMode(final int requestMode,
								  final boolean hasActiveBooking) {
		if (isLoggedIn()) {
			if (hasActiveBooking == false) {
				FormatUtils.execute(new RequestModeChangeTask(this), new Integer[]{requestMode});
			} else {
				AppLog.warn("[DRIVER STATE MANAGER] Can't change while the active driver is having an active booking!");
				notifyStateListeners(false);
			}
		} else {
			AppLog.warn("[DRIVER STATE MANAGER] There's no signed in driver!");
			notifyStateListeners(false);
		}
	}


	public void handleDriverCommand(final String driverIdCommand) {

		if (driverProfile != null) {
			// The command runs only when its id equals the loaded profile's pk; commands for
			// another driver are logged and dropped.
			if (driverProfile.getPk().equals(driverIdCommand)) {
				FormatUtils.execute(new DriverCommandRunnable(this));
			} else {
				AppLog.debug("[DRIVER STATE MANAGER] Command for other driver. We: " + driverProfile.getPk() + " requested for: " + driverIdCommand + ". Dropping");
			}
		}  else {
			AppLog.debug("[DRIVER STATE MANAGER] No driver is logged. Skipping");
		}
	}

}
