package com.dorsavia.android.driver.fragment;

/**
 * Ends the wait after a more-time press: releases the UI lock, so the invite buttons can be
 * used again.
 */
class ReenableMoreTimeRunnable implements Runnable {

    final PaypalPassengerInviteFragment fragment;

    ReenableMoreTimeRunnable(PaypalPassengerInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.unlockUi();
    }
}
