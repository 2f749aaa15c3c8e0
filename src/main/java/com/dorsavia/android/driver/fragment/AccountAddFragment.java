/*
 * Collects a login, a password and an optional PIN from the form and checks them in a fixed order.
 * It then either starts a SignInTask or shows an error dialog for the first check that failed. The
 * hosting activity must implement AccountAddListener, because onAttach casts it and SignInTask
 * later reports success through that field. Leaving the disable-PIN box unchecked makes both PIN
 * fields mandatory and requires them to match.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.listener.AccountAddListener;
import com.cylavik.toast.FormatUtils;

public class AccountAddFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach from the host activity; SignInTask calls onAccountAdded on it once sign-in
     * and profile saving succeed.
     */
    protected AccountAddListener listener;

    @Override
    protected int getLayoutResId() {
        return R.layout.account_add_fragment;
    }

    @Override
    protected void setupViews(View view) {

        for (int v: new int[] {R.id.button_ok, R.id.checkbox_disable_pin }) {
            view.findViewById(v).setOnClickListener(this);
        }
    }

     /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // AccountAddListener.
        listener = (AccountAddListener) activity;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.button_ok: {

                Boolean isTrackingOnly = ((CheckBox) getView().findViewById(R.id.checkbox_disable_pin)).isChecked();

                String username = getTextById(R.id.login);
                String password = getTextById(R.id.password);
                String pin1 = getTextById(R.id.pin1);
                String pin2 = getTextById(R.id.pin2);

                // Zero means no error yet, and each later check runs only while msg is still zero,
                // so the dialog names the first failure: a username of 2 to 64 characters, then a
                // non-empty password, then the PINs.
                int msg = 0;
                if (username.length() < 2 || username.length() > 64) {
                    msg = R.string.register_form_dialog_error_username;
                }
                if (msg == 0 && password.length() < 1) {
                    msg = R.string.register_form_dialog_error_password;
                }
                if (msg == 0) {
                    if (!isTrackingOnly) {
                        // Both trimmed PINs must be exactly four characters before equality is
                        // compared; for example "123" or "12345" gives the missing-PIN message,
                        // not the mismatch one.
                        if (pin1.length() < 4 || pin1.length() > 4 || pin2.length() < 4 || pin2.length() > 4) {
                            msg = R.string.account_add_pin_missing;
                        }
                        else if (!pin1.equals(pin2)) {
                            msg = R.string.register_form_pin_mismatch;
                        }
                    }
                    else {
                        // Tracking-only accounts skip every PIN check and hand the literal NONE to
                        // SignInTask as the PIN.
                        pin1 = "NONE";
                    }
                }

                if (msg == 0) {
                    FormatUtils.execute(new SignInTask(this, username, password, pin1));
                }
                else {
                    showGenericDialog(1, getString(R.string.dialog_error_title), getString(msg));
                }
                break;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected String getTextById(int id) {
        EditText v = (EditText) getView().findViewById(id);
        // A missing field yields an empty string, which then fails the length checks instead of
        // throwing.
        return v != null ? v.getText().toString().trim() : "";
    }

}
