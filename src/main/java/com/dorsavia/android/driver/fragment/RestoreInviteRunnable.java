package com.dorsavia.android.driver.fragment;

import android.view.View;

import com.fabe.android.driver.R;

/**
 * Ends the wait after PayPal OK: releases the UI lock and shows the invite again in place of the
 * cash question, if the fragment still has its view.
 */
class RestoreInviteRunnable implements Runnable {

    final PaypalPassengerInviteFragment fragment;

    RestoreInviteRunnable(PaypalPassengerInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.unlockUi();
        View view = fragment.getView();
        if (view != null) {
            view.findViewById(R.id.PayPalInviteContainer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.PaypalCashErrorAskContainer).setVisibility(View.GONE);
        }
    }
}
