package com.dorsavia.android.driver;

import logging.AppLog;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fabe.android.driver.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.dorsavia.android.driver.settings.AppSettings;
import com.cylavik.toast.FormatUtils;

/**
 * The activity that shows the application splash screen and launches further activities
 */
public final class SplashActivity extends BaseActivity {

    /** The post-delay handler: marking internal events */
    final Handler handler = new Handler();
    
    /** The startup deadline: 30 seconds after creation */
    long deadline;
    
    /*
     * Application set-up scan results: screen size, registered Google accounts,
     * Google Play availability, network, and the GCM registration.
     */
    private boolean screenSizeOk = false;
    private boolean accountOk = false;
    private boolean playServicesOk = false;
    private boolean networkOk = false;
    private boolean gcmRegistered = false;

    /**
     * Checks if all checks were successfully passed, including the GCM registration
     * @return The result of the check
     */
    final boolean isReadyToProceed() {
        // Re-read on every call because registration runs asynchronously and may finish after the
        // checks.
        gcmRegistered = GcmRegistration.getRegistrationId(WebnetApplication.getInstance()) != null;
        return screenSizeOk && accountOk && playServicesOk
                && networkOk && gcmRegistered;
    }
    
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Restores the flag after recreation so a second registration task is not started.
        if (b != null) gcmTaskRunning = b.getBoolean("gcm_asynctask_running", false);
        setContentView(R.layout.splash_activity);
        
        // showing the version information
        showMessage(R.id.version, WebnetApplication.getVersionName());

        // override splash screen background color if necessary
        View splashLayout = this.findViewById(R.id.splash_screen_root_layout);
        // A null colour keeps the background from the layout.
        if (AppSettings.splashBackgroundColor != null) {
            splashLayout.setBackgroundColor(AppSettings.splashBackgroundColor);
        }
        
        // hide the label if the settings ask for it
        if (AppSettings.shouldHideLabel()) {
            setViewVisibility(R.id.dorsavia_label, View.INVISIBLE);
        }
        
        // set up the startup deadline
        deadline = System.currentTimeMillis()+1000*30;
    }

    /**
     * Start the check. Will be automatically called after every pause/resume.
     */
    @Override
    public void onResume() {
        // onResume reruns all checks, so coming back from an error dialog or settings retries from
        // step 1.
        super.onResume();

        // showing the splash screen image
        final View splashImage = this.findViewById(R.id.splash_image);
        final Animation splashAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_slow);
        splashImage.startAnimation(splashAnimation);
        
        // running application state check
        runStartupChecks();
    }
    
    /** 
     * A flag set. Needed to prevent multiple GcmAsyncTask instances 
     * launches on pause->resume 
     */
    private boolean gcmTaskRunning = false;

    /**
     * Saves some internal state information
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Keeps the running flag across recreation, e.g. a rotation, which would otherwise reset
        // it to false.
        b.putBoolean("gcm_asynctask_running", gcmTaskRunning);
    }

    /**
     * Unregister the proceedRunnable in case the activity is closed
     */
    @Override
    public void onDestroy() {
        // Removes a pending proceed callback so it cannot run after the activity is destroyed.
        if (handler != null && proceedRunnable != null) 
            handler.removeCallbacks(proceedRunnable);
        super.onDestroy();
    }

    /** The internal class to call after the current activity startup check */
    private final Runnable proceedRunnable = new SplashLaunchRunnable(this);
    
    /**
     * Runs the startup checks. On failure shows the matching error; when all
     * checks pass, posts the runnable that moves to the next step.
     */
    private void runStartupChecks() {
        
        // STEP 1. The screen size
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Width is taken in portrait terms: in landscape the height is used. E.g. a 480x320
        // landscape screen checks 320 and passes; 800x300 checks 300 and fails.
        int requiredWidth = 320;
        int width = metrics.widthPixels;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = metrics.heightPixels;
        }
        // Each step returns on failure, so the flags of later steps keep their previous values
        // until a later run reaches them.
        if (width < requiredWidth) {
            showErrorDialog(R.string.system_error_screen_too_small);
            screenSizeOk = false;
            return;
        } else {
            screenSizeOk = true;
        }
        
        // STEP 2. Checking the Google Account
        accountOk = FormatUtils.hasGoogleAccount(this);
        if (!accountOk) {
            showErrorDialog(R.string.system_error_no_google_account);
            return;
        }
        
        // STEP 3. Checking Google Play Services
        final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                WebnetApplication.getInstance());
        if (errorCode == ConnectionResult.SUCCESS) {
            playServicesOk = true;
        } else {
            AppLog.warn("[SPLASH ACTIVITY] GooglePlay errorCode: "+errorCode
                    +" = "+GooglePlayServicesUtil.getErrorString(errorCode));
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                
                // calling for an error dialog
                GooglePlayServicesUtil.getErrorDialog(errorCode, this, 11000).show();
                playServicesOk = false;
            } else {
                showErrorDialog(R.string.system_error_device_not_supported);
                playServicesOk = false;
            }
        }
        if (!playServicesOk) return;
        
        // STEP 4. Checking the internet connectivity
        networkOk = isNetworkAvailable();
        if (!networkOk) {
            showErrorDialog(R.string.system_error_no_internet_connection);
            // A network failure also clears playServicesOk, so isReadyToProceed stays false until
            // a full rerun passes.
            playServicesOk = false;
        } else {
            
            // STEP 5. Checking the GCM registration
            gcmRegistered = (GcmRegistration.getRegistrationId(WebnetApplication.getInstance()) != null);
            // Registration starts only when there is no id and no task is flagged as running; the
            // flag takes the return value of startRegistration.
            if (!gcmRegistered && !gcmTaskRunning)
                gcmTaskRunning = GcmRegistration.startRegistration(WebnetApplication.getInstance());
            
            // proceed to the next activity
            handler.postDelayed(proceedRunnable, 0L);
        }
    }
    
    /**
     * @return {@code true} if a network connection is available or being established
     */
    protected boolean isNetworkAvailable() {
        final ConnectivityManager conMgr = (ConnectivityManager) 
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // No active network gives null; a connection still being established counts as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public void showFixme() {
        // no fixmes
    }
    
}
