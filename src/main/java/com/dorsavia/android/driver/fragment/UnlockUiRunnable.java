package com.dorsavia.android.driver.fragment;

/**
 * Releases the UI lock taken when the driver asked to change the payment to cash.
 */
class UnlockUiRunnable implements Runnable {

    final PaypalPassengerInviteFragment fragment;

    UnlockUiRunnable(PaypalPassengerInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.unlockUi();
    }
}
