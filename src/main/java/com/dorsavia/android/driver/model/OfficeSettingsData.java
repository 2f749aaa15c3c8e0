/*
 * Answers yes-or-no questions about an office's settings by reading boolean keys from the JSON
 * object handed in, each getter mapping to exactly one key through flag. The object crosses a
 * Parcel as its JSON text only.
 */
package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An office's "settings" object: flags the driver screens obey. A missing flag is false.
 */
public class OfficeSettingsData implements Parcelable {

    /**
     * Held by reference as passed in, so later changes to that object show up in the getters.
     */
    private final JSONObject json;

    public OfficeSettingsData(JSONObject json) {
        this.json = json;
    }

    private boolean flag(String key) {
        // optBoolean gives false for a missing key or a null value.
        return json.optBoolean(key);
    }

    public boolean allowsPriceOverride() {
        return flag("allows_price_override");
    }

    public boolean allowsDistanceOverride() {
        return flag("allows_distance_override");
    }

    public boolean allowsDurationOverride() {
        return flag("allows_duration_override");
    }

    public boolean isExtrasEditAllowed() {
        return flag("extras_edit_allowed");
    }

    public boolean isExtrasEnabled() {
        return flag("extras_enabled");
    }

    public boolean isFareHiddenFromDriver() {
        return flag("fare_hidden_from_driver");
    }

    public boolean isAddressHiddenFromDriver() {
        return flag("address_hidden_from_driver");
    }

    public boolean isTripDetailsStepEnabled() {
        return flag("trip_details_step_enabled");
    }

    public boolean isTripDetailsEntryEnabled() {
        return flag("trip_details_entry_enabled");
    }

    public boolean isTripDetailsCheckEnabled() {
        return flag("trip_details_check_enabled");
    }

    public boolean isTripDetailsConfirmEnabled() {
        return flag("trip_details_confirm_enabled");
    }

    public boolean requiresDurationUpdate() {
        return flag("requires_duration_update");
    }

    public boolean completesAfterDistanceConfirm() {
        return flag("completes_after_distance_confirm");
    }

    public boolean isDistanceDurationEnabled() {
        return flag("distance_duration_enabled");
    }

    public boolean isWaitingEnabled() {
        return flag("waiting_enabled");
    }

    public boolean isCardPaymentEnabled() {
        return flag("card_payment_enabled");
    }

    public boolean isAutoUpdateEnabled() {
        return flag("auto_update_enabled");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the JSON text is written; createFromParcel parses it back, so the flags arrive
        // unchanged.
        out.writeString(json.toString());
    }

    public static final Parcelable.Creator<OfficeSettingsData> CREATOR = new Parcelable.Creator<OfficeSettingsData>() {
        public OfficeSettingsData createFromParcel(Parcel in) {
            try {
                return new OfficeSettingsData(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // A string that does not parse gives an empty object, so every flag reads false on
                // the receiving side.
                return new OfficeSettingsData(new JSONObject());
            }
        }

        public OfficeSettingsData[] newArray(int size) {
            return new OfficeSettingsData[size];
        }
    };
}
