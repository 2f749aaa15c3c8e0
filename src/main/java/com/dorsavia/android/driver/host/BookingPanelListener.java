/*
 * Implemented by a host that shows its content pane on request.
 */
package com.dorsavia.android.driver.host;

public interface BookingPanelListener {

    void showContentPane();
}
