/*
 * Application subclass that wires up crash reporting, leak watching, sound, connectivity tracking
 * and the driver-side singletons at process start, then exposes them to the rest of the app
 * through static accessors and the shared instance. Logging a driver in runs a fixed chain of
 * server calls through DriverApiHelper, stopping at the first failure and then undoing the logout
 * and device-registration steps already done. Push messages from the Pusher or GCM channel are
 * stored as PushMessageData, posted to the main handler, checked against PushDedupStore by type,
 * acknowledged through NetworkService and passed to the matching manager. A reference-counted wake
 * lock keeps the device awake across this push path, and a 24-hour throttled market check covers
 * app updates.
 */
package com.dorsavia.android.driver.core;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.androidquery.service.MarketService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.fabe.android.driver.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.dorsavia.android.driver.LockActivity;
import com.dorsavia.android.driver.api.ApiConfig;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.db.OfficeSettingsDao;
import com.dorsavia.android.driver.db.PushDedupStore;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.dorsavia.android.driver.listener.LoginStateListener;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.state.MessageManager;
import com.dorsavia.android.driver.state.OfficeManager;
import com.dorsavia.android.driver.state.PushMessagePublisher;
import com.dorsavia.android.driver.state.PingManager;
import com.dorsavia.android.driver.model.BookingCancelRequestData;
import com.dorsavia.android.driver.model.BookingCompleteRequestData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.EventData;
import com.dorsavia.android.driver.model.MessageData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeStageRequestData;
import com.dorsavia.android.driver.model.PingData;
import com.dorsavia.android.driver.model.PushMessageData;
import com.dorsavia.android.driver.model.VehicleData;
import com.dorsavia.android.driver.receiver.GpsTrackerAlarmReceiver;
import com.dorsavia.android.driver.service.LocationService;
import com.dorsavia.android.driver.service.NetworkService;
import com.dorsavia.android.driver.tracking.BookingTracker;
import com.cylavik.toast.ActivityLauncher;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.JsonUtils;

import logging.AppLog;

import net.thirdparty.lib.android.LibraryInitializer;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives as a process-wide singleton: onCreate stores itself in the static instance field, and most
 * static helpers below read that field, so they only work after onCreate has run.
 */
public final class WebnetApplication extends Application {

    /**
     * Set in onCreate; the static getters and helpers that read it get null before then.
     */
    protected static WebnetApplication instance;
    protected final Handler handler = new Handler();
    /**
     * Filled by LeakCanary.install in onCreate and handed out by getRefWatcher.
     */
    private RefWatcher refWatcher;
    /**
     * Written only by checkPlayServices; it stays false if that check throws, and isReadyToStart
     * uses it to decide whether a logged-in session is resumed at startup.
     */
    protected static boolean playServicesAvailable = false;
    /**
     * appName, versionName, versionCode and packageInfo are filled together by loadPackageInfo and
     * stay null if that lookup fails.
     */
    protected static String appName = null;
    protected static String versionName = null;
    protected static Integer versionCode = null;
    protected static PackageInfo packageInfo = null;
    protected SharedPreferences preferences;
    /**
     * Public static slot that onCreate only reads; when it is still null at that point, the
     * delayed location checks are never scheduled.
     */
    public static LocationService locationService;
    protected static SoundPool soundPool = null;
    /**
     * Maps a sound type (0, 1 or 10, see initSounds) to the id SoundPool.load returned for it;
     * playSound looks types up here.
     */
    protected static HashMap soundIds = new HashMap();
    /**
     * Created once in onCreate with this application and shared through getBookingTimer.
     */
    protected static BookingTimer bookingTimer;
    /**
     * Raised and lowered by incrementActivityCount and decrementActivityCount; it is never checked
     * against zero, so unbalanced calls can drive it negative.
     */
    protected Integer activityCount = 0;
    /**
     * Guards the lock screen so that at most one LockActivity launch happens until hideLockScreen
     * clears the flag.
     */
    protected AtomicBoolean lockShown = new AtomicBoolean(false);
    protected BookingManager bookingManager;
    protected PushMessagePublisher pushPublisher;
    protected DriverStateManager driverSession;
    /**
     * Starts as true and is overwritten by registerConnectivity with the state of the active
     * network at startup.
     */
    protected static Boolean connected = true;
    protected static NetworkInfo activeNetworkInfo;
    /**
     * Matches the platform connectivity-change broadcast that connectivityReceiver listens to once
     * registerConnectivity has run.
     */
    protected IntentFilter connectivityFilter = new IntentFilter(
            "android.net.conn.CONNECTIVITY_CHANGE");
    protected BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(
            this);
    private boolean active = false;
    /**
     * Registered with the driver session in onCreate, before any resume logic, so it sees the
     * state change that notifyStateChanged sends there.
     */
    protected LoginStateListener loginServicesListener = new LoginServicesListener(
            this);
    protected static JSONObject emptyJson = new JSONObject();
    BookingTracker bookingTracker;
    protected OfficeManager officeManager;

    public static WebnetApplication getInstance() {
        return instance;
    }

    /**
     * Reads a boolean resource that can differ per device configuration; any failure, such as
     * calling before onCreate has set instance, gives false.
     */
    public static boolean isTablet() {
        boolean tablet;
        try {
            tablet = instance.getResources().getBoolean(R.bool.sys_is_tablet);
        } catch (Exception e) {
            AppLog.info("[WEBNET APPLICATION] isTablet error", e);
            tablet = false;
        }
        return tablet;
    }

    public static boolean isPlayServicesAvailable() {
        return playServicesAvailable;
    }

    public static PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public static String getVersionName() {
        // Gives "N/A" until loadPackageInfo has stored a name; after that the value carries the
        // "v" prefix, for example "v2.3".
        return versionName == null ? "N/A" : versionName;
    }

    public static Integer getVersionCode() {
        return versionCode;
    }

    public static String getAppName() {
        return appName;
    }

    public static void playSound(int type) {
        playSound(type, false);
    }

    /**
     * Types with no loaded sound skip playback but still vibrate when asked; before initSounds the
     * map is empty, so the null soundPool is never touched.
     */
    public static void playSound(int type, boolean vibrate) {
        Integer id = (Integer) soundIds.get(type);
        AppLog.info(
                "[WEBNET APPLICATION] Play sound, type: " + type + ", soundId"
                        + id);
        if (id != null) {
            // Plays at full left and right volume with priority 1, no loop and normal rate;
            // SoundPool returns 0 when the sound could not start.
            int streamId = soundPool.play(id, 1, 1, 1, 0, 1);
            if (streamId == 0) {
                AppLog.info("[WEBNET APPLICATION] Failed to play sound: " + id);
            }
        }
        if (vibrate) {
            vibrate();
        }
    }

    public static void vibrate() {
        Vibrator vib = (Vibrator) instance
                .getSystemService(Context.VIBRATOR_SERVICE);
        if (vib != null) {
            // The pattern starts at once, then buzzes three times for 250 ms with 150 ms pauses,
            // and the -1 repeat index makes it play a single time.
            vib.vibrate(new long[]{0, 250, 150, 250, 150, 250, 150}, -1);
        }
    }

    public static BookingTimer getBookingTimer() {
        return bookingTimer;
    }

    /**
     * The context argument is not used; every caller gets the same watcher from the shared
     * instance.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return instance.refWatcher;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The order matters: instance must be set before loadPackageInfo and checkPlayServices, which
     * read it, and every manager must exist before the login listener is added and the session may
     * be resumed.
     */
    @Override
    public void onCreate() {
        // Loads AsyncTask on the thread running onCreate before any other code can touch it; a
        // failure here is only logged.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Exception e) {
            AppLog.warn("[WEBNET APPLICATION] Workaround for android bug #20915 didn't work");
        }
        super.onCreate();
        LibraryInitializer.init(this);
        AppLog.debug("[WEBNET APPLICATION] App started");
        // Assigned after super.onCreate and the library init, so code run inside those calls still
        // sees the old instance value.
        instance = this;
        this.refWatcher = LeakCanary.install(this);
        loadPackageInfo();
        Crashlytics crashlytics = null;
        try {
            String packageName = getPackageName();
            boolean isStage = packageName!=null && packageName.contains(".staging");
            boolean crashlyticsDisabled = false;
            AppLog.info("[WEBNET APPLICATION] Fabric/Crashlytics disabled == " + crashlyticsDisabled);
            // Crashlytics is built with its core kit enabled; any failure while setting up Fabric
            // or sending the "app started" event is logged and startup carries on.
            crashlytics = new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder()
                            .disabled(crashlyticsDisabled)
                            .build())
                    .build();
            Fabric.with(new Fabric.Builder(this)
                    .debuggable(false)
                    .kits(crashlytics)
                    .build()
            );
            Answers.getInstance().logCustom(new CustomEvent("app started"));
        } catch (Exception e) {
            AppLog.warn("[WEBNET APPLICATION] Initializing Crashlytics failed, e = " + e.getMessage());

        }
        try {
            // Turns off HTTP keep-alive for connections made later in the process; errors here
            // only log a warning.
            System.setProperty("http.keepAlive", "false");
        } catch (Exception e) {
            AppLog.warn("[WEBNET APPLICATION] applying http keepalive patch failed");
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        driverSession = DriverStateManager.getInstance(this);
        bookingManager = BookingManager.getInstance(this);
        bookingTimer = new BookingTimer(this);
        pushPublisher = PushMessagePublisher.getInstance(this);
        bookingTracker = BookingTracker.getInstance(this);
        this.officeManager = OfficeManager.getInstance(this);
        // Play services must be checked before isReadyToStart below, which only reads the stored
        // flag.
        checkPlayServices();
        registerConnectivity();
        initSounds();
        driverSession.addLoginStateListener(loginServicesListener, 1);
        // A stored session is resumed only when play services are available and the driver is
        // already logged in: bookings are downloaded, tracking starts and listeners are told of
        // the state.
        if (isReadyToStart()) {
            if (driverSession.isLoggedIn()) {
                bookingManager.scheduleDownload();
                bookingTracker.start();
                driverSession.notifyStateChanged();
            }
        }
        if (locationService == null) {
            AppLog.warn("[WEBNET APPLICATION] Wasn't able to get LocationTrackingHelper-instance");
        } else {
            // The same task is posted three times, running 5, 20 and 60 seconds after startup on
            // the main handler.
            LocationCheckTask checkTask = new LocationCheckTask(this);
            handler.postDelayed(checkTask, 5000);
            handler.postDelayed(checkTask, 20000);
            handler.postDelayed(checkTask, 60000);
        }

    }

    /**
     * Kept as its own method so the startup gate has one place; it currently depends only on play
     * services.
     */
    protected boolean isReadyToStart() {
        return isPlayServicesAvailable();
    }

    /**
     * Any result other than SUCCESS, such as a missing or outdated install, sets the flag to
     * false; if the call throws, the flag keeps its previous value.
     */
    protected void checkPlayServices() {
        // check if play services available
        try {
            int result = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(instance);
            switch (result) {
                case ConnectionResult.SUCCESS:
                    playServicesAvailable = true;
                    break;
                default:
                    playServicesAvailable = false;
            }
        } catch (Exception e1) {
            AppLog.info(
                    "[WEBNET APPLICATION] Checking google play services availability failed.",
                    e1);
        }
    }

    /**
     * Uses instance rather than this, so it must run after instance is set in onCreate; on failure
     * the version fields stay null and getVersionName reports "N/A".
     */
    protected void loadPackageInfo() {
        try {
            packageInfo = instance.getPackageManager().getPackageInfo(
                    instance.getPackageName(), 0);
            if (!"api.fleet-backend.example".equals(ApiConfig.getEnvironment())
                    && "stage".equals(ApiConfig.getEnvironment())) {

            }
            versionName = "v" + packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            appName = instance.getString(R.string.app_name);
        } catch (Exception e) {
            AppLog.info("[WEBNET APPLICATION] Failed to get packageInfo", e);
        }
    }

    /**
     * Runs the login steps in order (token refresh, profile, settings, vehicles, joined offices,
     * device registration, server login, booking import); each step runs only while resp is still
     * null, so the first failing response is the one returned.
     */
    public ApiResponse loginDriver(DriverProfileData data) {
        boolean createUser = false;
        boolean loggedIn = false;
        boolean deviceRegistered = false;
        ApiResponse resp = null;
        AppLog.info("[WEBNET APPLICATION] Logging driver to the server...");
        // A state other than 1 is only logged; login goes on regardless.
        if (driverSession.getState() != 1) {
            AppLog.warn("[WEBNET APPLICATION] Ignoring invalid login-state, state = "
                    + driverSession.getState());
        }
        // Without a GCM registration id the method returns status -2 at once, before any server
        // call or rollback.
        if (GcmRegistration.getRegistrationId(instance) == null) {
            AppLog.warn("[WEBNET APPLICATION] At this point GCM ID have to be set! Exiting.");
            resp = new ApiResponse(-2);
            resp.setMessage(instance
                    .getString(R.string.system_gcm_registration_failed));
            return resp;
        }
        DriverApiHelper api = DriverApiHelper.getInstance(instance);
        try {
            if (!createUser) {
                // createUser is always false here, so the token refresh always runs first and its
                // new access token is saved before the calls that use it.
                ApiResponse result = api.refreshToken(data);
                if (result.isSuccess()) {
                    data.setAccessToken(result.getData().getString("access_token"));
                    data.save();
                } else {
                    resp = result;
                }
            }
            if (resp == null) {
                ApiResponse result = api.getDriver(data.getAccessToken());
                // A status of exactly 1 counts as success for these steps; the fetched driver JSON
                // is copied onto the passed profile so the caller's object is updated in place.
                if (result.getStatus() == 1) {
                    data.copyFrom(new DriverProfileData(result.getData().getJSONObject(
                            "driver")));
                    data.save();
                } else {
                    resp = result;
                }
            }
            if (resp == null) {
                ApiResponse result = api.getDriverSettings(data.getAccessToken());
                if (result.getStatus() == 1) {
                    JSONObject settings = JsonUtils.getJSONObject(result.getData(),
                            "tracking");
                    data.setTrackingEngine(JsonUtils.getString(settings, "engine"));
                    data.setTrackingMeasure(JsonUtils.getString(settings, "measure"));
                    // A missing frequency becomes 10 and a missing idle frequency becomes 0, so
                    // the profile always ends up with numeric tracking settings.
                    data.setTrackingFrequency(JsonUtils.getInteger(settings, "frequency", 10).intValue());
                    data.setTrackingIdleFrequency(JsonUtils.getInteger(settings, "frequency_idle",
                            0).intValue());
                    data.save();
                } else {
                    resp = result;
                }
            }
            // remove all push messages from db
            PushMessageData.deleteForDriver(data.getLocalId());

            // The push-message deletion just above runs even when an earlier step already failed;
            // the vehicle list is replaced only after a successful fetch, so a failed call leaves
            // the old vehicles in place.
            if (resp == null) {
                ApiResponse result = api.getVehicle(data.getAccessToken());
                if (result.getStatus() == 1) {
                    VehicleData.deleteForDriver(data.getLocalId());
                    JSONArray arr = JsonUtils.getJSONArray(result.getData(), "vehicles");
                    for (int i = 0; i < arr.length(); i++) {
                        VehicleData vehicle = new VehicleData(arr
                                .getJSONObject(i));
                        vehicle.setDriverId(data.getLocalId());
                        vehicle.save();
                        // store selected vehicles
                    }
                } else {
                    resp = result;
                }
            }
            if (resp == null) {
                ApiResponse result = api.getJoinedOffices(data.getAccessToken());
                if (result.getStatus() == 1) {
                    // Only stored offices with stage 2 for this driver are removed before the
                    // fetched list is saved, and the DAO singleton is locked so no other holder of
                    // that lock runs office changes between the delete and the inserts.
                    int[] stages = new int[]{2};
                    synchronized (OfficeSettingsDao.getInstance(instance)) {
                        OfficeData.deleteByStages(data.getLocalId(), stages);
                        JSONArray arr = JsonUtils.getJSONArray(result.getData(),
                                "offices", null);
                        // A missing "offices" array is logged but not treated as failure, so login
                        // continues with no offices of that stage stored.
                        if (arr != null) {
                            AppLog.info("[WEBNET APPLICATION] received " + arr.length() + " offices with stage 'joined'");
                            OfficeData office;
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject jsonObject = arr.getJSONObject(i);
                                AppLog.info("[WEBNET APPLICATION] office #" + i + ":\n" + jsonObject.toString());
                                office = new OfficeData(jsonObject);
                                office.setDriverId(data.getLocalId());
                                AppLog.info("[WEBNET APPLICATION] office stored at idx " + office.save());
                            }
                        } else {
                            AppLog.warn("[WEBNET APPLICATION] didn't received any offices with stage 'joined'");
                        }
                    }
                } else {
                    resp = result;
                }
            }
            if (resp == null) {
                // deviceRegistered and loggedIn record which server-side steps succeeded, so the
                // rollback at the end undoes exactly those.
                ApiResponse result = api.registerDevice(data.getAccessToken());
                if (result.getStatus() == 1) {
                    deviceRegistered = true;
                } else {
                    resp = result;
                }
            }
            if (resp == null) {
                // This step checks hasError instead of status 1, so any response without an error
                // counts as a successful login.
                ApiResponse result = api.login(data.getAccessToken());
                if (!result.hasError()) {
                    loggedIn = true;
                } else {
                    resp = result;
                }
            }
            // The bookings stored for this driver are cleared with a null status before "active"
            // and "pending" bookings are imported again with the new token.
            if (resp == null) {
                bookingManager.clearBookingsByStatus(data,
                        null);
                ApiResponse result = bookingManager.importBookings(data.getAccessToken(), data,
                        "active,pending", false);
                if (result.hasError()) {
                    resp = result;
                }
            }
            if (resp == null) {
                resp = new ApiResponse(1);
            }
        } catch (Exception e) {
            // Any exception, including a missing JSON field in a response, becomes status -1 with
            // the exception text as message, and then goes through the same rollback.
            resp = new ApiResponse(-1);
            resp.setMessage(e.toString());
        }
        // For a failed login, the server login and device registration done so far are reversed
        // and booking tracking is stopped, so nothing is left half set up.
        if (resp.getStatus() != 1) {

            if (loggedIn) {
                api.logout(data.getAccessToken());
            }

            if (deviceRegistered) {
                api.unregisterDevice(data.getAccessToken());
            }
            bookingTracker.stop();

        }

        return resp;
    }

    /**
     * Undoes a session: unregisters the device, stops tracking, clears the active booking and logs
     * a sign-out event; a state other than 3 is only logged, and any exception stops the remaining
     * steps but is swallowed.
     */
    public void logoutDriver(DriverProfileData profile) {
        if (driverSession.getState() != 3) {
            AppLog.warn("[WEBNET APPLICATION] Ignoring invalid login-state, state = "
                    + driverSession.getState());
        }
        try {
            DriverApiHelper dataClient = DriverApiHelper
                    .getInstance(instance);
            dataClient.unregisterDevice(profile.getAccessToken());
            bookingTracker.stop();
            bookingManager.clearActiveBooking();
            EventData.log(R.string.event_log_sign_out);
        } catch (Exception e) {
            AppLog.warn("[WEBNET APPLICATION] Logout procedure failed, e="
                    + e.getMessage());
        }
    }

    /**
     * Returns null when the session holds no profile, which is what sendPushStatus then sends as
     * the token.
     */
    public String getAccessToken() {
        DriverProfileData data = driverSession.getProfile();
        return data != null ? data.getAccessToken() : null;
    }

    public void incrementActivityCount() {
        this.activityCount++;
    }

    public void decrementActivityCount() {
        this.activityCount--;
    }

    public boolean isLockShown() {
        return lockShown.get();
    }

    /**
     * compareAndSet lets only the first caller launch LockActivity; later calls return false until
     * hideLockScreen resets the flag.
     */
    public boolean showLockScreen(BaseActivity activity) {
        if (lockShown.compareAndSet(false, true)) {
            ActivityLauncher.startActivity(activity, LockActivity.class);
            activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
            return true;
        }
        return false;
    }

    public void hideLockScreen() {
        lockShown.set(false);
    }

    /**
     * The wake lock is taken before parsing so the device stays awake until the queued task runs;
     * it is released here only when parsing or storing fails.
     */
    public void onPusherMessage(String message) {
        acquireWakeLock();
        try {
            JSONObject json = new JSONObject(message);
            PushMessageData pmsg = new PushMessageData();
            pmsg.setDriverId(driverSession.getDriverId());
            pmsg.setChannel("pusher");
            pmsg.setPayload(json);
            pmsg.setType(JsonUtils.getString(json, "type"));
            // The message is stored before it is handled, so later status updates in
            // handlePushMessage change this stored row.
            pmsg.insert();
            // Handling is posted to the main-thread handler, so handlePushMessage runs on the main
            // thread after this method returns.
            handler.post(new PushMessageTask(this, pmsg));
        } catch (Exception e) {
            AppLog.warn("[WEBNET APPLICATION] Error in processing Pusher push-message");
            releaseWakeLock();
        }
    }

    /**
     * GCM messages that arrive while no driver is logged in are dropped without taking the wake
     * lock or storing anything.
     */
    public void onGcmMessage(Intent intent) {
        if (driverSession.isLoggedIn()) {
            acquireWakeLock();
            try {
                // Copies a fixed set of string extras into JSON; with org.json a null value
                // removes the key, so extras the intent lacks simply do not appear in the payload.
                JSONObject json = new JSONObject();

                json.put("creation", intent.getStringExtra("creation"));
                json.put("driver_pk", intent.getStringExtra("driver_pk"));

                json.put("type", intent.getStringExtra("type"));

                json.put("booking", intent.getStringExtra("booking"));
                json.put("param", intent.getStringExtra("param"));
                json.put("message", intent.getStringExtra("message"));
                json.put("ping", intent.getStringExtra("ping"));
                json.put("request", intent.getStringExtra("request"));
                json.put("office_pk", intent.getStringExtra("office_pk"));
                json.put("driver_stage", intent.getStringExtra("driver_stage"));


                AppLog.info("[WEBNET APPLICATION] message: " + json);
                PushMessageData pmsg = new PushMessageData();
                pmsg.setDriverId(driverSession.getDriverId());
                pmsg.setChannel("gcm");
                pmsg.setPayload(json);
                pmsg.setType(intent.getStringExtra("type"));
                pmsg.insert();
                handler.post(new PushMessageTask(this, pmsg));
            } catch (Exception e) {
                AppLog.warn("[WEBNET APPLICATION] Error in processing Pusher push-message");
                releaseWakeLock();
            }
        }
    }

    /**
     * Sends a stored push to the handler for its "type"; each branch sets a reference id, asks
     * PushDedupStore whether the push is new and records "ok", "duplicate", "invalid" or "unknown"
     * as the stored status.
     */
    protected void handlePushMessage(PushMessageData data) {
        try {
            AppLog.info("[WEBNET APPLICATION] push message received " + data.getPayload().toString(4));
        } catch (JSONException e) {
            AppLog.info("[WEBNET APPLICATION] error decoding push notification ", e);
        }


        // Only warns; handling goes ahead even when the lock has already timed out or was never
        // taken.
        if (wakeLock == null || !wakeLock.isHeld()) {
            AppLog.warn("[WEBNET APPLICATION] WakeLock not acquired!");
        }
        // Stays "unknown" in the report for types whose branch does not set it: location-request,
        // office-stage, update-fleet and unknown types.
        String pushId = "unknown";
        try {
            JSONObject payload = data.getPayload();
            String channel = data.getChannel();
            String msgType = JsonUtils.getString(payload, "type");
            String creation = JsonUtils.getString(payload, "creation");

            // One dedup store is shared by all branches; the creation value is passed with each
            // key.
            PushDedupStore pushDedup = PushDedupStore
                    .getInstance(WebnetApplication.getInstance());

            AppLog.info("[WEBNET APPLICATION] push message (" + channel
                    + ") type: " + msgType + " payload: " + payload);
			/*
			 * location requests
			 */
            if ("location-request".equals(msgType)) {
                // The request URL inside the nested "request" JSON serves as the dedup key; a new
                // request is acknowledged and then fires a broadcast to GpsTrackerAlarmReceiver.
                String requestUrl = null;
                try {
                    JSONObject json = new JSONObject(JsonUtils.getString(
                            payload, "request"));
                    requestUrl = JsonUtils.getString(json, "url", null);
                    data.setReferenceId(requestUrl);
                    if (pushDedup.isNew(msgType, requestUrl, creation)) {
                        data.setStatus("ok").update();

                        acknowledgePushOk(data);
                        sendBroadcast(new Intent(this, GpsTrackerAlarmReceiver.class));
                    } else {
                        data.setStatus("duplicate").update();
                    }
                } catch (Exception e) {
                    data.setStatus("invalid").update();
                }
            }
			/*
			 * new push booking
			 */
            else if ("booking".equals(msgType)) {
                AppLog.info("[WEBNET APPLICATION] New push booking arrived ("
                        + channel + ") ");
                try {
                    JSONObject json = new JSONObject(JsonUtils.getString(
                            payload, "booking"));
                    // The booking pk is the dedup key; if the nested booking JSON or its pk is
                    // missing, the catch marks the push invalid and nothing is acknowledged.
                    pushId = json.getString("pk");
                    data.setReferenceId(pushId);
                    if (pushDedup.isNew(msgType, pushId, creation)) {
                        AppLog.info("[WEBNET APPLICATION] New push booking arrived ("
                                + channel + "): OK");
                        data.setStatus("ok").update();
                        // ack if accepted to stop sending push
                        acknowledgePushOk(data);
                        JSONObject param = JsonUtils.getJSONObject(json, "param");
                        bookingManager.handleRedispatch(pushId, param, driverSession.getDriverId());
                    } else {
                        AppLog.info("[WEBNET APPLICATION] New push booking arrived ("
                                + channel + "): duplicate");
                        data.setStatus("duplicate").update();
                    }
                } catch (Exception e) {
                    AppLog.info("[WEBNET APPLICATION] New push booking arrived ("
                            + channel + "): invalid");
                    data.setStatus("invalid").update();
                }
            }
			/*
			 * updated booking
			 */
            else if ("updated-booking".equals(msgType)) {
                AppLog.info("[WEBNET APPLICATION] Updating booking: "
                        + JsonUtils.getString(payload, "booking"));

                try {
                    JSONObject json = new JSONObject(JsonUtils.getString(
                            payload, "booking"));
                    pushId = json.getString("pk");
                    data.setReferenceId(pushId);
                    // A new update triggers a fetch of that booking from the server instead of
                    // using the pushed fields; the true flag is passed on to the booking manager.
                    if (pushDedup.isNew(msgType, pushId, creation)) {
                        data.setStatus("ok").update();

                        // ack if accepted to stop sending push
                        acknowledgePushOk(data);
                        bookingManager.fetchUpdatedBooking(pushId,
                                driverSession.getDriverId(), true);
                    } else {
                        data.setStatus("duplicate").update();
                    }
                } catch (Exception e) {
                    data.setStatus("invalid").update();
                }
            }
			/*
			 * completed booking
			 */
            else if ("completed-booking".equals(msgType)) {
                AppLog.info("[WEBNET APPLICATION] booking completed");
                // Completion and cancellation have their own dedup checks that take the parsed
                // request; neither branch has a local catch, so a parse error falls to the outer
                // handler, which skips the report and releases the wake lock.
                BookingCompleteRequestData completeData = new BookingCompleteRequestData(JsonUtils.getString(payload, "booking"));
                pushId = completeData.getBookingPk();
                data.setReferenceId(pushId);
                if (pushDedup.isNewCompleteRequest(completeData, creation)) {
                    data.setStatus("ok").update();
                    acknowledgePushOk(data);
                    completeData.setDriverId(driverSession.getDriverId());
                    bookingManager.handleCompleteRequest(completeData);
                } else data.setStatus("duplicate").update();
            }

			/*
			 * cancelled booking
			 */
            else if ("cancelled-booking"
                    .equals(msgType)) {
                AppLog.info("[WEBNET APPLICATION] Cancelling booking: "
                        + JsonUtils.getString(payload, "booking"));
                BookingCancelRequestData cancelData = new BookingCancelRequestData(JsonUtils.getString(payload,"booking"));
                pushId = cancelData.getBookingPk();
                data.setReferenceId(pushId);
				if (pushDedup.isNewCancelRequest(cancelData,creation)) {
                    data.setStatus("ok").update();
				
				// ack if accepted to stop sending push
                    acknowledgePushOk(data);

                    cancelData.setDriverId(driverSession.getDriverId());
                    bookingManager.handleCancelRequest(cancelData);
				}
				else data.setStatus("duplicate").update();
            }
			/*
			 * new message push
			 */
            else if ("message".equals(msgType)) {

                AppLog.debug("[WEBNET APPLICATION]  New message arrived: "
                        + JsonUtils.getString(payload, "message"));
				// The message pk is the key, and MessageManager gets the parsed message only after
				// the ack.
				MessageData messageData = new MessageData(JsonUtils.getString(payload, "message"));
                pushId = messageData.getPk();
                data.setReferenceId(pushId);
				if (pushDedup.isNewMessage(messageData,creation)) {
                    data.setStatus("ok").update();
					
					// ack if accepted to stop sending push
                    acknowledgePushOk(data);

                    MessageManager.getInstance(instance).handleMessage(
                            messageData);
				}
				else data.setStatus("duplicate").update();

            }
			/*
			 * ping message data
			 */
            else if ("ping".equals(msgType)) {
                AppLog.debug("[WEBNET APPLICATION]  Ping received: "
                        + JsonUtils.getString(payload, "ping"));

                PingData pingData = new PingData(JsonUtils.getString(payload, "ping"));
                // The key joins pk and creation as text, for example pk "17" with creation "100"
                // gives "17100", so one pk with different creation times is stored with different
                // reference ids.
                pushId = pingData.getPk() + pingData.getCreation();
                data.setReferenceId(pushId);
                // Unlike the other branches, a new ping is handled without acknowledging it to the
                // server.
                if (pushDedup.isNewPing(pingData, creation)) {
                    data.setStatus("ok").update();
                    PingManager.getInstance(this).handlePing(pingData);
                } else data.setStatus("duplicate").update();
            }
			/*
			 * driver settings update
			 */
            else if ("update-driver-settings".equals(msgType)) {
                // The driver pk alone is the dedup key, and driverSession receives it to act on
                // the settings change.
                String driverPk = JsonUtils.getString(payload, "driver_pk");
                pushId = driverPk;
                data.setReferenceId(pushId);
                if (pushDedup.isNew(msgType,driverPk,creation)) {
                    data.setStatus("ok").update();
                    AppLog.debug("[WEBNET APPLICATION]  Driver Update Settings request arrived. DriverPK: " + driverPk);
                    driverSession.handleDriverCommand(driverPk);
                } else data.setStatus("duplicate").update();
            }
			/*
			 * driver's stage in an office changed
			 */
            else if ("office-stage".equals(msgType)) {

                try {
                    // getString throws when a field is missing, so a push lacking any of the three
                    // fields is marked invalid by the catch.
                    String officePk = payload.getString("office_pk");
                    String driverPk = payload.getString("driver_pk");
                    String driverStage = payload.getString("driver_stage");
                    // Office pk and stage are joined as the reference id, for example "5" and
                    // "joined" give "5joined", before the dedup check.
                    data.setReferenceId(officePk + driverStage);
                    // A repeat here is recorded with status "invalid" rather than "duplicate", and
                    // a new push is acknowledged without setting status "ok".
                    if (pushDedup.isNewPush(data,creation)) {
                        acknowledgePushOk(data);
                        OfficeStageRequestData stageRequest = new OfficeStageRequestData();
                        stageRequest.setOfficePk(officePk).setDriverPk(driverPk).setDriverStage(driverStage);
                        OfficeManager.getInstance(instance).handleStageRequest(stageRequest);
                    } else data.setStatus("invalid").update();
                } catch (Exception e) {
                    data.setStatus("invalid").update();
                }

            } else if ("update-fleet".equals(msgType)) {
                AppLog.info("[WEBNET APPLICATION] Office update notification received: push = " + payload.toString());
                try {
                    String officePk = payload.getString("office_pk");
                    // The reference id joins office pk and driver pk; a new push is acknowledged
                    // and the office is then synced for the current profile with the false flag.
                    data.setReferenceId(officePk + payload.getString("driver_pk"));
                    if (pushDedup.isNewPush(data,creation)) {
                        acknowledgePushOk(data);
                        DriverProfileData driver = driverSession.getProfile();
                        officeManager.syncOffice(driver, officePk, false);
                    } else data.setStatus("invalid").update();
                } catch (Exception e) {
                    data.setStatus("invalid").update();
                }
            } else {
                // Unknown types are stored with status "unknown", are not acknowledged and still
                // reach the report below.
                AppLog.warn("[WEBNET APPLICATION] Unknown push message type: "
                        + msgType);
                data.setStatus("unknown").update();
            }
            // Every type that gets here without an exception, whether new, duplicate or unknown,
            // is reported with channel, type, reference and driver pk (null without a profile).
            DriverProfileData profile = driverSession.getProfile();
            String driverId = profile != null ? profile.getPk() : null;
            PushReportTask reportTask = new PushReportTask(this);
            FormatUtils.execute(reportTask, new String[]{channel, msgType, pushId, driverId});
        } catch (Exception e) {
            // On any exception the report is skipped and one wake-lock hold is released.
            AppLog.info("[WEBNET APPLICATION] Error in push message handling, e = ",e);
            releaseWakeLock();
        }

    }

    protected void acknowledgePushOk(PushMessageData data) {
        sendPushStatus(data, "ok");
    }

    /**
     * Takes one more wake-lock hold before starting NetworkService, which receives the token, push
     * type, reference id, status and channel to send the push status.
     */
    protected void sendPushStatus(PushMessageData data, String status) {
        acquireWakeLock();
        Intent intent = new Intent(getInstance(), NetworkService.class);
        intent.putExtra("access_token", getAccessToken());
        intent.putExtra("type", data.getType());
        intent.putExtra("pk", data.getReferenceId());
        intent.putExtra("status", status);
        intent.putExtra("channel", data.getChannel());
        startService(intent);
    }

    /**
     * Sound types 0, 1 and 10 map to the new-booking, booking-update and new-message sounds;
     * SoundPool loads them asynchronously, so a play right after start may fail and log.
     */
    protected void initSounds() {
        // The pool allows up to 10 streams at once on the system audio stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
        soundIds.put(0,
                soundPool.load(this, R.raw.booking_notification, 1));
        soundIds.put(1,
                soundPool.load(this, R.raw.booking_update, 1));
        soundIds.put(10,
                soundPool.load(this, R.raw.message_new, 1));
    }

    /**
     * Registers the receiver first, then seeds the static fields from the current active network,
     * so they hold a value before any broadcast arrives.
     */
    protected synchronized void registerConnectivity() {
        instance.registerReceiver(connectivityReceiver, connectivityFilter);
        ConnectivityManager cm = (ConnectivityManager) instance
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, for example with no connection at all, sets connected to false.
        activeNetworkInfo = cm.getActiveNetworkInfo();
        connected = activeNetworkInfo != null ? activeNetworkInfo
                .isConnected() : false;

    }

    /**
     * The lock turns the screen on bright when acquired, not just the CPU.
     */
    private PowerManager.WakeLock createWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        return pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakelook");
    }

	/*
	 * WakeLock
	 */

    /**
     * Wake lock
     */
    volatile PowerManager.WakeLock wakeLock;
    /**
     * Guards wakeLock and heldWakeLockCount together so acquire and release update them as one
     * step.
     */
    private Object wakeLockMonitor = new Object();
    /**
     * Counts outstanding acquire calls; the platform lock is held once, however many callers hold
     * it.
     */
    private volatile int heldWakeLockCount = 0;

    /**
     * Reports false when the lock was never created or was dropped by a final release.
     */
    public boolean isWakeLockHeld() {
        synchronized (wakeLockMonitor) {
            return wakeLock == null ? false : wakeLock.isHeld();
        }
    }

    /**
     * Acquires the wake lock.
     */
    public void acquireWakeLock() {
        // The warning is built inside the lock but logged after it, so logging never happens while
        // the monitor is held.
        String warning = null;

        synchronized (wakeLockMonitor) {
            if (wakeLock == null) {
                wakeLock = createWakeLock();
            }

            if (wakeLock != null) {
                // This case means the earlier 120-second timeout ran out while holders still
                // counted on the lock.
                if (!wakeLock.isHeld() && heldWakeLockCount > 0) {
                    warning = "not held while mHeldWakeLockCount > 0";
                }

                if (!wakeLock.isHeld()) {
                    // The lock is taken with a 120 000 ms timeout, so it frees itself after two
                    // minutes even without a matching release.
                    wakeLock.acquire(120 * 1000);
                }

                // The count grows on every call, even when the lock was already held, and each
                // call needs one release.
                ++heldWakeLockCount;

                AppLog.info("[WEBNET APPLICATION] held count after acquire = "
                        + heldWakeLockCount);
            }
        }

        if (warning != null) {
            AppLog.warn(warning);
        }
    }

    /**
     * Releases the wake lock.
     */
    public void releaseWakeLock() {
        // Only the last outstanding release frees the platform lock: starting from a count of 2,
        // one call gives 1 and a second call releases the lock, sets the count to 0 and drops the
        // object.
        String warning = null;

        synchronized (wakeLockMonitor) {
            if (wakeLock != null) {
                // The final release also resets the count and drops the lock, so the next acquire
                // creates a new one.
                if (heldWakeLockCount == 1) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    } else {
                        warning = "not held while mHeldWakeLockCount == 1 (could also be a timeout)";
                    }

                    heldWakeLockCount = 0;
                    wakeLock = null;
                } else if (heldWakeLockCount > 1) {
                    --heldWakeLockCount;
                } else {
                    // Reached when the lock object exists but the count is 0; the state is left as
                    // it is and only a warning is logged.
                    warning = "released while mHeldWakeLockCount == 0";
                }

                AppLog.info("[WEBNET APPLICATION] held count after release = "
                        + heldWakeLockCount);
            } else {
                warning = "[WEBNET APPLICATION] cannot release, mWakeLock == null";
            }
        }

        if (warning != null) {
            AppLog.warn(warning);
        }
    }

    /**
     * version check
     */

    public void checkAppVersion(Activity context) {
        // Runs the market check at most once per 24 hours (86 400 000 ms), keyed on a timestamp
        // stored in the default preferences.
        long lastCheckTs = preferences
                .getLong("last_version_check_ts", 0);
        long now = System.currentTimeMillis();
        // The new timestamp is committed before the check, so a failed check still waits a full 24
        // hours before the next try.
        if (now - lastCheckTs > TimeUnit.HOURS.toMillis(24)) {
            // store last version check time
            preferences.edit().putLong("last_version_check_ts", now)
                    .commit();
            try {
                // The check runs for the current default locale at level 0, and any exception from
                // it is only logged.
                MarketService ms = new MarketService(context);
                ms.locale(Locale.getDefault().toString());
                ms.level(0).checkVersion();
            } catch (Exception e) {
                AppLog.info("Version check failed", e);
            }
        } else {
            AppLog.info("Last app version check done within 24h");
        }
    }

}
