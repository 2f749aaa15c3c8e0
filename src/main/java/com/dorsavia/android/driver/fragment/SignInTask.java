/*
 * Signs an account in off the main thread in three server steps. It authorizes with login and
 * password to get an auth code, exchanges the code for access and refresh tokens, then fetches the
 * driver record with the access token. Only after all three succeed is a DriverProfileData filled,
 * given the form PIN, saved, and reported to the fragment's listener. A non-success status from a
 * step is returned as is, and an exception becomes status -2 with its message. On any failure
 * onSignInResult unlocks the UI and shows an error with the server message.
 */
package com.dorsavia.android.driver.fragment;

import android.os.AsyncTask;
import android.text.TextUtils;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.toast.JsonUtils;

import org.json.JSONObject;

public class SignInTask extends AsyncTask<Integer, Void, ApiResponse> {

    final AccountAddFragment fragment;

    protected String login;
    protected String password;
    protected String pin;
    /**
     * Filled in the background; AsyncTask runs onPostExecute only after doInBackground returns, so
     * onSignInResult sees the finished profile.
     */
    protected DriverProfileData profile = null;

    public SignInTask(AccountAddFragment fragment, String login, String password, String pin) {
        this.fragment = fragment;
        this.login = login;
        this.password = password;
        this.pin = pin;
    }

    /////////////// ASYNC TASK IMPLEMENTATION //////////

    @Override
    protected void onPreExecute() {
        fragment.parentActivity.lockUiDefault();
    }

    @Override
    protected ApiResponse doInBackground(Integer... integers) {
        return signInInBackground(integers);
    }

    @Override
    protected void onPostExecute(ApiResponse resp) {
        onSignInResult(resp);
    }

    /////////////////////////////////////////////////////

    protected ApiResponse signInInBackground(Integer... integers) {

        DriverApiHelper api = DriverApiHelper.getInstance(WebnetApplication.getInstance());
        // Kept aside so the catch block reports on a fresh response rather than on whatever server
        // response resp held at that moment.
        ApiResponse initialResp = new ApiResponse();
        ApiResponse resp = initialResp;

        try {

            // get auth code
            resp = api.authorize(login, password);
            AppLog.debug("[ACCOUNT LOGIN FRAGMENT] resp: " + resp.getStatus());

            // A failed authorize is returned unchanged, so its server message reaches the error
            // dialog.
            if (resp.getStatus() != 1) {
                return resp;
            }

            // get OAuth2 tokens
            resp = api.exchangeAuthCode(JsonUtils.getString(resp.getData(), "auth_code"));

            if (resp.getStatus() != 1) {
                AppLog.error("[ACCOUNT LOGIN FRAGMENT] Failed to get OAuthTokens: " + resp.getStatus());
                return resp;
            }

            AppLog.debug("[ACCOUNT LOGIN FRAGMENT] Got tokens...");
            String token = JsonUtils.getString(resp.getData(), "access_token");

            // create driver's profile
            profile = new DriverProfileData();
            profile.setRefreshToken(JsonUtils.getString(resp.getData(), "refresh_token"));
            profile.setAccessToken(token);

            // get driver's profile
            ApiResponse driverResp = api.getDriver(token);

            AppLog.debug("[ACCOUNT LOGIN FRAGMENT] Getting driver's profile...");
            if (driverResp.getStatus() == 1) {

                // JSONObject.getString throws when a key is missing, which lands in the catch and
                // reports status -2.
                JSONObject driverJson = driverResp.getData().getJSONObject("driver");

                profile.setPk(driverJson.getString("pk"));
                profile.setUsername(driverJson.getString("username"));
                profile.setName(driverJson.getString("name"));
                profile.setEmail(driverJson.getString("email"));
                profile.setTrackingEntityId(driverJson.getString("tracking_entity_id"));
                profile.setPin(pin);
                // save is reached only after every profile field, including the PIN, has been set.
                profile.save();
            }
            else {
                // The token response is marked -1, but the driver response is what is returned, so
                // the dialog shows that call's status and message.
                resp.setStatus(-1);
                AppLog.error("[ACCOUNT LOGIN FRAGMENT] Failed to get driver profile. Cancelling...");
                return driverResp;
            }

            // Success is reported on the token response, whose data is not read again.
            resp.setStatus(1);
        }
        catch (Exception exception) {
            resp = initialResp;
            AppLog.error("[ACCOUNT LOGIN FRAGMENT] SignIn exception ", exception);
            resp.setStatus(-2);
            resp.setMessage(exception.getMessage());
            resp.setException(exception);
        }

        return resp;
    }

    protected void onSignInResult(ApiResponse resp) {

        // On success the UI is not unlocked here; the listener receives the saved username and
        // false.
        if (resp.getStatus() == 1) {
            if (profile != null)
                fragment.listener.onAccountAdded(profile.getUsername(), false);
        }
        else {

            fragment.parentActivity.unlockUi();
            if (fragment.isSafeToShowDialog()) {

                String errStr = "";
                errStr += fragment.getString(R.string.oauth_dialog_error_account_sign_in) + "\n\n";

                // sign in failed -- send an informative message to the user
                String serverMessage = resp.getMessage();
                // A null or empty message becomes the generic unknown text, then is substituted
                // into the server-response format string.
                if (TextUtils.isEmpty(serverMessage)) {
                    serverMessage = fragment.getString(R.string.generic_unknown);
                }
                serverMessage = String.format(fragment.getString(R.string.generic_server_response), serverMessage);

                errStr += serverMessage;

                fragment.showError(errStr);
            }
        }
    }
}
