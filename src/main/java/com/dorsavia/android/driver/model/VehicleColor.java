/*
 * Names a vehicle colour with a lower-cased name that maps to a colour resource through a static
 * name table, and is parceled as that name alone. Each constructor first fills the table and then
 * calls setName. setName looks up the option and falls back to the "other" resource for unknown
 * names. The Parcel constructor repeats those steps, so a restored object resolves its colour the
 * same way.
 */
package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fabe.android.driver.R;

import java.util.HashMap;
import java.util.Locale;

public final class VehicleColor implements Parcelable {

	/**
	 * Static and shared by all instances. Each initColors call re-puts all 13 entries, replacing
	 * the old values with options built from the latest instance.
	 */
	protected static HashMap colorsByName = new HashMap();
	protected String name;
	// safe default
	protected VehicleColorOption color = new VehicleColorOption(this, 0, R.color.vehicleOther);

	public VehicleColor(String name) {
		initColors();
		setName(name);
	}

	protected void initColors() {
		colorsByName.put("other", new VehicleColorOption(this, 0, R.color.vehicleOther));
		colorsByName.put("silver", new VehicleColorOption(this, 1, R.color.vehicleSilver));
		colorsByName.put("black", new VehicleColorOption(this, 2, R.color.vehicleBlack));
		colorsByName.put("white", new VehicleColorOption(this, 3, R.color.vehicleWhite));
		colorsByName.put("gray", new VehicleColorOption(this, 4, R.color.vehicleGray));
		colorsByName.put("red", new VehicleColorOption(this, 5, R.color.vehicleRed));
		colorsByName.put("blue", new VehicleColorOption(this, 6, R.color.vehicleBlue));
		colorsByName.put("beige", new VehicleColorOption(this, 7, R.color.vehicleBeige));
		colorsByName.put("brown", new VehicleColorOption(this, 8, R.color.vehicleBrown));
		colorsByName.put("yellow", new VehicleColorOption(this, 9, R.color.vehicleYellow));
		colorsByName.put("gold", new VehicleColorOption(this, 10, R.color.vehicleGold));
		colorsByName.put("green", new VehicleColorOption(this, 11, R.color.vehicleGreen));
		colorsByName.put("orange", new VehicleColorOption(this, 12, R.color.vehicleOrange));
	}

	public String getName() {
		return name;
	}

	public VehicleColor setName(String name) {
		// Locale.US keeps lower-casing the same on every device, e.g. "Silver" becomes "silver"
		// and finds option 1, while "Purple" finds nothing and falls back to the "other" resource.
		this.name = name.toLowerCase(Locale.US);
		color = (VehicleColorOption) colorsByName.get(this.name);
		if (color == null) {
			color = new VehicleColorOption(this, 0, R.color.vehicleOther);
		}
		return this;
	}

	public int getColorRes() {
		return color.getColorRes();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the name is written; the colour is looked up again from it.
		dest.writeString(getName());
	}

	/**
	 * Needed to satisfy {@link android.os.Parcelable} interface.
	 */
	public static final Parcelable.Creator<VehicleColor> CREATOR = new VehicleColorCreator();

    /**
     * Rebuilds the table, then resolves the colour from the parceled name.
     */
    private VehicleColor(Parcel in) {
        initColors();
        setName(in.readString());
    }
}
