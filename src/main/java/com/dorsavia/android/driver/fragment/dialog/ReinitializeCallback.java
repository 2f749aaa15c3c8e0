/*
 * Target fragments implement this; MessageDialogFragment's OK button calls reinitialize after
 * dismissing.
 */
package com.dorsavia.android.driver.fragment.dialog;

public interface ReinitializeCallback {

    void reinitialize();
}
