package com.dorsavia.android.driver.fragment.dialog;

/**
 * Host of YesNoDialogFragment; the request is the dialog id.
 */
public interface ConfirmDialogListener {

    void onDialogConfirmed(int request);

    void onDialogCancelled(int request);
}
