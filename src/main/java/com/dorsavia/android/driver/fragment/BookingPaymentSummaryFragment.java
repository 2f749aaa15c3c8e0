/*
 * Shows how the active booking will be paid (method, account name and price), uses the office
 * settings to decide whether the distance and duration rows appear, and lets the driver ask
 * BookingManager to complete the booking. The booking and settings first come from the fragment
 * arguments. Each onResume replaces the booking with BookingManager's active one, reloads the
 * settings through OfficeSettingsDao and redraws. OfficeUpdatedEvent deliveries on the main thread
 * redraw again with new settings. The listeners and the EventBus subscription exist only between
 * onResume and onPause, and a pending complete request survives recreation so the UI is locked
 * again.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.TripDetailsDialogActivity;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.OfficeSettingsDao;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.PAYMENT_METHOD;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.state.BookingListener;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.BookingUpdateListener;
import com.dorsavia.android.driver.state.DriverStateManager;

import logging.AppLog;

import de.greenrobot.event.EventBus;

import java.util.Locale;

/**
 * Payment summary screen for the active booking flow.
 */
public final class BookingPaymentSummaryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Replaced by loadOfficeSettings or by an office update event. While it is null,
     * updatePaymentViews leaves the distance, duration and extras views as the layout has them,
     * and onClick takes the direct completion path.
     */
    private OfficeSettingsData officeSettings;

    TextView paymentMethodText;

    View accountContainer;

    TextView accountNameText;

    View amountContainer;

    TextView amountText;

    View distanceContainer;

    View durationContainer;

    Button extrasButton;

    BookingData booking;

    /**
     * Set once the continue button has sent the phase request. It is saved in the instance state
     * only when true and read back in onCreate with false as the default, so a recreated fragment
     * calls lockUiDefault again in onResume.
     */
    boolean completeRequestPending = false;

    /**
     * Both values are stored under the "booking" and "office_settings" keys that onCreate reads
     * back, so the fragment must be built through this method or be given the same arguments.
     */
    public static BookingPaymentSummaryFragment newInstance(BookingData booking, OfficeSettingsData officeSettingsData) {
        BookingPaymentSummaryFragment summary = new BookingPaymentSummaryFragment();
        Bundle args = new Bundle();
        args.putParcelable("booking", booking);
        args.putParcelable("office_settings", officeSettingsData);
        summary.setArguments(args);
        return summary;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_active_payment_summary;
    }

    /******************************************************************************
     * Monitor the booking state, make changes in the UI when it changes.
     ******************************************************************************/

    private BookingListener bookingListener = new PaymentSummaryPhaseListener(this);
    private BookingUpdateListener bookingStateListener = new PaymentSummaryActionListener(this);

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        AppLog.debug("");

        if (state != null) {
            completeRequestPending = state.getBoolean("complete_request_pending", false);
        }

        // Only a starting value: onResume overwrites it with BookingManager's active booking
        // whenever the manager is available.
        booking = getArguments().getParcelable("booking");
        officeSettings = getArguments().getParcelable("office_settings");
    }

    @Override
    public void setupViews(View view) {
        paymentMethodText = (TextView) view.findViewById(R.id.booking_payment_method);
        accountContainer = view.findViewById(R.id.booking_account_container);
        accountNameText = (TextView) view.findViewById(R.id.booking_account_name);
        amountContainer = view.findViewById(R.id.booking_amount_container);
        amountText = (TextView) view.findViewById(R.id.booking_amount);
        distanceContainer = view.findViewById(R.id.booking_distance_container);
        durationContainer = view.findViewById(R.id.booking_duration_container);
        extrasButton = (Button) view.findViewById(R.id.button_extras);

        for (int id : new int[]{R.id.button_continue}) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("");

        // Order matters here. The booking is refreshed before loadOfficeSettings, which looks up
        // settings by that booking's office, and both happen before updatePaymentViews draws from
        // them. Without a manager, no listener is added and the views are not filled.
        BookingManager bookingManager = BookingManager.getInstance(app);
        if (bookingManager != null) {
            // keep an eye on booking actions
            bookingManager.addActionListener(bookingStateListener);

            // and on booking phase changes
            bookingManager.addPhaseListener(bookingListener, 1);

            booking = bookingManager.getActiveBooking();

            // Try and reload office settings, if they had changed
            loadOfficeSettings();
            updatePaymentViews();
        }
        else {
            AppLog.error("Should always have access to booking manager!");
        }
        // keep an eye on office settings
        EventBus.getDefault().register(this);

        // Restores the locked state after recreation or a return to this screen, as long as the
        // request sent from onClick is still marked pending.
        if (completeRequestPending) {
            lockUiDefault();
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: the EventBus subscription and both BookingManager listeners exist only
        // while the fragment is resumed, so no event reaches it while paused.
        EventBus.getDefault().unregister(this);

        BookingManager bookingManager = BookingManager.getInstance(app);
        if (bookingManager != null) {
            bookingManager.removePhaseListener(bookingListener);
            bookingManager.removeActionListener(bookingStateListener);
        }
        else {
            AppLog.error("Should always have access to booking manager!");
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        AppLog.debug("");

        if (completeRequestPending) {
            state.putBoolean("complete_request_pending", true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bookingListener = null;
        bookingStateListener = null;
    }
    /******************************************************************************
     * Monitor office setting changes
     ******************************************************************************/

    public void onEventMainThread(OfficeUpdatedEvent event) {
        AppLog.debug("Received new office settings.");

        // Only events that carry an updated office change the settings and trigger a redraw.
        if (event.hasUpdatedOffice()) {
            officeSettings = event.getUpdatedOffice().getSettings();

            updatePaymentViews();
        }
    }

    /******************************************************************************
     * Loading the office settings of the active booking
     ******************************************************************************/

    public boolean loadOfficeSettings() {
        // Returns true only when the booking is set and the DAO yields non-null settings for the
        // current driver and the booking's office pk. On every other path officeSettings keeps its
        // previous value and an error is logged. For example, with no active booking at resume,
        // booking is null, the lookup is skipped and false is returned.
        boolean success = false;

        if (booking != null) {
            try {
                String officePk = booking.getOfficePk();
                // A null office from getOffice fails on getSettings() and ends up in the catch
                // below; then, as when the office has no settings, the current ones are kept.
                OfficeSettingsData loaded = OfficeSettingsDao.getInstance(app).find(DriverStateManager.getInstance(app).getDriverId(), officePk).getSettings();
                success = loaded != null;
                if (success) {
                    officeSettings = loaded;
                }
            }
            catch (Exception ex) {
                AppLog.debug("Error in reading office settings, e=", ex);
            }
        }

        if (!success) {
            AppLog.error("should have access to the office settings");
        }

        return success;
    }

    /******************************************************************************
     * Update the payment views, determine payment method
     ******************************************************************************/

    void updatePaymentViews() {
        if (booking != null) {
            // Set before the switch so that a payment method with no matching case still shows the
            // "other" label.
            paymentMethodText.setText(getString(R.string.payment_method_other));

            switch (booking.getPaymentMethod()) {
                case ACCOUNT:
                    paymentMethodText.setText(getString(R.string.payment_method_account));
                    break;

                case CASH:
                    paymentMethodText.setText(getString(R.string.payment_method_cash));
                    break;
                case PAYPAL:
                    paymentMethodText.setText("Paypal");
                    break;
                case OTHER:
                    paymentMethodText.setText(getString(R.string.payment_method_other));
                    break;
                case CARD:
                    paymentMethodText.setText(getString(R.string.payment_method_card));
                    break;
            }

            // The account name row appears only for ACCOUNT payments; every other method hides it.
            if (booking.getPaymentMethod().equals(PAYMENT_METHOD.ACCOUNT)) {
                accountContainer.setVisibility(View.VISIBLE);
                accountNameText.setText(booking.getAccountName());
            }
            else {
                accountContainer.setVisibility(View.GONE);
            }

            // Without a price the amount row is hidden. With one, the price is formatted in the
            // device's default locale.
            if (booking.hasPrice()) {
                amountContainer.setVisibility(View.VISIBLE);

                amountText.setText(booking.formatPrice(Locale.getDefault()));
            }
            else {
                amountContainer.setVisibility(View.GONE);
            }
        }

        // These rows are set only once settings are loaded, and the extras button is hidden
        // whenever they are.
        if (officeSettings != null) {
            if (officeSettings.isDistanceDurationEnabled()) {
                distanceContainer.setVisibility(View.VISIBLE);
                durationContainer.setVisibility(View.VISIBLE);
            }
            else {
                distanceContainer.setVisibility(View.GONE);
                durationContainer.setVisibility(View.GONE);
            }

            extrasButton.setVisibility(View.GONE);
        }
    }

    /******************************************************************************
     * Submit the complete-booking request
     ******************************************************************************/

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_continue:
                // The direct completion below is taken only when settings are absent, or when
                // waiting, extras, card payment and distance/duration are all off. With extras
                // enabled, for example, the booking goes to TripDetailsDialogActivity instead and
                // nothing is locked.
                if (officeSettings != null &&
                        (officeSettings.isWaitingEnabled() || officeSettings.isExtrasEnabled() || officeSettings.isCardPaymentEnabled() || officeSettings.isDistanceDurationEnabled())) {
                    // Shouldn't be here, booking flow or extras have changed, we should always be using the Review Booking Details later.
                    AppLog.error("Shouldn't be here after booking flow change, should go via Review Booking Details dialog instead of Payment Summary.");
                    Intent intent = new Intent(app, TripDetailsDialogActivity.class);
                    intent.putExtra("booking", booking);
                    getActivity().startActivity(intent);

                }
                else {
                    // Requests phase 100 for this booking on the application-wide BookingManager,
                    // then marks the request pending and calls lockUiDefault. The flag makes
                    // onResume lock again after recreation.
                    BookingManager.getInstance(WebnetApplication.getInstance()).requestPhaseChange(booking, 100, null);

                    completeRequestPending = true;
                    lockUiDefault();
                }
                break;
        }
    }
}
