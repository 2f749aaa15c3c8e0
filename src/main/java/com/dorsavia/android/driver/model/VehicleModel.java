package com.dorsavia.android.driver.model;

import org.json.JSONObject;

/**
 * A vehicle model, as the "model" object of the stored vehicles gives it.
 */
public class VehicleModel {

    private final JSONObject json;

    private VehicleModel(JSONObject json) {
        this.json = json;
    }

    /**
     * Null when no stored vehicle has this model.
     */
    public static VehicleModel findById(String modelId) {
        JSONObject vehicle = modelId != null ? VehicleData.findJson("model_id=?", modelId) : null;
        return vehicle != null ? new VehicleModel(vehicle.optJSONObject("model")) : null;
    }

    public String getName() {
        return json.optString("name", null);
    }

    public String getManufacturer() {
        return json.optString("manufacturer", null);
    }
}
