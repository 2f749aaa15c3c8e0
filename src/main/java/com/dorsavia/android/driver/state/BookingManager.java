/*
 * Keeps the driver's booking state in one process-wide instance: a queue of booking offers guarded
 * by its own lock, the active booking, and two listener lists. Incoming offers pass through
 * queueOffer and are stored, queued and shown, or auto-declined. Phase changes enter through
 * requestPhaseChange, which checks the transition in applyPhaseChange and hands accepted ones to a
 * background PhaseChangeTask; requests arriving meanwhile wait in pendingPhaseRequests until
 * processNextPhaseRequest takes them in order. Saves and imports notify action listeners with
 * numeric codes, and phase listeners get loading, change and failure callbacks.
 */
package com.dorsavia.android.driver.state;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.BookingDetailsActivity;
import com.dorsavia.android.driver.BookingOfferActivity;
import com.dorsavia.android.driver.MainActivity;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.BookingStore;
import com.dorsavia.android.driver.filter.BookingFilters;
import com.dorsavia.android.driver.util.BookingPhaseNames;
import com.dorsavia.android.driver.event.BookingStatusEvent;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.BookingCancelRequestData;
import com.dorsavia.android.driver.model.BookingCompleteRequestData;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.EventData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.model.PAYMENT_METHOD;
import com.cylavik.toast.ActivityLauncher;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.JsonUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import logging.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Booking manager singleton class.
 * Handles new bookings, adding to queues, notifying listeners.
 */
public final class BookingManager {

    /**
     * Read without locking in getInstance, so it is volatile. After creation it also serves as the
     * monitor for phase requests, active-booking changes and the pending-task flags, through
     * synchronized (instance).
     */
    private static volatile BookingManager instance = null;

    //
    // Dependencies
    //

    WebnetApplication app;


    AtomicInteger requestCounter = new AtomicInteger(2);
    //
    // State
    //

    // Booking offer queue
    private ArrayList queue = new ArrayList();

    // Current running booking
    volatile BookingData activeBooking = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager, so that
     * thread must have one. clearActiveBooking posts ActiveBookingClearedRunnable here, which
     * makes that runnable run on that thread and not inside the caller's lock.
     */
    Handler handler = new Handler();

    // A list of pending phase requests
    boolean phaseUpdating = false;
    /**
     * Holds PhaseRequest objects in arrival order while phaseUpdating is true;
     * processNextPhaseRequest takes them from index 0, so they are applied first in, first out.
     */
    private ArrayList pendingPhaseRequests = new ArrayList();

    // List of event listeners
    private ArrayList phaseListeners = new ArrayList();
    /**
     * Receives the numeric action codes sent by notifyBookingAction; phaseListeners, by contrast,
     * gets the phase callbacks.
     */
    private ArrayList actionListeners = new ArrayList();

    /**
     * Each flag lets one task of its kind start: the matching post method starts a task only while
     * the flag is false and then sets it, so a second call in the meantime returns false and
     * starts nothing.
     */
    boolean updatePending = false;
    boolean cashChangePending = false;
    boolean paymentUpdatePending = false;


    private BookingManager(WebnetApplication app) {
        super();
        this.app = app;
        // Registering here makes EventBus deliver OfficeUpdatedEvent to onEventMainThread on the
        // main thread for as long as the singleton lives.
        EventBus.getDefault().register(this);
    }

    /**
     * The app argument matters only on the first call, which builds the instance; later calls
     * return that instance and ignore their argument.
     */
    public static BookingManager getInstance(WebnetApplication app) {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (BookingManager.class) {
                if (instance == null) {
                    instance = new BookingManager(app);
                }
            }
        }
        return instance;
    }

    //
    // Static utilities
    //

    public static boolean isActivePhase(int phase) {
        // Returns false for the nine listed codes and true for every other value, including ones
        // never listed such as 20, 40 or 100. Example: isActivePhase(100) is true and
        // isActivePhase(110) is false. dispatchPhaseChange passes this result to PhaseChangeTask.
        switch (phase) {
            case 0:
            case 10:
            case 15:
            case 50:
            case 55:
            case 60:
            case 80:
            case 81:
            case 110:
                return false;
            default:
                return true;
        }
    }

    //
    // Booking utilities
    //

    public boolean isBookingStored(String bookingPk) {
        // The lookup uses the driver id of the current DriverStateManager session, so the same pk
        // can report false under another driver's id.
        long driverId = DriverStateManager.getInstance(app).getDriverId();
        return BookingStore.getInstance(app).loadByPk(driverId, bookingPk) != null;
    }

    // Deferred booking download, for background thread creation
    public void scheduleDownload() {
        AppLog.debug("[BOOKING MANAGER] deferred download: ");
        // FormatUtils.execute runs DeferredDownloadTask away from the caller, so this method
        // returns at once and says nothing about whether the download succeeded.
        FormatUtils.execute(new DeferredDownloadTask(this));
    }

    //
    // Queue handling
    //
    public int getQueueSize() {
        // Every read and write of queue synchronizes on the list itself, so the size seen here is
        // never mid-update.
        synchronized (queue) {
            return queue.size();
        }
    }

    /**
     * Launches activity showing booking offer, handling booking offer-related
     * buttons.
     */
    public void showBookingOffer(BookingData booking) {
        if (booking != null) {
            // The wake lock is taken before the activity starts; on the queueing path of
            // queueOffer it is released right after this method returns.
            WebnetApplication.getInstance().acquireWakeLock();
            AppLog.info("[BOOKING MANAGER] Starting push popup activity");
            Intent i = new Intent(app, BookingOfferActivity.class);
            // REORDER_TO_FRONT brings an existing BookingOfferActivity task entry forward instead
            // of stacking a second copy, so successive offers reuse one screen.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("booking", booking);
            ActivityLauncher.start(app, i);
        } else {
            AppLog.info("[BOOKING MANAGER] invalid parameter");
        }
    }

    /**
     * Precondition: booking and its driver PK are non-null. Offers with status 20 are stored
     * directly and reported through AutoAcceptTask. Other offers are queued and shown, or
     * auto-declined when the queue is full. Returns the queue size after handling.
     */
    public int queueOffer(BookingData booking) {
        AppLog.debug("[BOOKING MANAGER] Queuing offer");
        synchronized (queue) {
            // The whole decision runs under the queue lock, so the size check, the add and the
            // returned size stay consistent with concurrent dequeues and updates.
            if (DriverStateManager.getInstance(app).isLoggedIn()) {
                DriverProfileData profile = DriverStateManager.getInstance(app).getProfile();
                if (booking.getDriverPk().equals(profile.getPk())) {
                    // Stamping the local driver id first ties the booking to this profile when
                    // insertBooking saves it.
                    booking.setDriverLocalId(profile.getLocalId());
                    switch (booking.getBookingMode()) {
                        // Mode 20 skips the queue: the booking is saved (action listeners get code
                        // 0), AutoAcceptTask runs with it in the background, and a sound plays;
                        // queue size is unchanged.
                        case 20:
                            insertBooking(booking);
                            FormatUtils.execute(new AutoAcceptTask(this), booking);
                            WebnetApplication.playSound(0, true);
                            break;
                        default:
                            AppLog.debug("[BOOKING MANAGER] Booking queue size: " + Integer.toString(queue.size()));
                            // The limit is strictly greater than 100, so with exactly 100 queued
                            // the offer is still added, giving 101; only at 101 or more is the
                            // offer passed to AutoDeclineTask and left out of the queue.
                            if (queue.size() > 100) {
                                AppLog.debug("[BOOKING MANAGER] auto declining");
                                FormatUtils.execute(new AutoDeclineTask(this), booking);
                            } else {
                                AppLog.debug("[BOOKING MANAGER] queuing the received booking");
                                queue.add(booking);
                                showBookingOffer(booking);
                                WebnetApplication.getInstance().releaseWakeLock();
                            }
                            break;
                    }
                } else {
                    // An offer for another driver pk is neither stored nor queued; it is only
                    // logged.
                    AppLog.warn("[BOOKING MANAGER] Current logged-in driver is not the addressee! Dropping booking. To: "
                            + booking.getDriverPk() + " Our PK: " + profile.getPk());
                    WebnetApplication.getInstance().releaseWakeLock();
                }
            } else {
                AppLog.info("[BOOKING MANAGER] No logged-in driver.");
                WebnetApplication.getInstance().releaseWakeLock();
            }
            // The returned size is read after handling, so it is unchanged for auto-accepted,
            // auto-declined and dropped offers and one larger for a newly queued one.
            int size = queue.size();
            AppLog.info("[BOOKING MANAGER] Booking queue size:" + Integer.toString(size));
            return size;
        }
    }

    /**
     * Dequeues a booking offer from the booking manager queue
     *
     * @param booking The booking to remove
     * @return Remaining queue size
     */
    public int dequeueOffer(BookingData booking) {
        AppLog.debug("[BOOKING MANAGER] Dequeuing Offer");
        synchronized (queue) {
            // Removal goes through the iterator so the list can shrink during the loop without a
            // ConcurrentModificationException; every entry with a matching pk is removed, not just
            // the first.
            Iterator it = queue.iterator();
            while (it.hasNext()) {
                try {
                    BookingData itBooking = (BookingData) it.next();
                    String itPk = itBooking.getPk();
                    // Entries or arguments with a null pk never match. If booking itself is null,
                    // booking.getPk() throws inside the try for each entry, which is logged and
                    // kept; with an empty queue booking is never touched and 0 is returned.
                    if (booking.getPk() != null && itPk != null && itPk.equals(booking.getPk())) {
                        it.remove();
                        AppLog.debug("[BOOKING MANAGER] Booking dequeued: " + itPk);
                    }
                } catch (NullPointerException npe) {
                    AppLog.debug("[BOOKING MANAGER] npe ", npe);
                }
            }
            return queue.size();
        }
    }

    /**
     * Updates a queued booking offer, removing the old version, and replacing it with the new one.
     *
     * @param booking The new booking
     */
    final void updateQueuedOffer(BookingData booking) {
        AppLog.debug("[BOOKING MANAGER] updating queue Offer");
        synchronized (queue) {
            // Same removal loop as dequeueOffer, matching on pk, so duplicates of the old version
            // are all dropped.
            Iterator it = queue.iterator();
            while (it.hasNext()) {
                try {
                    BookingData itBooking = (BookingData) it.next();
                    String itPk = itBooking.getPk();
                    if (booking.getPk() != null && itPk != null && itPk.equals(booking.getPk())) {
                        it.remove();
                        AppLog.debug("[BOOKING MANAGER] Booking removed: " + itPk);
                    }
                } catch (NullPointerException npe) {
                    AppLog.debug("[BOOKING MANAGER] npe during Booking offer queue update ", npe);
                }
            }
            // The new version is appended at the tail, so an offer that was first in line moves to
            // the end; it is added even when no old version was found.
            queue.add(booking);
            AppLog.debug("[BOOKING MANAGER] Booking removed: " + booking.getBookingKey());
        }
    }

    public boolean isActiveBookingQueued() {
        AppLog.debug("[BOOKING MANAGER] isActiveBookingRunningInTheQueue called");
        boolean activeBookingFound = false;
        synchronized (queue) {
            AppLog.debug("[BOOKING MANAGER] incoming queue size:" + Integer.toString(queue.size()));
            Iterator it = queue.iterator();
            while (it.hasNext()) {
                try {
                    BookingData itBooking = (BookingData) it.next();
                    // True once any queued booking has a phase that BookingFilters treats as
                    // active; the loop still runs to the end, and a null entry is logged and
                    // skipped.
                    if (activeBookingFound || BookingFilters.isActive(itBooking.getBookingPhase())) {
                        if (!activeBookingFound) {
                            activeBookingFound = true;
                        }
                    }
                } catch (NullPointerException npe) {
                    AppLog.debug("[BOOKING MANAGER] npe ", npe);
                }
            }
        }
        AppLog.debug("[BOOKING MANAGER] isActiveBookingRunningInTheQueue result: " + Boolean.toString(activeBookingFound));
        return activeBookingFound;
    }

    public BookingData getFirstQueuedBooking() {
        BookingData b = null;
        synchronized (queue) {
            if (queue.size() > 0) {
                // Returns the head without removing it; null when the queue is empty.
                b = (BookingData) queue.get(0);
            }
            return b;
        }
    }

    /**
     * Loads the booking by pk for the logged-in driver and requests phase 80. The true result
     * means the request was made, not that the change was applied: it may be queued, skipped when
     * the booking is already in phase 80, or still waiting on PhaseChangeTask.
     */
    public boolean handleCancelRequest(BookingCancelRequestData bcd) {
        if (DriverStateManager.getInstance(app).isLoggedIn()) {
            // Get the booking
            BookingData b = BookingData.loadByPk(DriverStateManager.getInstance(app).getDriverId(),
                bcd.getBookingPk());
            if (b != null) {
                // Update booking status
                EventData.log(app.getString(R.string.event_log_booking_handling_cancelled_by_office_fmt, b.getBookingKey()));
                requestPhaseChange(b, 80, null);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same flow as handleCancelRequest with target phase 81, which applyPhaseChange accepts from
     * any phase other than 81 itself.
     */
    public boolean handleCompleteRequest(BookingCompleteRequestData bcd) {
        if (DriverStateManager.getInstance(app).isLoggedIn()) {
            // Get the booking
            BookingData b = BookingData.loadByPk(DriverStateManager.getInstance(app).getDriverId(),
                bcd.getBookingPk());
            if (b != null) {
                // Update booking status
                EventData.log(String.format(app.getString(R.string.event_log_booking_handling_completed_by_office_fmt), b.getBookingKey()));
                requestPhaseChange(b, 81, null);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean hasActiveBooking() {
        // Active means a queued booking has an active phase; the activeBooking field is not
        // consulted, so this can be false while activeBooking is set.
        return isActiveBookingQueued();
    }

    /**
     * A null argument changes nothing and still returns true; false is returned only when a queued
     * booking already counts as active. Because the check reads the queue, callers that both set
     * and queue a booking must set it first, as importBookings does.
     */
    public boolean setActiveBooking(BookingData b) {
        if (b != null) {
            // Locking on the singleton puts the check and the assignment under the same monitor as
            // requestPhaseChange and processNextPhaseRequest.
            synchronized (instance) {
                if (hasActiveBooking()) {
                    AppLog.warn("[BOOKING MANAGER] There is already one active booking running, complete/cancel it before setting new.");
                    return false;
                } else {
                    AppLog.warn("[BOOKING MANAGER] Replacing the current Active booking by the new one");
                    activeBooking = b;
                    replaceActiveBooking(b);
                    // Listeners hear the new active phase and booking at once, still inside the
                    // lock.
                    notifyCurrentPhase();
                }
            }
        }
        return true;
    }

    public void clearActiveBooking() {
        synchronized (instance) {
            if (!hasActiveBooking()) {
                AppLog.info("[BOOKING MANAGER] No active booking running, nothing to be removed.");
            }
            // Removes the current booking from the queue by pk; when activeBooking is already
            // null, dequeueOffer leaves the queue as it is.
            dequeueOffer(activeBooking);
            activeBooking = null;

            /*
             * If there is any active booking in the queue picking it to show immediately!
             */
            if (getQueueSize() > 0) {
                // The queue head becomes the new active booking whatever its phase; with an empty
                // queue activeBooking stays null.
                activeBooking = getFirstQueuedBooking();
            } // if no active booking, no need to pick that from the queue
        }
        // Posted after the lock is released, so ActiveBookingClearedRunnable runs later on the
        // handler's thread and sees the state set above.
        handler.post(new ActiveBookingClearedRunnable(this));
    }

    private void replaceActiveBooking(BookingData b) {
        synchronized (instance) {
            if (hasActiveBooking()) {
                // Only a booking with the same pk may replace the active one; its driverLocalId is
                // copied from the old object before saving, so the replacement stays linked to the
                // same driver row.
                if (getActiveBooking().getPk().equals(b.getPk())) {
                    long localId = activeBooking.getDriverLocalId();
                    activeBooking = b;
                    activeBooking.setDriverLocalId(localId);
                    activeBooking.save();
                } else {
                    // Cannot replace the active booking with different booking
                    AppLog.warn("[BOOKING MANAGER] Booking PK's are different. Cannot replace the active booking with different booking");
                }
            } else {
                AppLog.warn("[BOOKING MANAGER] No active booking running, nothing to be replaced");
            }
        }
    }

    public BookingData getActiveBooking() {
        return activeBooking;
    }

    public int getActivePhase() {
        // Reads the volatile field once for the check and again for the phase; 0 when no booking
        // is active, which isActivePhase also treats as inactive.
        if (activeBooking != null)
            return activeBooking.getBookingPhase();
        else
            return 0; // "inactive" phase
    }

    //
    // Booking phase management, security, listeners
    //

    /**
     * Must be called in order to notify initial active booking state to phase listener
     */
    public void restoreActiveBooking(DriverProfileData dpd) {
        // The booking is looked up by the profile's local id, not by pk, and may be null.
        BookingData b = BookingData.loadActive(dpd.getLocalId());
        if (b != null) {
            AppLog.debug("[BOOKING MANAGER] restored active booking " + b.getBookingKey() + ", phase: " + BookingPhaseNames.getName(b.getBookingPhase()));
        } else {
            AppLog.debug("[BOOKING MANAGER] No active booking found to be restored.");
        }
        setActiveBooking(b);
        // Called even when setActiveBooking ignored a null booking or refused one, so listeners
        // always learn the current state after a restore.
        notifyCurrentPhase();
    }

    public void requestPhaseChange(BookingData b, int newPhase, Object param) {
        AppLog.info("[BOOKING MANAGER] Phase update requested, old phase: " + BookingPhaseNames.getName(getActivePhase())
            + ", new phase: " + BookingPhaseNames.getName(newPhase) + " on " + b.getBookingKey() + ". param: " + param);

        // Both branches run under the singleton monitor, so deciding whether to queue and setting
        // phaseUpdating cannot interleave with another request or with processNextPhaseRequest.
        synchronized (instance) {
            if (phaseUpdating) {
                // There is already a phase update ongoing, queuing this request
                AppLog.debug("[BOOKING MANAGER] Queuing the request for " + b.getBookingKey());
                // A queued request is applied later by processNextPhaseRequest without
                // notifyCurrentPrePhase, so onLoadingStarted fires only for requests that start at
                // once.
                pendingPhaseRequests.add(new PhaseRequest(this, b, newPhase, param));
            } else {
                // apply change directly
                notifyCurrentPrePhase();
                // Set before applyPhaseChange so any request arriving during the change is queued;
                // a rejected or skipped change clears it again through processNextPhaseRequest.
                phaseUpdating = true;
                applyPhaseChange(b, newPhase, param);
            }
        }
    }

    private void applyPhaseChange(BookingData b, int newPhase, Object param) {
        AppLog.debug("[BOOKING MANAGER] Booking phase update request called " +
            "phase: (" + Integer.toString(newPhase) + ")  " + BookingPhaseNames.getName(newPhase));
        boolean updated = false;
        // The check uses the phase on the passed object, not the active booking's, so an old copy
        // of a booking can be accepted or rejected on stale data.
        int currentPhase = b.getBookingPhase();
        // can't update to the same phase
        if (currentPhase == newPhase) {
            AppLog.info("[BOOKING MANAGER] Phase of the booking not changed, ignoring the change request for " + b.getBookingKey());
            // allow next phase update to process, and skip this one
            processNextPhaseRequest();
            return;
        } else {
            // Targets 60 and 0 only log a warning here; neither has a case below, so both fall to
            // default and are treated as rejected.
            if (newPhase == 60
                || newPhase == 0) {
                AppLog.warn("[BOOKING MANAGER] Invalid phase transition, requested newPhase = "
                    + BookingPhaseNames.getName(newPhase));
            }
            // Each case allows only the listed current phases. Example: current 20 to 40 is
            // dispatched, while current 15 to 40 is logged and rejected. Targets 40, 70, 75, 100
            // and 110 forward param to the task; the rest pass null.
            switch (newPhase) {
                case 15:
                    if (currentPhase != 10 && currentPhase != 0) {
                        AppLog.warn("[BOOKING MANAGER] Invalid phase: " + BookingPhaseNames.getName(currentPhase));
                    } else {
                        updated = true;
                        dispatchPhaseChange(b, newPhase, null);
                    }
                    break;
                case 20:
                    if (currentPhase != 15) {
                        AppLog.warn("[BOOKING MANAGER] Invalid phase: " + BookingPhaseNames.getName(currentPhase));
                    } else {
                        updated = true;
                        dispatchPhaseChange(b, newPhase, null);
                        EventData.log(app.getString(R.string.event_log_booking_handling_started_fmt, b.getBookingKey()));
                    }
                    break;
                case 30:
                    if (currentPhase != 20) {
                        AppLog.warn("[BOOKING MANAGER] Invalid phase: " + BookingPhaseNames.getName(currentPhase));
                    } else {
                        updated = true;
                        dispatchPhaseChange(b, newPhase, null);
                    }
                    break;
                case 40:
                    if (!(currentPhase == 20 || currentPhase == 30)) {
                        AppLog.warn("[BOOKING MANAGER] Invalid phase: " + BookingPhaseNames.getName(currentPhase));
                    } else {
                        updated = true;
                        dispatchPhaseChange(b, newPhase, param);
                    }
                    break;
                case 45:
                    if (currentPhase != 40) {
                        AppLog.warn("[BOOKING MANAGER] Invalid phase: " + BookingPhaseNames.getName(currentPhase));
                    } else {
                        updated = true;
                        dispatchPhaseChange(b, newPhase, null);
                    }
                    break;
                case 50:
                    if (!(currentPhase == 40 || currentPhase == 45)) {
                        AppLog.warn("[BOOKING MANAGER] Invalid phase: " + BookingPhaseNames.getName(currentPhase));
                    } else {
                        updated = true;
                        dispatchPhaseChange(b, newPhase, null);
                    }
                    break;
                case 55:
                    if (!(currentPhase == 40
                        || currentPhase == 45
                        || currentPhase == 100)) {
                        AppLog.warn("[BOOKING MANAGER] Invalid phase: " + BookingPhaseNames.getName(currentPhase));
                    } else {
                        updated = true;
                        dispatchPhaseChange(b, newPhase, null);
                    }
                    break;
                case 70:
                    if (!(currentPhase == 20 || currentPhase == 30)) {
                        AppLog.warn("[BOOKING MANAGER] Invalid phase: " + BookingPhaseNames.getName(currentPhase));
                    } else {
                        updated = true;
                        dispatchPhaseChange(b, newPhase, param);
                    }
                    break;
                case 75:
                    if (!(currentPhase == 15
                        || currentPhase == 20
                        || currentPhase == 30)) {
                        AppLog.warn("[BOOKING MANAGER] Invalid phase: " + BookingPhaseNames.getName(currentPhase));
                    } else {
                        updated = true;
                        dispatchPhaseChange(b, newPhase, param);
                    }
                    break;
                case 80:
                    // Cancellation is allowed in all phases
                    updated = true;
                    dispatchPhaseChange(b, newPhase, null);
                    break;
                case 81:
                    // Completion is allowed in all phases
                    updated = true;
                    dispatchPhaseChange(b, newPhase, null);
                    break;
                case 100:
                    if (!(currentPhase == 40
                        || currentPhase == 45
                        || currentPhase == 50
                        || currentPhase == 60
                        || currentPhase == 110)) {
                        AppLog.warn("[BOOKING MANAGER] Invalid phase: " + BookingPhaseNames.getName(currentPhase));
                    } else {
                        updated = true;
                        dispatchPhaseChange(b, newPhase, param);
                        // The completion event is logged when the task is dispatched, before
                        // PhaseChangeTask reports any result.
                        EventData.log(app.getString(R.string.event_log_booking_handling_completed_fmt, b.getBookingKey()));
                    }
                    break;
                case 110:
                    if (!(currentPhase == 40
                        || currentPhase == 45
                        || currentPhase == 50
                        || currentPhase == 60)) {
                        AppLog.warn("[BOOKING MANAGER] Invalid phase: " + BookingPhaseNames.getName(currentPhase));
                    } else {
                        updated = true;
                        dispatchPhaseChange(b, newPhase, param);
                        EventData.log(app.getString(R.string.event_log_booking_handling_payment_failed_fmt, b.getBookingKey()));
                    }
                    break;
                default:
                    break;
            }
            // Nothing here clears phaseUpdating after a dispatch, so accepted changes keep later
            // requests queued until processNextPhaseRequest is called for them.
            if (!updated) {
                // Listeners hear of a rejection only when the booking is the active one or the
                // target phase counts as active; they first get onLoadingFinished to close the
                // earlier onLoadingStarted, then onStateChangeFailed.
                if ((hasActiveBooking() && activeBooking.getPk().equals(b.getPk())) ||
                    BookingFilters.isActive(newPhase)) {
                    notifyCurrentPostPhase();
                    notifyPhaseError("Invalid booking phase change requested");
                }
                // Moving to the next request here lets a chain of rejected requests drain: each
                // call applies the next one, recursing until one is dispatched or the list is
                // empty.
                processNextPhaseRequest();
            }
        }
    }

    /**
     * Should be called after an awaited phase change is performed (immediately after completion)
     */
    final void processNextPhaseRequest() {
        // Check booking phase queue
        // next interesting request in the queue
        PhaseRequest r = null;
        synchronized (instance) {
            // A request is taken only while phaseUpdating is true and the list is not empty; in
            // every other case the flag is cleared so the next requestPhaseChange applies
            // directly.
            if (phaseUpdating && pendingPhaseRequests.size() > 0) {
                r = (PhaseRequest) pendingPhaseRequests.remove(0);
            } else {
                // clear the flag and allow next phase change request
                phaseUpdating = false;
            }
        }
        if (r != null) {
            // Applied outside the lock, so new requests may queue meanwhile; phaseUpdating stays
            // true for this request.
            applyPhaseChange(r.booking, r.phase, r.param);
        }
    }

    private void dispatchPhaseChange(BookingData b, int newPhase, Object param) {
        AppLog.info(String.format("[BOOKING MANAGER] Requesting new phase: %s (old: %s), booking: %s, param: %s",
            BookingPhaseNames.getName(newPhase), BookingPhaseNames.getName(b.getBookingPhase()), b.getBookingKey(), param));
        // The access token is read when the task is built, and b's phase is still the old value,
        // since nothing here writes newPhase into the booking.
        FormatUtils.execute(new PhaseChangeTask(this,
            b.getPk(), isActivePhase(newPhase), DriverStateManager.getInstance(app).getAccessToken(), newPhase, param));
    }

    final void notifyCurrentPhase() {
        notifyPhaseChanged(getActivePhase(), activeBooking);
    }

    void notifyPhaseChanged(int phase, BookingData booking) {
        // Listeners are read by index without a lock; each call has its own try, so a listener
        // that throws is logged and the rest are still called.
        for (int i = 0; i < phaseListeners.size(); i++) {
            BookingListener listener = (BookingListener) phaseListeners.get(i);
            try {
                listener.onStateChanged(phase, booking);
            } catch (Exception e) {
                AppLog.debug("[BOOKING MANAGER] Error in running listener callback, listener holding class: "
                    + listener.getClass().getName(), e);
            }
        }
    }

    void notifyPhaseError(String msg) {
        for (int i = 0; i < phaseListeners.size(); i++) {
            try {
                ((BookingListener) phaseListeners.get(i)).onStateChangeFailed(activeBooking, msg);
            } catch (Exception e) {
                AppLog.debug(
                    "[BOOKING MANAGER] Error in running listener error-callback, listener holding class: "
                        + ((BookingListener) phaseListeners.get(i)).getClass().getName(),
                    e);
            }
        }
    }

    private void notifyCurrentPrePhase() {
        // Reports the phase of the active booking before the change, 0 when none is active.
        notifyPrePhaseChanged(getActivePhase());
    }

    private void notifyPrePhaseChanged(int phase) {
        AppLog.debug("[BOOKING MANAGER] notify On Pre Active Booking Phase Change Listeners called (int) "
            + Integer.toString(phase));
        for (int i = 0; i < phaseListeners.size(); i++) {
            try {
                ((BookingListener) phaseListeners.get(i)).onLoadingStarted(phase);
            } catch (Exception e) {
                AppLog.debug(
                    "[BOOKING MANAGER] Error in running listener pre-callback, listener holding class: "
                        + ((BookingListener) phaseListeners.get(i)).getClass().getName(),
                    e);
            }
        }
    }

    final void notifyCurrentPostPhase() {
        // Reports the active phase as it is at the time of the call, which on the rejection path
        // is unchanged.
        notifyPostPhaseChanged(getActivePhase());
    }

    private void notifyPostPhaseChanged(int phase) {
        AppLog.debug("[BOOKING MANAGER] notifyOnPostActiveBookingPhaseChangeListeners (int) "
            + Integer.toString(phase));
        for (int i = 0; i < phaseListeners.size(); i++) {
            try {
                ((BookingListener) phaseListeners.get(i)).onLoadingFinished(phase);
            } catch (Exception e) {
                AppLog.debug(
                    "[BOOKING MANAGER] Error in running listener post-callback, listener holding class: "
                        + ((BookingListener) phaseListeners.get(i)).getClass().getName(),
                    e);
            }
        }
    }

    public void addPhaseListener(BookingListener listener) {
        addPhaseListener(listener, 0);
    }

    public void addPhaseListener(BookingListener listener, int flags) {
        AppLog.debug("[BOOKING MANAGER] registerOnActiveBookingPhaseChangeListener called");
        // Duplicates are detected with contains, so a listener already registered keeps its place
        // and is not called back again.
        if (!phaseListeners.contains(listener)) {
            phaseListeners.add(listener);
            // flag bit 1: call back immediately with the current state
            if ((flags & 1) != 0) {
                try {
                    // Notify the current activity
                    listener.onStateChanged(getActivePhase(), getActiveBooking());
                    // Notify the current booking status on regEvent
                    BookingStatusEvent bse = new BookingStatusEvent(
                        getActivePhase(), getActiveBooking().getPk());
                    // postSticky keeps the event in EventBus, so subscribers registering later
                    // also receive the latest status.
                    EventBus.getDefault().postSticky(bse);
                } catch (Exception e) {
                    AppLog.debug("[BOOKING MANAGER] error in callback", e);
                }
            }
        }
    }

    public void removePhaseListener(BookingListener listener) {
        // Only the first equal entry is removed, which matches addPhaseListener never storing
        // duplicates.
        int i = phaseListeners.indexOf(listener);
        if (i != -1) {
            phaseListeners.remove(i);
        } else {
            AppLog.warn("[BOOKING MANAGER] OnActiveBookingPhaseChangeListener not found.");
        }
    }

    //
    // Booking insertion and updates
    //

    public long insertBooking(BookingData b) {
        long id = -1;
        if (b != null) {
            // Saved before notifying, so listeners receiving code 0 see the stored row and its
            // local id; a null booking returns -1 with no notification.
            b.save();
            notifyBookingAction(0, b);
            id = b.getLocalId();
        }
        return id;
    }

    public long updateBooking(BookingData b, boolean updated) {
        long id = -1;
        if (b != null) {
            boolean activeUpdated = false;
            // The store singleton is the lock here and in clearBookingsByStatus, so a save and a
            // replacement of the active booking cannot interleave with a bulk delete.
            synchronized (BookingStore.getInstance(app)) {
                // Validate that phase is set
                int phaseCode = b.getBookingPhase();
                if (phaseCode == 0) {
                    // A missing phase, 0, is only warned about; the booking is still saved.
                    AppLog.warn("[BOOKING MANAGER] updated booking doesn't have booking phase set, phase=" + phaseCode);
                }
                // save the booking
                b.save();

                // Update the active booking's state
                if (hasActiveBooking()
                    && b.getPk().equals(
                    getActiveBooking().getPk())) {
                    replaceActiveBooking(b);
                    activeUpdated = true;
                }
            }
            // play notification sound if asked
            if (updated) {
                try {
                    // The update sound plays only when the caller passes updated as true; a
                    // failure to play is logged and does not stop the notifications below.
                    WebnetApplication.playSound(1);
                    AppLog.debug("[BOOKING MANAGER] Playing BOOKING_UPDATE-sound");
                } catch (Exception e) {
                    AppLog.debug("[BOOKING MANAGER] error in playing BOOKING_UPDATE-sound", e);
                }
            }
            if (activeUpdated) {
                notifyCurrentPhase();
            }
            // Action listeners get code 2 on every update, whether or not the active booking
            // changed.
            notifyBookingAction(2, b);

            // A system notification is raised only while MainActivity is not resumed, for phases
            // 110 and 55.
            if (!MainActivity.isActivityResumed()) {
                AppLog.debug("[BOOKING MANAGER] MainActivity not visible");
                if (b != null) {
                    int phase = b.getBookingPhase();
                    if (phase == 110
                        || phase == 55) {
                        AppLog.debug("[BOOKING MANAGER] MainActivity not visible and booking post payment failed or delayed --> create a notification for driver");
                        // delayed PayPal payments get no notification
                        if (!b.getPaymentMethod().equals(PAYMENT_METHOD.PAYPAL)
                            || phase != 55) {
                            createPaymentFailedNotification(b);
                        }
                    }
                } else {
                    AppLog.error("[BOOKING MANAGER] Wasn't able to load the booking '"
                        + b.getBookingKey() + "' from the database");
                }
            }
            id = b.getLocalId();
        }
        return id;
    }

    public boolean finishBooking(BookingData b) {
        boolean res = false;
        if (b != null) {
            // Mark booking as finished
            res = b.finish();
            if (res) {
                // Notify listeners
                notifyBookingAction(1, b);
            }
        }
        return res;
    }

    //
    // Booking listeners
    //

    private void notifyBookingAction(int action, BookingData b) {
        AppLog.debug("[BOOKING MANAGER] notify on booking action listeners called");
        for (int i = 0; i < actionListeners.size(); i++) {
            BookingUpdateListener listener = (BookingUpdateListener) actionListeners.get(i);
            try {
                // Codes map to callbacks: 0 inserted, 1 completed, 2 updated, 3 deleted, 4
                // refreshed; any other value calls nothing.
                switch (action) {
                    case 0:
                        listener.onBookingInserted(b);
                        break;
                    case 1:
                        listener.onBookingCompleted(b);
                        break;
                    case 2:
                        listener.onBookingUpdated(b);
                        break;
                    case 3:
                        listener.onBookingsDeleted();
                        break;
                    case 4:
                        listener.onBookingsRefreshed();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                AppLog.debug("[BOOKING MANAGER] Error in running listener callback, listener holding class: "
                    + listener.getClass().getName(), e);
            }
        }
    }

    public void notifyBookingRefresh() {
        // The refresh notice carries no booking, so a null is passed and onBookingsRefreshed takes
        // no argument.
        notifyBookingAction(4, null);
    }

    public void addActionListener(BookingUpdateListener listener) {
        // Duplicates are ignored, so each listener is called once per action.
        if (!actionListeners.contains(listener)) {
            actionListeners.add(listener);
        }
    }

    public void removeActionListener(BookingUpdateListener listener) {
        int i = actionListeners.indexOf(listener);
        if (i != -1) {
            actionListeners.remove(i);
        }
    }

    //
    // Importer handler functions
    //

    /*
     * Clears the driver's stored bookings according to the statuses named in keepStatus
     * ("active", "completed", "cancelled"); with none of them named, all are cleared.
     */
    public void clearBookingsByStatus(DriverProfileData dpd, String keepStatus) {
        // keepStatus is matched by substring, so "active,cancelled" removes the active and
        // cancelled sets. When keepStatus is null or names none of the three, all are removed.
        boolean clearAll = true;
        // Runs under the store lock shared with updateBooking, so removals cannot interleave with
        // a save of the active booking.
        synchronized (BookingStore.getInstance(app)) {
            if (keepStatus != null) {
                if (keepStatus.contains("active")) {
                    BookingData.removeByFilter(dpd.getLocalId(), BookingFilters.ACTIVE);
                    clearAll = false;
                }
                if (keepStatus.contains("completed")) {
                    BookingData.removeByFilter(dpd.getLocalId(), BookingFilters.COMPLETED);
                    clearAll = false;
                }
                if (keepStatus.contains("cancelled")) {
                    BookingData.removeByFilter(dpd.getLocalId(), BookingFilters.CANCELLED);
                    clearAll = false;
                }
            }
            if (clearAll) {
                BookingData.removeByFilter(dpd.getLocalId(), null);
            }
        }
    }

    /**
     * Imports the driver's bookings.
     *
     * @param accessToken The driver's access token
     * @param profile  Driver profile the imported bookings belong to
     * @param keep     Statuses passed to the server and to the clearing of stored bookings
     * @param download Clear stored bookings before importing
     * @return The API response
     */
    public ApiResponse importBookings(String accessToken,
                                      DriverProfileData profile, String keep, boolean download) {

        // A fresh response is the fallback when the helper call throws; in that case its status is
        // set to -1 and the exception text becomes the message.
        ApiResponse result = new ApiResponse();

        // Get API helper
        DriverApiHelper api = DriverApiHelper.getInstance(app);

        try {

            // Get new bookings from server
            result = api.getBookings(accessToken, keep);
            // Only status 1 is handled as success; any other status is logged and returned
            // unchanged, with stored bookings untouched.
            if (result.getStatus() == 1) {
                // booking details item got from the server
                JSONObject json = result.getData();
                AppLog.debug("BOOKING MANAGER] bookings json: " + json.toString(4));

                // Process bookings
                JSONArray bookings = json.getJSONArray("bookings");
                // Clearing happens after a successful response and before the bookings are read,
                // so a failed request never leaves the driver with an emptied store, while an
                // exception mid-loop can leave it partly filled.
                if (download) {
                    clearBookingsByStatus(profile, keep);
                }

                AppLog.debug("[BOOKING MANAGER] Importing downloaded bookings: " + bookings.length() + " items");
                for (int i = 0; i < bookings.length(); i++) {
                    // Get booking data
                    BookingData b = new BookingData(bookings.getJSONObject(i));
                    // Each booking is linked to the profile's local id before saving, so later
                    // lookups by that id find it.
                    b.setDriverLocalId(profile.getLocalId());
                    b.save();

                    // Check booking status for active booking
                    if (BookingFilters.isActive(b.getBookingPhase())
                        || b.getBookingPhase() == 15) {
                        AppLog.debug("[BOOKING MANAGER] active booking #: " + b.getBookingKey());
                        AppLog.debug("[BOOKING MANAGER] active booking json:\n"
                            + b.getBookingJson().toString());
                        // setActiveBooking runs before the booking is queued because its check
                        // scans the queue; once a booking counting as active is queued, later
                        // calls in this loop return false, though each such booking is still
                        // queued.
                        getInstance(app).setActiveBooking(b);
                        synchronized (queue) {
                            queue.add(b);
                        }
                    }
                }
                AppLog.debug("[BOOKING MANAGER] Import completed");
            } else {
                AppLog.warn("[BOOKING MANAGER] Failed to get bookings: " + result.getStatus());
            }
        } catch (Exception e) {
            AppLog.debug("[BOOKING MANAGER] Exception?", e);
            result.setStatus(-1);
            result.setMessage(e.toString());
        }
        return result;
    }

    public void fetchUpdatedBooking(String bookingPk, long driverId, boolean updated) {
        // The fetch runs in the background; updated is handed to the task unchanged.
        FormatUtils.execute(new FetchUpdatedBookingTask(this, bookingPk, driverId, updated));
    }

    public boolean isUpdatePending() {
        return updatePending;
    }

    public boolean postUpdatedBooking(BookingData b, boolean updated) {
        boolean started = false;
        AppLog.debug("[BOOKING MANAGER] Post updated booking called " + Boolean.toString(updatePending));
        // Checking and setting updatePending under the singleton monitor makes two concurrent
        // calls start at most one task.
        synchronized (instance) {
            if (!updatePending) {
                AppLog.debug("[BOOKING MANAGER] Calling PostUpdatedBookingAsyncTask");
                FormatUtils.execute(new PostUpdatedBookingAsyncTask(this, b, updated), new Void[]{null});
                updatePending = true;
                started = true;
            } else {
                AppLog.warn("[BOOKING MANAGER] update request already pending for the (active) booking: " + b.getBookingKey());
            }
            return started;
        }
    }

    public boolean postChangeBookingToCash(BookingData b) {
        boolean started = false;
        AppLog.debug("[BOOKING MANAGER] postChangeBookingToCash");
        synchronized (instance) {
            // Same single-task guard as postUpdatedBooking, using cashChangePending.
            if (!cashChangePending) {
                FormatUtils.execute(new ChangeBookingToCashTask(this, b), new Void[]{null});
                cashChangePending = true;
                started = true;
            } else {
                AppLog.warn("[BOOKING MANAGER] update request already pending for the (active) booking: " + b.getPk());
            }
            return started;
        }
    }

    public boolean postPaymentUpdate(BookingData b) {
        boolean started = false;
        synchronized (instance) {
            // Same single-task guard, using paymentUpdatePending.
            if (!paymentUpdatePending) {
                FormatUtils.execute(new PostPaymentUpdateTask(this, b), new Void[]{null});
                paymentUpdatePending = true;
                started = true;
            } else {
                AppLog.warn("[BOOKING MANAGER] update request already pending for the (active) booking: " + b.getBookingKey());
            }
            return started;
        }
    }

    /**
     * A redispatch-event wrapper for populating booking data and updating queue
     *
     * @param bookingPk     The booking's PK to be updated
     * @param bookingInfo   The information's updated
     * @param localDriverId Driver's local id
     */
    public void handleRedispatch(final String bookingPk, final JSONObject bookingInfo,
                                 final long localDriverId) {
        // The wake lock is taken before the background RedispatchTask starts.
        WebnetApplication.getInstance().acquireWakeLock();
        // A stored booking is only logged; the redispatch runs whether or not it is stored.
        if (isBookingStored(bookingPk)) {
            AppLog.info("[BOOKING MANAGER] Received a re-dispatched booking, bookingPk = " + bookingPk);
        }
        RedispatchParams r = new RedispatchParams(this);
        r.bookingPk = bookingPk;
        // Without bookingInfo, hasInfo, mode and timeout keep whatever RedispatchParams gives
        // them; with it, mode and timeout are read with 10 and 20 as fallback arguments.
        if (bookingInfo != null) {
            r.hasInfo = true;
            r.mode = JsonUtils.getInt(bookingInfo, "mode", 10);
            r.timeout = JsonUtils.getInt(bookingInfo, "timeout", 20);
        }
        FormatUtils.execute(new RedispatchTask(this, localDriverId), r);
    }

    void checkPaymentProblem(String bookingPk, String bookingKey) {
        AppLog.debug("[BOOKING MANAGER]  Check & indicate payment problem called for booking pk:" + bookingPk + " ,key: " + bookingKey);
        DriverStateManager dsm = DriverStateManager.getInstance(app);
        // The refetch runs only for a logged-in driver and passes false, so the fetched update
        // plays no sound.
        if (dsm.isLoggedIn()) {
            fetchUpdatedBooking(bookingPk, dsm.getDriverId(), false);
        }
    }

    @TargetApi(16)
    protected void createPaymentFailedNotification(BookingData b) {
        AppLog.debug("[BOOKING MANAGER] Create Payment Failed Notification called ");

        // Format the notification data
        String subject =  WebnetApplication.getInstance().getResources().getString(R.string.app_name);
        String message;
        int phase = b.getBookingPhase();

        final String bookingNum = b.getBookingKey();
        // Phase 110 keeps the app name as subject; phase 55 replaces the subject with the delay
        // text; any other phase shows only the booking key.
        if (phase == 110) {
            message = bookingNum + " " + app.getString(R.string.booking_payment_failed);
        } else if (phase == 55) {
            subject = app.getString(R.string.booking_payment_payment_processing_delayed);
            message = bookingNum + " " + app.getString(R.string.booking_payment_payment_processing_delayed_suggestion);
        } else {
            AppLog.error("[BOOKING MANAGER] Shouldn't be here if payment is not pending or failed");
            message = bookingNum;
        }

        // Create notification
        Notification notification = new Notification(R.drawable.ic_stat_notification_main_service, null,
            System.currentTimeMillis());
        // Set default options
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        // targetSdkVersion variant for notification
        if (Build.VERSION.SDK_INT >= 11) {
            // API 16 and later use PRIORITY_MAX; API 11 to 15 fall back to FLAG_HIGH_PRIORITY;
            // older systems get neither.
            if (Build.VERSION.SDK_INT >= 16) {
                notification.priority = Notification.PRIORITY_MAX;
            } else {
                notification.flags |= Notification.FLAG_HIGH_PRIORITY;
            }
        }
        // create intent for notification
        Intent notificationIntent = new Intent(app, BookingDetailsActivity.class);
        notificationIntent.putExtra("booking_id", b.getPk());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // booking_id extra, and notify id 2 replaces the earlier notification, so only the latest
        // booking's notice is shown and opened.
        PendingIntent contentIntent = PendingIntent.getActivity(app, 0,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        // Set notification message
        notification.setLatestEventInfo(app, subject, message, contentIntent);
        // Get the notification manager service
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notify the user about malfunction
        notificationManager.notify(2, notification);
    }

    public void onEventMainThread(OfficeUpdatedEvent event) {
        AppLog.debug("[BOOKING MANAGER] Received new office settings.");

        boolean update = false;
        // Settings are read only when the event carries an updated office; otherwise
        // officeSettings is null and nothing below changes.
        OfficeSettingsData officeSettings = event.hasUpdatedOffice() ? event.getUpdatedOffice().getSettings() : null;

        if (event.hasUpdatedOffice()) {
            // Each override is cleared only when the office forbids it and the active booking has
            // one. Example: with price overrides forbidden and a price override set, the price is
            // cleared and update becomes true.
            if (null != officeSettings && activeBooking != null) {
                if (!officeSettings.allowsPriceOverride()) {
                    if (activeBooking.hasOverriddenPrice()) {
                        activeBooking.setOverriddenPrice(null);
                        update = true;
                    }
                }
                if (!officeSettings.allowsDurationOverride()) {
                    if (activeBooking.hasOverriddenDuration()) {
                        activeBooking.setOverriddenDuration(null);
                        update = true;
                    }
                }
                if (!officeSettings.allowsDistanceOverride()) {
                    if (activeBooking.hasOverriddenDistance()) {
                        activeBooking.setOverriddenDistance(null);
                        update = true;
                    }
                }
            }
            if (update) {
                AppLog.debug("[BOOKING MANAGER] at least some of the active booking overridden values removed");
                // Saves through updateBooking with no sound, so action listeners get code 2 and,
                // when the booking is the queued active one, phase listeners are notified.
                updateBooking(activeBooking, false);
            }
        }
    }
}
