/*
 * Rebuilds BookingData objects from a Parcel by passing the parcel to BookingData's Parcel
 * constructor, and allocates typed arrays for Android's Parcelable machinery.
 */
package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BookingDataCreator implements Parcelable.Creator<BookingData> {

    @Override
    public BookingData createFromParcel(Parcel in) {
        return new BookingData(in);
    }

    @Override
    public BookingData[] newArray(int size) {
        return new BookingData[size];
    }
}
