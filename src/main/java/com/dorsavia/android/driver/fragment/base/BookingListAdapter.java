/*
 * Binds booking rows from a database cursor into the list entries of BookingListBaseFragment. Each
 * row shows a relative time, the pickup address, the booking key and a warning icon. The row is
 * rebuilt as a BookingData from the cursor and compared by pk with the fragment's active booking
 * to choose its colours.
 */
package com.dorsavia.android.driver.fragment.base;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.model.BookingData;

import com.cylavik.toast.FormatUtils;

import logging.AppLog;

public class BookingListAdapter extends CursorAdapter {

    final BookingListBaseFragment fragment;

    public BookingListAdapter(BookingListBaseFragment bookingListBaseFragment, Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.fragment = bookingListBaseFragment;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Columns are looked up by name on each bind, so the cursor must contain "date" and
        // "booking_phase" columns alongside whatever BookingData reads.
        long createdMs = cursor.getLong(cursor.getColumnIndex("date"));
        int phase = cursor.getInt(cursor.getColumnIndex("booking_phase"));

        TextView timeTv = (TextView) view.findViewById(R.id.time);
        TextView locTv = (TextView) view.findViewById(R.id.location);
        TextView bookingKeyTv = (TextView) view.findViewById(R.id.booking_key);
        ImageView warningIcon = (ImageView) view.findViewById(R.id.warningIcon);

        // Measured against the clock at bind time, so the text only changes when the row is bound
        // again.
        timeTv.setText(FormatUtils.formatRelativeTime(System.currentTimeMillis(), createdMs));

        // Booking instance
        BookingData booking = new BookingData(cursor);

        if (booking.getPickupLocation() != null) {
            locTv.setText(booking.getPickupLocation().getAddress());
        }

        // Only phase 110 shows the warning icon. INVISIBLE rather than GONE keeps the row layout
        // the same either way.
        if (phase == 110) {
            warningIcon.setVisibility(View.VISIBLE);
        }
        else {
            warningIcon.setVisibility(View.INVISIBLE);
        }

        // A null or empty key hides the label but keeps its space.
        if (TextUtils.isEmpty(booking.getBookingKey())) {
            // Empty booking reference.
            bookingKeyTv.setVisibility(View.INVISIBLE);
        }
        else {
            bookingKeyTv.setVisibility(View.VISIBLE);
            bookingKeyTv.setText(booking.getBookingKey());
        }

        // These defaults apply to every row that is not the active booking. When the active
        // booking's pk matches this row, hasActiveBooking picks the highlight: white-dark when it
        // returns true, and blue-dark when it returns false but getActiveBooking still returns a
        // booking. Both highlights use the D text colour.
        int background = R.color.background;
        int foreground = R.color.A;

        if (fragment.bookingManager.hasActiveBooking()) {
            AppLog.debug("[BOOKING LIST BASE FRAGMENT] There is an active booking running");
            BookingData activeBooking = fragment.bookingManager.getActiveBooking();

            if (activeBooking != null && activeBooking.getPk().equals(booking.getPk())) {
                AppLog.debug("[BOOKING LIST BASE FRAGMENT] booking.getPk( ) " + booking.getPk());
                background = R.color.buttonWhiteDark;
                foreground = R.color.D;
            }
        }
        else {
            AppLog.debug("[BOOKING LIST BASE FRAGMENT] There is no active booking running");
            BookingData activeBooking = fragment.bookingManager.getActiveBooking();
            if (activeBooking != null && activeBooking.getPk().equals(booking.getPk())) {
                AppLog.debug("[BOOKING LIST BASE FRAGMENT] booking.getPk() " + booking.getPk());
                background = R.color.buttonBlueDark;
                foreground = R.color.D;
            }
        }

        // Colours are set on every bind, since a recycled view would otherwise keep the highlight
        // of another row.
        view.setBackgroundColor(fragment.getResources().getColor(background));
        locTv.setTextColor(fragment.getResources().getColor(foreground));
        timeTv.setTextColor(fragment.getResources().getColor(foreground));
        bookingKeyTv.setTextColor(fragment.getResources().getColor(foreground));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and scaled once here; bindView only changes content and
        // colours.
        View v = inflater.inflate(R.layout.booking_list_entry, null);

        FormatUtils.scaleTextViews(mContext, (ViewGroup) v);
        return v;
    }
}
