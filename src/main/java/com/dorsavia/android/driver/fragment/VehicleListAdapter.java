/*
 * Binds a vehicle cursor to list rows showing the registration plate, model with year and
 * manufacturer, a colour swatch and an active badge. bindView stores the vehicle id as a tag on
 * each row. The row's own click listener, onClick, reads that tag and forwards the id to the list
 * fragment's target fragment. It does so only if the vehicle still exists.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.listener.MenuActionListener;
import com.dorsavia.android.driver.model.VehicleData;
import com.dorsavia.android.driver.model.VehicleModel;
import com.cylavik.toast.FormatUtils;

public class VehicleListAdapter extends CursorAdapter implements View.OnClickListener {

    final VehicleListFragment fragment;

    public VehicleListAdapter(VehicleListFragment fragment, Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.fragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View v = LayoutInflater.from(context).inflate(R.layout.vehicle_list_entry, null);
        FormatUtils.applyFonts(mContext, (ViewGroup) v);
        // A click listener on the row makes it consume taps itself, so selection is handled in
        // onClick here.
        v.setOnClickListener(this);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        VehicleData vehicle = new VehicleData(cursor);

        // A missing or all-blank registration number is shown as "---".
        if (vehicle.getRegistrationNumber() != null) {
            // A missing or all-blank plate shows "---"; otherwise the trimmed plate is shown.
            String plate = vehicle.getRegistrationNumber().trim();
            if (plate.length() == 0) {
                plate = "---";
            }
            ((TextView) view.findViewById(R.id.registration_plate)).setText(plate);
        } else {
            ((TextView) view.findViewById(R.id.registration_plate)).setText("---");
        }

        VehicleModel model = VehicleModel.findById(vehicle.getModelId());

        if (model != null) {
            // Year 0 is left out; for example year 2015 gives "Name (2015) / Maker" and year 0
            // gives "Name / Maker".
            String year = String.valueOf(vehicle.getYear());
            if ("0".equals(year)) {
                year = "";
            }
            else {
                year = " (" + year + ")";
            }
            ((TextView) view.findViewById(R.id.model)).setText(model.getName() + year + " / " + model.getManufacturer());
        }
        else {
            ((TextView) view.findViewById(R.id.model)).setText("??? / ???");
        }

        //
        // color
        //

        if (vehicle.getColor() != null) {
            // The swatch background is set only when a colour is stored.
            View color = view.findViewById(R.id.color);
            color.setBackgroundResource(vehicle.getColor().getColorRes());
        }

        //
        // is vehicle active?
        //

        FormatUtils.setVisibility(view,
                R.id.active,
                vehicle.isActive() ? View.VISIBLE : View.GONE);


        //
        // meta
        //

        view.setTag(R.id.tag_key_id, vehicle.getId());
    }

    @Override
    public void onClick(View view) {

        // The tag set in bindView holds the row's vehicle id. The findById check ignores vehicles
        // deleted since binding. The target fragment must implement MenuActionListener, or the
        // cast throws.
        Long vehicleId = (Long) view.getTag(R.id.tag_key_id);
        if (VehicleData.findById(vehicleId) != null) {
            ((MenuActionListener) fragment.getTargetFragment()).onVehicleSelected(vehicleId);
        }
    }
}
