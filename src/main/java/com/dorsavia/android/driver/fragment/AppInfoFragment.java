/*
 * Displays app and device details and offers two actions: emailing technical details to the
 * support address, and reinitializing the app's data. The reinit button opens a
 * MessageDialogFragment whose target is this fragment. The fragment implements
 * ReinitializeCallback, and its reinitialize method starts a ReinitializeTask. The reinitializing
 * flag is claimed here and cleared by that task when it finishes, so a second task cannot start
 * while one is running.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.host.BookingPanelListener;
import com.dorsavia.android.driver.fragment.dialog.MessageDialogFragment;
import com.dorsavia.android.driver.fragment.dialog.ReinitializeCallback;
import com.dorsavia.android.driver.settings.AppSettings;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.AsyncUtils;
import com.cylavik.toast.ToastTools;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppInfoFragment extends BaseFragment implements View.OnClickListener, ReinitializeCallback {
	
    TextView appNameView;
    TextView appVersionView;
    TextView androidVersionView;
    TextView manufacturerView;
    TextView deviceNameView;
    
    /**
     * Shared with ReinitializeTask: onClick reads it, reinitialize claims it atomically, and the
     * task's onReinitialized sets it back to false.
     */
    protected AtomicBoolean reinitializing = new AtomicBoolean(false);
    
    @Override
    protected int getLayoutResId() {
        return R.layout.app_info_fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // ReinitializeTask casts the fragment's parent activity to BookingPanelListener, so this
        // check makes an unsuitable host fail at attach time.
        if (!(activity instanceof BookingPanelListener)) {
            throw new RuntimeException("Host Activity must implement MainViewHostInterface");
        }
    }
    
    /** 
     * Fills in the app and device details and sets the button listeners.
     */
    @Override
    public void setupViews(View view) {
    	
    	// Set app and device details
    	appNameView = (TextView) view.findViewById(R.id.app_name);
    	// The values are read once during view setup and are not refreshed afterwards.
    	appNameView.setText(WebnetApplication.getAppName());
    	appVersionView = (TextView) view.findViewById(R.id.app_version);
    	appVersionView.setText(WebnetApplication.getVersionName());
    	androidVersionView = (TextView) view.findViewById(R.id.android_version);
    	androidVersionView.setText("Android v" + android.os.Build.VERSION.RELEASE);
    	manufacturerView = (TextView) view.findViewById(R.id.device_manufacturer);
    	manufacturerView.setText(android.os.Build.MANUFACTURER);
    	deviceNameView = (TextView) view.findViewById(R.id.device_name);
    	deviceNameView.setText(android.os.Build.MODEL);
    	
    	// set buttons listeners
        int[] buttons = {R.id.mail_button, R.id.button_reinit};
        for (int id : buttons) {
        	View btn = view.findViewById(id);
        	// Either button may be missing from the layout; a missing one is skipped instead of
        	// causing a crash.
        	if (btn != null) {
        		btn.setOnClickListener(this);
        	}
        }
    }
    
    /** 
     * Handles the button clicks.
     **/
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
    		case R.id.button_reinit:
    			// ask for a reinitialization
    			if (!reinitializing.get()) {
    				MessageDialogFragment dialog = MessageDialogFragment.newInstance(
	    	                0,
	    	                getString(R.string.reinit_dialog_title),
	    	                getString(BookingManager.getInstance(WebnetApplication.getInstance()).hasActiveBooking() ? 
	    	                		R.string.reinit_dialog_message_active_booking :
	    	                			R.string.reinit_dialog_message),
	    	                getString(R.string.reinit_dialog_button));
    				// The target links the dialog to this fragment, with request code 0.
    				dialog.setTargetFragment(this, 0);
    				dialog.show(getActivity().getSupportFragmentManager(), "reinitgenericdialog");
    			}
    			break;
    		case R.id.mail_button:
    			// send technical info email
    			sendTechnicalInfoMail();
    			break;
    		default:
    			break;
    	}
    }
    
    @Override
	public void reinitialize() {
    	// compareAndSet succeeds only for the caller that finds the flag false, so repeated
    	// confirmations start one task; the flag stays true until ReinitializeTask.onReinitialized
    	// resets it.
    	if (reinitializing.compareAndSet(false, true)) {
    		AsyncUtils.runAsync(new ReinitializeTask(this));
    	}
	}
    
    protected void sendTechnicalInfoMail() {
        String[] recipients = new String[]{AppSettings.getSupportEmail()};
        String packageName = WebnetApplication.getPackageInfo().packageName;
        // The same eight values feed both subject and body, so placeholders {0} to {7} in the
        // subject resource mean header, username, name, package, version, model, device and OS
        // release, in that order.
        Object[] templateVars = new Object[] {
                getString(R.string.appinfo_mail_technical_info_header),
                DriverStateManager.getInstance(app).getProfile().getUsername(),
                DriverStateManager.getInstance(app).getProfile().getName(),
                packageName,
                WebnetApplication.getVersionName(),
                android.os.Build.MODEL,
                android.os.Build.DEVICE,
                android.os.Build.VERSION.RELEASE
        };
        // MessageFormat treats apostrophes in the pattern as quoting, so a literal apostrophe in
        // the subject resource must be doubled.
        String subject = MessageFormat.format(getString(R.string.appinfo_mail_subject), templateVars);
        String body = "" +
                MessageFormat.format(
                        "\n{0}\n" +
                        "-------------------------------\n" +
                        "Driver: {1} ({2})\n" +
                        "Package: {3} {4}\n" +
                        "Model: {5}\n" +
                        "Device: {6}\n" +
                        "OS Version: Android v{7}",
                        templateVars);
        // A plain-text send intent carrying the recipient, subject and body, which the chooser
        // below offers to any app that accepts it.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(
            		emailIntent, 
            		getString(R.string.appinfo_mail_chooser_title)));
        } catch (final Exception ex) {
            // Any launch failure, such as no app accepting the intent, only shows an error toast.
            ToastTools.showError(R.string.appinfo_mail_failed_to_launch_mail_app);
        }
    }
}
