/*
 * Shows a registration form, checks each field in a fixed order and, when every check passes,
 * hands the values to a RegisterAccountTask through AsyncUtils.runAsync. onAttach requires the
 * host activity to be an AccountAddListener. It stores the host in a field, and the task later
 * uses that field to report the new account. setupViews shows the terms-of-service block only when
 * a URL is configured and wires the register button, terms button and disable-PIN checkbox to
 * onClick. A register click locks the UI first. This class unlocks it again only when validation
 * fails; otherwise the task's result handling unlocks it.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.listener.AccountAddListener;
import com.dorsavia.android.driver.settings.AppSettings;
import com.cylavik.toast.AsyncUtils;
import com.cylavik.toast.ToastTools;

public class AccountRegisterFragment extends BaseFragment implements View.OnClickListener {
	
    protected Handler handler = new Handler();
    /**
     * Set in onAttach and read by RegisterAccountTask.showResult through the fragment, so it must
     * be assigned before that task finishes.
     */
    protected AccountAddListener host;
    
    
    @Override
    protected int getLayoutResId() {
        return R.layout.account_register_fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A host that is not an AccountAddListener fails at attach time with a
        	// ClassCastException, instead of failing later when the task reports a new account.
        	host = (AccountAddListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Host Activity needs to implement AccountHostInterface");
        }
    }
    
    @Override
    protected void setupViews(View view) {
        String tosUri = AppSettings.getTermsOfServiceUrl();
        // With no URL configured the container keeps the layout's own visibility, and the
        // button_tos branch also checks for null, so a click then does nothing.
        if (tosUri != null) {
        	view.findViewById(R.id.tos_container).setVisibility(View.VISIBLE);
        }
        int[] buttons = {R.id.button_register, R.id.button_tos, R.id.checkbox_disable_pin};
        for (int id : buttons) {
        	// The findViewById result is used without a null check, so all three ids must exist in
        	// the layout.
        	view.findViewById(id).setOnClickListener(this);
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_register:
                // check the input
                lockUiDefault();
                
                // read input
                Boolean disablePin = ((CheckBox) getView().findViewById(R.id.checkbox_disable_pin)).isChecked();
                // readInput trims whitespace, so a field holding only spaces has length 0 and
                // fails its length check.
                String login = readInput(R.id.login);
                String email = readInput(R.id.email);
                String phone = readInput(R.id.phone);
                String pass = readInput(R.id.password1);
                String pass2 = readInput(R.id.password2);
                String pin = readInput(R.id.pin1);
                String pin2 = readInput(R.id.pin2);
                
                // validate
                int validationError = 0;
                // validationError holds a string resource id, and 0 means no error yet; each later
                // check runs only while it is still 0, so only the first failing field is
                // reported.
                int length = 0;
                
                // validate username
                length = login.length();
                // The username must be 2 to 64 characters after trimming; for example, a 1-letter
                // login sets the error here and no other field is checked.
                if (length < 2 || length > 64) {
                	validationError = R.string.register_form_dialog_error_username;
                }
                
                // validate e-mail
                if (validationError == 0) {
	                length = email.length();
	                // Only the length is checked, 6 to 128 characters; the address format is not
	                // examined.
	                if (length < 6 || length > 128) {
	                 	validationError = R.string.register_form_dialog_error_email;
	                }
            	}
                
                // validate phone number
                if (validationError == 0) {
	                length = phone.length();
	                // The phone number must be 6 to 20 characters; which characters it contains is
	                // not checked.
	                if (length < 6 || length > 20) {
	                	validationError = R.string.register_form_dialog_error_phone;
	                }
                }
                
                // validate password
                if (validationError == 0) {
	                length = pass.length();
	                // The password must be 4 to 32 characters after trimming.
	                if (length < 4 || length > 32) {
	                	validationError = R.string.register_form_dialog_error_password;
	                }
                }
                
                // validate password verification
                if (validationError == 0) {
	                // Exact, case-sensitive comparison of the trimmed values.
	                if (!pass.equals(pass2)) {
	                	validationError = R.string.register_form_dialog_error_password_verification;
	                }
                }
                
                // validate PIN
                if (validationError == 0) {
                	// The PIN fields are validated only when the disable box is unchecked; when it
                	// is checked they are ignored and the literal NONE is sent as the PIN.
                	if (!disablePin) {
		                int pinLength = pin.length();
		                int pin2Length = pin2.length();
		                // Together the bounds require exactly 4 characters in both fields; for
		                // example, "123" or "12345" yields register_form_pin_missing.
		                if (pinLength < 4 || pinLength > 4 || pin2Length < 4 || pin2Length > 4) {
		                	validationError = R.string.register_form_pin_missing;
		                }
		                
		                if (validationError == 0) {
		                	// A mismatch is only tested once both PINs are 4 characters long.
		                	if (!pin.equals(pin2)) {
		                		validationError = R.string.register_form_pin_mismatch;
		                	}
		                }
	                } else {
	                	// PIN disabled
	                	pin = "NONE";
	                }
                }
                if (validationError == 0) {
                	// The UI stays locked from here; RegisterAccountTask.showResult unlocks it
                	// when the result arrives.
                	AsyncUtils.runAsync(new RegisterAccountTask(this, login, pass, email, phone, pin));
                } else {
                    // Unlocked before the dialog so the user can correct the reported field.
                    unlockUi();
                    String errorMessage = String.format(getString(validationError));
                    showGenericDialog(1, getString(R.string.dialog_error_title), errorMessage);
                	
                }
                break;
            case R.id.button_tos:
                String tosUri = AppSettings.getTermsOfServiceUrl();
                if (tosUri != null) {
                	Intent intent = new Intent(Intent.ACTION_VIEW);
                	intent.setData(Uri.parse(tosUri));
                	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					try {
						// Any failure to start a viewer, such as no app handling the URL, is
						// caught, so the click only shows an error toast and logs the exception.
						startActivity(intent);
					} catch (final Exception ex) {
						ToastTools.showError("Failed to launch external application");
						AsyncUtils.logException(ex, "Failed to launch external application");
					}
				}
                break;
            default:
                break;
        }
    }
    
    protected String readInput(int id) {
        EditText elem = (EditText) getView().findViewById(id);
        // A missing field yields an empty string, which then fails the length checks instead of
        // throwing.
        return elem != null ? elem.getText().toString().trim() : "";
    }
    
}
