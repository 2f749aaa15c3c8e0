package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An extra (charge) of a booking or of an office's extras list, kept as its JSON.
 */
public class ExtraData implements Parcelable {

    private final String bookingPk;
    private final JSONObject json;

    public ExtraData(String bookingPk, JSONObject json) {
        this.bookingPk = bookingPk;
        this.json = json;
    }

    public String getPk() {
        return json.optString("pk", null);
    }

    public String getName() {
        return json.optString("name", "");
    }

    /**
     * Null when the extra has no price.
     */
    public Double getPrice() {
        return json.isNull("price") ? null : Double.valueOf(json.optDouble("price"));
    }

    public boolean isPriceEditable() {
        return json.optBoolean("price_editable");
    }

    /**
     * A copy of the extra's JSON: changing it leaves this extra as it is.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject(json.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(bookingPk);
        out.writeString(json.toString());
    }

    public static final Parcelable.Creator<ExtraData> CREATOR = new Parcelable.Creator<ExtraData>() {
        public ExtraData createFromParcel(Parcel in) {
            try {
                return new ExtraData(in.readString(), new JSONObject(in.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        public ExtraData[] newArray(int size) {
            return new ExtraData[size];
        }
    };
}
