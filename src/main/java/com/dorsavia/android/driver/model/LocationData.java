/*
 * Turns one place object from a booking's JSON into fixed fields and hands them out as raw values,
 * a maps LatLng or an Android Location. The Parcel constructor and writeToParcel move the same
 * five fields in the same order.
 */
package com.dorsavia.android.driver.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * A place of a booking (pickup, dropoff, way point). A null JSON gives an empty location.
 */
public class LocationData implements Parcelable {

    private String description;
    private String address;
    private String postCode;
    private double latitude;
    private double longitude;

    /**
     * Missing description and address stay null, a missing post_code becomes "" and missing
     * coordinates become 0; a null JSON gives the same result, so a missing post code reads as an
     * empty string rather than null.
     */
    public LocationData(JSONObject json) {
        if (json != null) {
            description = json.optString("description", null);
            address = json.optString("address", null);
            postCode = json.optString("post_code", "");
            latitude = json.optDouble("latitude", 0);
            longitude = json.optDouble("longitude", 0);
        } else {
            postCode = "";
        }
    }

    private LocationData(Parcel in) {
        description = in.readString();
        address = in.readString();
        postCode = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getPostCode() {
        return postCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * A place without coordinates gives the point 0,0 here, not null.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public Location getLocation() {
        // The empty provider name only fills the required argument; only latitude and longitude
        // are set, so the result carries no time, accuracy or altitude.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(description);
        out.writeString(address);
        out.writeString(postCode);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    public static final Parcelable.Creator<LocationData> CREATOR = new Parcelable.Creator<LocationData>() {
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };
}
