/*
 * Menu navigation callbacks; a message thread opens by context id and a vehicle is chosen by id.
 */
package com.dorsavia.android.driver.listener;

public interface MenuActionListener {

    void openMessages();

    void openMessageThread(String contextId);

    void openOffices();

    void openInfo();

    void openProfile();

    void openEventLog();

    void openPushLog();

    void openVehicles();

    void onVehicleSelected(Long vehicleId);
}
