/*
 * Callback asking a menu to redraw its driver status buttons.
 */
package com.dorsavia.android.driver.ui;

public interface MenuListener {

    void updateDriverStatusButtons();
}
