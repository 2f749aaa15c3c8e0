/*
 * Registers a driver account off the main thread and reports the outcome to an
 * AccountRegisterFragment. registerAccount chains four server calls: sign-up, authorization for an
 * auth code, an exchange of that code for tokens, and a fetch of the driver profile. When all four
 * succeed it fills and saves a DriverProfileData and returns status 1. showResult then closes the
 * form and passes the username to the fragment's host, or shows an error that includes the
 * server's message.
 */
package com.dorsavia.android.driver.fragment;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.toast.JsonUtils;
import logging.AppLog;

import org.json.JSONObject;

public class RegisterAccountTask extends AsyncTask<Void,Void,ApiResponse> {
    
    /**
     * Holds a complete profile only after every step in registerAccount succeeded; showResult
     * notifies the host only when it is non-null.
     */
    protected DriverProfileData profile = null;
    protected String login;
    protected String password;
    protected String email;
    protected String phone;
    protected String pin;
    
    final AccountRegisterFragment fragment;
    
    public RegisterAccountTask(AccountRegisterFragment fragment, String login, String password, String email, String phone, String pin) {
        super();
        this.fragment = fragment;
        this.login = login;
        this.password = password;
        this.email = email;
        this.phone = phone;
        this.pin = pin;
    }
    
    
    @Override
    protected ApiResponse doInBackground(Void... params) {
        return registerAccount();
    }
    
    
    @Override
    protected void onPostExecute(ApiResponse response) {
        showResult(response);
    }
    
    
    
    protected ApiResponse registerAccount() {
        
    	// Returned as is if signUp throws, so showResult judges it by whatever status and message
    	// ApiResponse starts with.
    	ApiResponse authResponse = new ApiResponse();
    	
        DriverApiHelper api = DriverApiHelper.getInstance(WebnetApplication.getInstance());
        
        // Create an account
        ApiResponse response;
        try {
	        response = api.signUp(login, password, phone, email);
        } catch (Exception e) {
	    	AppLog.info("[ACCOUNT REGISTER FRAGMENT] Create Account Exception ",e);
	    	return authResponse;
        }
        
        try {
	        // A status of 1 counts as success for every server call in this chain.
	        if (response.getStatus() != 1) {
	            // failed... no account
	            return response;
	        } 
	        
	        // Authorize and obtain an auth code
	        ApiResponse authCodeResponse = api.authorize(login, password);
	        AppLog.info("[ACCOUNT REGISTER FRAGMENT] resp: "+authCodeResponse.getStatus());
	        // The sign-up response returned here has status 1, so showResult closes the form, but
	        // with profile still null it does not notify the host.
	        if (authCodeResponse.getStatus() != 1) {
	            // failed to obtain an auth code
	        	return response;
	        }
	        
	        // obtain OAuth tokens
	        authResponse = api.exchangeAuthCode(
	                JsonUtils.getString(authCodeResponse.getData(), "auth_code"));
	        // On this path, too, the sign-up response with status 1 is returned, and the profile
	        // has not been built yet.
	        if (authResponse.getStatus() != 1) {
	            AppLog.warn("[ACCOUNT REGISTER FRAGMENT] Failed to get OAuthTokens: " + authResponse.getStatus());
	            // done
	            return response;
	        }
	        AppLog.info("[ACCOUNT REGISTER FRAGMENT] Got tokens...");
	        
	        /*
	        ** account created. continue with profile data
	        */
	        String accessToken = JsonUtils.getString(authResponse.getData(), "access_token");
	        
	        // build the profile data
	        profile = new DriverProfileData();
	        // Both tokens are stored before the profile fetch; the access token authorizes that
	        // fetch.
	        profile.setRefreshToken(JsonUtils.getString(authResponse.getData(), "refresh_token"));
	        profile.setAccessToken(accessToken);
	        
	        // Get driver profile
			ApiResponse driverResponse = api.getDriver(accessToken);
			AppLog.info("[ACCOUNT REGISTER FRAGMENT] Getting driver's profile...");
			// The driver response is returned, so showResult reports its status and message as the
			// error.
			if (driverResponse.getStatus() != 1) {
				// Failed to get driver profile
				authResponse.setStatus(-1);
				AppLog.warn("[ACCOUNT REGISTER FRAGMENT] Failed to get driver profile. Cancelling...");
				return driverResponse;
			}
			// getJSONObject and getString throw JSONException when a key is missing; the catch
			// below handles that and drops the profile.
			JSONObject userProfile = driverResponse.getData().getJSONObject("driver");
			profile.setPk(userProfile.getString("pk"));
			profile.setUsername(userProfile.getString("username"));
			profile.setName(userProfile.getString("name"));
			profile.setEmail(userProfile.getString("email"));
			profile.setTrackingEntityId(userProfile.getString("tracking_entity_id"));
			// This is the PIN validated by the form, or NONE when the PIN was disabled.
			profile.setPin(pin);
			
	        profile.save();
	    } catch (Exception e) {
	    	AppLog.info("[ACCOUNT REGISTER FRAGMENT] Create Account Exception ",e);
	    	// Resetting the field means a partly built profile is never passed to the host.
	    	profile = null;
	    	return response;
	    }
        // authResponse still holds the token data; setting its status to 1 marks the whole chain
        // as a success for showResult.
        authResponse.setStatus(1);
        return authResponse;
    }
    
    
    
    protected void showResult(ApiResponse response) {
        // When isSafeToShowDialog is false, both outcomes are skipped, but unlockUi below still
        // runs.
        if (fragment.isSafeToShowDialog()) {
            if (response.getStatus() == 1) {
            	// Popping the back stack closes the registration form before the host is told
            	// about the account.
            	fragment.getActivity().getSupportFragmentManager().popBackStack();
                if (profile != null) {
                	fragment.host.onAccountAdded(profile.getUsername(), false);
                }
            } else {
                // failed
                String error =
                        "" + fragment.getString(R.string.register_form_dialog_error_account_create) + "\n\n";
                // append server message
                String serverMessage = response.getMessage();
                // A null or empty server message is replaced by the generic unknown text, so the
                // error box always names a response.
                if (TextUtils.isEmpty(serverMessage)) {
                    serverMessage = fragment.getString(R.string.generic_unknown);
                }
                error += String.format(fragment.getString(R.string.generic_server_response), serverMessage);
                // show an error box
                fragment.showError(error);
            }
        }
        // unlock the UI
        fragment.unlockUi();
    }
    
}
