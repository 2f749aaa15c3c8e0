/*
 * Hosts a container whose child fragment is swapped to match the phase of the driver's active
 * booking. While resumed, it registers a phase listener and an action listener with the
 * BookingManager singleton, and removes both on pause. onPhaseChanged stores the booking, picks a
 * fragment for the phase number, replaces the container contents and, for most phases, asks the
 * host activity to show the booking manager. onAttach must run before any phase change, because
 * the host activity is cast to BookingActivityCallbacks there. Phases 40, 45 and 50 also read
 * office settings for the booking's office and the current driver before building their fragment.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.OfficeSettingsDao;
import com.dorsavia.android.driver.host.BookingActivityCallbacks;
import com.dorsavia.android.driver.state.BookingListener;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.BookingUpdateListener;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.PAYMENT_METHOD;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.util.BookingPhaseNames;

import logging.AppLog;

/**
 * Handles request for data display regarding an active booking for the application's current driver
 *
 */
public final class BookingActiveManagingFragment extends BaseFragment {

    /**
     * Set in onAttach. A host activity that does not implement BookingActivityCallbacks fails
     * there with a ClassCastException.
     */
    protected BookingActivityCallbacks activityCallbacks;

    /**
     * Holds the last booking passed to onPhaseChanged. The office-settings and payment-method
     * lookups read this field rather than the parameter.
     */
    protected BookingData booking;
    protected BookingUpdateListener bookingStateListener = new BookingStateUpdateListener(this);
    protected BookingListener bookingListener = new BookingManagingCallback(this);

    private int currentPhase = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityCallbacks = (BookingActivityCallbacks) activity;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_active_managing_fragment;
    }

    @Override
    protected void setupViews(View root) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // If getInstance returns null, neither listener is registered and this fragment gets no
        // updates until a later resume succeeds.
        BookingManager bm = BookingManager.getInstance(WebnetApplication.getInstance());
        if (bm != null) {
            bm.addPhaseListener(bookingListener, 1);
            bm.addActionListener(bookingStateListener);
        }
    }

    @Override
    public void onPause() {
        BookingManager bm = BookingManager.getInstance(WebnetApplication.getInstance());
        if (bm != null) {
            // Mirrors onResume so the listeners are removed before the fragment stops being
            // visible, and before super.onPause runs.
            bm.removeActionListener(bookingStateListener);
            bm.removePhaseListener(bookingListener);
        }
        super.onPause();
    }


    /**
     * Replaces whatever is in the container with next under one fixed tag, so only one phase
     * fragment sits there at a time. The commit is only scheduled, and getActivity must be
     * non-null, so this needs the fragment to be attached.
     */
    protected void switchFragment(BaseFragment next) {
        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        t.replace(R.id.active_booking_fragment_container, next, "just_unique_tag_string_to_avoid_conflicts");
        t.commit();

    }

    /**
     * Replaces the displayed fragment according to the new booking phase.
     */
    public void onPhaseChanged(BookingData activeBooking, int newPhase) {
        // Assigned before the switch because the office-settings and payment-method lookups below
        // read this field.
        this.booking = activeBooking;

        AppLog.info("[BOOKING ACTIVE FRAGMENT MANAGER] newPhase: " + BookingPhaseNames.getName(newPhase) + " activeBooking: " + (activeBooking == null ? "null" : activeBooking.getPk()));

        // For example, newPhase 30 logs "Arrived and waiting", then falls into case 20 and shows
        // BookingActiveOnTheWayFragment, the same screen as phase 20.
        switch (newPhase) {

            case 0:
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Unknown");
                switchFragment(BookingNoneFragment.newInstance(activeBooking));
                break;

            // No break: 10 continues into 15. Phases 0, 10 and 15 do not call showBookingManager.
            case 10:
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Dispatched");
            case 15: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Confirmed");
                switchFragment(BookingNoneFragment.newInstance(activeBooking));
                break;
            }

            case 30:
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Arrived and waiting");
            case 20: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: On the way to passenger");
                switchFragment(BookingActiveOnTheWayFragment.newInstance(activeBooking));
                activityCallbacks.showBookingManager();
                break;
            }

            /**
             * Passenger on board phase.
             */
            case 40:
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Passenger on board (same as DROP)");
            case 45: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: DROP");
                // Retrieve the office settings
                OfficeSettingsData settingsData = null;

                // Any exception here, such as a null booking or a failed query, leaves
                // settingsData null, and the fragment is still built with null settings.
                try {
                    String officeId = booking.getOfficePk();
                    final OfficeSettingsDao osdao = OfficeSettingsDao.getInstance(app);

                    // Settings are keyed by both the current driver's local id and the booking's
                    // office id; only the first matching row is used.
                    settingsData = osdao.query(DriverStateManager.getInstance(app).getDriverId(), officeId).getFirst();
                } catch (Exception e) {
                    AppLog.warn("[BOOKING ACTIVE FRAGMENT MANAGER] Error in reading office settings, e=" + e.getMessage());
                }

                switchFragment(BookingActivePassengerOnBoardFragment.newInstance(activeBooking, settingsData));
                activityCallbacks.showBookingManager();
                break;
            }
            case 50: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Payment summary");
                // Retrieve the office settings
                OfficeSettingsData settingsData = null;
                try {
                    String officeId = booking.getOfficePk();
                    final OfficeSettingsDao osdao = OfficeSettingsDao.getInstance(app);

                    settingsData = osdao.query(DriverStateManager.getInstance(app).getDriverId(), officeId).getFirst();
                } catch (Exception e) {
                    // This is the same lookup as phases 40 and 45, but failures are logged only at
                    // debug level.
                    AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Error in reading office settings", e);
                }

                switchFragment(BookingPaymentSummaryFragment.newInstance(activeBooking, settingsData));
                activityCallbacks.showBookingManager();
                break;
            }
            case 55: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Processing Post Payment");
                // If this lookup throws, no fragment is switched and the panel is not shown.
                try {
                    // PayPal bookings get the passenger-invite screen; every other payment method
                    // goes to post-payment processing.
                    if (booking.getPaymentMethod().equals(PAYMENT_METHOD.PAYPAL)) {
                        AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking payment method : PAYPAL");
                        AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Paypal invite");
                        switchFragment(PaypalPassengerInviteFragment.newInstance(activeBooking));
                    } else {
                        switchFragment(ProcessingPostPaymentFragment.newInstance(activeBooking));
                    }
                    activityCallbacks.showBookingManager();
                } catch (Exception e) {
                    AppLog.error("[BOOKING ACTIVE FRAGMENT MANAGER] Error occured, could not retrieve active booking ", e);
                }

                break;
            }
            case 60: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Rate");
                switchFragment(RateFragment.newInstance(activeBooking));
                activityCallbacks.showBookingManager();
                break;
            }
            case 70: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Cancel on arrival");
                switchFragment(BookingCancelOnArrivalFragment.newInstance(activeBooking));
                activityCallbacks.showBookingManager();
                break;
            }
            case 75: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Deallocate");
                switchFragment(BookingDeallocatedFragment.newInstance(activeBooking));
                activityCallbacks.showBookingManager();
                break;
            }

            case 80: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Cancelled by office");
                switchFragment(BookingCancelledByCabOfficeFragment.newInstance(activeBooking));
                activityCallbacks.showBookingManager();
                break;
            }
            case 81: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Completed by office");
                // Only PayPal bookings switch here. Any other method, or a NullPointerException,
                // keeps the current fragment and skips showBookingManager.
                try {
                    if (booking.getPaymentMethod().equals(PAYMENT_METHOD.PAYPAL)) {
                        switchFragment(BookingCompletedByCabOfficeFragment.newInstance(activeBooking));
                        activityCallbacks.showBookingManager();
                    }
                } catch (NullPointerException e) {
                    AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Completed by office Exception", e);

                }
                break;
            }
            case 100: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Completed");
                switchFragment(BookingCompletedFragment.newInstance(activeBooking));
                activityCallbacks.showBookingManager();

                break;
            }

            case 110: {
                AppLog.debug("[BOOKING ACTIVE FRAGMENT MANAGER] Booking PHASE: Post Payment failed");
                switchFragment(PostPaymentFailedFragment.newInstance(activeBooking));
                activityCallbacks.showBookingManager();
                break;
            }
            // Any other phase only logs a warning; the displayed child fragment and the booking
            // manager are left as they are.
            default: {
                AppLog.warn("[BOOKING ACTIVE MANAGING FRAGMENT] unhandled phase: " + newPhase + ". Returning to dashboard!");
            }
        }
    }

}
