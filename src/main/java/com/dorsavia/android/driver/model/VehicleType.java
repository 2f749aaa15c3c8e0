package com.dorsavia.android.driver.model;

import org.json.JSONObject;

/**
 * Vehicle types, as the "type" object of the stored vehicles gives them.
 */
public class VehicleType {

    /**
     * Null when no stored vehicle has this type.
     */
    public static String getLabel(String typeId) {
        JSONObject vehicle = typeId != null ? VehicleData.findJson("type_id=?", typeId) : null;
        return vehicle != null ? vehicle.optJSONObject("type").optString("label", null) : null;
    }
}
