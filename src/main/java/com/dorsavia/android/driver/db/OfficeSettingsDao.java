package com.dorsavia.android.driver.db;

import android.content.Context;

import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeSettingsData;

import java.util.LinkedList;

/**
 * Looks up a driver's stored office (whose settings come with it) by the office pk. One object
 * per process, also the lock around rewriting the office rows.
 */
public class OfficeSettingsDao {

    private static OfficeSettingsDao instance;

    private OfficeSettingsDao() {
    }

    public static synchronized OfficeSettingsDao getInstance(Context context) {
        if (instance == null) {
            instance = new OfficeSettingsDao();
        }
        return instance;
    }

    /**
     * Null when the driver has no stored office with this pk.
     */
    public OfficeData find(long driverId, String officePk) {
        return OfficeData.find(driverId, officePk);
    }

    /**
     * The settings of the matching office, empty when there is none.
     */
    public LinkedList<OfficeSettingsData> query(long driverId, String officePk) {
        LinkedList<OfficeSettingsData> list = new LinkedList<OfficeSettingsData>();
        OfficeData office = find(driverId, officePk);
        if (office != null) {
            list.add(office.getSettings());
        }
        return list;
    }
}
