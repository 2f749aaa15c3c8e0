/*
 * Shows one stored vehicle, looked up by the vehicle_id argument, with an activate button shown
 * only while it is inactive. bindVehicle reloads the record from storage on every call.
 * ActivateVehicleTask calls it again after activation so the active badge appears and the button
 * hides. Missing or blank text fields show three dashes.
 */
package com.dorsavia.android.driver.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.model.VehicleData;
import com.dorsavia.android.driver.model.VehicleModel;
import com.dorsavia.android.driver.model.VehicleType;
import com.cylavik.toast.FormatUtils;

public class VehicleDetailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Replaced on each bindVehicle; the activate click passes this instance to
     * ActivateVehicleTask, which marks it active.
     */
    protected VehicleData vehicle;

    TextView  typeView;
    TextView  modelView;
    TextView  manufacturerView;
    TextView  descriptionView;
    TextView  registrationView;
    TextView  yearView;
    TextView  passengersView;
    TextView  luggageView;
    View      activeView;
    Button    activateButton;

    @Override
    protected int getLayoutResId() {
        return R.layout.vehicle_details_fragment;
    }

    @Override
    protected void setupViews(View view) {

        for (int v: new int[] { R.id.button_activate }) {
            view.findViewById(v).setOnClickListener(this);
        }

        bindVehicle(view);
    }

    protected void bindVehicle(View view) {

        // A missing vehicle_id reads as 0 from the Bundle; the result is used without a null
        // check, so the id must match a stored vehicle.
        vehicle = VehicleData.findById(getArguments().getLong("vehicle_id"));

        typeView = (TextView) view.findViewById(R.id.type);
        typeView.setText(VehicleType.getLabel(vehicle.getTypeId()));

        View color = view.findViewById(R.id.color);
        color.setBackgroundResource(vehicle.getColor().getColorRes());

        VehicleModel model = VehicleModel.findById(vehicle.getModelId());

        modelView = (TextView) view.findViewById(R.id.model);
        // For example, model name X with year 2015 shows "X/2015"; an unknown model shows
        // "???/2015".
        modelView.setText((model != null ? model.getName() : "???") + "/" + vehicle.getYear());

        manufacturerView = (TextView) view.findViewById(R.id.manufacturer);
        manufacturerView.setText(orDash(model != null ? model.getManufacturer() : null));

        descriptionView = (TextView) view.findViewById(R.id.description);
        descriptionView.setText(orDash(vehicle.getDescription()));

        registrationView = (TextView) view.findViewById(R.id.registration_number);
        registrationView.setText(orDash(vehicle.getRegistrationNumber()));

        yearView = (TextView) view.findViewById(R.id.manufacture_year);
        String year = String.valueOf(vehicle.getYear());
        // A stored year of 0 is treated as unknown and shown as a dash.
        if ("0".equals(year)) {
            year = null;
        }
        yearView.setText(orDash(year));

        passengersView = (TextView) view.findViewById(R.id.max_passengers);
        passengersView.setText(String.valueOf(vehicle.getMaxPassengers()));

        luggageView = (TextView) view.findViewById(R.id.max_luggage);
        luggageView.setText(String.valueOf(vehicle.getMaxLuggage()));

        activeView = view.findViewById(R.id.vehicle_is_active);
        activeView.setVisibility(vehicle.isActive() ? View.VISIBLE : View.GONE);

        activateButton = (Button) view.findViewById(R.id.button_activate);
        // The badge and the activate button are mutually exclusive, both driven by isActive.
        activateButton.setVisibility(!vehicle.isActive() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns "---" for null, empty or whitespace-only input; any other string comes back
     * untrimmed, so " AB 12 " stays as is.
     */
    protected String orDash(String s) {

        if (s != null) {
            if (s.trim().length() == 0) {
                s = "---";
            }
        }
        else {
            s = "---";
        }

        return s;
    }

    /////////////////// INTERACTIONS ///////////////////

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.button_activate: {
                FormatUtils.execute(new ActivateVehicleTask(this, vehicle));
                break;
            }
        }
    }

}
