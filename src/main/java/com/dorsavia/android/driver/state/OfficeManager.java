/*
 * Keeps the locally stored office records in step with the server for the signed-in driver.
 * syncOffice fetches one office on an AsyncTask, saves it on the background thread and posts
 * OfficeUpdatedEvent on the UI thread. syncOffices fetches the joined list on the calling thread
 * and replaces the stored stage-2 rows under the settings DAO lock. getOffice scopes every lookup
 * by the driver id held by DriverStateManager. The singleton keeps the application it was first
 * built with.
 */
package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.OfficeSettingsDao;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeStageRequestData;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.JsonUtils;
import com.cylavik.toast.ToastTools;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import logging.AppLog;

import org.json.JSONArray;

/**
 * Keeps the driver's offices in step with the server and tells the screens by OfficeUpdatedEvent
 * (a null office: the driver is no longer in that fleet) and OfficeStageEvent.
 */
public final class OfficeManager {

    /**
     * Volatile so that the double-checked getInstance sees a fully built instance from any thread.
     */
    private static volatile OfficeManager instance = null;

    WebnetApplication app;

    private OfficeManager(WebnetApplication app) {
        this.app = app;
    }

    /**
     * The app argument only matters on the first call; later calls return the existing instance
     * and ignore it.
     */
    public static OfficeManager getInstance(WebnetApplication app) {
        if (instance == null) {
            synchronized (OfficeManager.class) {
                if (instance == null) {
                    instance = new OfficeManager(app);
                }
            }
        }
        return instance;
    }

    /**
     * Records are keyed by driver and office pk, so the same office stored for another account on
     * this device is not returned.
     */
    public OfficeData getOffice(String officePk) {
        return OfficeData.find(DriverStateManager.getInstance(app).getDriverId(), officePk);
    }

    public void handleStageRequest(OfficeStageRequestData request) {
        FormatUtils.execute(new OfficeStageTask(this, request));
    }

    /**
     * Same as syncOffice; the profile supplies the access token and the local id stored with the
     * office.
     */
    public void requestOfficeSettings(DriverProfileData profile, String officePk,
                                      boolean showErrors) {
        syncOffice(profile, officePk, showErrors);
    }

    /**
     * Downloads one office with its settings, stores it and posts OfficeUpdatedEvent.
     */
    public void syncOffice(final DriverProfileData profile, final String officePk,
                           final boolean showErrors) {
        FormatUtils.execute(new AsyncTask<Void, Void, ApiResponse>() {
            // Written in doInBackground and read in onPostExecute; a non-null value there means an
            // office was parsed.
            OfficeData office = null;

            @Override
            protected ApiResponse doInBackground(Void... params) {
                ApiResponse res = DriverApiHelper.getInstance(app).getOffice(
                        profile.getAccessToken(), officePk);
                try {
                    // Status 1 is the only success value; any other status leaves office null and
                    // passes the response on unchanged.
                    if (res.getStatus() == 1) {
                        office = new OfficeData(res.getData().getJSONObject("office"));
                        office.setDriverId(profile.getLocalId());
                        office.save();
                    }
                } catch (Exception e) {
                    AppLog.warn("[OFFICE MANAGER] Invalid office received", e);
                    // The server's response is discarded and replaced by one with status -1.
                    res = new ApiResponse(-1);
                }
                return res;
            }

            @Override
            protected void onPostExecute(ApiResponse res) {
                // A 404 is the one failure that still posts the event, with a null office. Any
                // other failure stays silent unless showErrors is set, so a 500 with showErrors
                // false leaves no visible trace.
                if (office != null || res.getHttpCode() == 404) {
                    EventBus.getDefault().post(new OfficeUpdatedEvent(officePk, office));
                } else if (showErrors) {
                    ToastTools.showError(R.string.generic_server_error);
                }
            }
        });
    }

    /**
     * Replaces the stored joined offices (stage 2) with the server's list. Runs on the calling
     * thread; returns null on failure, which the caller reports.
     */
    public ArrayList syncOffices(DriverProfileData profile, boolean showErrors) {
        ApiResponse res = DriverApiHelper.getInstance(app).getJoinedOffices(
                profile.getAccessToken());
        // Returning before any delete keeps the stored offices intact when the request itself
        // fails.
        if (res.getStatus() != 1) {
            return null;
        }
        ArrayList offices = new ArrayList();
        try {
            JSONArray arr = JsonUtils.getJSONArray(res.getData(), "offices", null);
            // Held across the delete and the inserts, so other code that locks the same DAO
            // instance never sees the list half rebuilt.
            synchronized (OfficeSettingsDao.getInstance(app)) {
                // Only this driver's stage 2 rows are removed; offices in other stages stay
                // stored.
                OfficeData.deleteByStages(profile.getLocalId(), new int[]{2});
                // A missing "offices" key gives a null array; the old rows are still deleted and
                // an empty list is returned.
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    OfficeData office = new OfficeData(arr.getJSONObject(i));
                    office.setDriverId(profile.getLocalId());
                    office.save();
                    offices.add(office);
                }
            }
        } catch (Exception e) {
            // An error inside the loop comes after the delete, so offices saved before it stay
            // stored while the caller gets null.
            AppLog.warn("[OFFICE MANAGER] Office sync failed", e);
            return null;
        }
        return offices;
    }
}
