package com.dorsavia.android.driver;

import logging.AppLog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.toast.ToastTools;

/**
 * The PIN entry activity.
 * 
 * Requires an <code>Intent</code> with a request code and, for request code 1,
 * a driver profile. Returns <code>Activity.RESULT_OK</code> when the entered PIN
 * matches the profile.
 */
public class PinActivity extends BaseActivity implements View.OnClickListener {
    
    /** Definition for the activity request code destinction */
    protected int requestMode = 0;

    /** The profile that we are checking now */
    protected DriverProfileData profile = null;
    
    /** The PIN number entered now */
    protected String pin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        
        // calling the parent
        super.onCreate(savedInstanceState);
        
        // finding the request type
        final Bundle extras = getIntent().getExtras();
        // Without extras there is no request code, so the activity closes without a result.
        if (extras == null) {
            AppLog.debug("[PIN ACTIVITY] OOPS. I am not sure what to do do. Crashing...");
            ToastTools.showError("OOPS. I am not sure what to do do. Crashing...");
            finish();
            return;
        }
        
        // the request code receiving
        requestMode = extras.getInt("request_code", 0);
        switch(requestMode) {
            case 1:
                profile = (DriverProfileData) extras.getParcelable("profile");
                break;
        }
        
        // displaying the layout
        setContentView(R.layout.pin_activity);
        
        // masking the pin
        updateMask();
        
        // registering for clicks
        int[] areaWithOnClick = {
            R.id.button_0,
            R.id.button_1,
            R.id.button_2,
            R.id.button_3,
            R.id.button_4,
            R.id.button_5,
            R.id.button_6,
            R.id.button_7,
            R.id.button_8,
            R.id.button_9,
            R.id.button_cancel,
            R.id.button_clear
        };
        
        // adding the OK button if not a lock-only request
        int[] areaWithOnClickEditOnly = {
            R.id.button_ok,
        };
        // Only non-zero modes get a listener on OK. In mode 0 the entry can be cleared or
        // cancelled but never confirmed.
        if (requestMode != 0) {
            // Joins the two id lists, 12 + 1 = 13 ids, with OK last.
            int[] areaToHandle = new int[areaWithOnClick.length 
                                       + areaWithOnClickEditOnly.length];
            System.arraycopy(areaWithOnClick, 0, 
                    areaToHandle, 0, areaWithOnClick.length);
            System.arraycopy(areaWithOnClickEditOnly, 0, 
                    areaToHandle, areaWithOnClick.length, areaWithOnClickEditOnly.length);
            areaWithOnClick = areaToHandle;
            
        // or this is invalid
        } else {
            AppLog.debug("[PIN ACTIVITY] Unknown mode: "+requestMode+". Locking for good...");
        }
        
        // adding click listeners
        for (int id : areaWithOnClick) {
            findViewById(id).setOnClickListener(this);
        }
    }
    
    /**
     * Prepare a data intent with the request mode and the profile
     */
    protected Intent buildResult() {

        // the data intent
        Intent data = new Intent();
        // The caller gets back the mode and the profile, so it can tell which request finished.
        // The profile is null outside mode 1.
        data.putExtra("request_code", requestMode);
        data.putExtra("profile", profile);

        // everything is ready
        return data;
    }

    @Override
    public void showFixme() {
        // pin activity does not have fixmes
    }

    /**
     * Mask the pin with asterisks
     */
    protected void updateMask() {
        // One asterisk per entered digit, e.g. "427" shows as "***".
        String mask = "";
        for (int x = 0; x < pin.length(); x++) {
            mask+="*";
        }
        TextView t = (TextView) findViewById(R.id.pin);
        t.setText(mask);
    }
    
    
    /**
     * Clear out the current pin
     */
    protected void clearPin() {
        pin = "";
        updateMask();
    }
    
    /**
     * Delete the last digit
     */
    protected void deleteLastDigit() {
        if (pin.length() > 0) {
            // Drops one digit, e.g. "1234" becomes "123"; pressing it on an empty PIN does
            // nothing.
            pin = pin.substring(0, pin.length()-1);
            updateMask();
        }
    }
    
    /**
     * Append a single digit if the pin is still shorter than 4
     */
    protected void appendDigit(String digit) {
        // The PIN is capped at 4 digits, so a fifth press is ignored. Only the first character of
        // the argument is appended.
        if (pin.length() < 4) {
            pin += digit.substring(0, 1);
            updateMask();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back cancels with no data intent, unlike the cancel button, which attaches
        // buildResult().
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Handle the clicks
     */
    @Override
    public void onClick(View v) {

        // parsing the id
        final int id = v.getId();
        switch (id) {

            // digits
            case R.id.button_1: appendDigit("1"); break;
            case R.id.button_2: appendDigit("2"); break;
            case R.id.button_3: appendDigit("3"); break;
            case R.id.button_4: appendDigit("4"); break;
            case R.id.button_5: appendDigit("5"); break;
            case R.id.button_6: appendDigit("6"); break;
            case R.id.button_7: appendDigit("7"); break;
            case R.id.button_8: appendDigit("8"); break;
            case R.id.button_9: appendDigit("9"); break;
            case R.id.button_0: appendDigit("0"); break;
            
            // cancelling
            case R.id.button_cancel:
                // The cancel result still carries the mode and the profile.
                setResult(RESULT_CANCELED, buildResult());
                AppLog.debug("[PIN ACTIVITY] cancel PLAY SOUND!");
                finish();
                break;
            
            // deleting erroneous digit
            case R.id.button_clear:
                deleteLastDigit();
                break;
            
            // checking the entered pin
            case R.id.button_ok:
                // Only mode 1 can verify a PIN. Any other mode logs and returns, leaving the
                // activity open with the digits in place.
                switch (requestMode) {
                    // The profile was read from the extras in onCreate for this mode only.
                    case 1:
                        
                        // the pin matches the profile
                        if (profile.isPinValid(pin)) {
                            
                            // everything seems to be all right: return OK
                            setResult(RESULT_OK, buildResult());
                            finish();
                        
                        // wrong pin
                        } else {

                            // showing the wrong pin dialog
                            PinWrongDialogFragment fragment = PinWrongDialogFragment.newInstance();
                            // A wrong PIN shows the dialog and empties the entry, so the next try
                            // starts from no digits.
                            fragment.show(getSupportFragmentManager(), "dialog");
                            clearPin();
                        }
                        break;
                        
                    // unknown request mode
                    default:
                        AppLog.debug("[PIN ACTIVITY] Unknown mode: "+requestMode);
                        return;
                }
                break;
        }
    }
}
