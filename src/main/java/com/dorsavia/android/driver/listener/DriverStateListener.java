/*
 * Receives each driver status change and whether it succeeded.
 */
package com.dorsavia.android.driver.listener;

public interface DriverStateListener {

    void onDriverStatusChanged(int status, boolean success);
}
