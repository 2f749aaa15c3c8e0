/*
 * Account screens report outcomes here; onAccountSelected's boxed arguments may be null, unlike
 * onAccountAdded's flag.
 */
package com.dorsavia.android.driver.listener;

/**
 * Host of the account screens.
 */
public interface AccountAddListener {

    void onSignIn();

    void onRegisterRequested();

    void onAccountSelected(Long accountId, Boolean requirePin);

    void onAccountAdded(String username, boolean requirePin);
}
