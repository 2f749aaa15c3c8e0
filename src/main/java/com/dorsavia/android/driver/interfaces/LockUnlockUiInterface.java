/*
 * Locks the UI with a given or default delay, and unlocks it.
 */
package com.dorsavia.android.driver.interfaces;

public interface LockUnlockUiInterface {

    void lockUi(int delay);

    void lockUiDefault();

    void unlockUi();
}
