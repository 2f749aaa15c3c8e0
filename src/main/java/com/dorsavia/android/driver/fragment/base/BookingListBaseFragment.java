/*
 * Base list of bookings backed by a CursorHelper that the subclass supplies. setupViews attaches a
 * BookingListAdapter if a cursor is available. refreshList builds a fresh helper, swaps its cursor
 * into the adapter, closes the old helper and switches between the list and an empty message. Each
 * resume registers the BookingManager listeners and the EventBus subscription and reloads the
 * list. Tapping a row loads the booking, may make it active and opens BookingDetailsActivity with
 * request code 5. The tapped booking is remembered so that an office update for it can reopen the
 * details.
 */
package com.dorsavia.android.driver.fragment.base;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.BookingDetailsActivity;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingListener;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.BookingUpdateListener;
import com.dorsavia.android.driver.state.DriverStateManager;

import com.cylavik.toast.ActivityLauncher;
import com.cylavik.toast.FormatUtils;

import de.greenrobot.event.EventBus;

import logging.AppLog;

/**
 * Displays a list of bookings as managed with a CursorHelper. Subclasses must provide their own implementation of the createCursorHelper() method.
 */
public abstract class BookingListBaseFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Read once, from the application singleton, when the fragment object is created; the null
     * checks below allow it to be missing.
     */
    protected BookingManager bookingManager = BookingManager.getInstance(WebnetApplication.getInstance());

    /**
     * Set when a row opens the details screen and cleared once an office update has reopened them,
     * so each selection reopens the screen at most once.
     */
    BookingData selectedBooking = null;
    private BookingListAdapter adapter = null;
    private CursorHelper cursorHelper;
    private ListView listView;

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_list_fragment;
    }

    @Override
    protected void setupViews(View view) {

        // This can return null
        cursorHelper = createCursorHelper();

        listView = (ListView) view.findViewById(R.id.list);
        // Without a helper or cursor no adapter is attached yet, and refreshList creates it later.
        // The click listener is set either way.
        if (cursorHelper == null || cursorHelper.getCursor() == null) {
            // we have a problem with the cursor helper
        }
        else {
            adapter = new BookingListAdapter(this, getActivity(), cursorHelper.getCursor(), 0);
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(this);
    }

    protected void onBookingSelected(BookingData booking) {
        refreshList();
    }

    /**
     * Components maintaining the cursor helper should call refreshList() to reload the booking list data.
     */
    protected abstract CursorHelper createCursorHelper();

    protected abstract int getEmptyMessageResId();

    protected abstract boolean isBookingSelectable();

    /**
     * Load current list items and display the list, or display the empty message instead.
     */
    protected void refreshList() {
        // Each call makes a new helper. The old one is closed only after the adapter has moved to
        // the new cursor, so the adapter never reads a closed cursor. An invalid new helper leaves
        // the current list, helper and visibility as they were.
        CursorHelper newCursorHelper = createCursorHelper();
        if (newCursorHelper == null || newCursorHelper.getCursor() == null) {
            AppLog.error("[BOOKING LIST BASE FRAGMENT] received an invalid CursorHelper");
        }
        else {
            Cursor curs = newCursorHelper.getCursor();

            AppLog.debug("[BOOKING LIST BASE FRAGMENT] " + this.getClass().getName() + "cursor item count: " + curs.getCount());

            // setupViews attaches no adapter without a helper or cursor, so the first valid one
            // gets it here.
            if (adapter == null) {
                adapter = new BookingListAdapter(this, getActivity(), curs, 0);
                listView.setAdapter(adapter);
            }
            // swapCursor does not close the previous cursor; the old helper is closed below
            // instead.
            adapter.swapCursor(curs);
            adapter.notifyDataSetChanged();

            // Clean the older CursorHelper
            if (cursorHelper != null) {
                cursorHelper.close();
            }

            // Parse new CursorHelper
            cursorHelper = newCursorHelper;

            // A query that returns 0 rows hides the list and shows the subclass's empty message; 3
            // rows show the list.
            if (adapter.getCount() > 0) {
                FormatUtils.setVisibility(getView(), R.id.list, View.VISIBLE);
                FormatUtils.setVisibility(getView(), R.id.list_empty_container, View.GONE);
            }
            else {
                FormatUtils.setText(getView(), R.id.list_empty_label, getString(getEmptyMessageResId()));
                FormatUtils.setVisibility(getView(), R.id.list, View.GONE);
                FormatUtils.setVisibility(getView(), R.id.list_empty_container, View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The BookingManager listeners are removed only in onDestroy, so they stay registered
        // while the fragment is paused. The EventBus subscription lasts only while it is resumed.
        if (bookingManager != null) {
            bookingManager.addActionListener(bookingListener);
            bookingManager.addPhaseListener(phaseListener, 1);
        }
        EventBus.getDefault().register(this);
        // Runs on every resume, which also creates the adapter if setupViews could not.
        refreshList();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Also closes the last helper, which holds the cursor the adapter is showing.
        if (bookingManager != null) {
            bookingManager.removeActionListener(bookingListener);
            bookingManager.removePhaseListener(phaseListener);
        }

        if (cursorHelper != null) {
            cursorHelper.close();
        }

        super.onDestroy();
    }

    /**
     * List item selected.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int index, long id) {
        // The adapter's row id is used as the booking pk for the current driver.
        BookingData booking = BookingData.loadForDriver(DriverStateManager.getInstance(app).getDriverId(), Long.valueOf(id));
        if (booking != null) {
            // In a selectable list the tapped booking becomes the active one before the check
            // below reads the manager back.
            if (isBookingSelectable()) {
                bookingManager.setActiveBooking(booking);
            }

            // Another booking is active already
            if (isBookingSelectable() && bookingManager.getActiveBooking() != null && !bookingManager.getActiveBooking().getBookingKey().equals(booking.getBookingKey())) {

                // When a booking with a different key is still active, details open only for a
                // booking in phase 15. Other phases get nothing beyond the setActiveBooking call
                // above.
                if (booking.getBookingPhase() == 15) {
                    this.selectedBooking = booking;
                    Intent intent = new Intent(parentActivity, BookingDetailsActivity.class);
                    intent.putExtra("booking_id", booking.getPk());
                    intent.putExtra("request_code", 5);

                    // Request code used to set result code on BookingDetailsActivity
                    parentActivity.startActivityForResult(intent, 5);
                    parentActivity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
                }

            }
            else {
                // Lists that are not selectable always come here: the booking is remembered and
                // BookingDetailsActivity opens with its pk.
                AppLog.debug("[BOOKING LIST BASE FRAGMENT] Got the booking =>" + booking.getBookingKey());
                this.selectedBooking = booking;

                Intent intent = new Intent(parentActivity, BookingDetailsActivity.class);
                intent.putExtra("booking_id", booking.getPk());
                intent.putExtra("request_code", 5);

                // Request code used to set result code on BookingDetailsActivity
                parentActivity.startActivityForResult(intent, 5);
                parentActivity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
            }
        }
        else {
            this.selectedBooking = null;
            AppLog.error("[BOOKING LIST BASE FRAGMENT] can't find booking!");
        }
    }
    /******************************************************************************
     * BookingActionListener implementation.
     ******************************************************************************/

    protected BookingUpdateListener bookingListener = new BookingListActionListener(this);
    private BookingListener phaseListener = new BookingListPhaseListener(this);

    /******************************************************************************
     * Monitor office setting changes
     ******************************************************************************/

    public void onEventMainThread(OfficeUpdatedEvent event) {
        AppLog.debug("[BOOKING LIST BASE FRAGMENT] Received new office settings.");
        // Reopen the details of the selected booking once its office has been updated.
        if (selectedBooking != null && !TextUtils.isEmpty(selectedBooking.getOfficePk()) && event.getOfficePk().equals(selectedBooking.getOfficePk()) && event.hasUpdatedOffice()) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("booking_id", selectedBooking.getPk());
            // Request code used to set result code on BookingDetailsActivity
            ActivityLauncher.startActivityForResult(parentActivity, BookingDetailsActivity.class, 5, returnIntent);
            parentActivity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
            // Cleared so that later office updates do not reopen the screen.
            selectedBooking = null;
        }
    }
}
