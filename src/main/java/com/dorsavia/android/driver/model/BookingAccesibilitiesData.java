/*
 * Holds four accessibility flags of a booking and passes them between components as a Parcelable.
 * The flags are read from JSON with optBoolean, so a missing key reads false. writeToParcel writes
 * them as one boolean array in the order baby, baby chair, wheel chair, guide dog, and CREATOR
 * reads them back by index in that order.
 */
package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The booking's "accessibilities" flags; a null JSON sets none.
 */
public class BookingAccesibilitiesData implements Parcelable {

    private boolean baby;
    private boolean babyChair;
    private boolean wheelChair;
    private boolean guideDog;

    public BookingAccesibilitiesData() {
    }

    public BookingAccesibilitiesData(JSONObject json) {
        if (json != null) {
            baby = json.optBoolean("baby");
            babyChair = json.optBoolean("baby_chair");
            wheelChair = json.optBoolean("wheel_chair");
            guideDog = json.optBoolean("guide_dog");
        }
    }

    /**
     * True if at least one flag is set; a null JSON gives false.
     */
    public boolean hasAccessibilities() {
        return baby || babyChair || wheelChair || guideDog;
    }

    public boolean isBaby() {
        return baby;
    }

    public boolean isBabyChair() {
        return babyChair;
    }

    public boolean isWheelChair() {
        return wheelChair;
    }

    public boolean isGuideDog() {
        return guideDog;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The array order is the parcel format; changing it needs the same change in
        // createFromParcel.
        out.writeBooleanArray(new boolean[]{baby, babyChair, wheelChair, guideDog});
    }

    public static final Parcelable.Creator<BookingAccesibilitiesData> CREATOR = new Parcelable.Creator<BookingAccesibilitiesData>() {
        public BookingAccesibilitiesData createFromParcel(Parcel in) {
            // Expects the array written by writeToParcel, with index 0 for baby through 3 for
            // guide dog; a shorter array throws.
            boolean[] flags = in.createBooleanArray();
            BookingAccesibilitiesData data = new BookingAccesibilitiesData();
            data.baby = flags[0];
            data.babyChair = flags[1];
            data.wheelChair = flags[2];
            data.guideDog = flags[3];
            return data;
        }

        public BookingAccesibilitiesData[] newArray(int size) {
            return new BookingAccesibilitiesData[size];
        }
    };
}
